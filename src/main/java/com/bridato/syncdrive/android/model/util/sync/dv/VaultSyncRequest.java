/*
 * Runs one vault sync for a caller and reports its outcome, with a timeout. start asks
 * VaultSyncManager for a DATA_CHANGED sync tagged with a fresh UUID, registers a receiver for
 * result broadcasts and posts timeoutRunnable, and broadcasts whose request id extra does not
 * match are ignored. Success, failure, timeout and cancel each unregister the receiver and set
 * finished, and the requested and finished flags make each object single use.
 */
package com.bridato.syncdrive.android.model.util.sync.dv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;

import java.util.UUID;

@AutoFactory
public class VaultSyncRequest {
    private final VaultSyncManager vaultSyncManager;
    private final Handler handler;
    private final long timeoutMillis;
    private final Context context;
    private final Listener listener;
    private String requestId;
    private boolean requested;
    private boolean finished;

    public VaultSyncRequest(@Provided VaultSyncManager vaultSyncManager,
                            @Provided Handler handler,
                            @Provided Context context,
                            Listener listener,
                            long timeoutMillis) {
        this.context = context;
        this.vaultSyncManager = vaultSyncManager;
        this.handler = handler;
        this.timeoutMillis = timeoutMillis;
        this.listener = listener;
    }

    /**
     * Start sync request. Call only once.
     *
     * @return true if started
     */
    public final boolean start() {
        // Throws once a sync has been requested or the request has finished; after a start that
        // returned false, start may be tried again.
        if (requested || finished) {
            throw new IllegalStateException();
        }

        requestId = UUID.randomUUID().toString();
        // False when the manager has no account, in which case nothing is registered or posted.
        requested = vaultSyncManager.requestSync(VaultSyncManager.RequestSyncType.DATA_CHANGED, requestId);
        if (requested) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.bridato.syncdrive.intent.action.VAULT_SYNC_FAILED");
            intentFilter.addAction("com.bridato.syncdrive.intent.action.VAULT_SYNC_SUCCEED");
            intentFilter.addAction("com.bridato.syncdrive.intent.action.VAULT_SYNC_STARTED");
            context.registerReceiver(resultReceiver, intentFilter);
            handler.postDelayed(timeoutRunnable, this.timeoutMillis);
        }
        return requested;
    }

    private void unregisterResultReceiver() {
        context.unregisterReceiver(resultReceiver);
    }

    /**
     * Does nothing before a successful start or after an outcome; the manager keeps its account.
     */
    public final void cancel() {
        if (!finished && requested) {
            vaultSyncManager.cancelSync(false);
            cancelDelayedRunnable();
            unregisterResultReceiver();
            finished = true;
        }
    }

    private void cancelDelayedRunnable() {
        // Removes every callback and message on the injected handler, not only this request's
        // timeout.
        handler.removeCallbacksAndMessages(null);
    }

    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reqId = intent.getStringExtra("vault_sunc_request_id");
            // requestId is set before the receiver is registered, so it is never null here.
            if (requestId.equals(reqId)) {
                String action = intent.getAction();
                if (action == null) {
                    throw new IllegalArgumentException("null actionp");
                }
                switch (action) {
                    case "com.bridato.syncdrive.intent.action.VAULT_SYNC_FAILED":
                        handler.removeCallbacks(timeoutRunnable);
                        unregisterResultReceiver();
                        finished = true;
                        listener.onSyncFailed();
                        break;

                    case "com.bridato.syncdrive.intent.action.VAULT_SYNC_SUCCEED":
                        handler.removeCallbacks(timeoutRunnable);
                        unregisterResultReceiver();
                        finished = true;
                        listener.onSyncSucceeded();
                        break;

                    case "com.bridato.syncdrive.intent.action.VAULT_SYNC_STARTED":
                        // Once the sync starts the timeout is cleared, so only a success or
                        // failure broadcast ends the request.
                        cancelDelayedRunnable();
                        break;

                    default:
                        throw new IllegalArgumentException("unrecognized action " + intent.getAction());

                }
            }
        }
    };

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Marks the request finished, so a later cancel does nothing.
            unregisterResultReceiver();
            finished = true;
            listener.onTimeout();
        }
    };

    public interface Listener {
        void onTimeout();
        void onSyncSucceeded();
        void onSyncFailed();
    }
}
