/*
 * The watch-word results of a document: each word's tally and the total number of occurrences.
 */
package com.calvitra.vtapi.types.dto;

import java.util.ArrayList;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WatchWordResults implements Serializable {

    private static final long serialVersionUID = -3737348995272272155L;

    private ArrayList<WatchWordResult> dictionaryEntries;
    private Integer totalOccurrences;
}
