/*
 * A broadcast receiver whose onReceive returns without acting on the intent it receives, while
 * declaring an injected NotificationUtils field.
 */
package com.brinotix.mediamanager.util;

import android.content.Context;
import android.content.Intent;

import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.minonia.android.di.InjectedBroadcastReceiver;

import javax.inject.Inject;

public class NewShareListener extends InjectedBroadcastReceiver {
	@Inject
	NotificationUtils mNotificationUtils;

	@Override
	public void onReceive(Context context, Intent intent) {

	}
}
