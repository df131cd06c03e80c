/*
 * Drives real-time playback of a composition on screen, keeping video frames and audio players on
 * one clock. prepareAsync builds the audio players (or a narration recorder), the renderer and the
 * composition thread on the caller's thread, then sets up the extractors on a background thread.
 * syncPlayback is then called repeatedly with a target time. It turns that time into a playback
 * position, decides which decoded left and right frames to release or drop, and starts a sync
 * thread that pushes the position to the extractors and audio players. Seeks run on their own
 * thread and finish only when every producer has called onSeekComplete. releaseAsync tears
 * everything down on a release thread.
 */
package com.altarel.IMP.realtimes.engine;

import android.app.Activity;
import android.os.PowerManager;

import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.gles.EglVisualSurface;
import com.altarel.IMP.realtimes.gles.EglWindowSurface;
import com.altarel.IMP.realtimes.gles.MpRenderer;
import com.altarel.util.TagLogger;

/**
 * Low level engine used for real time video stream generation
 */
public class CompositionPlayer
        extends CompositionEngine
        implements EglVisualSurface.ViewportListener {
    /**
     * Guards seekInProgress and pendingSeekCount across seek, the seek thread's error path,
     * onSeekComplete and the completion runnable that runs on the UI thread.
     */
    private final Object seekLock = new Object();
    /**
     * Held while frames are dropped from the surface textures.
     */
    public static final Object playerLock = new Object();
    /**
     * Only the most recent prepare and seek threads are tracked; starting a new one interrupts and
     * forgets the previous one.
     */
    private Thread prepareThread;
    private Thread seekThread;
    /**
     * Number of producers that still have to report onSeekComplete for the current seek;
     * seekInternal sets it and onSeekComplete counts it down.
     */
    private volatile int pendingSeekCount;
    private PowerManager.WakeLock wakeLock;
    /**
     * True when a caller-supplied wake lock was already held at prepare time; releaseInternal then
     * passes null to releaseResources so the caller's lock stays held.
     */
    private boolean wakeLockHeld;
    /**
     * Stays -1 until both decoders are ready; after that it is the target-time value that maps to
     * playback position zero. The sync thread keeps looping while it is non-negative.
     */
    protected volatile long playbackStartTime = -1L;
    /**
     * Passed as the source in error and completion callbacks; release sets it to null, so later
     * callbacks receive null.
     */
    private MediaProducerWrapper producerWrapper = new MediaProducerWrapper(this);
    /**
     * Created once here and started from syncPlayback when playback first begins, because a Java
     * thread can be started only once.
     */
    private Thread syncThread;

    /**
     * Constructor
     *
     * @param windowSurface Surface to display the video stream on
     * @param composition   Content used for playback
     * @param activity      Parent activity
     */
    public CompositionPlayer(EglWindowSurface windowSurface, Composition composition, Activity activity) {
        super(windowSurface, composition, activity);
        exporting = false;

        // Every 5 ms, if currentTime has changed while running, pushes lastOutputTime
        // (microseconds) to both extractors and currentTime (milliseconds) to each audio player,
        // so audio follows the video clock.
        syncThread = new Thread("CP - SyncThread") {
            private long lastSyncedTime = -1L;

            @Override
            public void run() {
                try {
                    // The loop ends only when playbackStartTime turns negative or
                    // backgroundAudioPlayer is cleared, which release does.
                    while (playbackStartTime >= 0 && backgroundAudioPlayer != null) {
                        if (currentTime != lastSyncedTime && running) {
                            leftExtractor.updateTimestamp(lastOutputTime, false);
                            rightExtractor.updateTimestamp(lastOutputTime, false);
                            backgroundAudioPlayer.updatePosition(currentTime);
                            if (audioPlayerLeft != null) {
                                audioPlayerLeft.updatePosition(currentTime);
                            }
                            if (audioPlayerRight != null) {
                                audioPlayerRight.updatePosition(currentTime);
                            }
                            lastSyncedTime = currentTime;
                        }
                        try {
                            // An interrupt during the sleep is swallowed and the loop re-checks
                            // its condition, so interrupting alone does not end the thread.
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                        }
                    }
                } catch (Throwable t) {
                    // Any failure ends the thread and is reported as -2004 with the current
                    // position in milliseconds.
                    TagLogger.warn("RP-RT-Engine", "Error occured in player sync thread: ", t);
                    t.printStackTrace();
                    if (errorListener != null) {
                        errorListener.onError(producerWrapper, -2004, (int) currentTime);
                    }
                }
            }
        };
    }

    @Override
    public void seek(final int position) {
        synchronized (seekLock) {
            // Only one seek runs at a time; a request made before all completions of the previous
            // seek arrive is dropped with a warning, not queued.
            if (seekInProgress || pendingSeekCount > 0) {
                TagLogger.warn("RP-RT-Engine", "RTPlayer Trying to seek while seek still in progress!");
                return;
            }
            seekInProgress = true;
            try {
                if (seekThread != null) {
                    seekThread.interrupt();
                    seekThread = null;
                }
            } catch (Exception e) {
            }
        }
        // seekInternal runs off the calling thread because it sleeps for 160 ms and issues seeks
        // to every producer.
        seekThread = new Thread("CP - VideoPlayerSeek") {
            @Override
            public void run() {
                try {
                    seekInternal(position);
                } catch (Throwable t) {
                    TagLogger.warn("RP-RT-Engine", "Error occured during sync: ", t);
                    t.printStackTrace();
                    // The failure path resets the seek state so that a failed seek does not block
                    // all later seeks.
                    synchronized (seekLock) {
                        seekInProgress = false;
                        pendingSeekCount = 0;
                    }
                    if (errorListener != null) {
                        errorListener.onError(producerWrapper, -2004, (int) currentTime);
                    }
                }
            }
        };
        seekThread.start();
    }

    private void seekInternal(long position) {
        TagLogger.info("RP-RT-Engine", "RTPlayer Seeking to " + position);

        // Only a video section with a decoded frame waiting needs that frame discarded; the drop
        // is queued on the playback clock so it runs on the clock's side.
        boolean dropLeftSection = leftOutputReady && leftSection.isVideo();
        boolean dropRightSection = rightOutputReady && rightSection.isVideo();

        if (dropLeftSection || dropRightSection) {
            TagLogger.debug("RP-RT-Engine", "RTPlayer Dropping frames sections: Left=" + leftSection + " Right=" + rightSection);
            playbackClock.queueSectionUpdateDeferred(lastOutputTime / 1000, dropLeftSection, dropRightSection, leftSection, rightSection);
        }
        // Clears the ready flags and frame times so no frame decoded before the seek is shown.
        // currentTime is in milliseconds and lastOutputTime in microseconds: position 2500 gives
        // 2,500,000.
        rightOutputReady = false;
        leftOutputReady = false;
        audioFrameTime = -1L;
        leftFrameTime = -1L;
        currentTime = position;
        lastOutputTime = position * 1000;
        lastLeftTimestamp = position * 1000;

        // Playback is paused before the producers seek; the wake lock is released with it.
        if (isRunning()) {
            pause();
        }

        try {
            Thread.sleep(160);
        } catch (InterruptedException e) {
        }

        // The time fields are written again after the 160 ms wait, overwriting any value
        // syncPlayback produced while the pause was taking effect.
        currentTime = position;
        lastOutputTime = (position) * 1000;
        // With startTime at -1, the 50 ms check in syncPlayback passes on its next run for any
        // position of 50 or more, because |50 - (-1)| = 51.
        startTime = -1L; // make sure progress gets updated

        surface.invalidateCache((int) position);

        if (!exporting) {
            // 3 producers to seek on for normal playback, plus each pass-through audio player
            pendingSeekCount = 3;
            // The count is set before any seekTo is issued, so a callback that arrives early
            // cannot bring it to zero while other seeks are still out. With both pass-through
            // players present it is 5: the background player, two extractors and two players.
            if (audioPlayerLeft != null) {
                ++pendingSeekCount;
            }
            if (audioPlayerRight != null) {
                ++pendingSeekCount;
            }
            backgroundAudioPlayer.seekTo((int) position);
            if (audioPlayerLeft != null) {
                audioPlayerLeft.seekTo((int) position);
            }
            if (audioPlayerRight != null) {
                audioPlayerRight.seekTo((int) position);
            }
        } else { // 2 items to seek on for export
            // Export has no audio players, so only the two extractors below report completion.
            pendingSeekCount = 2;
        }

        // The extractors are seeked in both modes and account for two of the pending completions.
        leftExtractor.seek((int) position);
        rightExtractor.seek((int) position);
    }

    @Override
    public void onSeekComplete(MediaProducerWrapper mediaPlayer) {
        synchronized (seekLock) {
            // A completion that arrives when no seek is in progress is ignored, so it cannot push
            // the count below zero or finish a later seek early.
            if (!seekInProgress) {
                TagLogger.warn("RP-RT-Engine", "RTPlayer Ignoring seek complete from producer "
                        + mediaPlayer.getType() + " as seek is not in progress");
                return;
            }
            --pendingSeekCount;

            TagLogger.debug("RP-RT-Engine", "RTPlayer Received seek complete from producer " + mediaPlayer.getType()
                    + " seeks waiting to complete: " + pendingSeekCount);
            // The completion runnable is posted even without a completion listener, so
            // seekInProgress is always cleared.
            if (pendingSeekCount <= 0) {
                TagLogger.info("RP-RT-Engine", "RTPlayer Seeking complete");
                // The last completion hops to the UI thread. There the listeners get the final
                // position and the seek state is cleared under the same lock.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        synchronized (seekLock) {
                            try {
                                if (stateListener != null) {
                                    stateListener.onPlaybackProgressUpdate(currentTime, duration);
                                }
                                if (completionListener != null) {
                                    completionListener.onSeekComplete(producerWrapper);
                                }
                                seekInProgress = false;
                                pendingSeekCount = 0;
                            } catch (Throwable t) {
                                TagLogger.warn("RP-RT-Engine", "Error occured completing sync ", t);
                                if (errorListener != null) {
                                    errorListener.onError(producerWrapper, -2005, (int) currentTime);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void prepare() {
        // With no wake lock supplied, prepareAsync creates its own, marked as not held.
        prepareAsync(null);
    }

    /**
     * Audio players, renderer and composition thread are set up on the calling thread; only
     * setupExtractors runs on a background thread, which is not started after an earlier failure.
     */
    public void prepareAsync(PowerManager.WakeLock lock) {

        try {
            TagLogger.debug("RP-RT-Engine", "RTPlayer Async preparation started...");
            // Claims the engine, then polls every 50 ms for an earlier releaseAsync to finish.
            // After 5 seconds, about 100 polls, it reports -2001 and returns without preparing
            // anything.
            claimEngine();
            long ts = System.currentTimeMillis();
            while (releasingResources) {
                TagLogger.warn("RP-RT-Engine", "RTPlayer Delaying async preparation until previous release completes...");
                try {
                    Thread.sleep(50);
                    if (Math.abs(System.currentTimeMillis() - ts) > 1000 * 5) { // 5 secs max wait
                        TagLogger.error("RP-RT-Engine", "Error while preparing encoder: previous release wait timeout");
                        if (errorListener != null) {
                            errorListener.onError(producerWrapper, -2001, -1L);
                        }
                        return;
                    }
                } catch (InterruptedException e) {
                }
            }

            // Save/obtain wake lock for playback
            if (lock != null) {
                // A caller's lock is reused; its held state decides whether releaseInternal lets
                // releaseResources touch it.
                wakeLock = lock;
                wakeLockHeld = lock.isHeld();
            } else {
                wakeLock = createWakeLock();
                wakeLockHeld = false;
            }

            //Create background audiotrack player and register listener for events
            if (backgroundAudioTrack.getType() != AudioTrack.AudioTrackType.RecordingNarration) {
                backgroundAudioPlayer = new AudioPlayer(this.backgroundAudioTrack, activity, AudioPlayer.AudioPlayerType.StoryMusicPlayer, 1.0f);
                // A pass-through player is built only for a track with at least one section; each
                // one adds to pendingSeekCount in seekInternal.
                if (audioTrackLeft != null && audioTrackLeft.getSections().size() > 0) {
                    audioPlayerLeft = new AudioPlayer(audioTrackLeft, activity, AudioPlayer.AudioPlayerType.StoryPassThroughPlayer, 1.0f);
                    audioPlayerLeft.setPreparedListener(this);
                    audioPlayerLeft.setCompletionListener(this);
                    audioPlayerLeft.setSeekCompleteListener(this);
                    audioPlayerLeft.setErrorListener(this);
                    audioPlayerLeft.prepare();
                }
                if (audioTrackRight != null && audioTrackRight.getSections().size() > 0) {
                    audioPlayerRight = new AudioPlayer(audioTrackRight, activity, AudioPlayer.AudioPlayerType.StoryPassThroughPlayer, 1.0f);
                    audioPlayerRight.setPreparedListener(this);
                    audioPlayerRight.setCompletionListener(this);
                    audioPlayerRight.setSeekCompleteListener(this);
                    audioPlayerRight.setErrorListener(this);
                    audioPlayerRight.prepare();
                }
            } else {
                // Create audio recorder wrapper
                backgroundAudioPlayer = new AudioNarrationRecorder(backgroundAudioTrack);
            }
            // This player reports back to this object for prepared, completion, seek-complete and
            // error events, like the pass-through players.
            backgroundAudioPlayer.setPreparedListener(this);
            backgroundAudioPlayer.setCompletionListener(this);
            backgroundAudioPlayer.setSeekCompleteListener(this);
            backgroundAudioPlayer.setErrorListener(this);
            backgroundAudioPlayer.prepare();

            windowSurface.setSwapInterval(false);

            // initialize visual effects
            renderer = new MpRenderer(videoFilter, RealTimesTransition.BLEND);
            renderer.initPrograms();

            // Start the composition thread
            mediaPipeline = new CompositionThread(windowSurface,
                    this,
                    windowSurface.queryWidth(),
                    windowSurface.queryHeight(),
                    encodingProfile,
                    overlayTrack);
            mediaPipeline.setName("Composition Thread");
            mediaPipeline.start();
            // Blocks until the composition thread has started, so its visual surface can be read
            // right after.
            mediaPipeline.awaitStarted();

            // Get surface from rendering pipeline
            surface = mediaPipeline.getVisualSurface();

            // Set renderer
            surface.setRenderer(renderer);

            //Unmake current
            windowSurface.getCore().makeNothingCurrent();

        } catch (Throwable t) {
            // Any failure above is reported as -2001 and returns before the extractor thread is
            // created.
            TagLogger.error("RP-RT-Engine", "Error while preparing RTPlayer " + t.getMessage());
            t.printStackTrace();
            if (errorListener != null) {
                errorListener.onError(producerWrapper, -2001, -1L);
            }
            return;
        }

        try {
            // A prepare thread still running from an earlier call is interrupted and replaced.
            if (prepareThread != null) {
                prepareThread.interrupt();
                prepareThread = null;
            }
        } catch (Exception e) {
        }
        prepareThread = new Thread(" CP - CompositionPlayer prepare") {
            public void run() {
                try {
                    // Extractor setup runs in the background; its failures are reported as -2001
                    // with the current position.
                    setupExtractors();
                } catch (Throwable t) {
                    TagLogger.warn("RP-RT-Engine", "Error occured in RTPlayer preparation: ", t);
                    t.printStackTrace();
                    if (errorListener != null) {
                        errorListener.onError(producerWrapper, -2001, (int) currentTime);
                    }
                }
            }
        };
        prepareThread.start();
    }

    /**
     * Synchronizes output to target time, updating media timeline appropriately
     */
    public void syncPlayback(long targetTime) {
        try {
            // Dividing by 1000 puts targetTime on the same scale as lastOutputTime, which the
            // 33000 jitter bound treats as microseconds.
            targetTime /= 1000;

            // Record the pause position once
            if (paused && lastLeftTimestamp == -1L && !stopRequested) {
                lastLeftTimestamp = lastOutputTime;
                TagLogger.info("RP-RT-Engine", "RTPlayer Pausing at " + (lastLeftTimestamp / 1000));
                // notify that playback paused
                if (stateListener != null && !seekInProgress) {
                    // Not reported while seeking, because seekInternal pauses as part of the seek.
                    stateListener.onPlaybackPaused();
                }
            }

            if (running) {
                // Resume from the recorded pause position
                if (!paused && lastLeftTimestamp != -1L) {
                    TagLogger.info("RP-RT-Engine", "RTPlayer Resuming at " + (lastLeftTimestamp / 1000));
                    if (stateListener != null && !audioOnly) {
                        stateListener.onPlaybackStarted(true);
                    }
                    playbackStartTime = targetTime - lastLeftTimestamp;
                    lastLeftTimestamp = -1L;

                    // Frames decoded before or during the pause are dropped on resume, so display
                    // restarts from fresh frames.
                    boolean leftSectionDecoded = leftOutputReady && leftSection != null && leftSection.isVideo();
                    boolean rightSectionDecoded = rightOutputReady && rightSection != null && rightSection.isVideo();
                    if (leftSectionDecoded || rightSectionDecoded) {
                        playbackClock.queueSectionUpdateDeferred(lastOutputTime / 1000, leftSectionDecoded, rightSectionDecoded, leftSection, rightSection);
                    }
                }

                if (playbackClock != null) {
                    if (playbackStartTime == -1L) {
                        // Initial start time is set once both decoders are ready
                        boolean leftReady = leftVisualTrack.getSectionAt(0L) != null;
                        boolean rightReady = rightVisualTrack.getSectionAt(0L) != null;
                        if (mediaPrepared && leftReady == leftOutputReady && rightReady == rightOutputReady) {
                            TagLogger.info("RP-RT-Engine", "RTPlayer Both decoders ready at: " + targetTime);
                            playbackStartTime = targetTime;

                            // notify that playback started
                            if (stateListener != null) {
                                stateListener.onPlaybackStarted(false);
                            }

                            // Start keeping the audio players in sync
                            syncThread.start();
                        }
                    }

                    if (playbackStartTime >= 0) {
                        // Update internal state for progress tracking
                        lastOutputTime = targetTime - playbackStartTime;
                        currentTime = lastOutputTime / 1000;

                        if (!paused) {
                            // Internal progress moves only in steps of more than 50 ms, and
                            // listeners get a progress update only after more than 500 ms;
                            // seekTime serves here as the last reported position.
                            if (Math.abs(currentTime - startTime) > 50) {
                                startTime = currentTime;

                                // avoid flooding external statelisteners
                                if (stateListener != null) {
                                    if (Math.abs(currentTime - seekTime) > 500) {
                                        seekTime = currentTime;
                                        stateListener.onPlaybackProgressUpdate(currentTime, duration);
                                    }
                                    if (backgroundAudioPlayer instanceof AudioNarrationRecorder) {
                                        stateListener.onRecordingProgressUpdate(((AudioNarrationRecorder) backgroundAudioPlayer).getMaxAmplitude());
                                    }
                                }
                            }
                        }

                        // Past the duration: restores the load listener as clock listener, reports
                        // completion, sends a final progress equal to the duration, and stops.
                        if (currentTime > duration) {
                            if (loadListener != null) {
                                setClockListener(loadListener);
                            }
                            if (frameListener != null) {
                                frameListener.onCompletion(new MediaProducerWrapper(this));
                            }
                            // notify of finish
                            if (stateListener != null) {
                                stateListener.onPlaybackProgressUpdate(duration, duration);
                                stateListener.onPlaybackStopped(true);
                            }
                            if (running) {
                                stop();
                            }
                        } else {
                            boolean leftFrameRelease = false;
                            boolean rightFrameRelease = false;
                            boolean leftFrameDropped = false;
                            boolean rightFrameDropped = false;

                            // A ready frame is taken once it is due or within one frame (33 ms) of the
                            // output time. It is released unless it is more than 34 ms off or not fresh,
                            // in which case it counts as lost.
                            long diff;
                            // A ready frame is taken when it is due or within 33 ms. Output is
                            // 1,000,000: a frame at 1,020,000 (diff 20,000) is released if fresh;
                            // one at 1,040,000 waits; one at 950,000 (diff -50,000) is taken but
                            // counted lost. In audioOnly mode a taken frame is never counted lost.
                            synchronized (frameLock) {
                                diff = leftFrameTime - lastOutputTime;
                                if (leftOutputReady && (leftFrameTime <= lastOutputTime || Math.abs(diff) <= 33000)) {
                                    leftOutputReady = false;
                                    leftFrameRelease = true;
                                    if (!audioOnly && (Math.abs(diff) > 34000
                                            || !leftNewFrame)) {
                                        TagLogger.warn("RP-RT-Engine", "Jitter too high on LEFT! IntoPlay=" + currentTime
                                                + " Value=" + diff + " Media=" + leftSection.getMediaType()
                                                + " FrameFresh=" + leftNewFrame);
                                        framesLost++;
                                        leftFrameDropped = true;
                                        leftFrameRelease = false;
                                    }
                                } else {
                                    leftFrameRelease = false;
                                }
                            }
                            synchronized (frameLock) {
                                diff = rightFrameTime - lastOutputTime;
                                if (rightOutputReady && (rightFrameTime <= lastOutputTime || Math.abs(diff) <= 33000)) {
                                    rightOutputReady = false;
                                    rightFrameRelease = true;
                                    if (!audioOnly && (Math.abs(diff) > 34000
                                            || !rightNewFrame)) {
                                        TagLogger.warn("RP-RT-Engine", "Jitter too high on RIGHT! IntoPlay=" + currentTime
                                                + " Value=" + diff + " Media=" + rightSection.getMediaType()
                                                + " FrameFresh=" + rightNewFrame);
                                        rightFrameDropped = true;
                                        framesLost++;
                                        rightFrameRelease = false;
                                    }
                                } else {
                                    rightFrameRelease = false;
                                }
                            }

                            // Fresh frames that were dropped are discarded on the clock, and their
                            // extractor is asked to seek 16 ms past the current output time so
                            // decoding catches up.
                            if ((leftFrameDropped && leftNewFrame) || (rightFrameDropped && rightNewFrame)) {
                                if (leftFrameDropped || rightFrameDropped) {
                                    playbackClock.queueSectionUpdateDeferred(lastOutputTime / 1000, leftFrameDropped && leftNewFrame,
                                            rightFrameDropped && rightNewFrame,
                                            leftSection,
                                            rightSection);
                                }

                                if (leftFrameDropped) {
                                    playbackClock.queueSeek(leftExtractor, lastOutputTime + 16000);
                                }
                                if (rightFrameDropped) {
                                    playbackClock.queueSeek(rightExtractor, lastOutputTime + 16000);
                                }
                            }

                            if (leftFrameRelease || rightFrameRelease) {
                                // Released frames go to the playback clock for display at the
                                // current position in milliseconds.
                                playbackClock.queueSectionUpdate(lastOutputTime / 1000,
                                        leftFrameRelease,
                                        rightFrameRelease,
                                        leftSection,
                                        rightSection);

                                // Apply a pending seek time
                                if (audioOnly && pendingSeekTime != -1L) {
                                    lastOutputTime = pendingSeekTime;
                                    currentTime = lastOutputTime / 1000;
                                    pendingSeekTime = -1L; // reset

                                }

                                // After a release, each released side's extractor is queued to
                                // seek 16,000 µs ahead, as for dropped frames.
                                if (leftFrameRelease) {
                                    playbackClock.queueSeek(leftExtractor, lastOutputTime + 16000);
                                }
                                if (rightFrameRelease) {
                                    playbackClock.queueSeek(rightExtractor, lastOutputTime + 16000);
                                }

                                // audioOnly shows a single frame: once one frame is released the
                                // flag is cleared and playback pauses.
                                if (audioOnly) {
                                    audioOnly = false;
                                    TagLogger.debug("RP-RT-Engine", "Pausing due to one frame playback at " + lastOutputTime
                                            + " left=" + leftFrameTime + " right=" + rightFrameTime);
                                    pause();
                                }
                            }
                        }
                    }
                } // if (playbackClock != null)
            } // if (running)
        } catch (Throwable t) {
            // Errors are logged and swallowed, so the next call of the loop runs normally.
            TagLogger.error("RP-RealTimes", "Exception in CompositionPlayer loop: " + t.getMessage());
        }
    }

    public void setFilter(RealTimesFilter filter) {
        TagLogger.info("RP-RT-Engine", "RTPlayer Setting new filter: " + filter);
        // The filter is queued on the playback clock rather than applied here; while paused, a
        // playback-state entry of false is queued behind it.
        playbackClock.queueFilter(filter);
        if (paused) {
            playbackClock.queuePlaybackState(false);
        }
    }

    public void setTransition(RealTimesTransition transition) {
        TagLogger.info("RP-RT-Engine", "RTPlayer Setting new transition: " + transition);
        // Handled the same way as setFilter, through the playback clock's queue.
        playbackClock.queueTransition(transition);
        if (paused) {
            playbackClock.queuePlaybackState(false);
        }
    }

    /*
     * Inherited from CompositionEngine
     */
    @Override
    public void stop() {
        stopComposition();
    }

    /*
     * Inherited from CompositionEngine
     */
    @Override
    protected void stopComposition() {
        super.stopComposition();
    }

    @Override
    public void pause() {
        // The wake lock is released before pausing and acquired before starting, so it is held
        // only during playback.
        releaseWakeLock(wakeLock);
        super.pause();
    }

    @Override
    public void start() {
        acquireWakeLock(wakeLock);
        super.start();
    }

    /**
     * Release the engine
     */
    @Override
    public void releaseAsync() {
        // The flag is set before the thread starts, so a prepareAsync called in the meantime waits
        // for this release.
        releasingResources = true;
        releaseThread = new ReleaseThread(this);
        releaseThread.start();
    }

    /*
     * Inherited from CompositionEngine
     */
    @Override
    public void release() {
        // By this point releaseInternal has already called releaseAll on the audio players; this
        // drops the remaining references and clears the pipeline objects.
        super.release();

        if (backgroundAudioPlayer != null) {
            backgroundAudioPlayer.releaseReferences();
            backgroundAudioPlayer = null;
        }
        if (audioPlayerLeft != null) {
            audioPlayerLeft.releaseReferences();
            audioPlayerLeft = null;
        }
        if (audioPlayerRight != null) {
            audioPlayerRight.releaseReferences();
            audioPlayerRight = null;
        }
        mediaPipeline = null;
        surface = null;
        playbackClock = null;
        producerWrapper = null;
        wakeLock = null;
    }

    /**
     * Saves the recorded narration
     */
    public void prepareWatermark() {
        // Only valid in narration recording mode; any other background player throws.
        if (backgroundAudioPlayer instanceof AudioNarrationRecorder) {
            AudioNarrationRecorder recorder = (AudioNarrationRecorder) backgroundAudioPlayer;
            recorder.saveNarration();
        } else {
            throw new RuntimeException("Invoking save() while player is not in recording mode");
        }
    }

    public void flushPending() {
        // Hands the load listener back to the clock, as syncPlayback does when playback passes the
        // duration.
        if (loadListener != null) {
            setClockListener(loadListener);
        }
    }

    @Override
    public void onViewportReady(EglVisualSurface.Viewport viewport) {
        if (stateListener != null) {
            // Forwards the viewport size once the visual surface has computed it.
            stateListener.onPlaybackSizeUpdate(viewport.viewportWidth, viewport.viewportHeight);
        }
    }

    private static class ReleaseThread extends Thread {

        CompositionPlayer r;

        public ReleaseThread(CompositionPlayer player) {
            super("CP - PlayerReleaseThread");
            this.r = player;
        }

        public void run() {
            // Exceptions from the release are swallowed here; releaseInternal reports its own
            // errors through the error listener.
            try {
                r.releaseInternal();
            } catch (Exception e) {
            }
            r = null;
        }
    }

    /**
     * Thread releasing the engine asynchronously
     */
    private ReleaseThread releaseThread;

    private void releaseInternal() {
        try {

            // Sets the start time to 0 and interrupts the sync thread; the sync loop still runs
            // until release clears backgroundAudioPlayer.
            playbackStartTime = 0;
            syncThread.interrupt();
            syncThread = null;

            // Composition is stopped only when it is running or paused.
            if (running || paused) {
                stopComposition();
            }

            // keep the invoking object's wake lock locked until done
            if (wakeLockHeld) {
                releaseResources(null);
            } else {
                releaseResources(wakeLock);
            }

            // Each audio player is released in full here; release later only drops the references.
            if (backgroundAudioPlayer != null) {
                backgroundAudioPlayer.releaseAll();
            }
            if (audioPlayerLeft != null) {
                audioPlayerLeft.releaseAll();
            }
            if (audioPlayerRight != null) {
                audioPlayerRight.releaseAll();
            }

            // Send stop receiver event
            if (stateListener != null) {
                // Listeners are told playback stopped with false, as opposed to the true sent at
                // normal completion.
                stateListener.onPlaybackStopped(false);
            }

            try {
                if (seekThread != null) {
                    seekThread.interrupt();
                    seekThread = null;
                }
            } catch (Exception e) {
            }
            try {
                if (prepareThread != null) {
                    prepareThread.interrupt();
                    prepareThread = null;
                }
            } catch (Exception e) {
            }
            // release runs last, after every thread and player has been shut down.
            release();
        } catch (Throwable t) {
            TagLogger.warn("RP-RT-Engine", "Error occured in RTPlayer release: ", t);
            t.printStackTrace();
            if (errorListener != null) {
                errorListener.onError(producerWrapper, -2003, (int) currentTime);
            }
        } finally {
            // Runs even after a failed release, to match the claimEngine call in prepareAsync.
            restorePreviousEngine();
        }

        try {
            // The finished release thread is dropped so a later releaseAsync starts with no
            // leftover thread.
            if (releaseThread != null) {
                releaseThread.interrupt();
                releaseThread = null;
            }
        } catch (Exception e) {
        }
    }
}
