/*
 * Holds the result for one paragraph: its position and text, a skip marker, and lists of sentence,
 * passive-voice, hidden-verb and noun-chunk details. Lombok generates accessors, value-based
 * equals and hashCode, a builder and both constructors. The all-args constructor takes its
 * parameters in field declaration order, so reordering fields changes its signature.
 */
package com.calvitra.vtapi.types.dto;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Analysis of a paragraph
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AnalysisParagraph implements Serializable {

        /**
         * A fixed Java serialization version tag; changing it makes previously serialized
         * instances fail to deserialize into this class.
         */
        private static final long serialVersionUID = 7032617445093374921L;

        /**
         * The index of the paragraph in the original list of paragraphs provided.
         */
        private Long index;
        /**
         * The text of the paragraph analyzed.
         */
        private String text;
        /**
         * Marks whether the paragraph was skipped from analysis.
         */
        private String skipped;
        /**
         * The sentences for the paragraph.
         */
        private List<SentenceDetail> sentences;
        /**
         * The passive voice information for the analyzed paragraph.
         */
        private List<AnalysisPassive> passives;
        /**
         * The hidden verb analysis information for the analyzed paragraph.
         */
        private List<AnalysisHiddenVerb> hiddenVerbs;
        /**
         * The noun chunks for the paragraph.
         */
        private List<NounChunk> nounChunks;
}
