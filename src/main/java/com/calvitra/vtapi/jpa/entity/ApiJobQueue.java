/*
 * A row of v1.job_queue: one job, as DocJob JSON, on a named queue for the doc with the same id.
 * A worker claims it by setting taken and processId (see ApiJobQueueRepository.nextJob).
 */
package com.calvitra.vtapi.jpa.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "job_queue", schema = "v1")
public class ApiJobQueue {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long itemid;

    private String queueName;

    private String job;

    private Long docId;

    private Timestamp taken;

    private String processId;
}
