/*
 * REST endpoints for a user's document scans: list them, poll a scan's status, fetch its results,
 * and submit a file for scanning. submit builds WriterSettings from the form fields, checks them,
 * and picks a queue. It then writes three rows under one id from nextId(): the raw file
 * (ApiDocData), the result record (ApiDocParsed) and a queue entry holding a "parse" DocJob as
 * JSON. Workers fill the result record and set its completion time. retrieve and the status
 * endpoint read that time to tell finished scans from pending ones.
 */
package com.calvitra.vtapi.scanning.docs;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvitra.vtapi.analysis.languagetool.proofing.DocumentLanguage;
import com.calvitra.vtapi.config.Constants;
import com.calvitra.vtapi.jpa.entity.ApiDocData;
import com.calvitra.vtapi.jpa.entity.ApiDocParsed;
import com.calvitra.vtapi.jpa.entity.ApiJobQueue;
import com.calvitra.vtapi.jpa.entity.ApiUser;
import com.calvitra.vtapi.types.base.ScanningControllerBase;
import com.calvitra.vtapi.types.dto.DocIdName;
import com.calvitra.vtapi.types.dto.DocJob;
import com.calvitra.vtapi.types.dto.DocumentStatus;
import com.calvitra.vtapi.types.dto.ParsedDoc;
import com.calvitra.vtapi.types.dto.TermListSettings;
import com.calvitra.vtapi.types.dto.WatchWordListSettings;
import com.calvitra.vtapi.types.dto.WatchWordSettings;
import com.calvitra.vtapi.types.dto.WriterSettings;
import com.calvitra.vtapi.utils.CommonUtils;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.transaction.Transactional;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;

/**
 * Handling individual document upload/download.
 */
@Slf4j
@RestController
@RequestMapping(value = "/api/v1/documents")
public class DocumentController extends ScanningControllerBase {

    /**
     * The status endpoint reports Complete whenever a completion time is set, which includes scans
     * that ended with an error code.
     */
    private static final String COMPLETE_STATUS = "Complete";
    private static final String QUEUED_STATUS = "Queued";
    private static final String NOT_FOUND = "No such document scan id ";

    /**
     * Compared against the upload's size in bytes; a larger file is rejected before anything is
     * parsed or stored.
     */
    @Value("${vtapi.scanning.doc.max-file-size}")
    Integer maxFileSize;

    /**
     * Used only when the user has no priority-queue attribute for document scans; the default is
     * "doc_queue".
     */
    @Value("${vtapi.scanning.doc.queue-name:doc_queue}")
    String docQueueName;
    
    /**
     * The same fallback for text scans, defaulting to "text_queue".
     */
    @Value("${vtapi.scanning.txt.queue-name:text_queue}")
    String txtQueueName;

    @Autowired
    DocumentService documentService;

    @Transactional
    @GetMapping
    public List<DocIdName> retrieveAll() {
        // Lists only records whose user id is the current user's, each turned into an id/name pair
        // by the document service.
        return apiDocParsedRepository.findAllByUserId(userService.getUser().getId()).stream()
                .map(s -> documentService.convertDocParseToDocIdName(s))
                .collect(Collectors.toList());
    }

