/*
 * Turns exceptions thrown by controllers into responses with an empty body. Response-status
 * exceptions keep their own status, and anything else is logged and answered with 500.
 */
package com.calvitra.vtapi.types.base;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

@ControllerAdvice
@Slf4j
public class ErrorControllerAdvice extends ResponseEntityExceptionHandler {

    /**
     * ResponseStatusException is itself a RuntimeException, so both types reach this method. Its
     * status passes through without logging, since it is an expected outcome.
     */
    @ExceptionHandler({ RuntimeException.class, ResponseStatusException.class })
    protected ResponseEntity<Object> handleRuntimeException(RuntimeException ex, WebRequest request) {
        if (ex instanceof ResponseStatusException) {
            return handleExceptionInternal(ex, "", new HttpHeaders(), ((ResponseStatusException) ex).getStatusCode(),
                    request);
        } else {
            log.error("Unhandled exception", ex);
            return handleExceptionInternal(ex, "", new HttpHeaders(), HttpStatus.INTERNAL_SERVER_ERROR, request);
        }
    }

    /**
     * Spring picks the most specific matching handler, so this one receives only exceptions that
     * are not RuntimeExceptions and that no other handler matches.
     */
    @ExceptionHandler(Exception.class)
    public final ResponseEntity<Object> handleOtherException(Exception ex, WebRequest request) {
        log.error("Unhandled exception", ex);
        return handleExceptionInternal(ex, "", new HttpHeaders(), HttpStatus.INTERNAL_SERVER_ERROR, request);
    }

}
