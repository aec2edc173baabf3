/*
 * The statistics of a paragraph or a whole document: sentence, word, syllable and long-word
 * counts, passive, long and very long sentence counts, and the readability scores they give.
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
public class SentenceStats implements Serializable {

    private static final long serialVersionUID = 5318803637207271416L;

    private Integer sentenceCount;
    private Integer wordCount;
    private Integer syllableCount;
    /** Words over six characters, as LIX counts them. */
    private Integer lixLongWordCount;
    private Integer longWordCount;
    private Integer passiveCount;
    private Integer longSentenceCount;
    private Integer veryLongSentenceCount;
    private Double fleschReadingEase;
    private Double fleschKincaidGrade;
    private Double lix;
}
