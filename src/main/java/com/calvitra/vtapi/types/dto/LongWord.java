/*
 * One long word in a paragraph: its text and its paragraph offsets, end exclusive.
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
public class LongWord implements Serializable {

    private static final long serialVersionUID = -1543728720374098150L;

    private String text;
    private Integer start;
    private Integer end;
}
