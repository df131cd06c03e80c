/*
 * Casts media items to a remote receiver and keeps the app's UI and system services in step with
 * that remote playback, as one shared instance. It finds cast routes through MediaRouter, owns at
 * most one ChromecastSession, and moves through ordered states: idle, connecting, loading,
 * playing. Callers raise a target with requestState, which runs one transitionStep; the session
 * callbacks onSessionLaunched, onLoadFinished and onPlaybackResumed run the next step while
 * requestedState is still above state. The fields state, requestedState and transitioning are
 * shared by all of these, and mediaItem, playbackUri, playbackIndex and startPosition must be set
 * before a load starts. Wake and Wi-Fi locks, the lock-screen remote control client, registered
 * listeners and the picker and mini player popovers are acquired or cleared as the session rises
 * and falls.
 */
package com.altarel.IMP.chromecast;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaRouter.RouteInfo;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.altarel.IMP.activity.gallery.MediaPresentationInfo;
import com.altarel.IMP.activity.video.ChromeCastVideoView;
import com.altarel.IMP.analytics.AnalyticsTracker;
import com.altarel.IMP.chromecast.analyzer.AnalyzerFactory;
import com.altarel.IMP.chromecast.playlist.PlaylistSender;
import com.altarel.IMP.chromecast.remote.RemoteControlHolder;
import com.altarel.IMP.chromecast.remote.RemoteControlRegistry;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.imagemanager.Image;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageOptions;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.imagemanager.ImageRequestListener;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.chromecast.ConnectedCastMenu;
import com.altarel.IMP.ui.chromecast.DevicePickerPopover;
import com.altarel.IMP.ui.chromecast.MiniPlayerPopover;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.AppEnvironment;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.TagLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Session playback callbacks, picker, menu and mini player actions, and NotificationCenter
 * notifications all arrive on this single object, so every event goes through the same state
 * fields.
 */
