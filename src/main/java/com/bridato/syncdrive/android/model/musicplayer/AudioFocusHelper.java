/*
 * Requests and abandons music-stream audio focus through the given AudioManager, with itself as
 * the listener, and turns each later focus change into a call on the MusicFocusable.
 */
package com.bridato.syncdrive.android.model.musicplayer;

import android.media.AudioManager;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	AudioManager audioManager;
	MusicFocusable focusable;

	public AudioFocusHelper(AudioManager audioManager, MusicFocusable focusable) {
		this.audioManager = audioManager;
		this.focusable = focusable;
	}

	public final boolean requestFocus() {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager
				.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN);

	}

	public final boolean abandonFocus() {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager
				.abandonAudioFocus(this);

	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// With no focusable, every focus change is dropped.
		if (focusable == null) {
			return;
		}
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			focusable.onGainedAudioFocus();
			break;
		// Permanent and transient losses are both reported as a loss without ducking; only the
		// can-duck loss passes true.
		case AudioManager.AUDIOFOCUS_LOSS:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			focusable.onLostAudioFocus(false);
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			focusable.onLostAudioFocus(true);
			break;
		default:
			break;
		}
	}
}
