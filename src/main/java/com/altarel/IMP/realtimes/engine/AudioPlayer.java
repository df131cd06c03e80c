/*
 * Plays one AudioTrack through an Android MediaPlayer, mapping positions on the render timeline to
 * offsets in the source audio of the track's sections. The constructor picks one of three modes: a
 * standalone simple player, a story music player that owns the shared audio focus, or a
 * pass-through player that borrows that focus. prepare or seekTo leads to prepareAsync, which
 * builds a MediaPlayer for one section. The player's onPrepared callback then seeks and either
 * notifies the prepared listener or restarts a looping track. The engine must keep calling
 * updatePosition, which swaps players at section boundaries, applies section gain and simulates
 * completion. If a section cannot be loaded, the player falls back to silent mode and reports
 * itself prepared without any audio.
 */
package com.altarel.IMP.realtimes.engine;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.util.TagLogger;

import java.io.IOException;

/**
 * Registers itself as every MediaPlayer callback on each player it builds, so player events arrive
 * here before being forwarded to the listeners.
 */
public class AudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, PlaybackController {
    /**
     * Passed as the source argument to every listener callback in place of this object.
     */
    private MediaProducerWrapper producerWrapper = new MediaProducerWrapper(this);
    private AudioTrack audioTrack;
    private Activity activity;
    private AudioFocusManager audioFocus;
    /**
     * True only for pass-through players; releasePlayer never abandons focus that is borrowed,
     * because the music player that acquired it still owns it.
     */
    private boolean borrowedFocus;
    private MediaPlayer mediaPlayer;

    /**
     * Set by onPrepared and cleared by stop, releasePlayer and handleCompletion; start and
     * prepareAsync check it to reject calls made out of order.
     */
    private boolean prepared;
    private volatile boolean playing;
    private volatile boolean preparing;
    private boolean looping;

    private ErrorListener2 errorListener;
    private CompletionListener completionListener;
    private InfoListener seekCompleteListener;
    private PreparedListener preparedListener;

    private String logTag;
    /**
     * Base volume from the constructor; leftVolume caches the last applied section gain and
     * rightVolume the base volume it was applied with.
     */
    private float volume;
    private float leftVolume;
    private float rightVolume;
    /**
     * True for SimpleAudioPlayer and StoryPassThroughPlayer, which load one section per
     * MediaPlayer and swap players as the timeline crosses sections; false for StoryMusicPlayer.
     */
    private boolean simplePlayer;
    private AudioTrackSection currentSection;
    /**
     * Set when loading fails; while true, every call on the MediaPlayer is skipped and seeks
     * complete at once.
     */
    private boolean silent;
    /**
     * Timeline position saved by prepareAsync for simple players and applied by onPrepared once
     * the new player is ready.
     */
    private int pendingSeekPosition = 0;
    /**
     * Starts at -100 so the first updatePosition at 0 passes the 100 threshold: |0 - (-100)| =
     * 100.
     */
    private long lastPosition = -100;

    /**
     * Written each time a StoryMusicPlayer is built and read by later pass-through players; it
     * stays null until a music player has acquired focus.
     */
    private static AudioFocusManager sharedAudioFocus;

    public enum AudioPlayerType {
        SimpleAudioPlayer,
        StoryMusicPlayer,
        StoryPassThroughPlayer,
    }

    public AudioPlayer(AudioTrack audioTrack, Activity activity, AudioPlayerType playerType, float volume) {

        this.audioTrack = audioTrack;
        this.activity = activity;

        switch (playerType) {
            case SimpleAudioPlayer:
                this.simplePlayer = true;
                this.volume = volume;
                this.logTag = "FTPLAY";
                this.audioFocus = AudioFocusManager.acquire(this, this.activity, true);
                if (this.audioFocus == null) {
                    TagLogger.error("RP-RT-Engine", this.logTag + " Could not gain audio focus! This will probably result with no audio during playback!");
                }
                break;
            case StoryMusicPlayer:
                this.simplePlayer = false;
                this.volume = volume;
                this.logTag = "APLAY";
                this.audioFocus = AudioFocusManager.acquire(this, this.activity, false);
                if (this.audioFocus == null) {
                    TagLogger.error("RP-RT-Engine", this.logTag + " Could not gain audio focus! This will probably result with no audio during playback!");
                }
                // Published so that pass-through players constructed afterwards share this music
                // player's focus.
                sharedAudioFocus = this.audioFocus;
                break;
            case StoryPassThroughPlayer:
                this.simplePlayer = true;
                this.volume = volume;
                this.logTag = "APASS";
                this.audioFocus = sharedAudioFocus;
                this.borrowedFocus = true;
                if (this.audioFocus == null) {
                    TagLogger.error("RP-RT-Engine", this.logTag + " Could not gain audio focus! This will probably result with no audio during playback!");
                }
                break;
        }
    }

