/*
 * Wraps PendingIntent's static getActivity, getBroadcast and getService lookups so callers go
 * through one class. Each method passes its context, request code, intent and flags through
 * unchanged. All three methods are static, so the injectable singleton instance holds no state.
 */
package com.minonia.mockable.android.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PendingIntentFactory {
    @Inject
    public PendingIntentFactory() {
    }

    public static PendingIntent createActivityIntent(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }

    public static PendingIntent createBroadcastIntent(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }

    public static PendingIntent createServiceIntent(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getService(context, requestCode, intent, flags);
    }
}
