package com.bridato.syncdrive.android.model.musicplayer;

/**
 * What plays music and is told by AudioFocusHelper when it gains or loses the audio focus.
 */
public interface MusicFocusable {

    void onGainedAudioFocus();

    /**
     * @param canDuck true when the player may go on at a low volume, false when it must pause.
     */
    void onLostAudioFocus(boolean canDuck);
}
