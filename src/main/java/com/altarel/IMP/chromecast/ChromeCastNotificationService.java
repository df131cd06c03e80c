/*
 * Keeps an ongoing notification with play, pause and disconnect buttons in step with the cast
 * controller. It registers as the controller's listener in onCreate and unregisters in onDestroy
 * or on a session disconnect. Media status, thumbnail and visibility callbacks update the shared
 * fields mediaItem, subtitle, playerState, isPlaying and hidden, then rebuild the notification.
 * The notification is posted through startForeground only while the app is hidden. Screen-off
 * broadcasts ask the controller to resume remote control, and screen-on broadcasts ask it to
 * refresh. When playback goes idle and no activity is left, the service destroys the controller
 * and stops itself.
 */
package com.altarel.IMP.chromecast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.gms.cast.MediaStatus;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.mediaserver.MediaServerManager;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.application.Home;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.TagLogger;

public class ChromeCastNotificationService extends Service implements ChromeController.ChromecastListener {

	/**
	 * Shared by startForeground and cancel, so each rebuild replaces the earlier notification
	 * instead of adding another.
	 */
	private static int notificationId = 1;

	private boolean isPlaying;
	private Notification notification;
	/**
	 * True while the app is not in the foreground; the notification is posted only in that state.
	 */
	private boolean hidden;
	private MediaItem mediaItem;
	private String subtitle;
	/**
	 * Last player state seen, compared in matchesCurrentState to drop repeated updates; it starts
	 * at 0.
	 */
	private int playerState;
	private ComponentName componentName;
	private BroadcastReceiver screenReceiver;
	private MediaServerManager mediaServer;

	private ChromeController castManager;

	@Override
	public void onCreate() {
		super.onCreate();
		TagLogger.debug("RP-ChromeCast", "onCreate()");

		// From here on the controller calls onMediaStatusUpdated, onVisibilityChanged,
		// onThumbnailLoaded and onEvent; onDestroy and the disconnect event undo the registration.
		castManager = ChromeController.getInstance();
		castManager.addListener(this);

		mediaServer = MediaServerManager.peekInstance();

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);

		screenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				TagLogger.debug("RP-ChromeCast", "onReceive(): " + action);
				if (Intent.ACTION_SCREEN_OFF.equals(action)) {
					ChromeController.getInstance().resumeRemoteControl();
				} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
					ChromeController.getInstance().refreshRemoteControl();
				}
			}
		};

		// Seeded from Home, so a service created while the app is in the background can post its
		// first notification before any onVisibilityChanged call arrives.
		hidden = !Home.isInForeground();

		registerReceiver(screenReceiver, filter);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		TagLogger.debug("RP-ChromeCast", "onStartCommand");
		// If the process is killed, the system recreates the service and redelivers the last
		// intent.
		return START_REDELIVER_INTENT;
	}

	/**
	 * Does nothing until a media item has arrived. A failed build is logged, and nothing is
	 * posted for it.
	 */
	private void refreshNotification() {
		if (mediaItem != null) {
			try {
				buildNotificationViews(isPlaying);
			} catch (Exception e) {
				TagLogger.error("RP-ChromeCast", e.getMessage(), e);
				return;
			}

			// While the app is visible, the built notification is only kept in the field;
			// onVisibilityChanged posts it once the app hides.
			if (hidden) {
				startForeground(notificationId, notification);
			}
		}
	}

	private void cancelNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(notificationId);
	}

	@Override
	public void onDestroy() {
		TagLogger.debug("RP-ChromeCast", "onDestroy was called");
		cancelNotification();
		mediaServer = null;

		if (screenReceiver != null) {
			unregisterReceiver(screenReceiver);
		}
		if (castManager != null) {
			castManager.removeListener(this);
			// With no live activity, the controller singleton is destroyed along with the service;
			// otherwise it is left in place.
			if (AppContext.getInstance() == null || AppContext.getInstance().getActivity() == null) {
				ChromeController.destroyInstance(true);
			}
			castManager = null;
		}
	}

	/**
	 * Builds a fresh notification from mediaItem, subtitle and the given play flag, stores it in
	 * the notification field and returns its content views. It needs a non-null mediaItem and a
	 * live AppContext.
	 */
	private RemoteViews buildNotificationViews(boolean isPlaying) throws TransientDisconnectionException, NoConnectionException {
		Context context = AppContext.getInstance().getApplicationContext();

		// inflate the layout
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.chromecast_notification_layout);

		String title = mediaItem.getTitle();
		// The subtitle is formatted into the cdvc_title string resource, which becomes the second
		// text line.
		String connected = String.format(context.getResources().getString(R.string.cdvc_title), subtitle);

		contentView.setTextViewText(R.id.title, title);
		contentView.setTextViewText(R.id.message, connected);

		// build intents for clicking PLAY, PAUSE & STOP buttons on the notification
		Intent playIntent = new Intent("com.altarel.intent.action.MEDIA_PLAY_BUTTON");
		playIntent.setComponent(componentName);
		Intent pauseIntent = new Intent("com.altarel.intent.action.MEDIA_PAUSE_BUTTON");
		pauseIntent.setComponent(componentName);
		Intent stopIntent = new Intent("com.altarel.intent.action.MEDIA_DISCONNECT_BUTTON");
		stopIntent.setComponent(componentName);

		// All three use request code 0 and stay distinct because their actions differ.
		// FLAG_UPDATE_CURRENT updates a matching PendingIntent rather than keeping a stale one.
		contentView.setOnClickPendingIntent(R.id.pause_button, PendingIntent.getBroadcast(context, 0, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		contentView.setOnClickPendingIntent(R.id.play_button, PendingIntent.getBroadcast(context, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		contentView.setOnClickPendingIntent(R.id.dc_button, PendingIntent.getBroadcast(context, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		// based on playback state, set visibility of PLAY & PAUSE buttons
		if (isPlaying) {
			contentView.setViewVisibility(R.id.play_button, View.INVISIBLE);
			contentView.setViewVisibility(R.id.pause_button, View.VISIBLE);
		} else {
			contentView.setViewVisibility(R.id.play_button, View.VISIBLE);
			contentView.setViewVisibility(R.id.pause_button, View.INVISIBLE);
		}

		Bitmap thumbnailBitmap = castManager.getThumbnail();

		if (thumbnailBitmap != null) {
			// A recycled bitmap cannot be drawn, so it is logged and the notification goes out
			// without artwork.
			if (thumbnailBitmap.isRecycled()) {
				TagLogger.error("RP-ChromeCast", "RemoteControlManager.updateOngoingNotificationControls: Suppressed RECYCLED BITMAP exception!");
			} else {
				contentView.setImageViewBitmap(R.id.image, thumbnailBitmap);
			}
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_notification);

		Intent homeIntent = new Intent(AppContext.getInstance().getApplicationContext(), Home.class);

		// CLEAR_TOP with SINGLE_TOP brings an existing Home activity to the front and delivers the
		// intent to it, instead of stacking a new instance.
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		homeIntent.setAction("RPC_START_PLAYER_CONTROLS_ACTION");

		notification = builder.build();

		// create the content intent for notification
		notification.contentIntent = PendingIntent.getActivity(context, 0, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentView = contentView;
		// The ongoing flag keeps the user from swiping the notification away.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		return contentView;
	}

	@Override
	public void onMediaStatusUpdated(MediaItem m, String subtitle, int mCurrentState) {

		// Repeated updates are dropped here, so the notification is not rebuilt for an unchanged
		// state.
		if (matchesCurrentState(m, subtitle, mCurrentState)) {
			return;
		}

		// These are stored before the switch because refreshNotification and
		// buildNotificationViews read the fields, not the arguments.
		mediaItem = m;
		playerState = mCurrentState;
		this.subtitle = subtitle;

		TagLogger.debug("RP-ChromeCast", "onRemoteMediaPlayerMetadataUpdated() reached with status: " + playerState);
		// Each case sets isPlaying before refreshing, because that field decides whether play or
		// pause is visible.
		switch (mCurrentState) {
			case MediaStatus.PLAYER_STATE_PLAYING:
				try {
					isPlaying = true;
					refreshNotification();
				} catch (Exception e) {
					TagLogger.error("RP-ChromeCast", "Failed to update the playback status due to network issues", e);
				}
				break;
			case MediaStatus.PLAYER_STATE_PAUSED:
				try {
					isPlaying = false;
					refreshNotification();
				} catch (Exception e) {
					TagLogger.error("RP-ChromeCast", "Failed to update the playback status due to network issues", e);
				}
				break;
			case MediaStatus.PLAYER_STATE_IDLE:
				try {
					isPlaying = false;

					// Leaving the foreground also removes the notification, since true is passed.
					stopForeground(true);
					if (mediaItem == null) {
						notification = null;
					}

					// With no activity left, the service unhooks itself, destroys the controller
					// and stops.
					if (AppContext.getInstance() == null || AppContext.getInstance().getActivity() == null) {
						ChromeController.getInstance().removeListener(this);
						notification = null;
						ChromeController.destroyInstance(true);
						stopSelf();
					}

				} catch (Exception e) {
					TagLogger.error("RP-ChromeCast", "Failed to update the playback status due to network issues", e);
				}
				break;
			case MediaStatus.PLAYER_STATE_BUFFERING:
				try {
					isPlaying = false;
					refreshNotification();
				} catch (Exception e) {
					TagLogger.error("RP-ChromeCast", "Failed to update the playback status due to network issues", e);
				}
				break;
			case MediaStatus.PLAYER_STATE_UNKNOWN:
				try {
					isPlaying = false;
					// The notification field is kept here, so onVisibilityChanged can show it
					// again later.
					stopForeground(true);
				} catch (Exception e) {
					TagLogger.error("RP-ChromeCast", "Failed to update the playback status due to network issues", e);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * A null item or subtitle on either side counts as a match, so only the state has to be equal.
	 * For example, with PLAYING and item A stored, a PLAYING update with a null item is dropped,
	 * but a PAUSED update with item A is not.
	 */
	private boolean matchesCurrentState(MediaItem m, String subtitle, int mCurrentState) {
		return mCurrentState == playerState && (m == null || mediaItem == null || m.equals(mediaItem))
				&& (subtitle == null || this.subtitle == null || subtitle.equals(this.subtitle));
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		// When the app hides before any notification has been built, this takes the stopForeground
		// branch, so nothing shows until refreshNotification builds one.
		hidden = !visible;
		if (hidden && notification != null) {
			startForeground(notificationId, notification);
		} else {
			stopForeground(true);
		}
	}

	@Override
	public void onThumbnailLoaded() {
		// Rebuilding picks up the newly loaded castManager.getThumbnail() bitmap.
		refreshNotification();
	}

	@Override
	public void onEvent(ChromecastEvent e) {
		switch (e) {
			case SESSION_DISCONNECTED:
				com.altarel.util.TagLogger.info("RP-ChromeCast", "Stopping service because of disconnect!");
				// The listener is removed and the notification cancelled before stopping;
				// onDestroy then runs its own cleanup as well.
				castManager.removeListener(this);

				notification = null;
				cancelNotification();
				stopSelf();
				break;
			default:
				break;
		}

	}
}