public class ChromeController implements ChromecastSession.PlaybackListener, DevicePickerPopover.DevicePickerListener,
        ConnectedCastMenu.CastMenuListener, MiniPlayerPopover.MiniPlayerListener, NotificationObserver  {
    /**
     * Supplies the item shown on screen. onCastDeviceSelected copies it into mediaItem,
     * closeSession closes it, and several callbacks act only while a presenter is set.
     */
    public interface Presenter {
        void closePresenter();
        MediaItem getPresentedItem();
    }

    /**
     * Receivers of status fan-out. Each notify method calls every registered listener in the order
     * they were added.
     */
    public interface ChromecastListener {
        void onThumbnailLoaded();
        void onMediaStatusUpdated(MediaItem item, String deviceName, int playerState);
        void onVisibilityChanged(boolean visible);
        void onEvent(ChromecastEvent event);
    }

    /**
     * Null while idle; replaced on each idle-to-connecting step by createSession, or by
     * connectToRoute when rejoining a saved session.
     */
    protected ChromecastSession session;
    protected MediaRouter mediaRouter;
    protected MediaRouteSelector routeSelector;
    /**
     * Set to null by stopSession after it is closed, which is why removeRouteCallback checks it.
     */
    protected ChromecastRouteCallback routeCallback;
    /**
     * The Constant STATE_IDLE.
     * No CastDevice is selected (but may be available). No Chromecast session.
     */
    private static final int STATE_IDLE = 1;

    /**
     * The Constant STATE_CONNECTING.
     * CastDevice selected, connection and application launch in process.
     */
    private static final int STATE_CONNECTING = 2;

    /**
     * The Constant STATE_LOADING.
     * Chromecast session initiated, loading media into the Chromecast.
     */
    private static final int STATE_LOADING = 3;

    /**
     * The Constant STATE_PLAYING.
     * Media loading is done, playing remotely in the Cast device.
     */
    private static final int STATE_PLAYING = 4;

    /**
     * The URI of the media to be cast.
     */
    private Uri playbackUri;
    /**
     * The playlist position for the currently playing item.
     */
    private int playbackIndex;
    /**
     * The start position of item to be played, it may be 0 if the playback should start
     * from beginning
     */
    private double startPosition = 0;
    /**
     * The video view presenting the cast playback.
     */
    private ChromeCastVideoView videoView;

    /**
     * The device picker currently shown.
     */
    private DevicePickerPopover routePicker;

    /**
     * The mini player currently shown.
     */
    private MiniPlayerPopover controlDialog;

    /**
     * The cast menu currently shown.
     */
    private ConnectedCastMenu optionsDialog;

    /**
     * The currently selected cast device.
     */
    protected CastDeviceInfo currentDevice;

    /**
     * ChromeCast media item; for info use.
     */
    private MediaItem mediaItem;

    /**
     * This is the reference to the View where the chromecast status-text is being shown.
     */
    private TextView statusText;

    /**
     * The playlist being sent to the cast device.
     */
    private PlaylistSender playlist;

    /**
     * Zeroed at every transitionStep and at playback end, stamped with the current time in
     * onPlaybackResumed; reportPlaybackPosition only reports once more than 5000 ms have passed
     * since it.
     */
    private long transitionTime;

    /**
     * The state actually reached. requestState compares states with < and >, so the STATE_
     * constants must stay ascending in the order they are reached.
     */
    private int state = STATE_IDLE;
    /**
     * The target state. Callbacks keep stepping while it is above state and step down to it when
     * it is below.
     */
    private int requestedState = STATE_IDLE;
    /**
     * True while a chain of steps towards a higher target is running; setState clears it only when
     * state equals requestedState.
     */
    private boolean transitioning = false;
    /**
     * Set by stopSession so that selectRoute no longer forwards the default route to routeCallback
     * during and after shutdown.
     */
    protected boolean stopping = false;

    /**
     * Order matters: the locks, listener list and audio services are prepared first, then the
     * route callback with active discovery, then startTime, observers, and finally restoreSession,
     * which needs mediaRouter and startTime already set.
     */
    protected ChromeController() {
        TagLogger.info("RP-ChromeCast", "I'm creating a new instance of ChromeController!");
        stopping = false;
        PowerManager pm = (PowerManager) AppContext.getInstance().getBaseContext().getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off; it is acquired in
        // onPlaybackResumed and released at playback end or on the idle step.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ServerWakeLock");

        WifiManager wm = (WifiManager) AppContext.getInstance().getBaseContext().getSystemService(Context.WIFI_SERVICE);
        // Held together with the wake lock so the Wi-Fi link stays at full performance while
        // casting.
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MyWifiLock") ;

        listeners = new ArrayList<>();
        IntentFilter filterAuth = new IntentFilter();
        filterAuth.addAction("android.net.wifi.supplicant.CONNECTION_CHANGE");

        audioManager = (AudioManager) AppContext.getInstance().getBaseContext().getSystemService(Context.AUDIO_SERVICE);
        // Target of the media button PendingIntent built in setupRemoteControl.
        buttonReceiverName = new ComponentName(AppContext.getInstance().getBaseContext(), MediaButtonReceiver.class);

        routeCallback = new ChromecastRouteCallback();
        mediaRouter = MediaRouter.getInstance(AppContext.getInstance().getApplicationContext());
        // Only routes that support the receiver application given by
        // AppEnvironment.getReceiverAddress match this selector.
        routeSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(AppEnvironment.getReceiverAddress())).build();
        // CALLBACK_FLAG_REQUEST_DISCOVERY makes the router actively scan for matching routes while
        // this callback is registered.
        mediaRouter.addCallback(routeSelector, routeCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        // Start of the 5000 ms window in which connectToRoute and reconnectIfRecent may rejoin a
        // saved session.
        startTime = System.currentTimeMillis();
        registerListeners();
        // Routes may not be discovered yet at this point; a later "cddco" notification retries
        // through reconnectIfRecent while still inside the window.
        restoreSession();
    }

    private static ChromeController instance;
    /**
     * Synchronized on the class, so concurrent first calls still create a single controller.
     */
    public static synchronized ChromeController getInstance() {
        if (instance == null) {
            instance = new ChromeController();
        }
        return instance;
    }

    /**
     * Tests instance for null before calling getInstance, so checking availability never builds
     * the controller as a side effect.
     */
    public static boolean isCastAvailable() {
        return ConfigManager2.getConfig().isChromecastEnabled() &&
                instance != null && getInstance().hasActiveDevice();
    }

    /**
     * Exceptions from stopSession are swallowed so the singleton is always cleared; the next
     * getInstance builds a new controller, which again reads the saved route and session ids.
     */
    public static synchronized void destroyInstance(boolean notify) {
        if (instance != null) {
            try {
                instance.stopSession(notify);
            } catch (Exception e) {}
            instance = null;
        }
    }

    /**
     * Undoes the "app.suspending" branch of handleNotification: observers and the route callback
     * are registered again and listeners are told the controller is visible. Observers are removed
     * before being added again.
     */
    public void restart() {
        unregisterListeners();
        registerListeners();
        addRouteCallback();
        notifyVisibility(true);
    }

    /**
     * Each of these four names is dispatched in handleNotification.
     */
    protected void registerListeners() {
        NotificationCenter.getInstance().addObserver(this, "cddgo");
        NotificationCenter.getInstance().addObserver(this, "cddco");
        NotificationCenter.getInstance().addObserver(this, "casting_device_changed");
        NotificationCenter.getInstance().addObserver(this, "app.suspending");
    }

    protected void unregisterListeners() {
        NotificationCenter.getInstance().removeObserver(this, "cddgo");
        NotificationCenter.getInstance().removeObserver(this, "casting_device_changed");
        NotificationCenter.getInstance().removeObserver(this, "app.suspending");
        NotificationCenter.getInstance().removeObserver(this, "cddco");
    }

    /**
     * Set when a rejoin is tried, so restoreSession does nothing while it stays true; cleared
     * again when connectToRoute is called after the 5000 ms window.
     */
    private boolean routeFound;
    private long startTime;

    /**
     * Joins an existing receiver session by its saved id instead of launching a new one. Called
     * 3000 ms after construction it builds the device and joins; called at 6000 ms it only clears
     * routeFound.
     */
    public void connectToRoute(RouteInfo route, String sessionId) {
        routeFound = true;
        if (System.currentTimeMillis() - startTime < 5000) {
            // currentDevice is set directly, without requestState; state only becomes CONNECTING
            // when the session reports back in onSessionJoined.
            currentDevice = new CastDeviceInfo(CastDevice.getFromBundle(route.getExtras()));
            session = new ChromecastSession(currentDevice, this, sessionId);
            session.connectAndJoin();
        } else {
            routeFound = false;
        }
    }

    /**
     * This method resumes the communication with a known device using a known sessionId if it is possible.
     */
    protected void restoreSession() {
        // Skipped once a rejoin has been tried, so repeated "cddco" notifications do not open a
        // second session.
        if (!routeFound) {
            // Written by onSessionLaunched for non-default routes and removed by stopSession(true)
            // and onError; both must be present for a rejoin.
            final String sessionId = AppConfig.getString("prefs_key_session_id", null);
            final String routeId = AppConfig.getString("prefs_key_route_id", null);
            TagLogger.debug("RP-ChromeCast", "reconnectSessionIfPossible() Retrieved from preferences: sessionId=" + sessionId
                    + ", routeId=" + routeId);
            if (sessionId != null && routeId != null) {
                List<RouteInfo> routes = mediaRouter.getRoutes();
                // With no route list nothing is tried and a later retry stays possible.
                if (routes == null) {
                    routeFound = false;
                } else {
                    for (RouteInfo route : routes) {
                        // The default route is the local device and is never rejoined.
                        if (!route.isDefault() && routeId.equals(route.getId())) {
                            connectToRoute(route, sessionId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops the current session; if notify is set, the default route will be selected.
     *
     * @throws Exception the exception
     */
    protected void stopSession(boolean notify) throws Exception {
        // Set first so that the selectRoute call below is not forwarded to routeCallback.
        stopping = true;
        updateRemoteControl(false);
        // With notify the session is taken down through the idle step, the default route is
        // selected, locks are dropped and the saved ids are forgotten. Without it only the session
        // is disconnected and the saved ids stay, so a later controller can rejoin through
        // restoreSession.
        if (notify) {
            requestState(STATE_IDLE);
            selectRoute(getDefaultRoute());
            releaseWakeLocks();
            // After this, acquireWakeLocks and releaseWakeLocks do nothing, because both check for
            // null.
            wakeLock = null;
            wifiLock = null;
            AppConfig.remove("prefs_key_route_id");
            AppConfig.remove("prefs_key_session_id");
        } else if (session != null) {
            session.disconnect(false);
        }
        presenter = null;
        routePicker = null;
        controlDialog = null;
        mediaItem = null;
        // After this routeCallback is null; destroyInstance clears the singleton right after
        // calling this method.
        mediaRouter.removeCallback(routeCallback);
        routeCallback.close();
        routeCallback = null;
    }

    @Override
    public void handleNotification(String notificationName, Object notificationSender, Object userData) {
        // "app.suspending" stops route callbacks and hides; "cddco" retries the rejoin within the
        // window; "cddgo" disconnects only when the sender equals the current device;
        // "casting_device_changed" treats the sender as the newly chosen CastDeviceInfo.
        if (notificationName == "app.suspending") {
            removeRouteCallback();
            notifyVisibility(false);
        } else if (notificationName == "cddco") {
            reconnectIfRecent();
        } else if (notificationName == "cddgo") {
            // A null sender or another device is ignored, so losing an unrelated device leaves the
            // session alone.
            if (notificationSender != null && notificationSender.equals(currentDevice)) {
                try {
                    // A failed disconnect is only logged; the state may stay where it was.
                    disconnect();
                } catch (Exception e) {
                    TagLogger.error("RP-ChromeCast", "There was a problem when disconnecting");
                }
            }
        } else if (notificationName == "casting_device_changed") {
            // The sender may be null, in which case onCastDeviceSelected leaves the controller
            // idle.
            onCastDeviceSelected((CastDeviceInfo) notificationSender);
        }
    }

    private List<ChromecastListener> listeners;

    private void notifyVisibility(boolean visible) {
        for (ChromecastListener listener : listeners) {
            listener.onVisibilityChanged(visible);
        }
    }

    /**
     * The device name is read for each listener and is null when no device is selected.
     */
    private void notifyMediaStatus(int playerState) {
        for (ChromecastListener listener : listeners) {
            String deviceName = null;
            if (currentDevice != null) {
                deviceName = currentDevice.getFriendlyName();
            }
            listener.onMediaStatusUpdated(mediaItem, deviceName, playerState);
        }
    }
    /**
     * Filled from the asynchronous artwork load in setThumbnail, cleared at playback end and on
     * the idle step; also used as artwork on the remote control client.
     */
    private Bitmap thumbnail;
    public Bitmap getThumbnail() {
        return thumbnail;
    }

    private void notifyThumbnailLoaded() {
        for (ChromecastListener listener : listeners) {
            listener.onThumbnailLoaded();
        }
    }

    private void notifyEvent(ChromecastEvent event) {
        for (ChromecastListener listener : listeners) {
            listener.onEvent(event);
        }
    }

    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    /**
     * Adds the same callback and selector again; unlike the constructor it passes flag value
     * 0x0001 instead of CALLBACK_FLAG_REQUEST_DISCOVERY.
     */
    protected void addRouteCallback() {
        mediaRouter.addCallback(routeSelector, routeCallback, 0x0001);
    }

    /**
     * Null check needed because stopSession clears routeCallback.
     */
    protected void removeRouteCallback() {
        if (routeCallback != null) {
            mediaRouter.removeCallback(routeCallback);
        }
    }

    /**
     * Uses the same 5000 ms window as connectToRoute, so late notifications after start-up never
     * start a rejoin.
     */
    protected void reconnectIfRecent() {
        if (System.currentTimeMillis() - startTime < 5000) {
            restoreSession();
        }
    }

    /**
     * Order matters: the idle request first tears down any previous session and sets currentDevice
     * to null, so the new device is only stored afterwards; it must be stored before requesting
     * CONNECTING because createSession reads currentDevice. A null device leaves the controller
     * idle.
     */
    private void onCastDeviceSelected(CastDeviceInfo device) {
        routePicker = null;
        try {
            requestState(STATE_IDLE);
            boolean hasPresenter = presenter != null;
            if (hasPresenter) {
                // Takes a snapshot of the item currently on screen so it can be loaded once the
                // session is up.
                mediaItem = presenter.getPresentedItem();
            }
            NotificationCenter.getInstance().postNotification("ccccdc", device, this);
            currentDevice = device;
            if (currentDevice != null) {
                requestState(STATE_CONNECTING);
                if (currentDevice != null) {
                    notifyEvent(ChromecastEvent.CASTING_DEVICE_SELECTED);
                }
            }
        } catch (Exception e) {
            TagLogger.error("RP-ChromeCast", e.getMessage(), e);
        }
    }

    /**
     * Used by togglePlayPause, which cannot throw; failures are only printed.
     */
    private void playSafely() {
        try {
            play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Raising the target while a chain is running only records the new target and returns; the
     * session callbacks pick it up. Lowering or keeping the target always runs a step. Example:
     * from IDLE, requesting PLAYING sets transitioning and steps to CONNECTING; onSessionLaunched
     * then steps to LOADING, onLoadFinished steps to PLAYING, and onPlaybackResumed sets state 4,
     * clearing transitioning.
     */
    private void requestState(int state) throws Exception {
        TagLogger.info("RP-ChromeCast", "REQUESTED STATE: " + state);
        // Only the target update is guarded here; the step itself runs under the synchronized
        // transitionStep.
        synchronized (this) {
            if (state > requestedState) {
                requestedState = state;
                if (transitioning) {
                    return;
                }
                transitioning = true;
            } else {
                requestedState = state;
            }
        }
        // Asking for PLAYING while already playing is handled as a resume instead of a step.
        if (state == STATE_PLAYING && this.state == STATE_PLAYING) {
            transitioning = false;
            onPlaybackResumed();
        } else if (state >= STATE_CONNECTING && this.state == STATE_IDLE) {
            transitionStep(STATE_CONNECTING);
        } else if (state >= STATE_LOADING && this.state == STATE_CONNECTING){
            transitionStep(STATE_LOADING);
        } else if (state >= STATE_PLAYING && this.state < STATE_PLAYING) {
            transitionStep(STATE_PLAYING);
        } else if (state == STATE_IDLE) {
            transitionStep(STATE_IDLE);
        } else if (state == STATE_CONNECTING && this.state >= STATE_CONNECTING){
            session.cancelLoad();
            requestedState = STATE_CONNECTING;
            setState(STATE_CONNECTING);
        }
    }

    /**
     * Runs one step and only from its single valid predecessor; any other starting state throws
     * IllegalArgumentException, which the catch below turns into a reset to idle followed by a
     * fresh connect. Connecting and loading only start asynchronous work, and the session
     * callbacks complete them.
     */
    private synchronized void transitionStep(int nextState) throws IllegalStateException, IOException {
        TagLogger.debug("RP-ChromeCast", "transitionStep called with " + nextState + " while current state is " + state);
        try {
            transitionTime = 0;
            if (nextState == STATE_CONNECTING) {
                if (state == STATE_IDLE) {
                    // createSession reads currentDevice, so the device must be chosen before this
                    // step.
                    session = createSession();
                    try {
                        // A connect failure is only logged and state is left unchanged; state
                        // becomes CONNECTING only when onSessionLaunched or onSessionJoined
                        // reports back.
                        session.connect();
                    } catch (Exception e) {
                        TagLogger.error("RP-ChromeCast", e.getLocalizedMessage(), e);
                    }
                } else {
                    throw new IllegalArgumentException();
                }
            } else if (nextState == STATE_LOADING) {
                if (state == STATE_CONNECTING) {
                    // With nothing to load the target falls back to CONNECTING, which also ends
                    // the running chain.
                    if (mediaItem == null) {
                        requestedState = STATE_CONNECTING;
                        setState(STATE_CONNECTING);
                    } else {
                        // Stays 0 without a playlist; otherwise the playlist's load id travels
                        // inside the content info JSON sent with the load.
                        long loadId = 0;
                        if (null != playlist) {
                            loadId = playlist.getLoadId();
                        }
                        ChromeContentInfo contentInfo = ChromeContentInfo.fromMediaItem(mediaItem, playbackIndex, loadId);
                        // playbackUri must have been set through setPlaybackSource. If it is null,
                        // the exception is caught below: state goes to idle, the session is
                        // dropped, and because LOADING is above IDLE a fresh connect is started.
                        session.load(playbackUri.toString(), mediaItem.getTitle(), contentInfo.toJson(), playbackIndex);
                    }
                } else {
                    throw new IllegalArgumentException();
                }
            } else if (nextState == STATE_PLAYING) {
                if (state == STATE_LOADING) {
                    CastOfferTracker.getInstance().startPlaybackTimer();
                    // startPosition is kept in seconds, so it is multiplied back to milliseconds:
                    // setStartPosition(90500) stores 90.5 and this seeks to 90500.0.
                    session.seek(startPosition * 1000, true);
                } else {
                    throw new IllegalArgumentException();
                }
            } else if (nextState == STATE_IDLE) {

                // Saves the position into the item before the session goes away, so getPosition
                // can still return it later. The arguments are evaluated first, so when
                // getPosition finds neither a playing session nor an item, its exception is only
                // logged here.
                try {
                    mediaItem.setLastPlayedPosition((double)getPosition());
                }
                catch (ChromeSessionDisconnectedException e) {
                    TagLogger.debug("RP-ChromeCast", "Unable to set last playde position");
                }
                // Target and state become idle before the disconnect; setState also clears
                // transitioning.
                requestedState = nextState;
                setState(nextState);
                if (session != null) {
                    session.disconnect(true);
                    session = null;
                    // The session field is already null here, so the "ccdc" notification carries a
                    // null sender.
                    NotificationCenter.getInstance().postNotification("ccdc", session, this);
                }
                notifyEvent(ChromecastEvent.SESSION_DISCONNECTED);
                currentDevice = null;
                releaseWakeLocks();
                // Needs videoView and mediaItem, so it runs before both are cleared below.
                reportPlaybackPosition();
                releaseRemoteControl();
                CastOfferTracker.getInstance().stopPlaybackTimer();
                videoView = null;
                mediaItem = null;
                thumbnail = null;
                hideControlDialog();
                playlist = null;
            }
        } catch (Exception e) {
            // Even if transition failed, it's not nice to block UI
            TagLogger.error("RP-ChromeCast", "Session has disconnected, reconnecting!");
            // Whatever failed, state drops to idle so the UI is not left waiting for a step that
            // will not complete.
            setState(STATE_IDLE);
            if (session != null) {
                session.disconnect(true);
                session = null;
                NotificationCenter.getInstance().postNotification("ccdc", session, this);
            }
            // For any step above idle a fresh connect is tried; CONNECTING is valid here because
            // state was just set to IDLE.
            if (nextState > STATE_IDLE) {
                transitionStep(STATE_CONNECTING);
            }
        }
    }

    /**
     * Overridable factory; the new session is bound to currentDevice and reports back to this
     * controller.
     */
    protected ChromecastSession createSession() {
        return new ChromecastSession(currentDevice, this);
    }

    /**
     * Intermediate states keep transitioning set, so requestState does not start a second chain
     * while one is running.
     */
    private void setState(int state) {
        TagLogger.info("RP-ChromeCast", "STATE: " + state);
        this.state = state;
        if (state == requestedState) {
            transitioning = false;
        }
    }

    /**
     * Unlike the direct assignments to mediaItem elsewhere, this also starts loading the artwork.
     */
    private void setMediaItem(MediaItem item) {
        TagLogger.debug("RP-ChromeCast",
                "Media item changed" + (item == null ? "null" : item.getTitle()));
        mediaItem = item;
        loadThumbnail();
    }


    /**
     * play on chromecast.
     */
    public synchronized void play() throws Exception {
        TagLogger.debug("RP-ChromeCast", "API play called, Media item: " + mediaItem + " Device" + currentDevice);
        if (state < STATE_PLAYING) {
            requestState(STATE_PLAYING);
        } else {
            session.play();
        }
    }

    /**
     * pause the chromecast video
     */
    public synchronized void pause() {
        TagLogger.debug("RP-ChromeCast", "API pause called");
        try {
            session.pause();
        } catch (Exception e) {
            TagLogger.error("RP-ChromeCast", "Pausing the chromecast video has failed", e);
        }
    }

    /**
     * Checks if a device is selected, whether or not an actual Chromecast session is ongoing.
     *
     * @return true, if there is a device selected
     */
    public boolean hasActiveDevice() {
        // Also true during the first connect, while state is still IDLE but transitioning is set,
        // as long as a device is chosen.
        return (isSessionActive() || transitioning) && currentDevice != null;
    }

    /**
     * True for CONNECTING, LOADING and PLAYING.
     */
    public boolean isSessionActive() {
        boolean isActive =  (state > STATE_IDLE);
        TagLogger.verbose("RP-ChromeCast", "API isSessionActive called and returned " + isActive);
        return (state > STATE_IDLE);
    }

    /**
     * StopCurrentChromecastVideoIfPlaying.
     *
     * @throws Exception the exception
     */
    public synchronized void disconnect() throws Exception {
        TagLogger.debug("RP-ChromeCast", "API disconnect called");
        requestState(STATE_IDLE);
        selectRoute(getDefaultRoute());
        playlist = null;
    }

    /**
     * Seek to chrome cast.
     *
     * @param duration the position in milliseconds
     */
    public synchronized void seekTo(long duration) {
        TagLogger.debug("RP-ChromeCast", "API seekTo called");
        if (state != STATE_PLAYING) {
            TagLogger.info("RP-ChromeCast", "Session is not yet initialized, ignoring seek to!");
            return;
        }
        try {
            session.seek(duration, false);

        } catch (Exception e) {
            TagLogger.error("RP-ChromeCast", "SeekTo failed", e);
        }
    }




    /**
     * Get current video position
     *
     * @return current position
     * @throws ChromeSessionDisconnectedException
     */
    public long getPosition() throws ChromeSessionDisconnectedException {
        if(session == null || state != STATE_PLAYING) {
            if(mediaItem == null) {
                throw new ChromeSessionDisconnectedException();
            }
            return (long) mediaItem.getLastPlayedPosition();
        }
        return (long)session.getStreamPosition();
    }

    /**
     * The fallback multiplies the item's playback duration by 1000, so 42.5 gives 42500.
     */
    public long getDuration() throws ChromeSessionDisconnectedException {

        if(session == null || state != STATE_PLAYING) {
            if(mediaItem == null) {
                throw new ChromeSessionDisconnectedException();
            }
            return (long)(mediaItem.getPlaybackDuration() * 1000);
        } else {
            return (long) session.getStreamDuration();
        }
    }

    /**
     * Gets current cast device.
     *
     * @return current cast device
     */
    public CastDeviceInfo getCurrentDevice() {
        TagLogger.verbose("RP-ChromeCast", "API getCurrentDevice called and returned: " + currentDevice);
        return currentDevice;
    }

    /**
     * Gets the current video view.
     *
     * @return the current video view
     */
    public ChromeCastVideoView getVideoView() {
        return videoView;
    }

    /**
     * Sets the current video view.
     *
     * @param video new video view
     */
    public void setVideoView(ChromeCastVideoView video) {
        videoView = video;
    }

    private Presenter presenter;
    /**
     * Sets the presenter.
     *
     * @param presenter New presenter
     */
    public void setPresenter(Presenter presenter) {
        this.presenter = presenter;
    }

    /**
     * @return the known media routes
     */
    public List<RouteInfo> getRoutes() {
        // Null only when no router exists.
        return mediaRouter != null? mediaRouter.getRoutes() : null;
    }
    /**
     * Sets the media item.
     *
     * @param MediaItem the new media item
     */
    public void setCastItem(MediaItem MediaItem, boolean ignoreAnalyzer) throws UncastableItemException {
        TagLogger.debug("RP-ChromeCast","API setMediaItemToChromeCast called; Media Item: " + (MediaItem != null ? MediaItem.getTitle() : "null") );
        // A null item always passes through and clears the current item.
        if (mediaItem != null && MediaItem != null && MediaItem.getGlobalPersistentID().equals(mediaItem.getGlobalPersistentID())) {
            return;
        }
        if (MediaItem != null && !ignoreAnalyzer) {
            // Any non-zero result from the analyzer becomes the reason carried by
            // UncastableItemException.
            int uncastReason = AnalyzerFactory.create(MediaItem).analyze();
            if (uncastReason != 0) {
                throw new UncastableItemException(uncastReason);
            }
        }
        setMediaItem(MediaItem);
        try {
            if (state >= STATE_CONNECTING) {
                requestState(STATE_CONNECTING);
            }
        } catch (Exception e) {
            TagLogger.error("RP-ChromeCast", e.getMessage(), e);
        }
        startPosition = 0;
    }

    public MediaItem getMediaItem() {
        return mediaItem;
    }

    /**
     * Sets the chrome playback Starting position.
     *
     * @param startingPosition Playback starting position
     */
    public void setStartPosition(int startingPosition) {
        TagLogger.debug("RP-ChromeCast", "API setPlaybackStartingPosition called");
        // Converts milliseconds to seconds: 2500 becomes 2.5, which the playing step turns back
        // into milliseconds.
        startPosition = startingPosition / 1000.0;
    }

    /**
     * Sets the  uri to play.
     *
     * @param uri the new uri to play
     */
    public void setPlaybackSource(Uri uri, int index) {
        TagLogger.debug("RP-ChromeCast", "API setUriToPlay called with: " + uri);
        playbackUri = uri;
        playbackIndex = index;
    }

    /**
     * Ignored when there is no session; failures are only logged.
     */
    public void setVolume(double volume) {
        if (session != null) {
            try {
                session.setVolume(volume);
            } catch (Exception e) {
                TagLogger.error("RP-ChromeCast", "Setting of the volume failed!");
            }
        }
    }

    /**
     * Returns 0 when there is no session or the read fails.
     */
    public double getVolume() {
        double volume = 0;
        try {
            if (session != null) {
                volume = session.getVolume();
            }
        } catch (Exception e) {
        }
        return volume;
    }

    /**
     * Sets the status view for showing text notifications.
     *
     * @param statusView the new status view
     */
    public void setStatusView(TextView statusView) {
        statusText = statusView;
    }

    /**
     * Changes the notification text for status text as chrome session state changes occur.
     */
    public void setStatusText(final String text) {
        AppContext.getInstance().runOnActivity(new Runnable() {
            @Override
            public void run() {
                if (statusText != null && statusText.isShown()) {
                    statusText.setText(text);
                }
            }
        });
    }

    /**
     * Rejoin path started by connectToRoute. State goes straight to CONNECTING without
     * requestState, and the item playing on the receiver is recovered from the session's custom
     * data. A JSON error is only logged, and then no "ccdc" notification is posted and the service
     * is not started.
     */
    @Override
    public void onSessionJoined() {
        try {
            setState(STATE_CONNECTING);
            ChromeContentInfo contentInfo = ChromeContentInfo.fromJson(session.getCustomData());
            TagLogger.info("RP-ChromeCast", "Received contentInfo: " + contentInfo);

            if (contentInfo != null) {
                setMediaItem(contentInfo.findMediaItem());
            }
            NotificationCenter.getInstance().postNotification("ccdc", session, this);
            startCastService();
        } catch (JSONException e) {
            TagLogger.error("RP-ChromeCast", e.getMessage(), e);
        }
    }

    /**
     * Once connected to the  chrome session, this method will be called.
     */
    @Override
    public synchronized void onSessionLaunched() {
        TagLogger.debug("RP-ChromeCast", "Chrome session ready");
        AnalyticsTracker.getInstance().trackEvent("casting_initiated", false);

        if (!getSelectedRoute().isDefault()) {
            AppConfig.putString("prefs_key_route_id", getSelectedRoute().getId());
            AppConfig.putString("prefs_key_session_id", session.getSessionId());
        }
        startCastService();

        // Example: the user disconnects while the session is still launching, leaving
        // requestedState at 1, so state becomes IDLE here and nothing is loaded.
        if (requestedState < STATE_CONNECTING) {
            setState(requestedState);
            return;
        }

        if (requestedState == state) {
            return;
        }
        setState(STATE_CONNECTING);
        NotificationCenter.getInstance().postNotification("ccdc", session, this);
        notifyEvent(ChromecastEvent.SESSION_CONNECTED);

        if (requestedState > STATE_CONNECTING) {
            // Without a playback URI only an error is logged and state stays CONNECTING.
            if (playbackUri == null) {
                //Some error loading playback url to cast
                TagLogger.error("RP-ChromeCast", "Playback URL is null");
            } else {
                try {
                    transitionStep(STATE_LOADING);
                } catch (Exception e) {
                    TagLogger.error("RP-ChromeCast", "Failed to load playback URL!", e);
                }
            }
        } else {
            try {
                // With a presenter: no receiver content and no item gives null; no local item
                // adopts the receiver's item; a receiver item with a different persistent id
                // replaces the local one; otherwise the local item is kept.
                if (presenter != null) {
                    ChromeContentInfo contentInfo = ChromeContentInfo.fromJson(session.getCustomData());
                    if (contentInfo == null && mediaItem == null) {
                        setMediaItem(null);
                    } else if (mediaItem == null){
                        setMediaItem(contentInfo.findMediaItem());
                    } else if (contentInfo != null && !contentInfo.findMediaItem().getPersistentID().equals(mediaItem.getPersistentID())){
                        // user open a new item in chromecast which already has a previous item
                        setMediaItem(contentInfo.findMediaItem());
                    }
                }
            } catch (JSONException e) {
                setMediaItem(null);
            }
        }
    }

    /**
     * The explicit intent, limited to this package, starts the cast notification service; it runs
     * on both launch and join.
     */
    private void startCastService() {
        Intent i = new Intent(AppContext.getInstance().getApplicationContext(), ChromeCastNotificationService.class);
        i.setPackage(AppContext.getInstance().getApplicationContext().getPackageName());
        AppContext.getInstance().getApplicationContext().startService(i);
    }

    /**
     * Once playback URL loaded to chrome cast, this method is called.
     */
    @Override
    public synchronized void onLoadFinished(boolean failed) {
        TagLogger.info("RP-ChromeCast", "chromeSessionContentLoaded called");
        if (failed) {
            setState(STATE_CONNECTING);
            if (presenter != null) {
                notifyEvent(ChromecastEvent.CHROMECAST_LOAD_ERROR);
            }
        }  else {
            updateRemoteControl(true);
            if (requestedState < STATE_LOADING) {
                setState(requestedState);
                return;
            }

            setState(STATE_LOADING);
            try {
                if (requestedState > STATE_LOADING) {
                    transitionStep(STATE_PLAYING);
                }
            } catch (Exception e) {
                TagLogger.error("RP-ChromeCast", "Failed to start playback!", e);
            }
            loadThumbnail();
        }

    }


    /**
     * Artwork is fetched asynchronously at quality 15 without disk caching, and the result is
     * passed to the main looper through a Handler. A failed fetch changes nothing, so the previous
     * thumbnail stays.
     */
    private void loadThumbnail() {
        if (mediaItem != null && mediaItem.getArtworkUrl() != null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            ImageOptions options = new ImageOptions();
            options.setQuality(15);
            options.setCacheOnDisk(false);
            ImageManager.getInstance().loadAsync(mediaItem.getArtworkUrl(), options, new ImageRequestListener() {
                @Override
                public void imageRequestDidComplete(ImageRequest imageRequest, Image image, final Throwable throwable) {
                    // Only the bitmap is read on the callback thread; it is stored on the main
                    // thread.
                    final Bitmap bitmap = (throwable == null) ? image.getBitmap() : null;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (bitmap != null) {
                                setThumbnail(bitmap);
                                TagLogger.verbose("RP-ChromeCast", "Got bitmap callback " + (mediaItem != null ? mediaItem.getArtworkUrl() : "null"));
                            }
                        }
                    });
                }
            });
        }
    }


    /**
     * Recycled bitmaps are rejected; an accepted one is pushed to the remote control metadata and
     * to every listener.
     */
    private void setThumbnail(Bitmap thumbnail) {
        if (thumbnail != null && thumbnail.isRecycled()) {
            TagLogger.error("RP-ChromeCast", "Not saving bitmap because it is recycled!");
        } else {
            TagLogger.verbose("RP-ChromeCast", "Saving bitmap: " + (thumbnail.getWidth() * thumbnail.getHeight()));
            this.thumbnail = thumbnail;

            updateRemoteMetadata();
            notifyThumbnailLoaded();
        }
    }



    /**
     * Once playback resumed on the chrome cast, this method is called.
     */
    @Override
    public synchronized void onPlaybackResumed() {
        acquireWakeLocks();
        updateRemoteControl(true);
        transitionTime = System.currentTimeMillis();
        if (requestedState < STATE_PLAYING) {
            setState(requestedState);
            return;
        }

        setState(STATE_PLAYING);
        if (videoView != null) {
            videoView.playbackReady();
        }
        notifyThumbnailLoaded();
    }

    /**
     * Once playback finished, this method is called.
     */
    @Override
    public synchronized void onPlaybackEnded() {
        TagLogger.debug("RP-ChromeCast", "chromeSessionPlaybackFinished callback called");
        try {
            releaseWakeLocks();
            updateRemoteControl(false);
            releaseRemoteControl();
            thumbnail = null;
            startPosition = 0;
            if (state > STATE_CONNECTING) {
                requestState(STATE_CONNECTING);
            }
            if (videoView != null) {
                reportPlaybackPosition();
                CastOfferTracker.getInstance().stopPlaybackTimer();
                videoView.playbackFinished();
                videoView = null;
            }
            transitionTime = 0;
            if (playlist == null) {
                mediaItem = null;
            }
            notifyMediaStatus(MediaStatus.PLAYER_STATE_IDLE);
            hideControlDialog();
        } catch (Exception e) {
            TagLogger.error("RP-MediaServer", "An error occurred when closing the session.", e);
        }
    }

    @Override
    public synchronized void onContentChanged(ChromeContentInfo contentInfo, boolean changedFromOwner) {
        TagLogger.debug("RP-ChromeCast", "Chrome session info changed: " + contentInfo + " and mCurrentVideoView is : " + videoView);
        if (videoView == null) {
            if (contentInfo != null) {
                setMediaItem(contentInfo.findMediaItem());
                if (contentInfo.findMediaItem() != null) {
                    state = STATE_PLAYING;
                    requestedState = STATE_PLAYING;
                    transitioning = false;
                }
            } else {
                setMediaItem(null);
            }
        } else if ((videoView == null || !changedFromOwner) && presenter != null) {
            if (videoView != null && contentInfo != null && mediaItem != null && !contentInfo.matches(mediaItem)) {
                if (contentInfo.findMediaItem() == null) {
                    //Prev video is done
                    try {
                        requestState(STATE_CONNECTING);
                    } catch (Exception e) {
                        TagLogger.error("RP-ChromeCast", e.getMessage());
                    }
                    reportPlaybackPosition();
                    CastOfferTracker.getInstance().stopPlaybackTimer();
                    videoView.playbackFinished();
                    videoView = null;
                } else if (!contentInfo.matches(mediaItem)) {
                    setMediaItem(contentInfo.findMediaItem());
                    try {
                        state = STATE_PLAYING;
                        requestedState = STATE_PLAYING;
                        transitioning = false;
                    } catch (Exception e) {
                        TagLogger.error("RP-ChromeCast", e.getMessage());
                    }
                    reportPlaybackPosition();
                    videoView.playbackFinished();
                    videoView = null;
                }
            }
        }

    }

    /**
     * Needs an item, a view and more than 5000 ms since transitionTime. Resumed at t and called at
     * t+3000, nothing is reported; with transitionTime 0 the check always passes. The position is
     * divided by 1000.0, so 61500 becomes 61.5.
     */
    private void reportPlaybackPosition() {
        // Report playback position if already playing item and not switching from one to another
        if (mediaItem != null && videoView != null &&
                (System.currentTimeMillis() - transitionTime) > 5000) {
            ActionManager.getInstance().setItemProgress(mediaItem, videoView.getCurrentPosition() / 1000.0);
        }
    }

    @Override
    public void onError(Exception e) {
        TagLogger.debug("RP-ChromeCast", "ChromeController.chromeSessionDidFailToStartWithError called");
        AppConfig.remove("prefs_key_route_id");
        AppConfig.remove("prefs_key_session_id");

        try {
            requestState(STATE_IDLE);
        } catch (Exception stopError) {
            TagLogger.error("RP-ChromeCast", "Error while disconnecting!");
        }
        selectRoute(getDefaultRoute());
    }

    /**
     * Called when the session with a device has ended; disconnects if it was the current device.
     */
    @Override
    public synchronized void onSessionEnded(CastDeviceInfo endedDevice) {
        if (endedDevice.equals(currentDevice)) {
            releaseWakeLocks();
            try {
                updateRemoteControl(false);
                requestState(STATE_IDLE);
            } catch (Exception e) {
                TagLogger.error("RP-ChromeCast", e.getMessage(), e);
            }
            selectRoute(getDefaultRoute());
        }
    }

    @Override
    public synchronized void onPlayerStateChanged(int playerState) {
       if (playerState == 2 || playerState == 4) {
            updateRemoteControl(true);
            if (videoView != null) {
                videoView.setIsPlaying(true);
            }
        } else {
            updateRemoteControl(false);
            if (videoView != null) {
                videoView.setIsPlaying(false);
            }
        }
        notifyMediaStatus(playerState);
    }

    /**
     * Both checks make repeated or early calls no-ops, including after stopSession has set the
     * locks to null.
     */
    private void releaseWakeLocks() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    private void acquireWakeLocks() {
        if (wifiLock != null && !wifiLock.isHeld()) {
            wifiLock.acquire();
        }
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    @Override
    public void onVolumeUpdated(double value) {
        NotificationCenter.getInstance().postNotification("chrome_volume_changed", (int)(value * 100),
                this);
    }

    /**
     * Only one picker is shown at a time; the field is cleared by onRouteSelected or
     * onCastDeviceSelected.
     */
    public void showRoutePicker(View anchor, boolean isPlayerPage) {
        if (routePicker == null) {
            routePicker = new DevicePickerPopover();
            routePicker.show(anchor, this);
        }
    }

    @Override
    public void onRouteSelected(DevicePickerPopover dialog, RouteInfo route) {
        routePicker = null;
        if (route != null) {
            ChromeController.getInstance().selectRoute(route);
        }
    }

    /**
     * Shows the mini player.
     *
     * @param anchor as anchor for dialog
     * @param fromPlayer whether it is shown from the player
     */
    public void showControlDialog(View anchor, boolean fromPlayer) {
        if (controlDialog == null) {
            controlDialog = new MiniPlayerPopover(fromPlayer);
            controlDialog.setCastSession(currentDevice);
            controlDialog.setMediaItem(mediaItem);
            controlDialog.show(anchor, this);
        }
    }

    /**
     * Shows Chrome Cast Card.
     *
     * @param anchor as anchor for dialog
     */
    public void showOptionsDialog(View anchor) {
        if (optionsDialog == null) {
            optionsDialog = new ConnectedCastMenu();
            optionsDialog.setCastSession(currentDevice);
            optionsDialog.show(anchor, this);
        }
    }

    public void hideControlDialog() {
        if (controlDialog != null) {
            controlDialog.cancel();
        }
    }

    @Override
    public synchronized void onMiniPlayerAction(MiniPlayerPopover dialog, String action, boolean fromStart) {
        controlDialog = null;
        if ("Disconnect".equals(action)) {
            if (!fromStart && presenter == null) {
                reportPlaybackPosition();
                mediaItem = null;
            }
            CastOfferTracker.getInstance().stopPlaybackTimer();
            selectRoute(getDefaultRoute());
            try {
                requestState(STATE_IDLE);
            } catch (Exception e) {
                TagLogger.error("RP-ChromeCast", "disconnect failed", e);
            }
            NotificationCenter.getInstance().postNotification("ccccdc", null, this);
        } else if ("Play".equals(action)) {
            if (!fromStart) {
                playOnDevice();
            }
        }
    }


    /**
     * Sets state, target and transitioning as if playback were already running on the receiver,
     * without any session step, then opens a presentation of the current item in the foreground
     * activity.
     */
    public void playOnDevice() {
        try {
            state = STATE_PLAYING;
            requestedState = STATE_PLAYING;
            transitioning = false;
            MediaItem mediaItem = getInstance().getMediaItem();
            if (mediaItem != null) {
                MediaPresentationInfo presentationInfo =
                        MediaPresentationInfo.getPresentationInfoForEntities(mediaItem, null);
                ActionManager.getInstance().startPresentation(presentationInfo, false, null, AppContext.getInstance().getActivity());
                updateRemoteControl(true);
            }
        } catch (Exception e) {
            TagLogger.error("RP-ChromeCast", "Playing failed", e);
        }
    }

    /**
     * Needs a non-null session, since the player state is read from it.
     */
    public void resumePlayback() {
        updateRemoteControl(true);
        if (videoView != null) {
            videoView.setIsPlaying(true);
        }
        notifyMediaStatus(session.getPlayerState());
    }

    /**
     * @return true if a route matching the cast selector is available.
     */
    public boolean isRouteAvailable() {
        if (mediaRouter == null) {
            TagLogger.debug("RP-ChromeCast", "isRouteAvailable returned false");
            return false;
        }
        TagLogger.debug("RP-ChromeCast", "isRouteAvailable returned "
                +  mediaRouter.isRouteAvailable(routeSelector, 0));
        return mediaRouter.isRouteAvailable(routeSelector, 0);
    }

    /**
     * Returns the currently selected route.
     */
    public RouteInfo getSelectedRoute() {
        return  mediaRouter != null? mediaRouter.getSelectedRoute() : null;
    }

    /**
     * Sets the selected route to given route.
     *
     * @param route RoreInfo of the new selected route.
     */
    public void selectRoute(RouteInfo route) {
        mediaRouter.selectRoute(route);
        if (!stopping && route == getDefaultRoute()) {
            routeCallback.onRouteSelected(mediaRouter, route);
        }
    }

    /**
     * Returns the Default local device route.
     */
    public RouteInfo getDefaultRoute() {
        return mediaRouter != null? mediaRouter.getDefaultRoute() : null;
    }

    /**
     * Needs a session. The playlist is built and loaded on a new thread while the caller blocks in
     * join until it ends. Load errors inside that thread are only logged, not rethrown, and the
     * playlist field is set even when loading fails.
     */
    public void load(final int index, final MediaPresentationInfo presentationInfo) throws Exception {
        if (session == null) {
            throw new IllegalStateException();
        }

        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    playlist = new PlaylistSender(session);
                    try {
                        playlist.load(index, presentationInfo);
                    } catch (Exception e) {
                        TagLogger.error("RP-ChromeCast", "Failed to load playlist", e);
                    }
                }
            });
            TagLogger.debug("RP-ChromeCast", "Staring wait for playlist to load!");
            thread.start();
            thread.join();
            TagLogger.debug("RP-ChromeCast", "Waiting for playlist to load finished!");
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Needs both a session and a playlist; otherwise it throws IllegalStateException.
     */
    public void advancePlaylist() throws Exception {
        if (session == null || playlist == null) {
            throw new IllegalStateException();
        }
        playlist.renewTokens();
    }

    /**
     * Does nothing without a session and a playlist. Photo items are cleared with the playlist,
     * while other items are kept.
     */
    public void stopPlaylist() throws Exception {
        if (session != null && playlist != null) {
            playlist.unload();
            if (mediaItem != null && mediaItem.isPhoto()) {
                mediaItem = null;
            }
            playlist = null;
        }
    }

    public PlaylistSender getPlaylist() {
        return playlist;
    }

    private final ComponentName buttonReceiverName;
    private boolean suspended = false;

    /**
     * Guards setup and metadata updates of the remote control client, apart from the controller's
     * own monitor.
     */
    private final Object remoteLock = new Object();
    public boolean isSuspended() {
        return suspended;
    }

    /**
     * Needs a non-null session; updateRemoteControl and updateRemoteMetadata call it inside try
     * blocks.
     */
    public MediaInfo getMediaInfo() {
        return session.getMediaInfo();
    }

    /**
     * Pauses when the player state counts as playing, as in isPlaying, and plays otherwise; needs
     * a session.
     */
    public void togglePlayPause() {
        int playerState = session.getPlayerState();
        if (playerState == 2 || playerState == 4) {
            pause();
        } else {
            playSafely();
        }
    }

    /**
     * False when there is no session.
     */
    public boolean isPlaying() {
        boolean result = false;
        if (session != null) {
            int playerState = session.getPlayerState();
            result = (playerState == 2 || playerState == 4);
        }
        return result;
    }

    private AudioManager audioManager;
    private RemoteControlHolder remoteControl;
    private ComponentName mediaButtonName;

    /**
     * If disconnect throws, the exception propagates and the presenter is not closed.
     */
    public void closeSession() throws Exception{
        disconnect();
        if (presenter != null) {
            presenter.closePresenter();
        }
    }

    /**
     * The list is an ArrayList, so a listener added twice is notified twice.
     */
    public void addListener(ChromecastListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ChromecastListener listener) {
        listeners.remove(listener);
    }

    @SuppressLint("InlinedApi")
    private void setupRemoteControl(MediaInfo mediaInfo) {
        synchronized (remoteLock) {
            TagLogger.debug("RP-ChromeCast", "setupRemoteControl() was called");
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            mediaButtonName = new ComponentName(AppContext.getInstance().getBaseContext(), MediaButtonReceiver.class.getName());
            audioManager.registerMediaButtonEventReceiver(mediaButtonName);

            if (remoteControl == null) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                intent.setComponent(buttonReceiverName);
                remoteControl = new RemoteControlHolder(PendingIntent.getBroadcast(AppContext.getInstance().getBaseContext(), 0,
                        intent, 0));
                RemoteControlRegistry.registerClient(audioManager, remoteControl);
            }
            remoteControl.addToMediaRouter(mediaRouter);
            remoteControl.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE);
            if (mediaInfo == null) {
                remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
            } else {
                remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                updateRemoteMetadata();
            }
        }
    }

    @SuppressLint("InlinedApi")
    private void updateRemoteControl(boolean includeMetadata) {
        if (state <= STATE_CONNECTING) {
            releaseRemoteControl();
        } else {
            try {
                if (remoteControl == null && includeMetadata) {
                    setupRemoteControl(getMediaInfo());
                }
                if (remoteControl != null) {
                    int playerState = RemoteControlClient.PLAYSTATE_PAUSED;
                    if (includeMetadata) {
                        playerState = RemoteControlClient.PLAYSTATE_PLAYING;
                    }
                    remoteControl.setPlaybackState(playerState);
                }
            } catch (Exception e) {
                TagLogger.error("RP-ChromeCast", "Failed to setup RCC due to network issues", e);
            }
        }
    }

    public void resumeRemoteControl() {
        updateRemoteControl(true);
    }

    /**
     * Every player state except 3 counts as active, which creates the client if needed and shows
     * it as playing.
     */
    public void refreshRemoteControl() {
        boolean active = false;
        if (session.getPlayerState() != 3) {
            active = true;
        }
        updateRemoteControl(active);
    }

    /**
     * Fills in the title, a "playing on" line with the device's friendly name, the duration and
     * the thumbnail. If any part fails, such as no current device, the exception is logged and the
     * metadata is left as it was.
     */
    private void updateRemoteMetadata() {
        synchronized (remoteLock) {
            if (remoteControl != null) {
                try {
                    MediaInfo mediaInfo = getMediaInfo();
                    if (mediaInfo != null) {
                        MediaMetadata metadata = mediaInfo.getMetadata();
                        remoteControl.editMetadata(false)
                                .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, metadata.getString(MediaMetadata.KEY_TITLE))
                                .putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, AppContext.getInstance().getBaseContext().getResources().getString(R.string.videoplayer_message_playingon, ChromeController.getInstance().getCurrentDevice().getFriendlyName()))
                                .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, mediaInfo.getStreamDuration())
                                .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, thumbnail)
                                .apply();
                        TagLogger.info("RP-ChromeCast", "Updated metadata! " + System.currentTimeMillis());
                    }
                } catch (Exception e) {
                    TagLogger.error("RP-ChromeCast", "Failed to update RCC due to network issues", e);
                }
            }
        }
    }

    /**
     * Audio focus is abandoned even when no client exists.
     */
    private void releaseRemoteControl() {
        if (remoteControl != null) {
            remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
            remoteControl.removeFromMediaRouter(mediaRouter);
            RemoteControlRegistry.unregisterClient(audioManager, remoteControl);
            remoteControl = null;
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonName);
        }
        audioManager.abandonAudioFocus(null);
    }

    @Override
    public void onMenuAction(ConnectedCastMenu dialog, String action) {
        optionsDialog = null;
        if ("Disconnect".equals(action)) {
            try {
                requestState(STATE_IDLE);
            } catch (Exception e) {
                TagLogger.error("RP-ChromeCast", "disconnect failed", e);
            }
            selectRoute(getDefaultRoute());
            NotificationCenter.getInstance().postNotification("ccccdc", null, this);
        }
    }
}
