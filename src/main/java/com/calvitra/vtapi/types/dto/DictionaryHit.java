/*
 * One watch-word match in a paragraph: offsets, the groups it belongs to, and the entry's
 * pattern, description, case sensitivity, language, suggestions and list.
 */
package com.calvitra.vtapi.types.dto;

import java.util.Collection;
import java.util.List;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DictionaryHit implements Serializable {

    private static final long serialVersionUID = 2579815041717597322L;

    private Integer start;
    private Integer end;
    private List<String> group;
    private String pattern;
    private String description;
    private Boolean caseSensitive;
    private String language;
    private Collection<String> suggestions;
    private String listId;
    private String listName;
}
