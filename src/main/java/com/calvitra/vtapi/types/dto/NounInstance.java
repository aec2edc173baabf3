/*
 * Placeholder type of a paragraph's noun instances, a list that no analysis fills.
 */
package com.calvitra.vtapi.types.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class NounInstance implements Serializable {

    private static final long serialVersionUID = 2002813921038641583L;
}
