/*
 * Error body of the analyses API: a machine readable code and a message.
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
public class AnalysisError implements Serializable {

    private static final long serialVersionUID = -376985011264666846L;

    private String errorCode;
    private String errorMessage;
}
