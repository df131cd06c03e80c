/*
 * Runs audio encoding on its own Looper thread and feeds chunks to an AVEncoderCore. The
 * constructor starts the thread and blocks until run() has created the EncoderHandler. Callers
 * then post start, frame, stop-audio and stop-recording messages, which the handler forwards to
 * the private handle methods on the encoder thread. readyLock guards encoderReady and the
 * publishing of the handler, while stopLock lets awaitStop block until handleStopRecording clears
 * running. The expected order is requestStartAudio, repeated queueAudioFrame calls,
 * requestStopAudio or requestStopRecording, then awaitStop.
 */
package com.altarel.IMP.realtimes.engine;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.altarel.util.TagLogger;

import java.lang.ref.WeakReference;

/**
 * Encodes audio chunks through an {@link AVEncoderCore} on a dedicated thread. Provides a Handler for
 * sending requests to the encoder thread.
 */
@TargetApi(18)
public class AudioEncoder implements Runnable {

    private AVEncoderCore encoderCore;
    /**
     * Volatile because run() writes it on the encoder thread, while the request methods read it
     * from caller threads without taking a lock.
     */
    private volatile EncoderHandler handler;
    private final Object readyLock = new Object(); // encapsulates encoderReady flag and handler creation
    private final Object stopLock = new Object(); // signaled on stop
    private boolean encoderReady;           // guarded by readyLock
    /**
     * Set in the constructor, cleared by handleStopRecording under stopLock and again by run()
     * after the loop ends; awaitStop reads it under stopLock.
     */
    private boolean running;
    /**
     * Touched only on the encoder thread; it keeps handleStopRecording from sending end-of-stream
     * a second time after handleStopAudio has already run.
     */
    private boolean stopRequested;
    /**
     * Counts the 2 ms sleeps taken in queueAudioFrame; it is logged when recording stops.
     */
    private int queueWaitCount = 0;

    /**
     * Starts the encoder thread and waits until it is ready.
     */
    public AudioEncoder(AVEncoderCore encoderCore) {
        TagLogger.debug(TAG, "AudioEncoder: startRecording()");
        this.encoderCore = encoderCore;

        synchronized (readyLock) {
            if (running) {
                TagLogger.warn(TAG, "AudioEncoder thread already running");
                return;
            }
            running = true;
            stopRequested = false;
            new Thread(this, "AudioEncoder").start();
            // Loops rather than waiting once, because wait can return spuriously; run() sets
            // encoderReady before notifying. Interrupts are swallowed, so the constructor still
            // returns only once the handler exists.
            while (!encoderReady) {
                try {
                    readyLock.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }
    }

    /**
     * Tell the encoder to stop the audio encoding.
     */
    public void requestStopAudio() {
        TagLogger.debug(TAG, "AudioEnc Sending StopAudio message");
        handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_STOP_AUDIO));
    }

