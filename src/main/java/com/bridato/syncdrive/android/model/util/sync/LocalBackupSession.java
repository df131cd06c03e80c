/*
 * Runs one backup on a Looper supplied by the caller and keeps that thread inside the loop until
 * both halves finish, the account is inactive, or an hour passes. start() posts message 1 and
 * enters the loop. Handling message 1 asks SyncUtils to start a remote session that reports back
 * through a Messenger on this handler, and it also schedules timeout message 4. Messages 3 and 2
 * mark contacts and media as done, and evaluateState quits the looper once both are set or the
 * account is deactivated. Quitting the looper is what lets start() return.
 */
package com.bridato.syncdrive.android.model.util.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.HandlerFactory;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.os.MessengerFactory;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@AutoFactory
class LocalBackupSession implements Handler.Callback, BackupSession {

    /**
     * One hour in milliseconds: 3,600,000.
     */
    static final long TIMEOUT_MS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS);
    private final int flags;
    private final Context context;
    private final Log log;
    private final SyncUtils syncUtils;
    private final Handler handler;
    private final LooperUtils looperUtils;
    private final RemoteBackupSessionFactory remoteBackupSessionFactory;
    private final MessengerFactory messengerFactory;
    private final PreferenceManager preferenceManager;
    private final ApiConfigManager apiConfigManager;
    private boolean contactsBackupFinished;
    private boolean mediaBackupFinished;


    /**
     * Guards start() so that it can succeed only once per session.
     */
    private AtomicBoolean started = new AtomicBoolean(false);


    public LocalBackupSession(@Provided Context context, @Provided Log log, @Provided SyncUtils syncUtils,
                              @Provided LooperUtils looperUtils, @Provided HandlerFactory handlerFactory,
                              @Provided RemoteBackupSessionFactory remoteBackupSessionFactory,
                              @Provided MessengerFactory messengerFactory,
                              Looper looper, int flags, @Provided PreferenceManager preferenceManager,
                              @Provided ApiConfigManager apiConfigManager) {
        this.flags = flags;
        this.context = context;
        this.log = log;
        this.syncUtils = syncUtils;
        // start() loops the calling thread, so messages are handled only if the looper passed here
        // belongs to that thread, as BackupAdapter arranges.
        this.handler = HandlerFactory.createHandlerWithLooperAndCallback(looper, this);
        this.looperUtils = looperUtils;
        this.remoteBackupSessionFactory = remoteBackupSessionFactory;
        this.messengerFactory = messengerFactory;
        this.preferenceManager = preferenceManager;
        this.apiConfigManager = apiConfigManager;
    }

    @Override
    public boolean handleMessage(Message message) {
        boolean handled = true;
        switch (message.what) {
            case 3:
                log.debug("LocalBackupSession", "contactsBackupFinished(), state==%s", this);
                contactsBackupFinished = true;
                evaluateState();
                break;
            case 2:
                log.debug("LocalBackupSession", "mediaBackupFinished(), state==%s", this);
                mediaBackupFinished = true;
                evaluateState();
                break;
            case 1:
                syncUtils.requestBackup(context, remoteBackupSessionFactory.create(MessengerFactory.createMessenger(handler), flags));
                // Once sent, this timeout stays queued, and an hour later it quits the looper
                // whatever the backup state is.
                handler.sendEmptyMessageDelayed(4, TIMEOUT_MS);
                break;
            case 4:
                log.debug("LocalBackupSession", "timeout, abroting sync, state==%s", this);
                handler.getLooper().quit();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public String toString() {
        return String.format("{ started: %b, contactBackupFinished: %b, mediaBackupFinished: %b }", started.get(), contactsBackupFinished, mediaBackupFinished);
    }

    public final void start() {
        log.debug("LocalBackupSession", "start(), state==%s", this);
        // A second call throws IllegalStateException before posting anything.
        if (!started.compareAndSet(false, true)) {
            throw new IllegalStateException("already started");
        }
        handler.sendEmptyMessage(1);
        LooperUtils.loop();
    }

    private void evaluateState() {
        log.debug("LocalBackupSession", "evaluateState(), state==%s", this);
        // Account deactivation ends the loop on any completion message, even if the other half has
        // not finished.
        if (preferenceManager.isDvAccountDeactivated() || apiConfigManager.isDvAccountInactive()) {
            handler.getLooper().quit();
        }
        if (contactsBackupFinished && mediaBackupFinished) {
            handler.getLooper().quit();
        }
    }
}
