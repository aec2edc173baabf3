/*
 * Runs queued document-scan jobs. process decodes a job's JSON, prepares the context's Analyser
 * with writer settings and listeners, and sends the stored file bytes to a scanner picked by file
 * extension; saveScan then writes the results onto the ApiDocParsed record and deletes the raw
 * data and the job. Jobs whose queue name matches the analysis queue go to AnalysisService
 * instead. The ApiDocParsed record for each document holds the completed time, attempts and error
 * fields that every path reads or writes. reshedule, restoreFailedScan and fail requeue a job
 * within the retry limit or close the record with an error, and restorePotentiallyDeadOrFailedJobs
 * rebuilds queue entries for incomplete scans, at most 32 per call.
 */
package com.calvitra.vtapi.scanning.docs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.calvitra.vtapi.analysis.languagetool.Analyser;
import com.calvitra.vtapi.analysis.languagetool.Analysis;
import com.calvitra.vtapi.analysis.languagetool.AnalysisListener;
import com.calvitra.vtapi.analysis.languagetool.LanguageStats;
import com.calvitra.vtapi.analysis.languagetool.LanguageToolContext;
import com.calvitra.vtapi.analysis.languagetool.WhiteListListener;
import com.calvitra.vtapi.config.Constants;
import com.calvitra.vtapi.formats.doc.DOCUtils;
import com.calvitra.vtapi.formats.docx.DocXUtils;
import com.calvitra.vtapi.formats.pdf.PDFUtils;
import com.calvitra.vtapi.formats.rtf.RTFUtils;
import com.calvitra.vtapi.jpa.entity.ApiDocData;
import com.calvitra.vtapi.jpa.entity.ApiDocParsed;
import com.calvitra.vtapi.jpa.entity.ApiJobQueue;
import com.calvitra.vtapi.jpa.repository.ApiDocDataRepository;
import com.calvitra.vtapi.jpa.repository.ApiDocParsedRepository;
import com.calvitra.vtapi.jpa.repository.ApiJobQueueRepository;
import com.calvitra.vtapi.jpa.repository.ApiUserRepository;
import com.calvitra.vtapi.scanning.analyses.AnalysisService;
import com.calvitra.vtapi.services.JobService;
import com.calvitra.vtapi.services.UserService;
import com.calvitra.vtapi.types.analysis.Context;
import com.calvitra.vtapi.types.dto.DocIdName;
import com.calvitra.vtapi.types.dto.DocJob;
import com.calvitra.vtapi.types.dto.Paragraph;
import com.calvitra.vtapi.types.dto.WatchWordResults;
import com.calvitra.vtapi.types.dto.WhiteList;
import com.calvitra.vtapi.types.dto.WriterSettings;
import com.calvitra.vtapi.types.exceptions.InterruptLongJobException;
import com.calvitra.vtapi.utils.CommonUtils;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.text.BadLocationException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.Environment;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class DocumentService {

    @Autowired
    ApiDocDataRepository apiDocDataRepository;

    @Autowired
    ApiDocParsedRepository apiDocParsedRepository;

    @Autowired
    ApiJobQueueRepository apiJobQueueRepository;

    @Autowired
    ApiUserRepository apiUserRepository;

    @Autowired
    JobService jobService;

    @Autowired
    UserService userService;

    /**
     * Upper bound on attempts. Once a record's attempts reach this value, a failed scan is
     * recorded as server_error and its job is deleted rather than requeued.
     */
    @Value("${vtapi.scanning.retries}")
    Integer retries;

    @Value("${vtapi.scanning.doc.queue-name:doc_queue}")
    String queueName;

    @Autowired
    Environment environment;

    /**
     * Injected as a lazy proxy, so the AnalysisService bean is resolved on first use rather than
     * when this service is created.
     */
    @Lazy
    @Autowired
    AnalysisService analysisService;

    @Value("${vtapi.scanning.analysis.queue-name:analysis_queue}")
    String analysisQueueName;

    /**
     * Each context gets its own Analyser. process reuses it for every job on that context and
     * clears its previous state with analysis.reset().
     */
    public Context createContext() {
        return LanguageToolContext.builder()
            .documentService(this)
            .analyser(new Analyser())
            .build();
    }

    /**
     * Reads the worker's shared counter, or reports 1 when the worker has none. The value is used
     * only as a prefix in log lines.
     */
    public Integer getNumberRunningWorkers(Context context) {
        int running = 1;
        if (context.getWorker().getWorkers() != null) {
            running = context.getWorker().getWorkers().get();
        }
        return running;
    }

    public void process(Context context, ApiJobQueue job) throws JsonProcessingException, InterruptedException {
        // Analysis-queue jobs go to AnalysisService with the same context. The rest of this method
        // handles only document scans.
        if ( analysisQueueName != null && analysisQueueName.equals(job.getQueueName()) ) {
            analysisService.process((LanguageToolContext) context, job);
            return;
        }
        LanguageToolContext languageToolContext = (LanguageToolContext) context;
        // Malformed job JSON throws JsonProcessingException out of process before any state is
        // touched.
        DocJob docJob = CommonUtils.getInstance().getObjectMapper().readValue(job.getJob(), DocJob.class);
        // Assertions run only with -ea. Without them, a null DocJob fails with
        // NullPointerException on the next line.
        assert docJob != null;
        WriterSettings writerSettings = docJob.getScanSettings();
        if (writerSettings == null) {
            writerSettings = Constants.getInstance().getDefaultWriterSettings();
        }

        Analyser analyser = languageToolContext.getAnalyser();

        analyser.setup(writerSettings);

        Analysis analysis = analyser.getAnalysis();
        // Clears results left on this analyser by the previous job, so nothing carries over
        // between documents.
        analysis.reset();
        // scanStats accumulates over the whole document. paragraphStats covers only the text since
        // the last paragraph boundary.
        LanguageStats scanStats = new LanguageStats(writerSettings);
        LanguageStats paragraphStats = new LanguageStats(writerSettings);
        AnalysisListener analysisListener = new AnalysisListener() {
            @Override
            public void newParagraph(Paragraph paragraph) throws InterruptLongJobException {
                // Checked at every paragraph boundary. An InterruptLongJobException thrown here
                // leaves scanDocument and ends process without saving.
                context.handleInterruption();
                // The snapshot must come before the reset. Otherwise this paragraph's counts would
                // be lost or would spill into the next paragraph.
                paragraph.setStats(paragraphStats.toSentenceStats());
                paragraphStats.reset();
            }
        };
        analysisListener.registerStats("scan", scanStats);
        analysisListener.registerStats("paragraph", paragraphStats);
        analysis.setAnalysisListener(analysisListener);
        // The flag is true only when the writer settings carry readability whitelists.
        WhiteListListener whiteListListener = new WhiteListListener(writerSettings.getReadabilityWhiteLists() != null);
        analysis.getWhiteListListeners().add(whiteListListener);

        ApiDocParsed apiDocParsed = apiDocParsedRepository.findById(docJob.getDocId()).orElse(null);
        assert apiDocParsed != null;

        // A record with a completed time has already been saved or failed, so the method returns
        // before any scanning.
        if (apiDocParsed.getCompleted() != null) {
            log.warn("Ignoring complete document scan: {}, {}", job, apiDocParsed);
            return ;
        }

        ApiDocData apiDocData = apiDocDataRepository.findById(docJob.getDocId()).orElse(null);
        if (apiDocData == null) {
            log.warn("Ignoring document scan with no doc data: {}", docJob);
            return;
        }
        log.info("[{}] About to scan {}", getNumberRunningWorkers(context), apiDocData.getName());
        // On interruption the method returns early, leaving the raw data, the parsed record and
        // the job row as they were.
        try {
            scanDocument(analyser, apiDocData);
        } catch (InterruptLongJobException exception) {
            log.warn("This worker thread for {} was interrupted!", apiDocData.getName());
            return;
        }
        // The interrupted flag can be set without an exception reaching here. The results are
        // discarded in that case too.
        if (context.getInterrupted()) {
            log.warn("This worker thread for {} was interrupted!", apiDocData.getName());
        }
        else {
            saveScan(analyser, job, apiDocData, apiDocParsed, writerSettings, scanStats, whiteListListener.toWhiteList(scanStats));
            log.info("[{}] Done scanning {}", getNumberRunningWorkers(context), apiDocData.getName());
        }
    }

    private void scanDocument(Analyser analyser, ApiDocData apiDocData) throws InterruptLongJobException {
        Analysis analysis = analyser.getAnalysis();
        try {
            // The extension is lowercased, so "Report.PDF" takes the pdf branch. A name with no
            // extension yields an empty string, falls to default and ends as unsupported_doc_type.
            String extension = FilenameUtils.getExtension(apiDocData.getName());
            assert extension != null;
            extension = extension.toLowerCase();
            switch (extension) {
                case "rtf":
                    RTFUtils.getInstance().scanDocument(analyser, apiDocData.getData());
                    break;
                case "doc":
                    DOCUtils.getInstance().scanDocument(analyser, apiDocData.getData());
                    break;
                case "docx":
                case "docm":
                    DocXUtils.getInstance().scanDocument(analyser, apiDocData.getData());
                    break;
                case "pdf":
                    PDFUtils.getInstance().scanDocument(analyser, apiDocData.getData());
                    break;
                default:
                    throw new IOException(String.format("Unsupported file type \"%s\" for file \"%s\"", extension, apiDocData.getName()));
            }
            // Runs only after a format scanner succeeds and uses the owner's "rules-config"
            // attribute. If the user row is missing, requireNonNull throws NullPointerException,
            // which none of the catches below handles.
            analyser.complete(environment, userService.getAttribute(Objects.requireNonNull(apiUserRepository.findById(apiDocData.getUserId()).orElse(null)), "rules-config"), extension, "Document");
        } catch (IOException ex) {
            log.error("Problem processing document", ex);
            analysis.setErrorCode("unsupported_doc_type");
            analysis.setErrorMessage(ex.getMessage());
        } catch (BadLocationException | Docx4JException ex) {
            log.error("Problem processing document", ex);
            analysis.setErrorCode("server_error");
            analysis.setErrorMessage(ex.toString());
        } catch (InterruptLongJobException e) {
            throw e;
        }
    }

    private void saveScan(Analyser analyser,
                          ApiJobQueue job, ApiDocData apiDocData, ApiDocParsed apiDocParsed,
                          WriterSettings writerSettings, LanguageStats scanStats, WhiteList whiteList) {
        Analysis analysis = analyser.getAnalysis();
        // These post-processing steps must run before the paragraphs and dictionary hits are read
        // below.
        analysis.fixParagraphsForWriter();
        analysis.processDictionaryHits();
        apiDocParsed.setStats(scanStats.toSentenceStats());
        apiDocParsed.setScanSettings(writerSettings);
        apiDocParsed.setWhitelistResults(whiteList);
        apiDocParsed.setLanguageDetected(analysis.getLanguageDetected());
        apiDocParsed.setParagraphs(analysis.getParagraphs());
        apiDocParsed.setProofingFindings(analysis.getProofingFindings());
        // The watch-word entries form a map of maps; every inner value is flattened into one list.
        // totalOccurrences comes from a separate count.
        apiDocParsed.setDictionaryResults(WatchWordResults.builder()
            .dictionaryEntries(
                (ArrayList) analysis.
                    getWatchWordEntries().values().stream().
                    map(Map::values).
                    flatMap(Collection::stream).
                    collect(Collectors.toList())
            )
            .totalOccurrences(analysis.getWatchWordCount())
            .build());
        // The completed time marks the record final; process checks it and ignores any later job
        // for this document.
        apiDocParsed.setCompleted(new Timestamp(System.currentTimeMillis()));
        apiDocParsed.setErrorCode(analysis.getErrorCode());
        apiDocParsed.setErrorMessage(analysis.getErrorMessage());
        apiDocParsed.setStarted(job.getTaken());
        apiDocParsed.setParagraphs(analysis.getParagraphs());
        apiDocParsedRepository.save(apiDocParsed);
        // Flushing pushes the parsed results to the database before the raw data and the job are
        // removed.
        apiDocParsedRepository.flush();
        apiDocDataRepository.delete(apiDocData);
        apiJobQueueRepository.delete(job);
    }

    /**
     * Attempts are incremented only while below retries, so they never pass the limit. With
     * retries=3: attempts 1 becomes 2, still below, so state is cleared; attempts 2 becomes 3, the
     * limit, so an error is recorded.
     */
    void restoreFailedScan(ApiDocParsed apiDocParsed, Exception exception) {
        if (apiDocParsed.getAttempts() < retries) {
            apiDocParsed.setAttempts(apiDocParsed.getAttempts() + 1);
        }
        // Still below the retry limit: clear state so the scan can run again
        if (apiDocParsed.getAttempts() < retries) {
            apiDocParsed.setStarted(null);
            apiDocParsed.setErrorCode(null);
            apiDocParsed.setErrorMessage(null);
        }
        else {
            // At the limit the error is recorded and the record completed, so the scan is final.
            apiDocParsed.setErrorCode("server_error");
            apiDocParsed.setErrorMessage(exception.toString());
            apiDocParsed.setCompleted(new Timestamp(System.currentTimeMillis()));
        }
        apiDocParsedRepository.saveAndFlush(apiDocParsed);
    }

    public boolean restorePotentiallyDeadOrFailedJobs() {
        List<ApiDocParsed> apiDocParseds = apiDocParsedRepository.findAllIncompleteScansEligibleForRestart(retries);
        // Requeue at most 32 documents per call; stop at the first failure
        for (int i = 0; i < Constants.RESTORE_LIMIT; i++) {
            // With fewer than 32 records the method returns true once all are queued, and
            // immediately when the list is empty.
            if (i >= apiDocParseds.size()) {
                 return true;
            }
            ApiDocParsed apiDocParsed = apiDocParseds.get(i);
            try {
                DocJob docJob = DocJob.builder()
                    .task("parse")
                    .userId(apiDocParsed.getUserId())
                    .docId(apiDocParsed.getId())
                    .scanSettings(apiDocParsed.getScanSettings())
                    .build();
                // The new job uses the queue name stored on the record and carries a "parse"
                // DocJob with the saved scan settings.
                ApiJobQueue scanJob = ApiJobQueue.builder()
                    .queueName(apiDocParsed.getQueueName())
                    .docId(apiDocParsed.getId())
                    .job(CommonUtils.getInstance().getObjectMapper().writeValueAsString(docJob)).build();
                apiJobQueueRepository.save(scanJob);
            }
            catch (ObjectOptimisticLockingFailureException exception) {
                log.warn("Document {} restored to queue from other process", apiDocParsed.getId(), exception);
                return false;
            }
            catch (JsonProcessingException exception) {
                log.warn("JSON exception with trying to restore document {} to queue", apiDocParsed.getId(), exception);
                return false;
            }
            catch (Exception exception) {
                log.warn("Problem detected document/text scan updating {}, continuing...", apiDocParsed.getId(), exception);
                return false;
            }
        }
        // Reached after 32 jobs are queued; true is returned even if more records remain.
        return true;
    }

    /**
     * started is first set from the job's taken time, and restoreFailedScan clears it again if
     * retries remain. Below the limit the job is reset and saved for another attempt; at the limit
     * it is deleted. One flush covers both cases.
     */
    public void reshedule(ApiJobQueue job, Exception exception) {
        ApiDocParsed apiDocParsed = apiDocParsedRepository.findById(job.getDocId()).orElse(null);
        assert apiDocParsed != null;
        apiDocParsed.setStarted(job.getTaken());
        restoreFailedScan(apiDocParsed, exception);
        if (apiDocParsed.getAttempts() < retries) {
            jobService.resetJob(job);
            apiJobQueueRepository.save(job);
        }
        else {
            apiJobQueueRepository.delete(job);
        }
        apiJobQueueRepository.flush();
    }

    /**
     * Records server_error with the exception's message.
     */
    public void fail(ApiJobQueue job, Exception exception) {
        fail(job, "server_error", exception.getMessage());
    }

    /**
     * Closes the record with the given error and a completed time. Raw data is deleted by docId
     * only for analysis-queue jobs, while the job row is always removed.
     */
    public void fail(ApiJobQueue job, String errorCode, String errorMessage) {
        ApiDocParsed apiDocParsed = apiDocParsedRepository.findById(job.getDocId()).orElse(null);
        assert apiDocParsed != null;
        apiDocParsed.setStarted(job.getTaken());
        apiDocParsed.setErrorCode(errorCode);
        apiDocParsed.setErrorMessage(errorMessage);
        apiDocParsed.setCompleted(new Timestamp(System.currentTimeMillis()));
        apiDocParsedRepository.saveAndFlush(apiDocParsed);
        if (analysisQueueName != null && analysisQueueName.equals(job.getQueueName())) {
            apiDocDataRepository.deleteById(job.getDocId());
        }
        apiJobQueueRepository.delete(job);
        apiJobQueueRepository.flush();
    }

    /**
     * Copies only the id and name.
     */
    public DocIdName convertDocParseToDocIdName(ApiDocParsed docParsed) {
        return DocIdName.builder()
            .id(docParsed.getId())
            .name(docParsed.getName())
            .build();
    }
}
