/*
 * Handles a broadcast by letting the superclass handler run first and then always asking the
 * injected StorageUpgradeNotificationUtil for a usage check, passing true.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.content.Intent;

import com.minonia.android.di.InjectedBroadcastReceiver;
import com.minonia.android.util.Log;

import javax.inject.Inject;

public class StorageUpgradeNotificationBroadCast extends InjectedBroadcastReceiver {

    @Inject
    Log mLog;
    
    @Inject
    StorageUpgradeNotificationUtil mStorageUpgradeNotificationUtil;
        
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        mStorageUpgradeNotificationUtil.requestUsageCheck(true);
    }
    

}
