package com.torsavio.syncml.sdk.core;

/**
 * A SyncML client: synchronizes the configured databases of an account with the server and tells
 * its progress listener how it goes.
 */
public interface ClientCore {

    void setProgressListener(ProgressListener listener);

    /**
     * Runs one synchronization session; the result's code is 0 on success (see ClientCoreImpl).
     */
    SyncResult sync(String accountName);
}
