package com.altarel.IMP.ui.application;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.altarel.IMP.activity.gallery.GalleryViewController;
import com.altarel.IMP.analytics.AnalyticsTracker;
import com.altarel.IMP.chromecast.ChromeController;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.curation.SignatureCache;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.PlayerInvocationManager;
import com.altarel.IMP.device.cloud.AddressBookMatcher;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.sql.SQLitePersistentStoreDowngradeException;
import com.altarel.IMP.mediaserver.MediaServerManager;
import com.altarel.IMP.purchase.GooglePlayPurchaseFlow;
import com.altarel.IMP.realtimes.AssetCacheManager;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.analysis.MemoryEventCache;
import com.altarel.IMP.scanner.MediaScanner;
import com.altarel.IMP.shared.SharedResources;
import com.altarel.IMP.sms.SmsDeliveredReceiver;
import com.altarel.IMP.sms.SmsManagerSender;
import com.altarel.IMP.sms.SmsSentReceiver;
import com.altarel.IMP.transfermanager.TransferManager;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.action.TransferNotifier;
import com.altarel.IMP.ui.view.Popover;
import com.altarel.IMP.ui.view.mediatiles.MediaEntityTile;
import com.altarel.IMP.ui.viewcontroller.AccountManager2;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.DeviceHelper;
import com.altarel.IMP.ui.viewcontroller.PlaceholderImages;
import com.altarel.IMP.ui.viewcontroller.VolumeDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.realtimes.sdksupport.SdkConstants;
import com.altarel.realtimes.sdksupport.StoryProxy;
import com.altarel.util.AppEnvironment;
import com.altarel.util.IMPUtil;
import com.altarel.util.LocaleDateFormats;
import com.altarel.util.NetworkMonitor2;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.StorageLocator;
import com.altarel.util.TagLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;

/**
 * The single activity that opens the app-wide subsystems in onCreate and releases them in
 * onDestroy. It relays lifecycle, orientation and keyboard changes as NotificationCenter
 * notifications and reports at most one result to an SDK caller.
 */
public class Home extends AppCompatActivity implements ViewTreeObserver.OnGlobalLayoutListener, PermissionRequestManager.ActivityProvider, NotificationObserver {
    private CrashHandler crashHandler;
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    private Intent pendingIntent;
    private int orientation;
    /**
     * A Boolean so that null can mean "not yet measured".
     */
    private Boolean keyboardVisible;
    private Rect visibleFrame;
    private Runnable pendingAction;
    private Handler pendingHandler;
    private Handler uiHandler;
    private String launchSource;
    private String launchMedium;
    private View contentView;
    private boolean serviceModeExited;
    /**
     * Once true, setResultOnce drops any further result.
     */
    private boolean resultSent;
    private boolean spinnerDismissed;
    private boolean reinitRequested;
    /**
     * Tells onDestroy that onCreate left before opening any subsystem.
     */
    private boolean noStorageExit;
    private PermissionRequestManager permissionHandler;
    /**
     * Static, so shared by all instances; set in onResume and cleared in onPause.
     */
    private static boolean isForeground = false;
    /**
     * 500L * 1024L = 512,000 bytes of usable space on the data partition.
     */
    public static final long MINIMUM_FREE_STORAGE_REQUIREMENT = 500L * 1024L; // 500KB

    // Notifications posted by activity
    public static final String NOTIFICATION_SMS_ACTIVITY_WILL_START = "sms.activity.will.start";  //NON-NLS
    public static final String NOTIFICATION_SMS_ACTIVITY_DID_FINISH = "sms.activity.did_finish";  //NON-NLS
    public static final String NOTIFICATION_SMS_ACTIVITY_CANCELED = "sms.activity.canceled";    //NON-NLS

    public static final int SMS_ACTIVITY_FINISHED_REQUEST_CODE = 201;


    public static final String NOTIFICATION_MUSIC_PICKER_DID_FINISH = "actvitiy.music_picker.did_finish";

    public static final String NOTIFICATION_MUSIC_PICKER_CANCELED = "activity.music_picker.canceled";
    public static final String NOTIFICATION_ACTIVE_PAGE_DID_CHANGE = "activity.active_page_did_change";

    // Notifications for SMS messages that were delivered or sent
    public static final String NOTIFICATION_SMS_MESSAGE_WAS_DELIVERED = "activity.sms_api.message_delivered";
    public static final String NOTIFICATION_SMS_MESSAGE_WAS_SENT = "activity.sms_api.message_sent";

    /**
     * An SmsSentReceiver held as deliveryReceiver and an SmsDeliveredReceiver as statusReceiver;
     * the filters in registerSmsReceivers set what each receives. Both are final and never null.
     */
    private final SmsSentReceiver deliveryReceiver = new SmsSentReceiver();
    private final SmsDeliveredReceiver statusReceiver = new SmsDeliveredReceiver();


