/*
 * Runs one queued analysis job from start to finish. It decodes the queue entry's JSON into a
 * DocJob and loads the parsed-document record and its stored request data, both by the same doc
 * id. It then runs the context's analyser over the request's paragraphs and writes the results
 * back to the record. complete() saves the record and deletes the data and queue rows in one
 * transaction. If the context reports an interruption, no rows are changed at all.
 */
package com.calvitra.vtapi.scanning.analyses;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.vtapi.analysis.languagetool.Analyser;
import com.calvitra.vtapi.analysis.languagetool.Analysis;
import com.calvitra.vtapi.analysis.languagetool.AnalysisListener;
import com.calvitra.vtapi.analysis.languagetool.LanguageToolContext;
import com.calvitra.vtapi.analysis.languagetool.WhiteListListener;
import com.calvitra.vtapi.config.Constants;
import com.calvitra.vtapi.jpa.entity.ApiDocData;
import com.calvitra.vtapi.jpa.entity.ApiDocParsed;
import com.calvitra.vtapi.jpa.entity.ApiJobQueue;
import com.calvitra.vtapi.jpa.repository.ApiDocDataRepository;
import com.calvitra.vtapi.jpa.repository.ApiDocParsedRepository;
import com.calvitra.vtapi.jpa.repository.ApiJobQueueRepository;
import com.calvitra.vtapi.jpa.repository.ApiUserRepository;
import com.calvitra.vtapi.services.UserService;
import com.calvitra.vtapi.types.dto.AnalysisRequest;
import com.calvitra.vtapi.types.dto.DocJob;
import com.calvitra.vtapi.types.dto.Paragraph;
import com.calvitra.vtapi.types.dto.WhiteList;
import com.calvitra.vtapi.types.dto.WriterSettings;
import com.calvitra.vtapi.types.exceptions.InterruptLongJobException;
import com.calvitra.vtapi.utils.CommonUtils;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.HashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

@Slf4j
@Service
public class AnalysisService {

    private static final String RULES_CONFIG_ATTRIBUTE = "rules-config";

    @Autowired
    ApiDocDataRepository apiDocDataRepository;

    @Autowired
    ApiDocParsedRepository apiDocParsedRepository;

    @Autowired
    ApiJobQueueRepository apiJobQueueRepository;

    @Autowired
    ApiUserRepository apiUserRepository;

    @Autowired
    UserService userService;

    @Autowired
    Environment environment;

    @Autowired
    TransactionTemplate transactionTemplate;

