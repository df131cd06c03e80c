/*
 * Exports a composition to a file by rendering it as fast as decoding allows, not in real time.
 * prepare opens the background audio, builds an audio/video encoder core that writes the output
 * file, wraps the encoder's input surface in an EGL window surface, starts a composition thread
 * that draws into it, and then sets up the extractors on a separate thread. The encoding loop
 * steps a microsecond output clock by 33000 per frame, and moves on only when every source has
 * delivered a frame for that time. Failures reach the error listener as -3001 (prepare), -3002
 * (loop) or -3003 (release), and releaseAsync tears everything down and restores the previously
 * claimed engine.
 */
package com.altarel.IMP.realtimes.engine;

import android.app.Activity;
import android.os.PowerManager;

import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.gles.EglCore;
import com.altarel.IMP.realtimes.gles.EglWindowSurface;
import com.altarel.IMP.realtimes.gles.MpRenderer;
import com.altarel.util.TagLogger;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The encoding loop reads and clears the inherited readiness flags and frame times only while
 * holding frameLock.
 */
public class CompositionEncoder extends CompositionEngine {
    private EglCore eglCore;
    private EglWindowSurface eglSurface;
    private VideoEncoderThread videoRecorder;
    private AudioEncoder audioRecorder;
    private AVEncoderCore encoderCore;
    private File outputFile;
    /**
     * Wall-clock milliseconds of the last step that did not have to wait; encodeStep throws if
     * this falls more than 2500 ms behind.
     */
    private long lastProgressTime;

    /**
     * This is the wrapper passed to the listener callbacks
     */
    private MediaProducerWrapper producerWrapper = new MediaProducerWrapper(this);
    private PowerManager.WakeLock wakeLock;
    /**
     * Timeline position in milliseconds after which the thumbnail request is queued, taken from
     * the first right-track section.
     */
    private int midpointTime;
    private boolean thumbnailWritten;
    private File thumbnailFile;

    /**
     * Only stores its arguments; surfaces, encoders and extractors are created later in prepare,
     * and exporting tells the base engine this instance encodes rather than plays.
     */
    public CompositionEncoder(File outputFile01, File thumbnail, EglCore eglCore01, Composition c, Activity a) {
        super(c, a);
        outputFile = outputFile01;
        thumbnailFile = thumbnail;
        exporting = true;
        this.eglCore = eglCore01;
    }

