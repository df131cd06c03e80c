package com.torsavio.android.sync.rpc;

/**
 * An operation of the sync service: built unstarted, queued by start, awaited by join.
 * States: 0 created, 1 queued, 2 running, 3 cancelled, 4 finished.
 */
public interface IOperation {

    void start();

    OperationResult join();

    void cancel();

    int getState();
}
