/*
 * Data repository for v1.scan_job. nextId draws the next value of the table's id sequence, the id
 * that keys the three rows of a new submission.
 */
package com.calvitra.vtapi.jpa.repository;

import com.calvitra.vtapi.jpa.entity.ApiScanJob;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface ApiScanJobRepository extends JpaRepository<ApiScanJob, Long> {

    @Query(value = "SELECT nextval('v1.scan_job_id_seq')", nativeQuery = true)
    Long nextId();
}
