/*
 * Holds a lock-guarded record of the sync pass, injected as a singleton: whether one is pending,
 * running or cancelled, and which message task to stop on cancel. Every accessor is synchronized
 * on the instance.
 */
package com.bridato.syncdrive.android.model.util.sync;

import com.minonia.android.util.Log;

import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SyncState {

    private final Log log;
    private boolean pending;
    private boolean cancelled;
    private boolean taskRunning;
    private FutureTask<Boolean> messageOperation;

    @Inject
    SyncPreferences syncPreferences;

    @Inject
    public SyncState(final Log log) {
        this.log = log;
    }

    public final synchronized boolean getCancelled() {
        return cancelled;
    }

    /**
     * Setting true also marks a running media backup as failed, cancels the registered message
     * task with interruption, and drops that task so later cancels skip it. Setting false only
     * clears the flag. Relies on the injected syncPreferences, so field injection must be done
     * before the first call.
     */
    public final synchronized void setCancelled(final boolean cancelled) {
        this.cancelled = cancelled;
        if (cancelled && syncPreferences.isMediaBackupRunning()) {
            syncPreferences.markMediaBackupFailed();
        }
        if (cancelled && messageOperation != null) {
            boolean result = messageOperation.cancel(true);
            log.verboseFormat("SyncState", "messageOperation canceled = %b", result);
            messageOperation = null;
        }
    }

    public final synchronized boolean getTaskRunning() {
        return taskRunning;
    }

    public final synchronized void setTaskRunning(final boolean taskRunning) {
        this.taskRunning = taskRunning;
    }

    public final synchronized void setMessageOperation(final FutureTask<Boolean> operation) {
        messageOperation = operation;
    }

    public final synchronized boolean getPending() {
        return pending;
    }

    public final synchronized void setPending(final boolean pending) {
        this.pending = pending;
    }
}
