/*
 * Drives a Cast receiver app from the phone by finding Cast routes through MediaRouter, connecting
 * a GoogleApiClient to a found device, launching the receiver app whose id was given to
 * startSearch, and then exchanging JSON messages on one custom namespace. Commands are serialized
 * with Gson and pass through sendMessage, which splits any payload over 32000 characters into a
 * chunk header plus numbered parts. Slideshows are fed in batches: slides that do not fit in one
 * message stay in pendingSlides, and the next batch is scheduled 5 seconds after a successful
 * send. Calls are expected in the order startSearch, connect with a found device, commands, then
 * disconnect.
 */
package com.pelvatix.smartview.controller;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.gson.Gson;
import com.pelvatix.smartview.R;
import com.pelvatix.smartview.event.Error;
import com.pelvatix.smartview.event.Event;
import com.pelvatix.smartview.event.MediaEvent;
import com.pelvatix.smartview.model.ChunkMessage;
import com.pelvatix.smartview.model.ChunkPartMessage;
import com.pelvatix.smartview.model.Device;
import com.pelvatix.smartview.model.MediaDescription;
import com.pelvatix.smartview.model.Message;
import com.pelvatix.smartview.model.RequestParameters;
import com.pelvatix.smartview.service.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Process-wide singleton obtained through getInstance; it acts as both the connection callback and
 * the failure listener for each GoogleApiClient it builds in connect.
 */
