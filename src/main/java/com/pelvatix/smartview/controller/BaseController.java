/*
 * Presents Cast and Tizen receivers as one controller. Discovery runs on both at once and their
 * device lists are merged; once connect picks a device type, each media, slideshow and volume
 * command goes only to the controller for that type, or reports connectionError when none is
 * chosen. The process-wide singleton subscribes to both sub-controllers and re-emits their events,
 * media events and errors to its own listeners. TV_NOT_FOUND from either side is held back and
 * sent only when the discovery timer or an explicit stopDiscovery finds the merged list empty.
 */
package com.pelvatix.smartview.controller;

import android.content.Context;
import android.support.annotation.NonNull;

import com.pelvatix.smartview.event.Error;
import com.pelvatix.smartview.event.Event;
import com.pelvatix.smartview.event.EventListener;
import com.pelvatix.smartview.event.MediaEvent;
import com.pelvatix.smartview.model.Device;
import com.pelvatix.smartview.model.MediaDescription;
import com.pelvatix.smartview.model.RequestParameters;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class connects to both the Cast Controller and Tizen Controller instances and
 * receives callbacks from both of them.
 */
public class BaseController extends Controller implements EventListener {
    /**
     * Created once; the Context given to the first getInstance call is kept, and contexts passed
     * to later calls are ignored.
     */
    private static BaseController instance = null;

    /**
     * Null means no controller is chosen; every command method checks this before routing.
     */
    private Device.Type selectedType = null;
    private Context context;

    /**
     * Keeps only one stop timer queued: a second startDiscovery while it is pending does not reset
     * it, so starting with 10000 ms and again after 3000 ms with 5000 ms still runs stopDiscovery
     * at 10000 ms.
     */
    private boolean delayedRefreshPending;

    private BaseController(Context context) {
        super();
        this.context = context;
        // Registering here routes both sub-controllers' callbacks into onEvent, onMediaEvent and
        // onError.
        CastController.getInstance(context).addListener(this);
        TizenController.getInstance(context).addListener(this);
    }

    public static synchronized BaseController getInstance(Context context) {
        if (instance == null) {
            instance = new BaseController(context);
        }
        return instance;
    }

    @Override
    protected final String getName() {
        return "BaseController";
    }

    @Override
    public final boolean isActive() {
        return selectedType != null && getController(selectedType).isActive();
    }

    public final void startDiscovery(@NonNull HashMap<Device.Type, String> deviceTypes, long timeout) {
        CastController.getInstance(context).startSearch(deviceTypes, timeout);
        TizenController.getInstance(context).startSearch(deviceTypes, timeout);
        if (!delayedRefreshPending) {
            delayedRefreshPending = true;
            // After the timeout, the runnable calls stopDiscovery on the handler inherited from
            // Controller.
            mainHandler.postDelayed(stopDiscoveryRunnable, timeout);
        }
    }

    private Runnable stopDiscoveryRunnable = new Runnable() {
        @Override
        public void run() {
            stopDiscovery();
        }
    };

    public final void stopDiscovery() {
        // Clearing the flag and removing the queued runnable lets this run either from the timer
        // or directly, without a second stop following.
        delayedRefreshPending = false;
        mainHandler.removeCallbacks(stopDiscoveryRunnable);
        CastController.getInstance(context).stopSearch();
        TizenController.getInstance(context).stopSearch();
        // TV_NOT_FOUND is decided on the merged list: if Cast finds none but Tizen finds two, no
        // event is sent.
        if (getDevices().size() == 0) {
            sendEvent(Event.TV_NOT_FOUND, null);
        }
    }

    public final ArrayList<Device> getDevices() {
        ArrayList<Device> devices = CastController.getInstance(context).getDevices();
        devices.addAll(TizenController.getInstance(context).getDevices());
        return devices;
    }

