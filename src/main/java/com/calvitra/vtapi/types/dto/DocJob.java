/*
 * The job stored as JSON on a queue row: the task ("parse" or "analyse"), the owner, the doc id
 * shared by the data, record and queue rows, and the writer settings of the scan.
 */
package com.calvitra.vtapi.types.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocJob implements Serializable {

    private static final long serialVersionUID = 3339667723284217633L;

    private String task;
    private Long userId;
    private Long docId;
    private WriterSettings scanSettings;
}