    @Override
    public void prepare() {
        try {

            TagLogger.debug("RP-RT-Engine", "RTEncoder Async preparation started...");

            // Paired with restorePreviousEngine in the release thread's finally block.
            claimEngine();

            long time = System.currentTimeMillis();
            // Polls every 50 ms while an earlier release is still running; once more than 5000 ms
            // have passed it reports -3001 and returns without preparing. An interrupt is ignored
            // and polling continues.
            while (releasingResources) {
                TagLogger.warn("RP-RT-Engine", "RTEncoder Delaying async preparation until previous release completes...");
                try {
                    Thread.sleep(50);
                    if (Math.abs(System.currentTimeMillis()-time)>5000) {
                        TagLogger.error("RP-RT-Engine", "Error while preparing encoder: previous release wait timeout");
                        if (this.errorListener != null)
                            errorListener.onError(this.producerWrapper, -3001, -1);
                        return;
                    }
                } catch (InterruptedException e) {}
            }

            wakeLock = this.createWakeLock();
            // Must run before encoding starts, because encodeStep compares currentTime against
            // this value on every frame.
            midpointTime = computeMidpoint();
            thumbnailWritten = false;

            this.audioExtractor = new AudioExtractor(this, this.backgroundAudioTrack);
            try {
                // The background audio is opened from position zero so its sample rate and channel
                // count can size the audio encoder.
                this.audioExtractor.openSource(0L, this.activity);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            int audioSampleRate = this.audioExtractor.getSampleRate();
            int audioChannelCount = this.audioExtractor.getChannelCount();

            TagLogger.debug("RP-RT-Engine", "Determined input audio sample rate: " + audioSampleRate);

            // Creates eglSurface, audioRecorder and videoRecorder, which the following lines rely
            // on being non-null.
            startRecording(this.eglCore, audioSampleRate, audioChannelCount);

            setWindowSurface(this.eglSurface);

            // Decoded audio samples are handed directly to the audio encoder instead of a playback
            // sink.
            this.audioExtractor.setSampleListener(this.audioRecorder);

            videoRecorder.drainQueue();

            // This check runs only after the encoders exist; the exception is caught below and
            // reported as -3001.
            if (backgroundAudioTrack.getType() == AudioTrack.AudioTrackType.RecordingNarration)
                throw new RuntimeException("Encoder does not support Audio Recording!");

            audioRecorder.requestStartAudio();

            windowSurface.setSwapInterval(false);

            renderer = new MpRenderer(this.videoFilter, RealTimesTransition.BLEND);
            renderer.initPrograms();

            // The composition thread renders at the surface's queried size and passes frames to
            // the video encoder thread.
            this.mediaPipeline = new CompositionThread(this.windowSurface, this.videoRecorder, this.windowSurface.queryWidth(), this.windowSurface.queryHeight(), encodingProfile, this.overlayTrack);
            this.mediaPipeline.setName("Composition Thread");
            this.mediaPipeline.start();
            // Blocks until the thread has started, so its visual surface can be fetched and given
            // the renderer.
            this.mediaPipeline.awaitStarted();
            this.surface = this.mediaPipeline.getVisualSurface();
            this.surface.setRenderer(renderer);
            // Detaches the EGL context from this thread; an EGL context can be current on only one
            // thread at a time, and the composition thread draws on it.
            this.windowSurface.getCore().makeNothingCurrent();

        } catch (Throwable e) {
            TagLogger.warn("RP-RT-Engine", "Error while preparing RTEncoder ", e);
            if (this.errorListener != null) {
                this.errorListener.onError(this.producerWrapper, -3001, -1);
            }
            return;
        }


        // Extractor setup runs off the calling thread; its errors are reported with the current
        // timeline position rather than -1.
        new Thread("CompositionEncoder prepare") {
            @Override
            public void run() {
                try {
                    CompositionEncoder.this.setupExtractors();
                } catch (Throwable e) {
                    TagLogger.warn("RP-RT-Engine", "Error occured preparing RTEncoder ", e);
                    if (CompositionEncoder.this.errorListener != null) {
                        CompositionEncoder.this.errorListener.onError(CompositionEncoder.this.producerWrapper, -3001, (int) CompositionEncoder.this.currentTime);
                    }
                }
            }
        }.start();

    }

    /**
     * Configures encoder and muxer state, and prepares the input Surface.
     */
    private void startRecording(EglCore eglCore01, int audioSampleRate, int totalInputAudioChannels) {
        TagLogger.debug("RP-RT-Engine", "RTEncoder starting to record");
        try {

            // Output width, height and bitrate all come from the encoding profile, while audio
            // rate and channels come from the source so no resampling is needed at this point.
            final int bitRate = this.encodingProfile.getBitrate();

            int outWidth = this.encodingProfile.getWidth();
            int outHeight = this.encodingProfile.getHeight();

            this.encoderCore = new AVEncoderCore(outWidth, outHeight, bitRate, 30, 128000, audioSampleRate, totalInputAudioChannels, outputFile);

        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
        // Frames drawn into this EGL surface become the video encoder's input.
        eglSurface = new EglWindowSurface(eglCore01, encoderCore.getInputSurface(), true,true);

        // Both recorders share the same encoder core, which writes the combined file.
        this.audioRecorder = new AudioEncoder(this.encoderCore);
        this.videoRecorder = new VideoEncoderThread(this.encoderCore);
    }

    /**
     * Stop the current video
     */
    public void prepareWatermark() {
        // Stops video first, then audio, waiting up to 2000 ms for each; nulling each recorder
        // makes a repeated call do nothing. The completion and playback-stopped callbacks fire
        // only when an audio recorder was still present.
        if (videoRecorder != null) {

            TagLogger.debug("RP-RT-Engine", "RTEncoder stopping recorder, VideoEncoder=" + videoRecorder);
            videoRecorder.stopRecording();

            TagLogger.debug("RP-RT-Engine", "waiting for video recorder to stop...");
            videoRecorder.awaitStop(2000);

            videoRecorder = null;
        }
        if (audioRecorder != null) {

            TagLogger.debug("RP-RT-Engine", "RTEncoder stopping recorder, AudioEncoder=" + audioRecorder);
            audioRecorder.requestStopRecording();

            TagLogger.debug("RP-RT-Engine", "waiting for audio recorder to stop...");
            audioRecorder.awaitStop(2000);

            if (this.frameListener != null)
                this.frameListener.onCompletion(new MediaProducerWrapper(this));

            if (this.stateListener != null) {
                this.stateListener.onPlaybackStopped(true);
            }
            audioRecorder = null;
        }
    }

    /**
     * Returns the start of the first right-track section plus half its length, for example a
     * section starting at 2000 with duration 5000 gives 4500. An empty section list throws here,
     * which prepare reports as -3001.
     */
    private int computeMidpoint() {
        List<TrackSection> visualTrackSections = rightVisualTrack.getSections();

        VisualTrackSection s = (VisualTrackSection) visualTrackSections.get(0);
        int mid = 0;

        if (s != null) {
            mid = s.getTargetStart();

            mid += s.getDuration() / 2;
        }
        return mid;
    }

    /**
     * Exceptions thrown by the loop, including the stall check in encodeStep, end the loop and are
     * reported as -3002 with the position reached.
     */
    protected void startEncodingThread() {

        // Run the encoding loop on its own thread
        new Thread("Encoder Loop") {
            @Override
            public void run() {
                try {
                    CompositionEncoder.this.runEncodingLoop();
                } catch (Throwable e) {
                    TagLogger.warn("RP-RT-Engine", "Error occured in RTEncoder loop: ", e);
                    if (CompositionEncoder.this.errorListener != null)
                        CompositionEncoder.this.errorListener.onError(CompositionEncoder.this.producerWrapper, -3002, (int) CompositionEncoder.this.currentTime);
                }
            }
        }.start();
    }

    /**
     * Counts 4 ms waits, logged when encoding ends.
     */
    private int loopWaits = 0;
    /**
     * Wall-clock start of the first step, used only for timing logs.
     */
    long startTime2;
    boolean mustWait;
    boolean released = false;

    /**
     * Each step either advances one frame, holds for resync, or sleeps 4 ms; the loop ends when
     * running turns false.
     */
    private void runEncodingLoop() {
        while (this.running) {
            encodeStep();
        }

        TagLogger.info("RP-RT-Engine", "RTEncoder loop finished");
    }
    boolean started = false;
    private boolean resyncPending = false;

    /**
     * lastOutputTime is the target output timestamp in microseconds and currentTime the same
     * position in milliseconds; both stay at -1 until every source has its first frame ready.
     */
    private void encodeStep() {

        // Initialisation happens on the first step of the loop thread rather than in prepare.
        if (!started) {
            currentTime = -1;
            lastOutputTime = -1;
            startTime2 = System.currentTimeMillis();
            started = true;
        }

        // Finishes once the timeline passes the composition duration; stop is called only while
        // still running.
        if (currentTime > duration) {
            if (running) {
                this.stop();
            }
            TagLogger.info("RP-RT-Engine", "Main encoding loop ending. Total loop waits (4ms):" + loopWaits);
            TagLogger.info("RP-RT-Engine", "Encoding took: " + (System.currentTimeMillis() - startTime2) + "ms for " + duration + "ms composition.");
            return;
        } else if (!running || this.playbackClock == null)
            return;

        // if this is just the beginning, fetch the initial frame from each source
        if (this.currentTime == -1L) {

            boolean leftFilled = this.leftVisualTrack.getSectionAt(0) != null;
            boolean rightFilled = this.rightVisualTrack.getSectionAt(0) != null;
            boolean audioFilled = this.backgroundAudioTrack.getSectionAt(0) != null;

            // Start requires each readiness flag to equal whether its track has a section at zero,
            // so an empty track must also report not ready.
            if (leftFilled == this.leftOutputReady && rightFilled == this.rightOutputReady && audioFilled == this.audioOutputReady) {
                TagLogger.info("RP-RT-Engine", "RTEncoder All decoders ready after: " + (System.currentTimeMillis() - startTime2) + "ms from start.");
                lastOutputTime = 0;
                currentTime = 0;
                lastProgressTime = System.currentTimeMillis();
                if (this.stateListener != null)
                    this.stateListener.onPlaybackStarted(false);
            }
        }

        // Still waiting for the initial frames, so no output time is valid yet.
        if (lastOutputTime < 0)
            return;


        // send progress updates when more than 500 ms of timeline have passed
        if (!this.paused && this.currentTime - this.startTime > 500) {
            // Progress is measured in timeline time, not wall time: with startTime at 0, the
            // update fires at currentTime 501 and the next after 1002.
            this.startTime = this.currentTime;
            if (this.stateListener != null) {
                this.stateListener.onPlaybackProgressUpdate(this.currentTime, this.duration);
            }
        }

        this.mustWait = false;

        // Every source is told the target time before readiness is checked, so a section change at
        // this time is detected in the same step.
        this.leftExtractor.updateTimestamp(lastOutputTime, false);
        this.rightExtractor.updateTimestamp(lastOutputTime, false);
        this.audioExtractor.setTimeUs(lastOutputTime);

        synchronized (this.frameLock) {
            // While a resync is pending the video sources are not waited on, only audio.
            if (!resyncPending) {
                if (this.leftExtractor.isRunning() && this.leftExtractor.hasSectionChanged() && !this.leftOutputReady) {
                    this.mustWait = true;
                }
                if (this.rightExtractor.isRunning() && this.rightExtractor.hasSectionChanged() && !this.rightOutputReady)
                    this.mustWait = true;
                if (!this.leftExtractor.isRunning() && this.leftExtractor.hasSectionChanged()) {
                    this.mustWait = true;
                }
                if (!this.rightExtractor.isRunning() && this.rightExtractor.hasSectionChanged())
                    this.mustWait = true;
            }

            // Waits for audio that is playing but has not produced a sample, or that has a source
            // at this position but has not started yet.
            if (this.audioExtractor.isPlaying() && !this.audioOutputReady)
                this.mustWait = true;

            if (!this.audioExtractor.isPlaying() && this.audioExtractor.hasSourceAtPosition())
                this.mustWait = true;
        }



        // Watchdog: if no step has advanced for more than 2500 ms of wall time, the loop is
        // aborted.
        if (Math.abs(lastProgressTime - System.currentTimeMillis())>2500)
            throw new RuntimeException("Encoder loop not progressing!");

        if (this.mustWait) {
            loopWaits++;
            try {
                // A short sleep lets decoder threads deliver frames without busy-spinning.
                Thread.sleep(4); // <-- force thread to yield
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            lastProgressTime = System.currentTimeMillis();
            boolean leftShow = false;
            boolean rightShow = false;
            boolean leftCanDrop = false;
            boolean rightCanDrop = false;
            boolean audioShow = false;
            // check whether each source has a frame within the output window, or one that is too old
            synchronized (this.frameLock) {

                if (!resyncPending) {
                    // A frame within 33333 us of the target is shown: at a target of 66000, a
                    // frame at 90000 differs by 24000 and is shown.
                    if (this.leftNewFrame && this.leftOutputReady && Math.abs(this.leftFrameTime - this.lastOutputTime) <= 33333L) {
                        leftShow = true;
                        this.leftOutputReady = false;
                    } else if (this.leftOutputReady && (this.leftFrameTime < this.lastOutputTime || !this.leftNewFrame)) {
                        leftCanDrop = true;
                        this.leftOutputReady = false;
                        TagLogger.warn("RP-RT-Engine", "RTEncoder WARNING! Jitter too high on LEFT! IntoPlay=" + this.currentTime + " Value=" + Math.abs(this.leftFrameTime - this.lastOutputTime) + " Media=" + this.leftSection.getMediaType());
                    } else if (this.leftOutputReady && !this.leftExtractor.isRunning()) {
                        leftCanDrop = true;
                        this.leftOutputReady = false;
                    }
                    // The right source follows the same three cases as the left.
                    if (this.rightNewFrame && this.rightOutputReady && Math.abs(this.rightFrameTime - this.lastOutputTime) <= 33333L) {
                        rightShow = true;
                        this.rightOutputReady = false;
                    } else if (this.rightOutputReady && (this.rightFrameTime < this.lastOutputTime || !this.rightNewFrame)) {
                        TagLogger.warn("RP-RT-Engine", "RTEncoder WARNING! Jitter too high on RIGHT! IntoPlay=" + this.currentTime + " Value=" + Math.abs(this.rightFrameTime - this.lastOutputTime) + " Media=" + this.rightSection.getMediaType());
                        rightCanDrop = true;
                        this.rightOutputReady = false;
                    } else if (this.rightOutputReady && !this.rightExtractor.isRunning()) {
                        rightCanDrop = true;
                        this.rightOutputReady = false;
                    }
                }
                // Cleared here so a resync holds the timeline for one step only unless audio is
                // late again.
                resyncPending = false;
                if (this.audioOutputReady && Math.abs(this.audioFrameTime - this.lastOutputTime) <= 33333L) {
                    audioShow = true;
                    this.audioOutputReady = false;
                } else if (this.audioOutputReady && this.audioFrameTime < this.lastOutputTime) {
                    audioShow = true;
                    this.audioOutputReady = false;
                    resyncPending = true;
                }
            }

            //indicate to any playback clocks that we'll have to drop a frame
            if (leftCanDrop && this.leftNewFrame || rightCanDrop && this.rightNewFrame) {
                if (leftCanDrop || rightCanDrop)
                    playbackClock.queueSectionUpdateDeferred(currentTime, leftCanDrop, rightCanDrop, leftSection, rightSection);
                if (leftCanDrop) {
                    playbackClock.queueSeek(this.leftExtractor, lastOutputTime + 33000L);
                }
                if (rightCanDrop) {
                    playbackClock.queueSeek(this.rightExtractor, lastOutputTime + 33000L);
                }
            }

            //indicate to any playback clocks that we'll have to show a frame
            if (leftShow || rightShow) {
                // The section update is queued at currentTime so the clock shows the accepted
                // frames at this position.
                playbackClock.queueSectionUpdate(this.currentTime, leftShow, rightShow, this.leftSection, this.rightSection);
            }

            if (leftShow) {
                playbackClock.queueSeek(this.leftExtractor, lastOutputTime + 33000L);
            }

            if (rightShow) {
                playbackClock.queueSeek(this.rightExtractor, lastOutputTime + 33000L);
            }


            // Each consumed source is asked for its next sample one output step ahead.
            if (audioShow) {
                playbackClock.queueSeek(this.audioExtractor, lastOutputTime + 33000L);
            }

            // write the thumbnail once, after the midpoint of the first section has passed
            if (!thumbnailWritten && currentTime > midpointTime && thumbnailFile != null) {
                // Queued at most once; the path is passed to the clock as text.
                playbackClock.queueOverlayText(thumbnailFile.toString());
                thumbnailWritten = true;
            }

            // if no frame was dropped, move to the next one, otherwise stay on current frame and try a sync again
            if (!(leftCanDrop || rightCanDrop) && !resyncPending) // can move to next frame
            {
                // 33000 us per step; currentTime below becomes the millisecond value, e.g. 99000
                // gives 99.
                lastOutputTime += 33000L;
            } else { // frame was not shown, can't move on
                // On a drop, photo sections have their photo clock reset so they produce a frame
                // for the same target again.
                if (!resyncPending && (leftCanDrop || rightCanDrop)) {
                    if ((leftCanDrop || rightCanDrop) && this.leftSection != null && this.leftSection.getMediaType() == VisualTrackSection.MediaType.photo) {
                        this.leftExtractor.resetPhotoClock();
                    }
                    if ((leftCanDrop || rightCanDrop) && this.rightSection != null && this.rightSection.getMediaType() == VisualTrackSection.MediaType.photo) {
                        this.rightExtractor.resetPhotoClock();
                    }
                    TagLogger.info("RP-RT-Engine", "RTEncoder not moving forward with timeline as frame was dropped. Trying to catch up on sync");
                }
            }

            this.currentTime = lastOutputTime / 1000;
        }
    }

    @Override
    public void stop() {
        // Stopping the composition is how the loop is brought to an end; stop is also called by
        // encodeStep when the duration is passed.
        this.stopComposition();
    }

    @Override
    public void releaseAsync() {

        // Set before the thread starts so a concurrent prepare waits for this release.
        releasingResources = true;

        new Thread("EncoderReleaseThread") {
            @Override
            public void run() {
                try {
                    // Stops first if still running, then releases the wake lock and audio codec
                    // before the encoder surface in release.
                    if (CompositionEncoder.this.running) {
                        CompositionEncoder.this.stopComposition();
                    }
                    CompositionEncoder.this.releaseResources(CompositionEncoder.this.wakeLock);
                    if (CompositionEncoder.this.audioExtractor != null) {
                        CompositionEncoder.this.audioExtractor.releaseCodec();
                    }
                    CompositionEncoder.this.release();
                    TagLogger.debug("RP-RT-Engine", "RTEncoder Release completed");
                } catch (Throwable e) {
                    TagLogger.error("RP-RT-Engine", "Error occured releasing RTEncoder " + e.getMessage());
                    e.printStackTrace();
                    if (CompositionEncoder.this.errorListener != null) {
                        CompositionEncoder.this.errorListener.onError(CompositionEncoder.this.producerWrapper, -3003, (int) CompositionEncoder.this.currentTime);
                    }
                } finally {
                    // Runs even after a failure, so the previously active engine is always
                    // restored.
                    restorePreviousEngine();
                }
            }
        }.start();


    }

    @Override
    public void seek(int positionInMillis) {
        // An export always runs from start to end; any seek request fails immediately.
        throw new RuntimeException("Seeking is not supported on CompositionEncoder!");
    }

    @Override
    public void onSeekComplete(MediaProducerWrapper mediaWrapper) {

    }

    /**
     * We override this to release encoder specific resources
     */
    @Override
    public void release() {
        // The encoder input surface is released before the base class frees the shared engine
        // resources; nulling encoderCore makes a second call skip this step.
        if (this.encoderCore != null) {
            this.encoderCore.releaseInputSurface();
            this.encoderCore = null;
        }

        super.release();


    }


}
