/*
 * A row of v1.doc_parsed: the record of one document scan or analysis, from submission (created,
 * queue name, settings, attempts) to its results (paragraphs, stats, white-list and watch-word
 * results, proofing findings, detected language) or its error. The results are JSON columns.
 */
package com.calvitra.vtapi.jpa.entity;

import com.calvitra.vtapi.types.dto.Paragraph;
import com.calvitra.vtapi.types.dto.ProofingFinding;
import com.calvitra.vtapi.types.dto.SentenceStats;
import com.calvitra.vtapi.types.dto.WatchWordResults;
import com.calvitra.vtapi.types.dto.WhiteList;
import com.calvitra.vtapi.types.dto.WriterSettings;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.sql.Timestamp;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "doc_parsed", schema = "v1")
public class ApiDocParsed {

    @Id
    private Long id;

    /**
     * A primitive, so the controllers' != against the caller's id compares numbers.
     */
    private long userId;

    private String queueName;

    private String name;

    private Timestamp created;

    private Timestamp started;

    private Timestamp completed;

    private Integer attempts;

    private String errorCode;

    private String errorMessage;

    private String languageDetected;

    @JdbcTypeCode(SqlTypes.JSON)
    private WriterSettings scanSettings;

    @JdbcTypeCode(SqlTypes.JSON)
    private SentenceStats stats;

    @JdbcTypeCode(SqlTypes.JSON)
    private WhiteList whitelistResults;

    @JdbcTypeCode(SqlTypes.JSON)
    private WatchWordResults dictionaryResults;

    @JdbcTypeCode(SqlTypes.JSON)
    private List<Paragraph> paragraphs;

    @JdbcTypeCode(SqlTypes.JSON)
    private List<ProofingFinding> proofingFindings;
}
