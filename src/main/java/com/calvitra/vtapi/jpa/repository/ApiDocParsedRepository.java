/*
 * Spring Data JPA repository over v1.doc_parsed rows, the per-document records that hold attempts,
 * completion time and queue name. Its native queries join job_queue and process. They count a
 * retry for each job claimed by a process that no longer exists, and they find unfinished docs
 * with no queue row that may be queued again.
 */
package com.calvitra.vtapi.jpa.repository;

import com.calvitra.vtapi.jpa.entity.ApiDocParsed;

import java.sql.Timestamp;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Data repository for queued docs for the API to post docs/queue into parse doc queue.
 */
public interface ApiDocParsedRepository extends JpaRepository<ApiDocParsed, Long> {

    /**
     * Adds one attempt to each doc whose job_queue row is claimed (taken and process_id set) by a
     * process id missing from v1.process, and stops at the retries cap. It has to run before
     * ApiJobQueueRepository.resetDeadJobs clears those claims, because after that the join matches
     * nothing.
     */
    @Modifying
    @Query(value = "UPDATE v1.doc_parsed dp SET attempts = attempts + 1 FROM v1.job_queue jq WHERE jq.taken is not NULL AND jq.process_id is not NULL AND not exists(select 1 from v1.process p where p.id = jq.process_id) AND jq.doc_id = dp.id AND dp.attempts < :retries", nativeQuery = true)
    void updateAttemptCountsForDeadJobs(Integer retries);
    
    /**
     * Returns unfinished docs under the retry cap that have no job_queue row at all. For example,
     * with retries 3 a doc at attempts 2 whose job row was deleted is returned, and one at
     * attempts 3 is not.
     */
    @Query(value = "SELECT * FROM v1.doc_parsed dp WHERE dp.completed is NULL AND not exists(select 1 from v1.job_queue j where j.doc_id = dp.id) AND dp.attempts < :retries", nativeQuery = true)
    List<ApiDocParsed> findAllIncompleteScansEligibleForRestart(Integer retries);

    /**
     * Derived query on the userId property; it returns an empty list when the user has no docs.
     */
    List<ApiDocParsed> findAllByUserId(Long userId);

    /**
     * Permanently delete parsed analyses finished before the given time
     * @param queueName queue to clean up
     * @param completedBefore completion cut-off time
     * @return the number of doc parsed rows removed
     */
    @Modifying
    @Query(value = "DELETE FROM v1.doc_parsed dp WHERE dp.queue_name = :queueName AND dp.completed < :completedBefore", nativeQuery = true)
    int deleteCompletedBefore(@Param("queueName") String queueName, @Param("completedBefore") Timestamp completedBefore);
}