    /**
     * Tell the encoder to stop recording and quit the encoder thread.
     * <p>
     * This is non-blocking; the request is handled on the encoder thread.
     */
    public void requestStopRecording() {
        TagLogger.debug(TAG, "AudioEnc Sending StopRecording message");
        handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_STOP_RECORDING));
    }

    public void requestStartAudio() {
        synchronized (readyLock) {
            if (!encoderReady) {
                TagLogger.warn(TAG, "Trying to start audio while encoder not ready.");
                return;
            }
        }

        // The start message carries no chunk, and the handler maps it to handleAudioFrame(null),
        // which drains the encoder.
        handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_START_AUDIO));
    }

    /**
     * May block the calling thread while an earlier frame is still queued.
     */
    public void queueAudioFrame(byte[] data, long timestamp, float volume) {
        EncoderHandler h;
        synchronized (readyLock) {
            if (!encoderReady) {
                TagLogger.warn(TAG, "Trying to start audio while encoder not ready.");
                return;
            }
            // Copies the handler under the lock, so the local stays usable even if run() nulls the
            // field after the loop exits.
            h = handler;
        }

        // Avoid queue overflow
        while (h.hasMessages(EncoderHandler.MSG_AUDIO_FRAME)) {
            try {
                queueWaitCount++;
                Thread.sleep(2, 0);
            } catch (InterruptedException ignore) {}
        }

        // AudioChunk keeps the caller's array itself, so the caller must not overwrite data until
        // the frame has been encoded.
        h.sendMessage(
                h.obtainMessage(EncoderHandler.MSG_AUDIO_FRAME, new AudioChunk(data, timestamp, volume)));
    }

    @Override
    public void run() {
        // Establish a Looper for this thread, and define a Handler for it.
        Looper.prepare();

        // The handler is built after Looper.prepare on this thread, so it binds to this thread's
        // looper; notify then releases the waiting constructor.
        synchronized (readyLock) {
            handler = new EncoderHandler(this);
            encoderReady = true;
            readyLock.notify();
        }

        // Returns only after MSG_STOP_RECORDING calls quitSafely.
        Looper.loop();
        TagLogger.debug(TAG, "AudioEncoder thread exiting");

        synchronized (readyLock) {
            // After this, requestStartAudio and queueAudioFrame log a warning and return without
            // posting.
            encoderReady = running = false;
            handler = null;
        }
    }

    public class AudioChunk {
        public final byte[] data;
        public final long timestamp;
        public final float volume;

        public AudioChunk(byte[] data, long timestamp, float volume) {
            this.data = data;
            this.timestamp = timestamp;
            this.volume = volume;
        }
    }

    /**
     * Holds the encoder weakly; if it has been collected, messages are dropped with a warning.
     */
    private static class EncoderHandler extends Handler {
        public static final int MSG_STOP_AUDIO = 5;
        public static final int MSG_AUDIO_FRAME = 3;
        public static final int MSG_START_AUDIO = 4;
        public static final int MSG_STOP_RECORDING = 1;
        private WeakReference<AudioEncoder> encoderRef;

        /**
         * Constructor. Instantiate object in the encoder thread.
         *
         * @param rt - encoder the messages are forwarded to
         */
        public EncoderHandler(AudioEncoder rt) {
            encoderRef = new WeakReference<AudioEncoder>(rt);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object obj = msg.obj;

            AudioEncoder audioEnc = encoderRef.get();
            if (audioEnc == null) {
                TagLogger.warn(TAG, "AudioEnc EncoderHandler.handleMessage: encoder is null");
                return;
            }

            switch (what) {
                case MSG_START_AUDIO:
                    audioEnc.handleAudioFrame(null);
                    break;
                case MSG_AUDIO_FRAME:
                    audioEnc.handleAudioFrame((AudioChunk) obj);
                    break;
                case MSG_STOP_AUDIO:
                    audioEnc.handleStopAudio();
                    break;
                case MSG_STOP_RECORDING:
                    audioEnc.handleStopRecording();
                    // quitSafely still delivers messages that are already due, then ends
                    // Looper.loop in run().
                    Looper.myLooper().quitSafely();
                    break;
                default:
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }

    private void handleAudioFrame(AudioChunk chunk) {
        if (chunk == null) { // Then start audio encoding - dequeue all input and start output
            TagLogger.info(TAG, "Audio encoder initial draing (starting)");
            encoderCore.drainEncoder(AVEncoderCore.EncoderType.audio, false);
        } else {
            // Apply audio volume to PCM data
            if (chunk.volume != 1f) {
                encoderCore.fillAudioEncoder(encoderCore.scaleAudio(chunk.data, chunk.volume), chunk.timestamp, false);
            } else {
                encoderCore.fillAudioEncoder(chunk.data, chunk.timestamp, false);
            }
        }
    }

    private void handleStopAudio() {
        TagLogger.debug(TAG, "AudioEncoder handle StopAudio");
        // An empty buffer flagged as end-of-stream, followed by a final drain, ends the audio
        // stream.
        encoderCore.fillAudioEncoder(new byte[0], 0, true);
        encoderCore.drainEncoder(AVEncoderCore.EncoderType.audio, true);
        stopRequested = true;
    }

    private void handleStopRecording() {
        TagLogger.debug(TAG, "AudioEncoder handle StopRecording");
        if (!stopRequested) {
            handleStopAudio();
        }
        // Release happens only after the end-of-stream drain, whether handleStopAudio ran earlier
        // or just now.
        encoderCore.release();
        synchronized (stopLock) {
            running = false;
            TagLogger.info(TAG, "Total audio encoder queue waits (2ms): " + queueWaitCount);
            TagLogger.info(TAG, "Stop encoding completed");
            // Wakes every thread blocked in awaitStop.
            stopLock.notifyAll();
        }
    }

    /**
     * A timeout of zero or less waits until stop completes. A positive timeout waits once for up
     * to that many milliseconds and returns whether running has cleared. If running is already
     * false, it returns true at once.
     */
    public boolean awaitStop(long timeout) {
        synchronized (stopLock) {
            while (running) {
                try {
                    if (timeout <= 0) {
                        stopLock.wait();
                        continue;
                    } else {
                        stopLock.wait(timeout);
                        if (running) {
                            TagLogger.warn(TAG, "AudioEnc Waiting for stop elapsed allowed acceptable period");
                        }
                    }
                } catch (InterruptedException ie) {
                    TagLogger.warn(TAG, "AudioEnc Waiting for stop interrupted!");
                }
                return !running;
            }
            return true;
        }
    }

    private static final String TAG = "RP-RT-Engine";

}
