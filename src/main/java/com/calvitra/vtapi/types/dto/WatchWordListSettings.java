/*
 * A named list of watch-word dictionary entries.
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
 * Lombok gives getters, setters, a builder and value equality over id, name and entries; the
 * no-argument constructor allows creation before fields are set.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WatchWordListSettings implements Serializable {

    private static final long serialVersionUID = -3153508258752507990L;

    private String id;
    private String name;
    /**
     * Stays null unless set, since both constructors Lombok adds can leave it unset.
     */
    private List<DictionaryEntry> entries;
}