    @Transactional
    @GetMapping("/{docId}/status")
    public ResponseEntity<DocumentStatus> getDocumentScanStatus(@PathVariable("docId") Long docId) {
        // An unknown id gives 404. Otherwise only the completion time is consulted; the error code
        // plays no part.
        ApiDocParsed docParsed = apiDocParsedRepository.findById(docId).orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, NOT_FOUND + docId));
        String documentStatus = docParsed.getCompleted() != null ? COMPLETE_STATUS : QUEUED_STATUS;
        return ResponseEntity.ok(new DocumentStatus(documentStatus));
    }

    @Transactional
    @GetMapping("{docId}")
    public Object retrieve(@PathVariable("docId") Long docId, HttpServletResponse response) {
        // Checks run in this order: missing id gives 404, another user's record gives 403, a
        // pending scan gives 503, and a failed scan gives 415 or 500. Only a completed scan
        // without an error code returns results.
        ApiDocParsed docParsed = apiDocParsedRepository.findById(docId).orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, NOT_FOUND + docId));
        // check that the requesting user owns the analysis
        if (docParsed.getUserId() != userService.getUser().getId()) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "thwarted attempt to access document results from scan id " + docId);
        }
        if (docParsed.getCompleted() == null) {
            // The header is set on the response before the exception is thrown, so the 503 tells
            // the client when to poll again; retrySeconds comes from the base class.
            response.setHeader("Retry-After", String.format("%d", retrySeconds));
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "Document scan service is busy");
        } else {
            if (docParsed.getErrorCode() != null) {
                // Only "unsupported_doc_type" maps to 415; every other code, including
                // "server_error" from analysis, becomes 500. The message carries both the stored
                // code and the stored message.
                throw new ResponseStatusException(
                        docParsed.getErrorCode().equals("unsupported_doc_type") ? HttpStatus.UNSUPPORTED_MEDIA_TYPE : HttpStatus.INTERNAL_SERVER_ERROR,
                        String.format("Scan for document id '%d' returned with error code '%s' and message '%s'", docId, docParsed.getErrorCode(), docParsed.getErrorMessage())
                );
            }
            // The stored dictionary results are returned under the name watchwordResults.
            return ParsedDoc.builder()
                    .id(docParsed.getId())
                    .title(docParsed.getName())
                    .created(docParsed.getCreated())
                    .completed(docParsed.getCompleted())
                    .paragraphs(docParsed.getParagraphs())
                    .proofingFindings(docParsed.getProofingFindings())
                    .stats(docParsed.getStats())
                    .errorCode(docParsed.getErrorCode())
                    .errorMessage(docParsed.getErrorMessage())
                    .scanSettings(docParsed.getScanSettings())
                    .whiteListResults(docParsed.getWhitelistResults())
                    .languageDetected(docParsed.getLanguageDetected())
                    .watchwordResults(docParsed.getDictionaryResults())
                    .build();
        }
    }

    /**
     * Rolling back on any Exception means that a JSON parse failure or file read error after a
     * save leaves none of the three rows behind.
     */
    @Transactional(rollbackOn = Exception.class)
    @PostMapping(consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    public List<DocJob> submit(
            @RequestParam(value = "file") MultipartFile file,
            @RequestParam(value = "longSentenceWordCount", required = false, defaultValue = Constants.LONG_SENTENCE_WORD_COUNT_AS_STRING)
            int longSentenceWordCount,
            @RequestParam(value = "veryLongSentenceWordCount", required = false, defaultValue = Constants.VERY_LONG_SENTENCE_WORD_COUNT_AS_STRING)
            int veryLongSentenceWordCount,
            @RequestParam(value = "watchwords", required = false, defaultValue = "[]") String watchwordsAsString,
            @RequestParam(value = "whiteList", required = false, defaultValue = "[]") String whiteListAsString,
            @RequestParam(value = "proofingChecks", required = false) Boolean proofingChecks,
            @RequestParam(value = "hyphenationExceptions", required = false) String hyphenationExceptionsAsString,
            @RequestParam(value = "whiteLists", required = false) String whiteListsAsString,
            @RequestParam(value = "watchwordLists", required = false) String watchwordListsAsString,
            @RequestParam(value = "hyphenationExceptionLists", required = false) String hyphenationExceptionListsAsString,
            @RequestParam(value = "documentLanguage", required = false) String documentLanguage,
            @RequestParam(value = "isTextScan", required = false, defaultValue = "false") boolean isTextScan
    ) throws IOException {
        if (file.getSize() > maxFileSize) {
            throw new ResponseStatusException(HttpStatus.PAYLOAD_TOO_LARGE, String.format("File size exceeds the allowed limit of %d bytes", maxFileSize));
        }
        // Each optional list field stays null when absent instead of becoming an empty list, so
        // "not sent" stays distinct from "sent empty". Malformed JSON in any field throws a
        // Jackson exception, which is an IOException. An unrecognised or absent documentLanguage
        // yields null.
        WriterSettings settings = WriterSettings.builder()
                .longSentenceWordCount(longSentenceWordCount)
                .veryLongSentenceWordCount(veryLongSentenceWordCount)
                .watchwordList(CommonUtils.getInstance().getObjectMapper().readValue(watchwordsAsString, WatchWordSettings.class))
                .readabilityWhiteList(CommonUtils.getInstance().getObjectMapper().readValue(whiteListAsString, List.class))
                .proofingChecks(proofingChecks)
                .hyphenationExceptions(hyphenationExceptionsAsString == null
                        ? null
                        : CommonUtils.getInstance().getObjectMapper().readValue(hyphenationExceptionsAsString, new TypeReference<List<String>>() {
                }))
                .readabilityWhiteLists(whiteListsAsString == null
                        ? null
                        : CommonUtils.getInstance().getObjectMapper().readValue(whiteListsAsString, new TypeReference<List<TermListSettings>>() {
                }))
                .watchwordLists(watchwordListsAsString == null
                        ? null
                        : CommonUtils.getInstance().getObjectMapper().readValue(watchwordListsAsString, new TypeReference<List<WatchWordListSettings>>() {
                }))
                .hyphenationExceptionLists(hyphenationExceptionListsAsString == null
                        ? null
                        : CommonUtils.getInstance().getObjectMapper().readValue(hyphenationExceptionListsAsString, new TypeReference<List<TermListSettings>>() {
                }))
                .documentLanguage(DocumentLanguage.fromRequest(documentLanguage).map(Enum::name).orElse(null))
                .build();
        // These checks run before any save, so a bad id fails the request with 400 and writes
        // nothing.
        requireDistinctListIds("whiteLists", settings.getReadabilityWhiteLists(), TermListSettings::getId);
        requireDistinctListIds("watchwordLists", settings.getWatchwordLists(), WatchWordListSettings::getId);
        requireDistinctListIds("hyphenationExceptionLists", settings.getHyphenationExceptionLists(), TermListSettings::getId);
        // Entry languages are upper-cased so later matching does not depend on case; for example
        // "en" becomes "EN". Entries with no language are left null.
        if (settings.getWatchwordList() != null && settings.getWatchwordList().getEntries() != null) {
            settings.getWatchwordList().getEntries().stream().filter(Objects::nonNull).forEach(d -> {
                if (d.getLanguage() != null) {
                    d.setLanguage(d.getLanguage().toUpperCase());
                }
            });
        }
        // Null lists, lists without entries, and null entries are skipped, so a sparse payload
        // does not fail here.
        if (settings.getWatchwordLists() != null) {
            settings.getWatchwordLists().stream()
                    .filter(Objects::nonNull)
                    .filter(l -> l.getEntries() != null)
                    .forEach(l -> l.getEntries().stream()
                            .filter(Objects::nonNull)
                            .forEach(d -> {
                                if (d.getLanguage() != null) {
                                    d.setLanguage(d.getLanguage().toUpperCase());
                                }
                            }));
        }
        ApiUser user = userService.getUser();
        // if the user has a priority queue then use that
        String queueName = userService.getAttribute(user, isTextScan ? "txtPriorityQueue" : "documentPriorityQueue");
        if (queueName == null) {
            // select the actual queue based on the type of scan
            queueName = isTextScan ? txtQueueName : docQueueName;
        }
        // The same id keys the data row, the record and the job's docId; AnalysisService relies on
        // this when it looks up both rows by the job's docId.
        Long id = apiScanJobRepository.nextId();
        // store the document
        ApiDocData apiDocData =
                ApiDocData.builder().userId(user.getId()).name(file.getOriginalFilename()).data(file.getBytes()).id(id).build();
        apiDocDataRepository.save(apiDocData);
        // Starts with zero attempts and no completion time, so status reports Queued and retrieve
        // returns 503 until a worker finishes.
        ApiDocParsed docParsed =
                ApiDocParsed.builder().userId(user.getId()).queueName(queueName).name(file.getOriginalFilename())
                        .created(new Timestamp(System.currentTimeMillis()))
                        .scanSettings(settings).id(id).attempts(0).build();
        apiDocParsedRepository.save(docParsed);
        // create job
        DocJob docJob = DocJob.builder().task("parse").userId(user.getId()).docId(id).scanSettings(settings).build();
        // The job body is the DocJob serialised to JSON; workers read the same JSON back into a
        // DocJob.
        ApiJobQueue queue = ApiJobQueue.builder().queueName(queueName).job(CommonUtils.getInstance().getObjectMapper()
                .writeValueAsString(docJob)).docId(id).build();
        apiJobQueueRepository.save(queue);
        // The client gets the job's docId here and uses it to poll status and fetch results.
        return Collections.singletonList(docJob);
    }

    /**
     * Enforces that every non-null list in a parameter has a non-blank id and that no id repeats,
     * answering 400 otherwise. A null parameter and null elements are skipped. For example, ids
     * "a", "b", "a" pass the first two, then add("a") returns false, giving "Duplicate list id 'a'
     * in 'whiteLists'".
     */
    private static <T> void requireDistinctListIds(String param, List<T> lists, Function<T, String> idOf) {
        if (lists == null) {
            return;
        }
        HashSet<String> seen = new HashSet<>();
        for (T list : lists) {
            if (list == null) {
                continue;
            }
            String id = idOf.apply(list);
            if (id == null || id.isBlank()) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Every list in '%s' must have an id", param));
            }
            if (!seen.add(id)) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Duplicate list id '%s' in '%s'", id, param));
            }
        }
    }

}
