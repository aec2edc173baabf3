/*
 * Runs the document and text scan queues on the worker side, and is active only when
 * vtapi.worker.doc.enable is true. Every schedule-rate milliseconds, manage claims jobs from the
 * queue DocumentController writes for each kind of scan; the queue names are settings, so a
 * worker can serve a user's priority queue instead.
 */
package com.calvitra.vtapi.scanning.docs;

import com.calvitra.vtapi.config.Constants;
import com.calvitra.vtapi.types.analysis.QueueManager;

import jakarta.transaction.Transactional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Manager monitoring the queues of document and text scans
 */
@Component
@ConditionalOnProperty(prefix = "vtapi.worker.doc", value = "enable", havingValue = "true", matchIfMissing = false)
@Transactional(rollbackOn = Exception.class)
public class DocumentQueueManager extends QueueManager {

    @Value("${vtapi.scanning.doc.manager-limit:4}")
    int limit;

    @Value("${vtapi.scanning.doc.thread-max-minutes:10}")
    int maxMinutes;

    @Value("${vtapi.scanning.doc.queue-name:doc_queue}")
    String docQueueName;

    @Value("${vtapi.scanning.txt.queue-name:text_queue}")
    String txtQueueName;

    @Scheduled(initialDelayString = "${vtapi.scanning.doc.schedule-rate:1000}", fixedRateString = "${vtapi.scanning.doc.schedule-rate:1000}")
    @Transactional
    public synchronized void manage() {
        super.actualManage(Constants.DOCUMENT_SOURCE_NAME, docQueueName, limit, maxMinutes);
        super.actualManage(Constants.TEXT_SOURCE_NAME, txtQueueName, limit, maxMinutes);
    }
}
