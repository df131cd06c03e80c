/*
 * Finds TVs on the local network through the multiscreen library's Search and keeps each found
 * service and its model name in two maps keyed by service id, which getDevices turns into Device
 * objects. connect builds an Application on the chosen service from the app id stored by
 * startSearch, so a search with a TIZEN app id must find the device first. Playback and slideshow
 * commands go to the TV host as named events, most with a JSON Message payload. ERROR,
 * MEDIA_PLAYBACK and CLOSE messages from the TV come back through onMessage and are passed on as
 * errors or media events. A dropped channel is reconnected one second later unless the TV sent
 * CLOSE.
 */
package com.pelvatix.smartview.controller;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.samsung.multiscreen.Application;
import com.samsung.multiscreen.Channel;
import com.samsung.multiscreen.Client;
import com.samsung.multiscreen.Result;
import com.samsung.multiscreen.Search;
import com.samsung.multiscreen.Service;
import com.pelvatix.smartview.R;
import com.pelvatix.smartview.event.Event;
import com.pelvatix.smartview.event.MediaEvent;
import com.pelvatix.smartview.model.Device;
import com.pelvatix.smartview.model.MediaDescription;
import com.pelvatix.smartview.model.Message;
import com.pelvatix.smartview.model.RequestParameters;
import com.pelvatix.smartview.service.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TizenController extends Controller implements Channel.OnConnectListener,
        Channel.OnDisconnectListener, Channel.OnErrorListener, Channel.OnMessageListener,
        Search.OnServiceFoundListener, Search.OnServiceLostListener, Search.OnStartListener, Search.OnStopListener {

    public static final Device.Type tizenType = Device.Type.TIZEN;
    /**
     * Shared instance; it keeps the Context of the first getInstance call for as long as it lives.
     */
    private static TizenController instance = null;
    private Search search;
    private Context context;
    /**
     * Found services keyed by service id, filled by onFound and read by connect and getDevices.
     */
    private HashMap<String, Service> services;
    /**
     * Model names from the device info, under the same service ids as services.
     */
    private HashMap<String, String> modelNames;
    /**
     * App id taken from the TIZEN entry passed to startSearch; connect reports connectionError
     * while it is null.
     */
    private String appId;
    private Application application;
    /**
     * Cleared by a CLOSE message and set again by onConnect; reconnectTask reads it when it runs.
     */
    private boolean shouldReconnect = true;

    private TizenController(Context context) {
        this.context = context;
        this.services = new HashMap<>();
        this.modelNames = new HashMap<>();
    }

    /**
     * Later calls return the same instance and ignore the Context they pass.
     */
    public static synchronized TizenController getInstance(Context context) {
        if (instance == null) {
            instance = new TizenController(context);
        }
        return instance;
    }

    @Override
    protected final String getName() {
        return "TizenController";
    }

    @Override
    public final boolean isActive() {
        return application != null && application.isConnected();
    }

    /**
     * Without a non-null TIZEN entry in appIds nothing happens and any earlier appId stays in
     * place.
     */
    public final void startSearch(@NonNull HashMap<Device.Type, String> appIds, long timeout) {
        log("startSearch");
        if (appIds.containsKey(tizenType) && appIds.get(tizenType) != null) {
            appId = appIds.get(tizenType);
            // When the current search is kept (non-null and isSearching() true), nothing is cleared and no
            // second timeout is scheduled.
            if (search == null || !search.isSearching()) {
                // Dropping the previous search's results means a TV that is no longer present is
                // not listed again.
                services.clear();
                modelNames.clear();
                search = Service.search(context);
                search.setOnStartListener(this);
                search.setOnStopListener(this);
                search.setOnServiceFoundListener(this);
                search.setOnServiceLostListener(this);
                search.start();
                // With a timeout of 10000, stopSearchTask calls stopSearch 10 s after the start.
                mainHandler.postDelayed(stopSearchTask, timeout);
            }
        }
    }

    public final void stopSearch() {
        log("stopSearch");
        // Removing the pending timeout first keeps an earlier timer from stopping a search started
        // later.
        mainHandler.removeCallbacks(stopSearchTask);
        if (search != null && search.isSearching()) {
            search.stop();
            search = null;
        }
    }

    public final ArrayList<Device> getDevices() {
        log("getTVList");
        ArrayList<Device> result = new ArrayList<>();
        // Each call builds new Device objects; the model is null for a service with no entry in
        // modelNames.
        for (Service service : services.values()) {
            Device device = new Device()
                    .setId(service.getId())
                    .setName(service.getName())
                    .setType(tizenType)
                    .setModel(modelNames.get(service.getId()));
            result.add(device);
        }
        return result;
    }

    @Override
    public final void connect(@NonNull Device device) {
        log("connect");
        // While connected, the device already held is reported with alreadyConnected and the new
        // device is ignored.
        if (this.device != null && isActive()) {
            sendError(com.pelvatix.smartview.event.Error.alreadyConnected, this.device);
        } else {
            // The device is stored before the checks, so the connectionError below carries it.
            this.device = device;
            // The service is missing when the device was never found, was lost, or the maps were
            // cleared by disconnect.
            if (appId == null || services.get(device.getId()) == null) {
                sendError(com.pelvatix.smartview.event.Error.connectionError, this.device);
            } else {
                // An app id starting with "http" is parsed as a Uri; any other value is passed on
                // as a plain id string.
                if (appId.startsWith("http")) {
                    application = services.get(device.getId()).createApplication(Uri.parse(appId), context.getString(R.string.channel_id));
                } else {
                    application = services.get(device.getId()).createApplication(appId, context.getString(R.string.channel_id));
                }
                application.setDebug(logEnabled);
                application.setOnConnectListener(this);
                application.setOnDisconnectListener(this);
                application.setOnErrorListener(this);
                // These calls come after the application exists, because subscribe does nothing
                // while application is null.
                subscribe("ERROR");
                subscribe("MEDIA_PLAYBACK");
                subscribe("CLOSE");
                Map<String, String> attributes = new HashMap<>();
                attributes.put("name", Utils.getDeviceName());
                // 5 * 60 * 1000 gives 300000 ms.
                application.setConnectionTimeout(5 * 60 * 1000);
                // Success only logs here; listeners get CONNECTED from onConnect.
                application.connect(attributes, new Result() {
                    @Override
                    public final void onSuccess(Object client) {
                        log("connect success " + ((Client) client).getChannel().isConnected());
                    }

                    @Override
                    public final void onError(com.samsung.multiscreen.Error error) {
                        log("connect error");
                        // The library error's message and code are copied into a new Error, so
                        // listeners see the library's code, not one of the 1001-range constants.
                        sendError(new com.pelvatix.smartview.event.Error()
                                .setDescription(error.getMessage())
                                .setCode(error.getCode()), TizenController.this.device);
                    }
                });
            }
        }
    }

    // Reconnects after the channel drops, unless the TV closed it
    private Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            // The flag is read when the task runs, not when it is posted, so a CLOSE that arrives
            // during the delay still stops the reconnect.
            if (shouldReconnect) {
                reconnect();
            }
        }
    };

    /**
     * Goes through connect with the stored device; after a drop isActive is false, so a fresh
     * application is built.
     */
    public final void reconnect() {
        log("reconnect " + device);
        if (device != null) {
            connect(device);
        }
    }

    @Override
    public final void disconnect(boolean forceStop) {
        log("disconnect");
        super.disconnect(forceStop);
        // Stopping the search and clearing the maps means a later connect needs a new search.
        stopSearch();
        if (application != null) {
            application.disconnect(forceStop, new Result() {
                @Override
                public final void onSuccess(Object client) {
                    log("disconnect success");
                }

                @Override
                public final void onError(com.samsung.multiscreen.Error error) {
                    log("disconnect error");
                }
            });
        }
        services.clear();
        modelNames.clear();
        if (device != null) {
            sendEvent(Event.DISCONNECTED, device);
            // With device null, a reconnectTask still pending from onDisconnect finds no device
            // and does nothing.
            device = null;
        }
    }

    @Override
    protected final void loadMedia(@NonNull MediaDescription mediaDescription, RequestParameters requestParameters) {
        log("fetchNext " + mediaDescription.getUrl());
        String mediaUrl = mediaDescription.getUrl();
        // A null URL sends nothing to the TV and reports contentLinkError.
        if (mediaUrl == null) {
            sendError(com.pelvatix.smartview.event.Error.contentLinkError, device);
        } else {
            if (mediaDescription.getMime() == null) {
                // Fills in the caller's own MediaDescription, using the type Utils.getMimeType
                // gives for the URL.
                mediaDescription.setMime(Utils.getMimeType(mediaUrl));
            }
            Message message = new Message()
                    .setMediaDescription(mediaDescription)
                    .setRequestParameters(requestParameters);
            sendMessage("LOAD_START", new Gson().toJson(message));
        }
    }

    @Override
    public final void pause() {
        // Control commands carry no payload; the event name alone tells the host what to do.
        sendMessage("PAUSE", null);
    }

    @Override
    public final void resume() {
        sendMessage("RESUME", null);
    }

    @Override
    public final void stopMedia() {
        sendMessage("STOP_MEDIA", null);
    }

    @Override
    public final void volumeUp() {
        sendMessage("SET_VOLUME_UP", null);
    }

    @Override
    public final void volumeDown() {
        sendMessage("SET_VOLUME_DOWN", null);
    }

    @Override
    public final void startSlideshow(@NonNull ArrayList<MediaDescription> slides, MediaDescription audio, RequestParameters audioParameters, int slideDuration, int animationDuration, MediaEvent.AnimationType animationType, boolean repeated) {
        // The base class runs first, then the audio, timing, animation name such as "FADE", the
        // slides and the repeat flag go out in one JSON message.
        super.startSlideshow(slides, audio, audioParameters, slideDuration, animationDuration, animationType, repeated);
        Message message = new Message()
                .setMediaDescription(audio)
                .setRequestParameters(audioParameters)
                .setAnimationDuration(animationDuration)
                .setSlideDuration(slideDuration)
                .setType(animationType.name()).setSlides(slides).setRepeated(repeated);
        sendMessage("START_SLIDESHOW", new Gson().toJson(message));
    }

    @Override
    protected final void stopSlideshow() {
        // Nothing is sent when no slideshow is running; the base class is called only after the
        // stop command has been published.
        if (slideshowRunning) {
            sendMessage("STOP_SLIDESHOW", null);
            super.stopSlideshow();
        }
    }

    @Override
    public final void nextSlide() {
        super.nextSlide();
        // The flag is checked after the base class has handled the step.
        if (slideshowRunning) {
            sendMessage("NEXT_SLIDE", null);
        }
    }

    @Override
    public final void previousSlide() {
        super.previousSlide();
        if (slideshowRunning) {
            sendMessage("PREVIOUS_SLIDE", null);
        }
    }

    private void subscribe(String event) {
        // Registers this controller's onMessage for one event name on the current application.
        if (application != null) {
            application.addOnMessageListener(event, this);
        }
    }

    private void sendMessage(String event, String message) {
        // Every command goes through here and is addressed to "host". Without an application, or
        // when isConnected() is false, the command is dropped and connectionError is reported.
        if (application != null && application.isConnected()) {
            log("sendMessage " + event + " " + message);
            application.publish(event, message, "host");
        } else {
            sendError(com.pelvatix.smartview.event.Error.connectionError, device);
        }
    }

    @Override
    public final void onFound(final Service service) {
        // A service is stored only once its device info arrives; on error it is never listed or
        // connectable.
        service.getDeviceInfo(new Result() {
            @Override
            public final void onSuccess(Object device) {
                // Keyed by service.getId(), the same value getDevices uses as the Device id, so
                // connect can look the service up.
                services.put(service.getId(), service);
                // Stored under the same id as the service so getDevices can pair the two.
                modelNames.put(service.getId(), ((com.samsung.multiscreen.Device) device).getModel());
                log(modelNames.toString());
                sendEvent(Event.TV_FOUND, new Device()
                        .setId(service.getId())
                        .setName(service.getName())
                        .setType(tizenType)
                        .setModel(((com.samsung.multiscreen.Device) device).getModel()));
            }

            @Override
            public final void onError(com.samsung.multiscreen.Error error) {
            }
        });
        log("onFound " + service);
    }

    @Override
    public final void onLost(Service service) {
        log("onLost " + service);
        // After removal, connect to this TV reports connectionError until it is found again.
        services.remove(service.getId());
        sendEvent(Event.TV_LOST, new Device().setId(service.getId()).setName(service.getName()).setType(tizenType));
    }

    @Override
    public final void onStart() {
        log("onStart");
    }

    @Override
    public final void onStop() {
        log("onStop");
        // TV_NOT_FOUND, with a null device, is sent only when the search ends with no service
        // stored.
        if (services.isEmpty()) {
            sendEvent(Event.TV_NOT_FOUND, null);
        }
    }

    @Override
    public final void onConnect(Client client) {
        log("onConnect " + client + " " + client.getChannel().isConnected());
        // Setting the flag again lets a later drop reconnect even if the TV sent CLOSE before.
        shouldReconnect = true;
        sendEvent(Event.CONNECTED, device);
    }

    @Override
    public final void onDisconnect(Client client) {
        log("onDisconnect " + client);
        // The reconnect waits 1000 ms and then depends on shouldReconnect.
        mainHandler.postDelayed(reconnectTask, 1000);
    }

    @Override
    public final void onError(com.samsung.multiscreen.Error error) {
        log("onError " + error.getCode());
    }

    @Override
    public final void onMessage(com.samsung.multiscreen.Message message) {
        log("onMessage " + message.getEvent());
        try {
            // Without data an empty Message is used; otherwise the data's string form is parsed as
            // Message JSON.
            com.pelvatix.smartview.model.Message msg = (message.getData() == null) ?
                    new com.pelvatix.smartview.model.Message() : new Gson().fromJson(message.getData().toString(), com.pelvatix.smartview.model.Message.class);
            switch (message.getEvent()) {
                case "CLOSE":
                    // CLOSE only clears the flag, so the onDisconnect that follows schedules a
                    // reconnectTask that does nothing.
                    shouldReconnect = false;
                    break;
                case "ERROR":
                    sendError(msg.getError(), device);
                    break;
                case "MEDIA_PLAYBACK":
                    // The message text is set as the uri of the media event before it is passed
                    // on.
                    sendMediaEvent(msg.getMediaEvent().setUri(msg.getMessage()), device);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Ends the search once the search timeout has passed
    private Runnable stopSearchTask = new Runnable() {
        @Override
        public void run() {
            stopSearch();
        }
    };

}
