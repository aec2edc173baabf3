/*
 * The state one worker thread shares with its queue manager: the thread, when it started, the
 * worker, and whether killLongRunningJobs has interrupted it. The job checks handleInterruption at
 * each paragraph boundary.
 */
package com.calvitra.vtapi.types.analysis;

import com.calvitra.vtapi.types.exceptions.InterruptLongJobException;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public abstract class Context {

    private Thread thread;

    private Instant start;

    private Worker worker;

    private volatile Boolean interrupted = false;

    public void handleInterruption() throws InterruptLongJobException {
        if (interrupted) {
            throw new InterruptLongJobException("Worker thread " + thread + " was interrupted");
        }
    }
}
