package com.bridato.lcc.platform;

/**
 * One HTTP exchange; run() sends it and reports to its HttpCallback, cancel() aborts it.
 */
public interface HttpOperation {
    void run();

    void cancel();
}
