/*
 * Turns calls from other threads into numbered Messages for the composition thread's looper, and
 * handleMessage maps each number back to the matching CompositionThread method. Each queue method
 * picks a code and packs its data into obj or arg1. Because the handler is built inside
 * CompositionThread.run, messages are handled one at a time, in send order, on that thread.
 * queueShutdown waits briefly for most pending kinds of work before it sends code 3.
 */
package com.altarel.IMP.realtimes.engine;

import android.os.Handler;
import android.os.Message;

import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.util.TagLogger;

import java.lang.ref.WeakReference;

/**
 * Handler that queues work on the composition thread.
 */
public class CompositionHandler extends Handler {
    /**
     * Weak, so a queued message does not keep the thread object alive; once it is collected,
     * handleMessage drops messages with a warning.
     */
    private WeakReference<CompositionThread> owner;

    public CompositionHandler(CompositionThread oowner) {
        owner = new WeakReference<>(oowner);
    }

    public void queueSectionUpdate(long timestamp, boolean kfo, boolean accurate, VisualTrackSection start, VisualTrackSection end) {
        sendMessage(obtainMessage(2, new CompositionThread.SectionUpdate(timestamp, kfo, accurate, start, end)));
    }

    /**
     * Code 13 differs from code 2: the thread unpacks the fields into visualSurface.dropFrames
     * instead of passing the whole update to setFrameInfo.
     */
    public void queueSectionUpdateDeferred(long timestamp, boolean kfo, boolean accurate, VisualTrackSection start, VisualTrackSection end) {
        sendMessage(obtainMessage(13, new CompositionThread.SectionUpdate(timestamp, kfo, accurate, start, end)));
    }

    /**
     * CompositionThread.setPlaying treats any nonzero arg1 as playing and passes that to
     * redrawFrames.
     */
    public void queuePlaybackState(boolean isPlaying) {
        // the handler reads the flag from arg1
        sendMessage(obtainMessage(17, (isPlaying ? 1 : 0), 0));
    }

    public void queueSurfaceCreated() {
        sendMessage(obtainMessage(0));
    }

    public void queueSeek(MediaSource producer, long position) {
        sendMessage(obtainMessage(10, new CompositionThread.SeekRequest(producer, position)));
    }

    public void queuePhotoExtract(PhotoExtractor grabber) {
        sendMessage(obtainMessage(12, grabber));
    }

    /**
     * The texture id travels in arg1, so no object is allocated; the thread unloads it while
     * holding CompositionEngine.instanceLock.
     */
    public void queueFrameExtract(int texId) {
        sendMessage(obtainMessage(16, texId, 0));
    }

    public void queueWindowBind() {
        sendMessage(obtainMessage(7));
    }

    public void queueEncoderStop(CompositionEncoder encoder) {
        sendMessage(obtainMessage(15, encoder));
    }

    public void queueFilter(RealTimesFilter filter) {
        sendMessage(obtainMessage(18, filter));
    }

    public void queueTransition(RealTimesTransition transition) {
        sendMessage(obtainMessage(20, transition));
    }

    /**
     * Shares code 19 with queueOverlay, and both hand obj to visualSurface.saveFrame, so a String
     * takes the same path as any other overlay object.
     */
    public void queueOverlayText(String overText) {
        sendMessage(obtainMessage(19, overText));
    }

    public void queueOverlay(Object overlay) {
        sendMessage(obtainMessage(19, overlay));
    }

    /**
     * Polls every 50 ms while any of codes 7, 2, 13, 17, 19, 18, 12 or 16 is still queued, so that
     * this work runs before shutdown.
     */
    public void queueShutdown() {
        long start = System.currentTimeMillis();

        while (hasMessages(7)
                || hasMessages(2)
                || hasMessages(13)
                || hasMessages(17)
                || hasMessages(19)
                || hasMessages(18)
                || hasMessages(12)
                || hasMessages(16)) {

            TagLogger.debug("RP-RT-Engine", "Waiting to send compositionThread shutdown...");

            try {
                Thread.sleep(50);

                // After more than 2500 ms it stops waiting and sends message 3 anyway.
                if (Math.abs(System.currentTimeMillis() - start) > 2500) {
                    TagLogger.error("RP-RT-Engine", "Error while waiting for compositionThread shutdown request!");
                    break;
                }
            } catch (InterruptedException e) {
                // An interrupt skips the timeout check for that pass, and the loop keeps polling.
                e.printStackTrace();
            }
        }

        // Code 3 makes the thread call shutdown, which quits its looper safely, so messages
        // already queued still run first; run() then releases the EGL surfaces.
        sendMessage(obtainMessage(3));
    }

    /**
     * Dispatches queued messages to the composition thread.
     */
    @Override
    public void handleMessage(Message what) {
        // get message ID
        int message = what.what;
        CompositionThread composition = owner.get();

        // safe check
        if (composition == null) {
            TagLogger.warn("RP-RT-Engine", "RenderHandler.handleMessage: weak ref is null");
            return;
        }

        // execute message content
        try {
            // Code 1 has no queue method here; it carries width and height in arg1 and arg2, and
            // the thread only logs them.
            switch (message) {
                case 0:
                    composition.onSurfaceCreated();
                    break;
                case 1:
                    composition.onSurfaceChanged(what.arg1, what.arg2);
                    break;
                case 3:
                    composition.shutdown();
                    break;
                case 2:
                    composition.applySectionUpdate((CompositionThread.SectionUpdate) what.obj);
                    break;
                case 13:
                    composition.applyTrackSections((CompositionThread.SectionUpdate) what.obj);
                    break;
                case 7:
                    composition.bindWindowSurface();
                    break;
                case 17:
                    composition.setPlaying(what.arg1);
                    break;
                case 10:
                    composition.applySeek((CompositionThread.SeekRequest) what.obj);
                    break;
                case 12:
                    composition.extractPhoto((PhotoExtractor) what.obj);
                    break;
                case 16:
                    composition.extractFrame(what.arg1);
                    break;
                case 15:
                    composition.stopEncoder((CompositionEncoder) what.obj);
                    break;
                case 18:
                    composition.setFilter((RealTimesFilter) what.obj);
                    break;
                case 20:
                    composition.setTransition((RealTimesTransition) what.obj);
                    break;
                case 19:
                    composition.setOverlay(what.obj);
                    break;
                default:
                    // This exception is caught just below, so an unknown code ends as a log line
                    // rather than a crash.
                    throw new RuntimeException("unknown message " + message);
            }
        } catch (Throwable th) {
            // Any failure, from a bad cast of obj to an error inside the called method, is logged
            // by code only and swallowed, so the looper keeps processing later messages.
            TagLogger.error("RP-RT-Engine", "Error while processing compositionThread message: " + message);
        }
    }
}
