package com.bridato.rest;

/**
 * A REST request that is built and sent when run() is called; cancel() aborts it while in flight.
 */
public interface RESTOperation {
    void run();

    void cancel();
}
