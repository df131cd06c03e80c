package com.torsavio.dsp.service.executor;

/**
 * Told by the executor when a queued task starts, ends or fails.
 */
public interface ExecutorListener {

    void taskStarted();

    void taskExecuted();

    void taskFailed(Exception exception);
}
