/*
 * Accepts a JSON list of paragraphs and stores three rows under one shared id: the raw body, a
 * doc_parsed record and a job_queue entry. It later reports that id's status and results. submit
 * reads the body under a size cap, parses and validates it, and then save writes all three rows
 * inside one TransactionTemplate call so a failure leaves no partial submission. retrieve checks
 * the queue name and the owner, derives the status, and builds paragraphs only for COMPLETE.
 * AnalysisException carries the HTTP status and code that handleAnalysisException turns into an
 * error body.
 */
package com.calvitra.vtapi.scanning.analyses;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.calvitra.vtapi.config.Constants;
import com.calvitra.vtapi.jpa.entity.ApiDocData;
import com.calvitra.vtapi.jpa.entity.ApiDocParsed;
import com.calvitra.vtapi.jpa.entity.ApiJobQueue;
import com.calvitra.vtapi.jpa.entity.ApiUser;
import com.calvitra.vtapi.types.base.ScanningControllerBase;
import com.calvitra.vtapi.types.dto.AnalyserInfo;
import com.calvitra.vtapi.types.dto.AnalysisError;
import com.calvitra.vtapi.types.dto.AnalysisHiddenVerb;
import com.calvitra.vtapi.types.dto.AnalysisParagraph;
import com.calvitra.vtapi.types.dto.AnalysisPassive;
import com.calvitra.vtapi.types.dto.AnalysisRequest;
import com.calvitra.vtapi.types.dto.AnalysisResult;
import com.calvitra.vtapi.types.dto.DocJob;
import com.calvitra.vtapi.types.dto.Paragraph;
import com.calvitra.vtapi.types.dto.WriterSettings;
import com.calvitra.vtapi.utils.CommonUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.transaction.Transactional;

import java.io.IOException;
import java.net.URI;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for submitting paragraphs for analysis, queuing them up in the job queue, and retrieving the results.
 *
 */
@RestController
@RequestMapping("/api/v1/analyses")
public class AnalysisController extends ScanningControllerBase {

    /**
     * Status strings returned to clients. status() chooses among them, and retrieve fills in
     * results only for COMPLETE.
     */
    static final String QUEUED = "QUEUED";
    static final String RUNNING = "RUNNING";
    static final String COMPLETE = "COMPLETE";
    static final String FAILED = "FAILED";

    /**
     * File name under which the raw request body is stored in doc_data.
     */
    private static final String REQUEST_DATA_NAME = "analysis.json";
    /**
     * Name given to the doc_parsed record when the request has no reference.
     */
    private static final String DEFAULT_REFERENCE = "analysis";
    private static final int MAX_REFERENCE_LENGTH = 200;
    /**
     * Lower-case codes; parse lower-cases the requested language before the lookup, so "EN" is
     * accepted.
     */
    private static final Set<String> SUPPORTED_LANGUAGES = Set.of("en", "fr");
    private static final String NOT_FOUND_CODE = "not_found";
    private static final String FORBIDDEN_CODE = "forbidden";

    /**
     * Queue the jobs are written to and the only one retrieve accepts. It reads the same property
     * as AnalysisQueueManager, so both sides default to analysis_queue.
     */
    @Value("${vtapi.scanning.analysis.queue-name:analysis_queue}")
    String queueName;

    /**
     * The default of 20971520 bytes is 20 MiB. Both the declared Content-Length and the bytes
     * actually read are held to it.
     */
    @Value("${vtapi.scanning.analysis.max-request-bytes:20971520}")
    long maxRequestBytes;

    /**
     * Has no default, so the property must be set; status() compares a doc's attempts against it.
     */
    @Value("${vtapi.scanning.retries}")
    Integer retries;

    /**
     * Sent back as vtapiVersion in COMPLETE results.
     */
    @Value("${version}")
    String version;

    @Autowired
    TransactionTemplate transactionTemplate;

