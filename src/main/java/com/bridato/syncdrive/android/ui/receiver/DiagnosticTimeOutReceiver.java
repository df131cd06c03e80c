/*
 * Broadcast receiver that, on any intent, stops the application's file logging and then clears the
 * logging expiry status through the injected ClientLoggingUtils.
 */
package com.bridato.syncdrive.android.ui.receiver;

import android.content.Context;
import android.content.Intent;

import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.clientlogging.ClientLoggingUtils;
import com.minonia.android.di.InjectedBroadcastReceiver;

import javax.inject.Inject;

public class DiagnosticTimeOutReceiver extends InjectedBroadcastReceiver {
	
	@Inject
	ClientLoggingUtils mClientLoggingUtils;

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		((SyncDrive) context.getApplicationContext()).stopFileLogging();
		mClientLoggingUtils.setExpiryStatus(context, false);
	}

}
