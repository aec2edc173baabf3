/*
 * The status of a document scan: Queued or Complete.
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
public class DocumentStatus implements Serializable {

    private static final long serialVersionUID = 3562284463999412844L;

    private String status;
}
