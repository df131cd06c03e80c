/*
 * Runs one encode of a Composition. start lazily creates an EglCore, builds a CompositionEncoder,
 * registers this object as its prepared, state, error and frame listener, and calls prepare.
 * onPrepared then starts the encoder, start and progress events go to the EncodeCallback, and
 * onCompletion reports an EncodeResult and tears everything down. An error shows one dialog at a
 * time: retry rebuilds the encoder and the EglCore from scratch, while cancel reports a
 * CompositionException.
 */
package com.altarel.IMP.realtimes.engine;

import android.app.Activity;
import android.opengl.GLES20;

import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.CompositionException;
import com.altarel.IMP.realtimes.gles.EglCore;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.TagLogger;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Drives a CompositionEncoder for a composition and reports progress and results
 * through an EncodeCallback.
 */
public class EncoderController implements CompletionListener, ErrorListener2, PlaybackListener, PreparedListener {
    /**
     * The encoder receives activityRef.get() at creation time, which is null if the activity has
     * already been collected.
     */
    private final WeakReference<Activity> activityRef;
    private Composition composition;
    private EncodeCallback callback;
    private EglCore eglCore;
    private CompositionEncoder encoder;
    /**
     * Guards initEgl so one EglCore is reused across restarts; stopEncoder(true) clears this flag
     * together with eglCore.
     */
    private boolean eglInitialized = false;
    private boolean errorShown;
    /**
     * Set when the user chooses retry; the next onCompletion is then swallowed once and clears it
     * instead of reporting a result.
     */
    private boolean retrying;
    /**
     * Guards errorShown, so two overlapping onError calls cannot both show a dialog.
     */
    private final Object errorLock = new Object();
    private boolean previewEnabled = true;
    private Object previewTarget;
    private File outputFile;
    private File tempFile;

    public EncoderController(Composition comp, File output, File temp, EncodeCallback callback, Activity activity) {
        this.activityRef = new WeakReference<>(activity);
        this.composition = comp;
        this.callback = callback;
        this.outputFile = output;
        this.tempFile = temp;
        this.errorShown = false;
        this.retrying = false;
    }

    public void start() {
        if (composition != null)
            startEncoder();
    }

    /**
     * The glDisable calls act on whatever GL context is current on the calling thread.
     */
    private void initEgl() {
        if (!eglInitialized) {
            // init egl core
            eglCore = new EglCore(null, 3);

            GLES20.glDisable(GLES20.GL_DEPTH_TEST);

            GLES20.glDisable(GLES20.GL_CULL_FACE);

            EglCore.logCurrent("Main Activity EGL check");

            this.eglInitialized = true;
        }
    }

    /**
     * Does nothing but log if an encoder already exists or there is no composition, so a rerun
     * needs a stop first. Watermark settings are applied before prepare, and a setPreviewTarget
     * call only affects the next encoder built here.
     */
    private void startEncoder() {
        if (this.encoder == null && composition != null) {
            // ensure that Egl is initialized
            if (!eglInitialized)
                initEgl();

            // proceed with creating the encoder
            this.encoder = new CompositionEncoder(outputFile, tempFile, eglCore, composition, activityRef.get());
            this.encoder.setWatermarkEnabled(previewEnabled);

            if (previewEnabled)
                this.encoder.setWatermarkSource(previewTarget);

            // assign listeners
            this.encoder.setPreparedListener((PreparedListener) this);
            this.encoder.setStateListener((PlaybackListener) this);
            this.encoder.setErrorListener((ErrorListener2) this);
            this.encoder.setFrameListener((CompletionListener) this);

            // start preparing the encoder
            this.encoder.prepare();
        } else {
            TagLogger.error("RP-RealTimes", "Cannot start encoder init");
        }
    }

    /**
     * Only a real change is pushed, and it reaches a live encoder immediately.
     */
    public void setPreviewEnabled(boolean enable) {
        if (previewEnabled != enable) {
            previewEnabled = enable;

            if (encoder != null)
                encoder.setWatermarkEnabled(previewEnabled);
        }
    }

    public void setPreviewTarget(Object target) {
        previewTarget = target;
    }