    @Override
    public final void connect(@NonNull Device device) {
        // While a controller is active, the call goes to it even if the device is of the other
        // type.
        if (selectedType != null && getController(selectedType).isActive()) {
            getController(selectedType).connect(device);
        } else {
            // Make sure we stop showing devices for the other type
            CastController.getInstance(context).stopSearch();
            TizenController.getInstance(context).stopSearch();

            selectedType = device.getType();
            // selectedType is assigned before this check, so a device without a type leaves it
            // null and later commands keep reporting connectionError.
            if (selectedType == null) {
                sendError(Error.connectionError, device);
            } else {
                getController(selectedType).connect(device);
            }
        }
    }

    @Override
    public final void disconnect(boolean abortOnRefresh) {
        // Cleared first so that later commands report connectionError; the stop timer is also
        // cancelled so no TV_NOT_FOUND arrives after disconnecting.
        selectedType = null;

        delayedRefreshPending = false;
        mainHandler.removeCallbacks(stopDiscoveryRunnable);

        CastController.getInstance(context).disconnect(abortOnRefresh);
        TizenController.getInstance(context).disconnect(abortOnRefresh);
    }

    @Override
    public final void loadMedia(@NonNull MediaDescription media, RequestParameters params) {
        if (selectedType != null) {
            // loadMedia maps to the sub-controller's fetchContent; the pause, resume, stop, volume
            // and slide calls below follow the same route-or-error pattern with a null device.
            getController(selectedType).fetchContent(media, params);
        } else {
            sendError(Error.connectionError, null);
        }
    }

    @Override
    public final void pause() {
        if (selectedType != null) {
            getController(selectedType).pause();
        } else {
            sendError(Error.connectionError, null);
        }
    }

    @Override
    public final void resume() {
        if (selectedType != null) {
            getController(selectedType).resume();
        } else {
            sendError(Error.connectionError, null);
        }
    }

    @Override
    public final void stopMedia() {
        if (selectedType != null) {
            getController(selectedType).stopMedia();
        } else {
            sendError(Error.connectionError, null);
        }
    }

    @Override
    public final void volumeUp() {
        if (selectedType != null) {
            getController(selectedType).volumeUp();
        } else {
            sendError(Error.connectionError, null);
        }
    }

    @Override
    public final void volumeDown() {
        if (selectedType != null) {
            getController(selectedType).volumeDown();
        } else {
            sendError(Error.connectionError, null);
        }
    }

    @Override
    public final void startSlideshow(@NonNull ArrayList<MediaDescription> slideshowList,
                               MediaDescription currentImage,
                               RequestParameters parameters,
                               int interval,
                               int transitionPeriod,
                               MediaEvent.AnimationType animationType,
                               boolean shuffleControl) {
        if (selectedType != null) {
            getController(selectedType).
                    startSlideshow(slideshowList, currentImage, parameters, interval, transitionPeriod, animationType, shuffleControl);
       } else {
            sendError(Error.connectionError, null);
        }
    }

    @Override
    public final void nextSlide() {
        if (selectedType != null) {
            getController(selectedType).nextSlide();
        } else {
            sendError(Error.connectionError, null);
        }
    }

    @Override
    public final void previousSlide() {
        if (selectedType != null) {
            getController(selectedType).previousSlide();
        } else {
            sendError(Error.connectionError, null);
        }
    }

    // Callbacks from cast or tizen controller

    @Override
    public final void onEvent(Event e, Device device) {
        switch (e) {
            // One sub-controller reporting no TV is swallowed because the other may still find
            // devices; stopDiscovery reports it from the combined result.
            case TV_NOT_FOUND:
                // Ignore and handle it later
                break;
            default:
                sendEvent(e, device);
                break;
        }
    }

    @Override
    public final void onMediaEvent(MediaEvent m, Device device) {
        sendMediaEvent(m, device);
    }

    @Override
    public final void onError(Error e, Device device) {
        sendError(e, device);
    }

    private Controller getController(Device.Type type) {
        Controller cntrlr;
        // Any type other than TIZEN maps to CastController; type must not be null, since switching
        // on a null enum throws NullPointerException, which is why callers check selectedType
        // first.
        switch (type) {
            case TIZEN:
                cntrlr = TizenController.getInstance(context);
                break;
            default:
                cntrlr = CastController.getInstance(context);
                break;
        }
        return cntrlr;
    }
}
