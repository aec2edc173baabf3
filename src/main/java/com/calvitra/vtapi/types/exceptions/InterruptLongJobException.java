/*
 * Thrown from a worker's context once killLongRunningJobs has interrupted it, so the scan stops at
 * the next paragraph without saving.
 */
package com.calvitra.vtapi.types.exceptions;

public class InterruptLongJobException extends Exception {

    public InterruptLongJobException(String message) {
        super(message);
    }
}
