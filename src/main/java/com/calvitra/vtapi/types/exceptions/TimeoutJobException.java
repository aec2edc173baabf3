/*
 * The cause recorded when a long running job is timed out and rescheduled.
 */
package com.calvitra.vtapi.types.exceptions;

import com.calvitra.vtapi.config.Constants;

public class TimeoutJobException extends RuntimeException {

    public TimeoutJobException() {
        super(Constants.TIMEOUT_MESSAGE);
    }
}
