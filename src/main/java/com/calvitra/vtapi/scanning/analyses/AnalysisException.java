/*
 * Unchecked exception that pairs an HTTP status and a machine-readable error code with its
 * message. AnalysisController throws it for 400, 403, 404 and 413 cases, and its handler renders
 * it as an AnalysisError body.
 */
package com.calvitra.vtapi.scanning.analyses;

import lombok.Getter;

import org.springframework.http.HttpStatus;

/**
 * Exception carrying the HTTP status and machine readable error code for the
 * analyses API.
 */
@Getter
public class AnalysisException extends RuntimeException {

    private final HttpStatus status;
    private final String errorCode;

    public AnalysisException(final HttpStatus status, final String errorCode, final String message) {
        super(message);
        this.status = status;
        this.errorCode = errorCode;
    }
}