    @SuppressWarnings("MethodWithMoreThanThreeNegations")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set first because every later step reaches the app through AppContext.
        AppContext.getInstance().setApplication(getApplication());
        TagLogger.setEnabled(true);
        TagLogger.debug("RP-Application", "onCreate: " + this);    //NON-NLS
        TagLogger.debug("RP-Application", "Model: " + Build.MODEL + ", Manufacturer: " + Build.MANUFACTURER + ", Display: " + Build.DISPLAY + ", Version: " + Build.VERSION.RELEASE); //NON-NLS

        // Create crash handler in order to handle out-of-memory errors
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        crashHandler = new CrashHandler();
        crashHandler.setDelegate(defaultExceptionHandler);
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        // Restore override settings
        IMPUtil.restoreOverrideSettings();

        // Always use the music stream when adjusting volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        permissionHandler = new PermissionRequestManager(this);

        // Acquire reference to notification center to force creation
        NotificationCenter.acquire();

        // Assign so that it can be referenced
        AppContext.getInstance().setActivity(this);
        AppContext.getInstance().setPermissionManager(permissionHandler);

        // Passes null rather than savedInstanceState, so the framework restores no saved fragment
        // or view state. savedInstanceState is still used below, but only to decide whether the
        // splash layout is set.
        super.onCreate(null);

