/*
 * Describes one passive-voice hit inside a paragraph as a character range plus the verb and the
 * sentence text, with Lombok supplying accessors, equality, a builder and constructors.
 */
package com.calvitra.vtapi.types.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Passive Voice analysis
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AnalysisPassive implements Serializable {

    /**
     * Because end is exclusive, a hit's length is end minus start; for example, start 4 and end 9
     * cover five characters.
     */
    private static final long serialVersionUID = 1846092336558823477L;

    /** The starting offset into the paragraph for the passive word */
    private Integer start;
    /**
     * The ending offset into the paragraph for the passive word (one past the last
     * character)
     */
    private Integer end;
    /** The infinitive form of the verb */
    private String verb;
    /** The text of the passive sentence */
    private String text;
}
