/*
 * A row of v1.doc_data: the raw bytes a user submitted (a document file or an analysis request
 * body) under the id shared with its doc_parsed record and job. The row is deleted once the scan
 * is saved.
 */
package com.calvitra.vtapi.jpa.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "doc_data", schema = "v1")
public class ApiDocData {

    @Id
    private Long id;

    private Long userId;

    private String name;

    private byte[] data;
}
