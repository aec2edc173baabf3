/*
 * Serializable holder for one adverb found in a paragraph: its start and end offsets and the
 * adverb's text.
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
public class Adverb implements Serializable {

    private static final long serialVersionUID = -2485100216381880214L;

    private Integer start;
    private Integer end;
    private String text;
}
