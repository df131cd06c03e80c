/*
 * Broadcast receiver that holds a partial wake lock while it forwards intents to
 * SmsReceiverService, with the broadcast result code added, for every action except SMS received.
 * The service calls releaseWakeLock after handling each start id. The static lock guards the
 * shared wake lock between receiver and service.
 */
package com.bridato.syncdrive.android.ui.messaging;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Telephony;

import com.minonia.android.di.InjectedBroadcastReceiver;

import javax.inject.Inject;

@SuppressLint("NewApi")
public class SmsReceiver extends InjectedBroadcastReceiver {

    /**
     * Shared by all receivers and created on first use. It is not reference-counted, so one
     * release drops it however many acquires came before.
     */
    static PowerManager.WakeLock wakeLock;

    static final Object lock = new Object();

    @Inject
    PowerManager mPowerManager;

    public static void releaseWakeLock(final Service service, final int startId) {
        synchronized (lock) {
            // Released only when stopSelfResult confirms that startId was the newest start
            // request, so the lock stays held while later intents are still pending.
            if ((wakeLock != null) && (service.stopSelfResult(startId))) {
                wakeLock.release();
            }
        }
    }


    @Override
    public void onReceive(final Context context, final Intent intent) {
        super.onReceive(context, intent);
        final String action = intent.getAction();
        if (!action.equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
            intent.setClass(context, SmsReceiverService.class);
            // The result code set by whoever sent this broadcast; the service logs it by name.
            intent.putExtra("result", getResultCode());
            beginStartingService(context, intent);
        }
    }

    private void beginStartingService(final Context context, final Intent intent) {
        synchronized (lock) {
            if (wakeLock == null) {
                wakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "StartingAlertService");
                wakeLock.setReferenceCounted(false);
            }
            // Acquired before startService so the device stays awake until the service handles the
            // intent.
            wakeLock.acquire();
            context.startService(intent);
        }
    }
}