    /**
     * Nulling encoder lets startEncoder build a new one, and onPrepared skips its start once this
     * has run.
     */
    public void stopEncoder(boolean fullClean) {
        if (this.encoder != null) {
            // The encoder is stopped before releaseAsync. fullClean also drops the EglCore so the next
            // start builds a new one.
            encoder.stop();
            encoder.releaseAsync();

            if (fullClean) {
                eglInitialized = false;
                eglCore = null;
            }

            encoder = null;
        }
    }

    /**
     * isFirstPrepare is ignored, so every prepare reported here starts the encoder.
     */
    @Override
    public void onPrepared(MediaProducerWrapper producer, boolean isFirstPrepare) {
        // start the encoder once it is prepared
        if (encoder != null)
            encoder.start();
    }

    @Override
    public void onPlaybackStarted(boolean atBeginning) {
        if (callback != null)
            callback.onStarted(encoder.getDuration());
    }

    @Override
    public void onPlaybackPaused() { }

    @Override
    public void onPlaybackStopped(boolean isEnd) { }

    @Override
    public void onPlaybackProgressUpdate(long cur, long total) {
        if (callback != null)
            callback.onProgress(cur, total);

    }

    /**
     * Returns true on both paths. errorShown limits overlapping errors to one dialog; it is reset
     * only after the user answers, so errors raised meanwhile are logged and dropped.
     */
    @Override
    public boolean onError(MediaProducerWrapper producer, int what, long extra) {
        TagLogger.error("RP-RealTimes", "Error has occured in composition encoder MPW=" + producer.getType() + " What=" + what + " Extra=" + extra);

        // we ensure that someone has not already shown the alert here
        synchronized (errorLock) {
            if (errorShown)
                return true;

            errorShown = true;
        }

        // show an error message and react to the user's choice
        AlertDialogController.showListAlertRes(
                R.string.preparing_realtimes,
                R.string.preparing_realtimes_fail,
                R.string.dialog_button_retry,
                R.string.dialog_button_cancel,
                null,
                new ViewController.PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(ViewController controller, int selectedItem) {
                        // 1 is the retry button
                        if (selectedItem == 1) {
                            TagLogger.warn("RP-RealTimes", "Retrying encoding...");
                            // Set before the rebuild so that the next onCompletion is ignored
                            // once.
                            retrying = true;
                            stopEncoder(true);
                            startEncoder();
                        } else {
                            // notify the caller about the abort
                            TagLogger.warn("RP-RealTimes", "Encoding failed because of encoder internal error!");

                            if (callback != null) {
                                // The error carries the producer's what and extra codes, and the
                                // result passed with it is null.
                                CompositionException error = new CompositionException("RealTimesCompositionEncoder", what, extra);
                                callback.onFinished(null, error);
                            }

                            stopEncoder(true);
                        }

                        // make sure we can show the error panel again if needed!
                        synchronized (errorLock) {
                            errorShown = false;
                        }
                    }
                });

        return true;
    }

    /**
     * For example, after one retry the first completion only resets retrying, and the second
     * reports the result and stops. The duration comes from the encoder the producer wraps and is
     * read before stopEncoder releases it.
     */
    @Override
    public void onCompletion(MediaProducerWrapper producer) {
        // a completion caused by a retry is ignored once
        if (!retrying) {
            if (callback != null) {
                CompositionEncoder encoder = (CompositionEncoder) producer.getProducer();
                EncodeResult result = new EncodeResult(outputFile, encoder.getDuration());
                callback.onFinished(result, null);
            }

            stopEncoder(true);
        } else {
            retrying = false;
        }
    }

    @Override
    public void onRecordingProgressUpdate(int progress) {

    }

    @Override
    public void onPlaybackSizeUpdate(int width, int height) {

    }

    /**
     * Holds the output file and the encoder duration at completion.
     */
    public static final class EncodeResult {
        private final File file;
        private final long duration;

        public EncodeResult(File file, long duration) {
            this.duration = duration;
            this.file = file;
        }

        public final long getDuration() {
            return duration;
        }
    }

    /**
     * In this class onFinished gets exactly one non-null argument: a result on completion, or an
     * error on cancel.
     */
    public interface EncodeCallback {
        void onStarted(long duration);
        void onProgress(long current, long total);
        void onFinished(EncodeResult result, Throwable th);
    }
}