    @Override
    public void releaseReferences() {
        // After this, releasePlayer(true) no longer abandons focus because audioFocus is null, and
        // listener callbacks receive a null source.
        this.audioFocus = null;
        this.producerWrapper = null;
        this.activity = null;

        //Release listeners
        this.errorListener = null;
        this.preparedListener = null;
        this.seekCompleteListener = null;
    }

    @Override
    public void start() {
        TagLogger.debug("RP-RT-Engine", this.logTag + " Audio Player Start requested");
        // Calling start before onPrepared only reports error -8001; no state changes.
        if (!this.prepared) {
            //Shouldn't happen, but just in case
            if (this.errorListener != null) {
                this.errorListener.onError(this.producerWrapper, -8001, 0);
            }
        } else {
            // The flag is set even when silent or without a player, so the rest of the engine
            // treats the track as running.
            this.playing = true;
            if (!this.silent && this.mediaPlayer != null) {
                this.mediaPlayer.start();
            }
        }
    }

    @Override
    public void stop() {
        TagLogger.debug("RP-RT-Engine", this.logTag + " Audio Player Stop requested");
        this.playing = false;
        // Clearing prepared means start reports an error until a new prepare completes.
        this.prepared = false;
        if (!this.silent && this.mediaPlayer != null) {
            this.mediaPlayer.stop();
        }
    }

    @Override
    public void pause() {
        TagLogger.debug("RP-RT-Engine", this.logTag + " Audio Player Pause requested");
        this.playing = false;
        if (!this.silent && this.mediaPlayer != null) {
            this.mediaPlayer.pause();
        }
    }

    @Override
    public void seekTo(final int position) {
        TagLogger.debug("RP-RT-Engine", this.logTag + " seek to " + position + " requested");
        // There is no player to seek, so the seek is reported complete at once so that waiting
        // callers can continue.
        if (this.silent) {
            onSeekComplete(null);

        } else
        {
            TrackSection section = this.audioTrack.getAudioSectionAt(position);
            if (section == null)
            {
                onSeekComplete(null);
            }
            else if (this.simplePlayer && section != this.currentSection)
            {
                releasePlayer(false);
                prepareAsync(position);
            }
            else if (!this.simplePlayer && section.getTargetStart() <= position &&
                    section.getTargetEnd() >= position)
            {
                this.mediaPlayer.seekTo(section.getSourceStart() + position -
                        section.getTargetStart());
            }
            else if (this.simplePlayer && prepared)
            {
                this.mediaPlayer.seekTo(section.getSourceStart() + position -
                        section.getTargetStart());
            }
            else
            {
                TagLogger.warn("RP-RT-Engine", "ignoring seek to " + position);
                onSeekComplete(null);
            }

        }
    }

    @Override
    public void releaseAll() {
        releasePlayer(true);
    }

    /**
     * false is used when swapping sections, so focus is held across consecutive players; only the
     * focus owner abandons it.
     */
    private void releasePlayer(boolean abandonFocus) {
        TagLogger.debug("RP-RT-Engine", this.logTag + " Releasing (full=" + abandonFocus + ")");

        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
        }
        if (this.audioFocus != null && abandonFocus && !this.borrowedFocus) {
            this.audioFocus.abandon(this.activity);
        }

