/*
 * Treats the cloud media service as a device: it signs a user in, out or up, keeps the clients,
 * request executor and library workers that exist only during a session, and sends playback,
 * thumbnail, upload and share requests to the service. Sign-in runs on a new thread through
 * LoginRunnable. That thread reads the network flags, builds the clients and runs handleLogin; on
 * success it loads sync dates, refreshes account info, registers observers and starts a scheduler.
 * Teardown goes through releaseResources or close, which stop the executor, pass the main client
 * to a one-thread pool for a logout call when signing out, and null the session state. Shares of
 * items not yet uploaded wait as pending entries until a transfer-state notification releases
 * them.
 */
package com.altarel.IMP.device.cloud;

import android.content.ContentValues;
import android.content.Context;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

import com.altarel.IMP.analytics.AnalyticsTracker;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceException;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.User;
import com.altarel.IMP.device.VerizonDevice;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.imagemanager.ImageBucket;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.IMP.server.ServerObject;
import com.altarel.IMP.transfermanager.TransferManager;
import com.altarel.IMP.transfermanager.transfer.CloudUploadTranscodeTransfer;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.IMP.ui.viewcontroller.DeviceHelper;
import com.altarel.RealTimesSDK.R;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.Connectivity;
import com.altarel.util.IMPUtil;
import com.altarel.util.NetworkMonitor2;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpStatus;
import org.jetbrains.annotations.NotNull;

/**
 * The constructor passes type code 8 to the superclass, and the getType() == 8 checks below pick
 * the versioned endpoints, https, the storage checks and resume support; other type codes take
 * plain URL paths. Per-session objects are created during sign-in and nulled by resetState, so any
 * of them can be null when a method runs.
 */
public class CloudDevice extends Device implements NotificationObserver {
    /**
     * Shared by all instances and read or written only under the class lock through isCloudActive
     * and setCloudActive. When it is true, initMediaInfoStatus discards the saved sync dates and
     * starts again from zero.
     */
    private static boolean cloudActive = true;
    private String lastServerName;
    /**
     * Built by startScheduler with two minimum-priority threads and discarded by
     * shutdownScheduler, so it is null outside a session.
     */
    private ScheduledExecutorService scheduler;

    /**
     * Executes numbered cloud requests. It exists only from a successful handleLogin until
     * stopRequestWorker runs, and many methods below treat a null check on it as their test for a
     * live session.
     */
    private CloudRequestExecutor requestWorker;
    private CloudUserManager userManager;

    /**
     * Main client: built on the users URL by initHttpClients and moved to the events URL after a
     * successful login. handleLogin drops it on failure, and stopLoginTasks or closeMainHttpClient
     * clear it at teardown.
     */
    private CloudDeviceClient httpClient;
    /**
     * Media-URL client created on each successful login and handed to every library worker, so it
     * must be set before initLibraryWorkers runs.
     */
    private CloudDeviceClient mediaClient;
    /**
     * Gives per-sender URL tokens and header sets. It is created once per session in
     * initHttpClients and nulled by resetState.
     */
    private UrlTokenRetriever clientRetriever;

    /**
     * Eleven counters that all start at 0. A null value means initMediaInfoStatus has not run for
     * this session, and UserInfoUpdater expects the map to be set when it reads the user and plans
     * entries.
     */
    private ContentValues userCounters;
    /**
     * Exactly five workers, indexed 0 to 4; every loop over this array uses a fixed bound of 5.
     */
    private CloudLibraryState2[] libraryWorkers;
    /**
     * Sync dates kept in AppConfig under the identifier, the identifier plus _USER and the
     * identifier plus _USER_PLANS. A value of zero means no date is known, and UserInfoUpdater
     * treats that as a first run.
     */
    private long lastMediaUpdate;
    private long lastUserUpdate;
    private long lastPlansUpdate;

    /**
     * Shares waiting for their upload. queueShare creates the list lazily and registers the
     * transfer-state observer at that same moment, and the list object also serves as the lock for
     * its own contents.
     */
    private ArrayList<PendingTransfer> pendingTransfers;

    /**
     * Host of the current environment, fetched on first use in isUrlStreamable and then kept.
     */
    private String shareDomain;

    /**
     * Overlap guard: fetchDetails and autoConnectIfPossible do nothing while it is true. Failure
     * paths and resetState set it back to false; the success path of handleLogin leaves it set.
     */
    private boolean loginInProgress;

    // flagLock must be held to lock access to the following fields:
    private boolean wifiConnected;

    /**
     * Follows the mobile-connection state and the allowed-type connect and disconnect
     * notifications.
     */
    private boolean networkConnected;

    /**
     * Overwritten with the ethernet state only on TV-class devices; elsewhere it keeps its
     * starting value of true.
     */
    private boolean cellularConnected;
    private final Object flagLock;

    /**
     * Callback for the current login attempt. handleLogin calls it at most once and then nulls it,
     * so a result is never reported twice.
     */
    private ErrorCallback loginCallback;

    CloudSyncState notifier;

    /**
     * Futures for the two sign-out steps on workerPool. loginTask holds the LogOutSteps run and
     * logoutTask holds the ClientReleaser run.
     */
    private Future<?> loginTask;
    private Future<?> logoutTask;

    /**
     * One-thread pool made by startLoginTasks. Because it has a single thread, the LogOutSteps run
     * always finishes before the ClientReleaser run starts.
     */
    private ExecutorService workerPool;

    /**
     * Results of renewToken. isSessionValid counts only SUCCESS as a live session. renewToken
     * itself returns TOKEN_NOT_FOUND when there is no user manager or the type is not 8.
     */
    public enum RenewTokenResponse {
        SUCCESS,
        NETWORK_ERROR,
        SERVER_RETURNED_ERROR,
        TOKEN_NOT_FOUND,
        ALREADY_EXPIRED
    }

    /**
     * Resolves the file URL for one request without the request executor, against a server object
     * built on the media URL with /v1. fetchItemProperties uses it when no session exists.
     */
    private class CloudRequestRunnable implements Runnable {
        private CloudRequest request;

        public CloudRequestRunnable(final CloudRequest cloudRequest) {
            request = cloudRequest;
        }

        @Override
        public void run() {
            final ServerObject serverObject = new ServerObject(CloudEnvironment.getCurrent().getMediaUrl(), "/v1", CloudDevice.this.getType());
            CloudRequestExecutor.resolveFileUrl(request, null, serverObject, CloudDevice.this, null);
        }
    }

    /**
     * One share waiting for its upload. Everything except transfer is fixed at creation, and
     * transfer is filled in after TransferManager enqueues the upload. handleNotification matches
     * entries by the identity of the source device and by the item's global persistent ID.
     */
    private class PendingTransfer {
        Transfer transfer;

        MediaItem item;
        List<CloudParticipant> recipients;
        String note;
        String title;
        HashMap<String, Object> extras;
        Device device;
        UploadCallback callback;

        PendingTransfer(final MediaItem item, final List<CloudParticipant> recipients, final String note, final String title,
                final HashMap<String, Object> extras, final Device device, final UploadCallback callback) {
            this.item = item;
            this.recipients = recipients;
            this.note = note;
            this.title = title;
            this.extras = extras;
            this.device = device;
            this.callback = callback;
        }
    }

    /**
     * Uses type code 8. All three network flags start true, so isOnline reports online until
     * applyPreferences or a network notification says otherwise. Setting the media URL at the end
     * gives the device an address before any sign-in.
     */
    public CloudDevice(final Context context) {
        super(context, 8, "RPCLOUD", context.getResources().getString(R.string.cloud_device_name), 0);
        lastServerName = null;
        scheduler = null;
        requestWorker = null;
        userManager = null;
        httpClient = null;
        mediaClient = null;
        clientRetriever = null;
        userCounters = null;
        pendingTransfers = null;
        shareDomain = null;

        loginInProgress = false;

        wifiConnected = true;
        networkConnected = true;
        cellularConnected = true;
        flagLock = new Object();

        loginCallback = null;
        notifier = new CloudSyncState();

        loginTask = null;
        logoutTask = null;
        workerPool = null;

        // Logs, at error level under the CLOUD_USED tag, a method name taken from the current
        // thread's stack trace; the same line opens most public methods in this class.
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        // Loaded before any login because handleLogin builds its exceptions from
        // CloudErrorMessages fields such as tosErrorMessage.
        CloudErrorMessages.loadStrings();
        setUrl(CloudEnvironment.getCurrent().getMediaUrl());
    }

    @Override
    public synchronized String getDisplayId() {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        return getIdentifier();
    }

    /**
     * For type 8 it syncs the clock against the media URL, keeps or builds the main client on the
     * users URL with /v1, sets the alias to the media URL plus /v2, and builds a token retriever
     * on the users URL. Any other type gets a new main client on its own URL string on every call,
     * with the alias set to that client's account ID. The token retriever is built only once in
     * both branches.
     */
    private synchronized void initHttpClients() {
        if (getType() == 8) {
            final CloudEnvironment environment = CloudEnvironment.getCurrent();
            CloudTimeSync.syncTime(environment.getMediaUrl(), "/v1", getType());
            if (httpClient == null) {
                httpClient = new CloudDeviceClient(environment.getUsersUrl(), "/v1", getType());

            }
            setAlias(environment.getMediaUrl() + getApiPath());
            if (clientRetriever == null) {
                clientRetriever = new UrlTokenRetriever(environment.getUsersUrl(), getApiPath(), 8, this.getIdentifier());
            }
        } else {
            httpClient = new CloudDeviceClient(getUrlString(), "", getType());
            setAlias(httpClient.getAccountId());
            if (clientRetriever == null) {
                clientRetriever = new UrlTokenRetriever(this.getUrlString(), "", this.getType(), this.getIdentifier());
            }
        }
    }

