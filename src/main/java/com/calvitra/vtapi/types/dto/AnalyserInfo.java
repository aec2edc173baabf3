/*
 * Serializable holder for three version and language strings. Lombok generates accessors,
 * equality, a builder and both constructors.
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
public class AnalyserInfo implements Serializable {

    private static final long serialVersionUID = 3388460917237645512L;

    private String vtapiVersion;
    private String languageToolVersion;
    private String language;

}
