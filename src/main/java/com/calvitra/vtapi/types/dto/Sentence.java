/*
 * A sentence's paragraph offsets and word count, as sorted into the long, very long and other
 * sentence lists.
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
public class Sentence implements Serializable {

    private static final long serialVersionUID = -4117620097622717250L;

    private Integer start;
    private Integer end;
    private Integer wordCount;
}