    @Override
    public synchronized void setUrl(final String url) {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        try {
            if (getAddress() != null) {
                final String protocolPrefix = getType() != 8 ? "http://" : "https://";
                final String hostAddress = getAddress().getHostAddress();
                final String uri = protocolPrefix + hostAddress;
                super.setUrl(uri + ":" + getConnectionState());
                TagLogger.debug("RP-CloudDevice", "url GDSGDSGDS :" + getUrlString());
            } else {
                super.setUrl(url);
            }
            TagLogger.debug("RP-CloudDevice", "mServerNameURl :" + subtitle);
        } catch (Exception e) {
            TagLogger.error("RP-CloudDevice", "mServerNameURl exeception :" + e);
        }

    }

    /**
     * Runs the action through the user manager on the calling thread and returns whether a session
     * was set up. Login actions call signIn. The sign-out action makes no network call and uses
     * -200 as a failure marker. Any other action creates the account. A 200 or 201 result still
     * counts as a failure when isSessionValid returns false. On failure the user is cleared and
     * the main client is dropped; on success the session clients, workers and state are built.
     */
    private boolean handleLogin(final User user, final String action) {
        boolean logInSuccessful = false;

        TagLogger.debug("RP-CloudDevice", "InitCloudUserManagement v2 ++ serverName : " + getName());

        int iConnectionResult = 0;

        if (userManager == null) {
            userManager = new CloudUserManager();
        }

        // handleLogin treats these eight action strings the same way; they differ only in the User
        // object that fetchDetails built for them.
        if (action.equals("dev.co.login") || action.equals("dev.co.login.via.fb") || "dev.co.login.via.kddi".equals(action) ||
                "dev.co.login.vodafone".equals(action) || "dev.co.login.via.google".equals(action) || "dev.co.login.via.dropbox".equals(action)
                || "dev.co.login.vivo".equals(action) || "dev.co.login.via.verizon".equals(action)) {
            iConnectionResult = userManager.signIn(httpClient, user, getIdentifier());
        } else if (action.equals("dev.co.sign.out")) {
            // -200 is not an HTTP status. It sends the code into the failure branch below, and
            // when there is no callback that branch maps it to the terms error without showing it.
            iConnectionResult = -200;
        } else {
            // Every action not listed, dev.co.register included, lands here. A registration is
            // tracked when the service answers 200 or 202.
            iConnectionResult = userManager.createUserWithUid(httpClient, user, getIdentifier());
            if (iConnectionResult == HttpStatus.SC_OK || iConnectionResult == HttpStatus.SC_ACCEPTED) {
                final AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
                analyticsTracker.trackRegistration();
            }
        }

        // A successful call is checked again with isSessionValid, which exchanges and then renews
        // the token. With a callback, the caller gets error 8040500 carrying the terms message and
        // the method returns false at once, skipping the cleanup below. Without a callback, the
        // code becomes -200 so the failure branch runs.
        if ((iConnectionResult == HttpStatus.SC_OK || iConnectionResult == HttpStatus.SC_CREATED) && !isSessionValid()) {
            if (loginCallback != null) {
                final DeviceException e = new DeviceException(8040500, null,
                        CloudErrorMessages.tosErrorMessage);
                loginCallback.onFinished(this, e);
                loginInProgress = false;
                loginCallback = null;
                return logInSuccessful;
            } else {
                iConnectionResult = -200;
                loginInProgress = false;
            }
        }

        // Stores the user manager's logged-out flag in the static cloudActive field, which
        // initMediaInfoStatus reads to decide whether to drop the saved sync dates.
        this.setCloudActive(userManager.isLoggedOut());

        if (iConnectionResult != HttpStatus.SC_OK && iConnectionResult != HttpStatus.SC_CREATED) {
            setUser(null);
            if (loginCallback != null) {
                // A DeviceException recorded by the client is passed on unchanged; anything else
                // is wrapped by CloudErrorMessages with the status code and the client's last
                // message.
                if (httpClient.getLastError() != null && httpClient.getLastError() instanceof DeviceException) {
                    loginCallback.onFinished(this, httpClient.getLastError());
                } else {
                    TagLogger.debug("RP-CloudDevice", "LOGIN ERROR (getLastError): " + httpClient.getLastErrorMessage());
                    final DeviceException e = CloudErrorMessages.createDeviceException(1, iConnectionResult, "",
                            httpClient.getLastErrorMessage());
                    loginCallback.onFinished(this, e);
                }
                loginCallback = null;
            } else {
                // With no callback, the failure is shown to the user unless it is the -200 marker.
                // The stored session is then signed out, and the exception is sent as the payload
                // of the sign-out notification.
                DeviceException e = null;
                if (httpClient.getLastError() != null && httpClient.getLastError() instanceof DeviceException) {
                    e = (DeviceException) httpClient.getLastError();
                } else if (iConnectionResult == -200) {
                    e = new DeviceException(8040500, null, CloudErrorMessages.tosErrorMessage);
                } else {
                    e = CloudErrorMessages.createDeviceException(1, iConnectionResult, "", httpClient.getLastErrorMessage());
                }

                if (iConnectionResult != -200) {
                    CloudErrorMessages.showError(e);
                }

                if (userManager != null) {
                    userManager.signOut(getContext());
                }
                NotificationCenter.getInstance().postNotification("cloud.user.did.sign.out", e, this);
            }

            // The main client is cleared and dropped on every failure, so the next attempt must
            // build it again through initHttpClients, which LoginRunnable always calls first.
            httpClient.clearSession();
            httpClient = null;

            loginInProgress = false;
            logInSuccessful = false;
        } else {
            // On success the main client moves to the events URL with /v2 and a 60-second timeout,
            // a media client is created for the library workers, and the request executor is built
            // once on the media URL with /v1.
            final CloudEnvironment environment = CloudEnvironment.getCurrent();

            setUser(userManager.getCurrentUser());
            ConfigManager2.onUserChanged(userManager.getCurrentUser());
            httpClient.setServer(environment.getEventsUrl(), this.getApiPath(), this.getType());
            httpClient.applyTimeouts(60 * 1000); // set http timeout
            mediaClient = new CloudDeviceClient(environment.getMediaUrl(), this.getApiPath(), this.getType());
            // Must come after the mediaClient assignment because each worker is built with it. A
            // worker array left from before is not rebuilt.
            initLibraryWorkers();

            if (requestWorker == null) {
                final ServerObject requestClient = new ServerObject(environment.getMediaUrl(), "/v1", this.getType());
                TagLogger.debug("RP-CloudDevice", "InitThread mCloudDeviceRequestWorker :  " + requestClient.getHost2());
                requestWorker = new CloudRequestExecutor(requestClient, this);
            }

            // State becomes 3 when isOnline sees any link and 1 otherwise; the login paths
            // elsewhere compare against 3.
            if (isOnline()) {
                setState(3);
            } else {
                setState(1);
            }

            NotificationCenter.getInstance().postNotification("cloud.user.did.sign.in", null, this);
            NotificationCenter.getInstance().postNotification("cloud.storage.did.change", null, this);

            if (loginCallback != null) {
                loginCallback.onFinished(this, null);
                loginCallback = null;
            }
            logInSuccessful = true;
        }

        TagLogger.debug("RP-CloudDevice", "InitCloudUserManagement v2 -- serverName : " + getName() + "iConnectionResult : " + iConnectionResult + " blogInSuccessful = " + logInSuccessful);
        return logInSuccessful;
    }

    /**
     * Reads the shared flag under the class lock, matching setCloudActive.
     */
    public static synchronized boolean isCloudActive() {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        return cloudActive;
    }

    private static synchronized void setCloudActive(final boolean value) {
        cloudActive = value;
    }

    /**
     * Does its work until AppConfig records it as done. With a user, it aliases the stored caller
     * number (when it is not empty) and then every external identifier to that user's region in
     * EventTracker, and marks the work done. Without a user nothing is marked, so the next login
     * tries again.
     */
    private void performExternalUserAliasing() {
        if (!AppConfig.hasCallerMdnBeenAliased()) {
            User currentUser = getUser();
            if (currentUser != null) {
                String userRegion = currentUser.getRegion();
                String verizonMdn = AppConfig.getCallerMdn();
                if (DeviceHelper.isNotEmpty(verizonMdn)) {
                    EventTracker.getInstance().aliasUser(verizonMdn, userRegion);
                }
                for (String externalId : AppConfig.getExternalUserIdentifiers()) {
                    EventTracker.getInstance().aliasUser(externalId, userRegion);
                }
                AppConfig.markCallerMdnAliased();
            } else {
                TagLogger.warn("RP-CloudDevice", "performExternalUserToCloudGUIDAliasingIfNeeded: No user object initialized");
            }
        }
    }

    /**
     * Builds the scheduler only when a main client exists and no scheduler is running, so calling
     * it again during a session creates no second scheduler.
     */
    public void startScheduler() {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());
        TagLogger.debug("RP-CloudDevice", "InitThread ++ ");

        if (httpClient != null && scheduler == null) {
            scheduler = new ScheduledThreadPoolExecutor(2, new PriorityThreadFactory());
        }

