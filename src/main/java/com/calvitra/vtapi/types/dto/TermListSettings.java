/*
 * A named list of terms, such as a readability white list or a hyphenation exception list.
 */
package com.calvitra.vtapi.types.dto;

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
public class TermListSettings implements Serializable {

    private static final long serialVersionUID = 1425499834593847158L;

    private String id;
    private String name;
    private List<String> terms;
}