        this.prepared = false;
        this.playing = false;
        this.mediaPlayer = null;
    }

    public int getCurrentPosition() {
        // Position inside the source file, not on the timeline; 0 when there is no player.
        return this.mediaPlayer != null ? this.mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public boolean isPlaying() {
        // Checks the flags and the player first, so a player that was released, and possibly
        // nulled, is never queried.
        return this.prepared && this.playing && this.mediaPlayer != null ? this.mediaPlayer.isPlaying() : false;
    }

    @Override
    public void prepare() {
        // Prepares the section at timeline position 0.
        prepareAsync(0);
    }

    private void prepareAsync(long startPosition)
    {
        TagLogger.debug("RP-RT-Engine", this.logTag + " Prepare async for " + startPosition + " requested");
        // A second prepare while already prepared reports error -8002 and does nothing else.
        if (this.prepared) {
            //Shouldn't happen, but just in case
            if (this.errorListener != null) {
                this.errorListener.onError(this.producerWrapper, -8002, 0);
            }
        } else {
            this.preparing = true;
            try {

                this.currentSection = this.audioTrack.getAudioSectionAt(startPosition);
                // A simple player with no section here has nothing to play, so it reports itself
                // prepared without a player; updatePosition later prepares the next section as it
                // approaches.
                if (this.currentSection == null && this.simplePlayer)
                {
                    onPrepared(null);
                    this.preparing = false;
                    TagLogger.debug("RP-RT-Engine", this.logTag + " Prepare async for " + startPosition + " cancelled (null track)");
                }
                else
                {
                    // A music player with no section at the start position falls back to the first
                    // section of the track.
                    if (this.currentSection == null)
                    {
                        this.currentSection = (AudioTrackSection) this.audioTrack.getSections().get(0);
                    }

                    this.mediaPlayer = new MediaPlayer();

                    this.mediaPlayer.setOnCompletionListener(this);
                    this.mediaPlayer.setOnErrorListener(this);
                    this.mediaPlayer.setOnPreparedListener(this);
                    this.mediaPlayer.setOnSeekCompleteListener(this);
                    this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    this.mediaPlayer.setDisplay(null);

                    TrackSection.SourceType sourceType = this.currentSection.getSourceType();
                    // File and stream sources are passed as a path; assets are opened as a
                    // descriptor with an offset and length into the package.
                    if (sourceType == TrackSection.SourceType.file || sourceType == TrackSection.SourceType.httpStream)
                    {
                        this.mediaPlayer.setDataSource(this.currentSection.getSourcePath());
                    } else if (sourceType == TrackSection.SourceType.asset)
                    {
                        AssetManager assets = this.activity.getAssets();
                        try
                        {
                            AssetFileDescriptor afd = assets.openFd(currentSection.getAssetPath());
                            try
                            {
                                this.mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                            }
                            finally
                            {
                                // The player needs the descriptor only during setDataSource, so it
                                // is closed right after.
                                afd.close();
                            }
                        }
                        catch (IOException e)
                        {
                            this.preparing = false;
                            // These RuntimeExceptions are caught by the outer catch below and lead
                            // to silent playback.
                            throw new RuntimeException("AudioTrackSection can't open file descriptor!");
                        }
                    } else
                    {
                        this.preparing = false;
                        throw new RuntimeException("AudioTrackSection source type unknown!");
                    }

                    this.silent = false;
                    if (this.simplePlayer) {
                        // Only simple players keep the timeline position; a music player's
                        // onPrepared seeks to 0 instead.
                        this.pendingSeekPosition = (int)startPosition;
                    }
                    // Completes asynchronously; the onPrepared callback sets the remaining state.
                    this.mediaPlayer.prepareAsync();
                    TagLogger.debug("RP-RT-Engine", this.logTag + " Prepare async for " + startPosition + " completed");
                }
            } catch (Exception e) {
                // Any failure reports -8003, then switches to silent and fakes onPrepared so the
                // engine still advances; the seek inside onPrepared then just reports completion.
                if (this.errorListener != null) {
                    this.errorListener.onError(this.producerWrapper, -8003, 0);
                }
                TagLogger.error("RP-RT-Engine", this.logTag + " Media player cannot load file. Playing silently!");
                this.silent = true;
                onPrepared(null);
                this.preparing = false;
            }
        }
    }

    @Override
    public void setCompletionListener(CompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    @Override
    public void setErrorListener(ErrorListener2 errorListener) {
        this.errorListener = errorListener;
    }

    @Override
    public void setPreparedListener(PreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    @Override
    public void setSeekCompleteListener(InfoListener seekCompleteListener) {
        this.seekCompleteListener = seekCompleteListener;
    }

    @Override
    public void onSeekComplete(MediaPlayer player)
    {
        if (this.seekCompleteListener != null)
        {
            this.seekCompleteListener.onSeekComplete(this.producerWrapper);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        TagLogger.debug("RP-RT-Engine", this.logTag + " AudioPlayer OnPrepared");
        this.preparing = false;
        this.prepared = true;
        if (!this.simplePlayer)
        {
            // Music players seek to timeline 0, which seekTo maps into the loaded section.
            if (audioTrack.getSections().size() > 0) {
                seekTo(0);
            }
        }
        else
        {
            // Applies the position saved by prepareAsync, then resets it so a later prepare does
            // not reuse it.
            seekTo(this.pendingSeekPosition);
            this.pendingSeekPosition = 0;
        }

        // Looping is set by handleCompletion for RegularAudio tracks; a music player prepared
        // after such a completion restarts itself once instead of notifying the prepared listener.
        if (this.looping && !this.simplePlayer) {
            TagLogger.info("RP-RT-Engine", this.logTag + " Audio Player Looping audio track!");
            this.looping = false;
            this.start();
        } else if (this.preparedListener != null) {
            this.preparedListener.onPrepared(this.producerWrapper, true);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returns true only when a listener handled the error; false lets MediaPlayer go on to
        // call onCompletion.
        return (this.errorListener != null && this.errorListener.onError(this.producerWrapper, what, extra));
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        TagLogger.debug("RP-RT-Engine", this.logTag + " OnCompletion (inner) requested");
        // RegularAudio tracks are marked to loop after completion; other track types finish once.
        if (this.audioTrack.getType() == AudioTrack.AudioTrackType.RegularAudio)
        {
            handleCompletion(mp, true);
        }
        else
        {
            handleCompletion(mp, false);
        }
    }

    private void handleCompletion(MediaPlayer mp, boolean loop)
    {
        TagLogger.debug("RP-RT-Engine", this.logTag + " OnCompletion (outer) requested");
        // State is cleared before release, and any release failure is logged and ignored, so the
        // completion listener is still called.
        this.playing = false;
        this.prepared = false;
        this.looping = loop;
        try {
            if (this.mediaPlayer != null) {
                this.mediaPlayer.release();
            }
        } catch (Throwable e) {
            //ignore, but record
            TagLogger.error("RP-RT-Engine", "Failed to release media player=" + e.getMessage());
        }
        this.mediaPlayer = null;
        if (this.completionListener != null) {
            this.completionListener.onCompletion(this.producerWrapper);
        }
    }

    @Override
    public void updatePosition(long renderPosition) {

        // Acts only after the position has moved at least 100 from the last handled value, in
        // either direction, so backward jumps also count; silent players skip all of it.
        if (!this.silent && Math.abs(renderPosition - this.lastPosition) >= 100) {
            this.lastPosition = renderPosition;
            // Music players act only while playing, but simple players run even when idle because
            // they must prepare upcoming sections.
            if (this.playing || this.simplePlayer) {
                AudioTrackSection section = this.audioTrack.getAudioSectionAt(renderPosition);
                if (section == null && !this.simplePlayer) {
                    // Read before stop, since stop clears playing; this makes the simulated
                    // completion happen only once.
                    boolean shouldExecuteOnCompletion = this.playing;

                    //The stop could of been already called, do not call onCompletion !!!
                    this.stop();

                    if (shouldExecuteOnCompletion) {
                        //Simulate OnCompletion
                        handleCompletion(this.mediaPlayer, false);
                    }
                } else {
                    if (this.simplePlayer)
                    {
                        if (section == null)
                        {
                            // A simple player that was playing and has moved past its section ends
                            // its run the same way a music player does.
                            if (this.playing)
                            {
                                stop();
                                handleCompletion(this.mediaPlayer, false);
                            }
                            else
                            {
                                if (!this.preparing)
                                {
                                    // While idle in a gap, the player looks ahead to the next
                                    // boundary: at render 9600 with boundary 10000, 400 < 500, so
                                    // the next section is prepared with pendingSeekPosition 10000.
                                    int startPosition = this.audioTrack.findNextBoundary(renderPosition);
                                    AudioTrackSection nextSection = this.audioTrack.getAudioSectionAt(startPosition);
                                    if (startPosition - renderPosition < 500 && nextSection != currentSection) {
                                        releasePlayer(false /*should we abandon audio focus here*/);
                                        prepareAsync(startPosition);
                                    }
                                }
                            }
                        } else if (this.currentSection != section && !this.preparing) {
                            //Missed a section -> Prepare a new audio player
                            this.currentSection = null;
                            releasePlayer(false);
                            this.prepareAsync(renderPosition);
                        } else if (this.prepared && !this.playing) {
                            // Simple players start themselves once preparation has finished and
                            // the timeline is inside their section.
                            this.start();
                        }
                    }

                    if (section != null)
                    {
                        // The section gain scales the base volume on both channels, e.g. volume
                        // 0.8 and gain 0.5 give 0.4. setVolume is called only when the gain or
                        // base volume has moved by more than 0.05.
                        float gain = section.getGainAt((int) renderPosition);
                        if (Math.abs(this.leftVolume - gain) > 0.05f || Math.abs(this.rightVolume - this.volume) > 0.05f) {
                            this.leftVolume = gain;
                            this.rightVolume = this.volume;
                            this.setVolume(volume * gain, gain * volume);
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing when silent or without a player; the values are not stored for a later player.
     */
    public void setVolume(float leftVolume, float rightVolume) {
        if (!this.silent && this.mediaPlayer != null) {
            this.mediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }
}
