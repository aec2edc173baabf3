/*
 * Per-sentence metrics of an analysed paragraph: offsets, word, syllable and LIX long-word
 * counts, and whether the sentence holds a passive or a hidden verb.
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
public class SentenceDetail implements Serializable {

    private static final long serialVersionUID = 3920929894002035353L;

    private Integer start;
    private Integer end;
    private Integer wordCount;
    private Integer syllableCount;
    private Integer lixLongWordCount;
    private boolean passive;
    private boolean hiddenVerb;
}
