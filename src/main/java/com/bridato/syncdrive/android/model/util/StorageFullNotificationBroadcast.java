/*
 * Handles a broadcast by reading the long stored under "storage_full_percentage" in the private
 * "ch_prefs" preferences and, only when it is exactly 100, asking the injected util to check
 * online storage; a missing value reads as 0 and does nothing.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.minonia.android.di.InjectedBroadcastReceiver;

import javax.inject.Inject;

public class StorageFullNotificationBroadcast extends InjectedBroadcastReceiver {
    @Inject
    StorageUpgradeNotificationUtil storageUpgradeNotificationUtil;

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        SharedPreferences commonhabProviderSharedPreferences = context.getSharedPreferences(
                "ch_prefs", Context.MODE_PRIVATE);
        long percentage = commonhabProviderSharedPreferences.getLong("storage_full_percentage", 0);
        if (100 == percentage) {
            storageUpgradeNotificationUtil.checkOnlineStorage(true);
        }
    }
}
