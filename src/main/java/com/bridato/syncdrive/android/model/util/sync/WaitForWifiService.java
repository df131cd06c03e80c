/*
 * Keeps a started service alive while the app waits for Wi‑Fi, then starts a backup once Wi‑Fi
 * connects. The waiting state lives in the persisted "waiting_for_wifi" preference, so it is read
 * again on each start command and each connectivity callback. onStartCommand registers the service
 * with ConnectivityState once, guarded by mListening, and onDestroy unregisters it. When
 * onConnected finds the flag set and Wi‑Fi up, it clears the flag, starts the backup with the
 * saved flags and stops the service, which leads to onDestroy.
 */
package com.bridato.syncdrive.android.model.util.sync;

import android.content.Intent;
import android.os.IBinder;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.application.InjectedService;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.minonia.android.util.Log;

import javax.inject.Inject;

public class WaitForWifiService extends InjectedService implements Constants, ConnectivityState.Listener {

    @Inject
    ConnectivityState mConnectivityState;
    @Inject
    PreferencesEndPoint mPreferencesEndPoint;
    @Inject
    SyncUtils mSyncUtils;
    @Inject
    Log mLog;
    @Inject
    WifiStatusProvider mWifiStatusProvider;

    /**
     * True only between registering with ConnectivityState and unregistering in onDestroy;
     * volatile so the latest value is seen by any thread that calls isListening or onDestroy.
     */
    private volatile boolean mListening;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        int returnValue;

        // The preference is the single source of truth, so a redelivered or repeated start
        // re-checks it instead of trusting earlier state.
        if (isWaitingForWifi()) {

            // Repeated start commands while waiting must not add this listener a second time.
            if (!mListening) {

                // App is waiting for WiFi => Start listening

                mLog.verboseFormat("WaitForWifiService", "onStartCommand: App is waiting for WiFi, " +
                        "starting listening... #WFW");

                // The flag is set before registering, so isListening already reports true if a
                // callback arrives during addListener.
                mListening = true;
                mConnectivityState.addListener(this);

            } else {

                // App is waiting for WiFi => already listening

                mLog.verboseFormat("WaitForWifiService", "onStartCommand: App is waiting for WiFi, " +
                        "already listening... #WFW");
            }

            // START_STICKY asks the system to recreate the service if it is killed while waiting,
            // and that start re-runs the preference check.
            returnValue = START_STICKY;

        } else {

            // App is NOT waiting for WiFi => stopSelf()

            mLog.verboseFormat("WaitForWifiService", "onStartCommand: App is NOT waiting for WiFi, " +
                    "stopSelf(). #WFW");

            stopSelf();

            // Nothing to wait for, so the system should not recreate the service after it stops.
            returnValue = START_NOT_STICKY;
        }

        return returnValue;
    }

    private boolean isWaitingForWifi() {
        return mPreferencesEndPoint.getBoolean("waiting_for_wifi");
    }

    @Override
    public void onDestroy() {

        mLog.verboseFormat("WaitForWifiService", "onDestroy #WFW");

        if (mListening) {

            mLog.verboseFormat("WaitForWifiService", "onDestroy: Unregistering listener #WFW");

            mListening = false;
            mConnectivityState.removeListener(this);

        } else {

            mLog.verboseFormat("WaitForWifiService", "onDestroy: Not listening #WFW");
        }

        super.onDestroy();
    }
    
    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null makes the service start-only; it cannot be bound.
        return null;
    }

    @Override
    public final void onDisconnected() {

        // A lost connection changes nothing, because only a later onConnected with Wi‑Fi up can
        // end the wait.
        mLog.verboseFormat("WaitForWifiService", "onDisconnected: Ignoring #WFW");
    }

    @Override
    public final synchronized void onConnected(int result) {

        if (isWaitingForWifi()) {

            // Any connection event arrives here, so Wi‑Fi is checked explicitly; mobile data keeps
            // the service waiting. On success the flag is cleared before the backup starts, so a
            // start command arriving meanwhile stops the service instead of waiting again. The
            // saved flags default to 0 if none were stored.
            if (mWifiStatusProvider.isWifiConnected()) {

                mLog.verboseFormat("WaitForWifiService", "onConnected: App is waiting for WiFi + " +
                        "WiFi is connected. Starting backup, canceling the waiting state. #WFW");

                // Cancel the waiting state!
                mPreferencesEndPoint.setBoolean("waiting_for_wifi", false);

                // Start backup with the saved flags
                mSyncUtils.startBackup(getApplicationContext(), new ParcelableBackupSession(mPreferencesEndPoint.getInt("waiting_for_wifi_flags", 0)));

                // Stop service
                stopSelf();

            } else {

                mLog.verboseFormat("WaitForWifiService", "onConnected: App is waiting for WiFi, but " +
                        "WiFi is NOT connected. Waiting... #WFW");
            }

        } else {

            mLog.verboseFormat("WaitForWifiService", "onConnected: App is NOT waiting for WiFi, " +
                    "stopSelf(). #WFW");

            // The wait was cancelled elsewhere, so stopping here also unregisters the listener
            // through onDestroy.
            stopSelf();
        }
    }

    @Override
    public final boolean isListening() {
        return mListening;
    }
}
