/*
 * Broadcast receiver that, on the action "contacts_delete_notification", passes 21007 to
 * SyncUtils.showStorageNotification; a null intent or any other action does nothing.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.content.Intent;

import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.minonia.android.di.InjectedBroadcastReceiver;
import com.minonia.android.util.Log;

import javax.inject.Inject;

/**
 * BroadcastReceiver that shows the contacts delete notification when asked to.
 */

public class ContactsDeleteNotificationReceiver extends InjectedBroadcastReceiver {

    @Inject
    Log mLog;

    @Inject
    SyncUtils mSyncUtils;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent != null) {
            // super.onReceive runs before the injected fields are used, and is skipped entirely
            // for a null intent.
            super.onReceive(ctx, intent);
            if ("contacts_delete_notification".equals(intent.getAction())) {
                mLog.verboseFormat("ContactsDeleteNotificationReceiver", "received broadcast to show notification");
                mSyncUtils.showStorageNotification(21007);
            }
        }
    }
}
