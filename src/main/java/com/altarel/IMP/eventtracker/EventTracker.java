/*
 * Collects app analytics in a reference-counted singleton and sends them to Mixpanel, with a few
 * events also logged through the cloud device's activity log. Long-running actions (uploads,
 * downloads, shares, unshares, send-to and video plays) are tracked as start and end pairs. A
 * caller first creates a named Event with createEvent, which records the current origination and
 * trigger. A later track call looks the event up by the same id, accumulates timing, builds a JSON
 * property set, appends common device and account properties, sends it and normally removes the
 * event. Pending events are written to a private file on shutdown and read back when the singleton
 * is next created. Integer codes become report labels through lookup maps filled in initialize and
 * through switch tables.
 */
package com.altarel.IMP.eventtracker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.OnMixpanelUpdatesReceivedListener;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceException;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.User;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.eventtracker.realtimes.RTEventTrackerWrapper;
import com.altarel.IMP.eventtracker.realtimes.RealtimeEventData;
import com.altarel.IMP.mediaserver.DeviceInfo2;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.purchase.GooglePlayPurchaseFlow;
import com.altarel.IMP.purchase.Offer;
import com.altarel.IMP.purchase.VerizonPartnerBilling;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.IMP.ui.viewcontroller.AccountManager2;
import com.altarel.util.AppEnvironment;
import com.altarel.util.NetworkMonitor2;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observes the cloud user info notification so the Mixpanel profile can be refreshed. Instances
 * are created only through acquire, and the tracker lives until the matching number of release
 * calls.
 */
public class EventTracker implements NotificationObserver {

    /**
     * Each constant carries a fixed partner label, which getName returns.
     */
    public enum Partner {

        VERIZON_JMA("Verizon_JMA"),
        VERIZON_CLOUD("Verizon_CloudApp"),
        VERIZON_STANDALONE("Verizon_Standalone"),
        VODAFONE_STANDALONE("Vodafone_Standalone"),
        SKT_STANDALONE("SKT_Standalone"),
        KDDI("KDDI"),
        VODAFONE("Vodafone"),
        VIVO("Vivo");

        private String mName;

        private Partner(String name) {
            mName = name;
        }

        public final String getName() {
            return mName;
        }
    }

    // Mixpanel triggers
    private HashMap<Integer, String> triggerNames = new HashMap<>();
    /**
     * Trigger codes are recorded on each Event when it is created and turned into labels through
     * triggerNames. Every code from 1 to 22 has an entry, and lookupName reports any other value
     * as Unknown.
     */
    private static final int IMP_TRIGGER_TAP = 1;
    private static final int IMP_TRIGGER_LONG_PRESS = 2;
    private static final int IMP_TRIGGER_TILE_MENU_PLAY_FROM_START = 3;
    private static final int IMP_TRIGGER_TILE_MENU_RESUME_PLAYING = 4;
    private static final int IMP_TRIGGER_EDIT = 5;
    private static final int IMP_TRIGGER_VIDEO_PLAYER = 6;
    private static final int IMP_TRIGGER_TILE = 7;
    private static final int IMP_TRIGGER_TILE_MENU = 8;
    private static final int IMP_TRIGGER_HERO = 9;
    private static final int IMP_TRIGGER_SEARCH_RESULT = 10;
    private static final int IMP_TRIGGER_ACTION_MENU = 11;
    private static final int IMP_TRIGGER_SERVER = 12;
    private static final int IMP_TRIGGER_SETTINGS = 13;
    private static final int IMP_TRIGGER_SHARE = 14;
    private static final int IMP_TRIGGER_UPLOAD = 15;
    private static final int IMP_TRIGGER_FIRST_RUN = 16;
    private static final int IMP_TRIGGER_POSTROLL = 17;
    private static final int IMP_TRIGGER_CAMERA_ROLL = 18;
    private static final int IMP_TRIGGER_PLAY_PREREQUISITE = 19;
    private static final int IMP_TRIGGER_ADD_TO_COLLECTION = 20;
    private static final int IMP_TRIGGER_EMPTY_COLLECTION_BUTTON = 21;
    private static final int IMP_TRIGGER_AUTO_UPLOAD = 22;

    // Provider types
    private HashMap<Integer, String> typeNames = new HashMap<>();
    /**
     * trackLogin picks one of these codes from the auth type string and reports its label from
     * typeNames.
     */
    private static final int IMP_TYPE_EMAIL = 1;
    private static final int IMP_TYPE_FACEBOOK = 2;
    private static final int IMP_TYPE_GOOGLE = 3;
    private static final int IMP_TYPE_KDDI = 4;
    private static final int IMP_TYPE_VODAFONE = 5;
    private static final int IMP_TYPE_VIVO = 6;

    // Share destinations
    private HashMap<Integer, String> originationNames = new HashMap<>();
    /**
     * These codes are used only as keys into originationNames, which mapShareMode reads. The
     * origination reported on events is labelled by the getOriginationName switch, which uses its
     * own numbering.
     */
    private static final int IMP_ORIGINATION_MERCURY = 1;
    private static final int IMP_ORIGINATION_EMAIL = 5;
    private static final int IMP_ORIGINATION_LINK = 6;
    private static final int IMP_ORIGINATION_SMS = 7;
    private static final int IMP_ORIGINATION_WHATSAPP = 8;
    private static final int IMP_ORIGINATION_LINE = 9;
    private static final int IMP_ORIGINATION_PINTEREST = 10;
    private static final int IMP_ORIGINATION_KAKAOTALK = 11;
    private static final int IMP_ORIGINATION_INSTAGRAM = 12;
    private static final int IMP_ORIGINATION_APP2APP = 13;

    // Video play result
    private static final int IMP_VIDEO_PLAY_SUCCESS = 1;
    /**
     * Result codes passed to trackVideoPlay; playResultNames turns them into Status labels.
     */
    private static final int IMP_VIDEO_PLAY_WRONG_FORMAT = 2;
    private static final int IMP_VIDEO_PLAY_FETCH_FAILURE = 3;
    private static final int IMP_VIDEO_PLAY_USER_ABORT = 4;
    private static final int IMP_VIDEO_PLAY_DECODE_FAILURE = 5;
    private static final int IMP_VIDEO_PLAY_FAILED_TO_PLAY = 6;
    /**
     * Filled in initialize. An unlisted result code is reported as Unknown.
     */
    private HashMap<Integer, String> playResultNames = new HashMap<>();

    // Upload status
    private static final int UPLOAD_STATUS_NOT_STARTED = 0;
    /**
     * These codes drive the transfer state machines in trackCloudUpload, trackDownload and
     * trackSendTo. RESUMED and WAITING only update timing and return without reporting, and so
     * does a repeated PAUSED.
     */
    private static final int UPLOAD_STATUS_RESUMED = 2;
    private static final int UPLOAD_STATUS_PAUSED = 3;
    private static final int UPLOAD_STATUS_COMPLETED = 4;
    private static final int UPLOAD_STATUS_CANCELED = 5;
    private static final int UPLOAD_STATUS_ERROR = 6;
    private static final int UPLOAD_STATUS_WAITING = 7;
    private static final int UPLOAD_STATUS_INSUFFICIENT_DATA = 9;
    private static final int UPLOAD_STATUS_STARTED = 10;
    /**
     * Part of this map is filled with the download constants. Their values 3 to 6 equal the upload
     * PAUSED, COMPLETED, CANCELED and ERROR codes, so those upload statuses still get labels.
     */
    private HashMap<Integer, String> uploadStatusNames = new HashMap<>();

    // Download status
    private static final int DOWNLOAD_STATUS_SUCCESS = 4;
    /**
     * trackDownload switches on the upload constants but labels the result through
     * downloadStatusNames, so these values have to stay equal to the matching upload codes. For
     * example, completion (4) reports Success.
     */
    private static final int DOWNLOAD_STATUS_PAUSED = 3;
    private static final int DOWNLOAD_STATUS_CANCELED = 5;
    private static final int DOWNLOAD_STATUS_NETWORK_ERROR = 6;
    /**
     * Only four download statuses have labels. trackDownload reports nothing else, because every
     * other status returns early.
     */
    private HashMap<Integer, String> downloadStatusNames = new HashMap<>();

    // Share status
    private static final int SHARE_STATUS_SUCCESS = 4;
    /**
     * Success, cancel and network error use the same numbers as the transfer statuses, and
     * OTHER_ERROR adds 8. trackShare and trackUnshare label their result through shareStatusNames.
     */
    private static final int SHARE_STATUS_CANCELED = 5;
    private static final int SHARE_STATUS_NETWORK_ERROR = 6;
    private static final int SHARE_STATUS_OTHER_ERROR = 8;
    private HashMap<Integer, String> shareStatusNames = new HashMap<>();

    // Login status
    private static final int LOGIN_STATUS_SUCCESSFUL = 1;
    /**
     * statusFromException produces these codes, and trackLogin reports them through
     * loginStatusNames.
     */
    private static final int LOGIN_STATUS_NETWORK_ERROR = 2;
    private static final int LOGIN_STATUS_INPUT_VALUE = 3;
    private static final int LOGIN_STATUS_SERVER_ERROR = 4;
    private HashMap<Integer, String> loginStatusNames = new HashMap<>();

    // UI action
    private static final int IMP_UI_ACTION_CANCEL = 1;
    /**
     * Labels for these actions are stored in actionNames during initialize.
     */
    private static final int IMP_UI_ACTION_UPLOAD = 2;
    private static final int IMP_UI_ACTION_SHARE = 3;
    private HashMap<Integer, String> actionNames = new HashMap<>();

    // Media type reported for RealTimes content
    private static final String REAL_TIMES = "RealTime";

    // Reference counting
    private static int refCount = 0;
    // Singleton instance of EventTracker
    private static EventTracker instance = null;
    // Current origination and trigger set before calling a service
    private int origination;
    /**
     * Together with the origination field above, this holds the default that createEvent copies
     * into each new Event. Set both before the event is created, because a later change does not
     * reach events that already exist.
     */
    private int trigger;
    // Device type and class
    private String deviceType;
    /**
     * Both values are set once in initialize from DeviceClassifier and are added to every event by
     * addDeviceProperties.
     */
    private String deviceClass;
    // Device and user information
    private static boolean identified = false;
    /**
     * Set by setUserIdentity and identifyCurrentUser, and sent as device_ID on every event. It
     * stays null until one of them runs.
     */
    private String deviceId;
    // Number of uploads started
    private int uploadsStarted;
    // Reported as uploads per session
    private int uploadsPerSession;
    // Session status
    int sessionStatus;
    // Offline mode
    private boolean offlineMode;
    // Reopened session flag, consumed by createEvent
    private boolean reopened;
    // Video target
    private String target;
    // Video target ID
    private String targetId;

