/*
 * Handles notification intents. It cancels the notification whose id is in the notifid extra, and
 * for the notification_deleted extra it reports a Dismissed event to analytics for two ids. The
 * two extras are checked independently, so one intent can trigger both.
 */
package com.bridato.syncdrive.android.model.util.listeners;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.minonia.android.analytics.Analytics;
import com.minonia.android.di.InjectedBroadcastReceiver;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class ClearNotifsBroadcastReceiver extends InjectedBroadcastReceiver {

	@Inject
    NotificationManager mNotificationManager;

    @Inject
    protected Analytics mClientAnalytics;

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		if(intent != null && intent.hasExtra("notifid")){
			int notifId = intent.getIntExtra("notifid", -1);

			// -1 is the default when the extra cannot be read as an int; only non-negative ids are
			// cancelled.
			if(notifId >= 0){
				mNotificationManager.cancel(notifId);
			}

		}

		if(intent != null && intent.hasExtra("notification_deleted")){
			int notifId = intent.getIntExtra("notification_deleted", -1);
			//Send ONLY specific notification codes to analytics.
			if(42750 == notifId){
				Map<String, String> params = new HashMap<String, String>();
                params.put("Button Pressed", "Dismissed");
                mClientAnalytics.trackEventWithParams("Flashback Notification Interactions", params);
			}else if(42733 == notifId){
                Map<String, String> params = new HashMap<String, String>();
                params.put("Button Pressed", "Dismissed");
                mClientAnalytics.trackEventWithParams("Story Notification Interactions", params);
            }
		}

	}

}
