/*
 * Runs the document and analysis queue managers and their workers against the database, writing
 * the rows of a scan itself and driving single manager rounds inside a transaction. Results are
 * read from the parsed-document record, and idle workers from the shared workers counter on each
 * manager. The tests cover a completed scan, workers timed out after a long run, retries that end
 * as server_error, a lost queue row written again, purging old analyses, and two transactions
 * claiming rows at once. Each test uses its own queue names, while the scheduled managers keep
 * running alongside and take part in the timeout and restore tests.
 */
package com.calvitra.vtapi.types.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvitra.vtapi.ApiTestBase;
import com.calvitra.vtapi.analysis.languagetool.Analyser;
import com.calvitra.vtapi.analysis.languagetool.LanguageToolContext;
import com.calvitra.vtapi.jpa.entity.ApiDocData;
import com.calvitra.vtapi.jpa.entity.ApiDocParsed;
import com.calvitra.vtapi.jpa.entity.ApiJobQueue;
import com.calvitra.vtapi.jpa.repository.ApiDocDataRepository;
import com.calvitra.vtapi.jpa.repository.ApiJobQueueRepository;
import com.calvitra.vtapi.jpa.repository.ApiScanJobRepository;
import com.calvitra.vtapi.jpa.repository.ApiUserRepository;
import com.calvitra.vtapi.scanning.analyses.AnalysisQueueManager;
import com.calvitra.vtapi.scanning.docs.DocumentQueueManager;
import com.calvitra.vtapi.scanning.docs.DocumentService;
import com.calvitra.vtapi.types.dto.WriterSettings;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;
import org.springframework.transaction.support.TransactionTemplate;

class QueueWorkersTest extends ApiTestBase {

    @Autowired
    DocumentQueueManager documentQueueManager;

    @Autowired
    AnalysisQueueManager analysisQueueManager;

    @Autowired
    DocumentService documentService;

    @Autowired
    ApiDocDataRepository apiDocDataRepository;

    @Autowired
    ApiJobQueueRepository apiJobQueueRepository;

    @Autowired
    ApiScanJobRepository apiScanJobRepository;

    @Autowired
    ApiUserRepository apiUserRepository;

    @Autowired
    TransactionTemplate transactionTemplate;

    /** Writes the three rows of a document scan in one transaction as DocumentController does, on its own queue. */
    private ApiJobQueue queue(String queueName, long userId, byte[] data, String job) {
        // One id from nextId keys all three rows: the data row holds the bytes, the parsed record
        // starts with 0 attempts and no completed time, and the queue row points at the document.
        // A null job gets a default parse task for that id; otherwise the given text is used as it
        // stands.
        return transactionTemplate.execute(status -> {
            long id = apiScanJobRepository.nextId();
            apiDocDataRepository.save(ApiDocData.builder().id(id).userId(userId).name("doc.docx").data(data).build());
            apiDocParsedRepository.save(ApiDocParsed.builder().id(id).userId(userId).queueName(queueName).name("doc.docx")
                    .created(new Timestamp(System.currentTimeMillis())).attempts(0).build());
            return apiJobQueueRepository.save(ApiJobQueue.builder().queueName(queueName).docId(id)
                    .job(job != null ? job : "{\"task\":\"parse\",\"docId\":" + id + "}").build());
        });
    }

    /** One round of the manager in a transaction, as its scheduled manage() runs it. */
    private void manage(QueueManager manager, String source, String queueName) {
        // Calling actualManage directly runs exactly one round on the chosen queue instead of
        // waiting for the schedule.
        transactionTemplate.executeWithoutResult(status -> manager.actualManage(source, queueName, 4, 10));
    }

    private long docsUser() {
        return apiUserRepository.findByApiKey(KEY).orElseThrow().getId();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times at 100 ms, about 30 seconds, and returns quietly on timeout, so
        // each caller asserts its own condition afterwards.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    private static void awaitZero(QueueManager manager) throws InterruptedException {
        // The injected bean may be a proxy whose fields are not the live ones, so the target
        // object is unwrapped to read its workers counter.
        QueueManager target = AopTestUtils.getTargetObject(manager);
        await(() -> target.workers.get() == 0);
        assertEquals(0, target.workers.get());
    }

