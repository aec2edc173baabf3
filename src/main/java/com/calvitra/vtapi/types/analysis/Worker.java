/*
 * Runs one claimed job on its own thread. It registers its context so killLongRunningJobs can
 * find it, runs the job through the document service, fails a job whose JSON cannot be read and
 * reschedules it on any other error, unless killLongRunningJobs interrupted its context: that has
 * already rescheduled or failed the job, so the worker then leaves it alone. At the end it
 * deregisters and lowers the worker count, unless killLongRunningJobs interrupted it: that removes
 * the context and lowers the count itself. A limit of -1 means the manager never counted this
 * worker.
 */
package com.calvitra.vtapi.types.analysis;

import com.calvitra.vtapi.analysis.languagetool.LanguageToolContext;
import com.calvitra.vtapi.jpa.entity.ApiJobQueue;
import com.calvitra.vtapi.scanning.docs.DocumentService;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Builder;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
@Builder
public class Worker implements Runnable {

    private final LanguageToolContext context;

    private final ApiJobQueue job;

    private final LinkedBlockingQueue<Context> contexts;

    private final AtomicInteger workers;

    private final int limit;

    private final String source;

    @Override
    public void run() {
        contexts.add(context);
        DocumentService documentService = context.getDocumentService();
        try {
            documentService.process(context, job);
        } catch (Exception exception) {
            if (context.getInterrupted()) {
                log.warn("Interrupted {} job {} ended with {}", source, job, exception.toString());
            } else if (exception instanceof JsonProcessingException) {
                log.error("Unreadable {} job {}", source, job, exception);
                documentService.fail(job, exception);
            } else {
                log.error("Problem running {} job {}", source, job, exception);
                documentService.reshedule(job, exception);
            }
        } finally {
            if (!context.getInterrupted() && contexts.remove(context) && limit != -1) {
                workers.decrementAndGet();
            }
        }
    }
}
