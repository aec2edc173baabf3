/*
 * Operations on queue rows shared by the document and URL services.
 */
package com.calvitra.vtapi.services;

import com.calvitra.vtapi.jpa.entity.ApiJobQueue;

import org.springframework.stereotype.Service;

@Service
public class JobService {

    /**
     * Releases the claim, so nextJob can hand the job out again once it is saved.
     */
    public void resetJob(ApiJobQueue job) {
        job.setTaken(null);
        job.setProcessId(null);
    }
}
