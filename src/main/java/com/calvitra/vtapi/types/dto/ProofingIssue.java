/*
 * One proofing issue in a paragraph: its offsets, the proofing check and rule that raised it, the
 * message and any suggested replacements.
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
public class ProofingIssue implements Serializable {

    private static final long serialVersionUID = 2630765239228543801L;

    private Integer start;
    private Integer end;
    private String checkKey;
    private String ruleId;
    private String message;
    private List<String> suggestions;
}
