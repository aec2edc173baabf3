/*
 * Serializable holder pairing an Integer start and end with noun and text strings. Lombok supplies
 * accessors, equality, a builder and both constructors.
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
public class AnalysisHiddenVerb implements Serializable {

    private static final long serialVersionUID = -8122334018946651380L;

    private Integer start;
    private Integer end;

    private String noun;

    private String text;

}
