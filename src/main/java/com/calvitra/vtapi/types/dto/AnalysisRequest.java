/*
 * Carries the input for one analysis call: the document split into paragraphs, its language code,
 * words to exclude and a reference. AnalysisParagraph.index is documented as a position in this
 * paragraphs list. Lombok generates accessors, equality, a builder and both constructors.
 */
package com.calvitra.vtapi.types.dto;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The object containing the values that should be sent to the API to perform
 * the analysis.
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AnalysisRequest implements Serializable {

    /**
     * Keep this serialization tag unchanged so that already serialized requests can still be read
     * after compatible field changes.
     */
    private static final long serialVersionUID = 6630190837651249821L;

    /** A list of the individual paragraphs in the document. */
    private List<String> paragraphs;
    /** The language code of the text. */
    private String language;
    /** A list of specific words to ignore for analysis. */
    private List<String> whiteList;
    /** The document reference. */
    private String reference;

}