    // List of events currently alive
    private ArrayList<Event> events = new ArrayList<>();

    // Mixpanel
    private static MixpanelAPI mixpanel = null;
    /**
     * Registered in initMixpanel and removed in flushMixpanel. When Mixpanel delivers updates, it
     * joins any experiment that is available and logs a summary of the tweaks. It reads the static
     * mixpanel field, which initMixpanel has already assigned.
     */
    private OnMixpanelUpdatesReceivedListener updatesListener = new OnMixpanelUpdatesReceivedListener() {
        @Override
        public void onMixpanelUpdatesReceived() {
            mixpanel.getPeople().joinExperimentIfAvailable();
            TagLogger.debug("RP-Mixpanel", "Mixpanel updates received - " + MixpanelTweaks.getTweaksSummary());
        }
    };
    /**
     * The application context passed in by acquire. It is used for the event file and for the
     * telephony and connectivity services, and it avoids holding on to an activity.
     */
    private Context context;

    // Playback stats
    private long rebufferTime = 0;
    /**
     * Playback statistics cover one play at a time and are measured with
     * SystemClock.elapsedRealtime in milliseconds. A start value of 0 means no interval is open.
     * trackVideoPlay reports the values and then resetPlaybackStats clears them.
     */
    private long rebufferStart = 0;
    private long rebufferCount = 0;
    private long bufferTime = 0;
    private long bufferStart = 0;
    private boolean playStarted = false;

    /**
     * Increments reference count and instantiates EventTracker as needed
     */
    public synchronized static void acquire(Context context) {
        // Only the first acquire builds the tracker, and later calls just bump the count. For
        // example, acquire, acquire, release leaves the instance alive with refCount 1, and a
        // second release shuts it down. The lock is the class, because the method is static
        // synchronized.
        if (0 == refCount) {
            instance = new EventTracker(context.getApplicationContext());
        }
        ++refCount;
    }

    /**
     * Not synchronized, and it returns null before the first acquire and after the last release.
     * Instance methods that go through it, such as setUserIdentity and trackBatchShare, need the
     * tracker to be acquired.
     */
    public static EventTracker getInstance() {
        return instance;
    }

    /**
     * A release while the count is already 0 does nothing. The last release runs shutdown, which
     * saves pending events and flushes Mixpanel. Any exception from shutdown is swallowed, so the
     * count and the instance are reset either way.
     */
    public synchronized static void release() {
        if (refCount > 0) {
            --refCount;

            if (refCount <= 0) {
                try {
                    if (null != instance) {
                        instance.shutdown();
                    }
                } catch (Exception e) {
                }
                refCount = 0;
                instance = null;
            }
        }
    }

    /**
     * Private, so acquire is the only way to build one; initialize does all of the setup.
     */
    private EventTracker(Context context) {
        this.context = context;
        initialize();
    }

    /**
     * Example: with sessionStatus 0, any value is stored. With a nonzero sessionStatus, a call
     * with 13 or 0 is ignored and the previous origination stays, while a call with 5 is stored.
     */
    public synchronized void setOrigination(int origination) {
        // Origination 0 and 13 only replace the current one while the session status is 0
        if ((origination != 13 && origination != 0) || getSessionStatus() == 0) {
            this.origination = origination;
        }
    }

    /**
     * Read under the instance lock; setOrigination checks it before storing origination 0 or 13.
     */
    public synchronized int getSessionStatus() {
        return sessionStatus;
    }

    public synchronized int getOrigination() {
        return origination;
    }

    /**
     * The stored trigger is read by createEvent and by trackLogin for sign-ins that are not
     * sign-ups.
     */
    public synchronized void setTrigger(int trigger) {
        this.trigger = trigger;
    }

    public synchronized int getTrigger() {
        return trigger;
    }

    /**
     * Counts started uploads. The value sent as Uploads_Per_Session comes from the separate
     * uploadsPerSession field.
     */
    public synchronized void incrementUploadsStarted() {
        uploadsStarted++;
    }

    public synchronized int getUploadsPerSession() {
        return uploadsPerSession;
    }

    /**
     * While this is true, createEvent gives new events origination 8 (labelled Video_Player), and
     * onBufferingEnded records buffer and rebuffer times.
     */
    public synchronized void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    public synchronized boolean isOfflineMode() {
        return offlineMode;
    }

    /**
     * The flag is consumed once by createEvent. The next event it creates gets origination 9 and
     * the camera roll trigger, and the flag is cleared. Offline mode is checked first, so while
     * offline the flag stays set.
     */
    public synchronized void setReopened(boolean reopened) {
        this.reopened = reopened;
    }

    public synchronized boolean isReopened() {
        return reopened;
    }

    /**
     * Reported as Target on Video_Play. When it equals the cast target literal checked in
     * trackVideoPlay, targetId is reported as well.
     */
    public synchronized void setTarget(String target) {
        this.target = target;
    }

    public synchronized String getTarget() {
        return target;
    }

    public synchronized void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public synchronized String getTargetId() {
        return targetId;
    }

    /**
     * Loads the tweak definitions, gets the Mixpanel instance for the chosen token and registers
     * the updates listener. Because mixpanel is static, building a new tracker after a full
     * release reassigns it.
     */
    private void initMixpanel() {
        MixpanelTweaks.ensureLoaded();
        String token = getMixpanelToken();
        mixpanel = MixpanelAPI.getInstance(context, token);
        mixpanel.getPeople().addOnMixpanelUpdatesReceivedListener(updatesListener);
    }

    /**
     * A non-empty mixpanel_token in AppConfig always wins. Otherwise a debug build uses the first
     * entry of its token array and a release build uses the last entry of the copy array, so
     * whichever array is used must not be empty.
     */
    public synchronized String getMixpanelToken() {
        boolean debugBuild = AppEnvironment.debugBuild;
        String[] tokens = debugBuild ? AppEnvironment.mixpanelTokens : AppEnvironment.mixpanelTokensCopy;
        String s = AppConfig.getString("mixpanel_token", "");
        if (s == null || s.isEmpty()) {
            s = debugBuild ? tokens[0] : tokens[tokens.length - 1];
        }
        return s;
    }

    /**
     * Mixpanel is set up before anything else, and loadEvents runs only after every lookup map is
     * filled. The device classification checks phone before TV, and anything else counts as a
     * tablet.
     */
    private void initialize() {
        initMixpanel();
        if (DeviceClassifier.getInstance().isPhone()) {
            setDeviceType("Android_SP");
            setDeviceClass("Smartphone");
        } else if (DeviceClassifier.getInstance().isTv()) {
            setDeviceType("Rawlings");
            setDeviceClass("Living room device");
        } else {
            setDeviceType("Android_Tab");
            setDeviceClass("Tablet");
        }

        // These trigger labels are the exact strings sent to Mixpanel, so changing one changes the
        // reported value.
        triggerNames.put(IMP_TRIGGER_TAP, "Tap");
        triggerNames.put(IMP_TRIGGER_LONG_PRESS, "Long_Press");
        triggerNames.put(IMP_TRIGGER_TILE_MENU_PLAY_FROM_START, "Tile_Menu_Play_From_Start");
        triggerNames.put(IMP_TRIGGER_TILE_MENU_RESUME_PLAYING, "Tile_ Menu_Resume_Playing");
        triggerNames.put(IMP_TRIGGER_EDIT, "Edit");
        triggerNames.put(IMP_TRIGGER_VIDEO_PLAYER, "Video_Player");
        triggerNames.put(IMP_TRIGGER_POSTROLL, "Postroll");
        triggerNames.put(IMP_TRIGGER_CAMERA_ROLL, "Camera_Roll");
        triggerNames.put(IMP_TRIGGER_PLAY_PREREQUISITE, "Play_Prerequsite");
        triggerNames.put(IMP_TRIGGER_ADD_TO_COLLECTION, "Add_To_Collection");
        triggerNames.put(IMP_TRIGGER_SEARCH_RESULT, "Search_Result");
        triggerNames.put(IMP_TRIGGER_SERVER, "Server");
        triggerNames.put(IMP_TRIGGER_SETTINGS, "Settings");
        triggerNames.put(IMP_TRIGGER_SHARE, "Share");
        triggerNames.put(IMP_TRIGGER_UPLOAD, "Upload");
        triggerNames.put(IMP_TRIGGER_FIRST_RUN, "First_Run");

        triggerNames.put(IMP_TRIGGER_TILE, "Tile");
        triggerNames.put(IMP_TRIGGER_TILE_MENU, "Tile_Menu");
        triggerNames.put(IMP_TRIGGER_HERO, "Hero");
        triggerNames.put(IMP_TRIGGER_ACTION_MENU, "Action_Menu");
        triggerNames.put(IMP_TRIGGER_EMPTY_COLLECTION_BUTTON, "Empty_Collection_Button");
        triggerNames.put(IMP_TRIGGER_AUTO_UPLOAD, "Auto_Upload");

        typeNames.put(IMP_TYPE_FACEBOOK, "Facebook");
        typeNames.put(IMP_TYPE_EMAIL, "Email");
        typeNames.put(IMP_TYPE_GOOGLE, "Google");
        typeNames.put(IMP_TYPE_KDDI, "KDDI");
        typeNames.put(IMP_TYPE_VODAFONE, "Vodafone");
        typeNames.put(IMP_TYPE_VIVO, "Vivo");

        // Codes 2, 3 and 4 have no named constants. mapShareMode reads code 4 for its matching
        // mode, so that entry has to stay.
        originationNames.put(IMP_ORIGINATION_MERCURY, "Mercury");
        originationNames.put(2, "Facebook");
        originationNames.put(4, "Twitter");
        originationNames.put(3, "YouTube");
        originationNames.put(IMP_ORIGINATION_EMAIL, "Email");
        originationNames.put(IMP_ORIGINATION_LINK, "Link");
        originationNames.put(IMP_ORIGINATION_SMS, "SMS");
        originationNames.put(IMP_ORIGINATION_WHATSAPP, "Whatsapp");
        originationNames.put(IMP_ORIGINATION_PINTEREST, "Pinterest");
        originationNames.put(IMP_ORIGINATION_INSTAGRAM, "Instagram");
        originationNames.put(IMP_ORIGINATION_KAKAOTALK, "KakaoTalk");
        originationNames.put(IMP_ORIGINATION_LINE, "Line");
        originationNames.put(IMP_ORIGINATION_APP2APP, "App_to_App");

        playResultNames.put(IMP_VIDEO_PLAY_SUCCESS, "Play_Success");
        playResultNames.put(IMP_VIDEO_PLAY_WRONG_FORMAT, "Wrong_Format");
        playResultNames.put(IMP_VIDEO_PLAY_FETCH_FAILURE, "Fetch_Failure");
        playResultNames.put(IMP_VIDEO_PLAY_USER_ABORT, "User_Abort");
        playResultNames.put(IMP_VIDEO_PLAY_DECODE_FAILURE, "Decode_Error");
        playResultNames.put(IMP_VIDEO_PLAY_FAILED_TO_PLAY, "Failed_to_Play");

        // The keys mix download and upload constants. For example, upload COMPLETED (4) reports
        // Success, CANCELED (5) reports User_Abort and ERROR (6) reports Network_Error. ERROR has
        // no entry of its own.
        uploadStatusNames.put(DOWNLOAD_STATUS_SUCCESS, "Success");
        uploadStatusNames.put(DOWNLOAD_STATUS_PAUSED, "Paused");
        uploadStatusNames.put(UPLOAD_STATUS_RESUMED, "Resumed");
        uploadStatusNames.put(DOWNLOAD_STATUS_CANCELED, "User_Abort");
        uploadStatusNames.put(DOWNLOAD_STATUS_NETWORK_ERROR, "Network_Error");
        uploadStatusNames.put(UPLOAD_STATUS_NOT_STARTED, "Not_Started");
        uploadStatusNames.put(UPLOAD_STATUS_WAITING, "Waiting");
        uploadStatusNames.put(9, "Insufficient_Storage");
        uploadStatusNames.put(10, "Started");

        downloadStatusNames.put(DOWNLOAD_STATUS_SUCCESS, "Success");
        downloadStatusNames.put(DOWNLOAD_STATUS_PAUSED, "Paused");
        downloadStatusNames.put(DOWNLOAD_STATUS_CANCELED, "User_Abort");
        downloadStatusNames.put(DOWNLOAD_STATUS_NETWORK_ERROR, "Network_Error");

        shareStatusNames.put(SHARE_STATUS_SUCCESS, "Success");
        shareStatusNames.put(SHARE_STATUS_CANCELED, "User_Abort");
        shareStatusNames.put(SHARE_STATUS_NETWORK_ERROR, "Network_Error");
        shareStatusNames.put(SHARE_STATUS_OTHER_ERROR, "Other_Error");

        loginStatusNames.put(LOGIN_STATUS_SUCCESSFUL, "Success");
        loginStatusNames.put(LOGIN_STATUS_NETWORK_ERROR, "Network_Error");
        loginStatusNames.put(LOGIN_STATUS_INPUT_VALUE, "Input_Value");
        loginStatusNames.put(LOGIN_STATUS_SERVER_ERROR, "Server_Error");

        actionNames.put(IMP_UI_ACTION_CANCEL, "Cancel");
        actionNames.put(IMP_UI_ACTION_UPLOAD, "Upload");
        actionNames.put(IMP_UI_ACTION_SHARE, "Share");

        // Restores events saved by the previous shutdown, so an end call that arrives after a
        // restart can still find its start.
        loadEvents();

        // Paired with the removeObserver call in shutdown; handleNotification receives this
        // notification.
        NotificationCenter.getInstance().addObserver(this, "cloud.user.info.did.change");
    }