public class CastController extends Controller implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    public static final Device.Type castType = Device.Type.CAST;
    private static CastController instance;

    /**
     * Largest payload, in characters, sent as one message; longer ones are chunked, and addSlides
     * keeps each slide batch below it.
     */
    private final int maxMessageLength = 32000;
    /**
     * Delay in milliseconds between a successful send and the next batch of pending slides.
     */
    private final int resendDelay = 5000;
    /**
     * True between startSearch and stopSearch; while set, a second startSearch does nothing.
     */
    private boolean searching = false;
    /**
     * Set once the receiver app launch succeeds; disconnect stops or leaves the app only when it
     * is set.
     */
    private boolean appLaunched = false;
    /**
     * Set by onConnectionSuspended so that the next onConnected registers the channel again
     * instead of launching the app again.
     */
    private boolean reconnecting = false;
    /**
     * Session of the launched receiver app, which stopApplication needs when disconnect is asked
     * to close the app.
     */
    private String sessionId;
    /**
     * Receiver app id from the last startSearch; the route selector is rebuilt only when it
     * changes, and disconnect clears it.
     */
    private String appId;
    private Context context;
    private MessageChannel messageChannel;
    private MediaRouteSelector routeSelector;
    private MediaRouter mediaRouter;
    private GoogleApiClient apiClient;
    /**
     * Devices seen by the current search, keyed by device id; connect can only reach a device in
     * this map.
     */
    private HashMap<String, CastDevice> foundDevices;
    /**
     * Slides not yet sent to the receiver, taken from the front by addSlides under the instance
     * lock.
     */
    private ArrayList<MediaDescription> pendingSlides = new ArrayList<>();

    /**
     * Sends the next batch of pending slides as an add-slides message, and sends nothing when
     * addSlides took no slide.
     */
    private Runnable addSlidesRunnable = new Runnable() {

        @Override
        public void run() {
            Message message = new Message().setEvent(addSlidesEvent);
            if (addSlides(message)) {
                sendMessage(new Gson().toJson(message));
            }
        }
    };
    /**
     * Scheduled by startSearch to end the search after its timeout; stopSearch removes it, so an
     * early stop leaves no later call pending.
     */
    private Runnable stopSearchRunnable = new Runnable() {

        @Override
        public void run() {
            stopSearch();
        }
    };

    private MediaRouter.Callback routeCallback = new MediaRouter.Callback() {

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            log("onRouteAdded " + route.getName());
            CastDevice device = CastDevice.getFromBundle(route.getExtras());
            // Routes without a Cast device, and those whose friendly name is Nearby device in any
            // letter case, are skipped and never reach listeners.
            if (device != null && !device.getFriendlyName().equalsIgnoreCase("Nearby device")) {
                foundDevices.put(device.getDeviceId(), device);
                sendEvent(Event.TV_FOUND, new Device().setId(device.getDeviceId()).setName(device.getFriendlyName()).setType(castType));
            }
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            log("onRouteRemoved " + route.getName());
            CastDevice device = CastDevice.getFromBundle(route.getExtras());
            if (device != null) {
                foundDevices.remove(device.getDeviceId());
                sendEvent(Event.TV_LOST, new Device().setId(device.getDeviceId()).setName(device.getFriendlyName()).setType(castType));
            }
        }
    };
    /**
     * When the receiver app disconnects, the whole session is torn down and the app is asked to
     * close.
     */
    private Cast.Listener castListener = new Cast.Listener() {

        @Override
        public void onApplicationDisconnected(int statusCode) {
            log("onApplicationDisconnected " + statusCode);
            super.onApplicationDisconnected(statusCode);
            disconnect(true);
        }
    };

    private CastController(Context context) {
        // Missing or outdated Play services are reported to listeners, but the controller is still
        // built.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            sendError(Error.playServicesOutdated, device);
        }
        this.context = context;
        foundDevices = new HashMap<>();
    }

    /**
     * Synchronized so concurrent first calls build one instance; later calls return that instance
     * and ignore the context they pass.
     */
    public static synchronized CastController getInstance(Context parent) {
        if (instance == null) {
            instance = new CastController(parent);
        }
        return instance;
    }

    @Override
    protected final String getName() {
        return CastController.class.getSimpleName();
    }

    @Override
    public final boolean isActive() {
        // A client that is still connecting counts as active, so connect refuses a second device
        // while a connection is under way.
        return apiClient != null && (apiClient.isConnected() || apiClient.isConnecting());
    }

    public final void startSearch(@NonNull HashMap<Device.Type, String> appIds, long timeout) {
        log("startSearch");
        // Does nothing while a search is running or when no non-null Cast app id is supplied.
        if (!searching && appIds.containsKey(castType) && appIds.get(castType) != null) {
            // For a new or changed app id, the selector is rebuilt for that receiver's category
            // and the router is fetched on the main thread.
            if (this.appId == null || !this.appId.equals(appIds.get(castType))) {
                this.appId = appIds.get(castType);
                routeSelector = new MediaRouteSelector.Builder()
                        .addControlCategory(CastMediaControlIntent.categoryForCast(appId))
                        .build();
                //noinspection ResourceType
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (CastController.this.context != null) {
                            mediaRouter = MediaRouter.getInstance(context);
                        }
                    }
                });
            }
            // Earlier results are dropped so each search reports only the devices it sees itself.
            foundDevices.clear();
            searching = true;
            // Both posts go to the same main handler and run in order, so a router fetched above
            // exists before this callback is added with active scanning and unfiltered events.
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mediaRouter != null) {
                        mediaRouter.addCallback(routeSelector, routeCallback,
                                MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN | MediaRouter.CALLBACK_FLAG_UNFILTERED_EVENTS);
                    }
                }
            });
            // stop search after delay
            mainHandler.postDelayed(stopSearchRunnable, timeout);
        }
    }

    public final void stopSearch() {
        log("stopSearch");
        // Cancelling the timeout first keeps a manual stop from being followed by a second,
        // delayed stop.
        mainHandler.removeCallbacks(stopSearchRunnable);
        if (searching) {
            searching = false;
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mediaRouter != null) {
                        mediaRouter.removeCallback(routeCallback);
                    }
                }
            });
            // TV_NOT_FOUND is sent only when a running search ends with no device kept.
            if (foundDevices.isEmpty()) {
                sendEvent(Event.TV_NOT_FOUND, null);
            }
        }
    }

    /**
     * Builds new Device objects from the current search results; the list is empty before any
     * search and after disconnect.
     */
    public final ArrayList<Device> getDevices() {
        log("getTVList");
        ArrayList<Device> devices = new ArrayList<>();
        for (CastDevice castDevice : foundDevices.values()) {
            devices.add(new Device().setId(castDevice.getDeviceId()).setName(castDevice.getFriendlyName()).setType(castType));
        }
        return devices;
    }

    @Override
    public final void connect(@NonNull Device device) {
        log("connect");
        // A new connection is allowed when no device is set or the previous client is neither
        // connected nor connecting; otherwise alreadyConnected is reported for the current device.
        if (this.device == null || !isActive()) {
            this.device = device;
            if (foundDevices.get(device.getId()) == null) {
                sendError(Error.connectionError, device);
            } else {
                CastDevice castDevice = foundDevices.get(device.getId());
                Cast.CastOptions.Builder castOptionsBuilder = new Cast.CastOptions.Builder(castDevice, castListener);
                // The client carries the chosen CastDevice and castListener; the outcome arrives
                // in onConnected or onConnectionFailed.
                apiClient = new GoogleApiClient.Builder(context)
                        .addApi(Cast.API, castOptionsBuilder.build())
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
                apiClient.connect();
            }
        } else {
            sendError(Error.alreadyConnected, this.device);
        }
    }

    @Override
    public final void disconnect(boolean closeApp) {
        log("disconnect");
        // The base step stops a running slideshow, and that stop message still needs the connected
        // client and channel, so it runs before the teardown below.
        super.disconnect(closeApp);
        stopSearch();
        if (apiClient != null) {
            // Callbacks are removed first so that tearing down this client leads to no further
            // onConnected or failure handling here.
            apiClient.unregisterConnectionCallbacks(this);
            apiClient.unregisterConnectionFailedListener(this);
            if (appLaunched) {
                if (apiClient.isConnected() || apiClient.isConnecting()) {
                    try {
                        // With closeApp the receiver session is stopped by its id; otherwise the
                        // sender only leaves and the app keeps running.
                        if (closeApp) {
                            Cast.CastApi.stopApplication(apiClient, sessionId);
                        } else {
                            Cast.CastApi.leaveApplication(apiClient);
                        }
                        if (messageChannel != null) {
                            Cast.CastApi.removeMessageReceivedCallbacks(apiClient, messageChannel.getNamespace());
                            messageChannel = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                appLaunched = false;
            }
            if (apiClient.isConnected() || apiClient.isConnecting()) {
                apiClient.disconnect();
            }
            // Once the client is null, pending result callbacks see apiClient == null and ignore
            // their results.
            apiClient = null;
        }
        //noinspection ResourceType
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mediaRouter != null) {
                    // Returns MediaRouter to its default route on the main thread.
                    mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
                }
            }
        });
        // All session state is reset, including the found devices and the app id, so a new search
        // is needed before the next connect; DISCONNECTED is sent only if a device was set.
        reconnecting = false;
        sessionId = null;
        foundDevices.clear();
        appId = null;
        if (device != null) {
            sendEvent(Event.DISCONNECTED, device);
            device = null;
        }
    }

    @Override
    protected final void loadMedia(@NonNull MediaDescription description, RequestParameters params) {
        log("fetchNext " + description.getUrl());
        String url = description.getUrl();
        if (url == null) {
            sendError(Error.contentLinkError, device);
        } else {
            // A missing MIME type is derived from the URL before the description is serialized
            // into the load message.
            if (description.getMime() == null) {
                description.setMime(Utils.getMimeType(url));
            }
            Message message = new Message().setEvent(loadStartEvent).setMediaDescription(description).setRequestParameters(params);
            sendMessage(new Gson().toJson(message));
        }
    }

    @Override
    public final void pause() {
        Message message = new Message().setEvent(pauseEvent);
        sendMessage(new Gson().toJson(message));
    }

    @Override
    public final void resume() {
        Message message = new Message().setEvent(resumeEvent);
        sendMessage(new Gson().toJson(message));
    }

    @Override
    public final void stopMedia() {
        Message message = new Message().setEvent(stopMediaEvent);
        sendMessage(new Gson().toJson(message));
        // Slides still waiting to be sent are dropped together with any scheduled batch.
        clearSlides();
    }

    @Override
    public final void volumeUp() {
        try {
            // Volume is a fraction from 0.0 to 1.0, stepped by 0.01 and clamped; for example 0.995
            // + 0.01 = 1.005, which is sent as 1.0.
            double volume = Cast.CastApi.getVolume(apiClient) + 0.01;
            Cast.CastApi.setVolume(apiClient, Math.min(volume, 1.0));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            sendError(Error.volumeControlFailed, device);
        }
    }

    @Override
    public final void volumeDown() {
        try {
            double volume = Cast.CastApi.getVolume(apiClient) - 0.01;
            Cast.CastApi.setVolume(apiClient, Math.max(volume, 0.0));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            sendError(Error.volumeControlFailed, device);
        }
    }

    @Override
    public final void startSlideshow(@NonNull ArrayList<MediaDescription> content,
                                     MediaDescription background,
                                     RequestParameters params,
                                     int slideDuration,
                                     int animationDuration,
                                     MediaEvent.AnimationType type,
                                     boolean repeat) {
        super.startSlideshow(content, background, params, slideDuration, animationDuration, type, repeat);
        // The caller's list becomes the pending queue, and slides are removed from it as they are
        // sent.
        pendingSlides = content;
        Message message = new Message().setEvent(startSlideshowEvent).setMediaDescription(background).setRequestParameters(params)
                .setAnimationDuration(animationDuration).setSlideDuration(slideDuration).setType(type.name()).setRepeated(repeat);
        // The start message carries as many leading slides as fit; the rest are sent later by
        // addSlidesRunnable after successful sends.
        addSlides(message);
        sendMessage(new Gson().toJson(message));
    }

    private boolean addSlides(Message message) {
        // add slides to start slideshow and add slideshow messages
        int messageLength = new Gson().toJson(message).length();
        ArrayList<MediaDescription> slides = new ArrayList<>();
        // Locked so that clearSlides cannot empty the queue in the middle of a batch.
        synchronized (this) {
            while (!pendingSlides.isEmpty()) {
                int newMessageLength = messageLength + pendingSlides.get(0).getLength();
                if (newMessageLength < maxMessageLength) {
                    slides.add(pendingSlides.remove(0));
                    messageLength = newMessageLength;
                } else {
                    break;
                }
            }
        }
        log("slides left " + pendingSlides.size());
        message.setSlides(slides);
        // Returns whether any slide was taken; addSlidesRunnable sends nothing when it is false.
        return !slides.isEmpty();
    }

    @Override
    protected final void stopSlideshow() {
        // Acts only while the receiver has reported a running slideshow; pending slides are
        // cleared before the stop message so that no batch follows it.
        if (slideshowRunning) {
            clearSlides();
            Message message = new Message().setEvent(stopSlideshowEvent);
            sendMessage(new Gson().toJson(message));
            super.stopSlideshow();
        }
    }

    @Override
    public final void nextSlide() {
        // The base call reports slideshowNotRunning when no slideshow runs; the command is sent
        // only while one runs.
        super.nextSlide();
        if (slideshowRunning) {
            Message message = new Message().setEvent(nextSlideEvent);
            sendMessage(new Gson().toJson(message));
        }
    }

    @Override
    public final void previousSlide() {
        super.previousSlide();
        if (slideshowRunning) {
            Message message = new Message().setEvent(previousSlideEvent);
            sendMessage(new Gson().toJson(message));
        }
    }

    private void clearSlides() {
        synchronized (this) {
            pendingSlides.clear();
        }
        // Removing the runnable keeps an already scheduled batch from being sent.
        mainHandler.removeCallbacks(addSlidesRunnable);
    }

    private void sendMessage(String message) {
        // Sending needs a connected client and a registered channel; otherwise connectionError is
        // reported and nothing is sent.
        if (apiClient != null && apiClient.isConnected() && messageChannel != null) {
            if (message.length() > maxMessageLength) {
                long id = System.currentTimeMillis();
                // split message into parts
                String[] parts = new String[message.length() / maxMessageLength + 1];
                for (int i = 0; i <= message.length() / maxMessageLength; i++) {
                    parts[i] = message.substring(i * maxMessageLength, Math.min((i + 1) * maxMessageLength, message.length()));
                }
                // start sending parts
                ChunkMessage chunkMessage = new ChunkMessage().setEvent(chunkMessageEvent).setId(id).setCount(parts.length);
                sendPayload(new Gson().toJson(chunkMessage));
                for (int i = 0; i < parts.length; i++) {
                    ChunkPartMessage chunkPartMessage = new ChunkPartMessage().setEvent(chunkPartEvent).setId(id).setIndex(i).setMessage(parts[i]);
                    sendPayload(new Gson().toJson(chunkPartMessage));
                }
            } else {
                sendPayload(message);
            }
        } else {
            sendError(Error.connectionError, device);
        }
    }

    private void sendPayload(String message) {
        log("sendMessage " + message);
        // Each send is asynchronous, and its result callback is what keeps the slide batches
        // going.
        Cast.CastApi.sendMessage(apiClient, messageChannel.getNamespace(), message).setResultCallback(new ResultCallback() {

            @Override
            public void onResult(@NonNull Result result) {
                Status status = (Status) result;
                log("send message result " + status.getStatus().isSuccess() + " " + status.getStatus().getStatusCode());
                if (apiClient == null) {
                    log("client has been disconnected");
                } else if (status.isSuccess()) {
                    // After any successful send with slides still pending, the next batch is
                    // scheduled 5000 ms later; removing the runnable first keeps only one batch
                    // scheduled.
                    if (!pendingSlides.isEmpty()) {
                        mainHandler.removeCallbacks(addSlidesRunnable);
                        mainHandler.postDelayed(addSlidesRunnable, resendDelay);
                    }
                } else {
                    sendError(Error.messageError, device);
                }
            }
        });
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        log("onConnected");
        if (apiClient != null) {
            // A connection resumed after suspension reuses the running app: the channel is
            // registered again unless the hint says the app is no longer running.
            if (reconnecting) {
                reconnecting = false;
                if (connectionHint != null && connectionHint.getBoolean(Cast.EXTRA_APP_NO_LONGER_RUNNING)) {
                    disconnect(true);
                } else {
                    registerChannel();
                }
            } else {
                // launch the receiver app
                Cast.CastApi.launchApplication(apiClient, appId).setResultCallback(new ResultCallback() {

                    @Override
                    public void onResult(@NonNull Result result) {
                        Cast.ApplicationConnectionResult connectionResult = (Cast.ApplicationConnectionResult) result;
                        log("launch app result " + connectionResult.getStatus().isSuccess() + " " + connectionResult.getStatus());
                        // A launch result that arrives after disconnect is ignored.
                        if (apiClient == null) {
                            log("client has been disconnected");
                        } else if (connectionResult.getStatus().isSuccess()) {
                            sendEvent(Event.CONNECTED, device);
                            // appLaunched and sessionId are stored before the channel is
                            // registered, so disconnect can stop the app if registration fails.
                            appLaunched = true;
                            sessionId = connectionResult.getSessionId();
                            registerChannel();
                        } else {
                            sendError(Error.launchFailed, device);
                            disconnect(true);
                        }
                    }
                });
            }
        }
    }

    private void registerChannel() {
        try {
            // The channel object is reused across reconnects; only its callback registration is
            // repeated.
            if (messageChannel == null) {
                messageChannel = new MessageChannel();
            }
            Cast.CastApi.setMessageReceivedCallbacks(apiClient, messageChannel.getNamespace(), messageChannel);
        } catch (IOException e) {
            e.printStackTrace();
            sendError(Error.messageError, device);
            disconnect(true);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        log("onConnectionSuspend " + cause);
        // Nothing is torn down here; the next onConnected decides how to resume.
        reconnecting = true;
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        log("onConnectionFailed " + result.getErrorMessage());
        // Any connection failure is reported and followed by a full disconnect that closes the
        // app.
        sendError(Error.connectionError, device);
        disconnect(true);
    }

    /**
     * Receives the receiver app's messages on the namespace read from the cast_namespace string
     * resource.
     */
    private class MessageChannel implements Cast.MessageReceivedCallback {

        public final String getNamespace() {
            return context.getString(R.string.cast_namespace);
        }

        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
            log("onMessageReceived " + message);
            try {
                Message msg = new Gson().fromJson(message, Message.class);
                // Only ERROR and MEDIA_PLAYBACK events reach listeners; other events are ignored,
                // and malformed JSON or a null event throws and is caught below.
                switch (msg.getEvent()) {
                    case errorEvent:
                        sendError(msg.getError(), device);
                        break;
                    case mediaPlaybackEvent:
                        // The media event is forwarded with its uri set from the message's text
                        // field.
                        sendMediaEvent(msg.getMediaEvent().setUri(msg.getMessage()), device);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
