package com.calvitra.vtapi.jpa.repository;

import com.calvitra.vtapi.jpa.entity.ApiDocData;

import java.sql.Timestamp;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Data repository for docs posted to the API
 */
public interface ApiDocDataRepository extends JpaRepository<ApiDocData, Long> {

    /**
     * Delete the stored request bodies of parsed docs completed before the given time
     * @param queueName queue to clean up
     * @param completedBefore completion cut-off time
     * @return the number of doc data records removed
     */
    @Modifying
    @Query(value = "DELETE FROM v1.doc_data dd USING v1.doc_parsed dp WHERE dd.id = dp.id AND dp.queue_name = :queueName AND dp.completed < :completedBefore", nativeQuery = true)
    int deleteCompletedBefore(@Param("queueName") String queueName, @Param("completedBefore") Timestamp completedBefore);
}
