/*
 * Holds one entry of a shared word list: the pattern to match, its group and description, matching
 * options and suggested replacements. Lombok generates the accessors, equals and hashCode, both
 * constructors and a builder. Entries made through the builder start case-insensitive, scoped to
 * "ALL" languages and with zero occurrences. The occurrence count and list identifiers stay on the
 * object but never reach its JSON form.
 */
package com.calvitra.vtapi.analysis.languagetool;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A generalized type that supports different kinds of shared word lists. This
 * type should be able to be broadly used for LanguageTool's built-in
 * dictionaries, as well as a users custom shared lists.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DictionaryEntry implements Serializable {

    /**
     * Fixes the serialization version, so entries serialized earlier still deserialize while this
     * number stays the same; changing it makes them fail with InvalidClassException.
     */
    private static final long serialVersionUID = 6633182330530066672L;

    /**
     * A descriptive group name for this type of word or phrase.
     */
    private String group;

    /**
     * The word or phrase to be matched against.
     */
    private String pattern;

    /**
     * Optional human-readable description of the pattern.
     */
    private String description;

    /**
     * Optional. Defaults to case-insensitive matching.
     */
    @Builder.Default
    private Boolean caseSensitive = false;
    
    /**
     * Optional language scoping. If not provided, will match to all languages.
     */
    @Builder.Default
    private String language = "ALL";

    /**
     * Optional suggested replacements.
     */
    private Collection<String> suggestions;
        
    /**
     * Optional field, excluded from JSON.
     */
    @JsonIgnore
    @Builder.Default
    private Integer occurrences = 0;
    
    /**
     * Optional field, excluded from JSON.
     */
    @JsonIgnore
    private String listId;
    
    /**
     * Optional field, excluded from JSON.
     */
    @JsonIgnore
    private String listName;
    
}
