/*
 * Runs as a foreground service that shows an ongoing cast notification while casting is active.
 * onStartCommand reads the intent action. CAST_SHOW_NOTIFICATION builds the notification with an
 * open action and a stop action, both broadcast to CastManagerActionReceiver, and moves the
 * service to the foreground. CAST_CANCEL_NOTIFICATION cancels the notification and stops the
 * service. Removing the app's task also stops casting and the service.
 */
package com.bridato.syncdrive.android.ui.cast;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.bridato.syncdrive.android.model.application.InjectedService;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.ui.R;
import com.minonia.mockable.android.app.NotificationBuilder;
import com.minonia.mockable.android.app.NotificationBuilderFactory;
import com.minonia.mockable.android.app.PendingIntentFactory;
import com.minonia.mockable.android.content.IntentFactory;
import com.pelvatix.smartview.model.Device;

import javax.inject.Inject;

public class CastNotificationService extends InjectedService {

	@Inject
	IntentFactory intentFactory;

	@Inject
	PendingIntentFactory pendingIntentFactory;

	@Inject
	NotificationUtils notificationUtils;

	@Inject
	NotificationBuilderFactory builderFactory;

	@Inject
	CastController castController;

	@Override
	public IBinder onBind(Intent intent) {
		// The service can only be started; any attempt to bind to it throws.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = intent.getAction();
		// The device extra is read for every action but is used only in the notification text.
		Device device = (Device) intent.getParcelableExtra("cast_device_parcelable");

		if (action != null) {
			switch (action) {
			case "CAST_SHOW_NOTIFICATION":
				Context context = getApplicationContext();
				Intent castCancelIntent;
				castCancelIntent = IntentFactory.createIntentForClass(context, CastManagerActionReceiver.class);
				// The stop and open PendingIntents target the same receiver, and Android ignores
				// extras when matching them, so distinct request codes keep the two separate. The
				// stop intent has no cast_action extra, so the receiver treats it as a stop.
				PendingIntent cancelPendingIntent = PendingIntentFactory.createBroadcastIntent(context, 11240258,
						castCancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Intent openIntent = IntentFactory.createIntentForClass(context, CastManagerActionReceiver.class);
                openIntent.putExtra("cast_action", "open");
				PendingIntent pendingIntent = PendingIntentFactory.createBroadcastIntent(context, 11240257,
						openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				NotificationBuilder nb = builderFactory.create();
				nb.setSmallIcon(R.drawable.cast_notification_icon);
				nb.setWhen(System.currentTimeMillis());
				nb.setContentTitle(context.getString(R.string.cast_notification_title));
				nb.setContentText(context.getString(R.string.cast_notification_text, device.getName()));
				nb.setContentIntent(pendingIntent);
				nb.setHighPriority(2);
				nb.setTicker(context.getString(R.string.cast_notification_title));
				nb.setGroup("214342");
				nb.setBigText(context.getString(R.string.cast_notification_text, device.getName()));
				nb.addAction(R.drawable.cast_stop, context.getString(R.string.cast_stop_action),
						cancelPendingIntent);

				Notification n = nb.build();
				// FLAG_NO_CLEAR keeps the notification from being removed by the user's clear-all.
				n.flags |= Notification.FLAG_NO_CLEAR;
				// This notification id is the one cancelled in CAST_CANCEL_NOTIFICATION, so both
				// branches must use the same value.
				startForeground(214342, n);
				break;

			case "CAST_CANCEL_NOTIFICATION":
				notificationUtils.cancelNotification(214342);
                stopForeground(true);
				stopSelf();
				break;

			default:
				// Any other non-null action throws. A null action skips the switch and just
				// returns.
				throw new UnsupportedOperationException("Not yet implemented");
			}
		}
		// If the service is killed, START_REDELIVER_INTENT has the system restart it with the last
		// delivered intent, so the notification is rebuilt from the same action and device.
		return START_REDELIVER_INTENT;
	}

	@Override public void onTaskRemoved(Intent rootIntent) {
		// Stopping the cast first ends the session before the foreground notification is removed
		// and the service stops itself.
		castController.stopCasting(); // stop casting when the app's task is removed
		stopForeground(true);
		stopSelf();
		super.onTaskRemoved(rootIntent);
	}
}
