/*
 * A row of v1.scan_job: a URL scan's attempts and completion. Its id sequence also hands out the
 * ids shared by every doc_data, doc_parsed and job_queue row of a submission.
 */
package com.calvitra.vtapi.jpa.entity;

import jakarta.persistence.Entity;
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
@Table(name = "scan_job", schema = "v1")
public class ApiScanJob {

    @Id
    private Long id;

    private Integer attempts;

    private Timestamp completed;
}
