/*
 * One grammar issue LanguageTool found in a paragraph: its offsets, the rule's message, category,
 * short-hand id and name.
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
public class GrammarIssue implements Serializable {

    private static final long serialVersionUID = 3373765516299949727L;

    private Integer start;
    private Integer end;
    private String description;
    private String categoryId;
    private String ruleId;
    private String ruleName;
}
