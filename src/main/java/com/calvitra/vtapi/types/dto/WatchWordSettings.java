/*
 * The legacy single watch-word list: its dictionary entries.
 */
package com.calvitra.vtapi.types.dto;

import com.calvitra.vtapi.analysis.languagetool.DictionaryEntry;

import java.util.List;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok gives getters, setters, a builder and equality decided by entries alone, its only field.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WatchWordSettings implements Serializable {

    private static final long serialVersionUID = -809726836347268031L;

    /**
     * Stays null unless set.
     */
    private List<DictionaryEntry> entries;
}
