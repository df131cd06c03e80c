/*
 * Wipes application state off the main thread when the service is started. onStartCommand reads
 * three optional extras and starts a thread that does the work in order: a full or data-only
 * reset, clearing the sync callback, an exit broadcast, clearing the flashback alarm, cancelAll,
 * an optional result, and finally stopSelf. The Log, AlarmSchedulerUtil and IntentsBuilder fields
 * are read only on that thread.
 */
package com.bridato.syncdrive.android.ui.util;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.bridato.syncdrive.android.model.application.InjectedService;
import com.bridato.syncdrive.android.model.schedulers.IntentsBuilder;
import com.bridato.syncdrive.android.model.util.alarms.AlarmSchedulerUtil;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.minonia.android.util.Log;

import javax.inject.Inject;

/**
 * Clears the application data on a background thread, then stops itself.
 */
public class WipeService extends InjectedService {

    @Inject
    Log mLog;

    @Inject
    AlarmSchedulerUtil alarmSchedulerUtil;

    /**
     * intents builder instance
     */
    @Inject
    IntentsBuilder intentsBuilder;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The Intent may be null; then both flags are false and there is no receiver to notify.
        final boolean clearHashTable =
                intent != null && intent.getBooleanExtra("clear_hash_table", false);
        final ResultReceiver resultReceiver =
                intent == null ? null : (ResultReceiver)intent.getParcelableExtra("result_receiver");
        final boolean noNabResetApp = intent != null && intent.getBooleanExtra("no_nab_reset_app", false);
        // Each start spawns its own thread, and the extras are copied into final locals first.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SyncDrive app = (SyncDrive) getApplication();

                mLog.verboseFormat("WipeService", "WipeService: clearApplicationData beg");
                // no_nab_reset_app selects resetApplicationData with false as its second argument;
                // clear_hash_table is passed on in both cases.
                if(noNabResetApp){
                    app.resetApplicationData(clearHashTable, false);
                } else {
                    app.resetApplication(clearHashTable);
                }
                mLog.verboseFormat("WipeService", "WipeService: clearApplicationData end");

                mLog.verboseFormat("WipeService", "WipeService: shutdownCacheManager beg");
                app.clearSyncCallback(true);
                mLog.verboseFormat("WipeService", "WipeService: shutdownCacheManager end");

                SyncDrive.broadcastApplicationExit(WipeService.this);

                clearFlashbackService();

                app.cancelAll();

                // Result code 0 with no data is sent only after every cleanup step, so the caller
                // learns that the wipe finished.
                if (resultReceiver != null) {
                    resultReceiver.send(0, null);
                }

                stopSelf();
            }
        }).start();

        // If the process is killed during the wipe, the system does not restart the service.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    /**
     * Clears the flashback alarm time and cancels its scheduled pending intent.
     */
    private void clearFlashbackService(){
        // The stored time is cleared even when the builder returns null; the alarm and the
        // PendingIntent are cancelled only when one is returned.
        SyncDrive app = (SyncDrive) getApplication();
        app.clearFlashbackAlarmTime();
        PendingIntent intent = intentsBuilder.createFlashBackReGenerateBroadcast();
        if(intent != null) {
            alarmSchedulerUtil.cancelAlarm(intent);
            intent.cancel();
        }
    }
}
