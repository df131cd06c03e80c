/*
 * Shows a single reminder notification the first time this alarm broadcast arrives, and only if
 * the user has not yet authenticated. Two boolean flags in private SharedPreferences drive the
 * decision. The first-alarm flag is written before the authentication flag is read, so every later
 * alarm is ignored whether or not a notification was posted. The notification is built through the
 * injected builder factory, opens NabSplashLogoActivity in a new task when tapped, and is posted
 * through the injected NotificationUtils.
 */
package com.brinotix.mediamanager.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.norritix.R;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.ui.nab.NabSplashLogoActivity;
import com.minonia.android.di.InjectedBroadcastReceiver;
import com.minonia.mockable.android.app.NotificationBuilderFactory;

import javax.inject.Inject;

public class AlarmReceiver extends InjectedBroadcastReceiver {

	@Inject
	NotificationBuilderFactory notificationBuilderFactory;
	/**
	* Used to post the notification
	*/
	@Inject
	NotificationUtils mNotificationUtils;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base receiver's handling runs before any injected field is read below.
		super.onReceive(context, intent);
		Log.d("BUA AlarmReceiver", "onReceive - BUA Alarm event received");
		// The preference file is named after the application label resource, so a different label
		// string means a different file in which both flags read as unset.
		SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.application_label), android.content.Context.MODE_PRIVATE);
		// A missing key reads as false, so the very first alarm gives shouldNotify true.
		boolean shouldNotify = !sharedPreferences.getBoolean("bua_alarm_kicked_in", false);
		if (shouldNotify) {
			// First time the alarm fires: remember it so later alarms are ignored
			SharedPreferences.Editor edit = sharedPreferences.edit();
			edit.putBoolean("bua_alarm_kicked_in", true);
			edit.apply();
			Log.d("BUA AlarmReceiver", "First BUA alarm...");
			// Has the user authenticated yet?
			shouldNotify = !sharedPreferences.getBoolean("authenticated_once", false);
			if(shouldNotify) {
				Log.d("BUA AlarmReceiver", "The user did not auth yet, let us notify");
				Notification notification;
				NotificationUtils notificationUtils = mNotificationUtils;
				Intent mainIntent = new Intent(context, NabSplashLogoActivity.class);
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Request code 65280 matches the id passed to notifyWithId below;
				// FLAG_UPDATE_CURRENT reuses any existing PendingIntent with that code and
				// refreshes its intent.
				PendingIntent activityPendingIntent = PendingIntent.getActivity(context, 65280, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				CharSequence tickerTextBuaFirstFinish = context.getText(R.string.notification_backups_continue);
				notification = notificationBuilderFactory.create()
						.setContentTitle(context.getText(R.string.application_label_notification))
						.setContentText(tickerTextBuaFirstFinish)
						.setTicker(tickerTextBuaFirstFinish)
						.setAutoCancel(true)
						.setWhen(System.currentTimeMillis())
						.setSmallIcon(R.drawable.ic_notification)
						.setContentIntent(activityPendingIntent)
						.setHighPriority(1)
						.build();
				// Posting with a fixed id replaces any earlier notification that has the same id
				// instead of adding a second one.
				notificationUtils.notifyWithId(65280, notification);
			} else {
				Log.d("BUA AlarmReceiver", "The did auth already = went through of a wizard about sync. No need to do anything.");
			}
		}else{
			Log.d("BUA AlarmReceiver", "This not the first BUA alarm, ignoring.");
		}
	}
}
