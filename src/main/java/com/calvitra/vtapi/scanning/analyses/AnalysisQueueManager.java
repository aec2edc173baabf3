/*
 * Runs the analysis queue on the worker side, and is active only when vtapi.worker.doc.enable is
 * true. Every schedule-rate milliseconds, manage passes the queue name, limit and minute cap to
 * the inherited actualManage. purgeExpiredResults runs hourly by default and deletes old completed
 * analyses. The handleTimedOutJob override fails a job's analysis through documentService with
 * code timeout.
 */
package com.calvitra.vtapi.scanning.analyses;

import com.calvitra.vtapi.jpa.entity.ApiJobQueue;
import com.calvitra.vtapi.jpa.repository.ApiDocDataRepository;
import com.calvitra.vtapi.jpa.repository.ApiDocParsedRepository;
import com.calvitra.vtapi.types.analysis.QueueManager;

import jakarta.transaction.Transactional;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Manager monitoring the queue of paragraph analyses
 *
 */
@Slf4j
@Configuration
@ConditionalOnProperty(prefix = "vtapi.worker.doc", value = "enable", havingValue = "true", matchIfMissing = false)
@Component
@Transactional(rollbackOn = Exception.class)
public class AnalysisQueueManager extends QueueManager {

    /**
     * The defaults are 4 and 10. Both go unchanged to actualManage, and maxMinutes also appears in
     * the timeout failure message.
     */
    @Value("${vtapi.scanning.analysis.manager-limit:4}")
    int limit;

    @Value("${vtapi.scanning.analysis.thread-max-minutes:10}")
    int maxMinutes;

    /**
     * Same property and default as AnalysisController.queueName, so the jobs the controller writes
     * are the ones managed and purged here.
     */
    @Value("${vtapi.scanning.analysis.queue-name:analysis_queue}")
    String queueName;

    /**
     * Number of days after completion before purgeExpiredResults deletes a result; the default is
     * 7.
     */
    @Value("${vtapi.scanning.analysis.retention-days:7}")
    int retentionDays;

    @Autowired
    ApiDocParsedRepository apiDocParsedRepository;

    @Autowired
    ApiDocDataRepository apiDocDataRepository;

    /**
     * Will start the analysis as required
     */
    @Scheduled(initialDelayString = "${vtapi.scanning.analysis.schedule-rate:1000}", fixedRateString = "${vtapi.scanning.analysis.schedule-rate:1000}")
    @Transactional
    public synchronized void manage() {
        // synchronized means two calls on this bean never run actualManage at the same time.
        super.actualManage("Analysis", queueName, limit, maxMinutes);
    }

    /**
     * Permanently delete analyses of this queue that were completed more than
     * retention-days ago, together with their stored request bodies.
     */
    @Scheduled(initialDelayString = "${vtapi.scanning.analysis.purge-rate:3600000}", fixedRateString = "${vtapi.scanning.analysis.purge-rate:3600000}")
    @Transactional
    public void purgeExpiredResults() {
        // For example, with retentionDays 7 the cutoff is now minus 7 days. A null completed time
        // never satisfies completed < cutoff, so unfinished analyses are never purged. Both
        // deletes share this method's transaction.
        Timestamp completedBefore = Timestamp.from(Instant.now().minus(Duration.ofDays(retentionDays)));
        // the doc data first, before the parsed rows are gone and the join has nothing to find
        apiDocDataRepository.deleteCompletedBefore(queueName, completedBefore);
        // Only the doc_parsed count is logged; the doc_data count is discarded.
        int purged = apiDocParsedRepository.deleteCompletedBefore(queueName, completedBefore);
        if (purged > 0) {
            log.info("Purged {} analysis results completed before {}", purged, completedBefore);
        }
    }

    @Override
    protected void handleTimedOutJob(final String source, final ApiJobQueue apiJobQueue) {
        // Fails the job with error code timeout and a message naming the limit, for example
        // "Analysis exceeded thread-max-minutes (10)" with the default.
        documentService.fail(apiJobQueue, "timeout", String.format("Analysis exceeded thread-max-minutes (%d)", maxMinutes));
    }
}
