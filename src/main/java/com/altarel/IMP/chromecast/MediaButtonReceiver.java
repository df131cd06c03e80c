/*
 * Turns media button broadcasts into actions on the shared ChromeController: hardware play, pause
 * and play/pause keys, and three app-specific actions for play, pause and disconnect. Any
 * exception is logged and the broadcast otherwise ignored.
 */
package com.altarel.IMP.chromecast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.altarel.util.TagLogger;

public class MediaButtonReceiver extends BroadcastReceiver {

	private final static String TAG = "RP-ChromeCast";

	@Override
	public void onReceive(Context context, Intent receivedIntent) {

		String intentAction = receivedIntent.getAction();
		TagLogger.debug(TAG, "RemoteControlBroadcastReceiver.OnReceive action: " + intentAction);

		try {
			if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
				Bundle extras = receivedIntent.getExtras();
				// A media button intent without extras makes this throw, and the catch below logs
				// it.
				KeyEvent key = (KeyEvent) extras.get(Intent.EXTRA_KEY_EVENT);

				// Only key-down is acted on, so a press that also sends key-up toggles once.
				if (key.getAction() == KeyEvent.ACTION_DOWN) {
					int code = key.getKeyCode();
					// Other key codes are ignored.
					switch (code) {
						case KeyEvent.KEYCODE_MEDIA_PLAY:
							ChromeController.getInstance().play();
							break;

						case KeyEvent.KEYCODE_MEDIA_PAUSE:
							ChromeController.getInstance().pause();
							break;

						case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
							ChromeController.getInstance().togglePlayPause();
							break;
					}
				}
			} else if ("com.altarel.intent.action.MEDIA_PLAY_BUTTON".equals(intentAction)) {
				ChromeController.getInstance().play();
			} else if ("com.altarel.intent.action.MEDIA_PAUSE_BUTTON".equals(intentAction)) {
				ChromeController.getInstance().pause();
			} else if ("com.altarel.intent.action.MEDIA_DISCONNECT_BUTTON".equals(intentAction)) {
				ChromeController.getInstance().closeSession();
			}
		} catch (Exception ex) {
			TagLogger.error(TAG, "Exception while processing received broadcast.", ex);
		}
	}
}
