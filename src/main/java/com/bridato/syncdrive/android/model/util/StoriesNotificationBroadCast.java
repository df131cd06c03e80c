/*
 * Broadcast receiver that, on any received intent, runs the injected stories utility's check for
 * new stories.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.content.Intent;

import com.bridato.syncdrive.android.model.util.sync.StoriesNotificationUtil;
import com.minonia.android.di.InjectedBroadcastReceiver;

import javax.inject.Inject;

public class StoriesNotificationBroadCast extends InjectedBroadcastReceiver {
    /**
     * Filled by injection rather than constructed here.
     */
    @Inject
    StoriesNotificationUtil storiesNotificationUtil;

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        storiesNotificationUtil.checkForNewStories();
    }
}