        // Launch intent
        Intent intent = getIntent();
        // Let the invocation manager inspect the launch intent
        PlayerInvocationManager.getInstance().handleIncomingIntent(intent, this);
        // The storage check comes before any database is opened, and all setup lives in the else
        // branch. On this exit nothing is opened, and noStorageExit tells onDestroy to skip the
        // release sequence.
        if (Environment.getDataDirectory().getUsableSpace() < MINIMUM_FREE_STORAGE_REQUIREMENT) {
            Toast.makeText(this, R.string.no_free_storage_toast, Toast.LENGTH_LONG).show();
            noStorageExit = true;
            AppContext.getInstance().closeActivity();
        } else {
            visibleFrame = new Rect();

            // Let tablet devices follow the user's orientation preference
            if (DeviceClassifier.getInstance().isTablet()) {
                //noinspection ResourceType
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }

            // Set base orientation (one and only time)
            Resources res = getResources();
            Configuration config = res.getConfiguration();

            // The baseline that onConfigurationChanged compares against.
            orientation = config.orientation;

            LocaleDateFormats.getInstance().initFormats(config.locale);

            // Initialize static resources
            MediaEntityTile.loadResources(res, res.getDisplayMetrics());

            // Set the default content view if instance is null
            if (savedInstanceState == null) {
                // Only a fresh launch gets the splash layout.
                setContentView(R.layout.sdk_splashscreen);
            }



            // Initialize physical and virtual device layers
            ActionManager.initialize(this);
            AccountManager2.refreshCloudDevice();
            GooglePlayPurchaseFlow.getInstance().setActivity(this);

            // initialize the event tracker
            EventTracker.acquire(this);

            // initialize the toast notifier after we set the activity
            ToastNotifier.getInstance();

            // Open the media library
            try {
                MediaLibrary.open(this);
            }
            catch(SQLitePersistentStoreDowngradeException e) {
                AlertDialogController.showSingleButtonAlertRes(R.string.db_open_downgrade_error_title, R.string.db_open_downgrade_error_message,
                        R.string.ok, new ViewController.PresentationCompletionHandler() {
                            @Override
                            public void viewControllerDidFinishPresentation(ViewController vc, int result) {
                                finish();

                            }
                        });
                // On a downgrade error this return skips the camera roll folders, the network
                // monitor, the scanner, the device manager and startupTasks. noStorageExit stays
                // false, so onDestroy still runs the full release sequence.
                return;
            }

            // lets make sure any folders we create for Camera Roll is done here.
            createCameraRollDirectories();
            // start network monitor as early as possible.
            NetworkMonitor2.acquire(this);
            // load media as early as possible.
            MediaScanner.acquire(this);
            DeviceManager.init(this);

            startupTasks(savedInstanceState);

        }
    }

    private void startupTasks(Bundle savedInstanceState) {
        ImageManager.init(this);

        // Clear image cache
        ImageManager.getInstance().clearMemoryCache();

        // Open the transfer database
        TransferManager.open(this);

        // The media server starts only when a cloud user is logged in and network sharing is on.
        if (DeviceHelper.isCloudUserLoggedIn() && MediaServerManager.readNetworkSharingSetting()) {
            MediaServerManager.getInstance().start();
        }

        // Flush pending event tracking
        flushEventTracking();

        // Initialize the configurator and set curation location to cache folder
        File directory = ConfigManager2.getConfig().getCurationCacheDirectory(this, true);

        // With no directory the signature cache directories are not set, but the version check
        // below still runs.
        if (directory != null) {
            SignatureCache.getInstance().initDirectories(directory);
        }

        SignatureCache signatureCache = SignatureCache.getInstance();
        int cacheSigVersion = signatureCache.getCacheVersion();

        // 8 is the current signature algorithm version. Any older stored version purges both the
        // signatures and the media flags derived from them. The literal here and in
        // setCacheVersion below must change together.
        if (cacheSigVersion < 8) {
            TagLogger.info("RP-PhotoCuration", "Purging cache because of changed algorithm version");

            SignatureCache.getInstance().clear();
            // purge media flags computed for the previous signature cache version
            AccountManager2.purgeMediaFlags();
        }

        // Written on every start after any purge, so the next launch skips the purge.
        SignatureCache.getInstance().setCacheVersion(8);

        // Open the asset cache
        AssetCacheManager.acquire(this);

        // Activate device manager
        DeviceManager.getInstance().setActive(true);

        // Start observing sign-in
        NotificationCenter.getInstance().addObserver(this, "cloud.user.did.sign.in");

        // Scan/Get available cloud and local media.
        GalleryScanController.getInstance().onCreateActivity();

        // Scan for existing (previously queued) assets
        TransferManager.getInstance().init();

        // Posted after the subsystems open and before initUi.
        NotificationCenter.getInstance().postNotification("app.started", null, this);

        initMediaSync();

        Intent intent = getIntent();
        String action = intent.getAction();
        Uri uri = extractDataUri(intent);

        // Check if external invocation and exit if so
        if (Intent.ACTION_VIEW.equals(action) && uri != null && "file".equals(uri.getScheme())) {    //NON-NLS
            // When the presentation finishes, the callback backs out of the activity.
            handleIntent(intent, new ViewController.PresentationCompletionHandler() {
                @Override
                public void viewControllerDidFinishPresentation(ViewController vc, int result) {
                    onBackPressed();
                }
            });
        }

        // now lets call our method to initialize UI components
        initUi();
        if (RPC_START_PLAYER_CONTROLS_ACTION.equals(intent.getAction())) {
            //Start flow that will validate we are well connected and will start playback on device.
            ChromeController.getInstance().playOnDevice();
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (permissionHandler != null) {
            permissionHandler.onPermissionsResult(requestCode, permissions,
                    grantResults);
        }
    }

    /**
     * True if any of S_PERMISSIONS is missing. An empty S_PERMISSIONS gives false.
     */
    private boolean hasPendingPermissions() {
        boolean hasMissingPermission = false;
        ArrayList<String> requiredPermissions = new ArrayList<>();
        for (String perm : MinimumPermissionsValidationActivity.S_PERMISSIONS) {
            if (permissionHandler.isPermissionMissing(perm)) {
                requiredPermissions.add(perm);
            }
        }
        if (!requiredPermissions.isEmpty()) {
            hasMissingPermission = true;
        }
        return hasMissingPermission;
    }
    /**
     * Initializes the media sync analytics component.
     */
    private void initMediaSync() {

        AnalyticsTracker.getInstance().startSession(this);

        // Debuggable enables tracking and a non-debuggable debug build disables it. Otherwise
        // tracking is left as it stands.
        if (IMPUtil.isDebuggable()) {
            AnalyticsTracker.getInstance().enableTracking();
        } else if (AppEnvironment.debugBuild) {
            // for debug builds, ensure that analytics is turned OFF
            AnalyticsTracker.getInstance().disableTracking();
        }
    }

    /**
     * Only identifies the current user with the event tracker.
     */
    private void flushEventTracking() {
        EventTracker.getInstance().identifyCurrentUser();
    }

    @Override
    public void onTrimMemory(int level) {
        TagLogger.error("RP-Application", "Low on memory level: " + level);
        MediaLibrary medialib = MediaLibrary.getInstance();
        // The library is unopened after the low-storage exit, hence the null check; the trim level
        // is passed through.
        if(medialib != null) {
            medialib.clearCache(level);
        }
        super.onTrimMemory(level);
    }
    private void initUi() {
        TagLogger.debug("RP-Application", "onCreate - initUI");
        // onCreate runs on the UI thread, so runOnUiThread runs this at once rather than queueing
        // it.
        if(ConfigManager2.getConfig().isChromecastEnabled()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ChromeController.getInstance();
                }
            });
        }

        // Posted so it runs after onCreate returns. It is skipped after a restartUi, so the launch
        // intent is handled only on the first pass.
        if (!reinitRequested) {
            (new Handler()).post(new Runnable() {
                @Override
                public void run() {
                    handleIntent(getIntent(), null);
                }
            });
        }
        TagLogger.debug("RP-Application", "onCreate - initUI done");
    }

    public int getOrientation() {
        return orientation;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        TagLogger.debug("RP-Application", "onConfigurationChanged(" + newConfig + ")");    //NON-NLS

        // Post change notification if the orientation changed
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;

            NotificationCenter.getInstance().postNotification("app.screen_orientation_changed", newConfig, AppContext.getInstance());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        //noinspection HardCodedStringLiteral,NonConstantStringShouldBeStringBuffer,ConstantStringIntern
        TagLogger.debug("RP-Application", "onSaveInstanceState(" + outState + ")");   //NON-NLS

        // Records whether this save is part of a configuration change.
        outState.putBoolean("configchange", getChangingConfigurations() != 0);  //NON-NLS

        // Forward to default implementation
        super.onSaveInstanceState(outState);
    }

    private static final String RPC_START_PLAYER_CONTROLS_ACTION = "RPC_START_PLAYER_CONTROLS_ACTION"; //NON-NLS

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        TagLogger.debug("RP-Application", "onNewIntent(" + intent + ")");   //NON-NLS
        // If FLAG_ACTIVITY_BROUGHT_TO_FRONT is set and we are in SDK service mode we need to terminate if we are notified via onNewIntent().
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0 && ConfigManager2.getConfig().shouldReturnResultOnNewIntent()) {
            TagLogger.error("RP-Application", "onNewIntent exiting serviceMode!");
            serviceModeExited = true;
            finishServiceMode(0, false);
        }

        String action = intent.getAction();

        // ACTION_PICK is handled at once. Any other action is kept in pendingIntent, replacing an
        // earlier one, and handled by whichever of onRestart or onResume runs first. The other
        // then finds it null.
        if (RPC_START_PLAYER_CONTROLS_ACTION.equals(action)) {
            //Start flow that will validate we are well connected and will start playback on device.
            ChromeController.getInstance().playOnDevice();
        } else if (Intent.ACTION_PICK.equals(action)) {
            handleRealTimesIntent(intent);
        } else {
            // This intent is processed later, once the activity is restarted or resumed.
            pendingIntent = intent;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        TagLogger.debug("RP-Application", "onStart");   //NON-NLS



        AnalyticsTracker.getInstance().trackOpen();
        // Hook up Google Play services
        final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND"); //NON-NLS
        intent.setPackage("com.android.vending"); //NON-NLS

        // Open connection to Google play in background
        bindService(intent, GooglePlayPurchaseFlow.getInstance(), Context.BIND_AUTO_CREATE);
        // Registered in onStart and unregistered in onStop; the calls must stay paired.
        // Unregistering a receiver that is not registered throws IllegalArgumentException.
        registerSmsReceivers();
        NotificationCenter.getInstance().postNotification("app.resumed", null, AppContext.getInstance());
    }

    @Override
    public void onStop() {
        TagLogger.debug("RP-Application", "onStop");   //NON-NLS

        NotificationCenter.getInstance().postNotification("app.suspending", null, AppContext.getInstance());
        MediaServerManager mediaServerManager = MediaServerManager.peekInstance();

        // Short-circuits, so ChromeController is touched only when Chromecast is enabled. While
        // casting, the media server keeps running.
        boolean isCasting = ConfigManager2.getConfig().isChromecastEnabled() && ChromeController.getInstance().hasActiveDevice();
        // Do not suspend server while casting.
        if (mediaServerManager != null && (!isCasting)) {
            mediaServerManager.suspend();
        }

        EventTracker.getInstance().saveEvents();

        if(!GooglePlayPurchaseFlow.getInstance().isServiceUnavailable()) {
            unbindService(GooglePlayPurchaseFlow.getInstance());
        }

        GalleryScanController.getInstance().onStopActivity();

        unregisterSmsReceivers();

        super.onStop();
    }

    @Override
    public void onRestart() {
        TagLogger.debug("RP-Application", "onRestart");   //NON-NLS

        super.onRestart();
        MediaServerManager mediaServerManager = MediaServerManager.peekInstance();
        if (mediaServerManager != null) {
            mediaServerManager.restart();
        }

        if (pendingIntent != null) {
            Intent intent = pendingIntent;
            pendingIntent = null;

            handleIntent(intent, null);
        }

        // Runs on every restart, whether or not an intent was pending.
        MediaScanner.getInstance().noteRecordingStopped();

        GalleryScanController.getInstance().onRestartActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the permission check, so it is true even while the activity closes for
        // missing permissions.
        isForeground = true;
        TagLogger.debug("RP-Application", "onResume");   //NON-NLS
        // Missing permissions: report to the caller and close
        if (hasPendingPermissions()) {
            // Reuses the launch intent, so extra "resultCode" = 9 is written into getIntent()
            // itself. setResultOnce keeps any earlier result.
            Intent resultIntent = getIntent() != null ? getIntent() : new Intent();
            resultIntent.putExtra("resultCode", 9);
            setResultOnce(RESULT_CANCELED, resultIntent);
            AppContext.getInstance().closeActivity();
        } else {

            MediaServerManager mediaServerManager = MediaServerManager.peekInstance();
            if (mediaServerManager != null) {
                mediaServerManager.restart();
            }

            if (ConfigManager2.getConfig().isChromecastEnabled()) {
                ChromeController.getInstance().restart();
            }
            try {
                if (ConfigManager2.getConfig().shouldRegisterContactManagerObserver()) {
                    AddressBookMatcher.registerAddressBookObserver(this);
                }
            } catch (Exception ex) {
                // Guard the app so that a failing observer registration does not crash it
                TagLogger.error("RP-Application", "onResume FB - Ads: " + ex.getMessage());
            }

            if (pendingIntent != null) {
                Intent intent = pendingIntent;
                pendingIntent = null;

                handleIntent(intent, null);
            }

            if (serviceModeExited) {
                // Exit action sheet if in service mode
                serviceModeExited = false;
                GalleryViewController.endPresentation();
            }

            // Send App Launch Event as the last activity operation
            onEnterGalleryCheck();
        }
    }


    /**
     * Posted to run after onResume. Missing source and medium default to "App_Icon" and "Other",
     * and both reset after every run, so a set value applies to one launch event only.
     */
    private void onEnterGalleryCheck() {
        (new Handler()).post(new Runnable() {
            @Override
            public void run() {
                // Track app launch event
                if (!AppContext.getInstance().isUnavailable()) {
                    if (launchSource == null) {
                        launchSource = "App_Icon";   //NON-NLS
                    }

                    if (launchMedium == null) {
                        launchMedium = "Other";   //NON-NLS
                    }
                    //Send a more detailed Application launch event
                    EventTracker.getInstance().trackAppLaunch(launchSource, launchMedium);
                }

                // done with this launch - reset to null
                launchSource = null;
                launchMedium = null;

            }


        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
        TagLogger.debug("RP-Application", "onPause: " + this);   //NON-NLS

    }

    @Override
    public void onDestroy() {
        TagLogger.debug("RP-Application", "onDestroy: " + this);  //NON-NLS

        // Call base class implementation
        super.onDestroy();
        AddressBookMatcher.unregisterAddressBookObserver(this);
        if (pendingHandler != null) {
            pendingHandler.removeCallbacksAndMessages(null);
            pendingHandler = null;
        }

        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }

        // Requested permissions are saved before the manager is dropped.
        if (permissionHandler != null) {
            permissionHandler.saveRequestedPermissions();
            permissionHandler = null;
        }

        // Post app terminating
        NotificationCenter.getInstance().postNotification("app.terminating", null, AppContext.getInstance());


        //Destroy chrome cast
        boolean isCastingActive = ConfigManager2.getConfig().isChromecastEnabled() && ChromeController.getInstance().hasActiveDevice();
        // While casting, the Chromecast instance and the media server outlive the activity.
        if (!isCastingActive) {
            //Unless we are casting we should destroy the chromecast instance.
            ChromeController.destroyInstance(true);
        }
        // Local server teardown unless casting is active.
        MediaServerManager mediaServerManager = MediaServerManager.peekInstance();
        if (mediaServerManager != null) {
            if (!isCastingActive) {
                mediaServerManager.resume();
            }
        }


        // Only the low-storage exit skips these releases; the flag is cleared for the next
        // instance.
        if (noStorageExit) {
            noStorageExit = false;
        } else {

            GalleryScanController.destroyInstance();

            // Close the cache database
            AssetCacheManager.release();
            // Close the transfer database
            TransferManager.release();

            // Release TransferNotifier
            TransferNotifier.releaseInstance();

            // Stop recurring scan of folders
            MediaScanner.release();

            // Deactivate device manager
            DeviceManager.release();

            // Release network monitor
            NetworkMonitor2.release();

            // Close the media library
            MediaLibrary.close2();

            // Release the image manager
            ImageManager.release();

            ToastNotifier.releaseInstance();

            EventTracker.release();
            // Release shared resources
            SharedResources.release();


        }

        // These run on every destroy path, including the low-storage exit.
        Theme.clearStaticCaches();
        ConfigManager2.reset();

        AccountManager2.cloudSyncInProgress = false;

        // Stop observing sign-in
        NotificationCenter.getInstance().removeObserver(this, "cloud.user.did.sign.in");

        // release the notification center reference
        NotificationCenter.release();

        // clear out the current app context activity
        TagLogger.debug("RP-Application", "onDestroy: " + this + " (done)"); //NON-NLS
        // The casts pick the overload for a null argument.
        AppContext.getInstance().setActivity((FragmentActivity)null);
        AppContext.getInstance().setPermissionManager((PermissionRequestManager) null);

        // Release placeholder images
        PlaceholderImages.releaseImages();

        // If nothing set a result earlier, the caller gets RESULT_CANCELED with no data.
        if (!resultSent) {
            // Setting a Result code for the destruction of the activity
            setResultOnce(Activity.RESULT_CANCELED, null);
        }
        MemoryEventCache.clearInstance();
        PlayerInvocationManager.reset();
        LocaleDateFormats.reset();
        // clear the static strong reference
        AnalyticsTracker.clearInstance();

        TagLogger.setEnabled(false);

        Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);

        // clear out our own reference
        crashHandler.setDelegate(null);
        crashHandler = null;

        contentView = null;
    }

    @Override
    public void onGlobalLayout() {
        // Detect keyboard visibility from the visible display frame
        View rootView = getWindow().getDecorView();

        // Measured only while the window is visible.
        if (rootView.getWindowVisibility() == View.VISIBLE) {
            rootView.getWindowVisibleDisplayFrame(visibleFrame);

            int screenHeight = rootView.getRootView().getHeight();
            // Example: root height 1920 and visible frame 0..1000 give 1920 - 1000 = 920. That
            // exceeds 1920 / 4 = 480, so the keyboard counts as visible.
            int heightDiff = screenHeight - (visibleFrame.bottom - visibleFrame.top);

            boolean visible = (heightDiff > screenHeight / 4);

            // Null means not yet measured, so the first visible layout always posts, and later
            // passes post only on a change.
            if (keyboardVisible == null || (keyboardVisible != visible)) {
                keyboardVisible = visible;

                // Post notification indicating that the keyboard's visibility changed
                NotificationCenter.getInstance().postNotification("app.keyboard_visibility_changed", keyboardVisible, AppContext.getInstance());
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflated with a null parent, so the root's XML layout params are dropped and replaced by
        // the MATCH_PARENT params below.
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Set the content
        if (contentView != view) {
            if (contentView != null) {
                // Remove listener
                contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

            // Set the new content view
            super.setContentView(view, params);

            contentView = view;

            if (contentView != null) {
                // Set a global layout listener in order to track changes to the keyboard in the content view
                contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes: 201 for SMS, 1001 for purchase, 1 for the music picker. Other codes get
        // only the base handling.
        if (requestCode == SMS_ACTIVITY_FINISHED_REQUEST_CODE) {
            handleSmsResult(resultCode, data);
        } else if (requestCode == 1001) {
            GooglePlayPurchaseFlow.getInstance().onPurchaseResult(resultCode, data);
        } else if (requestCode == 1) {
            handleMusicPickerResult(resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;

        // With casting available the volume keys return true without calling super, so steps go to
        // VolumeDialogController instead of the system stream.
        if (ChromeController.isCastAvailable()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    VolumeDialogController.decreaseVolume();
                    break;

                case KeyEvent.KEYCODE_VOLUME_UP:
                    VolumeDialogController.increaseVolume();
                    break;

                default:
                    handled = super.onKeyDown(keyCode, event);
                    break;
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = super.onKeyUp(keyCode, event);

        return handled;
    }

    // Handles results from SMS Manager Activity
    private void handleSmsResult(int resultCode, Intent intent) {
        // Result codes other than OK and CANCELED post nothing.
        if (resultCode == RESULT_OK) {
            NotificationCenter.getInstance().postNotification(Home.NOTIFICATION_SMS_ACTIVITY_DID_FINISH, intent, this);
        } else if (resultCode == RESULT_CANCELED) {
            NotificationCenter.getInstance().postNotification(Home.NOTIFICATION_SMS_ACTIVITY_CANCELED, intent, this);
        }
    }

    // Handles results from Music Picker Activity
    private void handleMusicPickerResult(int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            NotificationCenter.getInstance().postNotification(Home.NOTIFICATION_MUSIC_PICKER_DID_FINISH, intent, this);
        } else if (resultCode == RESULT_CANCELED) {
            NotificationCenter.getInstance().postNotification(Home.NOTIFICATION_MUSIC_PICKER_CANCELED, intent, this);
        }
    }

    @Override
    public void handleNotification(String name, Object sender, Object info) {
        if (name == "cloud.user.did.sign.in") {
            // Sign-in drops any deferred intent and runs pendingAction once before clearing it.
            pendingIntent = null;

            if (ConfigManager2.getConfig().shouldRegisterContactManagerObserver()) {
                // Registration errors are swallowed here without logging.
                try {
                    AddressBookMatcher.registerAddressBookObserver(this);
                } catch(Exception e){
                    // Guard the app so that a failing observer registration does not crash it
                }
            }
            if (pendingAction != null) {
                AppContext.getInstance().runOnActivity(pendingAction);
                pendingAction = null;
            }
        }
    }

    // Returns URI that may exist as the data value of intent or as an extra parameter (Android
    // may pass the uri in either location)
    private Uri extractDataUri(Intent intent) {
        // getData wins. EXTRA_STREAM is used only when data is null, and only if it is a Uri. May
        // return null.
        Uri uri = intent.getData();

        if (uri == null) {
            Parcelable streamUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

            if (streamUri instanceof Uri) {
                uri = (Uri)streamUri;
            }
        }

        return uri;
    }

    /**
     * Handles the specified intent.
     *
     * @param intent {@link Intent} to be handled.
     */
    private void handleIntent(Intent intent, ViewController.PresentationCompletionHandler cb) {
        // Check if the activity was launched from history
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            // Remove the flag and treat the intent like a plain startup invocation
            intent.setFlags(getIntent().getFlags() & (~Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
            // Only the launch intent's flags are checked, not the flags of the intent passed in.
            // The passed intent is rewritten with the launch flags minus the history bit, action
            // MAIN, no extras and no data. With no data, handleRealTimesIntent then sends code 2
            // and closes.
            intent.setAction(Intent.ACTION_MAIN);

            // Clear the intent data and extras
            clearIntent(intent);
        }

        handleRealTimesIntent(intent);
    }

    /**
     * A null intent is left alone. The action becomes an empty string, not null.
     */
    private void clearIntent(Intent intent) {
        // Remove the action, extra data and data Uri
        if (intent != null) {
            intent.setAction("");
            intent.replaceExtras(new Bundle());
            intent.setData(null);
        }
    }

    /*
    Process sdk intent
     */
    private void handleRealTimesIntent(Intent intent) {
        Uri data = intent.getData();
        if (data == null || !data.getScheme().equals("realtimes") || (!data.getSchemeSpecificPart().equals("//play/from_sdk"))) {
            sendResultToCallerAndFinish(2, null);
            return;
        }
        String sdkVersion = intent.getStringExtra("SDK_VERSION");
        if (SdkConstants.emptyStrings.contains(sdkVersion)) {
            sendResultToCallerAndFinish(3, null);
        }
        else
            playFromSdk(intent);
    }

    /**
     * The first code and data win; later calls are dropped.
     */
    private void setResultOnce(int code, Intent data) {
        if (!resultSent) {
            setResult(code, data);
            resultSent = true;
        }
    }

    /**
     * The code goes straight to setResult, so custom values such as 2 and 3 reach the caller
     * beside RESULT_OK and RESULT_CANCELED.
     */
    public void sendResultToCallerAndFinish(int code, Intent data) {
        setResultOnce(code, data);
        AppContext.getInstance().closeActivity();
    }

    /*
    This is the intent received when SDK wants to launch realtimes.
     */
    private void playFromSdk(Intent intent) {

        // A non-null result means service mode. shouldTerminateOnSdkError chooses between closing
        // and restarting the UI.
        Integer resultCode = PlayerInvocationManager.getInstance().handleIncomingIntent(intent, this);
        if (resultCode == null && intent.getSerializableExtra("Story") == null) {
            resultCode = PlayerInvocationManager.RESULT_NO_STORY;
        }
        if(resultCode != null) { //We are in service mode
            if (ConfigManager2.getConfig().shouldTerminateOnSdkError()) {
                finishServiceMode(resultCode, true);
            } else {
                finishServiceMode(resultCode, false);
            }
        } else {
            // The "Story" extra must be a StoryProxy; another Serializable type throws
            // ClassCastException here.
            final StoryProxy proxy = (StoryProxy)intent.getSerializableExtra("Story");
            final RealTimesGroup group = RealTimesGroup.fromStoryProxy(proxy);
            final AppConfig appConfig = ConfigManager2.getConfig();

            // Result 0 means the user dismissed the spinner. The runIfPresent task then closes the
            // activity instead of showing the group's actions.
            if(appConfig.shouldShowPreparationSpinner() ) {
                GalleryViewController.showPreparationSpinnerForTargetGroup(group, new ViewController.PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(ViewController vc, int result) {
                        //Spinner was dismissed by the user.
                        if(result == 0) {
                            spinnerDismissed = true;
                        }
                    }
                }, this);
            }
            appConfig.runIfPresent(new Runnable() {
                @Override
                public void run() {
                    if(spinnerDismissed) {
                        AppContext.getInstance().closeActivity();
                    } else {
                        appConfig.showActionsForGroup(group, Home.this);
                    }
                }
            });


        }
    }


    /**
     * Active dialogs are dismissed first. reinitRequested stops initUi from handling the launch
     * intent again.
     */
    private void restartUi() {

        ViewController.dismissActiveDialogs();
        reinitRequested = true;
        initUi();
    }

    //Broadcasts the end of the external invocation with the given result code.
    private void finishServiceMode(int resultCode, boolean shouldFinish) {
        // sendBroadcastSync runs the local receivers before returning, so they see the result
        // before the config reload and the close or restart.
        Intent broadcast = new Intent("com.altarel.RealPlayerCloud.EXT_INVOCATION_END");

        broadcast.putExtra("resultCode", resultCode);
        setResultOnce(resultCode, null);
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(broadcast);
        ConfigManager2.reload();
        if (shouldFinish) {
            AppContext.getInstance().closeActivity();
        } else {
            restartUi();
        }
    }

    /**
     * Searches the activity, then the active dialog's content. Popover containers are searched
     * only when such content exists but lacks the id. The first match wins; returns null if none.
     */
    public View findView(int id) {
        View view = this.findViewById(id);

        if (view == null) {
            boolean checkPopups = false;

            ViewController activeDialog = ViewController.getActiveDialog();

            if (activeDialog != null) {
                View activeDialogContents = activeDialog.getContentView();

                if (activeDialogContents != null) {
                    view = activeDialogContents.findViewById(id);

                    if (view == null) {
                        checkPopups = true;
                    }
                }
            }

            if (checkPopups) {
                for (ViewGroup container: Popover.getAttachedContainers()) {
                    view = container.findViewById(id);

                    if (view != null) {
                        break;
                    }
                }
            }
        }

        return view;
    }

    public static boolean isInForeground() {
        return isForeground;
    }

    /**
     * mkdirs covers DCIM, then mkdir creates each folder from getFolderNames(6). Results are
     * ignored, so existing folders are left as they are. Only getCanonicalPath throws the
     * IOException caught below.
     */
    private void createCameraRollDirectories() {
        // lets create the directory for us.  If this call fails, the app may not access external directory.
        try {
            File dcimDir = Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_DCIM);
            TagLogger.debug("RP-Application", "DCIM = " + dcimDir.getCanonicalPath());    //NON-NLS
            dcimDir.mkdirs();
            // Let us create all folders for Photos and Videos
            for(String folderName : StorageLocator.getInstance().getFolderNames(6)) {
                File folderDir = new File(dcimDir, folderName);
                folderDir.mkdir();
            }

        } catch (IOException e) {
            TagLogger.error("RP-Application", "error creating camera roll directory", e);
        }
    }

    @Override
    public Activity getTargetActivity() {
        return this;
    }

    private void registerSmsReceivers() {
        // ---when the SMS has been sent---

        registerReceiver(deliveryReceiver, SmsManagerSender.sendIntentFilter());
        // ---when the SMS has been delivered---
        registerReceiver(statusReceiver, SmsManagerSender.deliveredFilterFactory());
    }

    private void unregisterSmsReceivers() {
        if(deliveryReceiver != null) unregisterReceiver(deliveryReceiver);
        if(statusReceiver !=  null)  unregisterReceiver(statusReceiver);
    }

    /**
     * ConcurrentModificationException is logged and not forwarded, so the default handler never
     * runs for it. OutOfMemoryError in debuggable builds dumps the heap and is then forwarded. The
     * match is on the exact class, so subclasses go straight to the delegate.
     */
    private static class CrashHandler implements Thread.UncaughtExceptionHandler {
        private Thread.UncaughtExceptionHandler delegate;

        public void setDelegate(Thread.UncaughtExceptionHandler delegate) {
            this.delegate = delegate;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            if (ex instanceof ConcurrentModificationException) {
                // Log the exception and drop it instead of forwarding it to the delegate
                TagLogger.error("RP-ChromeCast", "ConcurrentModificationException has occurred", ex);
            } else if (IMPUtil.isDebuggable() && (ex.getClass().equals(OutOfMemoryError.class))) {
                // Dump failures are caught so the error is still forwarded to the delegate below.
                try {
                    TagLogger.error("RP-Application", "OutOfMemoryError has occurred: ", ex);  //NON-NLS
                    // Example: at 1700000000000 ms the dump goes to
                    // <Downloads>/RPCdump1700000000000.hprof.
                    String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/RPCdump" + System.currentTimeMillis() + ".hprof";   //NON-NLS
                    Debug.dumpHprofData(path);
                    TagLogger.error("RP-Application", "OutOfMemoryError created memory dump at: " + path);  //NON-NLS
                } catch (Exception e) {
                    TagLogger.error("RP-Application", "OutOfMemoryError memory dump creation failed: " + e);  //NON-NLS
                    e.printStackTrace();
                }

                // Forward to the delegate
                delegate.uncaughtException(thread, ex);
            } else {
                // Forward to the delegate
                delegate.uncaughtException(thread, ex);
            }
        }
    }


}
