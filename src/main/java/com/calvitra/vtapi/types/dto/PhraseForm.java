/*
 * One way a repeated phrase is written, with how often it is written that way.
 */
package com.calvitra.vtapi.types.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PhraseForm implements Serializable {

    private static final long serialVersionUID = 2502887199481617253L;

    private String text;
    private Integer count;
}
