package com.bridato.syncdrive.android.model.musicplayer;

import com.bridato.syncdrive.android.model.gui.description.dto.PlayNowDescriptionItem;

/**
 * Told by the music player of its state, the song it plays and how far it has got.
 */
public interface MusicPlayerListener {

    enum State {
        Preparing,
        Playing,
        Paused,
        Stopped,
        CastLoadStart,
        CastLoadComplete,
        LoopStatusChanged,
        ShuffleStatusChanged
    }

    void onPlayerStateChanged(State playerState);

    void onSongChanged(PlayNowDescriptionItem descriptionItem);

    void onProgressUpdate(PlayNowDescriptionItem descriptionItem, int totalDurationMSec, int currentPositionMSec);
}
