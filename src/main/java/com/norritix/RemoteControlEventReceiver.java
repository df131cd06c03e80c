/*
 * Turns media-button broadcasts into commands on the running PlaybackService instance. Only
 * key-down events act, and nothing happens when no service instance exists.
 */
package com.norritix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Media buttons (headset, lock screen) routed here by the playback service: each key press is
 * handed to the running service.
 */
public class RemoteControlEventReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
			return;
		KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		PlaybackService service = PlaybackService.singletone;
		// A press sends both a down and an up event; acting on ACTION_DOWN alone keeps one press
		// from toggling twice.
		if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || service == null)
			return;

		// Play/pause and the headset hook toggle on the current playback state. The other listed
		// keys map one-to-one, and unlisted keys do nothing.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		case KeyEvent.KEYCODE_HEADSETHOOK:
			if (service.getPlayback().isPlaying())
				service.pause();
			else
				service.play();
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			service.play();
			break;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			service.pause();
			break;
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			service.next();
			break;
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			service.prev();
			break;
		case KeyEvent.KEYCODE_MEDIA_STOP:
			service.stop();
			break;
		}
	}
}
