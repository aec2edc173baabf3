/*
 * Plain data holder for one parsed document: its id and title, creation and processing timestamps,
 * analysis results and error details; Lombok generates accessors, equals, a builder and both
 * constructors.
 */
package com.calvitra.vtapi.types.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.sql.Timestamp;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ParsedDoc {

    private Long            id;
    private String          title;
    private Timestamp       created;
    private Timestamp       started;
    private Timestamp       completed;
    /**
     * Typed as Object, so Jackson serializes whatever structure is stored here by its runtime
     * type.
     */
    private Object          paragraphs;
    private Object          stats;
    private String          errorCode;
    private String          errorMessage;
    private Object          scanSettings;
    private Object          whiteListResults;
    private String          languageDetected;
    private WatchWordResults watchwordResults;
    /**
     * Jackson leaves this field out of the JSON when it is null or an empty list.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<ProofingFinding>  proofingFindings;
}