    @Test
    void claimedDocumentIsScannedAndTheWorkerReleased() throws Exception {
        ApiJobQueue job = queue("q_run", docsUser(), docx("The report was written by the team."), null);
        manage(documentQueueManager, "Document", "q_run");
        awaitCompleted(job.getDocId());
        awaitZero(documentQueueManager);
        ApiDocParsed parsed = apiDocParsedRepository.findById(job.getDocId()).orElseThrow();
        assertNull(parsed.getErrorCode());
        assertEquals(1, parsed.getParagraphs().get(0).getPassives().size());
        // On success the queue row and the uploaded bytes are both deleted, while the parsed
        // record stays with the result.
        assertFalse(apiJobQueueRepository.existsById(job.getItemid()));
        assertFalse(apiDocDataRepository.existsById(job.getDocId()));
    }

    /** Starts a real worker whose context started eleven minutes ago, and whose analyser runs until interrupted. */
    private Thread longRunning(QueueManager manager, ApiJobQueue job) {
        QueueManager target = AopTestUtils.getTargetObject(manager);
        // The analyser's setup blocks for up to a minute and turns an interrupt into
        // IllegalStateException, so the worker only ends early if it is interrupted.
        LanguageToolContext context = LanguageToolContext.builder().documentService(documentService).analyser(new Analyser() {
            @Override
            public void setup(WriterSettings writerSettings) {
                try {
                    Thread.sleep(60_000);
                } catch (InterruptedException exception) {
                    // as LanguageTool throws once its thread is interrupted
                    throw new IllegalStateException(exception);
                }
            }
        }).build();
        // The worker shares the target's contexts and workers, the same structures a manager round
        // would check.
        Worker worker = Worker.builder().context(context).job(job).contexts(target.contexts).workers(target.workers).limit(4).source("Document").build();
        Thread thread = new Thread(worker);
        // Thread, start time and worker are set on the context before the thread starts, so a
        // timeout check can find and interrupt it at once.
        context.setThread(thread);
        context.setStart(Instant.now().minus(Duration.ofMinutes(11)));
        context.setWorker(worker);
        // No manager round started this worker, so the counter is raised by hand, and awaitZero
        // later expects the worker's exit to bring it back down.
        target.workers.incrementAndGet();
        thread.start();
        return thread;
    }

    @Test
    void longRunningWorkersAreTimedOut() throws Exception {
        ApiJobQueue scan = queue("q_slow", docsUser(), new byte[0], null);
        // A taken timestamp marks the row as claimed, as a manager round would leave it.
        scan.setTaken(new Timestamp(System.currentTimeMillis()));
        // the scheduled managers' next round kills it; a second concurrent round would count it twice
        Thread scanThread = longRunning(documentQueueManager, apiJobQueueRepository.save(scan));
        await(() -> apiDocParsedRepository.findById(scan.getDocId()).orElseThrow().getAttempts() == 1);
        scanThread.join(5000);
        assertFalse(scanThread.isAlive());
        // Attempts is checked again after the thread has ended, so a second count of the same
        // timeout would fail here.
        assertEquals(1, apiDocParsedRepository.findById(scan.getDocId()).orElseThrow().getAttempts());
        // Clearing taken returns the row to its queue for another try.
        assertNull(apiJobQueueRepository.findById(scan.getItemid()).orElseThrow().getTaken());
        awaitZero(documentQueueManager);

        // the record is an analysis, its queue row on a queue no scheduled worker claims
        ApiJobQueue analysis = queue("q_slow_analysis", docsUser(), "{\"paragraphs\":[\"The report.\"]}".getBytes(), null);
        // Moving the record to analysis_queue with no completed time makes it an unfinished
        // analysis, and the queue row object is renamed the same way for the worker.
        moveToAnalysisQueue(analysis, null);
        analysis.setQueueName("analysis_queue");
        Thread analysisThread = longRunning(analysisQueueManager, analysis);
        awaitCompleted(analysis.getDocId());
        analysisThread.join(5000);
        assertFalse(analysisThread.isAlive());
        ApiDocParsed failed = apiDocParsedRepository.findById(analysis.getDocId()).orElseThrow();
        // Unlike the scan above, a timed-out analysis is not retried: it is completed with the
        // error code "timeout" and reported as FAILED.
        assertEquals("timeout", failed.getErrorCode());
        assertNotNull(failed.getCompleted());
        assertEquals("FAILED", get("/api/v1/analyses/" + analysis.getDocId(), KEY, Map.class).getBody().get("status"));
        awaitZero(analysisQueueManager);
    }

