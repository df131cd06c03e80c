package com.altarel.IMP.realtimes.engine;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Looper;

import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.compositor.TransitionTrack;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.gles.EglCore;
import com.altarel.IMP.realtimes.gles.EglVisualSurface;
import com.altarel.IMP.realtimes.gles.EglWindowSurface;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.TagLogger;

/**
 * A thread with its own looper that runs the OpenGL ES composition.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class CompositionThread extends Thread {
    /**
     * Guards compositionRunning; awaitStarted, awaitQuit and shutdown all read it under this lock.
     */
    private final Object compositionLock = new Object();
    /**
     * Guards surfaceReady, which awaitSurfaceCreated waits on.
     */
    private final Object surfaceLock = new Object();
    /**
     * Volatile because run() assigns it on the composition thread and other threads read it
     * through getHandler. It is null until run() has created it, so call awaitStarted before
     * getHandler.
     */
    private volatile CompositionHandler handler;
    private boolean compositionRunning = false;
    private boolean compositionStopped = false;
    private boolean surfaceReady = false;
    private final HelixVideoTranscoder.Profile profile;
    private final TransitionTrack compositor;
    private EglWindowSurface windowSurface;
    private EglVisualSurface visualSurface;
    private VideoEncoderThread videoEncoder;
    private boolean hasEncoder;
    private int width;
    private int height;
    private boolean releaseEgl;
    private EglVisualSurface.ViewportListener renderer;

    /**
     * Constructor that takes the encoder
     */
    public CompositionThread(EglWindowSurface eglSurface, VideoEncoderThread encoder, int width, int height, HelixVideoTranscoder.Profile profile, TransitionTrack compositor) {
        // Encoder variant: renderer stays null and run() passes videoEncoder to the
        // EglVisualSurface.
        hasEncoder = true;
        windowSurface = eglSurface;
        videoEncoder = encoder;
        this.width = width;
        this.height = height;
        this.compositor = compositor;
        this.profile = profile;
        releaseEgl = true;
    }

    /**
     * Constructor no Encoder
     */
    public CompositionThread(EglWindowSurface eglSurface, EglVisualSurface.ViewportListener listener, int width, int height, HelixVideoTranscoder.Profile profile, TransitionTrack compositor) {
        // Preview variant: videoEncoder stays null and hasEncoder selects the listener constructor
        // in run().
        hasEncoder = false;
        windowSurface = eglSurface;
        this.width = width;
        this.height = height;
        this.compositor = compositor;
        this.profile = profile;
        releaseEgl = true;
        this.renderer = listener;
    }

    /**
     * Composition thread entry point.
     */
    @Override
    public void run() {
        try {
            // Must come before the CompositionHandler is created, because the Handler binds to
            // this thread's looper.
            Looper.prepare();

            // Init Egl
            if (hasEncoder)
                visualSurface = new EglVisualSurface(windowSurface, videoEncoder, width, height, compositor, profile);
            else
                visualSurface = new EglVisualSurface(windowSurface, width, height, compositor, profile, renderer);

            // Create a handler for this thread.
            handler = new CompositionHandler(this);

            // mark the thread as completely running
            synchronized (compositionLock) {
                // Set only after handler is assigned, so a caller released by awaitStarted sees a
                // non-null getHandler() unless run() failed before this point.
                compositionRunning = true;
                compositionLock.notify();
            }

            // process messages until quit safely by a shut down message.
            Looper.loop();
            // Looper.loop returns only after shutdown() has called quitSafely on this looper.
            TagLogger.debug("RP-RT-Engine", "Composition thread looper quit");

            // if we get here next, we quit safely
            visualSurface.release();

            // The context is detached from the surface before the window and core are released
            // below.
            if (windowSurface != null && windowSurface.getCore() != null)
                windowSurface.getCore().makeNothingCurrent();
            else
                TagLogger.error("RP-RT-Engine", "Warning! Did not succeed to make current surface not current!");

            // True from both constructors. setReleaseEgl(false) leaves the window surface and its
            // EglCore alive for the caller.
            if (releaseEgl) {
                TagLogger.debug("RP-RT-Engine", "Starting to release EGL resources...");

                // A failure here is only logged, and the core below is still released.
                try {
                    windowSurface.setSwapInterval(false);
                    EglCore.checkEglError("MakeDisplayCurrent");
                    windowSurface.releaseWindow();
                    EglCore.checkEglError("DisplaySurfaceRelease");
                } catch (Exception ex) {
                    TagLogger.warn("RP-RT-Engine", "Failed to make OutputSurface current when releasing");
                }

                windowSurface.getCore().release();

                TagLogger.debug("RP-RT-Engine", "EGL resources released...");
            }
        } catch (Throwable th) {
            TagLogger.error("RP-RT-Engine", "Error in CompositionThread Main Method!");
            th.printStackTrace();
        } finally {
            // mark the thread as completely shut down
            synchronized (compositionLock) {
                compositionRunning = false;
                compositionStopped = true;
                compositionLock.notifyAll();
            }
        }
    }

    public void setReleaseEgl(boolean release) {
        releaseEgl = release;
    }

    /**
     * Wait for the composition thread to reach it's started state.
     */
    public void awaitStarted() {
        // Waits with no timeout, and an interruption does not end the wait.
        synchronized (compositionLock) {
            while (!compositionRunning && !compositionStopped)
                try {
                    compositionLock.wait();
                } catch (InterruptedException ex) { /* */ }
        }
    }

    /**
     * Waits for this thread to quit, giving up after about 2.5 seconds.
     */
    public  void awaitQuit() {
        // Polls every 50 ms and gives up once more than 2500 ms have passed, even if the thread is
        // still running. Math.abs makes a backward wall-clock jump also count toward the limit.
        long start = System.currentTimeMillis();

        while (true) {
            // Wait for the thread to stop running.
            synchronized (compositionLock) {
                if (!compositionRunning)
                    return;
            }

            TagLogger.debug("RP-RT-Engine", "Waiting for compositionThread to quit...");

            try {
                Thread.sleep(50);

                if (Math.abs(System.currentTimeMillis() - start) > 2500) {
                    TagLogger.error("RP-RT-Engine", "Error while waiting for compositionThread to quit!");
                    return;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Commands composition thread to shut down immediately
     */
    protected void shutdown() {
        // Does nothing if run() has not reached the running state or has already finished.
        synchronized (compositionLock) {
            if (!compositionRunning)
                return;
        }

        TagLogger.debug("RP-RT-Engine", "Composition thread shutdown");
        // Runs from handleMessage, so myLooper() is this thread's looper. quitSafely still
        // delivers messages that are already due, then run() continues past Looper.loop().
        Looper.myLooper().quitSafely();
    }

    /**
     * Returns the handler used to send messages to the composition thread.
     */
    public CompositionHandler getHandler() {
        return handler;
    }

    /**
     * Notify the composition thread that the surface has been created.
     */
    public void onSurfaceCreated() {
        TagLogger.debug("RP-RT-Engine", "Composition Thread -> surfaceCreated");
        // Runs on the composition thread through message 0. The textures exist before surfaceReady
        // is set, so awaitSurfaceCreated returns only after they are created.
        visualSurface.createSurfaceTextures();

        // mark the surface as ready inside the composition thread context
        synchronized (surfaceLock) {
            // surfaceReady is never reset, so later waits return at once.
            surfaceReady = true;
            surfaceLock.notify();
        }
    }

    /**
     * Wait for the surface to be created inside the composition thread
     */
    public void awaitSurfaceCreated() {
        synchronized (surfaceLock) {
            // Wait for the thread to reach the onSurfaceCreated() mark
            while (!surfaceReady)
                try {
                    surfaceLock.wait();
                } catch (InterruptedException ex) { /* */ }
        }
    }

    /**
     * Notify the composition thread that the surface has changed!
     */
    protected void onSurfaceChanged(int newWidth, int newHeight) {
        // Only logs. The new size is not applied.
        TagLogger.debug("RP-RT-Engine", "Composition Thread -> surfaceChanged " + newWidth + "x" + newHeight);
    }

    public EglVisualSurface getVisualSurface() {
        return visualSurface;
    }

    protected void bindWindowSurface() {
        visualSurface.saveFrame(windowSurface);
    }

    protected void applySectionUpdate(SectionUpdate sectionUpdate) {
        visualSurface.setFrameInfo(sectionUpdate);
    }

    protected void setPlaying(int flag) {
        // A non-zero flag means playing.
        visualSurface.redrawFrames(flag != 0, false);
    }

    protected void applySeek(SeekRequest request) {
        request.producer.onOutputConsumed(request.position);
    }

    protected void extractPhoto(PhotoExtractor grabber) {
        // instanceLock is shared with the engine, so these texture operations never overlap
        // with GL work done under that lock.
        synchronized (CompositionEngine.instanceLock) {
            windowSurface.setSwapInterval(false);
            grabber.uploadTexture();
        }
    }

    protected void extractFrame(int textureId) {
        synchronized (CompositionEngine.instanceLock) {
            windowSurface.setSwapInterval(false);
            PhotoExtractor.unloadTexture(textureId);
        }
    }

    protected void applyTrackSections(SectionUpdate sectionUpdate) {
        visualSurface.dropFrames(sectionUpdate.timestamp, sectionUpdate.keyFrameOnly, sectionUpdate.accurate, sectionUpdate.startSection, sectionUpdate.endSection);
    }

    protected void stopEncoder(CompositionEncoder compositionEncoder) {
        compositionEncoder.prepareWatermark();
    }

    public void setFilter(RealTimesFilter filter) {
        visualSurface.applyFilter(filter);
    }

    public void setTransition(RealTimesTransition transition) {
        visualSurface.applyTransition(transition);
    }

    public void setOverlay(Object overlay) {
        visualSurface.saveFrame(overlay);
    }

    /** this set of Objects are used to pass complex data structs to the message handler using message.obj */

    public static class SectionUpdate {
        /**
         * Immutable carrier passed in Message.obj for messages 2 and 13.
         */
        public final VisualTrackSection startSection;
        public final VisualTrackSection endSection;
        public final long timestamp;
        public final boolean keyFrameOnly;
        public final boolean accurate;

        public SectionUpdate(long timestamp, boolean keyFrameOnly, boolean accurate, VisualTrackSection start, VisualTrackSection end) {
            this.timestamp = timestamp;
            this.keyFrameOnly = keyFrameOnly;
            this.accurate = accurate;
            this.startSection = start;
            this.endSection = end;
        }
    }

    /**
     * Carrier for message 10. The seek runs on the composition thread.
     */
    public static class SeekRequest {
        public final MediaSource producer;
        public final long position;

        public SeekRequest(MediaSource source, long position) {
            producer = source;
            this.position = position;
        }
    }
}
