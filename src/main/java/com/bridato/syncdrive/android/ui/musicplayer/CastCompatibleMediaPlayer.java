/*
 * Wraps MediaPlayer so that playback calls go to a CastController while it reports a connection,
 * and to the local player otherwise. loadSong stores the song before setting the data source, and
 * a later prepareAsync hands that stored song to the cast device once, marking playerState as
 * CastLoadStart. playerState then changes only through setPlayerState, and isPlaying reads it
 * while connected. Volume and duration come from the local player alone.
 */
package com.bridato.syncdrive.android.ui.musicplayer;

import android.content.Context;
import android.media.MediaPlayer;

import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.musicplayer.MusicPlayerListener;
import com.bridato.syncdrive.android.ui.cast.CastController;
import com.minonia.android.di.Injector;

import java.io.FileDescriptor;
import java.io.IOException;

import javax.inject.Inject;

public class CastCompatibleMediaPlayer extends MediaPlayer {

    @Inject
    CastController castController;

    /**
     * Set by either loadSong overload; while it is null, prepareAsync casts nothing and only
     * prepares the local player.
     */
    private SongDescriptionItem currentSong;

    /**
     * Read only while the cast controller is connected; prepareAsync writes CastLoadStart here and
     * every other value comes from setPlayerState.
     */
    private MusicPlayerListener.State playerState = MusicPlayerListener.State.Stopped;

    /**
     * Injection runs here, so the application context must implement Injector. MediaPlayer's own
     * constructor asks isPlaying() before that, while castController is still null.
     */
    public CastCompatibleMediaPlayer(Context context) {
        ((Injector)context.getApplicationContext()).inject(this);
    }

    @Override
    public void pause() throws IllegalStateException {
        if (castController.isConnected()) {
            castController.pause();
        } else {
            super.pause();
        }
    }

    @Override
    public void start() throws IllegalStateException {
        if (castController.isConnected()) {
            castController.play();
        } else {
            super.start();
        }
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        if (castController.isConnected()) {
            // Stops a second castItem for the same load: the state stays CastLoadStart until
            // setPlayerState replaces it, so repeated prepare calls cast only once.
            if (MusicPlayerListener.State.CastLoadStart != playerState) {
                if (currentSong != null) {
                    // Hand the current song over to the cast device
                    playerState = MusicPlayerListener.State.CastLoadStart;
                    castController.castItem(currentSong);
                }
            }
        }
        // Runs in every case, so the local player is prepared from its data source even when the
        // song was handed to the cast device.
        super.prepareAsync();
    }

    @Override
    public boolean isPlaying() {
        // While connected, playing means the last state passed in was Playing, and the local
        // player's own state is ignored.
        return castController != null && castController.isConnected() ? MusicPlayerListener.State.Playing == playerState
                : super.isPlaying();
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        // While connected the call is dropped, so the cast device's volume is not changed here.
        if (!castController.isConnected()) {
            super.setVolume(leftVolume, rightVolume);
        }
    }

    public final void loadSong(String path, SongDescriptionItem song)
            throws IOException, IllegalArgumentException, SecurityException,
            IllegalStateException {
        // Stored before setDataSource, so if that call throws, currentSong already refers to the
        // new song.
        currentSong = song;
        setDataSource(path);
    }

    public final void loadSong(FileDescriptor fd, SongDescriptionItem song)
            throws IOException, IllegalArgumentException, IllegalStateException {
        currentSong = song;
        setDataSource(fd);
    }

    public final void setPlayerState(MusicPlayerListener.State playerState) {
        this.playerState = playerState;
    }

    @Override
    public int getDuration() {
        // Reports 0 while casting, so callers get no local length for a cast song.
        return castController.isConnected() ? 0 : super.getDuration();
    }
}