    @Test
    void failingJobsAreRetriedThenRecordedAsServerError() throws Exception {
        // no such user: the scan throws once the document has been read
        ApiJobQueue job = queue("q_retry", -1, docx("Hello there."), null);
        // Each round fails and adds one attempt, and the test waits for the worker to finish
        // before reading the count.
        for (int attempt = 1; attempt <= 3; attempt++) {
            manage(documentQueueManager, "Document", "q_retry");
            awaitZero(documentQueueManager);
            assertEquals(attempt, apiDocParsedRepository.findById(job.getDocId()).orElseThrow().getAttempts());
        }
        // After the third failure the record is completed with server_error and its queue row is
        // gone.
        assertEquals("server_error", apiDocParsedRepository.findById(job.getDocId()).orElseThrow().getErrorCode());
        assertNotNull(apiDocParsedRepository.findById(job.getDocId()).orElseThrow().getCompleted());
        assertFalse(apiJobQueueRepository.existsById(job.getItemid()));

        // A job text that is not JSON fails in a single round, again as server_error.
        ApiJobQueue unreadable = queue("q_unreadable", docsUser(), new byte[0], "not json");
        manage(documentQueueManager, "Document", "q_unreadable");
        awaitCompleted(unreadable.getDocId());
        assertEquals("server_error", apiDocParsedRepository.findById(unreadable.getDocId()).orElseThrow().getErrorCode());
        awaitZero(documentQueueManager);
    }

    @Test
    void incompleteScanWithoutQueueRowIsQueuedAgain() {
        ApiJobQueue job = queue("q_restore", docsUser(), new byte[0], null);
        apiJobQueueRepository.delete(job);
        // The round runs on "q_none", yet the incomplete record is queued again on its own queue
        // with a parse job, so the restore is not limited to the managed queue.
        manage(documentQueueManager, "Document", "q_none");
        // the scheduled managers restore too, so more than one row may stand for the scan
        ApiJobQueue restored = apiJobQueueRepository.findAll().stream()
                .filter(row -> row.getDocId().equals(job.getDocId())).findFirst().orElseThrow();
        assertEquals("q_restore", restored.getQueueName());
        assertTrue(restored.getJob().contains("\"task\":\"parse\""));
    }

    /**
     * Marks the record as an analysis with the given completion time, with no queue row left.
     */
    private void moveToAnalysisQueue(ApiJobQueue job, Timestamp completed) {
        ApiDocParsed parsed = apiDocParsedRepository.findById(job.getDocId()).orElseThrow();
        parsed.setQueueName("analysis_queue");
        parsed.setCompleted(completed);
        apiDocParsedRepository.save(parsed);
    }

    @Test
    void analysesPastRetentionArePurged() {
        ApiJobQueue old = queue("analysis_queue_purge", docsUser(), new byte[0], null);
        ApiJobQueue recent = queue("analysis_queue_purge", docsUser(), new byte[0], null);
        apiJobQueueRepository.deleteAll(List.of(old, recent));
        // Completed 8 and 6 days ago: the purge removes the older record and its data and keeps
        // the newer one, so the retention period lies between 6 and 8 days.
        moveToAnalysisQueue(old, Timestamp.from(Instant.now().minus(Duration.ofDays(8))));
        moveToAnalysisQueue(recent, Timestamp.from(Instant.now().minus(Duration.ofDays(6))));
        analysisQueueManager.purgeExpiredResults();
        assertFalse(apiDocParsedRepository.existsById(old.getDocId()));
        assertFalse(apiDocDataRepository.existsById(old.getDocId()));
        assertTrue(apiDocParsedRepository.existsById(recent.getDocId()));
    }

    @Test
    void twoClaimsNeverTakeTheSameRow() throws Exception {
        queue("q_claim", docsUser(), new byte[0], null);
        queue("q_claim", docsUser(), new byte[0], null);
        CountDownLatch claimed = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The first transaction claims a row and stays open until release, so the second claim
        // runs while that row is locked and must come back with the other row.
        CompletableFuture<Long> first = CompletableFuture.supplyAsync(() -> transactionTemplate.execute(status -> {
            Long itemid = apiJobQueueRepository.nextJob("q_claim", "first", new Timestamp(System.currentTimeMillis())).getItemid();
            claimed.countDown();
            try {
                release.await();
            } catch (InterruptedException exception) {
                throw new IllegalStateException(exception);
            }
            return itemid;
        }));
        claimed.await();
        Long second = transactionTemplate.execute(status ->
                apiJobQueueRepository.nextJob("q_claim", "second", new Timestamp(System.currentTimeMillis())).getItemid());
        release.countDown();
        // first.get() waits for the first transaction to commit, so the third claim finds both
        // rows taken and gets null.
        assertNotEquals(first.get(), second);
        assertNull(transactionTemplate.execute(status ->
                apiJobQueueRepository.nextJob("q_claim", "third", new Timestamp(System.currentTimeMillis()))));
    }
}
