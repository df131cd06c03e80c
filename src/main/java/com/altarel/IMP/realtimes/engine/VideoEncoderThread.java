package com.altarel.IMP.realtimes.engine;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.altarel.util.TagLogger;

import java.lang.ref.WeakReference;

/**
 * A thread with its own looper that drains the video encoder.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class VideoEncoderThread implements Runnable {
    /**
     * startLock guards ready and thread start. awaitStop waits on stopLock, and finishStop
     * notifies it.
     */
    private final Object stopLock = new Object();
    private final Object startLock = new Object();
    /**
     * Volatile because run() assigns it on the encoder thread. It is null before startup and after
     * the loop exits.
     */
    private volatile EncoderHandler handler;
    private boolean running;
    private boolean ready;
    private AVEncoderCore core;
    /**
     * Counts the 2 ms sleeps in drainQueue and is logged once at stop.
     */
    private int queueWaits = 0;

    /**
     * Constructor that takes the encoder core and starts the thread
     */
    public VideoEncoderThread(AVEncoderCore audioCore) {
        // Blocks until the new thread has created its handler. Interruptions do not end that wait.
        TagLogger.debug("RP-RT-Engine", "VideoEncoder: startRecording()");
        this.core = audioCore;

        // lock start
        synchronized (startLock) {
            if (running) {
                TagLogger.warn("RP-RT-Engine", "VideoEncoder thread already running");
            } else {
                running = true;
                new Thread(this, "VideoEncoder").start();

                while (!ready)
                    try {
                        startLock.wait();
                    } catch (InterruptedException ex) {
                        /* ignored */
                    }
            }
        }
    }

    /**
     * Asks the encoder thread to stop recording
     */
    public void stopRecording() {
        TagLogger.debug("RP-RT-Engine", "Video Encoder Sending StopRecording message");
        // Queued behind any pending drain, so that drain runs before the final one in finishStop.
        handler.sendMessage(handler.obtainMessage(1));
    }

    /**
     * Queues a drain of the encoder, waiting while one is still pending
     */
    public void drainQueue() {
        EncoderHandler h;
        // exit if the encoder thread is not ready
        synchronized (startLock) {
            // Silently skips the drain before startup and after the loop has exited.
            if (!ready)
                return;
            h = handler;
        }

        // block until no drain request is pending
        while (h.hasMessages(2)) {
            try {
                queueWaits += 1;
                Thread.sleep(2, 0);
            } catch (InterruptedException e) {
                /* ignored */
            }
        }

        h.sendMessage((h.obtainMessage(2)));
    }

    /**
     * Encoder thread entry point.
     */
    @Override
    public void run() {
        // prepare thread looper
        Looper.prepare();

        // take lock to initialize handler and mark as running
        synchronized (startLock) {
            // ready becomes true only after handler is set, so the constructor never sees a null
            // handler.
            handler = new EncoderHandler(this);
            ready = true;
            startLock.notify();
        }

        // process messages until quit safely by a stop message.
        Looper.loop();
        TagLogger.debug("RP-RT-Engine", "Video Encoder thread exiting");

        // reset the state once the loop exits
        synchronized (startLock) {
            // Clearing ready makes later drainQueue calls no-ops.
            running = false;
            ready = false;
            handler = null;
        }
    }

    /**
     * Drains the video encoder
     */
    private void drainEncoder() {
        core.drainEncoder(AVEncoderCore.EncoderType.video, false);
    }

    /**
     * Last drain of the video encoder, then wakes up threads waiting for the stop
     */
    private void finishStop() {
        TagLogger.debug("RP-RT-Engine", "Video Encoder handle StopRecording");
        // drain the encoder a last time
        core.drainEncoder(AVEncoderCore.EncoderType.video, true);

        // unblock all waiting threads
        synchronized (stopLock) {
            // Wakes every awaitStop caller before the looper quits, so awaitStop can return while
            // messages already due are still being handled.
            running = false;
            TagLogger.info("RP-RT-Engine", "Total video encoder queue waits (2ms): " + queueWaits);
            TagLogger.info("RP-RT-Engine", "Stop video encoding completed");
            stopLock.notifyAll();
        }
    }

    /**
     * Waits until the encoding thread stops. With a positive delay it waits once for at most that long.
     *
     * @return true if the encoder has stopped, false when a timed wait elapsed first or on an interruption
     */
    public boolean awaitStop(long delay) {
        // Stays false, so an interrupted wait returns false. For example, awaitStop(500) returns
        // true if the stop happens within about 500 ms, while awaitStop(0) waits until the stop.
        boolean error = false;

        synchronized (stopLock) {
            while (running)
                try {
                    if (delay > 0) {
                        stopLock.wait(delay);

                        if (running) {
                            TagLogger.warn("RP-RT-Engine", "Video Encoder Waiting for stop elapsed allowed acceptable period");
                        }
                        return !running;
                    } else {
                        stopLock.wait();
                    }
                } catch (InterruptedException ex) {
                    TagLogger.warn("RP-RT-Engine", "Video Encoder Waiting for stop interrupted!");
                    return error;
                }
            // Reached when already stopped on entry, or after an untimed wait.
            return true;
        }
    }

    /**
     * Handler for the encoder thread
     */
    private static class EncoderHandler extends Handler {
        /**
         * Weak, so pending messages do not keep the encoder thread object reachable.
         */
        private WeakReference<VideoEncoderThread> encoderRef;

        public EncoderHandler(VideoEncoderThread encoder) {
            encoderRef = new WeakReference<>(encoder);
        }

        /**
         * Handles messages sent to the encoder thread.
         */
        @Override
        public void handleMessage(Message what) {
            // get message ID
            int message = what.what;

            VideoEncoderThread encoderThread = encoderRef.get();

            // safe check
            if (encoderThread == null) {
                TagLogger.warn("RP-RT-Engine", "Video Encoder Handler.handleMessage: encoder is null");
                return;
            }

            // execute message content
            switch (message) {
                case 1:
                    encoderThread.finishStop();
                    // Drain requests that are already due still run. Anything sent after this
                    // point is not delivered.
                    Looper.myLooper().quitSafely();
                    break;
                case 2:
                    encoderThread.drainEncoder();
                    break;
                default:
                    throw new RuntimeException("Unhandled msg what=" + message);
            }
        }
    }
}
