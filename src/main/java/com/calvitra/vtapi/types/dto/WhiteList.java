/*
 * Carries white-list results as a serializable data holder built with Lombok. It holds a total
 * occurrence count, a word-to-count map, sentence stats computed without the white list, and a
 * nested map of word counts.
 */
package com.calvitra.vtapi.types.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.HashMap;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WhiteList implements Serializable {

    private static final long serialVersionUID = -273837327621957918L;

    @Getter
    @Setter
    Integer totalOccurrences;

    @Getter
    @Setter
    HashMap<String,Integer> wordsFound;

    @Getter
    @Setter
    SentenceStats statsWithoutWhiteList;

    /**
     * Jackson leaves this nested map out of its output when it is null.
     */
    @Getter
    @Setter
    @JsonInclude(JsonInclude.Include.NON_NULL)
    HashMap<String,HashMap<String,Integer>> wordsFoundByList;
}
