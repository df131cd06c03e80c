/*
 * Declares the message backup and restore contract. It offers per-type checks for backed-up and
 * restored state, per-type pending counts, and startBackup and startRestore, which return
 * FutureTask<Boolean> handles and report through the nested listeners. A restore can be limited to
 * types and a since date. It reports a planned total, batched progress, a date range, pauses and
 * completion. A backup reports its start, progress as backed-up against total, and completion.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

import java.util.Date;
import java.util.List;
import java.util.concurrent.FutureTask;

public abstract interface MessageManager {

    boolean isBackedUp(MessageType type) throws MessageException;

    boolean isRestored(MessageType type) throws MessageException;

    /**
     * Starts backup of messages.
     *
     * @return Future for the backup task.
     */
    FutureTask<Boolean> startBackup(MessageBackupListener listener, boolean allowMobileData,
            List<MessageType> messageTypes, String txid);

    FutureTask<Boolean> startRestore(MessageRestoreListener listener, boolean allowMobileData,
            List<MessageType> messageTypes, String txid, int avgAssetSize, int assetCount,
            Date sinceDate);

    int getPendingCount(MessageType type)
            throws MessageException;

    /**
     * Listener for changes during restore.
     */
    interface MessageRestoreListener {
        void onRestoreStarted();

        void onRestoreTotal(int plannedTotal);

        void onRestoreProgress(int remaining, int total, int batchIndex, int batchSize);

        void onRestoreDates(Date firstMSgDate, Date lastMsgDate, Date sinceDate);

        void onRestorePaused();

        void onRestoreComplete();
    }

    /**
     * Listener for changes during backup.
     */
    interface MessageBackupListener {
        void onBackupStarted();

        void onBackupProgress(int backedUp, int total);

        void onBackupComplete(int backedUp, int total);
    }
}