    /**
     * Unregisters first. Then it saves the event list before clearing it, because saveEvents
     * writes straight from the list. Finally it flushes Mixpanel's queued data.
     */
    private void shutdown() {
        NotificationCenter.getInstance().removeObserver(this, "cloud.user.info.did.change");

        saveEvents();
        events.clear();

        flushMixpanel();
    }

    /**
     * The static mixpanel reference is not cleared here; a later acquire replaces it through
     * initMixpanel.
     */
    private void flushMixpanel() {
        if (mixpanel != null) {
            mixpanel.flush();
            mixpanel.getPeople().removeOnMixpanelUpdatesReceivedListener(updatesListener);
        }
    }

    /*******************
     * ------------------ Event Tracking Methods
     * ------------------ Track events as start and end pairs
     *******************
     */

    /**
     * Tracks when the app launches
     */
    public synchronized void trackAppLaunch(String origination, String notificationType) {
        // Sends Active_App with the launch origination and notification type, logs app_launch to
        // the cloud device and stamps last_activated. Any exception is printed and the rest of the
        // steps are skipped.
        try {
            JSONObject props = new JSONObject();
            props.put("Origination", origination);
            props.put("Notification_Type", notificationType);

            addCommonProperties(props);

            sendToMixpanel("Active_App", props);
            sendCloudEventWithDevice("app_launch", true, null);
            setLastActivated();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Tracks when the user successfully logs into the app.
     */
    public synchronized void trackLogin(boolean isSignup, String authType,
                                        int status, String tos) {
        // Identifies the current user first, so both the profile updates and the sign-in event are
        // attributed to the right Mixpanel distinct id.
        identifyCurrentUser();

        User user = AccountManager2.getCurrentUser();
        if (user != null) {
            // The event name depends on the user's sync flag, not on the isSignup argument. With
            // no current user, nothing is reported.
            String name = user.isSyncEnabled() ? "Sign_Up" : "Sign_In";

            // For a sign-up, origination 2 (labelled First_Run) and the first-run trigger are
            // forced. Otherwise the tracker's current values are used.
            int origination;
            int trigger;
            if (isSignup) {
                // First_Run
                origination = 2;
                trigger = IMP_TRIGGER_FIRST_RUN;
            } else {
                origination = getOrigination();
                trigger = getTrigger();
            }

            // Auth type strings that match no case stay as email. Since this is a switch on a
            // String, authType must not be null.
            int authTypeCode = IMP_TYPE_EMAIL;
            switch (authType) {
                case "dev.co.login.via.fb":
                    authTypeCode = IMP_TYPE_FACEBOOK;
                    break;
                case "dev.co.login.via.google":
                    authTypeCode = IMP_TYPE_GOOGLE;
                    break;
                case "dev.co.login.kddi.token":
                case "dev.co.login.via.kddi":
                    authTypeCode = IMP_TYPE_KDDI;
                    break;
                case "dev.co.login.vodafone":
                    authTypeCode = IMP_TYPE_VODAFONE;
                    break;
                case "dev.co.login.vivo":
                    authTypeCode = IMP_TYPE_VIVO;
                    break;
            }

            try {
                JSONObject props = new JSONObject();
                props.put("Origination", getOriginationName(origination));
                props.put("Type", lookupName(authTypeCode, typeNames));
                props.put("Status", lookupName(status, loginStatusNames));
                props.put("Trigger", lookupName(trigger, triggerNames));

                // TOS is added only when the caller passes a value.
                if (tos != null) {
                    props.put("TOS", tos);
                }

                addCommonProperties(props);

                sendToMixpanel(name, props);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Any exception defaults to network error. A DeviceException whose message type is in the
     * first group of cases maps to server error, and one in the second group maps to input value.
     * For example, 8040100 gives LOGIN_STATUS_INPUT_VALUE, which reports as Input_Value.
     */
    public static int statusFromException(Exception e) {
        int uploadStatus = LOGIN_STATUS_NETWORK_ERROR;
        if (e instanceof DeviceException) {
            switch (((DeviceException) e).getMessageType()) {
                case 7000000:
                case 8040300:
                case 8054300:
                    uploadStatus = LOGIN_STATUS_SERVER_ERROR;
                    break;

                case 7040001:
                case 7040002:
                case 7040900:
                case 8040100:
                case 8040400:
                    uploadStatus = LOGIN_STATUS_INPUT_VALUE;
                    break;
            }
        }
        return uploadStatus;
    }

    public synchronized void trackCloudUpload(MediaEntity uploadedItem, int status, long bytesUploaded, int errorCode) {
        // The id must match the one passed to createEvent when the upload started. If no such
        // event exists, the status is dropped silently.
        String eventId = uploadedItem.getGlobalPersistentID() + "Cloud_Upload";
        Event event = findEvent(eventId);
        if (event == null) {
            return;
        }

        // Statuses that return early update timing or state but keep the event and send nothing.
        // Statuses that break out set the new status, report Cloud_Upload and may remove the
        // event.
        switch (status) {
            case UPLOAD_STATUS_RESUMED:
                // Mark the upload resumption time
                event.markTransferStart();
                // Accumulate pause time
                event.accumulatePausedTime();
                return;
            // Only the first pause after active transfer is reported. A pause while waiting, or a
            // repeated pause, returns without reporting.
            case UPLOAD_STATUS_PAUSED:
                // Accumulate transfer time if this is the first time we got paused
                if (event.getStatus() != UPLOAD_STATUS_WAITING && event.getStatus() != UPLOAD_STATUS_PAUSED) {
                    // Upload paused. Record amount of active (non-paused) time.
                    event.accumulateTransferTime();
                    // Mark the start time as the pause time. Will be used to measure paused time.
                    event.markPauseStart();
                } else {
                    // Nothing more to record here.
                    return;
                }
                break;
            case UPLOAD_STATUS_COMPLETED:
                // Upload completed. Record amount of active (non-paused) time.
                event.accumulateTransferTime();
                break;
            // Time since the last mark counts as paused when the upload was waiting or is still
            // paused. Otherwise it counts as transfer time.
            case UPLOAD_STATUS_CANCELED:
            case UPLOAD_STATUS_ERROR:
                // Upload canceled or errored while paused. Accumulate pause time.
                if (event.getStatus() == UPLOAD_STATUS_WAITING || (event.getStatus() == UPLOAD_STATUS_PAUSED && event.isPaused())) {
                    event.accumulatePausedTime();
                } else {
                    // Upload canceled or errored before being paused. Record amount of active (non-paused) time.
                    event.accumulateTransferTime();
                }
                break;
            // Waiting is only entered from NOT_STARTED. The status is set here because the early
            // return skips the setStatus call below.
            case UPLOAD_STATUS_WAITING:
                // Accumulate transfer time if this is the first time we got paused
                if (event.getStatus() == UPLOAD_STATUS_NOT_STARTED) {
                    event.setStatus(UPLOAD_STATUS_WAITING);
                    // Mark the start time as the pause time. Will be used to measure paused time.
                    event.markPauseStart();
                }
                // Nothing more to record here.
                return;
            case UPLOAD_STATUS_INSUFFICIENT_DATA:
                // Record amount of active (non-paused) time.
                event.accumulateTransferTime();
                break;
            // Reported without any timing. The event stays open, because the removal check below
            // keeps STARTED.
            case UPLOAD_STATUS_STARTED:
                // Nothing to accumulate
                break;
            // Any other status code is ignored and leaves the event in place.
            default:
                // Nothing more to do here.
                return;
        }
        // Update event status.
        event.setStatus(status);

        try {
            JSONObject props = new JSONObject();
            props.put("Origination", getOriginationName(event.getOrigination()));
            props.put("Source", getSourceName(uploadedItem));
            props.put("Trigger", lookupName(event.getTrigger(), triggerNames));
            // A video entity is assumed to be a MediaItem; the cast throws otherwise and the catch
            // below handles it.
            if (uploadedItem.isVideo()) {
                props.put("Format", buildFormatString((MediaItem) uploadedItem));
            }
            if (uploadedItem instanceof MediaItem) {
                props.put("Size", formatSize(((MediaItem) uploadedItem).getFileSize()));
            }
            // Each total is truncated to whole seconds separately. For example, 30500 ms of
            // transfer and 4900 ms of pause give Active 30 and Total 30 + 4 = 34.
            props.put("Active_Upload_Time", TimeUnit.MILLISECONDS.toSeconds(event.getTransferTime()));
            props.put("Total_Upload_Time", TimeUnit.MILLISECONDS.toSeconds(event.getTransferTime()) + TimeUnit.MILLISECONDS.toSeconds(event.getPausedTime()));
            props.put("Uploads_Per_Session", getUploadsPerSession());
            props.put("Status", lookupName(status, uploadStatusNames));
            props.put("Bearer", NetworkMonitor2.getInstance().getNetworkType());
            if (uploadedItem instanceof MediaItem) {
                MediaItem uploadItem = (MediaItem) uploadedItem;
                // For example, 512000 of 1024000 bytes gives "50.00". A zero or negative file size
                // reports 0.00 instead of dividing by zero.
                props.put("Percent_Uploaded", String.format("%.2f", uploadItem.getFileSize() > 0 ? (bytesUploaded * 100.0 / uploadItem.getFileSize()) : 0.0));
            }
            props.put("Status_Code", errorCode);

            String type = getMediaType(uploadedItem);
            props.put("Type", type);
            if (REAL_TIMES.equals(type)) {
                addRealTimeInfo(uploadedItem, props);
            }

            addCommonProperties(props);

            sendToMixpanel("Cloud_Upload", props);

        } catch (Exception ex) {
            // When building or sending the report fails, status becomes NOT_STARTED, which is not
            // one of the kept statuses, so the event is removed below.
            status = UPLOAD_STATUS_NOT_STARTED;
            ex.printStackTrace();
        }

        // Paused and started uploads stay open for later updates, and all other reported statuses
        // end the event. RESUMED has already returned and never reaches this point.
        if (status != UPLOAD_STATUS_PAUSED && status != UPLOAD_STATUS_RESUMED && status != UPLOAD_STATUS_STARTED) {
            removeEvent(event);
        }
    }

    public synchronized void trackDownload(MediaEntity downloadedItem, int status) {
        // The device id is part of the key, so downloads of the same item from different devices
        // are tracked as separate events.
        String eventId = downloadedItem.getGlobalPersistentID() + "Download" + downloadedItem.getDeviceID();
        Event event = findEvent(eventId);
        if (event == null) {
            return;
        }

        // Follows the same state machine as trackCloudUpload. INSUFFICIENT_DATA and STARTED are
        // not handled, so they fall to the default case and are ignored.
        switch (status) {
            case UPLOAD_STATUS_RESUMED:
                // Mark the download resumption time
                event.markTransferStart();
                // Accumulate pause time
                event.accumulatePausedTime();
                return;
            case UPLOAD_STATUS_PAUSED:
                // Accumulate transfer time if this is the first time we got paused
                if (event.getStatus() != UPLOAD_STATUS_WAITING && event.getStatus() != UPLOAD_STATUS_PAUSED) {
                    // Upload paused. Record amount of active (non-paused) time.
                    event.accumulateTransferTime();
                    // Mark the start time as the pause time. Will be used to measure paused time.
                    event.markPauseStart();
                } else {
                    // Nothing more to record here.
                    return;
                }
                break;
            case UPLOAD_STATUS_COMPLETED:
                // Upload completed. Record amount of active (non-paused) time.
                event.accumulateTransferTime();
                break;
            case UPLOAD_STATUS_CANCELED:
            case UPLOAD_STATUS_ERROR:
                // Upload canceled or errored while paused. Accumulate pause time.
                if (event.getStatus() == UPLOAD_STATUS_WAITING || (event.getStatus() == UPLOAD_STATUS_PAUSED && event.isPaused())) {
                    event.accumulatePausedTime();
                } else {
                    // Upload canceled or errored before being paused. Record amount of active (non-paused) time.
                    event.accumulateTransferTime();
                }
                break;
            case UPLOAD_STATUS_WAITING:
                // Accumulate transfer time if this is the first time we got paused
                if (event.getStatus() == UPLOAD_STATUS_NOT_STARTED) {
                    event.setStatus(UPLOAD_STATUS_WAITING);
                    // Mark the start time as the pause time. Will be used to measure paused time.
                    event.markPauseStart();
                }
                // Nothing more to record here.
                return;
            default:
                // Nothing more to do here.
                return;
        }
        // Update event status.
        event.setStatus(status);

        try {
            JSONObject props = new JSONObject();
            props.put("Origination", getOriginationName(event.getOrigination()));
            props.put("Source", getSourceName(downloadedItem));
            props.put("Trigger", lookupName(event.getTrigger(), triggerNames));
            if (downloadedItem.isVideo()) {
                props.put("Format", buildFormatString((MediaItem) downloadedItem));
            }
            if (downloadedItem instanceof MediaItem) {
                props.put("Size", formatSize(((MediaItem) downloadedItem).getFileSize()));
            }
            props.put("Active_Download_Time", TimeUnit.MILLISECONDS.toSeconds(event.getTransferTime()));
            props.put("Total_Download_Time", TimeUnit.MILLISECONDS.toSeconds(event.getTransferTime()) + TimeUnit.MILLISECONDS.toSeconds(event.getPausedTime()));
            props.put("Status", lookupName(status, downloadStatusNames));

            String type = getMediaType(downloadedItem);
            props.put("Type", type);
            if (REAL_TIMES.equals(type)) {
                addRealTimeInfo(downloadedItem, props);
            }

            addCommonProperties(props);

            sendToMixpanel("Download", props);

        } catch (Exception ex) {
            status = UPLOAD_STATUS_NOT_STARTED;
            ex.printStackTrace();
        }

        // Only a paused download stays open. Completion, cancel, error, or a failed report removes
        // the event.
        if (status != UPLOAD_STATUS_PAUSED && status != UPLOAD_STATUS_RESUMED) {
            removeEvent(event);
        }
    }

    public synchronized void trackVideoPlay(MediaEntity entity, URL url,
                                            long playTime, int result) {
        // The key uses getPersistentID rather than the global id. trackVideoDelivery builds the
        // same key, so the two can share an event.
        String eventName = entity.getPersistentID() + "Video_Play";
        Event event = findEvent(eventName);
        if (event == null) {
            return;
        }

        try {
            // Starts from the properties already stored on the event, such as those added by
            // trackVideoDelivery, so they are sent together with the play result.
            JSONObject props = new JSONObject(event.getEventProperties());
            props.put("Origination", getOriginationName(event.getOrigination()));
            props.put("Source", getSourceName(entity));
            props.put("Trigger",
                    lookupName(event.getTrigger(), triggerNames));
            String target = getTarget();
            props.put("Target", target);
            if ("Chromecast".equals(target)) {
                props.put("Target_Id", getTargetId());
            }

            if (entity.isVideo()) {
                // A video entity is cast to MediaItem for format, duration and resolution, and a
                // photo entity is cast the same way for its resolution.
                MediaItem uploadItem = (MediaItem) entity;
                props.put("Format", buildFormatString(uploadItem));
                props.put("Content_Length", uploadItem.getPlaybackDuration());
                props.put("Video_Res", getResolution(uploadItem));
                // For example, 3725000 ms gives "01:02:05". The hour field wraps at 24.
                props.put("Video_Play_Time", formatDuration(playTime));
            } else if (entity.isPhoto()) {
                props.put("Video_Res", getResolution((MediaItem) entity));
            }

            // Closes out any rebuffer that is still open, so Rebuffer_Time includes it.
            accumulateRebufferTime();

            props.put("Buffer_Time", bufferTime);
            props.put("Rebuffer_Time", rebufferTime);
            props.put("Rebuffer_Count", rebufferCount);

            // Playback that never started is reported as a user abort
            if (playStarted == false && result == IMP_VIDEO_PLAY_SUCCESS) {
                props.put("Status", "User_Abort");
            } else {
                props.put("Status", lookupName(result, playResultNames));
            }

            String type = getMediaType(entity);
            props.put("Type", type);
            if (REAL_TIMES.equals(type)) {
                addRealTimeInfo(entity, props);
            }

            addCommonProperties(props);

            sendToMixpanel("Video_Play", props);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The stats are reset and the event removed even when sending failed, so the next play
        // starts clean.
        resetPlaybackStats();
        removeEvent(event);
    }

    /**
     * A null entity is ignored. The event id includes shareId, which must match the id
     * trackBatchShare or the caller used with createEvent.
     */
    public synchronized void trackShare(MediaEntity entity, String mode, List<ShareParticipant> data, int cutMode, int privacy, boolean captionOverlay, int result, String shareId) {
        if (entity != null) {

            String eventId = entity.getGlobalPersistentID() + "Share_" + shareId;
            Event event = findEvent(eventId);
            if (event == null) {
                return;
            }

            try {
                JSONObject props = new JSONObject();
                long fileSize = 0;
                double playbackDuration = 0;
                if (entity instanceof MediaItem) {
                    fileSize = ((MediaItem) entity).getFileSize();
                    playbackDuration = ((MediaItem) entity).getPlaybackDuration();
                }
                props.put("Source", getSourceName(entity));
                props.put("Origination", getOriginationName(event.getOrigination()));
                props.put("Mode", mapShareMode(mode));
                props.put("Trigger", lookupName(event.getTrigger(), triggerNames));
                props.put("Size", formatSize(fileSize));
                props.put("Content_Length", playbackDuration);
                props.put("Status", lookupName(result, shareStatusNames));
                props.put("Captioned", captionOverlay);
                // Recipient details are added only for the Contacts mode with a non-empty
                // participant list.
                if ("Contacts".equals(mode)) {
                    if (data != null && !data.isEmpty()) {
                        addRecipientInfo(props, data);
                    }
                }

                String type = getMediaType(entity);
                props.put("Type", type);
                if (REAL_TIMES.equals(type)) {
                    addRealTimeInfo(entity, props);
                }

                String bearer = getNetworkType();
                props.put("Bearer", bearer);

                addCommonProperties(props);

                sendToMixpanel("Share", props);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            removeEvent(event);
        }
    }

    /**
     * The recipient type defaults to SMS. Any participant with either of the two high bits set
     * makes it App_to_App at once, while bit 4 only sets Email and the loop keeps going. For
     * example, types 4 then 0x200 give Email, then App_to_App.
     */
    private void addRecipientInfo(JSONObject props, List<ShareParticipant> data) throws JSONException {
        props.put("Total_Recipients", data.size());
        String type = "SMS";
        for (ShareParticipant participant : data) {
            int shareIdType = participant.getShareIdType();
            if ((shareIdType & (0x400 | 0x200)) != 0) {
                type = "App_to_App";
                break;
            } else if ((shareIdType & 4) != 0) {
                type = "Email";
            }
        }
        props.put("App_Recipient_Type", type);
    }

    public synchronized void trackUnshare(MediaEntity entity, int result) {
        // Unshare reports only origination, source, status and media type, and it always removes
        // the event after trying to send.
        String eventId = entity.getGlobalPersistentID() + "Unshare";
        Event event = findEvent(eventId);
        if (event == null) {
            return;
        }

        try {
            JSONObject props = new JSONObject();

            props.put("Origination",
                    getOriginationName(event.getOrigination()));
            props.put("Source", getSourceName(entity));
            props.put("Status", lookupName(result, shareStatusNames));

            String type = getMediaType(entity);
            props.put("Type", type);
            if (REAL_TIMES.equals(type)) {
                addRealTimeInfo(entity, props);
            }

            addCommonProperties(props);

            sendToMixpanel("Unshare", props);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        removeEvent(event);
    }


    /**
     * Reads the RealTimes generation, selection, base type and source id through the wrapper. The
     * base type is added only when it is not null.
     */
    private void addRealTimeInfo(MediaEntity mediaEntity, JSONObject props) throws JSONException {
        RTEventTrackerWrapper wrapper = new RTEventTrackerWrapper(mediaEntity);
        String generationType = wrapper.getGenerationTypeName();
        String selectionType = wrapper.getSelectionTypeName();
        String baseType = wrapper.getBaseTypeName();
        String sourceId = wrapper.getGlobalPersistentId();

        props.put("RT_Generation_Type", generationType);
        props.put("RT_Selection_Type", selectionType);
        if (baseType != null) {
            props.put("RT_Base_Type", baseType);
        }
        props.put("RT_Source_id", sourceId);
    }

    public synchronized void trackSendTo(MediaEntity entity, int result, String deviceName, int type) {
        // The device name is part of the key, so sends of one item to different devices are
        // tracked separately.
        String eventId = entity.getGlobalPersistentID() + "Send_To" + deviceName;
        Event event = findEvent(eventId);
        if (event == null) {
            return;
        }

        // Follows the same transfer state machine, but the status is never stored on the event.
        switch (result) {
            case UPLOAD_STATUS_RESUMED:
                // Mark the upload resumption time
                event.markTransferStart();
                // Accumulate pause time
                event.accumulatePausedTime();
                return;
            case UPLOAD_STATUS_PAUSED:
                // Accumulate transfer time if this is the first time we got paused
                if (event.getStatus() != UPLOAD_STATUS_WAITING && event.getStatus() != UPLOAD_STATUS_PAUSED) {
                    // Upload paused. Record amount of active (non-paused) time.
                    event.accumulateTransferTime();
                    // Mark the start time as the pause time. Will be used to measure paused time.
                    event.markPauseStart();
                } else {
                    // Nothing more to record here.
                    return;
                }
                break;
            case UPLOAD_STATUS_COMPLETED:
                // Upload completed. Record amount of active (non-paused) time.
                event.accumulateTransferTime();
                break;
            // Unlike the upload path, only the waiting state counts time since the last mark as
            // paused; otherwise it counts as transfer time.
            case UPLOAD_STATUS_CANCELED:
            case UPLOAD_STATUS_ERROR:
                // Upload canceled or errored while paused. Accumulate pause time.
                if (event.getStatus() == UPLOAD_STATUS_WAITING) {
                    event.accumulatePausedTime();
                } else {
                    // Upload canceled or errored before being paused. Record amount of active (non-paused) time.
                    event.accumulateTransferTime();
                }
                break;
            case UPLOAD_STATUS_WAITING:
                // Accumulate transfer time if this is the first time we got paused
                if (event.getStatus() == UPLOAD_STATUS_NOT_STARTED) {
                    event.setStatus(UPLOAD_STATUS_WAITING);
                    // Mark the start time as the pause time. Will be used to measure paused time.
                    event.markPauseStart();
                }
                // Nothing more to record here.
                return;
            default:
                // Nothing more to do here.
                return;
        }

        try {
            JSONObject props = new JSONObject();
            props.put("Origination", getOriginationName(event.getOrigination()));
            props.put("Source", getSourceName(entity));
            props.put("Destination", getDestination(type));
            props.put("Trigger", lookupName(event.getTrigger(), triggerNames));
            props.put("Status", lookupName(result, uploadStatusNames));

            addCommonProperties(props);

            sendToMixpanel("Send_To", props);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The event is removed after every reported status, including PAUSED.
        removeEvent(event);
    }

    public synchronized void trackCameraRollStats(int videoCount, int photoCount) {
        // The key serves as both the AppConfig key and the stored timestamp. A stored 0 means the
        // next call always reports.
        final String CAMERA_ROLL_STATS = "camera_roll_stats";

        long latestTimeMillis = AppConfig.getLong(CAMERA_ROLL_STATS, 0L);
        long currentTimeMillis = System.currentTimeMillis();
        // Report at most once every 30 days
        if (currentTimeMillis - latestTimeMillis > 2592000000L) {
            try {
                JSONObject props = new JSONObject();

                props.put("Video_Count", videoCount);
                props.put("Photo_Count", photoCount);

                addCommonProperties(props);

                sendToMixpanel("Camera_Roll_Stats", props);

                // The timestamp is stored only after a successful send, so a failed attempt is
                // retried on the next call.
                AppConfig.putLong(CAMERA_ROLL_STATS, currentTimeMillis);
            } catch (Exception ex) {
            }
        }
    }


    /*******************
     * ------------------ Generic Event Management Methods Track events as start and end pairs
     *******************
     */

    /***
     * Creates a new event and adds it to the global event pool, unless one with the same name alreay exists.
     */
    public synchronized Event createEvent(String eventName) {
        // Returns null when an event with this id already exists, leaving the existing one and its
        // recorded origination unchanged. Callers that chain on the result therefore need the id
        // to be new.
        Event result = null;
        int trigger = getTrigger();
        int origination;
        // Offline mode takes priority over the reopened flag. Only the reopened branch replaces
        // the trigger as well.
        if (isOfflineMode()) {
            origination = 8;
        } else if (isReopened() == true) {
            setReopened(false);
            origination = 9;
            trigger = IMP_TRIGGER_CAMERA_ROLL;
        } else {
            origination = getOrigination();
        }
        if (findEvent(eventName) == null) {
            result = new Event(origination, trigger, eventName);
            events.add(result);
        }
        return result;
    }


    /***
     * Find an event with a given name in the global events pool.
     */
    public synchronized Event findEvent(String eventName) {
        // A linear scan that returns the first event whose id matches; ids are kept unique by
        // createEvent.
        for (Event e : events) {
            if (e.getEventId().equals(eventName)) {
                return e;
            }
        }

        return null;
    }


    /***
     * Remove an event from global events pool.
     */
    public synchronized void removeEvent(Event event) {
        // Does nothing if the event is not in the list.
        events.remove(event);
    }

    /**
     * The file layout is an int version (1), an int count, and then that many serialized Event
     * objects, which loadEvents reads back in the same order.
     */
    public synchronized void saveEvents() {
        final String METHOD_NAME = "writeEvents() - ";
        final String FILENAME = "event_log";

        // The old file is deleted first, so an empty event list leaves no file at all.
        context.deleteFile(FILENAME);

        if (events.isEmpty()) {
            return;
        }

        ObjectOutputStream objectOutputStream = null;
        try {
            int total = events.size();
            // Only the newest events are written. For example, 250 events give limit 200 and
            // offset 50, so indices 50 to 249 are saved.
            int limit = Math.min(total, 200); // Keep at most the newest 200 events
            int offset = Math.max(total - limit, 0);

            objectOutputStream = new ObjectOutputStream(context.openFileOutput(FILENAME, Context.MODE_PRIVATE));

            objectOutputStream.writeInt(1);
            objectOutputStream.writeInt(limit);
            for(int i = offset; i < total; i++) {
                objectOutputStream.writeObject(events.get(i));
            }

            objectOutputStream.flush();

            TagLogger.debug("RP-Mixpanel", METHOD_NAME + "objects written: " + limit);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (null != objectOutputStream) {
                try {
                    objectOutputStream.close();
                } catch (IOException ex) {
                    // ignore exception
                }
            }
        }
    }

    /**
     * Reads the file saved by saveEvents and deletes it afterwards, so each saved set is restored
     * at most once.
     */
    private synchronized void loadEvents() {
        final String METHOD_NAME = "readEvents() - ";
        final String FILENAME = "event_log";

        File file = context.getFileStreamPath(FILENAME);
        if (!file.exists()) {
            TagLogger.debug("RP-Mixpanel", METHOD_NAME + "no file to read from");
            return;
        }

        ObjectInputStream objectInputStream = null;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = context.openFileInput(FILENAME);
            objectInputStream = new ObjectInputStream(fileInputStream);
        } catch (Exception ex) {
            closeQuietly(fileInputStream);
            return;
        }

        // A version that cannot be read stays at -1, which fails the check below and deletes the
        // file.
        int version = -1;
        try {
            version = objectInputStream.readInt();
        } catch (IOException ex) {
            // ignore exception
        }

        if (version != 1) {
            closeQuietly(objectInputStream);
            context.deleteFile(FILENAME);
            return;
        }

        // The in-memory list is cleared only after the file header is accepted. If reading fails
        // partway, the events read so far are kept.
        events.clear();
        try {
            int numObjects = objectInputStream.readInt();
            long currentTime = System.currentTimeMillis();
            for(int i = 0; i < numObjects; i++) {
                Event event = (Event) objectInputStream.readObject();
                // Drop events older than 30 days
                if (currentTime - event.getTimestamp() < 2592000000L) {
                    events.add(event);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        TagLogger.debug("RP-Mixpanel", METHOD_NAME + "found events num: " + events.size());

        closeQuietly(objectInputStream);
        context.deleteFile(FILENAME);
    }

    /**
     * Accepts null and ignores close errors, so cleanup never throws.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ex) {
                // ignore exception
            }
        }
    }

    /*******************
     * ------------------ Device/User Methods
     *******************
     */


    /**
     * Identifies the given user with Mixpanel and records the device id.
     */
    public void setUserIdentity(String userId) {
        // Goes through getInstance rather than this, so it must be called while the tracker is
        // acquired.
        EventTracker.getInstance().identifyUser(userId);

        EventTracker.getInstance().setDeviceId(DeviceInfo2.getDeviceId());
    }


    public void identifyCurrentUser() {
        // The stored uid is used only while a cloud user is logged in. Otherwise the identity is
        // the anonymous "0".
        String identity = AppConfig.getString("uid", "0");

        if (!AccountManager2.isCloudUserLoggedIn()) {
            identity = "0";
        }

        getInstance().identifyUser(identity);
        getInstance().setDeviceId(DeviceInfo2.getDeviceId());

        // Profile properties are refreshed only when this check passes. They need the identify
        // call above to have run first.
        if (identity != "0") {
            updatePeopleProperties();
        }
    }

    /**
     * Uses the static mixpanel directly, so initMixpanel must have run first.
     */
    public void aliasUser(String userId, String originalId) {
        mixpanel.alias(userId, originalId);
    }

    private void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Does nothing until Mixpanel is set up. identify is called only when the identity differs
     * from the current distinct id, but the identified flag is set either way.
     */
    private void identifyUser(String identity) {
        if (mixpanel != null) {
            TagLogger.debug("RP-Mixpanel", "Mixpanel identity: " + identity);
            if (!identity.equals(mixpanel.getDistinctId())) {
                mixpanel.identify(identity);
                mixpanel.getPeople().identify(identity);
            }

            identified = true;
        }
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Several of these setters check the cloud login state themselves, so some properties may be
     * skipped.
     */
    private void updatePeopleProperties() {
        // Make user profile updates after mixpanel user is identified
        setUserProperties();
        setLastActivated();
        setLastOs();
        setPartner();
        setPartnerSdk();
        setLocale();
        setCarrierName();
    }

    /**
     * Updates the Mixpanel profile of the cloud user.
     */
    private synchronized void setUserProperties() {
        // Uses the user of the first device with flag 8. When there is no such device or user,
        // nothing is set. This method also runs from handleNotification when cloud user info
        // changes.
        if (mixpanel != null) {
            Device firstDevice = DeviceManager.getInstance().getFirstDeviceWithFlags(8);
            User user = null;
            if (firstDevice != null) {
                user = firstDevice.getUser();
            }
            if (user != null) {
                MixpanelAPI.People people = mixpanel.getPeople();
                if (people != null) {
                    // The user token is stored as the profile's $email, and each name field is set
                    // only when it is not null.
                    String email = user.getToken();
                    if (email != null) {
                        people.set("$email", email);
                    }

                    String firstName = user.getFirstName();
                    if (firstName != null) {
                        people.set("$first_name", firstName);
                    }

                    String lastName = user.getLastName();
                    if (lastName != null) {
                        people.set("$last_name", lastName);
                    }

                    String userTypeString = user.getUserTypeText();
                    if (userTypeString != null) {
                        people.set("user_type", userTypeString);
                    }

                    // account_type
                    User.AccountType accountType = user.getAccountType();
                    // The profile keeps the two unlimited types apart, while addDeviceProperties
                    // reports both as Unlimited. Any other type is set as Unknown.
                    if (accountType == User.AccountType.FREE) {
                        people.set("account_type", "Free");
                    } else if (accountType == User.AccountType.PREMIUM) {
                        people.set("account_type", "Premium");
                    } else if (accountType == User.AccountType.UNLIMITED) {
                        people.set("account_type", "Unlimited");
                    } else if (accountType == User.AccountType.UNLIMITED_STORIES) {
                        people.set("account_type", "VZW_Unlimited_Stories");
                    } else {
                        people.set("account_type", "Unknown");
                    }
                }
            }
        }

    }

    /**
     * Records the last activation time in the user profile.
     */
    public void setLastActivated() {
        // Only for a logged-in cloud user; the value is the current Date at the time of the call.
        if (AccountManager2.isCloudUserLoggedIn() && mixpanel != null) {
            MixpanelAPI.People people = mixpanel.getPeople();
            if (people != null) {
                people.set("last_activated", new Date());
            }
        }

    }

    /**
     * Sets the last OS profile property to Android.
     */
    private void setLastOs() {
        if (mixpanel != null) {
            MixpanelAPI.People people = mixpanel.getPeople();
            if (people != null) {
                people.set("last_OS", "Android");
            }
        }

    }

    /**
     * Records the configured partner in the user profile.
     */
    public void setPartner() {
        // The partner comes from the config value read here and is skipped when it is empty.
        if (AccountManager2.isCloudUserLoggedIn() && mixpanel != null) {
            MixpanelAPI.People people = mixpanel.getPeople();
            if (people != null) {
                String partner = ConfigManager2.getConfig().getEmptyString();
                if (partner != null && !partner.isEmpty()) {
                    people.set("partner", partner);
                }
            }
        }
    }

    /**
     * Records the partner SDK when the user logged in through service mode.
     */
    public void setPartnerSdk() {
        if (AccountManager2.isCloudUserLoggedIn() && mixpanel != null) {
            MixpanelAPI.People people = mixpanel.getPeople();
            // Set only when the user logged in through service mode.
            if (people != null && AppConfig.didUserLoginInServiceMode()) {
                people.set("partner_sdk", "Verizon_CloudApp");
            }
        }
    }

    /**
     * Sets the region and language profile properties.
     */
    public void setLocale() {
        if (mixpanel != null) {
            MixpanelAPI.People people = mixpanel.getPeople();
            if (people != null) {
                // Uses the JVM default locale's codes, for example region US and language en.
                Locale locale = Locale.getDefault();
                people.set("region", locale.getCountry());
                people.set("language", locale.getLanguage());
            }
        }
    }

    private void setCarrierName() {
        if (mixpanel != null) {
            MixpanelAPI.People people = mixpanel.getPeople();
            if (people != null) {
                // Stored in lower case; for example, an operator name such as "Carrier One" is
                // saved as "carrier one".
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String carrierName = telephonyManager.getNetworkOperatorName();
                if (carrierName != null) {
                    people.set("carrier_name", carrierName.toLowerCase());
                }
            }
        }
    }

    /*******************
     * ------------------ Mixpanel Event Properties
     *******************
     */

    private String formatSize(long size) {
        // Converts bytes to kilobytes with two decimals in the US locale. For example, 1536 bytes
        // gives "1.50".
        return String.format(Locale.US, "%.2f", size / 1024.0);
    }

    /**
     * Any code missing from the map is reported as Unknown.
     */
    private String lookupName(int code, HashMap<Integer, String> names) {
        String result = names.get(code);
        return result != null ? result : "Unknown";
    }

    public String buildFormatString(MediaItem item) {
        String container;
        String video;
        String audio;
        // Facebook items are reported as MP4 with H264 and AAC
        if ((item.getDeviceTypeMask() & 0x200) != 0) {
            // Code 1 selects the first entry in each of the three tables below.
            container = getContainerFormatName(1);
            video = getVideoCodecName(1);
            audio = getAudioCodecName(1);
        } else {
            container = getContainerFormatName(item.getContainerFileType());
            video = getVideoCodecName(item.getVideoCodecs());
            audio = getAudioCodecName(item.getAudioCodecs());
        }

        // A code missing from a table yields null, which becomes lowercase "unknown", unlike the
        // tables' own "UNKNOWN" for code 0. For example, codes 2, 1 and 2 give "MOV-H264-MP3".
        if (container == null) {
            container = "unknown";
        }
        if (video == null) {
            video = "unknown";
        }
        if (audio == null) {
            audio = "unknown";
        }

        return container + "-" + video + "-" + audio;
    }

    /**
     * Code 7 and any other unlisted value return null.
     */
    private String getContainerFormatName(int code) {
        switch (code) {
            case 0:
                return "UNKNOWN";

            case 1:
                return "MP4";

            case 2:
                return "MOV";

            case 3:
                return "DMF";

            case 4:
                return "AVI";

            case 5:
                return "MKV";

            case 6:
                return "FLV";

            case 8:
                return "TS";

            case 9:
                return "RM";

            case 10:
                return "WMV";

            case 11:
                return "MPEGPS";

            case 12:
                return "WEBM";

            case 13:
                return "MPEGRAW";

            case -1:
                return "OTHER";
        }

        return null;
    }

    /**
     * Only single-bit values and -1 have names, so a mask with several codecs, such as 3, returns
     * null.
     */
    private String getVideoCodecName(int code) {
        switch (code) {
            case 0:
                return "NONE";

            case 1:
                return "H264";

            case 2:
                return "MPEG4";

            case 4:
                return "VP6";

            case 8:
                return "WebM";

            case 16:
                return "RV20";

            case 32:
                return "RV30";

            case 64:
                return "RV40";

            case 128:
                return "WMV1";

            case 256:
                return "WMV2";

            case 512:
                return "WMV3";

            case 1024:
                return "WVC1";

            case 2048:
                return "MP43";

            case 4096:
                return "DIV2";

            case -1:
                return "ANY";

            case 16384:
                return "OTHER";
        }

        return null;
    }

    /**
     * As with video, only single values are named; a combined mask returns null.
     */
    private String getAudioCodecName(int code) {
        switch (code) {
            case 0:
                return "NONE";

            case 1:
                return "AAC";

            case 2:
                return "MP3";

            case 4:
                return "AC3";

            case 8:
                return "Raac";

            case 16:
                return "Cook";

            case 32:
                return "Sipr";

            case 64:
                return "Atrc";

            case 128:
                return "Ralf";

            case 256:
                return "161";

            case 512:
                return "162";

            case -1:
                return "ANY";

            case 16384:
                return "OTHER";
        }

        return null;
    }

    /**
     * Checks run in order. First comes cloud content shared with the user but not shared by them,
     * then local device bits, then cloud, then the bit labelled Facebook. For example, mask 8 with
     * share state 4 gives Shared_with_me, and with share state 5 it gives Cloud.
     */
    private String getSourceName(MediaEntity entity) {
        String source;
        int deviceTypeMask = entity.getDeviceTypeMask();
        if (((deviceTypeMask & 8) != 0) && ((entity.getShareState() & 4) != 0) && ((entity.getShareState() & 1) == 0)) {
            source = "Shared_with_me";
        } else if ((deviceTypeMask & 0x8003) != 0) {
            // An entity that is not a MediaItem has location 0 and is reported as Local_Other.
            int localFileLocation = (entity instanceof MediaItem) ? ((MediaItem) entity).getLocalFileLocation() : 0;
            if ((localFileLocation & 8) != 0) {
                source = "Local_Camera";
            } else if ((localFileLocation & 2) != 0) {
                source = "Local_Download";
            } else {
                source = "Local_Other";
            }
        } else if ((deviceTypeMask & 8) != 0) {
            source = "Cloud";
        } else if ((deviceTypeMask & 0x200) != 0) {
            source = "Facebook";
        } else {
            source = "Unknown";
        }
        return source;
    }

    /**
     * Returns the same label for every type.
     */
    private String getDestination(int type) {
        return "Connected__Other";
    }

    /**
     * Codes 5 and 14 share one label, and codes 3, 16 and anything else report Unknown. For
     * example, the offline origination 8 from createEvent reports Video_Player.
     */
    private String getOriginationName(int code) {
        switch (code) {
            case 0:
                return "Albums";
            case 1:
                return "Recent";
            case 2:
                return "First_Run";
            case 4:
                return "Shared";
            case 5:
                return "Photos_Videos";
            case 6:
                return "Web";
            case 7:
                return "Settings";
            case 8:
                return "Video_Player";
            case 9:
                return "Camera_Roll";
            case 10:
                return "Shared_By_Me";
            case 11:
                return "Shared_To_Me";
            case 12:
                return "Facebook";
            case 13:
                return "Empty_Collection";
            case 14:
                return "Photos_Videos";
            case 15:
                return "Cloud";
            case 17:
                return "Local_Storage";
            case 18:
                return "Remote_Device";
            case 19:
                return "Push_Notification";
            case 20:
                return "RealTimes";
            case 21:
                return "Notifications";
            default:
                break;
        }
        return "Unknown";
    }

    private void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    private String getDeviceType() {
        return deviceType;
    }

    private void setDeviceClass(String deviceClass) {
        this.deviceClass = deviceClass;
    }

    private String getDeviceClass() {
        return deviceClass;
    }

    /**
     * Every event gets device properties first and account properties second. A key set here
     * replaces any caller value with the same name.
     */
    private void addCommonProperties(JSONObject json) {
        addDeviceProperties(json);
        addAccountProperties(json);
    }

    private void addDeviceProperties(JSONObject json) {
        try {
            // The app label pairs the platform with the version name, and the platform label pairs
            // it with the OS release.
            json.put("app", "Android " + AppEnvironment.getVersionName());

            json.put("device_type", getDeviceType());

            json.put("device_class", getDeviceClass());
            json.put("platform", "Android V" + Build.VERSION.RELEASE);
            json.put("device_ID", getDeviceId());
            json.put("user_guid", getUserGuid());

            // The partner property is left out when the config value is null or empty.
            String partnerName = ConfigManager2.getConfig().getEmptyString();
            if (partnerName != null && !"".equals(partnerName)) {
                json.put("Partner", partnerName);
            }

            // user_type is sent only for a logged-in cloud user. Both unlimited types report as
            // Unlimited, and other types are left out. Any exception is printed, and properties
            // already added stay.
            if (AccountManager2.isCloudUserLoggedIn()) {
                String userType = null;
                switch (AccountManager2.getAccountType()) {
                    case FREE:
                        userType = "Free";
                        break;
                    case PREMIUM:
                        userType = "Premium";
                        break;
                    case UNLIMITED:
                    case UNLIMITED_STORIES:
                        userType = "Unlimited";
                        break;
                }

                if (userType != null) {
                    json.put("user_type", userType);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void addAccountProperties(JSONObject json) {
        try {
            // The revenue field is always an empty string, and account_ID repeats the guid sent as
            // user_guid.
            json.put("accumulated_revenue_direct", "");
            json.put("account_ID", getUserGuid());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the guid of current the logged in user.
     */
    public String getUserGuid() {
        // The guid is the current user name from the config.
        return ConfigManager2.getConfig().getCurrentUserName();
    }


    /*******************
     * Purchase events
     *******************
     */

    /**
     * Tracks the start of a purchase.
     */
    public synchronized void trackStartPurchase(Offer offer, java.util.Map<String, String> eventProperties) {
        // addOfferChoice writes into the caller's map, so eventProperties must be non-null and
        // mutable on these paths.
        addOfferChoice(offer, eventProperties);
        trackPurchase("Start_Purchase", offer.getProductId(), eventProperties);
    }

    /**
     * Tracks a successful purchase.
     */
    public synchronized void trackSuccessfulPurchase(Offer offer, java.util.Map<String, String> eventProperties) {
        addOfferChoice(offer, eventProperties);
        trackPurchase("Successful_Purchase", offer.getProductId(), eventProperties);
    }

    /**
     * Tracks a cancelled purchase.
     */
    public synchronized void trackCancelPurchase(Offer offer, java.util.Map<String, String> eventProperties) {
        addOfferChoice(offer, eventProperties);
        trackPurchase("Cancel_Purchase", offer.getProductId(), eventProperties);
    }

    /**
     * Tracks a purchase that failed with an error.
     */
    public synchronized void trackUnsuccessfulPurchase(Offer offer, java.util.Map<String, String> eventProperties) {
        addOfferChoice(offer, eventProperties);
        trackPurchase("Unsuccessful_Purchase", offer.getProductId(), eventProperties);
    }

    /**
     * Tracks a purchase that finished but was not fulfilled.
     */
    public synchronized void trackUnfulfilledPurchase(Offer offer, java.util.Map<String, String> eventProperties) {
        addOfferChoice(offer, eventProperties);
        trackPurchase("Unfulfilled_Purchase", offer.getProductId(), eventProperties);
    }

    /**
     * Offers are compared by reference against the purchase flow's offers and a newly built
     * partner billing object. If nothing matches, Offer_Choice is not set.
     */
    private void addOfferChoice(Offer selectedOffer, java.util.Map<String, String> eventProperties) {
        GooglePlayPurchaseFlow purchaseFlow = GooglePlayPurchaseFlow.getInstance();
        VerizonPartnerBilling partnerBilling = new VerizonPartnerBilling();
        if (selectedOffer == purchaseFlow.getStoriesSingleOffer() || selectedOffer == partnerBilling.getOneTimeOffer()) {
            eventProperties.put("Offer_Choice", "RT_Story_1x");
        } else if (selectedOffer == purchaseFlow.getPremiumMonthlyOffer() || selectedOffer == purchaseFlow.getPremiumAnnualOffer()) {
            eventProperties.put("Offer_Choice", "Premium");
        } else if (selectedOffer == purchaseFlow.getUnlimitedMonthlyOffer() || selectedOffer == purchaseFlow.getUnlimitedAnnualOffer()) {
            eventProperties.put("Offer_Choice", "Unlimited");
        } else if (selectedOffer == partnerBilling.getSubscriptionOffer()) {
            eventProperties.put("Offer_Choice", "VZW_Unlimited_Stories");
        }
    }

    /**
     * All five purchase events share the name Purchase and differ only in Action.
     */
    private void trackPurchase(String action, String productId, java.util.Map<String, String> eventProperties) {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("Action", action);
            json.put("Product_Id", productId);
            // Caller entries are added after Action and Product_Id, so a key with the same name
            // replaces them.
            if (eventProperties != null) {
                for (String key : eventProperties.keySet()) {
                    json.put(key, eventProperties.get(key));
                }
            }
            addCommonProperties(json);

            sendToMixpanel("Purchase", json);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /*******************
     * Other events
     *******************
     */

    /**
     * Tracks a gallery view; a gallery with a single video and no photos is not reported.
     *
     * @param videoCount Number of videos in Collection
     * @param photoCount Number of photos in Collection
     */
    public void trackGallery(int videoCount, int photoCount, MediaItem triggerItem) {
        // Not synchronized; it reads the origination through the synchronized getter.
        if (videoCount == 1 && photoCount == 0) {
            // Single video galleries are not reported
            return;
        }
        try {
            JSONObject props = new JSONObject();
            props.put("Origination", getOriginationName(getOrigination()));
            // Without a trigger item, Source is reported as None.
            props.put("Source", (triggerItem != null) ? getSourceName(triggerItem) : "None");
            props.put("Video_Count", videoCount);
            props.put("Photo_Count", photoCount);

            addCommonProperties(props);

            sendToMixpanel("Gallery", props);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends common properties plus RealTimes info. Any failure is swallowed without logging.
     */
    public void trackRealTimePublished(MediaEntity entity) {
        try {
            JSONObject props = new JSONObject();
            addCommonProperties(props);
            addRealTimeInfo(entity, props);

            sendToMixpanel("RealTime_Published", props);
        } catch (Exception ex) {

        }
    }

    /**
     * Copies the editor session counters from rtData. Failures are swallowed without logging.
     */
    public void trackRealTimeCreator(RealTimesGroup rt, RealtimeEventData rtData) {
        try {
            JSONObject props = new JSONObject();
            addCommonProperties(props);

            String generationType = rtData.getGenerationType().getFullName();
            String selectionType = rtData.getSelectionType().getFullName();
            // The base type is optional, and RT_Base_Type is added only when it exists.
            String baseType = rtData.getBaseType() != null ? rtData.getBaseType().getFullName() : null;
            String sourceId = rtData.getSourceId();

            props.put("RT_Generation_Type", generationType);
            props.put("RT_Selection_Type", selectionType);
            props.put("RT_Source_id", sourceId);
            if ((rtData.getBaseType() != null)) {
                props.put("RT_Base_Type", baseType);
            }

            props.put("Saved", rtData.isSaved());
            props.put("Saved_As", rtData.isSavedAs());
            props.put("Select_Content", rtData.getSelectContentCount());
            props.put("Remix", rtData.getRemixCount());
            props.put("Select_Filter", rtData.getSelectFilterCount());
            props.put("Select_Music", rtData.getSelectMusicCount());
            props.put("Select_Transition", rtData.getSelectTransitionCount());
            props.put("Video_Play", rtData.getVideoPlayCount());
            props.put("Music", rtData.getMusicType());

            props.put("Video_Count", rtData.getVideoCount());
            props.put("Photo_Count", rtData.getPhotoCount());
            // For example, 3 videos and 5 photos give an Item_Count of 8.
            props.put("Item_Count", rtData.getVideoCount() + rtData.getPhotoCount());
            props.put("Filter", rtData.getFilterName());

            props.put("Edit", rtData.isTitleEdited());
            props.put("Content_Length", rtData.getContentLength());
            props.put("Origination", getOriginationName(getOrigination()));
            props.put("Trim_Count", rtData.getTrimCount());
            props.put("Copy_Scene_Count", rtData.getCopySceneCount());

            TagLogger.debug("RP-RealTimes", rtData.toString() + "\n" + "Origination: " + getOriginationName(getOrigination()));

            sendToMixpanel("RealTime_Creator", props);
        } catch (Exception ex) {

        }
    }


    /*******************
     * Cloud analytics events
     *******************
     */

    /**
     * Sends an event to the cloud analytics system.
     */
    public void sendCloudEvent(String eventName, boolean isLocalEvent) {
        // Sends the event without a device id.
        sendCloudEventWithDevice(eventName, isLocalEvent, null);
    }

    /**
     * Logs the event through the first device with flag 8, cast to CloudDevice. Without such a
     * device, nothing is sent.
     */
    public void sendCloudEventWithDevice(String eventName, boolean isLocalEvent, String deviceId) {
        // Send Event To Analytics Server
        CloudDevice cloudDevice = (CloudDevice) DeviceManager.getInstance().getFirstDeviceWithFlags(8);
        if (cloudDevice != null) {
            cloudDevice.logActivity(eventName, isLocalEvent, deviceId);
        }
    }

    /**
     * Sends the matching cloud analytics event for a viewed photo, video or suggested story,
     * flagged as local when all of its content is local.
     */
    public void trackView(MediaEntity viewedObject) {
        // A story is local only if every child is local, so a story with no children counts as
        // local. Entities that are not a photo, video or story send nothing.
        if (viewedObject != null) {
            if (viewedObject.isPhoto()) {
                sendCloudEvent("view_photo", ((MediaItem) viewedObject).isLocal());
            } else if (viewedObject.isVideo()) {
                sendCloudEvent("play_video", ((MediaItem) viewedObject).isLocal());
            } else if (viewedObject.isRealTimesGroup()) {
                RealTimesGroup suggestedStory = ((RealTimesGroup) viewedObject);
                int count = suggestedStory.getCount();
                boolean isLocal = true;
                for (int index = 0; index < count; index++) {
                    MediaItem item = (MediaItem) suggestedStory.getChild(index);
                    if (item.isLocal() == false) {
                        isLocal = false;
                        break;
                    }
                }

                sendCloudEvent("play_suggested_story", isLocal);
            }
            // albums are excluded from events.
        }
    }

    /*******************
     * Video events
     *******************
     */

    private String getResolution(MediaItem item) {
        // Formats width by height, for example "1920x1080".
        return item.getVideoWidth() + "x" + item.getVideoHeight();
    }

    /**
     * Hours wrap modulo 24, so 25 hours of playback show as "01:00:00".
     */
    private static String formatDuration(long playbackDuration) {
        int hours = (int) (TimeUnit.MILLISECONDS.toHours(playbackDuration) % 24);
        int minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(playbackDuration) % 60);
        int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(playbackDuration) % 60);

        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Mode strings map to labels in originationNames. For example, "SMS_SHARE_LINK" gives code 7,
     * which is SMS. Null, empty and unknown modes give "UNKNOWN MODE".
     */
    private String mapShareMode(String name) {
        String shareMode;
        if (name == null || name.isEmpty()) {
            shareMode = "UNKNOWN MODE";
        } else if (name.equals("Contacts")) {
            shareMode = originationNames.get(IMP_ORIGINATION_APP2APP);
        } else if (name.equals("Twitter")) {
            shareMode = originationNames.get(4);
        } else if (name.equals("SHARE_LINK")) {
            shareMode = originationNames.get(IMP_ORIGINATION_LINK);
        } else if (name.equals("SMS_SHARE_LINK")) {
            shareMode = originationNames.get(IMP_ORIGINATION_SMS);
        } else if (name.equals("WHATS_APP_LINK")) {
            shareMode = originationNames.get(IMP_ORIGINATION_WHATSAPP);
        } else if (name.equals("PINTEREST_LINK")) {
            shareMode = originationNames.get(IMP_ORIGINATION_PINTEREST);
        } else if (name.equals("KAKAO_SHARE_LINK")) {
            shareMode = originationNames.get(IMP_ORIGINATION_KAKAOTALK);
        } else if (name.equals("LINE_SHARE_LINK")) {
            shareMode = originationNames.get(IMP_ORIGINATION_LINE);
        } else if (name.equals("INSTAGRAM_LINK")) {
            shareMode = originationNames.get(IMP_ORIGINATION_INSTAGRAM);
        } else {
            shareMode = "UNKNOWN MODE";
        }
        return shareMode;
    }

    /**
     * Static synchronized, so it locks the class rather than the tracker. It needs an acquired
     * instance.
     */
    public static synchronized void trackBatchShare(Set<MediaEntity> entities, String mode, final int total, final String shareId) {
        if (entities != null) {
            for (MediaEntity videoAlbumItem : entities) {
                String persistentID = videoAlbumItem.getGlobalPersistentID();
                // Creates one share event per entity, keyed with the shared shareId that
                // trackShare later looks up, and stores the recipient total on it.
                getInstance().createEvent(persistentID + "Share_" + shareId).putEventProperty("Total_Recipients", total);
            }
        }
    }

    /**
     * Adds delivery details to an open Video_Play event. It must run after the event is created
     * and before trackVideoPlay sends and removes it.
     */
    public synchronized void trackVideoDelivery(MediaItem item, MediaItem.ResolvedAsset playbackAssetLocation) {
        String eventName = item.getPersistentID() + "Video_Play";
        Event event = findEvent(eventName);
        if (event == null) {
            return;
        }
        // The request code is stored as its delivery label; 0 is Local in getDeliveryName.
        event.putEventProperty("Delivery", getDeliveryName(playbackAssetLocation.getRequestCode()));
        // Network details are recorded only for non-local delivery
        if (playbackAssetLocation.getRequestCode() != 0) {
            // Bearer and operator are recorded only while a mobile connection is active.
            if (NetworkMonitor2.getInstance().isMobileConnected()) {
                event.putEventProperty("Bearer", getNetworkType());
                TelephonyManager man = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // TelephonyManager reports the phone type; only non-CDMA phones record the real
                // operator name.
                if (man.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                    event.putEventProperty("Operator", man.getNetworkOperatorName());
                } else {
                    // Operator name is not reported for CDMA phones
                    event.putEventProperty("Operator", "Unknown");
                }
            }
            // Max_Bitrate is recorded for every non-local delivery, whatever the connection.
            int videoBitrate = playbackAssetLocation.getVideoBitrate();
            event.putEventProperty("Max_Bitrate", videoBitrate);
        }
    }

    /**
     * Returns the mobile network subtype name, for example "LTE", whenever mobile is available,
     * even if another network is active. Otherwise it returns Unknown.
     */
    public String getNetworkType() {
        String networkName = "Unknown";
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // Both a null network info and an unavailable mobile network leave the result as
            // Unknown.
            if (mobile != null && mobile.isAvailable()) {
                if (mobile.getSubtypeName() != null) {
                    networkName = mobile.getSubtypeName();
                }
            }
        }
        return networkName;
    }

    /**
     * Codes 0 to 3 have labels; any other code reports Other.
     */
    private String getDeliveryName(int deliveryMethod) {
        String deliveryName;
        switch (deliveryMethod) {
            case 3:
                deliveryName = "HLS_Live";
                break;
            case 1:
                deliveryName = "HLS";
                break;
            case 2:
                deliveryName = "PD";
                break;
            case 0:
                deliveryName = "Local";
                break;
            default:
                deliveryName = "Other";
        }
        return deliveryName;
    }

    /**
     * Checks run in order, and RealTimes comes before plain video. A RealTimes video is therefore
     * reported as RealTime, which makes callers add RealTimes info.
     */
    private String getMediaType(MediaEntity mediaItem) {
        String type;
        if (mediaItem.isPhoto()) {
            type = "Photo";
        } else if (mediaItem.isEventGroup()) {
            type = "Event";
        } else if (mediaItem.isAlbumGroup()) {
            type = "Album";
        } else if (mediaItem.isRealTimesVideo() || mediaItem.isRealTimesGroup()) {
            type = REAL_TIMES;
        } else if (mediaItem.isVideo()) {
            type = "Video";
        } else {
            type = "Unknown";
        }
        return type;
    }

    /**
     * Before playback starts, this marks the initial buffer start. After that, each call opens a
     * rebuffer interval and increments the rebuffer count.
     */
    public synchronized void onBufferingStarted() {
        if (playStarted == false) {
            bufferStart = SystemClock.elapsedRealtime();
        } else {
            rebufferStart = SystemClock.elapsedRealtime();
            rebufferCount++;
        }
    }

    /**
     * Times are recorded only while offline mode is set, and playStarted changes only here. For
     * example, ending a buffer that started 1200 ms earlier sets bufferTime to 1200 and marks
     * playback as started.
     */
    public synchronized void onBufferingEnded() {
        if (isOfflineMode()) {
            if (playStarted == false) {
                bufferTime = SystemClock.elapsedRealtime() - bufferStart;
                bufferStart = 0;
                playStarted = true;
            } else {
                rebufferTime = rebufferTime + (SystemClock.elapsedRealtime() - rebufferStart);
                rebufferStart = 0;
            }
        }

    }

    /**
     * Adds the time since an open rebuffer began. trackVideoPlay calls it just before reporting.
     */
    public synchronized void accumulateRebufferTime() {
        if (rebufferStart != 0) {
            rebufferTime = rebufferTime + (SystemClock.elapsedRealtime() - rebufferStart);
        }
    }

    /**
     * Resets the playback stats.
     */
    private synchronized void resetPlaybackStats() {
        // Clears all playback stats, so the next play starts with initial buffering.
        rebufferTime = 0;
        rebufferStart = 0;
        rebufferCount = 0;
        bufferTime = 0;
        bufferStart = 0;
        playStarted = false;
    }

    /**
     * Events are dropped when Mixpanel has not been set up.
     */
    private void sendToMixpanel(String name, JSONObject props) {
        if (mixpanel != null) {
            mixpanel.track(name, props);
        }
    }

    @Override
    public void handleNotification(String notificationName, Object sender, Object notificationParams) {
        // Only the cloud user info notification is handled; it refreshes the profile from the
        // cloud user.
        if ("cloud.user.info.did.change".equals(notificationName)) {
            setUserProperties();
        }
    }
}
