package com.bridato.syncdrive.android.ui.receiver;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.bridato.syncdrive.android.ui.nab.QuotaManagement;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.di.InjectedBroadcastReceiver;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * The actions of the storage full / almost full notification (SyncDrive builds it): "Later" only
 * removes the notification, "Add storage" (also the tap on the notification) removes it and opens
 * the storage plans (QuotaManagement). Each press is reported with the storage percentage.
 */
public class StorageUpgradeActionReceiver extends InjectedBroadcastReceiver {

    static final String ACTION_LATER = "storage_upgrade_notification_later";
    static final String ACTION_ADD_STORAGE = "storage_upgrade_notification_add_storage";

    @Inject
    NotificationManager mNotificationManager;

    @Inject
    Analytics mAnalytics;

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (!ACTION_LATER.equals(action) && !ACTION_ADD_STORAGE.equals(action)) {
            return;
        }
        mNotificationManager.cancel(intent.getIntExtra("storageNotifId", 0));
        Map<String, String> params = new HashMap<>();
        params.put("Percent Storage Consumed", String.valueOf(intent.getLongExtra("percentage", 0)));
        params.put("Button Pressed", ACTION_LATER.equals(action) ? "Later" : "Add Storage");
        mAnalytics.trackEventWithParams("Storage Limit Notification Presented", params);
        if (ACTION_ADD_STORAGE.equals(action)) {
            Intent plans = new Intent(context, QuotaManagement.class);
            plans.putExtra("upgradefromnotification", true);
            plans.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(plans);
        }
    }
}
