/*
 * One hidden verb (a nominalisation such as "make a decision") in a paragraph: its offsets, the
 * noun and the matched text.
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
public class HiddenVerb implements Serializable {

    private static final long serialVersionUID = -4001563642303881960L;

    private Integer start;
    private Integer end;
    private String noun;
    private String text;
}
