/*
 * Runs a backup session on the sync thread, but only when the sync request was flagged as started
 * from the app. onPerformSync gives the calling thread a Looper, builds a session on it with a
 * mode word, and blocks in start() until that session's loop ends. onSyncCanceled quits the stored
 * Looper to end the session early. The looper field is shared between the sync thread and the
 * thread that cancels, so every access to it goes through lock.
 */
package com.bridato.syncdrive.android.model.util.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

@AutoFactory
public class BackupAdapter extends AbstractThreadedSyncAdapter {

    private final LocalBackupSessionFactory sessionFactory;
    private final Log log;
    private final LooperUtils looperUtils;
    private final Object lock = new Object();
    private Looper looper;

    public BackupAdapter(@Provided Context context, @Provided Log log, @Provided LooperUtils looperUtils,
                         @Provided LocalBackupSessionFactory sessionFactory) {
        // The two flags are autoInitialize true and allowParallelSyncs false, following the
        // AbstractThreadedSyncAdapter constructor.
        super(context, true, false);
        this.log = log;
        this.looperUtils = looperUtils;
        this.sessionFactory = sessionFactory;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String s, ContentProviderClient contentProviderClient, SyncResult syncResult) {

        boolean appInitiatedSync = extras.getBoolean("com.bridato.syncdrive.android.model.util.sync.extra.FLAG_SYNC_FROM_APP");
        log.debug("BackupAdapter", "onPerformSync, appInitiatedSync==%b", appInitiatedSync);

        if (appInitiatedSync) {
            try {
                log.debug("BackupAdapter", "backup session started: %d", System.currentTimeMillis());
                // Bit 0x40 is always set on top of the caller's flags. For example, FLAGS 0x01
                // gives mode 0x41, and a missing extra reads as 0, giving 0x40.
                int mode = 0x40 | extras.getInt("com.bridato.syncdrive.android.model.util.sync.extra.FLAGS");
                Looper newLooper = acquireLooper();
                sessionFactory.create(newLooper, mode).start();
            } finally {
                log.debug("BackupAdapter", "backup session finished: %d", System.currentTimeMillis());
                releaseLooper(looper);
            }
        } else {
            log.debug("BackupAdapter", "sync not requested, not doing background content sync");
        }

    }

    private void releaseLooper(Looper looper) {
        synchronized (lock) {
            if (this.looper == looper) {
                this.looper = null;
            }
        }
    }

    private Looper acquireLooper() {
        synchronized (lock) {
            Looper newLooper = LooperUtils.getMyLooper();
            // A sync thread may not have a Looper yet, so one is prepared for it. On a reused
            // thread the existing Looper is taken instead.
            if (newLooper == null) {
                LooperUtils.prepare();
                newLooper = LooperUtils.getMyLooper();
            }
            looper = newLooper;
            return looper;
        }
    }

    @Override
    public void onSyncCanceled() {
        log.debug("BackupAdapter", "onSyncCanceled called");
        synchronized (lock) {
            if (looper != null) {
                looper.quit();
            }
        }
    }
}