    /**
     * Both early returns below leave the queue entry, record and data rows untouched; only
     * complete() removes them.
     */
    public void process(LanguageToolContext context, ApiJobQueue job) throws JsonProcessingException {
        ObjectMapper objectMapper = CommonUtils.getInstance().getObjectMapper();
        // a valid job will have a corresponding parsed document
        DocJob docJob = objectMapper.readValue(job.getJob(), DocJob.class);
        ApiDocParsed apiDocParsed = apiDocParsedRepository.findById(docJob.getDocId()).orElse(null);
        // A record with a completion time has already been finished, so running it again would
        // overwrite stored results.
        if (apiDocParsed == null || apiDocParsed.getCompleted() != null) {
            log.warn("Ignoring missing or complete analysis: {}", job);
            return;
        }
        // retrieve the paragraphs that need analysis
        ApiDocData apiDocData = apiDocDataRepository.findById(docJob.getDocId()).orElse(null);
        if (apiDocData == null) {
            log.warn("Ignoring analysis with no request data: {}", docJob);
            return;
        }
        AnalysisRequest request;
        try {
            request = objectMapper.readValue(apiDocData.getData(), AnalysisRequest.class);
        } catch (IOException exception) {
            log.error("Unreadable analysis request {}", docJob.getDocId(), exception);
            // A request that cannot be read still goes through complete(), so the record ends with
            // code "server_error" and the data and job rows are removed.
            complete(job, apiDocParsed, apiDocData, "server_error", exception.getMessage());
            return;
        }
        // Settings stored with the record at submit time win; the defaults apply only when none
        // were stored.
        WriterSettings writerSettings = apiDocParsed.getScanSettings() != null
                ? apiDocParsed.getScanSettings()
                : Constants.getInstance().getDefaultWriterSettings();
        Analyser analyser = context.getAnalyser();
        // The analyser is set up with the settings before the analysis is fetched and listeners
        // are attached, so all of this must happen before analyseParagraphs.
        analyser.setup(writerSettings);
        Analysis analysis = analyser.getAnalysis();
        // The listener runs per paragraph; if handleInterruption throws, the exception leaves
        // analyseParagraphs and is caught below, stopping the work partway.
        analysis.setAnalysisListener(new AnalysisListener() {
            @Override
            public void newParagraph(Paragraph paragraph) throws InterruptLongJobException {
                context.handleInterruption();
            }
        });
        // Collects whitelist counts during the run; they are read only after analysis ends.
        WhiteListListener whiteListListener = new WhiteListListener();
        analysis.getWhiteListListeners().add(whiteListListener);
        log.info("About to analyse {} paragraphs for {}", request.getParagraphs().size(), apiDocParsed.getName());
        try {
            analyser.analyseParagraphs(request.getParagraphs(), request.getLanguage(), environment, rulesConfig(apiDocParsed));
        } catch (InterruptLongJobException exception) {
            log.warn("Analysis worker for {} was interrupted", apiDocParsed.getName());
            return;
        } catch (IOException exception) {
            log.error("Problem analysing paragraphs", exception);
            analysis.setErrorCode("server_error");
            analysis.setErrorMessage(exception.getMessage());
        }
        // don't store analysis if the work step was interrupted
        if (context.getInterrupted()) {
            log.warn("Analysis worker for {} was interrupted", apiDocParsed.getName());
            return;
        } else {
            apiDocParsed.setParagraphs(analysis.getParagraphs());
            apiDocParsed.setLanguageDetected(analysis.getLanguageDetected());
            // The stats map is copied, so the stored result does not share the listener's map.
            apiDocParsed.setWhitelistResults(WhiteList.builder()
                    .totalOccurrences(whiteListListener.getTotalOccurrences())
                    .wordsFound(new HashMap<>(whiteListListener.getWhitelistStats()))
                    .build());
            complete(job, apiDocParsed, apiDocData, analysis.getErrorCode(), analysis.getErrorMessage());
        }

        log.info("Done analysing {}", apiDocParsed.getName());
    }

    /**
     * Sets the outcome fields in memory first, then persists them. The save and both deletes share
     * one transaction, so a failure leaves none of them applied and the job stays queued.
     */
    private void complete(ApiJobQueue job, ApiDocParsed apiDocParsed, ApiDocData apiDocData, String errorCode, String errorMessage) {
        apiDocParsed.setErrorCode(errorCode);
        apiDocParsed.setErrorMessage(errorMessage);
        // in this case, start time is the time we picked up the job, not the time we actually did the work
        apiDocParsed.setStarted(job.getTaken());
        apiDocParsed.setCompleted(new Timestamp(System.currentTimeMillis()));
        transactionTemplate.executeWithoutResult(status -> {
            apiDocParsedRepository.saveAndFlush(apiDocParsed);
            apiDocDataRepository.delete(apiDocData);
            apiJobQueueRepository.delete(job);
        });
    }

    /**
     * Gives null when the record's user id matches no user; otherwise it returns whatever the
     * user's "rules-config" attribute holds.
     */
    private String rulesConfig(ApiDocParsed apiDocParsed) {
        return apiUserRepository.findById(apiDocParsed.getUserId())
                .map(user -> userService.getAttribute(user, RULES_CONFIG_ATTRIBUTE))
                .orElse(null);
    }

}
