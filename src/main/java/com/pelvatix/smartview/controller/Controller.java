/*
 * Base class for device controllers. It holds the listener list, the current device and the
 * slideshow flag, and delivers events, errors and media events to every listener by posting to the
 * main looper, so listeners run on the main thread whichever thread raised them. Subclasses
 * implement connecting, loading, playback and volume; the slideshow hooks here only log or check
 * the flag, and subclasses extend them. The event name constants are the strings subclasses put
 * into messages for the receiver.
 */
package com.pelvatix.smartview.controller;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.pelvatix.smartview.event.Error;
import com.pelvatix.smartview.event.Event;
import com.pelvatix.smartview.event.EventListener;
import com.pelvatix.smartview.event.MediaEvent;
import com.pelvatix.smartview.model.Device;
import com.pelvatix.smartview.model.MediaDescription;
import com.pelvatix.smartview.model.RequestParameters;

import java.util.ArrayList;

public abstract class Controller {

    /**
     * Shared by all controllers; log writes nothing while it is false.
     */
    protected static boolean logEnabled = false;
    /**
     * One handler on the main looper, shared by every controller, through which all listener
     * dispatch is posted.
     */
    protected static Handler mainHandler = new Handler(Looper.getMainLooper());
    protected final String nextSlideEvent = "NEXT_SLIDE";
    protected final String previousSlideEvent = "PREVIOUS_SLIDE";
    protected final String startSlideshowEvent = "START_SLIDESHOW";
    protected final String addSlidesEvent = "ADD_SLIDESHOW";
    protected final String stopSlideshowEvent = "STOP_SLIDESHOW";
    protected final String pauseEvent = "PAUSE";
    protected final String resumeEvent = "RESUME";
    protected final String stopMediaEvent = "STOP_MEDIA";
    protected final String loadStartEvent = "LOAD_START";
    protected final String volumeUpEvent = "SET_VOLUME_UP";
    protected final String volumeDownEvent = "SET_VOLUME_DOWN";
    protected final String setVolumeEvent = "SET_VOLUME";
    protected final String getVolumeEvent = "GET_VOLUME";
    protected final String chunkMessageEvent = "CHUNK_MESSAGE";
    protected final String chunkPartEvent = "CHUNK_PART";
    protected final String closeEvent = "CLOSE";
    protected final String errorEvent = "ERROR";
    protected final String mediaPlaybackEvent = "MEDIA_PLAYBACK";
    /**
     * Listeners are read on the main thread when a posted dispatch runs, so a listener added after
     * an event is posted but before it runs still receives it.
     */
    protected ArrayList<EventListener> listeners = new ArrayList<>();
    protected Device device;
    /**
     * Volatile so that a change made in sendMediaEvent on one thread is seen by slideshow commands
     * on another; sendMediaEvent is the only place here that sets it.
     */
    protected volatile boolean slideshowRunning = false;

    public final void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public final void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    protected String getName() {
        return Controller.class.getSimpleName();
    }

    /**
     * The event and device are captured at call time, so later changes to the device field do not
     * affect a dispatch already posted.
     */
    protected final void sendEvent(final Event event, final Device device) {
        log(">>> send event " + event);
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onEvent(event, device);
                }
            }
        });
    }

    protected final void sendError(final Error error, final Device device) {
        log(">>> send error " + error.getCode() + " : " + error.getDescription());
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onError(error, device);
                }
            }
        });
    }

    /**
     * The flag is updated at once on the calling thread, before the posted dispatch reaches
     * listeners; any other media event leaves it unchanged.
     */
    protected final void sendMediaEvent(final MediaEvent event, final Device device) {
        log(">>> send media event " + event.getEventName());
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onMediaEvent(event, device);
                }
            }
        });
        if (MediaEvent.slideshowStoppedEvent.equals(event) || MediaEvent.slideshowStartedEvent.equals(event)) {
            if (MediaEvent.slideshowStoppedEvent.equals(event)) {
                slideshowRunning = false;
            } else if (MediaEvent.slideshowStartedEvent.equals(event)) {
                slideshowRunning = true;
            }
        }
    }

    public abstract boolean isActive();

    public abstract void connect(@NonNull Device device);

    /**
     * Subclasses call this first so that a running slideshow is stopped before their own teardown.
     */
    public void disconnect(boolean close) {
        stopSlideshow();
    }

    /**
     * Any slideshow is stopped before the new content is loaded, so loading content always
     * replaces a slideshow.
     */
    public final void fetchContent(@NonNull MediaDescription content, RequestParameters params) {
        log("fetchContent");
        stopSlideshow();
        loadMedia(content, params);
    }

    protected abstract void loadMedia(MediaDescription content, RequestParameters params);

    public abstract void pause();

    public abstract void resume();

    public abstract void stopMedia();

    public abstract void volumeUp();

    public abstract void volumeDown();

    public void startSlideshow(@NonNull ArrayList<MediaDescription> images,
                               MediaDescription backgroundMusic, RequestParameters params,
                               int slideDuration,
                               int animationDuration,
                               MediaEvent.AnimationType type,
                               boolean repeat) {
        log("startSlideshow");
    }

    protected void stopSlideshow() {
        log("stopSlideshow");
    }

    /**
     * Reports slideshowNotRunning when no slideshow runs; overriding classes call this, then send
     * the command only if one runs.
     */
    public void nextSlide() {
        if (!slideshowRunning) {
            sendError(Error.slideshowNotRunning, device);
        }
    }

    public void previousSlide() {
        if (!slideshowRunning) {
            sendError(Error.slideshowNotRunning, device);
        }
    }

    protected final void log(String message) {
        if (logEnabled) {
            // The tag joins getName, which subclasses override, with a fixed suffix.
            Log.i(getName() + "[5.3]", message);
        }
    }
}
