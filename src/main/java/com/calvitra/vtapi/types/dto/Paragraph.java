/*
 * Serializable holder for one paragraph's analysis results, with Lombok generating accessors,
 * equals/hashCode, a builder and both constructors, and Jackson leaving out the finding lists that
 * are null.
 */
package com.calvitra.vtapi.types.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok's builder needs the explicit all-args constructor here, because the declared no-args
 * constructor stops it from generating one.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Paragraph implements Serializable {

    /**
     * Fixed so earlier serialized instances still deserialize; changing it breaks that
     * compatibility.
     */
    @Serial
    private static final long serialVersionUID = 7545269995600702523L;

    private Long id;
    private String text;
    /**
     * These fields have no inclusion rule, so they appear in JSON even when null.
     */
    private Boolean isReadable;
    private SentenceStats stats;
    private Long paragraphIndex;
    private Long paragraphCounter;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<Sentence> longSentences;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<NounInstance> nounInstances;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<Passive> passives;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<HiddenVerb> hiddenVerbs;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<Adverb> adverbs;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<Sentence> veryLongSentences;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<DictionaryHit> watchwords;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<GrammarIssue> grammarIssues;

    /**
     * Unlike the other lists, an empty proofing list is left out too, not written as [].
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<ProofingIssue> proofingIssues;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<LongWord> longWords;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String skipped;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<SentenceDetail> sentences;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<NounChunk> nounChunks;
}
