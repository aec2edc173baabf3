/*
 * An analysis as the analyses API returns it: id, reference, status, timing, the analyser block,
 * the analysed paragraphs, white-list hits and any error.
 */
package com.calvitra.vtapi.types.dto;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AnalysisResult implements Serializable {

    private static final long serialVersionUID = -3303343014355633795L;

    private Long id;
    private String reference;
    private String status;
    private Timestamp created;
    private Timestamp started;
    private Timestamp completed;
    private AnalyserInfo analyser;
    private Integer paragraphCount;
    private List<AnalysisParagraph> paragraphs;
    private Map<String, Integer> whiteListHits;
    private String errorCode;
    private String errorMessage;
}