        TagLogger.debug("RP-CloudDevice", "InitThread -- ");

    }

    /**
     * Runs only while userCounters is null, which is once per session because resetState nulls the
     * map. Saved dates are dropped when cloudActive is true or the app version changed. Otherwise
     * the three dates and each worker's date are read back from AppConfig, with each worker's date
     * keyed by its name. The workers exist by now because handleLogin builds them before
     * LoginRunnable calls this.
     */
    private void initMediaInfoStatus() {
        if (userCounters == null) {
            userCounters = new ContentValues();
            userCounters.put("my_media", 0L);
            userCounters.put("shared_to_me", 0L);
            userCounters.put("shared_to_me_media", 0L);
            userCounters.put("shared_by_me", 0L);
            userCounters.put("notifications", 0L);
            userCounters.put("user", 0L);
            userCounters.put("devices", 0L);
            userCounters.put("plans", 0L);
            userCounters.put("consumables", 0L);
            userCounters.put("allocated_storage", 0L);
            userCounters.put("devices_mod_date", 0L);

            // start over when the cloud device was reset or the app version changed
            final boolean newVersion = IMPUtil.hasNewVersion();
            if (isCloudActive() || newVersion) {
                lastMediaUpdate = 0;
                lastUserUpdate = 0;
                lastPlansUpdate = 0;
            } else {

                lastMediaUpdate = AppConfig.getLong(getIdentifier(), 0);
                lastUserUpdate = AppConfig.getLong(getIdentifier() + "_USER", 0);
                lastPlansUpdate = AppConfig.getLong(getIdentifier() + "_USER_PLANS", 0);

                if (libraryWorkers != null) {
                    for (int i = 0; i < 5; i++) {
                        libraryWorkers[i].setLastLibModDate(AppConfig.getLong(libraryWorkers[i].getName(), 0));
                        TagLogger.verbose("RP-CloudFlowCheck", "checkAccessToDeviceLib filling dates  : " + libraryWorkers[i].getName() + " " +
                                libraryWorkers[i].getLastLibModDate());
                    }
                }
            }

            // Stored only after hasNewVersion has been read, so the check above still sees the
            // version change for this run.
            IMPUtil.storeVersionCode();

            TagLogger.debug("RP-CloudDevice", "createMediaInfoStatus mOldLastMediaUpdate : " + lastMediaUpdate);
        }
    }

    /**
     * Copies the monitor's current link states into the flags before handleLogin, so isOnline is
     * correct when the state is set. Mobile goes to networkConnected and Wi-Fi to wifiConnected.
     * cellularConnected is overwritten with the ethernet state only on TV-class devices.
     */
    private void applyPreferences() {
        NetworkMonitor2 monitor = NetworkMonitor2.getInstance();

        setNetworkConnected(monitor.isMobileConnected());
        setWifiConnected(monitor.isWifiConnected());
        if (DeviceClassifier.getInstance().isTv()) {
            setCellularConnected(monitor.isEthernetConnected());
        }
    }

    /**
     * Called after each successful login and undone by unregisterListeners in close. Both methods
     * use the same six notification names.
     */
    private void registerListeners() {
        NotificationCenter.getInstance().addObserver(this, "app.suspending");
        NotificationCenter.getInstance().addObserver(this, "app.resumed");
        NotificationCenter.getInstance().addObserver(this, "app.suspend.background.activity");
        NotificationCenter.getInstance().addObserver(this, "app.resume.background.activity");
        NotificationCenter.getInstance().addObserver(this, "com.altarel.nm.didConnect");
        NotificationCenter.getInstance().addObserver(this, "com.altarel.nm.didDisconnect");
    }

    private void unregisterListeners() {
        NotificationCenter.getInstance().removeObserver(this, "app.suspending");
        NotificationCenter.getInstance().removeObserver(this, "app.resumed");
        NotificationCenter.getInstance().removeObserver(this, "app.suspend.background.activity");
        NotificationCenter.getInstance().removeObserver(this, "app.resume.background.activity");
        NotificationCenter.getInstance().removeObserver(this, "com.altarel.nm.didConnect");
        NotificationCenter.getInstance().removeObserver(this, "com.altarel.nm.didDisconnect");
    }

    /**
     * Version path used for the alias, the token retriever, the events client and the media
     * client; the time sync, token renewal, request executor and user-info calls use /v1 instead.
     */
    private static String getApiPath() {
        return "/v2";
    }

    /**
     * Builds all five workers in one pass, each with its index, the shared media client and the
     * media-info request type; an array that already exists is left untouched.
     */
    private void initLibraryWorkers() {
        if (libraryWorkers == null) {
            libraryWorkers = new CloudLibraryState2[5];

            for (int i = 0; i < 5; i++) {
                libraryWorkers[i] = new CloudLibraryState2(i, mediaClient, HttpClientBase.RequestType.MEDIA_INFO);
            }
        }
    }

    /**
     * Detaches each worker; resetState drops the array afterwards.
     */
    private void stopLibraryWorkers() {
        if (libraryWorkers != null) {
            for (int i = 0; i < 5; i++) {
                libraryWorkers[i].detach();
            }
        }
    }

    @Override
    public void onProgress(int progress) {

    }

    /**
     * shutdownNow interrupts running tasks and drops queued ones. Nulling the field lets
     * startScheduler build a fresh scheduler for the next session.
     */
    protected void shutdownScheduler() {
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    @Override
    public synchronized void fetchDetails(final Map<String, Object> details, final ErrorCallback callback) {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        if (!loginInProgress) {
            String action = (String) (details != null ? details.get("dev.co.action") : "dev.co.login");
            setUrl(CloudEnvironment.getCurrent().getMediaUrl());
            // Stops any sign-out tasks still running from an earlier session, waiting up to 300
            // ms, and clears the main client so initHttpClients builds a fresh one.
            stopLoginTasks();

            // The terms flag is false unless details carry it, and it reaches the User through
            // setActive or the User constructor.
            boolean active = details != null && details.containsKey("dev.co.terms.and.conditions") ? (Boolean) details.get("dev.co.terms.and.conditions") : false;

            loginCallback = callback;
            loginInProgress = true;
            // This external-identity action reuses the username entry as the external ID and the
            // password entry as the profile URL. It refuses to start when the state is already 3.
            if ("dev.co.login.vodafone".equals(action)) {
                String externalId = details != null ? details.containsKey("dev.co.username") ? (String) details.get("dev.co.username") : "" : "",
                        profileUrl = details != null ? details.containsKey("dev.co.password") ? (String) details.get("dev.co.password") : "" : "";

                if (getState() == 3) {
                    loginInProgress = false;
                    callback.onFinished(this, new IllegalStateException("Cloud is already logged in"));
                } else {
                    User vUser = new User();

                    User.ExternalIdentity externalIdentity = new User.ExternalIdentity(User.ExternaIdentityType.Vodafone);
                    externalIdentity.setExternalId(externalId);
                    externalIdentity.setProfileUrl(profileUrl);
                    vUser.addIdentity(externalIdentity);
                    vUser.setDevice(User.UserDevice.Vodafone);
                    vUser.setActive(active);

                    Thread vThread = new Thread(new LoginRunnable(vUser, "dev.co.login.vodafone"));
                    vThread.setUncaughtExceptionHandler(IMPUtil.IGNORING_EXCEPTION_HANDLER);
                    vThread.start();
                }
            } else if ("dev.co.login.via.verizon".equals(action)) {
                loginViaVerizon(callback, active);
            } else if (action.equals("dev.co.sign.out")) {
                // Sign-out uses the same login thread: handleLogin maps it to -200 and takes the
                // failure branch. Without a callback, that branch also signs out the stored
                // session and posts the sign-out notification.
                Thread signOutThread = new Thread(new LoginRunnable(null, "dev.co.sign.out"));
                signOutThread.setUncaughtExceptionHandler(IMPUtil.IGNORING_EXCEPTION_HANDLER);
                signOutThread.start();
            } else if (details != null) {
                // Missing entries become empty strings, and the username fills both the username
                // argument and the last string argument of the User constructor.
                String strUsername = details.containsKey("dev.co.username") ? (String) details.get("dev.co.username") : "",
                        strPassword = details.containsKey("dev.co.password") ? (String) details.get("dev.co.password") : "",
                        strFirstName = details.containsKey("dev.co.firstname") ? (String) details.get("dev.co.firstname") : "",
                        strLastName = details.containsKey("dev.co.lastname") ? (String) details.get("dev.co.lastname") : "";

                User newUser = new User(strUsername, strPassword, strFirstName, strLastName, strUsername, active);
                newUser.setDevice(User.UserDevice.RealTimes);

                Thread signInOrRegister;

                TagLogger.debug(
                        "RP-CloudDevice",
                        "connectWithOptions : " + strUsername + " ***  password: *** ***  firstname: " + strFirstName
                                + " ***  lastname: " + strLastName + " ***  username_src: " + details.get("dev.co.username") + " ***  password_src: ***"
                                + " *** ");
                // we are trying to register
                if (action.equals("dev.co.register")) {
                    signInOrRegister = new Thread(new LoginRunnable(newUser, "dev.co.register"));
                } else { // we are trying to sign in
                    signInOrRegister = new Thread(new LoginRunnable(newUser, "dev.co.login"));
                }
                signInOrRegister.setUncaughtExceptionHandler(IMPUtil.IGNORING_EXCEPTION_HANDLER);
                signInOrRegister.start();
            } else if (CloudUserManager.hasCredentials(getContext()) && AppConfig.getBoolean("bSignedIn", false)) {
                TagLogger.debug("RP-CloudDevice", "connectWithOptions  hasLogInDetails");

                Thread signInWithSavedCredsThread = new Thread(new LoginRunnable(null, "dev.co.login"));
                signInWithSavedCredsThread.setUncaughtExceptionHandler(IMPUtil.IGNORING_EXCEPTION_HANDLER);
                signInWithSavedCredsThread.start();
            } else {
                // There is nothing to do, so the guard is released; callback is not invoked on
                // this path.
                loginInProgress = false;
            }
        }
    }

    /**
     * Looks up the first device that has flag 128. If it is already in state 3, its user gets the
     * terms flag and the login starts at once. If it is in another state, it is asked to fetch
     * details first, and the login starts from that callback. If no such device exists, the guard
     * is released and callback receives an exception. When the fetch fails, callback receives that
     * device's exception.
     */
    private void loginViaVerizon(final ErrorCallback callback, final boolean active) {
        final VerizonDevice verizonDevice = (VerizonDevice) DeviceManager.getInstance().getFirstDeviceWithFlags(128);
        if (verizonDevice != null && verizonDevice.getState() == 3) {
            User vUser = verizonDevice.getUser();
            if (vUser != null) {
                vUser.setActive(active);
            }
            Thread vThread = new Thread(new LoginRunnable(vUser, "dev.co.login.via.verizon"));
            vThread.setUncaughtExceptionHandler(IMPUtil.IGNORING_EXCEPTION_HANDLER);
            vThread.start();
        } else if (verizonDevice != null) {
            verizonDevice.fetchDetails(null, new ErrorCallback() {
                @Override
                public void onFinished(Device device, Exception e) {
                    if (e == null) {
                        User vUser = verizonDevice.getUser();
                        if (vUser != null) {
                            vUser.setActive(active);
                        }
                        Thread vThread = new Thread(new LoginRunnable(vUser, "dev.co.login.via.verizon"));
                        vThread.setUncaughtExceptionHandler(IMPUtil.IGNORING_EXCEPTION_HANDLER);
                        vThread.start();
                    } else {
                        loginInProgress = false;
                        callback.onFinished(CloudDevice.this, e);
                    }
                }
            });
        } else {
            loginInProgress = false;
            callback.onFinished(this, new Exception("Verizon device does not exist!"));
        }
    }

    /**
     * Only logs the caller; handleNotification calls it on both suspend and resume.
     */
    public synchronized void refreshOnResume() {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

    }

    /**
     * Each of the three flags is written and read under flagLock, so a reader sees the latest
     * value set by network notifications on other threads.
     */
    public void setWifiConnected(boolean connected) {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        synchronized (flagLock) {
            wifiConnected = connected;
        }
    }

    public boolean isWifiConnected() {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        synchronized (flagLock) {
            return wifiConnected;
        }
    }

    public void setNetworkConnected(boolean connected) {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        synchronized (flagLock) {
            networkConnected = connected;
        }
    }

    public boolean isNetworkConnected() {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        synchronized (flagLock) {
            return networkConnected;
        }
    }

    public void setCellularConnected(boolean connected) {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        synchronized (flagLock) {
            cellularConnected = connected;
        }
    }

    public boolean isCellularConnected() {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        synchronized (flagLock) {
            return cellularConnected;
        }
    }

    /**
     * For type 8 any one of the three flags makes it true; other types ignore networkConnected. A
     * Java monitor is reentrant, so the getters can lock flagLock again while it is held, and
     * holding it across all reads gives one consistent snapshot.
     */
    public boolean isOnline() {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        synchronized (flagLock) {
            boolean result;
            if (getType() == 8) {
                result = isNetworkConnected() || isWifiConnected() || isCellularConnected();
            } else {
                result = isWifiConnected() || isCellularConnected();
            }
            return result;
        }
    }

    /**
     * Releases the session with sign-out; onExtraChanged calls it whenever the enabled property is
     * set to anything other than Boolean.TRUE.
     */
    @Override
    public void onStart() {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        TagLogger.info("RP-DevicesManagement", "RP-CloudDevice disconnecting ++ for : " + this.getIdentifier());

        releaseResources(true, null);

        TagLogger.info("RP-DevicesManagement", "RP-CloudDevice disconnecting -- for : " + this.getIdentifier());
    }

    /**
     * Comes from a static CloudDeviceClient call, so it does not depend on this instance's
     * clients; the same holds for the storage, account-type and user-name getters below.
     */
    public long getTotalStorage() {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        return CloudDeviceClient.getAllocatedStorage();
    }

    public long getUsedStorage() {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        return CloudDeviceClient.getUsedStorage();
    }

    public User.AccountType getAccountType() {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        return CloudDeviceClient.getAccountType();
    }

    public String getUserId() {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        return CloudDeviceClient.getUserName();
    }

    /**
     * Tears down the session under the instance lock, but only when the state is not 0, so a
     * second call only repeats identifyCurrentUser. The executor and scheduler stop first.
     * closeMainHttpClient may then pass the client to the logout tasks, and resetState nulls the
     * rest before the state drops to 0. The sign-out notification, with object as its payload, is
     * posted after the lock is released and only when a session was torn down.
     */
    private void releaseResources(boolean signOut, Object object) {
        boolean wasSignedIn = false;
        TagLogger.debug("RP-CloudDevice", "releaseResources ++ Device State() : " + getState());

        synchronized (this) {
            if (getState() != 0) {
                stopRequestWorker();
                closeMainHttpClient(signOut);
                if (signOut && userManager != null) {
                    this.userManager.signOut(getContext());
                }
                resetState();
                setState(0);
                wasSignedIn = true;
            }
        }

        EventTracker.getInstance().identifyCurrentUser();

        if (wasSignedIn) {
            NotificationCenter.getInstance().postNotification("cloud.user.did.sign.out", object, this);
        }
        TagLogger.debug("RP-CloudDevice", "releaseResources --");
    }

    /**
     * Stops the scheduler before the executor and nulls both, so the request methods fall back to
     * their no-session behavior.
     */
    private synchronized void stopRequestWorker() {
        shutdownScheduler();

        if (requestWorker != null) {
            requestWorker.shutdown();
            requestWorker = null;
        }

    }

    /**
     * Runs only when no logout is already queued. LogOutSteps is submitted before ClientReleaser,
     * and with one pool thread they run in that order, so the logout request is sent before the
     * session is cleared. Both tasks read the httpClient field when they run, so the field must
     * still be set then; resetState leaves it alone and stopLoginTasks is what nulls it.
     */
    private synchronized void startLoginTasks() {
        if (this.loginTask == null) {
            this.workerPool = Executors.newFixedThreadPool(1);

            this.loginTask = this.workerPool.submit(new LogOutSteps());
            this.logoutTask = this.workerPool.submit(new ClientReleaser());
        }
    }

    /**
     * Cancels LogOutSteps if it has not finished and stops the pool from taking new work. If
     * ClientReleaser is still pending, it waits up to 300 ms and then interrupts everything. It
     * then forgets both futures and the main client, and always returns true. fetchDetails calls
     * it before each login, and close calls it at shutdown.
     */
    private synchronized boolean stopLoginTasks() {
        if (this.workerPool != null) {
            if (this.loginTask != null && !this.loginTask.isDone()) this.loginTask.cancel(true);
            this.workerPool.shutdown();

            if (this.logoutTask != null && !this.logoutTask.isDone()) {
                try {
                    if (!this.workerPool.awaitTermination(300, TimeUnit.MILLISECONDS)) {
                        TagLogger.info("RP-CloudDevice", "NOT ENOUGH TIME TO FINISH BOU");
                        this.workerPool.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    this.workerPool.shutdownNow();
                }
            }
            this.workerPool = null;
        }

        this.loginTask = null;
        this.logoutTask = null;
        this.httpClient = null;
        return true;
    }

    /**
     * With type 8 and a sign-out, the client is kept so the logout tasks can use it; otherwise it
     * is dropped without any server call.
     */
    private synchronized void closeMainHttpClient(boolean signOut) {
        TagLogger.debug("RP-CloudDevice", "closeMainHttpClient ++");
        if (httpClient != null) {
            if (getType() == 8 && signOut) {
                startLoginTasks();
            } else {
                httpClient = null;
            }
        }
        TagLogger.debug("RP-CloudDevice", "closeMainHttpClient --");
    }

    /**
     * Clears what belongs to the signed-in user, apart from httpClient, scheduler and
     * requestWorker, which stopRequestWorker and closeMainHttpClient handle. Library dates are
     * reset and the workers detached before the array is dropped. The login guard and callback are
     * cleared so a new fetchDetails can run, and the null userCounters makes the next login run
     * initMediaInfoStatus again.
     */
    private synchronized void resetState() {
        setUser(null);

        userManager = null;
        mediaClient = null;
        clientRetriever = null;
        userCounters = null;

        resetLastMediaUpdate();
        resetLibraryDates();
        stopLibraryWorkers();

        libraryWorkers = null;

        loginCallback = null;
        loginInProgress = false;
    }

    private void resetLastMediaUpdate() {
        lastMediaUpdate = 0;
    }

    /**
     * Resets each worker; resetState calls it before stopLibraryWorkers, while the workers still
     * exist.
     */
    private synchronized void resetLibraryDates() {
        if (libraryWorkers != null) {
            for (int i = 0; i < 5; i++) {
                TagLogger.debug("RP-CloudLibRefresh", "resetting last lib mod date i : " + i);

                libraryWorkers[i].reset();
            }
        }
    }

    /**
     * supportsItem and supportsEntity return false for every input.
     */
    @Override
    public boolean supportsItem(MediaItem mediaItem) {
        return false;
    }

    @Override
    public boolean supportsEntity(MediaEntity mediaEntity) {
        return false;
    }

    /**
     * Photos and videos can be transferred to the cloud; audio cannot.
     */
    @Override
    protected boolean canTransferAudio(MediaItem mediaItem) {
        return false;
    }

    @Override
    protected boolean canTransferPhoto(MediaItem mediaItem) {
        return true;
    }

    @Override
    protected boolean canTransferVideo(MediaItem mediaItem) {
        return true;
    }

    /**
     * An item with a cloud cast copy goes through createTranscodeTransfer with the upload profile.
     * Otherwise, for type 8, the size for that profile is compared with allocated minus used
     * storage before a plain enqueue. With 1000 allocated, 900 used and 150 required, it throws
     * NotEnoughStorageException with a shortfall of 50. Equal values pass, because it throws only
     * when required is greater than free space.
     */
    @Override
    public Transfer createTransfer(MediaItem mediaItem) throws NotEnoughStorageException {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        TagLogger.debug("RP-CloudDevice", "queueTransferForMediaItem ++");
        Transfer result;

        if (mediaItem.isVirtual() && mediaItem.filterCastDevice() != null) {
            result = createTranscodeTransfer(mediaItem, CloudUploadTranscodeTransfer.createProfile());
        } else {
            if (getType() == 8) {
                long required = Transfer.getSizeForTransfer(mediaItem, CloudUploadTranscodeTransfer.createProfile());
                long availableSpace = CloudDeviceClient.getAllocatedStorage() - CloudDeviceClient.getUsedStorage();

                if (required > availableSpace) {
                    throw new NotEnoughStorageException(required - availableSpace);
                }
            }
            result = TransferManager.getInstance().enqueue(this, mediaItem);
            TagLogger.debug("RP-CloudDevice", "queueTransferForMediaItem --");
        }

        return result;
    }

    @Override
    public Transfer createTranscodeTransfer(MediaItem mediaItem, HelixVideoTranscoder.Profile profile) throws NotEnoughStorageException {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        TagLogger.debug("RP-CloudDevice", "queueTransferHigherQuality ++");

        if (getType() == 8) {
            MediaItem mi = mediaItem.filterCastDevice();
            long required = Transfer.getSizeForTransfer(mediaItem, profile);
            if (mi != null) {
                required -= mi.getFileSize();
            }
            long availableSpace = CloudDeviceClient.getAllocatedStorage() - CloudDeviceClient.getUsedStorage();

            if (required > availableSpace) {
                throw new NotEnoughStorageException(required - availableSpace);
            }
        }

        int flags = getType() == 8 ? 128 : 4;
        Transfer result = TransferManager.getInstance().enqueue(this, mediaItem, flags, profile);

        TagLogger.debug("RP-CloudDevice", "queueTransferHigherQuality --");
        return result;
    }

    /**
     * Only checks space and enqueues nothing. It adds up the upload-profile size of every item and
     * returns true when the total is strictly below free storage. An empty list gives a total of
     * 0, so it passes whenever free space is positive.
     */
    @Override
    public boolean enqueueAll(final List<MediaItem> items) {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        final long availableSpace = CloudDeviceClient.getAllocatedStorage() - CloudDeviceClient.getUsedStorage();
        long totalSizeRequired = 0;
        for (MediaItem item : items) {
            totalSizeRequired += Transfer.getSizeForTransfer(item, CloudUploadTranscodeTransfer.createProfile());
        }
        return totalSizeRequired < availableSpace;
    }

    @Override
    public void fetchItemProperties(final MediaItem item, final int quality, final boolean preferHiddenFile, final PropertiesProgressCallback callback) {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        TagLogger.debug("RP-CloudDevice", "resolvePlaybackURL ++");
        if (requestWorker != null) {
            if (isUrlStreamable(item.getAssetUrl())) {
                CloudRequest request = new CloudRequest();
                request.params.put("KEY_URL", item.getAssetUrl());
                request.callback = new MediaShareClient.LinkCallback() {
                    @Override
                    public void onLinkResult(String shareLink, Exception e) {
                        // A failed link resolution reports progress code 1 with the error and
                        // stops there. On success the link becomes the persistent ID and a Share
                        // header built from the file name authorizes request 0.
                        if (e != null) {
                            callback.onPropertiesProgress(CloudDevice.this, null, false, 1, e);
                        } else {
                            item.setPersistentID(shareLink);
                            CloudRequest cloudRequest = new CloudRequest();
                            cloudRequest.item = item;
                            cloudRequest.type = quality;
                            cloudRequest.callback = callback;
                            cloudRequest.params.put("KEY_AUTH", "Share " + item.getAssetUrl().getFileName());
                            cloudRequest.requestType = progressiveRequestType(getType(), preferHiddenFile, quality, item);

                            requestWorker.dispatch(0, cloudRequest);
                        }

                    }
                };
                requestWorker.dispatch(205, request);
            } else {

                CloudRequest request = new CloudRequest();
                request.item = item;
                request.type = quality;
                request.callback = callback;
                request.requestType = progressiveRequestType(getType(), preferHiddenFile, quality, item);

                requestWorker.dispatch(isCloudMediaUrl(item.getAssetUrl()) ? 10 : 0, request);
            }
        } else if (item != null && item.getAssetUrl() != null) {
            TagLogger.debug("RP-CloudDevice", "resolvePlaybackURL not signed in mi.getAssetURL() " + item.getAssetUrl());
            CloudRequest request = new CloudRequest();
            request.item = item;
            request.type = quality;
            request.callback = callback;
            request.params.put("KEY_AUTH", "Share " + item.getAssetUrl().getFileName());
            request.requestType = progressiveRequestType(getType(), preferHiddenFile, quality, item);

            Thread cloudRequestRunnable = new Thread(new CloudRequestRunnable(request));
            cloudRequestRunnable.setUncaughtExceptionHandler(IMPUtil.IGNORING_EXCEPTION_HANDLER);
            cloudRequestRunnable.start();
        }
        TagLogger.debug("RP-CloudDevice", "resolvePlaybackURL --");
    }

    /**
     * Matches only the exact lowercase scheme cloudmedia; a null URL gives false.
     */
    private boolean isCloudMediaUrl(URL url) {
        return url != null && "cloudmedia".equals(url.getScheme());
    }

    /**
     * Returns progressive download for every set of arguments; no parameter changes the result.
     */
    private HttpClientBase.RequestType progressiveRequestType(int deviceType, boolean useHiddenFile, int quality, MediaItem item) {
        return HttpClientBase.RequestType.PROGRESSIVE_DOWNLOAD;
    }

    @Override
    public void refreshMediaProperties(final MediaItem item, final int quality, final HashMap<MediaProperty, Object> properties,
                                       final boolean shouldRecreateThumbnail, final PropertiesCallback callback) {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        if (item.isVideo()) {
            if (requestWorker != null) {
                CloudRequest request = new CloudRequest();
                request.item = item;
                request.callback = new PropertiesCallback() {
                    @Override
                    public void onPropertiesResult(Device device, HashMap<MediaProperty, Object> parameters, boolean imageChanged, Exception e) {
                        if (e != null) {
                            fetchMediaProperties(item, quality, properties, shouldRecreateThumbnail, callback);
                        } else {
                            callback.onPropertiesResult(device, parameters, imageChanged, null);
                        }
                    }
                };
                requestWorker.dispatch(8, request);
            }
        } else {
           fetchMediaProperties(item, quality, properties, shouldRecreateThumbnail, callback);
        }
    }

    @Override
    public void fetchMediaProperties(final MediaItem item, final int quality, final HashMap<MediaProperty, Object> properties,
                                     final boolean shouldRecreateThumbnail, final PropertiesCallback callback) {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        if (item.isPhoto()) {
            int width = -1;
            int height = -1;
            if (properties != null) {
                width = (Integer) properties.get(MediaItem.videoWidth);
                height = (Integer) properties.get(MediaItem.videoHeight);
            }

            ImageBucket bucket = CloudArtwork.getImageBucketForTargetSize(item.getArtworkUrl(), width, height, shouldRecreateThumbnail,
                    getUrlString(), getType(), getIdentifier(), false);

            URL url = bucket.getUrl();

            if (callback != null) {
                HashMap<MediaProperty, Object> resultDetails = new HashMap<MediaProperty, Object>();
                resultDetails.put(MediaItem.assetUrl, url);
                callback.onPropertiesResult(this, resultDetails, shouldRecreateThumbnail && bucket.isCached(), null);
            }
        } else if (item.isVideo()) {
            if (requestWorker != null) {
                final CloudRequest request = new CloudRequest();
                if (item.isExternal()) {
                    request.params.put("KEY_AUTH", "Share " + item.getAssetUrl().getFileName());
                }

                int videoBitrate = properties != null ? (properties.containsKey(MediaItem.videoBitrate) ? (Integer) properties
                        .get(MediaItem.videoBitrate) : 0) : 0;
                request.item = item;
                request.requestType = resolveRequestType(getType(), item.getMediaType(), shouldRecreateThumbnail);
                request.type = videoBitrate;
                request.callback = callback;

                requestWorker.dispatch(0, request);
            }
        } else if (item.isAudio()) {
            FeaturedTracksDevice.queryProperties(item, properties, shouldRecreateThumbnail, callback);
        } else {
            if (callback != null) {
                callback.onPropertiesResult(this, null, false, new IllegalArgumentException(item.getPersistentID()));
            }
        }
    }

    /**
     * allowLowerResolution is inverted before it is passed on, and this path never asks for the
     * thumbnail to be recreated.
     */
    @Override
    public ImageBucket createThumbnailRequest(URL thumbnailUrl, int targetWidth, int targetHeight, boolean allowLowerResolution) {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        return CloudArtwork.getImageBucketForTargetSize(thumbnailUrl, targetWidth, targetHeight, false, getUrlString(), getType(), getIdentifier(), !allowLowerResolution);

    }

    /**
     * Only type 403 is accepted.
     */
    @Override
    public boolean isTypeSupported(int type) {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        return type == 403;
    }

    /**
     * Fails with IOException until initHttpClients has built the token retriever; after that it
     * only resets the retriever's headers.
     */
    @Override
    public void reconnect() throws IOException {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        if (clientRetriever == null) {
            throw new IOException("No client retriever created");
        }
        clientRetriever.resetHeaders();
    }

    /** the URL token that lets this user see the given owner's shared media; null before sign-in */
    public String getPolicyToken(String ownerId) {
        return clientRetriever != null ? clientRetriever.getTokenForSender(ownerId) : null;
    }

    /**
     * Sent as request 9, with isImage under the isLocal key and mime under extra_info; without a
     * session the call is dropped.
     */
    public void logActivity(@NotNull String path, boolean isImage, String mime) {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        if (requestWorker != null) {
            CloudRequest request = new CloudRequest();
            request.params.put("activity", path);
            request.params.put("isLocal", isImage);
            request.params.put("extra_info", mime);
            requestWorker.dispatch(9, request);
        }
    }

    /**
     * All three conditions must hold. An entity with mask 0b1000, share state 0b0100 and isNew
     * true passes; the same entity with share state 0b0010 fails.
     */
    @Override
    public boolean canTransferEntity(MediaEntity mediaItem) {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        return ((mediaItem.getDeviceTypeMask() & 8) != 0) &&
                ((mediaItem.getShareState() & 4) != 0) &&
                mediaItem.isNew();
    }

    /**
     * Only type 8 supports resuming a transfer.
     */
    @Override
    public boolean supportsResume() {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        return getType() == 8;
    }

    /**
     * The two schemes tested first always count. Otherwise the host must contain the service host
     * and the path must start with /share/ or /s/. A URL on that host with path /s/abc passes,
     * while /media/abc fails. A null URL is never streamable.
     */
    @Override
    public boolean isUrlStreamable(URL mediaUrl) {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        if (mediaUrl != null) {
            final String scheme = mediaUrl.getScheme();
            if (scheme.equals("rpcloud") || scheme.equals("realtimes")) {
                return true;
            }

            if (shareDomain == null) {
                shareDomain = CloudEnvironment.getCurrent().getHost();
            }

            return mediaUrl.getHost().contains(shareDomain) && (mediaUrl.getPath().startsWith("/share/") || mediaUrl.getPath().startsWith("/s/"));
        }
        return false;
    }

    /**
     * Runs only while requestWorker exists, but the request is submitted to the shared
     * CloudRequestExecutor2 instance, not to requestWorker.
     */
    public void resolveDownloadUrl(MediaItem mediaItem, CloudRequestExecutor.ResultListener callback) {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        if (requestWorker != null) {
            CloudRequest request = new CloudRequest();
            request.item = mediaItem;
            request.callback = callback;
            CloudRequestExecutor2.getInstance().submitRequest(request);
        }
    }

    @Override
    public void uploadEntity(MediaEntity mediaEntity, List<CloudParticipant> recipients, String note, String notificationName,
                             HashMap<String, Object> extras, int flags, UploadCallback callback) {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        TagLogger.debug("RP-Share", "shareMediaItem ++ mediaEntity : " + mediaEntity.getTitle());
        TagLogger.debug("RP-Share", "shareMediaItem ++ entity : " + mediaEntity.getPersistentID());

        String assetId = getAssetId(mediaEntity);

        TagLogger.debug("RP-Share", "shareMediaItem entity assetID : " + assetId);

        if (assetId == null) {
            if (canTransfer(mediaEntity)) {
                shareEntityItem(mediaEntity, recipients, note, notificationName, extras, flags, callback);
            } else {
                TagLogger.debug("RP-Share", "shareMediaItem Given item does not support cloud upload");
                Exception e = new Exception("Given item does not support cloud upload");
                NotificationCenter.getInstance().postNotification(notificationName, e, this);
                // The error is both posted under the caller's notification name and passed to the
                // callback.
                callback.onUploadResult(this, null, e);
            }
        } else {
            shareByAssetId(assetId, recipients, note, callback, extras);
        }

    }

    /**
     * Uploads or shares the entity with an empty note and notification name. It then takes the
     * cloudId from the result extras and asks fetchStreamUrl for a stream URL for the first
     * recipient that has both a type and an ID. Every error on the way is logged and passed to
     * callback with a null URL.
     */
    public void shareEntityForUrl(MediaEntity entity, List<CloudParticipant> participants, int flags, UrlCallback callback) {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        uploadEntity(entity, participants, "", "", null, flags, new UploadCallback() {
            @Override
            public void onUploadResult(Device device, HashMap<String, Object> extras, Exception e) {
                if (e != null) {
                    TagLogger.error("RP-Share", e.getMessage());
                    if (callback != null) {
                        callback.onUrlResult(null, e);
                    }
                } else {
                    if (extras != null && extras.containsKey("cloudId")) {
                        String cloudItemID = (String) extras.get("cloudId");

                        List<CloudParticipant> recipients = (List<CloudParticipant>) extras.get("recepients");
                        String recepientId = null;
                        String recepientType = null;
                        if (recipients != null) {
                            for (CloudParticipant participant : recipients) {
                                recepientType = participant.getType();
                                recepientId = participant.getId();
                                if (recepientType != null && recepientId != null) {
                                    break;
                                }
                            }
                        }

                        // When no recipient has both fields, or there are no recipients, both the
                        // type and the ID become public.
                        if (recepientType == null || recepientId == null) {
                            recepientId = recepientType = "public";
                        }

                        // A new MediaItem built from the entity's properties carries the returned
                        // cloud ID, so the stream request targets the uploaded copy.
                        MediaItem item = new MediaItem(entity.getAllProperties(), true);
                        item.setPersistentID(cloudItemID);

                        fetchStreamUrl(item, recepientType, recepientId, new UrlCallback() {
                            @Override
                            public void onUrlResult(URL streamUrl, Exception e) {
                                if (e != null) {
                                    TagLogger.error("RP-Share", "" + e.getMessage());
                                    if (callback != null) {
                                        callback.onUrlResult(null, e);
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onUrlResult(streamUrl, null);
                                    }
                                }
                            }
                        });
                    } else {
                        TagLogger.error("RP-Share", "NO cloud item id returned, can not resolve URL!");
                        if (callback != null) {
                            callback.onUrlResult(null, new Exception("NO cloudItem id returned"));
                        }
                    }
                }
            }
        });
    }

    private String getAssetId(MediaEntity mediaEntity) {
        String assetId;

        MediaEntity cloudEntity = getCloudEntity(mediaEntity);
        if (cloudEntity != null) {
            assetId = cloudEntity.getPersistentID();
        } else {
            assetId = null;
        }

        return assetId;
    }

    /**
     * A virtual entity uses its cast-device copy, which may be null. A plain entity counts only
     * when its device type mask is exactly 8; other bits set alongside 8 make it not count.
     */
    private MediaEntity getCloudEntity(MediaEntity mediaEntity) {
        MediaEntity cloudEntity = null;
        if (mediaEntity.isVirtual()) {
            cloudEntity = ((VirtualMediaItem) mediaEntity).filterCastDevice();
        } else if (mediaEntity.getDeviceTypeMask() == 8) {
            cloudEntity = mediaEntity;
        }
        return cloudEntity;
    }

    private void shareByAssetId(final String assetId, final List<CloudParticipant> recipients, final String note, final UploadCallback callback,
                                final HashMap<String, Object> extras) {
        sendShareRequest(assetId, recipients, note, extras, callback);
    }

    /**
     * Recipient type and ID travel as headers on request 4; without a session nothing is sent and
     * callback is not called.
     */
    @Override
    public void fetchStreamUrl(MediaItem mediaItem, String recipientType, String recipientId, final UrlCallback callback) {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        if (requestWorker != null) {
            CloudRequest request = new CloudRequest();
            request.item = mediaItem;
            request.callback = callback;
            request.headers.put("recipientType", recipientType);
            request.headers.put("recipientId", recipientId);
            requestWorker.dispatch(4, request);
        }
    }

    @Override
    public void recordPlayback(MediaEntity entity, double completeness, boolean completed, CompletionCallback callback) {

    }

    /**
     * Dispatched as request 200 with recipients and note. The post flag is forwarded as true
     * whenever extras holds any non-null value under that key, including false.
     */
    private void sendShareRequest(String cloudId, List<CloudParticipant> recipients, String note, HashMap<String, Object> extras, UploadCallback callback) {
        TagLogger.debug("RP-Share", "manageShareMediaItem  ++ itemID : " + cloudId);

        if (requestWorker != null) {
            CloudRequest request = new CloudRequest();
            request.cloudId = cloudId;
            request.callback = callback;
            request.params.put("recipients", recipients);
            request.params.put("note", note);
            if (extras != null && extras.get("FacebookPost") != null) {
                request.params.put("FacebookPost", true);
            }
            requestWorker.dispatch(200, request);
        }
    }

    @Override
    public void unshareEntity(MediaEntity entity, CompletionCallback callback) {
    }

    /**
     * Starts a login only when the state is at most 1 and no login is running, and only when both
     * the enabled and autoconnect extras are Boolean.TRUE. fetchDetails then receives null details
     * and tries the saved credentials.
     */
    private void autoConnectIfPossible() {
        TagLogger.debug("RP-CloudDevice", "beginAutoTransitionIfPossible  ++");

        int state = getState();

        if (state <= 1 && !loginInProgress) {
            boolean enabled = getExtra("dev.prop.enabled") == Boolean.TRUE;
            boolean autoConnect = getExtra("dev.prop.autoconnect") == Boolean.TRUE;
            if (enabled && autoConnect) {
                fetchDetails((Map<String, Object>) null, (ErrorCallback) null);
            }
        } else {
            TagLogger.info("RP-DevicesManagement", "RP-CloudDevice cannot start on its own for : " + getIdentifier());
        }

        TagLogger.debug("RP-CloudDevice", "beginAutoTransitionIfPossible --");

    }

    /**
     * Only the enabled key is handled: TRUE attempts an automatic connection, and any other value
     * releases the session with sign-out.
     */
    @Override
    protected void onExtraChanged(Object value, String key) {
        TagLogger.debug("RP-CloudDevice", "onPropertyValueDidChange  ++");
        if (key.equals("dev.prop.enabled")) {
            if (value == Boolean.TRUE) {
                autoConnectIfPossible();
            } else {
                onStart();
            }
        }

        TagLogger.debug("RP-CloudDevice", "onPropertyValueDidChange  --");
    }

    /**
     * The pending entry is added before the transfer is enqueued, so a state-change notification
     * for that upload can already find it. The observer is registered only when the list is first
     * created, so it is added once per instance.
     */
    private void queueShare(MediaItem item, List<CloudParticipant> recipients, String note, String title, HashMap<String, Object> extras,
            int flags, UploadCallback callback) {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        PendingTransfer transfer = new PendingTransfer(item, recipients, note, title, extras, this, callback);

        if (pendingTransfers == null) {
            pendingTransfers = new ArrayList<PendingTransfer>();
            NotificationCenter.getInstance().addObserver(this, "transfer.state.change");
        }

        synchronized (pendingTransfers) {
            pendingTransfers.add(transfer);
        }

        transfer.transfer = TransferManager.getInstance().enqueue(this, item, flags);
        // the upload shows whom it is shared with while it runs
        if (transfer.transfer != null && recipients != null) {
            List<String> names = new ArrayList<String>(recipients.size());
            for (CloudParticipant recipient : recipients) {
                names.add(recipient.getId());
            }
            transfer.transfer.setRecipients(names);
        }
    }

    /**
     * Photos and videos are queued singly. Anything else is treated as a MediaItemGroup and shared
     * through shareGroup, and every queued item keeps the same callback.
     */
    private void shareEntityItem(MediaEntity mediaEntity, final List<CloudParticipant> recipients, final String note, final String title,
                                 final HashMap<String, Object> extras, final int flags, final UploadCallback callback) {
        if (mediaEntity.isPhoto() || mediaEntity.isVideo()) {
            queueShare((MediaItem) mediaEntity, recipients, note, title, extras, flags, callback);
        } else {
            shareGroup((MediaItemGroup) mediaEntity, recipients, note, title, extras, flags, callback);
        }
    }

    /**
     * Walks the entities the media library lists for the group on this device; nested groups are
     * walked recursively.
     */
    private void shareGroup(MediaItemGroup group, final List<CloudParticipant> recipients, final String note, final String title,
                            final HashMap<String, Object> extras, final int flags, final UploadCallback callback) {
        for (MediaEntity entity : MediaLibrary.getInstance().getGroupEntities(group, this.getIdentifier(), null)) {
            if (entity.isPhoto() || entity.isVideo()) {
                queueShare((MediaItem) entity, recipients, note, title, extras, flags, callback);
            } else {
                shareGroup((MediaItemGroup) entity, recipients, note, title, extras, flags, callback);
            }
        }
    }

    /**
     * Transfer state changes release pending shares: state 4 leads to the share request, and state
     * 5 reports a canceled error to each waiting callback. Suspend and resume only reach
     * refreshOnResume. A connect or disconnect from an allowed network type updates
     * networkConnected; any other type updates wifiConnected.
     */
    @Override
    public void handleNotification(String identifier, Object from, Object payload) {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        TagLogger.debug("RP-CloudDevice", "handleNotification  ++");

        if (identifier.equals("transfer.state.change")) {
            Transfer transfer = (Transfer) payload;

            int state = transfer.getState();

            TagLogger.debug("RP-CloudDevice", "handleNotification  transferState : " + state);

            List<PendingTransfer> complete = null;

            if (state == 4 || state == 5) {
                synchronized (pendingTransfers) {
                    complete = new ArrayList<PendingTransfer>();
                    for (PendingTransfer pt : pendingTransfers) {
                        String mediaItemId = transfer.getMediaItem().getGlobalPersistentID();
                        String ptId = pt.item.getGlobalPersistentID();

                        // Matched by identity of the source device and by equal global persistent
                        // IDs. Every match is removed, so one upload can release several pending
                        // shares of the same item.
                        if ((transfer.getSourceDevice() == pt.device) && mediaItemId.equals(ptId)) {
                            complete.add(pt);
                        }
                    }
                    pendingTransfers.removeAll(complete);
                }
            }

            if (complete != null) {
                if (state == 4) {
                    for (PendingTransfer pt : complete) {
                        TagLogger.debug("RP-CloudDevice", "transfer handleNotification  match found");
                        // The asset ID comes from the transfer's media_id extra and falls back to
                        // id. When neither is present, the pending share is dropped without
                        // calling its callback.
                        String assetId = transfer.getExtras() == null ? null : transfer.getExtras().optString("media_id", transfer.getExtras().optString("id", null));
                        if (assetId != null) {
                            TagLogger.debug("RP-CloudDevice", "transfer handleNotification  assetId != null");
                            shareByAssetId(assetId, pt.recipients, pt.note, pt.callback, pt.extras);
                        }
                    }
                } else if (state == 5) {
                    for (PendingTransfer pt : complete) {
                        pt.callback.onUploadResult(this, null, new DeviceException(7, "", "Item transfer canceled!"));
                    }
                }
            }
        } else if (identifier.equals("app.suspending")) {
            refreshOnResume();
        } else if (identifier.equals("app.resumed")) {
            refreshOnResume();
        } else if (identifier.equals("com.altarel.nm.didConnect")) {
            if (NetworkMonitor2.isAllowedType((NetworkInfo) from)) {
                setNetworkConnected(true);
            } else {
                setWifiConnected(true);
            }
        } else if (identifier.equals("com.altarel.nm.didDisconnect")) {
            if (NetworkMonitor2.isAllowedType((NetworkInfo) from)) {
                setNetworkConnected(false);
            } else {
                setWifiConnected(false);
            }
        }
        TagLogger.debug("RP-CloudDevice", "handleNotification  --");
    }

    /**
     * Renews the current user's token against the users URL with /v1 through the user manager.
     */
    private RenewTokenResponse renewToken() {

        return userManager != null && getType() == 8 ? userManager.renewToken(userManager.getCurrentUser(), httpClient,
                CloudEnvironment.getCurrent().getUsersUrl(), "/v1") : RenewTokenResponse.TOKEN_NOT_FOUND;

    }

    /**
     * Exchanges the current user's token on the users URL; it does nothing unless the user
     * manager, its current user and the main client all exist and the type is 8.
     */
    private void refreshToken() {
        if (userManager != null && userManager.getCurrentUser() != null && httpClient != null && getType() == 8) {
            CloudEnvironment environment = CloudEnvironment.getCurrent();
            httpClient.exchangeToken(this.userManager.getCurrentUser(), environment.getUsersUrl(), "/v1");
        }
    }

    /**
     * Full shutdown without a sign-out request. Observers are removed, the executor and scheduler
     * are stopped, any pending logout tasks get up to 300 ms, and the session state is cleared.
     */
    @Override
    public synchronized void close() throws IOException {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        unregisterListeners();

        stopRequestWorker();
        stopLoginTasks();
        closeMainHttpClient(false);
        resetState();

        if (scheduler != null) {
            scheduler.shutdownNow();
        }
    }

    /**
     * Starts from the superclass limit and leaves it unchanged on Wi-Fi. On 4G it caps the value
     * at 2300, so 3000 becomes 2300 and 0 or less becomes 2300. On any other or unknown network it
     * caps at 800, so 500 stays 500.
     */
    @Override
    public synchronized int getMaxBitrate() {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        int superRate = super.getMaxBitrate();

        Connectivity.NetworkTypeFamily family = Connectivity.getNetworkTypeFamily(getContext());

        if (family == null) {
            family = Connectivity.NetworkTypeFamily.Type_Unknown;
        }

        switch (family) {
            case Type_WiFi:
                break;
            case Type_4G:
                superRate = superRate > 0 ? Math.min(superRate, 2300) : 2300;
                break;
            default:
                superRate = superRate > 0 ? Math.min(superRate, 800) : 800;
                break;
        }
        return superRate;
    }

    /**
     * refreshToken runs before renewToken so the renewal works with the exchanged token. The
     * session is valid only when the renewal returns SUCCESS and CloudDeviceClient also reports
     * the user as valid.
     */
    public synchronized boolean isSessionValid() {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        boolean result = false;
        refreshToken();
        RenewTokenResponse renewResponse = renewToken();
        if (renewResponse == RenewTokenResponse.SUCCESS) {
            result = CloudDeviceClient.isUserValid();
        }
        return result;

    }

    /**
     * Returns a new server object on the users URL with /v1 on every call.
     */
    public ServerObject newRequestClient() {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        return new ServerObject(CloudEnvironment.getCurrent().getUsersUrl(), "/v1", getType());
    }

    /**
     * Same lookup as getPolicyToken, but done under the instance lock.
     */
    public synchronized String getLibraryItemId(final String senderId) {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        return this.clientRetriever != null ? this.clientRetriever.getTokenForSender(senderId) : null;
    }

    /**
     * Returns the retriever's initHeaders result, or null before initHttpClients has run or after
     * resetState.
     */
    public Set<String> getLibraryIds() {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        return this.clientRetriever != null ? this.clientRetriever.initHeaders() : null;
    }

    public static boolean isReconcileCompleted() {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        return AppConfig.getBoolean("First_Cloud_Reconcile_Completed", false);
    }

    /**
     * Runs synchronously on the caller's thread with a fresh client and forces every fetch. It
     * reads userCounters, so it should be called only after a login has run initMediaInfoStatus.
     */
    public void refreshAccountType() {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        TagLogger.debug("RP-UserInfo", "request refreshAccountType ");
        new UserInfoUpdater().updateAccountType(true);
    }

    /**
     * Runs on a new thread. The account type is refreshed only when the update leaves no last
     * error on the client.
     */
    public void updateUserInfo(final String email, final String firstName, final String lastName) {
        TagLogger.error("CLOUD_USED", Thread.currentThread().getStackTrace()[2].getMethodName());

        new UserInfoUpdater().updateEmailAndName(email, firstName, lastName, true);
    }

    /**
     * Logout request for the main client: it repoints the client at the users URL with /v1 before
     * calling logOut.
     */
    private class LogOutSteps implements Runnable {

        @Override
        public void run() {
            TagLogger.debug("RP-CloudDevice", "cloudLogOutSteps run ++");
            final CloudDeviceClient client = httpClient;
            if (client != null) {
                client.setServer(CloudEnvironment.getCurrent().getUsersUrl(), "/v1",
                    CloudDevice.this.getType());
                // short timeout for the logout request
                client.applyTimeouts(1000);

                client.logOut();
            }
            TagLogger.debug("RP-CloudDevice", "cloudLogOutSteps run --");
        }
    }

    /**
     * Clears the session of whatever main client is set when it runs; it is queued after
     * LogOutSteps on the same single thread.
     */
    private class ClientReleaser implements Runnable {

        @Override
        public void run() {
            final CloudDeviceClient client = httpClient;
            if (client != null) {
                client.clearSession();
            }
        }

    }

    /**
     * Refreshes user info, plans and consumables with its own users-URL client built at creation,
     * and keeps the user and plans dates in step with the counters, saving each new value to
     * AppConfig.
     */
    private class UserInfoUpdater {
        CloudDeviceClient client;

        public UserInfoUpdater() {
            client = new CloudDeviceClient(CloudEnvironment.getCurrent().getUsersUrl(), "/v1", CloudDevice.this.getType());
        }

        /**
         * On the first run (date 0), it stores the current user counter and returns false. After
         * that it returns true only when the counter moved past the saved date: saved 5 and
         * counter 7 gives true, saved 7 and counter 7 gives false. The same rule holds for plans.
         */
        private boolean shouldUpdateUser() {
            boolean update = false;

            if (lastUserUpdate == 0) {
                setUserDate(userCounters.getAsLong("user"));
            } else if (lastUserUpdate < userCounters.getAsLong("user")) {
                update = true;
            }

            return update;
        }

        private boolean shouldUpdatePlans() {
            boolean update = false;

            if (lastPlansUpdate == 0) {
                setPlansDate(userCounters.getAsLong("plans"));
            } else if (lastPlansUpdate < userCounters.getAsLong("plans")) {
                update = true;
            }

            return update;
        }

        private void setUserDate(long date) {
            lastUserUpdate = date;
            AppConfig.putLong(getIdentifier() + "_USER", lastUserUpdate);
        }

        private void setPlansDate(long date) {
            lastPlansUpdate = date;
            AppConfig.putLong(getIdentifier() + "_USER_PLANS", lastPlansUpdate);
        }

        /**
         * Fetches when forced or when either counter moved past its saved date. The user and plans
         * dates are saved only after a fetch returns 200. It returns true and posts a storage
         * change when the account type differs from the value read before the fetch; otherwise it
         * posts a user-info change and returns false. If nothing triggers a fetch, nothing is
         * posted.
         */
        private boolean updateAccountType(boolean force) {
            boolean changed = false;
            boolean updateUser = shouldUpdateUser();
            boolean updatePlans = shouldUpdatePlans();

            if (force || updateUser || updatePlans) {
                final User.AccountType oldUserType = CloudDeviceClient.getAccountType();
                TagLogger.debug("RP-UserInfo", "updateUserTypeIfChanged oldUserType " + oldUserType);
                client.fetchUserInfo("/v1");
                if (client.getStatusCode() == 200) {
                    setUserDate(userCounters.getAsLong("user"));
                }
                final User.AccountType newUserAccountType = CloudDeviceClient.getAccountType();

                TagLogger.debug("RP-UserInfo", "updateUserTypeIfChanged newUserAccountType " + newUserAccountType);

                client.fetchUserPlans("/v1");
                if (client.getStatusCode() == 200) {
                    setPlansDate(userCounters.getAsLong("plans"));
                }

                // A successful consumables fetch also stores the plans date.
                client.fetchConsumables("/v1");
                if (client.getStatusCode() == 200) {
                    setPlansDate(userCounters.getAsLong("plans"));
                }

                if (!oldUserType.equals(CloudDeviceClient.getAccountType())) {
                    NotificationCenter.getInstance().postNotification("cloud.storage.did.change", null, CloudDevice.this);
                    changed = true;
                } else {
                    NotificationCenter.getInstance().postNotification("cloud.user.info.did.change", null, CloudDevice.this);
                }
            }
            TagLogger.debug("RP-UserInfo", "updateUserTypeIfChanged -- " + changed);
            return changed;
        }

        private void updateEmailAndName(final String email, final String firstName, final String lastName, boolean asyncRequest) {
            TagLogger.debug("RP-UserInfo", "updateCurrentUserEmailAndName ++ email : " + email);

            if (asyncRequest) {
                final Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        refreshEmailAndName(email, firstName, lastName);
                    }
                });
                thread.setUncaughtExceptionHandler(IMPUtil.IGNORING_EXCEPTION_HANDLER);
                thread.start();
            } else {
                refreshEmailAndName(email, firstName, lastName);
            }
            TagLogger.debug("RP-UserInfo", "updateCurrentUserEmailAndName -- email : " + email);
        }

        /**
         * Sends the update through this updater's own client, then forces an account refresh when
         * the client records no error.
         */
        private void refreshEmailAndName(String email, String firstName, String lastName) {
            client.updateUserInfo(email, firstName, lastName, "/v1");
            if (client.getLastError() == null) {
                TagLogger.debug("RP-UserInfo", "updateCurrentUserEmailAndNameThenRefresh updating user type");
                updateAccountType(true);
            }
        }
    }

    /**
     * Login work for one fetchDetails call, run on its own thread.
     */
    private class LoginRunnable implements Runnable {

        User user = null;
        String action = "dev.co.login";

        /**
         * user and action are kept only for type 8; any other type logs in with a null user and
         * dev.co.login, whatever was passed in.
         */
        public LoginRunnable(User user, String action) {
            if (CloudDevice.this.getType() == 8) {
                this.user = user;
                this.action = action == null ? "dev.co.login" : action;
            }
        }

        /**
         * Order matters. The network flags come first so isOnline is correct inside handleLogin,
         * and the clients must exist before handleLogin uses httpClient. initMediaInfoStatus must
         * run before UserInfoUpdater reads userCounters. startScheduler needs the main client that
         * a successful login leaves in place.
         */
        @Override
        public void run() {
            applyPreferences();

            initHttpClients();
            boolean loggedIn = handleLogin(user, action);

            performExternalUserAliasing();

            EventTracker.getInstance().identifyCurrentUser();

            if (loggedIn) {
                initMediaInfoStatus();

                new UserInfoUpdater().updateAccountType(true);

                registerListeners();

                startScheduler();

                // Runs only when the config asks for address-book matching and the first match has
                // not yet been recorded in AppConfig.
                if (ConfigManager2.getConfig().shouldMatchAddressBook() &&
                        !AppConfig.getBoolean("InitialAddressBookMatchingCompleted", false)) {
                    try {
                        final Runnable noTask10 = new Runnable() {
                            @Override
                            public void run() {
                                AddressBookMatcher.getInstance().matchRecentContacts(getContext(), false);
                            }
                        };

                        // A one-off executor delays the match by 10 seconds. Calling shutdown
                        // right after scheduling still lets that delayed task run, because a
                        // ScheduledThreadPoolExecutor runs already-delayed tasks after shutdown by
                        // default; its thread then ends.
                        final ScheduledExecutorService matchExecutor = Executors.newSingleThreadScheduledExecutor();
                        matchExecutor.schedule(noTask10, 10, TimeUnit.SECONDS);
                        matchExecutor.shutdown();
                    } catch (Exception e) {
                        TagLogger.warn("RP-CloudDevice", "Can't import contacts: ", e);
                    }
                }

            }
        }
    }

    /**
     * Every scheduler thread runs at minimum priority, and uncaught exceptions go to the handler
     * in IMPUtil instead of the default one.
     */
    class PriorityThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(@NonNull Runnable r) {
            final Thread thread = new Thread(r);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.setUncaughtExceptionHandler(IMPUtil.IGNORING_EXCEPTION_HANDLER);
            return thread;
        }
    }
}
