/*
 * The tally of one watch word in one group across a document.
 */
package com.calvitra.vtapi.types.dto;

import java.util.Collection;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok gives getters, setters, a builder and equals and hashCode over all nine fields, so two
 * tallies are equal only when every field, count included, matches.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WatchWordResult implements Serializable {

    private static final long serialVersionUID = 1839485641485079146L;

    private String group;
    private String language;
    /**
     * Boxed, so it stays null rather than 0 until set.
     */
    private Integer occurrences;
    private String pattern;
    private Boolean caseSensitive;
    private String description;
    private Collection<String> suggestions;
    private String listId;
    private String listName;
}