    /**
     * Submit an analysis request. The raw body is read up to the size limit, parsed,
     * validated and queued.
     * @param httpRequest the raw request
     * @return 202 with the QUEUED status and a Location of the analysis
     * @throws IOException if the body cannot be read
     */
    @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<AnalysisResult> submit(final HttpServletRequest httpRequest) throws IOException {
        final byte[] body = readBody(httpRequest);
        final AnalysisRequest request = parse(body);
        // Reading and parsing run before the transaction opens, so oversized or malformed bodies
        // fail without touching the database. Any runtime exception inside save rolls back all
        // three inserts.
        final Long id = transactionTemplate.execute(status -> save(body, request));
        // The 202 response carries only the id and QUEUED; the rest is fetched from the Location.
        return ResponseEntity.accepted().location(URI.create("/api/v1/analyses/" + id))
                .body(AnalysisResult.builder().id(id).status(QUEUED).build());
    }

    /**
     * One id from apiScanJobRepository.nextId() keys the doc_data, doc_parsed and job_queue rows,
     * which is how retrieve and status() find them again.
     */
    private Long save(final byte[] body, final AnalysisRequest request) {
        ApiUser user = userService.getUser();
        Long id = apiScanJobRepository.nextId();
        // Sentence thresholds are fixed at 25 and 30 words. A missing whiteList becomes an empty
        // list, so the settings never hold a null list.
        WriterSettings settings = WriterSettings.builder()
                .longSentenceWordCount(Constants.LONG_SENTENCE_WORD_COUNT)
                .veryLongSentenceWordCount(Constants.VERY_LONG_SENTENCE_WORD_COUNT)
                .readabilityWhiteList(request.getWhiteList() != null ? request.getWhiteList() : Collections.emptyList())
                .build();

        // Stores the exact request bytes, not the parsed form.
        apiDocDataRepository.save(ApiDocData.builder().id(id).userId(user.getId()).name(REQUEST_DATA_NAME).data(body).build());
        // attempts starts at 0 so the retry queries count from zero. started and completed are
        // left unset, which status() reads as unfinished.
        apiDocParsedRepository.save(ApiDocParsed.builder()
                .id(id)
                .userId(user.getId())
                .queueName(queueName)
                .name(request.getReference() != null ? request.getReference() : DEFAULT_REFERENCE)
                .created(new Timestamp(System.currentTimeMillis()))
                .scanSettings(settings)
                .attempts(0)
                .build());
        // The job payload is the DocJob serialised to JSON with task "analyse". It carries the
        // same settings object that is stored on doc_parsed.
        apiJobQueueRepository.save(ApiJobQueue.builder()
                .queueName(queueName)
                .docId(id)
                .job(toJson(DocJob.builder()
                        .task("analyse")
                        .userId(user.getId())
                        .docId(id).scanSettings(settings).build()))
                .build());
        return id;
    }

