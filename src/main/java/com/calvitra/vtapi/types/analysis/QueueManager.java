/*
 * Base for managers that poll a job queue and run each claimed job on its own thread. Each call to
 * actualManage first interrupts and reschedules workers past their time limit. On the coordinator
 * it may then restore dead jobs, and finally it claims jobs until the worker limit is reached or
 * the queue is empty. The workers counter and the contexts queue are shared between this manager
 * and every Worker it builds, so counts and timeouts stay consistent across threads.
 */
package com.calvitra.vtapi.types.analysis;

import com.calvitra.vtapi.Application;
import com.calvitra.vtapi.analysis.languagetool.LanguageToolContext;
import com.calvitra.vtapi.jpa.entity.ApiJobQueue;
import com.calvitra.vtapi.jpa.repository.ApiJobQueueRepository;
import com.calvitra.vtapi.scanning.docs.DocumentService;
import com.calvitra.vtapi.scanning.url.UrlService;
import com.calvitra.vtapi.types.exceptions.TimeoutJobException;
import com.calvitra.vtapi.utils.CommonUtils;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

@Slf4j
public abstract class QueueManager {

    /**
     * Running-worker count. handleJob raises it before a worker starts, and it is lowered when a
     * claim fails or a long-running worker is killed.
     */
    protected final AtomicInteger workers = new AtomicInteger(0);

    /**
     * Handed to every Worker through the builder. killLongRunningJobs scans it and relies on each
     * context having a start time, thread and worker set.
     */
    protected LinkedBlockingQueue<Context> contexts = new LinkedBlockingQueue<>();

    @Autowired
    protected UrlService urlService;

    @Autowired
    protected DocumentService documentService;

    @Autowired
    protected ApiJobQueueRepository apiJobQueueRepository;

    @Value("${vtapi.rescue}")
    private Boolean rescue;

    /**
     * A source of "URL" picks the URL service and any other value picks the document service. A
     * context that is not a LanguageToolContext fails the cast, and handleJob catches that.
     */
    protected void createWorker(ApiJobQueue job, String source, int limit) {
        LanguageToolContext context;
        if (source.equals("URL")) {
            context = (LanguageToolContext) urlService.createContext();
        } else {
            context = (LanguageToolContext) documentService.createContext();
        }
        Worker worker = Worker.builder()
            .context(context)
            .job(job)
            .contexts(contexts)
            .workers(workers)
            .limit(limit)
            .source(source)
            .build();
        // Thread, start time and worker are set on the context before start(), so the context is
        // complete by the time the worker thread runs.
        Thread thread = new Thread(worker);
        context.setThread(thread);
        context.setStart(Instant.now());
        context.setWorker(worker);
        thread.start();
    }

    /**
     * Returns true when a job was claimed and a worker started, and false when nextJob finds
     * nothing, which ends the fill loop in actualManage. The claim passes this node's global id
     * and the current time. A null counter, used in unlimited mode, skips all counting.
     */
    protected boolean handleJob(String source, String queueName, int limit, AtomicInteger workers) {
        ApiJobQueue job = null;
        boolean problem = false;
        try {
            job = apiJobQueueRepository.nextJob(queueName,
                    CommonUtils.getInstance().getGlobalId(), new Timestamp(System.currentTimeMillis()));
            if (job == null) {
                return false;
            }

            if (workers != null) {
                workers.incrementAndGet();
            }
            createWorker(job, source, limit);
        } catch (Exception exception) {
            log.error("Issue in {} manager with job {}: ", source, job, exception);
            problem = true;
        }
        // The decrement happens only when a job was claimed, because the increment comes after the
        // claim. For example, if createWorker throws, the count goes up by one and back down, and
        // false stops the loop.
        if (problem && workers != null) {
            if (job != null) {
                workers.decrementAndGet();
            }
            return false;
        }
        return true;
    }

    /**
     * A context is killed when the whole minutes since its start reach maxMinutes and its thread
     * is still alive. With maxMinutes 10, a start 10m30s ago gives toMinutes 10 and qualifies,
     * while 9m59s gives 9 and does not. Interrupt only signals the thread, so the context is flagged
     * first, before the woken worker reads the flag, and the job is rescheduled with a timeout.
     */
    private void killLongRunningJobs(Instant now, String source, int maxMinutes) {
        Iterator<Context> iterator = contexts.iterator();
        ArrayList<Context> removeList = new ArrayList<>();
        while (iterator.hasNext()) {
            Context context = iterator.next();
            if (Duration.between(context.getStart(), now).toMinutes() >= maxMinutes
                    && context.getThread().isAlive()) {
                log.warn("Killing long running worker '{}' thread '{}'", context.getWorker().getJob().toString(),
                        context.getThread());
                ApiJobQueue job = context.getWorker().getJob();
                context.setInterrupted(true);
                context.getThread().interrupt();
                handleTimedOutJob(source, job);
                removeList.add(context);
            }
        }
        // Matches are removed after the scan. Each one lowers the worker count once, even if the
        // remove fails.
        for (Context c : removeList) {
            if (!contexts.remove(c)) {
                log.warn("Problem removing context - {}", c);
            }
            workers.decrementAndGet();
        }
    }

    protected void handleTimedOutJob(String source, ApiJobQueue job) {
        if (source.equals("URL")) {
            urlService.reshedule(job, new TimeoutJobException());
        } else {
            documentService.reshedule(job, new TimeoutJobException());
        }
    }

    /**
     * Only the coordinator restores jobs, and other nodes report true so they go on to claim work.
     * The && means document restore is skipped when URL restore returns false.
     */
    private boolean restorePotentiallyDeadOrFailedJobs(UrlService urlService, DocumentService documentService) {
        if (Application.isCoordinator()) {
            return (urlService.restorePotentiallyDeadOrFailedJobs()
                    && documentService.restorePotentiallyDeadOrFailedJobs());
        }
        return true;
    }

    public void actualManage(String source, String queueName, int limit, int maxMinutes) {
        log.trace("{} Manager running {}", source, Thread.currentThread());

        Instant now = Instant.now();
        killLongRunningJobs(now, source, maxMinutes);
        if (rescue && !restorePotentiallyDeadOrFailedJobs(urlService, documentService)) {
            return;
        }
        // A limit of -1 claims at most one job per call, without counting. Otherwise the loop
        // fills free slots: with limit 4 and one worker left after kills, up to three jobs are
        // claimed.
        if (limit == -1) {
            handleJob(source, queueName, limit, null);
        } else {
            while (workers.get() < limit) {
                if (!handleJob(source, queueName, limit, workers)) {
                    break;
                }
            }
        }

        log.trace("{} Manager done {}", source, Thread.currentThread());
    }

}
