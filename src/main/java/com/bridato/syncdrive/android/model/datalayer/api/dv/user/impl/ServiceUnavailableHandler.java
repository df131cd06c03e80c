/*
 * Pauses the upload queue when the server answers with a 5xx status, and sets a wake-up alarm that
 * lifts the pause later. Both handleServiceUnavailable overloads check the status and pull out the
 * Retry-After header, then scheduleRetry turns that value into an absolute time with
 * computeRetryTime, accepting either delta-seconds or an HTTP date and falling back to the
 * configured default timeout. Every alarm uses the same PendingIntent, so setting or cancelling
 * always acts on the one pending alarm. When that alarm fires, AlarmReceiver resumes the queue
 * only if the pause flag is still set.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.transport.http.HttpData;
import com.bridato.syncdrive.android.model.transport.http.HttpElement;
import com.bridato.syncdrive.android.model.util.HttpDateTime;
import com.minonia.android.di.InjectedBroadcastReceiver;
import com.minonia.android.util.Log;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import okhttp3.Response;

@Singleton
public class ServiceUnavailableHandler {

    private final Log log;
    private final ApiConfigManager apiConfigManager;
    private final Provider<UploadQueue> uploadQueueProvider;
    private final HttpDateTime httpDateTime;
    private final AlarmManager alarmManager;

    @Inject
    public ServiceUnavailableHandler(Log log, ApiConfigManager apiConfigManager,
            Provider<UploadQueue> uploadQueueProvider, HttpDateTime httpDateTime,
            AlarmManager alarmManager) {

        this.log = log;
        this.apiConfigManager = apiConfigManager;
        this.uploadQueueProvider = uploadQueueProvider;
        this.httpDateTime = httpDateTime;
        this.alarmManager = alarmManager;
    }

    /**
     * Returns true for any 5xx status, even when scheduleRetry decides not to pause the queue. The
     * header name is matched without regard to case, and the first match wins; with no match, null
     * is passed on and the default timeout is used.
     */
    public final boolean handleServiceUnavailable(Context context, HttpData httpData) {

        boolean handled = false;
        if (httpData != null) {
            handled = ServiceUnavailableHandler.isServerError(httpData.getStatusCode());
            if (handled) {
                String scheduleMsisdn = null;
                List<HttpElement> httpElements = httpData.getElements();
                if (httpElements != null) {
                    for (HttpElement h : httpElements) {
                        if ("Retry-After".equalsIgnoreCase(h.getName())) {
                            scheduleMsisdn = h.getValue();
                            break;
                        }
                    }
                }
                scheduleRetry(context, scheduleMsisdn);
            }
        }
        return handled;
    }

    public final boolean handleServiceUnavailable(Context context, Response response) {
        boolean handled = false;
        if (response != null) {
            handled = ServiceUnavailableHandler.isServerError(response.code());
            if (handled) {
                String rAfter = response.headers().get("Retry-After");
                // An empty header is turned into null, which computeRetryTime treats the same as a
                // missing one.
                String scheduleMsisdn = (rAfter != null && !rAfter.isEmpty()) ? rAfter : null;
                scheduleRetry(context, scheduleMsisdn);
            }
        }
        return handled;
    }

    public final void cancelUnpauseAlarm(Context context) {
        // A time of 0 makes scheduleUnpauseAlarm cancel the alarm instead of setting one.
        scheduleUnpauseAlarm(context, 0);
    }

    public static boolean isServerError(int errorCode) {
        // The range is half-open: 500 and 599 are server errors, 499 and 600 are not.
        return 500 <= errorCode && 600 > errorCode;
    }

    private void scheduleRetry(Context context, String retryAfterValue) {
        log.verboseFormat("ServiceUnavailableHandler", "Upload Queue 5xx Retry-After value: %s",
                retryAfterValue);
        UploadQueue queue = uploadQueueProvider.get();
        // 0x400 is the service-unavailable pause flag
        if (queue.isUploading() && (queue.getPauseReason() & 0x400) == 0) {
            scheduleUnpauseAlarm(context, 0); // cancel previous alarm
            long now = System.currentTimeMillis();
            long scheduleMsisdn = computeRetryTime(now, retryAfterValue);
            // computeRetryTime returns 0 for a missing or unparsable value, and a past date or "0"
            // also lands at or before now; in those cases the default timeout is used. For
            // example, a value of "120" at time T gives T + 120000 ms.
            if (now >= scheduleMsisdn) {
                // couldn't parse the Retry header, so use the default connection timeout
                scheduleMsisdn = computeRetryTime(now,
                        String.valueOf(apiConfigManager.getDefaultTimeoutSeconds()));
            }
            // If even the default gives no future time, the queue is still paused below, but no
            // alarm is set.
            if (scheduleMsisdn > now) {
                scheduleUnpauseAlarm(context, scheduleMsisdn); // schedule new alarm
            }
            // 1024 is the same bit as 0x400, the flag tested above and removed in AlarmReceiver.
            queue.requestPause(1024);
        }
    }

    private void scheduleUnpauseAlarm(Context context, long retryAfterTime) {
        // Request code 0 with the same receiver intent yields an equal PendingIntent on every
        // call, which is what lets the cancel branch remove an alarm set earlier.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, AlarmReceiver.class), 0);
        if (0 != retryAfterTime) {
            log.verboseFormat("ServiceUnavailableHandler",
                    "Upload Queue unpause alarm set to %s", new Date(retryAfterTime).toString());
            // RTC_WAKEUP takes wall-clock milliseconds and wakes the device, matching the
            // System.currentTimeMillis base used by scheduleRetry.
            alarmManager.set(AlarmManager.RTC_WAKEUP, retryAfterTime, alarmIntent);
        } else {
            log.verboseFormat("ServiceUnavailableHandler",
                    "Upload Queue unpause alarm cancelled");
            alarmManager.cancel(alarmIntent);
        }
    }

    private long computeRetryTime(long now, String retryAfterValue) {
        long scheduleMsisdn = 0L;
        if (!TextUtils.isEmpty(retryAfterValue)) {
            try {
                // A delta-seconds value is converted to milliseconds and added to now.
                scheduleMsisdn = now + 1000 * Integer.parseInt(retryAfterValue);
            } catch (NumberFormatException nfe) {
                try {
                    // When the value is not an integer, it is parsed as an HTTP date, and the
                    // parsed value is taken as the absolute retry time.
                    scheduleMsisdn = httpDateTime.parse(retryAfterValue);
                } catch (IllegalArgumentException iae) {
                    // we probably can't parse retryAfter because it's neither a
                    // delta-seconds nor an HTTP-date value and we will use the default
                    // timeout in the caller method
                }
            }
        }
        return scheduleMsisdn;
    }

    /**
     * Handles the broadcast fired by the unpause alarm; the fields are filled by injection.
     */
    public static class AlarmReceiver extends InjectedBroadcastReceiver {
        @Inject
        Log mLog;
        @Inject
        UploadQueue mUploadQueue;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Called before the injected fields are read.
            super.onReceive(context, intent);
            mLog.verboseFormat("ServiceUnavailableHandler",
                    "Upload Queue unpause alarm received: beg");

            // If the queue has stopped uploading, or the pause flag was already cleared, the alarm
            // does nothing.
            if (mUploadQueue.isUploading()
                    && (mUploadQueue.getPauseReason() & 0x400) != 0) {
                mLog.verboseFormat("ServiceUnavailableHandler",
                        "Upload Queue unpause alarm: Resuming Upload Queue (remove SERVICE_UNAVAILABLE)");
                mUploadQueue.requestResume(1024);
            }
            mLog.verboseFormat("ServiceUnavailableHandler",
                    "Upload Queue unpause alarm received: end");
        }
    }

}
