/*
 * The URL-scan side of the queue managers. This program queues no URL scans, so it only gives a
 * worker its context, counts a failed attempt on a job's scan_job row, and drops the queue rows
 * of URL scans that are finished or out of retries.
 */
package com.calvitra.vtapi.scanning.url;

import com.calvitra.vtapi.jpa.entity.ApiJobQueue;
import com.calvitra.vtapi.jpa.entity.ApiScanJob;
import com.calvitra.vtapi.jpa.repository.ApiJobQueueRepository;
import com.calvitra.vtapi.jpa.repository.ApiScanJobRepository;
import com.calvitra.vtapi.scanning.docs.DocumentService;
import com.calvitra.vtapi.services.JobService;
import com.calvitra.vtapi.types.analysis.Context;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class UrlService {

    @Autowired
    ApiScanJobRepository apiScanJobRepository;

    @Autowired
    ApiJobQueueRepository apiJobQueueRepository;

    @Autowired
    JobService jobService;

    @Autowired
    DocumentService documentService;

    @Value("${vtapi.scanning.retries}")
    Integer retries;

    public Context createContext() {
        return documentService.createContext();
    }

    /**
     * Within the retries the job is released and saved for another attempt, else it is deleted.
     */
    public void reshedule(ApiJobQueue job, Exception exception) {
        ApiScanJob scanJob = apiScanJobRepository.findById(job.getDocId()).orElse(null);
        assert scanJob != null;
        log.warn("Rescheduling URL scan {}: {}", scanJob.getId(), exception.toString());
        scanJob.setAttempts(scanJob.getAttempts() + 1);
        apiScanJobRepository.save(scanJob);
        if (scanJob.getAttempts() < retries) {
            jobService.resetJob(job);
            apiJobQueueRepository.save(job);
        } else {
            apiJobQueueRepository.delete(job);
        }
        apiJobQueueRepository.flush();
    }

    public boolean restorePotentiallyDeadOrFailedJobs() {
        apiJobQueueRepository.removeCompletelyFailedOrCompleteUrlParsedJobs(retries);
        return true;
    }
}
