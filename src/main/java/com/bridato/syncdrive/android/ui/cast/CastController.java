/*
 * Wraps a smartview BaseController as an app-wide singleton that drives device discovery,
 * connection, media loading, slideshows and remote playback, and passes the controller's callbacks
 * on to two listener sets. Incoming smartview events arrive through the EventListener methods.
 * These record the latest device and translate events into AppStatus or TVStatus values. They
 * notify CastControllerListeners and, on connect and disconnect, CastConnectionStatusListeners as
 * well. Outgoing commands mostly delegate straight to BaseController, while castItem and
 * toMediaDescriptions first turn DescriptionItems into CastObjects through the factory. A
 * connection error or an explicit disconnect stops discovery, ends any active session and
 * dismisses a showing slideshow dialog.
 */
package com.bridato.syncdrive.android.ui.cast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.KeyEvent;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.ui.cast.dialog.SlideshowControlDialog;
import com.bridato.syncdrive.android.ui.cast.object.CastObject;
import com.bridato.syncdrive.android.ui.cast.object.CastObjectFactory;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.IntentFactory;
import com.pelvatix.smartview.controller.BaseController;
import com.pelvatix.smartview.event.Error;
import com.pelvatix.smartview.event.Event;
import com.pelvatix.smartview.event.EventListener;
import com.pelvatix.smartview.event.MediaEvent;
import com.pelvatix.smartview.model.Device;
import com.pelvatix.smartview.model.MediaDescription;
import com.pelvatix.smartview.model.RequestParameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CastController implements EventListener {

    public static final String logTag = CastController.class.getSimpleName();
    /**
     * Last object built by castItem; it is replaced on every castItem call made while a session is
     * active, even when the factory returns null.
     */
    CastObject currentCastObject;
    private final BaseController baseController;
    private final CastObjectFactory castObjectFactory;
    private final Log log;
    private final ApiConfigManager apiConfigManager;
    private final IntentFactory intentFactory;
    private final Context context;

    /**
     * Set from every onEvent call regardless of event type; null until the first event arrives.
     */
    private Device device;
    private SlideshowControlDialog slideshowDialog;
    private Activity activity;

    /**
     * Copy-on-write sets ignore duplicate registrations and iterate over a snapshot, so a listener
     * may remove itself from inside a callback (CastInteractionManager does so on TV events)
     * without breaking the loop.
     */
    private Collection<CastControllerListener> controllerListeners = new CopyOnWriteArraySet<CastControllerListener>();
    private Collection<CastConnectionStatusListener> connectionStatusListeners = new CopyOnWriteArraySet<CastConnectionStatusListener>();

    @Inject
    public CastController(Log log, BaseController baseController, CastObjectFactory castObjectFactory,
            ApiConfigManager apiConfigManager, IntentFactory intentFactory, Context context) {
        this.baseController = baseController;
        this.castObjectFactory = castObjectFactory;
        // Registers with BaseController as its event listener so onEvent, onMediaEvent and onError
        // below receive its events.
        baseController.addListener(this);
        this.log = log;
        this.apiConfigManager = apiConfigManager;
        this.intentFactory = intentFactory;
        this.context = context;
    }

    public final void addControllerListener(CastControllerListener castControllerListener) {
        controllerListeners.add(castControllerListener);
    }

    public final void addConnectionStatusListener(CastConnectionStatusListener castConnectionStatusListener) {
        connectionStatusListeners.add(castConnectionStatusListener);
    }

    public final void removeConnectionStatusListener(CastConnectionStatusListener castConnectionStatusListener) {
        connectionStatusListeners.remove(castConnectionStatusListener);
    }

    public final void removeControllerListener(CastControllerListener castControllerListener) {
        controllerListeners.remove(castControllerListener);
    }

    /**
     * Connection state is read live from BaseController, not tracked from CONNECTED or
     * DISCONNECTED events.
     */
    public final boolean isConnected() {
        return baseController.isActive();
    }

    public final Device getDevice() {
        return device;
    }

    /*
     * Implements com.pelvatix.smartview.event.EventListener
     */

    @Override
    public final void onMediaEvent(MediaEvent mediaEvent, Device device) {
        // Every controller listener sees each media event first; only the "error" event name then
        // also produces an APP_ERROR status, and "loadcomplete" is only logged.
        for (CastControllerListener controllerListener : controllerListeners) {
            controllerListener.onMediaEvent(mediaEvent, device);
        }
        switch (mediaEvent.getEventName()) {
        case "error":
            notifyControllerAppStatus(CastControllerListener.AppStatus.APP_ERROR);
            break;
        case "loadcomplete":
            log.verboseFormat(logTag, "loadcomplete");
            break;
        default:
            break;
        }
    }

    @Override
    public final void onEvent(Event event, Device device) {
        log.verboseFormat(logTag, event.toString());
        this.device = device;
        switch (event) {
        case CONNECTED:
            // Controller listeners are told before connection-status listeners, for both CONNECTED
            // and DISCONNECTED.
            notifyControllerAppStatus(CastControllerListener.AppStatus.APP_CONNECTED);
            notifyAppStatus(CastControllerListener.AppStatus.APP_CONNECTED);
            break;
        case DISCONNECTED:
            // On disconnect the notification service is started with the CAST_CANCEL_NOTIFICATION
            // action before any listener is told.
            Intent stopCastService = IntentFactory.createIntentForClass(context, CastNotificationService.class);
            stopCastService.setAction("CAST_CANCEL_NOTIFICATION");
            context.startService(stopCastService);
            notifyControllerAppStatus(CastControllerListener.AppStatus.APP_DISCONNECTED);
            notifyAppStatus(CastControllerListener.AppStatus.APP_DISCONNECTED);
            break;
        case TV_FOUND:
        case TV_NOT_FOUND:
        case TV_LOST:
            // The three discovery events map to TVStatus through identical constant names, e.g.
            // Event.TV_LOST becomes TVStatus.TV_LOST; valueOf throws IllegalArgumentException for
            // a name with no TVStatus counterpart.
            notifyTvStatus(CastControllerListener.TVStatus.valueOf(event.name()));
            break;
        default:
            break;
        }
    }

    private void notifyTvStatus(CastControllerListener.TVStatus tvStatus) {
        for (CastControllerListener controllerListener : controllerListeners) {
            controllerListener.onTvStatusChanged(tvStatus);
        }
    }

    private void notifyAppStatus(CastControllerListener.AppStatus appStatus) {
        for (CastConnectionStatusListener connectionStatusListener : connectionStatusListeners) {
            connectionStatusListener.onAppConnectionStatusChanged(appStatus);
        }
    }

    private void notifyControllerAppStatus(CastControllerListener.AppStatus appStatus) {
        for (CastControllerListener controllerListener : controllerListeners) {
            controllerListener.onAppStatusChanged(appStatus);
        }
    }

    /**
     * Errors reach both listener sets, controller listeners first.
     */
    private void notifyError(Error error) {
        if (!controllerListeners.isEmpty()) {
            for (CastControllerListener controllerListener : controllerListeners) {
                controllerListener.onError(error);
            }
        }
        if (!connectionStatusListeners.isEmpty()) {
            for (CastConnectionStatusListener connectionStatusListener : connectionStatusListeners) {
                connectionStatusListener.onError(error);
            }
        }
    }

    /**
     * Stops discovery and then ends any active session through stopCasting.
     */
    public final void disconnect() {
        baseController.stopDiscovery();
        stopCasting();
    }

    @Override
    public final void onError(Error error, Device device) {
        log.verboseFormat(logTag, error.getCode() + ":" + error.getDescription());
        notifyError(error);
        // Only the connection error ends the session; other errors are reported to listeners and
        // the connection is left as it is.
        if (Error.connectionError.equals(error)) {
            disconnect();
        }
    }

    /*
     * End com.pelvatix.smartview.event.EventListener implementation
     */
    public final void startDeviceSearch(final int waitTime) {
        // Discovery is configured per device type, with TIZEN and CAST each given its own
        // configuration string from ApiConfigManager; waitTime is passed through unchanged, e.g.
        // 30000 from CastInteractionManager's default search.
        HashMap<Device.Type, String> deviceSearchTypes = new HashMap<Device.Type, String>();
        deviceSearchTypes.put(Device.Type.TIZEN, apiConfigManager.getConfigStringAR());
        deviceSearchTypes.put(Device.Type.CAST, apiConfigManager.getConfigStringAS());
        baseController.startDiscovery(deviceSearchTypes, waitTime);
    }

    public final void stopDeviceSearch() {
        baseController.stopDiscovery();
    }

    public final List<Device> getDevices() {
        return baseController.getDevices();
    }

    public final void connectToDevice(final Device device) {
        baseController.connect(device);
    }

    public final void stopCasting() {
        // Media stop and disconnect are sent only while a session is active; the slideshow dialog
        // is dismissed in either case if it is showing.
        if (baseController.isActive()) {
            baseController.stopMedia();
            baseController.disconnect(true);
        }
        if (slideshowDialog != null && slideshowDialog.isShowing()) {
            slideshowDialog.dismiss();
        }

    }

    /**
     * Returns true when the key was consumed. For example, KEYCODE_VOLUME_UP calls volumeUp and
     * returns true, while any key code other than volume up or down returns false so the caller
     * can handle it.
     */
    public final boolean handleVolumeKey(final int keyCode) {
        boolean result = true;
        switch(keyCode)
        {
        case KeyEvent.KEYCODE_VOLUME_UP:
            baseController.volumeUp();
            break;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            baseController.volumeDown();
            break;
    default:
        result = false;
        }
        return result;
    }
    /**
     * Does nothing when no session is active; when the factory cannot build a CastObject for the
     * item, nothing is loaded.
     */
    public final void castItem(final DescriptionItem item) {
        if (baseController.isActive()) {
            currentCastObject = castObjectFactory.createCastObject(item);
            if (currentCastObject != null) {
                baseController.loadMedia(currentCastObject.getMediaDescription(), currentCastObject.getRequestParameters());
            }
        }
    }

    /**
     * Items the factory rejects with null are skipped while the rest keep their order. For
     * example, three photos with one rejected give a two-element list, and an empty input gives an
     * empty list.
     */
    final ArrayList<MediaDescription> toMediaDescriptions(final List<DescriptionItem> photos) {
        ArrayList<MediaDescription> items = new ArrayList<MediaDescription>();
        for (DescriptionItem photo : photos) {
            CastObject fromFactory = castObjectFactory.createCastObject(photo);
            if (fromFactory != null) {
                items.add(fromFactory.getMediaDescription());
            }
        }
        return items;
    }

    /**
     * Playback and slide navigation go straight to BaseController; unlike castItem they do not
     * check isActive first.
     */
    public final void play() {
        baseController.resume();
    }

    public final void pause() {
        baseController.pause();
    }

    public final void rewind() {
        baseController.previousSlide();
    }

    public final void fastForward() {
        baseController.nextSlide();
    }

    /**
     * Callers supply ready-built media descriptions, for example from toMediaDescriptions, and
     * every parameter goes to BaseController unchanged.
     */
    final void startSlideshow(@NonNull final ArrayList<MediaDescription> photos, final MediaDescription startImageDescription,
            final RequestParameters requestParameters, final int displayTimeSecs, final int shuffle,
            @NonNull final MediaEvent.AnimationType transitionEffect, final boolean allSharedUsers) {
        baseController.startSlideshow(photos, startImageDescription, requestParameters, displayTimeSecs, shuffle, transitionEffect, allSharedUsers);
    }


    public final void stop() {
        baseController.stopMedia();
    }

    /**
     * Held so stopCasting and isSlideshowShowing can check and dismiss the dialog; null until set.
     */
    public final void setSlideshowControlDialog(SlideshowControlDialog slideshowDialog) {
        this.slideshowDialog = slideshowDialog;
    }

    public final void setActivity(Activity activity) {
        this.activity = activity;
    }

    public final boolean isSlideshowShowing() {
        return slideshowDialog != null && slideshowDialog.isShowing();
    }

    public final Activity getActivity() {
        return activity;
    }

}