    /**
     * Retrieve an analysis of the current user. Completed analyses are deleted after
     * vtapi.scanning.analysis.retention-days.
     * @param id analysis id
     * @return the analysis with status QUEUED/RUNNING/COMPLETE/FAILED
     */
    @Transactional
    @GetMapping("/{id}")
    public AnalysisResult retrieve(@PathVariable("id") final Long id) {
        // An id that belongs to another queue is treated exactly like a missing one: 404 with code
        // not_found.
        ApiDocParsed docParsed = apiDocParsedRepository.findById(id)
                .filter(doc -> queueName.equals(doc.getQueueName()))
                .orElseThrow(() -> new AnalysisException(HttpStatus.NOT_FOUND, NOT_FOUND_CODE, "No such analysis id " + id));
        // A stored userId that differs from the current user's id gives 403 with code forbidden.
        if (docParsed.getUserId() != userService.getUser().getId()) {
            throw new AnalysisException(HttpStatus.FORBIDDEN, FORBIDDEN_CODE, "Analysis " + id + " belongs to another user");
        }

        String status = status(docParsed);
        // Zero paragraphs and empty collections are the defaults, so non-complete responses carry
        // no null lists or maps.
        AnalysisResult.AnalysisResultBuilder result = AnalysisResult.builder()
                .id(docParsed.getId())
                .reference(docParsed.getName())
                .status(status)
                .created(docParsed.getCreated())
                .started(docParsed.getStarted())
                .completed(docParsed.getCompleted())
                .paragraphCount(0)
                .paragraphs(Collections.emptyList())
                .whiteListHits(Collections.emptyMap())
                .errorCode(docParsed.getErrorCode())
                .errorMessage(docParsed.getErrorMessage());
        // QUEUED, RUNNING and FAILED responses return only timing and error fields.
        if (!COMPLETE.equals(status)) {
            return result.build();
        }

        // Each stored Paragraph is mapped to its API form in stored order.
        List<AnalysisParagraph> paragraphs = docParsed.getParagraphs().stream()
                .map(AnalysisController::toAnalysisParagraph)
                .toList();
        // The analyser block and whitelist hits are added only on completion. The language
        // reported is the detected language stored on the record.
        return result
                .analyser(AnalyserInfo.builder()
                        .vtapiVersion(version)
                        .languageToolVersion("5.6")
                        .language(docParsed.getLanguageDetected())
                        .build())
                .paragraphCount(paragraphs.size())
                .paragraphs(paragraphs)
                .whiteListHits(whiteListHits(docParsed))
                .build();
    }

    /**
     * Write the custom error responses.
     * @param exception the exception
     * @return the error response
     */
    @ExceptionHandler(AnalysisException.class)
    public ResponseEntity<AnalysisError> handleAnalysisException(final AnalysisException exception) {
        // Status and error code come from the exception, and its message becomes errorMessage.
        return ResponseEntity.status(exception.getStatus())
                .body(AnalysisError.builder().errorCode(exception.getErrorCode()).errorMessage(exception.getMessage()).build());
    }

    /**
     * Order matters. A set completion time wins: the record is COMPLETE without an error code and
     * FAILED with one. An unfinished record with an error code and attempts at or above retries is
     * FAILED, for example retries 3 and attempts 3. Otherwise a queue row with taken set means
     * RUNNING, and an untaken row or no row means QUEUED.
     */
    String status(final ApiDocParsed docParsed) {
        if (docParsed.getCompleted() != null) {
            return docParsed.getErrorCode() == null ? COMPLETE : FAILED;
        }
        if (docParsed.getErrorCode() != null && docParsed.getAttempts() != null && docParsed.getAttempts() >= retries) {
            return FAILED;
        }
        return apiJobQueueRepository.findByDocId(docParsed.getId())
                .filter(job -> job.getTaken() != null)
                .map(job -> RUNNING)
                .orElse(QUEUED);
    }

    private byte[] readBody(final HttpServletRequest httpRequest) throws IOException {
        // Rejects early when the declared Content-Length is over the limit. An unknown length is
        // -1, which passes here and is caught by the read check below.
        if (httpRequest.getContentLengthLong() > maxRequestBytes) {
            throw payloadTooLarge();
        }
        // chunked requests advertise no length. Read one byte beyond the limit, not the whole body.
        byte[] body = httpRequest.getInputStream().readNBytes((int) Math.min(maxRequestBytes + 1, Integer.MAX_VALUE - 8));
        // Reading limit+1 bytes lets a body of exactly the limit through while one extra byte is
        // detected. The Integer.MAX_VALUE - 8 cap keeps the int cast valid for huge limits. With
        // the default, up to 20971521 bytes are read, and a body of that length is rejected.
        if (body.length > maxRequestBytes) {
            throw payloadTooLarge();
        }
        return body;
    }

    /**
     * Builds the exception without throwing it, so callers write throw payloadTooLarge().
     */
    private AnalysisException payloadTooLarge() {
        return new AnalysisException(HttpStatus.PAYLOAD_TOO_LARGE, "payload_too_large",
                String.format("Request exceeds the allowed limit of %d bytes", maxRequestBytes));
    }

