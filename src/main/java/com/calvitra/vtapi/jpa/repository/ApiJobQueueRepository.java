/*
 * Spring Data JPA repository for v1.job_queue, where each row is one doc's job on a named queue
 * and is claimed by setting taken and process_id. Workers claim jobs through nextJob. Recovery
 * clears claims held by processes no longer listed in v1.process. Cleanup drops rows whose
 * doc_parsed or scan_job record has completed or used all its retries.
 */
package com.calvitra.vtapi.jpa.repository;

import com.calvitra.vtapi.jpa.entity.ApiJobQueue;

import java.sql.Timestamp;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Data repository for pushing jobs into the queue and polling results from the queue.
 */
public interface ApiJobQueueRepository extends JpaRepository<ApiJobQueue, Long> {

    /**
     * Claims at most one unclaimed row of the queue. The CTE locks a candidate FOR UPDATE SKIP
     * LOCKED, so concurrent callers skip a row another transaction holds instead of waiting on it
     * or taking the same job. The UPDATE then stamps taken and processId, and RETURNING hands the
     * row back. No ORDER BY is given, so which free row is picked is unspecified.
     */
    @Query(value = "WITH next_job as (SELECT itemid AS id FROM v1.job_queue WHERE queue_name = :queueName AND process_id IS NULL AND taken IS NULL LIMIT 1 FOR UPDATE SKIP LOCKED) update v1.job_queue jq set taken = :taken, process_id = :processId FROM next_job WHERE jq.itemid = next_job.id RETURNING *", nativeQuery = true)
    ApiJobQueue nextJob(@Param("queueName") String queueName, @Param("processId") String processId, @Param("taken")  Timestamp taken);
    
    /**
     * Returns jobs claimed by a process id absent from v1.process to the unclaimed state so
     * nextJob can pick them again, and returns the number of rows released.
     */
    @Modifying
    @Query(value = "UPDATE v1.job_queue jq SET process_id = NULL, taken = NULL WHERE jq.taken is not NULL AND jq.process_id is not NULL AND not exists(select 1 from v1.process p where p.id = jq.process_id)", nativeQuery = true)
    int resetDeadJobs();

    /**
     * Deletes queue rows whose doc is completed or has reached the cap, so those jobs are never
     * claimed again. For example, a doc at attempts 3 with retries 3 is dropped.
     */
    @Modifying
    @Query(value = "DELETE FROM v1.job_queue jq WHERE exists(SELECT 1 FROM v1.doc_parsed dp WHERE jq.doc_id = dp.id AND (dp.attempts >= :retries OR dp.completed is not null))", nativeQuery = true)
    int removeCompletelyFailedOrCompleteDocParsedJobs(Integer retries);
    
    /**
     * Same rule as the doc cleanup above, but doc_id is matched against v1.scan_job ids and their
     * attempts and completion.
     */
    @Modifying
    @Query(value = "DELETE FROM v1.job_queue jq WHERE exists(SELECT 1 FROM v1.scan_job sj WHERE jq.doc_id = sj.id AND (sj.attempts >= :retries OR sj.completed is not null))", nativeQuery = true)
    int removeCompletelyFailedOrCompleteUrlParsedJobs(Integer retries);

    /**
     * An empty result also covers a doc whose row was already removed, and
     * AnalysisController.status reports that case as QUEUED.
     */
    Optional<ApiJobQueue> findByDocId(long docId);
}
