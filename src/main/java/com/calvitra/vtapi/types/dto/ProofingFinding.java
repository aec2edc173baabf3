/*
 * Describes one proofing issue: the check and rule that raised it, its message, the word forms
 * that triggered it, where it occurs and the suggested fixes; Lombok generates the builder,
 * accessors and constructors.
 */
package com.calvitra.vtapi.types.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The generated equals and hashCode compare every field, including all three lists.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ProofingFinding implements Serializable {

    /**
     * A fixed UID keeps serialized instances readable as long as the class stays compatible;
     * changing it makes earlier streams fail to deserialize.
     */
    private static final long serialVersionUID = -6064511318264470613L;

    /** Key of the proofing check */
    private String              checkKey;
    /** ID of the rule that raised this finding */
    private String              ruleId;
    /** Human-readable explanation of the issue */
    private String              message;
    /** Word forms that triggered this rule */
    private List<PhraseForm>    forms;
    /** Document locations where this issue occurs */
    private List<Occurrence>    occurrences;
    /** Fix suggestions; omitted from JSON when empty */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<String>        suggestions;
}