    /**
     * Any deserialisation failure becomes 400 bad_request, with the parser's message appended.
     */
    private AnalysisRequest parse(final byte[] body) {
        AnalysisRequest request;
        try {
            request = CommonUtils.getInstance().getObjectMapper().readValue(body, AnalysisRequest.class);
        } catch (Exception exception) {
            throw new AnalysisException(HttpStatus.BAD_REQUEST, "bad_request", "Malformed analysis request: " + exception.getMessage());
        }
        // Rejects a JSON null body, a missing or empty paragraphs list, or any null entry. Empty
        // strings are still accepted.
        if (request == null || request.getParagraphs() == null || request.getParagraphs().isEmpty()
                || request.getParagraphs().stream().anyMatch(Objects::isNull)) {
            throw new AnalysisException(HttpStatus.BAD_REQUEST, "bad_request", "paragraphs must be a non-empty list of strings");
        }
        // Language is optional; when it is given, it must be en or fr in any letter case.
        if (request.getLanguage() != null && !SUPPORTED_LANGUAGES.contains(request.getLanguage().toLowerCase())) {
            throw new AnalysisException(HttpStatus.BAD_REQUEST, "bad_request", "Unsupported language " + request.getLanguage());
        }
        // The length is counted in Java chars (UTF-16 units), so 200 is the most accepted.
        if (request.getReference() != null && request.getReference().length() > MAX_REFERENCE_LENGTH) {
            throw new AnalysisException(HttpStatus.BAD_REQUEST, "bad_request", "reference exceeds " + MAX_REFERENCE_LENGTH + " characters");
        }
        return request;
    }

    /**
     * Serialising our own DTO is not expected to fail. The checked exception is rethrown
     * unchecked, which aborts the surrounding TransactionTemplate call.
     */
    private static String toJson(final Object value) {
        try {
            return CommonUtils.getInstance().getObjectMapper().writeValueAsString(value);
        } catch (JsonProcessingException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Returns the stored wordsFound map, or an empty map when either the results or the map is
     * null.
     */
    private static Map<String, Integer> whiteListHits(final ApiDocParsed docParsed) {
        if (docParsed.getWhitelistResults() == null || docParsed.getWhitelistResults().getWordsFound() == null) {
            return Collections.emptyMap();
        }
        return docParsed.getWhitelistResults().getWordsFound();
    }

    /**
     * Null lists become empty. Passive verbs and hidden-verb nouns are trimmed and stay null when
     * absent. Offsets, text pieces and the skipped flag are copied through unchanged.
     */
    static AnalysisParagraph toAnalysisParagraph(final Paragraph paragraph) {
        return AnalysisParagraph.builder()
                .index(paragraph.getParagraphIndex())
                .text(paragraph.getText())
                .skipped(paragraph.getSkipped())
                .sentences(orEmpty(paragraph.getSentences()))
                .passives(orEmpty(paragraph.getPassives()).stream()
                        .map(passive -> AnalysisPassive.builder()
                                .start(passive.getStart()).end(passive.getEnd())
                                .verb(passive.getVerb() != null ? passive.getVerb().trim() : null)
                                .text(passive.getPassivePiece()).build())
                        .toList())
                .hiddenVerbs(orEmpty(paragraph.getHiddenVerbs()).stream()
                        .map(hiddenVerb -> AnalysisHiddenVerb.builder()
                                .start(hiddenVerb.getStart()).end(hiddenVerb.getEnd())
                                .noun(hiddenVerb.getNoun() != null ? hiddenVerb.getNoun().trim() : null)
                                .text(hiddenVerb.getText()).build())
                        .toList())
                .nounChunks(orEmpty(paragraph.getNounChunks()))
                .build();
    }

    private static <T> List<T> orEmpty(final List<T> list) {
        return list != null ? list : Collections.emptyList();
    }
}
