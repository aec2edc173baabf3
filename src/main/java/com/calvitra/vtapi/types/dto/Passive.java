/*
 * One passive-voice hit in a paragraph: its offsets, the verb's infinitive and the passive piece
 * of text.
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
public class Passive implements Serializable {

    private static final long serialVersionUID = 1043521062639577122L;

    private Integer start;
    private Integer end;
    private String verb;
    private String passivePiece;
}
