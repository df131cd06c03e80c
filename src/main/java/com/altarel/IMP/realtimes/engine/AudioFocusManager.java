/*
 * Requests audio focus for the music stream on behalf of an AudioPlayer and reacts to focus
 * changes. A loss pauses the player if it is playing and records that, regaining focus restores
 * full volume and resumes only playback this listener paused, and a duckable loss lowers volume to
 * 10%. acquire returns null if the request is refused.
 */
package com.altarel.IMP.realtimes.engine;

import android.content.Context;
import android.media.AudioManager;

import com.altarel.util.TagLogger;

public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {
    /**
     * True only while this listener is holding the player paused, so regaining focus does not
     * restart playback paused elsewhere.
     */
    private boolean paused;
    private AudioPlayer player;

    public static AudioFocusManager acquire(AudioPlayer player, Context context, boolean longAcquisition) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioFocusManager afManager = new AudioFocusManager(player);
        // A long acquisition asks for permanent focus; otherwise focus is transient.
        int what = longAcquisition ? AudioManager.AUDIOFOCUS_GAIN : AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;

        // The listener is registered only when focus is granted; on refusal the caller gets null
        // and nothing needs abandoning.
        if (audioManager.requestAudioFocus(afManager, AudioManager.STREAM_MUSIC, what) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            return afManager;
        else
            return null;
    }

    private AudioFocusManager(AudioPlayer player) {
        this.player = player;
        paused = false;
    }

    public void abandon(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (player == null)
                    throw new IllegalStateException("AudioFocusManager was not initialized properly!");

                player.setVolume(1.0f, 1.0f);

                if (!player.isPlaying() && paused) {
                    paused = false;
                    player.start();
                    TagLogger.debug(TAG, "AudioFocusMgr Playback started (gained lost focus)");
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Permanent and transient loss are handled the same way: pause and remember.
                if (player.isPlaying()) {
                    TagLogger.debug(TAG, "AudioFocusMgr Playback paused (losing focus)");
                    player.pause();
                    paused = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (player.isPlaying()) {
                    player.setVolume(0.1f, 0.1f);
                }
                // Logged even when the player was not playing and the volume was left unchanged.
                TagLogger.debug(TAG, "AudioFocusMgr Playback ducked to 10% volume");
                break;
        }
    }

    private static final String TAG = "RP-RT-Engine";
}
