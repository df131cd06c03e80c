/*
 * Runs when the app process starts: it sets up logging, crash reporting, broadcast receivers and
 * background threads. It also migrates stored preferences and tokens after an upgrade, and
 * publishes device-wide settings through the config manager. After start-up it is the app's
 * central listener for sync, backup, authentication, storage and error events, and turns them into
 * system notifications, account resets and pause or resume requests on the transfer queues. Its
 * methods share the injected managers, the lazily built session manager, the file log writer and
 * the static icon map. onCreate must finish before other methods run, because they all read its
 * injected fields and registrations.
 */
package com.bridato.syncdrive.android.ui.application;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v7.app.AppCompatDelegate;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.android.debug.hv.ViewServer;
import com.facebook.stetho.Stetho;
import com.torsavio.android.dsp.SimpleDb.SharedPreferenceDocumentStore;
import com.torsavio.android.dsp.session.SessionManager;
import com.torsavio.android.dsp.session.SessionManagerImpl;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.appenrich.param.SharedPreferencesBasedParamsStoreImpl;
import com.bridato.syncdrive.android.model.application.DefaultRepositoryManager;
import com.bridato.syncdrive.android.model.application.ErrorListener;
import com.bridato.syncdrive.android.model.application.HuxRetryHelper;
import com.bridato.syncdrive.android.model.application.InjectedParcelable;
import com.bridato.syncdrive.android.model.application.LcidChangeListener;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.application.SyncListener;
import com.bridato.syncdrive.android.model.application.TimeChange;
import com.bridato.syncdrive.android.model.application.TimeChangeReceiver;
import com.bridato.syncdrive.android.model.application.WifiConnectionStateListener;
import com.bridato.syncdrive.android.model.auth.AuthenticationListener;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.configuration.ConfigChangedType;
import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.configuration.DeviceProperties;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RepositoryManager;
import com.bridato.syncdrive.android.model.datalayer.api.exceptions.ApplicationUncaughtExceptionHandler;
import com.bridato.syncdrive.android.model.datalayer.snc.SncConfiguration;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.device.DeviceDetails;
import com.bridato.syncdrive.android.model.gui.description.GroupDescriptionItemManager;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker;
import com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner;
import com.bridato.syncdrive.android.model.gui.description.local.StoryDescriptionItemManager;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.manager.FileCacheManager;
import com.bridato.syncdrive.android.model.manager.ListCacheManager;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.model.nab.deviceEligibility.EligibilityCheckService;
import com.bridato.syncdrive.android.model.nab.deviceEligibility.EligibilityUtils;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.nab.utils.JsonStore;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.schedulers.IntentsBuilder;
import com.bridato.syncdrive.android.model.share.ShareStateManager;
import com.bridato.syncdrive.android.model.stories.dataStore.StoriesDataBase;
import com.bridato.syncdrive.android.model.stories.dataStore.StoryStore;
import com.bridato.syncdrive.android.model.stories.utils.StoryPreferences;
import com.bridato.syncdrive.android.model.thumbnails.LocalFileCache;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailRetryHash;
import com.bridato.syncdrive.android.model.timeline.DateHelper;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.HuxRetryAlarmReceiver;
import com.bridato.syncdrive.android.model.util.LogWriter;
import com.bridato.syncdrive.android.model.util.MessageLooperThread;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.PackageNameHelper;
import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;
import com.bridato.syncdrive.android.model.util.PlayNowHandler;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.ReflectionUtils;
import com.bridato.syncdrive.android.model.util.StorageUpgradeNotificationUtil;
import com.bridato.syncdrive.android.model.util.TimerManager;
import com.bridato.syncdrive.android.model.util.UnitValuePair;
import com.bridato.syncdrive.android.model.util.alarms.AlarmSchedulerUtil;
import com.bridato.syncdrive.android.model.util.cipher.TokenFormatMigrationFactory;
import com.bridato.syncdrive.android.model.util.listeners.BatteryState;
import com.bridato.syncdrive.android.model.util.listeners.ClearNotifsBroadcastReceiver;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.bridato.syncdrive.android.model.util.listeners.TelephonyState;
import com.bridato.syncdrive.android.model.util.marshmallow.IdleStateMonitor;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncState;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.bridato.syncdrive.android.model.util.sync.dv.provider.VaultDatabase;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageException;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageStateStore;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageType;
import com.bridato.syncdrive.android.model.util.sync.mm.MmSyncValueMigrationListener;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.analytics.AppLaunchEventHelper;
import com.bridato.syncdrive.android.ui.analytics.favorite.AnalyticsFavorite;
import com.bridato.syncdrive.android.ui.cast.CastController;
import com.bridato.syncdrive.android.ui.clientlogging.ClientLoggingUtils;
import com.bridato.syncdrive.android.ui.description.visitor.util.StoryVistorUtil;
import com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.activities.GridActivity;
import com.bridato.syncdrive.android.ui.gui.activities.GridListViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.MainMenuActivity;
import com.bridato.syncdrive.android.ui.gui.activities.RestoreActivity;
import com.bridato.syncdrive.android.ui.gui.activities.RestoreOptionsActivity;
import com.bridato.syncdrive.android.ui.gui.activities.UploadStatusActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.NetworkSwitchingDialogs;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.NotificationFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningButtonsActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadFileAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadFileActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadStatusUiUpdater;
import com.bridato.syncdrive.android.ui.nab.ContactSnapshotFoundActivity;
import com.bridato.syncdrive.android.ui.nab.EmptyNabResultHandler;
import com.bridato.syncdrive.android.ui.nab.NabSplashLogoActivity;
import com.bridato.syncdrive.android.ui.nab.SelectsProgramActivity;
import com.bridato.syncdrive.android.ui.nab.VzSelectsTosScreenActivity;
import com.bridato.syncdrive.android.ui.nab.util.LocalContentsTaskFactory;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.permission.activities.PermissionActivity;
import com.bridato.syncdrive.android.ui.printshop.PrintServiceAnalyticsReceiver;
import com.bridato.syncdrive.android.ui.printshop.PrintShopIconUtils;
import com.bridato.syncdrive.android.ui.receiver.LogoutReceiver;
import com.bridato.syncdrive.android.ui.receiver.StorageUpgradeActionReceiver;
import com.bridato.syncdrive.android.ui.util.ACRAHttpSender;
import com.bridato.syncdrive.android.ui.util.ACRAUtils;
import com.bridato.syncdrive.android.ui.util.ActivityStateHandler;
import com.bridato.syncdrive.android.ui.util.CircleTransform;
import com.bridato.syncdrive.android.ui.util.LogOutTaskFactory;
import com.bridato.syncdrive.android.ui.util.UserManagerCompat;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.app.NotificationBuilder;
import com.minonia.mockable.android.app.NotificationBuilderFactory;
import com.minonia.mockable.android.app.PendingIntentFactory;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.content.IntentFilterFactory;
import com.minonia.mockable.android.graphics.BitMapUtils;
import com.minonia.mockable.android.os.Build;
import com.minonia.mockable.android.os.BundleFactory;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.support.v4.content.LocalBroadcastManager;
import com.minonia.mockable.android.text.TextUtils;
import com.minonia.mockable.org.acra.ACRA;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;

/**
 * The crash-report annotation picks the fields each ACRA report carries, among them the stack
 * trace, shared preferences, device id and memory sizes. onCreate later initialises ACRA and
 * attaches mAcraHttpSender as its report sender, so reports with these fields can only go out
 * after that step succeeds.
 */
@ReportsCrashes(formKey = "",
        customReportContent = {ReportField.APP_VERSION_NAME,
                ReportField.APP_VERSION_CODE,
                ReportField.PACKAGE_NAME,
                ReportField.USER_CRASH_DATE,
                ReportField.BUILD,
                ReportField.DISPLAY,
                ReportField.AVAILABLE_MEM_SIZE,
                ReportField.USER_APP_START_DATE,
                ReportField.BRAND,
                ReportField.TOTAL_MEM_SIZE,
                ReportField.REPORT_ID,
                ReportField.PHONE_MODEL,
                ReportField.DEVICE_ID,
                ReportField.SHARED_PREFERENCES,
                ReportField.IS_SILENT,
                ReportField.ANDROID_VERSION,
                ReportField.STACK_TRACE})
public class SyncDrive extends InjectedApplicationImpl
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        DefaultRepositoryManager, ErrorListener, HuxRetryHelper, LcidChangeListener,
        NotificationCreator, SyncListener, AuthenticationListener,
        MmSyncValueMigrationListener {

    // Log tag for every verbose, info and warn line this class writes, so all start-up timing and
    // upgrade traces can be filtered together.
    private static final String APPLICATION_SYNCDRIVE = "application.SyncDrive";

    static {
        // Runs once when the class loads, before any activity inflates a layout, so AppCompat can
        // resolve vector drawables referenced from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Inject
    Provider<ActivityStateHandler> mActivityStateHandlerProvider;

    @Inject
    protected EligibilityUtils eligibilityUtils;

    @Inject
    LocalContentsTaskFactory mLocalContentsTaskFactory;
    @Inject
    StorageUpgradeNotificationUtil storageUpgradeNotificationUtil;

    @Inject
    Provider<ThumbnailRetryHash> mThumbnailRetryHashProvider;

    @Inject
    Provider<SncConfiguration> mSncConfigurationProvider;
    @Inject
    ConnectivityState mConnectivityState;


    @Inject
    Provider<DataStorage> mDataStorageProvider;

    @Inject
    Provider<OfflineModeManager> mOfflineModeManagerProvider;

    @Inject
    TelephonyState mTelephonyState;

    @Inject
    ApiConfigManager mApiConfigManager;

    @Inject
    Client mClient;

    @Inject
    SyncConfigurationPrefHelper mSyncConfigurationPrefHelper;

    @Inject
    DebugProperties mDebugProperties;

    @Inject
    com.minonia.mockable.java.lang.ThreadUtils mThreadUtils;

    @Inject
    LooperUtils mLooperUtils;

    // Two NAB handler factories are held. This directly injected one serves logOutAndResetApp,
    // while the provider below is read lazily by resetApplicationData and onLcidChanged.
    @Inject
    NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;

    @Inject
    Provider<NabSyncServiceHandlerFactory> mNabSyncServiceHandlerFactoryProvider;

    @Inject
    JsonStore jsonStore;

    @Inject
    NabUtil mNabUtil;

    @Inject
    NabUiUtils mNabUiUtils;

    @Inject
    Provider<DownloadQueue> mDownloadQueueProvider;

    @Inject
    Provider<Appenrich> mAppenrichProvider;

    @Inject
    Provider<ShareStateManager> mShareStateManagerProvider;

    @Inject
    StoryPreferences mStoryPreferences;

    @Inject
    Provider<GroupDescriptionItemManager> mGroupDescriptionItemManagerProvider;
    @Inject
    Provider<IntentActivityManager> mIntentActivityManagerProvider;

    @Inject
    ConnectivityManager connectivityManager;

    // Kept so onTerminate can unregister the same receiver instance. It is null until onCreate
    // registers it, and null again after onTerminate releases it.
    private TimeChangeReceiver timeChangeReceiver;

    // Sends an app-wide exit broadcast through the given context. Because this is a regular rather
    // than a local broadcast, any receiver registered for that action can receive it.
    public static void broadcastApplicationExit(Context context) {
        Intent intent = new Intent("com.bridato.syncdrive.android.ui.ACTION_APPLICATION_EXIT");
        context.sendBroadcast(intent);
    }

    public static final String X_SNCR_APP_ID = "X-SNCR-APP-ID";
    private static final String FORCE_FULL_SYNC_NEEDED = "FORCE_FULL_SYNC_NEEDED";
    private static final String SHOW_UPGRADE_DIALOG_FOR_USER = "upgrade_needed";
    // One intent object is reused for every sync-state broadcast, from onAccountChanged,
    // onCountUpdated and onContactSyncSucceeded.
    private Intent syncStateIntent = new Intent("com.pelvatix.contacts.SYNC_STATE_CHANGED");
    // Static and null until onCreate assigns a FileTypeIconMap, so a getIconResId call that comes
    // before that point throws a NullPointerException.
    private static HashMap<String, Integer> iconResIdByName;
    // getSessionManager builds this lazily. onCreate's upgrade branch may first fill it from
    // mNabUtil, and later getSessionManager calls then return that instance instead of a new
    // SessionManagerImpl.
    protected SessionManager sessionManager;

    // Set when the object is built, before onCreate runs. The timing logs in onCreate subtract it
    // to report how many milliseconds start-up has taken so far.
    private long creationTime = System.currentTimeMillis();
    // Built once with this application and returned by getModules. clearSyncCallback also reaches
    // into it to drop its thumbnail cache.
    private final SyncDriveModule module = new SyncDriveModule(this);

    @Inject
    Provider<UploadQueue> mUploadQueueProvider;

    // Created in onCreate and registered for the package-specific LOGOUT action. onTerminate
    // unregisters it only when it is non-null.
    LogoutReceiver logoutReceiver;

    @Inject
    PermissionManager permissionManager;

    @Inject
    ThreadFactory threadFactory;

    @Inject
    UploadFileActionFactory mUploadFileActionFactory;

    @Inject
    UploadStatusActivityUtils mUploadStatusActivityUtils;

    // The three named stores hold the sync state for calls, SMS and MMS. resetApplicationData
    // clears each through its own helper, so a failure in one store does not stop the others from
    // being cleared.
    @Inject
    @Named("call")
    Provider<MessageStateStore> mCallMessageSyncStateStoreProvider;
    @Inject
    @Named("sms")
    Provider<MessageStateStore> mSmsMessageSyncStateStoreProvider;
    @Inject
    @Named("mms")
    Provider<MessageStateStore> mMmsMessageSyncStateStoreProvider;

    @Inject
    StoriesDataBase mStoriesDataBase;

    @Inject
    TokenFormatMigrationFactory mTokenFormatMigrationFactory;

    @Inject
    Converter mConverter;

    // Holds the ACRA installation id that onCreate writes once. resetApplicationData wipes this
    // whole preference file, so a fresh id is written on the next start.
    @Inject
    @Named("mm")
    SharedPreferences mMessageManagerSharedPreferences;

    @Inject
    PreferencesEndPoint mPreferencesEndPoint;

    @Inject
    PreferenceManager mPreferenceManager;

    @Inject
    VaultSyncManager mVaultSyncManager;

    @Inject
    Provider<PackageSignatureHelper> mPackageSignatureHelperProvider;

    @Inject
    AuthenticationStorage authenticationStorage;

    @Inject
    Provider<LogOutTaskFactory> mLogOutTaskFactoryProvider;

    @Inject
    Provider<RepositoryManager> mRepositoryManagerProvider;

    @Inject
    Provider<FileCacheManager> mFileCacheManagerProvider;

    @Inject
    Provider<WarningFactory> mWarningFactoryProvider;

    @Inject
    Provider<ListCacheManager> mListCacheManagerProvider;

    @Inject
    Provider<UploadStatusUiUpdater> mUploadStatusUiUpdaterProvider;

    @Inject
    Provider<DeviceProperties> mDevicePropertiesProvider;

    @Inject
    Provider<PlayNowHandler> mPlayNowHandlerProvider;

    @Inject
    Provider<VaultDatabase> mVaultDatabaseProvider;

    @Inject
    Provider<LocalDescriptionChecker> mLocalDescriptionCheckerProvider;

    @Inject
    NotificationFactory mNotificationFactory;

    @Inject
    NetworkSwitchingDialogs mNetworkSwitchingDialogs;

    @Inject
    CastController castController;

    @Inject
    Provider<SyncUtils> mSyncUtilsProvider;

    @SuppressWarnings("UnusedDeclaration")
    @Inject
    IntentsBuilder intentsBuilder;

    @Inject
    LocalFileCache mLocalFileCache;

    @Inject
    TextUtils mTextUtils;

    @Inject
    WindowManager mWindowManager;

    @Inject
    DeviceDetails mDeviceDetails;

    @Inject
    BatteryState mBatteryState;

    @Inject
    LogOutTaskFactory mLogOutTaskFactory;

    @Inject
    LocalMediaScanner mLocalMediaScanner;

    @Inject
    IntentFilterFactory mIntentFilterFactory;

    @Inject
    IntentFactory mIntentFactory;

    @Inject
    PendingIntentFactory mPendingIntentFactory;

    @Inject
    StoryDescriptionItemManager storyManager;

    @Inject
    StoryVistorUtil storyVistorUtil;

    @Inject
    PackageManager mPackageManager;

    @Inject
    BitMapUtils bitMapUtils;

    @Inject
    protected AnalyticsFavorite analyticsMediaFavorite;

    @Inject
    MessageLooperThread mMessageLooperThread;

    @Inject
    WifiConnectionStateListener mWifiConnectionStateListener;

    @Inject
    AlarmManager alarmManager;

    @Inject
    AlarmSchedulerUtil alarmSchedulerUtil;
    @Inject
    PackageNameHelper mPackageNameHelper;
    @Inject
    NotificationUtils mNotificationUtils;

    @Inject
    Log mLog;

    @Inject
    ACRA mAcra;

    @Inject
    ACRAUtils mAcraUtils;

    @Inject
    Build mBuild;

    @Inject
    ACRAHttpSender mAcraHttpSender;

    @Inject
    BundleFactory mBundleFactory;

    @Inject
    NotificationBuilderFactory notificationBuilderFactory;

    @Inject
    IdleStateMonitor idleStateMonitor;

    @Inject
    AppLaunchEventHelper mAppLaunchEventHelper;

    @Inject
    BaseActivityUtils mBaseActivityUtils;

    @Inject
    ReflectionUtils mReflectionUtils;

    @Inject
    ActivityRuntimeState mActivityRuntimeState;

    @Inject
    DateHelper mDateHelper;

    @Inject
    ClientLoggingUtils mClientLoggingUtils;

    @Inject
    UserManagerCompat mUserManager;

    @Inject
    LocalBroadcastManager localBroadcastManager;

    @Inject
    NotificationManager mNotificationManager;

    // resetStuckTransferStates cancels notifications through this injected creator rather than
    // through this class's own cancelAll.
    @Inject
    NotificationCreator mNotificationCreator;

    @Inject
    Analytics analytics;

    @Inject
    SyncState mSyncState;

    @Inject
    com.minonia.mockable.java.lang.SystemUtils mSystemUtils;
    @Inject
    TimerManager mStoriesTimer;

    @Inject
    StoryStore mStoryStore;

    @Inject
    TimeChange mTimeChange;

    // Non-null only while file logging runs. startFileLogging assigns it, and stopFileLogging
    // stops the writer, deletes its files and sets it back to null.
    private LogWriter logWriter;

    /**
     * Returns the icon registered for the given name, or the default when none is registered.
     */
    public static int getIconResId(String name, int defaultResId) {
        // Null or empty names skip the lookup. The name is lowercased before the map lookup, and
        // an entry equal to the placeholder icon counts as unregistered. Example: a name mapped to
        // a real icon returns that icon, while a name mapped to placeholder_icon, or not in the
        // map, returns defaultResId unchanged.
        if (name != null && !name.isEmpty()) {
            String key = name.toLowerCase();
            if (iconResIdByName.containsKey(key)) {
                Integer resId = iconResIdByName.get(key);
                if (resId != null && resId.intValue() != R.drawable.placeholder_icon) {
                    defaultResId = resId;
                }
            }
        }
        return defaultResId;
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onCreate() {
        // Every injected field read below must be set once this returns. InjectedParcelable's
        // creator is then handed this application and the reflection helper.
        super.onCreate();
        InjectedParcelable.InjectorCreator.setDependencies(this, mReflectionUtils);

        // Debuggable builds default to file logging. The "log.to.file" debug property can override
        // that default in either direction.
        boolean debug = (this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        boolean logToFile = mDebugProperties.getBoolean("log.to.file", debug);

        // in release builds restore the diagnostic logging until it expires
        if (!debug) {
            // In release builds, a stored expiry time keeps diagnostic logging alive across
            // restarts, and 0 means no time was ever stored. A time still in the future re-arms
            // the expiry, while a passed time stops file logging and clears the status. Example:
            // an expiry one hour ahead keeps logging armed, and one a minute ago turns it off.
            SharedPreferences preferences = getSharedPreferences("GeneralPref", Context.MODE_PRIVATE);
            long restoreTime = preferences.getLong("diagnostic_expiry_time_value", 0L);
            Calendar calendar = Calendar.getInstance();
            if (0L != restoreTime) {
                if (restoreTime > calendar.getTimeInMillis()) {
                    mClientLoggingUtils.setExpiryTime(this, restoreTime);
                } else {
                    stopFileLogging();
                    mClientLoggingUtils.setExpiryStatus(this, false);
                }
            }
        }

        // Logcat logging is on when file logging is on, when the build is debuggable, or when
        // "log.to.logcat" is set. It is applied after the expiry check because stopFileLogging
        // there disables mLog, and this call puts back the intended state.
        boolean logToLogcat =
                logToFile || (this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                        || mDebugProperties.getBoolean("log.to.logcat", false);
        mLog.setEnabled(logToLogcat);

        if (logToFile) {
            startFileLogging();
        }
        // With the clientLogging feature flag on in a release build, the logcat decision just made
        // is saved as in_debug_mode in GeneralPref for other readers.
        if (mApiConfigManager.isFeatureFlagOn("clientLogging") && !debug) {
            SharedPreferences sharedPreferences = getSharedPreferences("GeneralPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("in_debug_mode", logToLogcat);
            editor.apply();
        }
        // The provisioned state drives two steps below: the one-time token format migration, and
        // the reset applied when an account exists without provisioning.
        boolean vzwLoggedIn = mNabUtil.isStateProvisioned();
        SharedPreferences nabPreferences = mNabUiUtils.getNabPreferences();
        analytics.startSession();
        // Token migration runs at most once. It rewrites the named keys in ch_prefs and
        // system_session to the new token format, then records tokenMigrationCompleted in NAB
        // preferences so later launches skip it. Unprovisioned users are never migrated.
        if (vzwLoggedIn && !nabPreferences.getBoolean("tokenMigrationCompleted", false)) {
            SharedPreferences chPrefs = getSharedPreferences("ch_prefs", MODE_PRIVATE);
            mTokenFormatMigrationFactory.create(chPrefs, new String[]{"sl_token", "refresh_token", "nab_token"}).migrate();
            SharedPreferences securePrefs = getSharedPreferences("system_session", MODE_PRIVATE);
            mTokenFormatMigrationFactory.create(securePrefs, new String[]{"dvToken", "nabToken", "refreshToken"}).migrate();
            mNabUiUtils.getNabPreferences().edit().putBoolean("tokenMigrationCompleted", true).apply();
        }

        // A cloud account with no provisioned state is treated as stale. RESET_APP is stored in
        // NAB preferences and the account is removed.
        if (!vzwLoggedIn && mNabUiUtils.cloudAccountExists()) {
            nabPreferences.edit().putBoolean("RESET_APP", true).apply();
            mNabUiUtils.removeCloudAccount();
        }

        // The print service feature decides the launcher icon's state. When it is on, the vault
        // account is filled from NAB if missing and the icon is enabled; when it is off, an
        // enabled icon is disabled. Each branch checks the current state first, so the package
        // manager is only changed when needed.
        if (mApiConfigManager.isFujiPrintServiceEnabled()) {
            if (mVaultSyncManager.getAccount() == null) {
                mVaultSyncManager.setAccount(mNabUiUtils.getAccount());
            }
            if (!PrintShopIconUtils.isIconEnabled(getPackageManager(), getPackageName())) {
                PrintShopIconUtils.enableIcon(getPackageManager(), getPackageName());
            }
        } else if (PrintShopIconUtils.isIconEnabled(getPackageManager(), getPackageName())) {
            PrintShopIconUtils.disableIcon(getPackageManager(), getPackageName());
        }

        // From here on, mAppLaunchEventHelper receives every activity lifecycle event in the app.
        registerActivityLifecycleCallbacks(mAppLaunchEventHelper);
        final long beforeOnCreateTime = System.currentTimeMillis();

        // The local description checker is cleared on an AsyncTask, keeping that work off the main
        // thread. onCreate does not wait for it to finish.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mLocalDescriptionCheckerProvider.get().clear();
                return null;
            }
        }.execute();

        // Debug-level logging needs both a debuggable build and the "log.include.log.source" debug
        // property; either one alone leaves it off.
        boolean isStrictModeEnabled = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        isStrictModeEnabled = isStrictModeEnabled && mDebugProperties.getBoolean("log.include.log.source", false);
        mLog.setDebugEnabled(isStrictModeEnabled);

        // Runs synchronously, so the stored call and message sync timestamps are already in long
        // form before anything later in start-up reads them.
        onMigrationComplete();

        // hide the permanent menu key so the overflow menu is always shown
        try {
            // Forces the overflow menu to show by setting ViewConfiguration's private
            // sHasPermanentMenuKey to false through reflection. Any failure, such as the field not
            // existing on a platform version, is ignored and start-up continues.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ignored) {
        }

        logoutReceiver = new LogoutReceiver();
        // Three wifi-state receivers listen to the same connectivity action. onTerminate
        // unregisters these objects, so each getter must return the same instance both times,
        // because unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered.
        registerReceiver(mWifiConnectionStateListener.getWifiReceiver(), mIntentFilterFactory.createIntentFilterWithAction(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(mWifiConnectionStateListener.getMobileReceiver(), mIntentFilterFactory.createIntentFilterWithAction(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(mWifiConnectionStateListener.getWifiStateReceiver(), mIntentFilterFactory.createIntentFilterWithAction(ConnectivityManager.CONNECTIVITY_ACTION));
        // The logout action is the package name plus ".LOGOUT", so it follows whatever package
        // name the helper reports.
        registerReceiver(logoutReceiver, mIntentFilterFactory.createIntentFilterWithAction(mPackageNameHelper.getPackageName() + ".LOGOUT"));

        // A single receiver handles both clock changes and time zone changes, with both actions
        // added to one filter.
        IntentFilter timeChangeIntentFilter = mIntentFilterFactory.createIntentFilterWithAction(android.content.Intent.ACTION_TIME_CHANGED);
        timeChangeIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        timeChangeReceiver = new TimeChangeReceiver();
        registerReceiver(timeChangeReceiver, timeChangeIntentFilter);
        // Print service analytics events arrive only through the in-process local broadcast
        // manager, and the receiver is registered only when the fujiPrintService flag is on.
        if (mApiConfigManager.isFeatureFlagOn("fujiPrintService")) {
            localBroadcastManager.registerReceiver(new PrintServiceAnalyticsReceiver(), mIntentFilterFactory.createIntentFilterWithAction("com.elsadex.libs.spa.Analytics.Event"));
        }
        // The message looper thread is named MLT, given priority 2 (below Java's normal priority
        // of 5), and started. A second start on the same thread would throw
        // IllegalThreadStateException. onTerminate shuts the thread down.
        mMessageLooperThread.setName("MLT");
        mMessageLooperThread.setPriority(2);
        mMessageLooperThread.start();
        mConnectivityState.startListening();
        mTelephonyState.listen();
        mNetworkSwitchingDialogs.register();
        // Logs two spans measured from creationTime: the time until the timed part of this method
        // began, and the total elapsed so far.
        mLog.verboseFormat(APPLICATION_SYNCDRIVE, "onCreate(), before onCreate, took: %dms, already took: %dms", beforeOnCreateTime - creationTime, System.currentTimeMillis() - creationTime);
        mTimeChange.updateChangeTimestamps();

        // store any application wide configuration constants
        mApiConfigManager
                .setPixelSize(getResources().getDimensionPixelSize(R.dimen.config_pixel_size));
        // The values below are written into mApiConfigManager one at a time and announced together
        // by notifyConfigChanged(NATIVE). Any new setting belongs before that call so it is in
        // place when listeners are told.
        mApiConfigManager.setFormattedDeviceId(getString(R.string.device_id_format, mDeviceDetails.getId()));
        // A resource index picks an entry from a small table, and an index at or past the table's
        // length falls back to 0. Example: progress_type_index 1 gives type 1, index 2 gives 2,
        // and index 7 falls back to entry 0, which is 3.
        final int[] fileIdTypes = {3, 1, 2};
        int progressType = getResources().getInteger(R.integer.progress_type_index);
        progressType = progressType < fileIdTypes.length ? progressType : 0;
        mLog.verboseFormat(APPLICATION_SYNCDRIVE, "index: %d", progressType);
        mApiConfigManager.setProgressType(fileIdTypes[progressType]);
        // The same clamp applies to the thumbnail kind. Index 2 stores "FULL_SCREEN_KIND", and
        // index 4 falls back to "MICRO_KIND".
        final String[] thumbKinds = {"MICRO_KIND", "MINI_KIND", "FULL_SCREEN_KIND"};
        int thumbKind = getResources().getInteger(R.integer.thumbnail_kind_index);
        thumbKind = thumbKind < thumbKinds.length ? thumbKind : 0;
        mLog.verboseFormat(APPLICATION_SYNCDRIVE, "index: %d", thumbKind);
        mApiConfigManager.setStoredStringValue(thumbKinds[thumbKind]);
        mApiConfigManager.setThumbnailWidth(
                mDevicePropertiesProvider.get().getThumbnailWidth());
        mApiConfigManager.setThumbnailHeight(
                mDevicePropertiesProvider.get().getThumbnailWidth());
        Display display = mWindowManager.getDefaultDisplay();
        mApiConfigManager.setScreenWidth(display.getWidth());
        mApiConfigManager.setScreenHeight(display.getHeight());
        mApiConfigManager.setApplicationName(getString(R.string.application_name_config));
        mApiConfigManager.setDeviceDescription(String.format(getString(R.string.device_description_format), mDeviceDetails.getDeviceName()));
        mApiConfigManager.notifyConfigChanged(ConfigChangedType.NATIVE);
        // The session id and the user agent string are both derived from the user_agent_name
        // resource.
        mClient.setSessionId(mNabUtil.generateUserAgent(R.string.user_agent_name));
        // The sync configuration helper starts here and is stopped again in onTerminate.
        mSyncConfigurationPrefHelper.start();
        mNabUtil.setUserAgentString(R.string.user_agent_name);

        // The first DataStorage request runs on a thread from the injected factory, so its
        // creation cost stays off the main thread. onCreate moves on without waiting for it.
        threadFactory.newThread(new Runnable() {
            @Override
            public void run() {
                // creates the data storage off the main thread
                mDataStorageProvider.get();
            }
        }).start();
        // Stores the configured user value under the X-SNCR-APP-ID key in the session manager,
        // building the manager first if needed.
        getSessionManager().putString(X_SNCR_APP_ID, mApiConfigManager.getStoredUserValue());
        mLocalMediaScanner.start();
        permissionManager.updateSyncSettings();
        // The new handler wraps whatever default handler existed before it, so it can pass crashes
        // on. ACRAExceptionHandler, installed later in onCreate, wraps this one in turn.
        com.minonia.mockable.java.lang.ThreadUtils.setDefaultUncaughtExceptionHandler(
                new ApplicationUncaughtExceptionHandler(com.minonia.mockable.java.lang.ThreadUtils.getDefaultUncaughtExceptionHandler(),
                        this, mPreferencesEndPoint, this, mApiConfigManager
                        , mPreferenceManager, connectivityManager));
        // Lookups through getIconResId depend on it being assigned first.
        iconResIdByName = new FileTypeIconMap();

        // Any nonzero backup status makes sure initial_sync_key exists, seeding it with 0 when it
        // is missing.
        int status = mPreferencesEndPoint.getInt("backup_status");
        int mmStatus = mPreferencesEndPoint
                .getInt("mm_backup_status");

        if (status != 0) {
            if (!mPreferencesEndPoint.getPreferences().contains("initial_sync_key")) {
                mPreferencesEndPoint.setLong("initial_sync_key", 0L);

                mLog.verboseFormat(APPLICATION_SYNCDRIVE, "update INITIAL_SYNC_KEY, status: %d", status);
            }
        }

        // A status of 1, which the log calls in progress, is treated at start-up as stuck and
        // rewritten as 3, the error state. Other values are only logged.
        if (1 == status) {
            mLog.verboseFormat(APPLICATION_SYNCDRIVE,
                    "Stuck BACKUP_STATUS detected! Resetting BACKUP_STATUS_IN_PROGRESS to BACKUP_STATUS_ERROR");
            mPreferencesEndPoint.setInt("backup_status", 3);
        } else {
            mLog.verboseFormat(APPLICATION_SYNCDRIVE, "Valid BACKUP_STATUS detected: %d", status);
        }
        // The messages backup status gets the same check on its own key: 1 becomes 3.
        if (1 == mmStatus) {
            mLog.verboseFormat(APPLICATION_SYNCDRIVE,
                    "Stuck MM_BACKUP_STATUS detected! Resetting BACKUP_STATUS_IN_PROGRESS to BACKUP_STATUS_ERROR");
            mPreferencesEndPoint.setInt("mm_backup_status", 3);
        }

        // Upgrade handling. Everything up to saving the version runs inside one try block, so an
        // exception anywhere skips the remaining steps and leaves app_version_code unsaved. The
        // next launch then sees the version change again and repeats the work.
        try {
            String versionName = mPackageNameHelper.getVersionName();
            mLog.verboseFormat(APPLICATION_SYNCDRIVE, "<<<< The verisonName is -->" + versionName);
            int version = mPackageNameHelper.getVersionCode();
            mLog.verboseFormat(APPLICATION_SYNCDRIVE, "The version is -->" + version);

            // The previous version code comes from app_version_code, falling back to the client
            // config's app version when none was stored (-1).
            int oldVersion = mPreferencesEndPoint.getInt("app_version_code", -1);
            if (-1 == oldVersion) {
                oldVersion = mPreferenceManager.getClientConfigAppVersion();
            }
            mLog.verboseFormat(APPLICATION_SYNCDRIVE, "The oldVersion is -->" + oldVersion);

            String accountNumber = mNabUtil.getProvisionedMDN();
            mLog.verboseFormat(APPLICATION_SYNCDRIVE, "The accountNumber is -->" + accountNumber);

            // Runs once per version change. Writing 0 to nextPropertyTimeFromAll expires the
            // cached account properties, and an eligibility check with action device_upgraded is
            // queued as wakeful work.
            if (version != oldVersion) {
                mLog.verboseFormat(APPLICATION_SYNCDRIVE, "version != oldVersion");
                SharedPreferenceDocumentStore propertyDB = SharedPreferenceDocumentStore.create2(this, "Account_props");
                // Expire Accounts Props At First Launch
                propertyDB.putLong("nextPropertyTimeFromAll", 0L);
                // The old version name comes from app_version_name, falling back to the session
                // manager's ProvisionHandler/version entry, with sessionManager then taken from
                // mNabUtil.
                String oldVersionName = mPreferencesEndPoint.getString("app_version_name", null);
                if (oldVersionName == null) {
                    this.sessionManager = mNabUtil.getSessionManagerInstance(getApplicationContext());
                    oldVersionName = sessionManager.getString("ProvisionHandler/version", null);
                }
                mLog.verboseFormat(APPLICATION_SYNCDRIVE, "Client upgrade launchEligibilityCheckService with ACTION_DEVICE_UPGRADED");
                Intent intent = IntentFactory.createIntentForClass(
                        this, EligibilityCheckService.class);
                intent.setAction("device_upgraded");
                eligibilityUtils.sendWakefulWork(this, intent);
                mLog.verboseFormat(APPLICATION_SYNCDRIVE, "The oldClientVersion is -->" + oldVersionName);
                mLog.verboseFormat(APPLICATION_SYNCDRIVE, " Turning off de-dupe old Version is " + oldVersionName);
                // An upgrade from any 15.2.30 build turns device contact de-duplication off in the
                // account properties.
                if (propertyDB != null && oldVersionName != null
                        && oldVersionName.startsWith("15.2.30")) {
                    mLog.verboseFormat(APPLICATION_SYNCDRIVE, " Before turning off de-dupe shared prefs value :: " + propertyDB.getString("deviceContactsDedupeAllowed", "false"));
                    propertyDB.putString("deviceContactsDedupeAllowed", "false");
                    mLog.verboseFormat(APPLICATION_SYNCDRIVE, " Turning off de-dupe when current Version starts with 15.2.30 :: " + propertyDB.getString("deviceContactsDedupeAllowed", "false"));
                }
                // The upgrade is classified only when an old version code is known. A different
                // major.minor records the old name and starts favourite tracking, and the same
                // major.minor records a same-level upgrade. With no old name and a nonzero code,
                // the source is recorded as "unknown". Example: 17.2.5 to 17.3.0 counts as
                // cross-level.
                if (-1 != oldVersion) {
                    if (oldVersionName != null && !isSameMajorMinorVersion(
                            versionName, oldVersionName)) {

                        // Track media Favorite
                        mPreferencesEndPoint.setString("app_upgraded_from_name", oldVersionName);
                        mPreferencesEndPoint.setBoolean("app_upgraded_from_same_level", false);
                        trackMediaFavoritesFirstSync(false);

                    } else if (oldVersionName != null && isSameMajorMinorVersion(
                            versionName, oldVersionName)) {
                        mPreferencesEndPoint.setBoolean("app_upgraded_from_same_level", true);
                    } else if (oldVersion != 0) {
                        mPreferencesEndPoint.setString("app_upgraded_from_name", "unknown");
                        mPreferencesEndPoint.setBoolean("app_upgraded_from_same_level", false);
                    }

                    // Per-version clean-ups are keyed on version-name text. Leaving 15.2.27
                    // removes FORCE_FULL_SYNC_NEEDED, and any current name containing "17.1"
                    // removes the MCT_COMPLETED sum and count params.
                    if (!android.text.TextUtils.isEmpty(oldVersionName) && "15.2.27".equals(oldVersionName)) {
                        SessionManager sessionManager = getSessionManager();
                        if (sessionManager != null) {
                            sessionManager.remove(FORCE_FULL_SYNC_NEEDED);
                            mLog.debug("sync drive", "FORCE_FULL_SYNC_NEEDED deleted");
                        }
                    }
                    if (!android.text.TextUtils.isEmpty(versionName) && versionName.contains("17.1")) {
                        SharedPreferencesBasedParamsStoreImpl sharedPreferencesBasedParamsStore = new SharedPreferencesBasedParamsStoreImpl(this);
                        sharedPreferencesBasedParamsStore.removeParam("sum[MCT_COMPLETED]");
                        sharedPreferencesBasedParamsStore.removeParam("count[MCT_COMPLETED]");
                    }
                        // getVersionNumber turns "17.3.0" into 173, so promo cards are removed for
                        // old versions up to 17.3. A null old name yields 99999, which fails this
                        // check and the later 163 and 173 checks, so those steps are skipped.
                        if (173 >= getVersionNumber(oldVersionName)) {
                            mNabUiUtils.removeExistingPromoCards();
                        }

                        // The premium storage preferences are cleared when compareWithCurrentTime
                        // reports the stored premium alarm time as negative against now.
                        if (AlarmSchedulerUtil.compareWithCurrentTime(storageUpgradeNotificationUtil.getPremiumAlarmTime()) < 0) {
                            storageUpgradeNotificationUtil.clearStoragePrefs();
                        }

                    // Leaving a 13.x or 14.x build, or an unknown old name, shows the upgrade
                    // dialog. The flag and phone number go into the session manager, while
                    // home_screen_ever_shown and contacts_backup_status move to their new stores,
                    // each removed from the old store only after it is copied.
                    if (oldVersionName == null || oldVersionName.startsWith("13") || oldVersionName.startsWith("14")) {
                        SessionManager sessionManager = getSessionManager();
                        sessionManager.putBoolean(SHOW_UPGRADE_DIALOG_FOR_USER, true);
                        mLog.verboseFormat(APPLICATION_SYNCDRIVE, "Setting Upgrade Needed to true");
                        sessionManager.putString("phoneNumber", accountNumber);
                        SharedPreferences sharedPreferences = mPreferencesEndPoint.getPreferences();
                        if (sharedPreferences.contains("home_screen_ever_shown")) {
                            mNabUiUtils.getNabPreferences().edit()
                                    .putBoolean("home_screen_ever_shown", sharedPreferences.getBoolean("home_screen_ever_shown", false))
                                    .apply();
                            mPreferencesEndPoint.remove("home_screen_ever_shown");
                        }
                        if (sharedPreferences.contains("contacts_backup_status")) {
                            mPreferenceManager.putInt("contacts_backup_status", mPreferencesEndPoint.getInt("contacts_backup_status"));
                            mPreferencesEndPoint.remove("contacts_backup_status");
                        }

                        mNabUtil.resetAppUpgradeValue(); // reset flags after upgrade
                    }
                }

                // The randomized first-sync time is set for the same old versions as above, and
                // also when the current name is null. Every upgrade refreshes the randomization
                // day count.
                boolean isMajorUpgrade = false;
                if (versionName == null || oldVersionName == null
                        || oldVersionName.startsWith("13") || oldVersionName.startsWith("14")) {
                    isMajorUpgrade = true;
                }
                if (isMajorUpgrade) {

                    final long upgradeCalculatedMillis = mNabUtil.calculateFirstSyncTimeOnUpgrade();
                    Date upgradeDate = new Date();
                    upgradeDate.setTime(upgradeCalculatedMillis);
                    mLog.verboseFormat(APPLICATION_SYNCDRIVE,
                            "<<<< randomization time calculated after upgrade : " + upgradeDate);

                    mNabUtil.setUpgradeFirstSyncRandomizeTime(upgradeCalculatedMillis);
                }
                mNabUtil.setCalculatedRandomizationConfigDays(mApiConfigManager.getRandomizationConfigDays());
                // After an upgrade, the app is marked as not crashed and its state is set to
                // RUNNING.
                mPreferencesEndPoint.setBoolean("applicationCrashed", false);
                mApiConfigManager.setApplicationState(ApplicationState.RUNNING);

                // A user who is already logged in gets auth status true, and the
                // restore-notification check is marked as already attempted.
                if (mPreferenceManager.isUserLoggedIn()) {
                    mPreferenceManager.setAuthStatus(true);
                    mLog.verboseFormat(APPLICATION_SYNCDRIVE, "update nabAuthStatus and RESTORE_NOTIFICATION_CHECK_ATTEMPTED for already logged in user");
                    mPreferencesEndPoint.setBoolean("restore_notif_chk_attempted", true);
                }

                // Upgrades from 16.3 or earlier (a number of 163 or less) flag the stories and
                // premium storage alarms for registration.
                if (163 >= getVersionNumber(oldVersionName)) {
                    mPreferenceManager.putChPrefBoolean("upgrade_for_stories_alarm_registration", true);
                    mPreferenceManager.putChPrefFlag("upgrade_for_premium_storage_alarm_registration", true);
                }

                // Below 17.3, the hybrid hux flags are moved: provision_hybrid_hux goes from NAB
                // preferences into hux_prefs, and provision_initiated_from_hybrid_hux is renamed
                // to provision_from_hybrid_hux within hux_prefs. Each value is copied before its
                // old key is removed.
                if (173 > getVersionNumber(oldVersionName)) {
                    SharedPreferences nabUtilPreferences = mNabUtil.getNabPreferences();
                    SharedPreferences hybridHuxPreferences = getApplicationContext().getSharedPreferences("hux_prefs", Context.MODE_PRIVATE);

                    if (nabUtilPreferences.contains("provision_hybrid_hux")) {
                        hybridHuxPreferences.edit().putBoolean("provision_hybrid_hux", nabUtilPreferences.getBoolean("provision_hybrid_hux", false)).apply();
                        nabUtilPreferences.edit().remove("provision_hybrid_hux").apply();
                    }
                    if (hybridHuxPreferences.contains("provision_initiated_from_hybrid_hux")) {
                        hybridHuxPreferences.edit().putBoolean("provision_from_hybrid_hux", hybridHuxPreferences.getBoolean("provision_initiated_from_hybrid_hux", false)).apply();
                        hybridHuxPreferences.edit().remove("provision_initiated_from_hybrid_hux").apply();
                    }
                }
            }

            // Runs on every launch, not only after upgrades: a contacts backup status left at 1
            // becomes 3.
            if (1 == mPreferenceManager.getInt("contacts_backup_status", 0)) {
                mLog.verboseFormat(APPLICATION_SYNCDRIVE,
                        "Stuck CONTACT_BACKUP_STATUS detected! Resetting CONTACT_BACKUP_IN_PROGRESS to BACKUP_STATUS_ERROR");
                mPreferenceManager.putInt("contacts_backup_status", 3);
            }

            // Saving the current code and name last is what limits the upgrade block to one run
            // per version change. new_user_flag is cleared on every launch.
            mPreferencesEndPoint.setInt("app_version_code", version);
            mPreferencesEndPoint.setString("app_version_name", versionName);
            mPreferencesEndPoint.setBoolean("new_user_flag", false);
        } catch (Exception e) {
            mLog.verboseWithThrowable(APPLICATION_SYNCDRIVE, "ex: %s", e);
        }

        mBatteryState.startListening();

        mNotificationUtils.initColor();

        mLog.verboseFormat(APPLICATION_SYNCDRIVE, "onCreate, after notification, took: %dms", System.currentTimeMillis() - creationTime);

        //configure acra for crash reporter
        try {
            // ACRA.init must come before getErrorReporter. An IllegalStateException from ACRA is
            // logged as a warning, and start-up carries on without the report sender. The
            // installation id is written to the "mm" preferences only when it is not there yet.
            mLog.verboseFormat(APPLICATION_SYNCDRIVE, "#===>>>> ACRA is instantiating!");
            ACRA.init(this);
            mAcraUtils.initDeviceInfo(this);
            ACRA.getErrorReporter().setReportSender(mAcraHttpSender);
            if (!mMessageManagerSharedPreferences.contains("pref_key_acraInstall")) {
                String acraInstalationId = mAcraUtils.getInstallationId(this);
                mMessageManagerSharedPreferences.edit().putString("pref_key_acraInstall", acraInstalationId).apply();
                mLog.verboseFormat(APPLICATION_SYNCDRIVE, "#===>>>> ACRA Installation ID: %s", acraInstalationId);
            }
            mLog.verboseFormat(APPLICATION_SYNCDRIVE, "#===>>>> ACRA is instantiated!");
        } catch (IllegalStateException e) {
            mLog.warn(APPLICATION_SYNCDRIVE, "#===>>>> ACRA IllegalStateException while initializing, %s", e.getMessage());
        }

        // Installed after the handler set earlier, so ACRAExceptionHandler's constructor captures
        // that handler as the one it forwards crashes to.
        com.minonia.mockable.java.lang.ThreadUtils.setDefaultUncaughtExceptionHandler(
                new ACRAExceptionHandler(mThreadUtils));
        // configure appenrich for smart rating
        mAppenrichProvider.get().setRatingLogic("total[ALL] >= " + mApiConfigManager.getRatingThreshold());
        // The rating rule is the text "total[ALL] >= " followed by the configured threshold; a
        // threshold of 5 gives "total[ALL] >= 5". The events listed here are the ones whose counts
        // feed that total.
        mAppenrichProvider.get().trackAppEvents("MULTI_FILE_DOWNLOAD", "SETTINGS_CHANGED",
                "HOMESCREEN_LAUNCH", "VIEW_PICTURE", "NEW_ALBUM", "ADD_PICTURE_TO_ALBUM",
                "VIDEO_PLAYBACK", "MUSIC_PLAYBACK", "MANUAL_SYNC_COMPLETED", "MANUAL_UPLOAD_MEDIA",
                "UPGRADE", "CLOUD_APP_INTERACTIONS", "SCHEDULED_BACKUP", "SETTINGS_OFF_TO_ON",
                "DELETE_CONTENT_FROM_CLOUD", "RESTORE", "CANCEL_DOWNLOAD",
                "STORAGE_DOWNGRADE", "UPGRADE_VIA_NOTIFICATION", "MANUAL_SYNC_INITIATED");
        mLog.verboseFormat(APPLICATION_SYNCDRIVE, "onCreate, after appenrich, took: %dms", System.currentTimeMillis() - creationTime);

        // Init login fires only when the feature is on, the user is logged in and the initial sync
        // has not finished. Every other case is logged and skipped.
        if (mApiConfigManager.isInitLoginEnabled()) {
            boolean isUserLogin = mPreferenceManager.isUserLoggedIn();
            boolean isInitSyncFinished = false;
            if (isUserLogin) {
                isInitSyncFinished = mPreferenceManager.isInitialSyncFinished();
                if (!isInitSyncFinished) {
                    mLog.verboseFormat(APPLICATION_SYNCDRIVE, "init login triggered");
                    mIntentActivityManagerProvider.get().doAuthIfNeeded();
                } else {
                    mLog.verboseFormat(APPLICATION_SYNCDRIVE, "init login ignored, userLogin: %b, initSyncDone: %b", isUserLogin, isInitSyncFinished);
                }
            } else {
                mLog.verboseFormat(APPLICATION_SYNCDRIVE, "init login ignored, userLogin: %b, initSyncDone: %b", isUserLogin, isInitSyncFinished);
            }
        }
        mPreferenceManager.initAppInstalledTime();
        mLog.verboseFormat(APPLICATION_SYNCDRIVE, "onCreate, finished, took: %dms", System.currentTimeMillis() - creationTime);

        // Only debuggable builds start the view server and Stetho's default inspectors.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) > 0) {
            ViewServer.get(this);
            Stetho.initializeWithDefaults(this);

        }
        // The preference listener is registered last, and app_first_launch is set to true on every
        // launch, not only the first.
        registerPreferenceListener();
        mPreferencesEndPoint.setBoolean("app_first_launch", true);
    }

    // Listens to GeneralPref only. onSharedPreferenceChanged removes the listener again once the
    // initial sync has finished.
    public final void registerPreferenceListener() {
        getSharedPreferences("GeneralPref", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
    }

    // Any running writer is stopped and its files deleted first, so only one writer exists at a
    // time. stopFileLogging disables mLog, which is why it is enabled again after the start. On
    // IOException the failure is logged and mLog stays disabled.
    public final void startFileLogging() {
        try {
            stopFileLogging();

            logWriter = createLogWriter();
            logWriter.start();
            mLog.setEnabled(true);
        } catch (IOException e) {
            mLog.verboseWithThrowable(APPLICATION_SYNCDRIVE, "Failed to set up log to file", e);
        }
    }

    // The device id is the provisioned MDN when that option is on, otherwise the device MDN. Any
    // exception leaves it null, and the writer is still created.
    private LogWriter createLogWriter() {

        String deviceId = null;

        try {
            deviceId = mApiConfigManager.isProvisionedMdnEnabled() ? mNabUtil.getProvisionedMDN() : mNabUtil.getDeviceMdn();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return LogWriter.getInstance(mThreadUtils, this, deviceId, mApiConfigManager.isProvisionedMdnEnabled());
    }

    // Returns null when no writer is running; otherwise the writer zips its logs under the data
    // storage.
    public final File getLogFile() {
        return logWriter != null ?
                logWriter.createZip(mDataStorageProvider.get()) : null;
    }

    // Works when no writer is running, in which case only mLog is disabled. The null check on mLog
    // covers calls made while that field is not set.
    public final void stopFileLogging() {
        if (logWriter != null) {
            logWriter.stop();
            logWriter.deleteLogFiles(mDataStorageProvider.get());
        }
        if (mLog != null) {
            mLog.setEnabled(false);
        }
        logWriter = null;
    }

    // Resets the app after an account error. It starts the local contents task, then calls NAB
    // service 9. On success the logout task runs and, once it reports back, shows the notification
    // for the error code. A failed service call is ignored, so nothing is reset in that case.
    private void logOutAndResetApp(final int nabErrorCode) {
        mLocalContentsTaskFactory.create(null).execute();
        NabCallback nabCallback = new NabCallback() {
            @Override
            public void onNabCallSuccess(int nabService, Map<String, Object> resultMap) {
                switch (nabService) {
                    case 9:
                        mLogOutTaskFactory.create(SyncDrive.this, true, new ResultReceiver(null) {
                            @Override
                            protected void onReceiveResult(int resultCode, Bundle resultData) {
                                super.onReceiveResult(resultCode, resultData);
                                showAccountErrorNotification(nabErrorCode);
                            }
                        }, false).execute();
                        // RESET_APP is always set, plus one flag that depends on the code: 15 sets
                        // MDN_CHANGED_RESET_APP, 4178 sets nab_deactivated_reset_app, and 4547 or
                        // 10050 set NAB_RESET_ACCOUNT_SUSPENDED. onCountUpdated and
                        // onProgressChanged check MDN_CHANGED_RESET_APP before resetting again.
                        mNabUiUtils.getNabPreferences().edit().putBoolean("RESET_APP", true).apply();
                        if (15 == nabErrorCode) {
                            mNabUiUtils.getNabPreferences().edit().putBoolean("MDN_CHANGED_RESET_APP", true).apply();
                        } else if (4178 == nabErrorCode) {
                            mNabUiUtils.getNabPreferences().edit().putBoolean("nab_deactivated_reset_app", true).apply();
                        } else if (4547 == nabErrorCode
                                || 10050 == nabErrorCode) {
                            mNabUiUtils.getNabPreferences().edit().putBoolean("NAB_RESET_ACCOUNT_SUSPENDED", true).apply();
                        }
                        mNabUiUtils.getNabPreferences().edit().remove("phoneNumber").apply();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNabCallFail(NabException exception) {
            }
        };
        mNabSyncServiceHandlerFactory.create(nabCallback).makeServiceCall(9, null);
    }

    /**
     * Converts the stored last sync dates of calls and messages to timestamps.
     */
    @Override
    public final void onMigrationComplete() {
        // Runs once, because mms_migrated is written even when a value could not be converted. For
        // each key, a formatted date string is parsed and stored back as a millisecond long. An
        // absent, empty, digits-only or unparsable string is removed. A value already stored as a
        // long makes getString throw ClassCastException, which leaves it untouched.
        final SharedPreferences preferences = mPreferencesEndPoint.getPreferences();
        // Check is it already migrated
        if (preferences.contains("mms_migrated")
                && preferences.getBoolean("mms_migrated", true)) {
            mLog.verboseFormat(APPLICATION_SYNCDRIVE, "already migrated");

        } else {
            try {
                boolean isFailureCall = false;
                final String strValue = preferences.getString(
                        "call_logs_last_sync_key", null);
                if (!TextUtils.isEmpty(strValue) && !TextUtils.isDigitsOnly(strValue)) {
                    try {
                        Date date = mConverter.parseFormattedDate(strValue);
                        mPreferencesEndPoint.remove("call_logs_last_sync_key");
                        mPreferencesEndPoint.setLong("call_logs_last_sync_key", date.getTime());
                    } catch (ParseException e) {
                        mLog.verboseFormat(APPLICATION_SYNCDRIVE, "can't convert, calls: %s",
                                strValue);
                        isFailureCall = true;
                    }
                } else {
                    isFailureCall = true;
                }
                if (isFailureCall) { // reset clean
                    mPreferencesEndPoint.remove("call_logs_last_sync_key");
                }

            } catch (ClassCastException e) {
                // the value is not a string any more
            }

            try {
                boolean isFailureCall = false;
                final String strValueSMSMMS = preferences.getString(
                        "message_last_sync_key", null);
                if (!TextUtils.isEmpty(strValueSMSMMS) && !TextUtils.isDigitsOnly(strValueSMSMMS)) {
                    try {
                        Date date = mConverter.parseFormattedDate(strValueSMSMMS);
                        mPreferencesEndPoint.remove("message_last_sync_key");
                        mPreferencesEndPoint.setLong("message_last_sync_key", date.getTime());
                    } catch (ParseException e) {
                        mLog.verboseFormat(APPLICATION_SYNCDRIVE, "can't convert, mms: %s",
                                strValueSMSMMS);
                        isFailureCall = true;
                    }
                } else {
                    isFailureCall = true;
                }
                if (isFailureCall) { // reset clean
                    mPreferencesEndPoint.remove("message_last_sync_key");
                }
            } catch (ClassCastException e) {
                // the value is not a string any more
            }

            mPreferencesEndPoint.setBoolean("mms_migrated", true);
        }
    }

    @Override
    protected final Object[] getModules() {
        // Hands the injector the single module built for this application.
        return new Object[]{module};
    }

    // Builds a SessionManagerImpl on first use and returns the same object after that.
    final SessionManager getSessionManager() {
        if (null == sessionManager) {
            sessionManager = new SessionManagerImpl(this);
        }
        return sessionManager;
    }

    // Removes the dots from the first four characters and parses the rest: "16.3.2" gives 163 and
    // "9.1.0" gives 91. A null name gives 99999, which is larger than every threshold used, so the
    // "old version" tests fail for it. Non-null names need at least four characters.
    private static int getVersionNumber(String versionName) {
        if (versionName != null) {
            return Integer.parseInt(versionName.substring(0, 4).replace(".", ""));
        } else {
            return 99999;
        }
    }

    @Override
    public void onTerminate() {
        // The platform calls onTerminate only in emulated process environments, not on production
        // devices. This clean-up mirrors onCreate's registrations in reverse.
        super.onTerminate();

        mLog.verboseFormat(APPLICATION_SYNCDRIVE, "onTerminate()");
        mNetworkSwitchingDialogs.unregister();
        mOfflineModeManagerProvider.get().unregisterReceiver();
        mSyncConfigurationPrefHelper.stop();
        mTelephonyState.forget();
        mBatteryState.stopListening();
        mConnectivityState.stopListening();
        // These must be the instances registered in onCreate, because unregistering a receiver
        // that was never registered throws IllegalArgumentException.
        unregisterReceiver(mWifiConnectionStateListener.getWifiReceiver());
        unregisterReceiver(mWifiConnectionStateListener.getMobileReceiver());
        unregisterReceiver(mWifiConnectionStateListener.getWifiStateReceiver());
        if (logoutReceiver != null) {
            unregisterReceiver(logoutReceiver);
        }
        if (timeChangeReceiver != null) {
            unregisterReceiver(timeChangeReceiver);
            timeChangeReceiver = null;
        }
        mLocalMediaScanner.stop();
        if (mMessageLooperThread != null) {
            mMessageLooperThread.shutdown();
        }
        // Closes the data storage, clears every notification, stops file logging and disconnects
        // casting.
        mDataStorageProvider.get().close();
        mNotificationManager.cancelAll();
        stopFileLogging();
        castController.disconnect();
    }


    /**
     * Resets the application data and the authentication state.
     */
    public final void resetApplication(final boolean clearLocalCache) {
        // Always resets authentication; callers that want to keep it call resetApplicationData
        // with false instead.
        resetApplicationData(clearLocalCache, true);
    }

    // The saved flashback alarm time is removed only when flashback is enabled.
    public final void clearFlashbackAlarmTime() {
        if (mApiConfigManager.isFlashBackEnabled()) {
            SharedPreferences nabPreferences = mNabUtil.getNabPreferences();
            nabPreferences.edit().remove("save_flash_back_alarm_time").apply();
        }
    }

    public final void resetApplicationData(final boolean clearLocalCache,
                                           final boolean resetAuthentication) {
        // Account state, credentials and caches go first. A ModelException from the list cache is
        // swallowed so the reset continues. Sync is then disabled and the general preferences and
        // both versions are reset to 0.
        mApiConfigManager.resetAccountState();
        authenticationStorage.clearCredentials();
        try {
            mListCacheManagerProvider.get().clearCache();
        } catch (ModelException e) { // NOPMD
        }

        mFileCacheManagerProvider.get().clearCache();

        mSyncConfigurationPrefHelper.disableAllSync(false);
        mPreferencesEndPoint.clear();
        mPreferenceManager.setLocalVersion(0);
        mPreferenceManager.setGlobalVersion(0);
        // With resetAuthentication, the auth status is cleared, NAB service 9 is called with a
        // handler that ignores its result, and exception_prefs is wiped.
        if (resetAuthentication) {
            mPreferenceManager.setAuthStatus(false);
            mNabSyncServiceHandlerFactoryProvider.get().create(new EmptyNabResultHandler()).makeServiceCall(9, null);
            SharedPreferences.Editor errorSyncObject = getSharedPreferences("exception_prefs", MODE_PRIVATE).edit();
            errorSyncObject.clear();
            errorSyncObject.apply();
        }

        mSncConfigurationProvider.get().setDirty(true);

        mDataStorageProvider.get().clearDatabase(false); // first make sure to delete all db records
        // After the database records, files under the storage root and the temp upload records for
        // the current user uid are deleted.
        mDataStorageProvider.get().cleanDirectory(mDataStorageProvider.get().getRootPath(), false);
        mDataStorageProvider.get().deleteRecords(
                "tempupload",
                mApiConfigManager
                        .getUserUid(), "ALL",
                Boolean.valueOf(true), true, true);
        // The local file cache is cleared only when the caller asks; thumbnail retries, the
        // play-now database and activity states are always cleared.
        if (clearLocalCache) {
            mLocalFileCache.clearCache();
        }
        mThumbnailRetryHashProvider.get().clear();
        mPlayNowHandlerProvider.get().closeDatabase();
        mActivityStateHandlerProvider.get().clearStates();
        // The group description manager is null-checked before clearing, and story data is cleared
        // only under the smartAlbums flag.
        if (null != mGroupDescriptionItemManagerProvider.get()) {
            mGroupDescriptionItemManagerProvider.get().clear();
        }
        mVaultDatabaseProvider.get().clearData();
        if (mApiConfigManager.isFeatureFlagOn("smartAlbums")) {
            mStoriesDataBase.clearData();
        }
        // Each message store is cleared through a helper that prints and swallows
        // MessageException, so all three are always attempted.
        clearCallSyncState();
        clearSmsSyncState();
        clearMmsSyncState();
        // The "mm" preferences, including the ACRA installation id, and sync.prefs are both
        // cleared, and the share tokens are dropped last.
        SharedPreferences.Editor dvMessagesDeleteObject = mMessageManagerSharedPreferences.edit();
        dvMessagesDeleteObject.clear();
        dvMessagesDeleteObject.apply();
        final SharedPreferences.Editor syncSharedPreferences = getSharedPreferences("sync.prefs", MODE_PRIVATE).edit();
        syncSharedPreferences.clear();
        syncSharedPreferences.apply();
        mShareStateManagerProvider.get().clearShareTokens();
    }

    // The three clear helpers share one shape: clear one named message store and print any
    // MessageException without rethrowing it.
    private void clearMmsSyncState() {
        try {
            mMmsMessageSyncStateStoreProvider.get().clear();
        } catch (MessageException e) {
            e.printStackTrace();
        }

    }

    private void clearSmsSyncState() {
        try {
            mSmsMessageSyncStateStoreProvider.get().clear();
        } catch (MessageException e) {
            e.printStackTrace();
        }

    }

    private void clearCallSyncState() {
        try {
            mCallMessageSyncStateStoreProvider.get().clear();
        } catch (MessageException e) {
            e.printStackTrace();
        }
    }

    public final void clearSyncCallback(boolean isRealDisconnect) {
        // Drops the module's thumbnail cache, clearing all its entries first when it exists, and
        // leaves module.thumbnailCacheManager null.
        if (module.thumbnailCacheManager != null) {
            module.thumbnailCacheManager.clearAll();
            module.thumbnailCacheManager = null;
        }
    }


    @Override
    public final void onLcidChanged() {
        // Resets the app when the lcid changes. When the user signed in from tools, token data is
        // first copied into the session manager, and after logout it is written back if a user
        // name exists, so those tokens survive the reset. Nothing changes if the NAB call fails.
        mLog.verboseFormat(APPLICATION_SYNCDRIVE, "lcidChanged");
        if (mNabUtil.getNabPreferences().getBoolean("vzt_sign_in_from_tools", false)) {
            mNabUiUtils.retrieveTokenData(getSessionManager());
        }
        NabSyncServiceHandler nabSyncServiceHandler = mNabSyncServiceHandlerFactoryProvider.get().create(new NabCallback() {
            @Override
            public void onNabCallSuccess(int nabService, Map<String, Object> resultMap) {

                mLog.verboseFormat(APPLICATION_SYNCDRIVE, "lcidChanged onNabCallSuccess");
                // On success, RESET_APP is stored, the cloud account is removed and logout runs.
                // When logout reports back, local media is rescanned and the app's launcher
                // activity is started.
                mNabUiUtils.getNabPreferences().edit().putBoolean("RESET_APP", true).apply();
                mNabUiUtils.removeCloudAccount();
                mLogOutTaskFactoryProvider.get().create(SyncDrive.this,
                        false, new ResultReceiver(null) {
                            @Override
                            protected void onReceiveResult(int resultCode,
                                                           Bundle resultData) {
                                super.onReceiveResult(resultCode, resultData);
                                if (null != mNabUiUtils.getVztUserName()) {
                                    mNabUiUtils.writeBackTokenData(getSessionManager());
                                }
                                mLocalMediaScanner.rescan();
                                String packageName = getPackageName();
                                Intent startActivityIntent = mPackageManager
                                        .getLaunchIntentForPackage(packageName);
                                startActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                startActivity(startActivityIntent);
                            }
                        }, false).execute();
            }

            @Override
            public void onNabCallFail(NabException exception) {
            }
        });
        mLog.verboseFormat(APPLICATION_SYNCDRIVE, "lcidChanged calling RESET_APP  ");
        nabSyncServiceHandler.makeServiceCall(9, null);
    }

    @Override
    public final void onBackupStateChanged(SyncUtils.BACKUP_STATE state, SyncUtils.BACKUP_INFO info,
                                           boolean isContactsMedia) {
        // Media backups use notification id 3, contacts media uses 47857, and ABORT_SILENTLY
        // cancels both. FINISHED is shown only once backup_status is no longer 1, a CANCELLED the
        // user asked for shows nothing, and other states are shown. Non-contacts events also
        // cancel 47857. STARTED clears the back_user flag on every path.
        int notificationId = 3;
        if (SyncUtils.BACKUP_INFO.ABORT_SILENTLY == info) {
            mNotificationManager
                    .cancel(3);
            mNotificationManager
                    .cancel(47857);
        } else {
            if (isContactsMedia) {
                notificationId = 47857;
            }
            if (SyncUtils.BACKUP_STATE.FINISHED == state) {
                if (1 != mPreferencesEndPoint
                        .getInt("backup_status")) {
                    mNotificationUtils.notifyWithId(notificationId,
                            buildBackupNotification(SyncUtils.BACKUP_STATE.FINISHED, info,
                                    notificationId));
                }
            } else if (SyncUtils.BACKUP_STATE.CANCELLED == state
                    && mSyncState.getCancelled()) {
                // no notification when the user cancelled the backup
            } else {
                mNotificationUtils.notifyWithId(notificationId,
                        buildBackupNotification(state, info, notificationId));
            }
            if (!isContactsMedia) {
                mNotificationManager
                        .cancel(47857);
            }
        }
        if (SyncUtils.BACKUP_STATE.STARTED == state) {
            clearBackUserFlag();
        }
    }

    private void clearBackUserFlag() {
        SharedPreferences nabPreferences = mNabUtil.getNabPreferences();
        SharedPreferences.Editor edit = nabPreferences.edit();
        edit.putBoolean("back_user", false);
        edit.apply();
    }

    @Override
    public final void setSyncEnabled(final boolean isSyncEnabled) {
        // true shows the backup_cancelled message, false shows sync_disabled, both through the
        // upload status screen.
        final int message = isSyncEnabled ? R.string.backup_cancelled
                : R.string.sync_disabled;
        mUploadStatusActivityUtils.showProgressMessage(getString(message), false);
    }

    @Override
    public final void onSyncStarted() {
        UploadStatusUiUpdater uploadStatusUiUpdater = mUploadStatusUiUpdaterProvider.get();
        uploadStatusUiUpdater.setCancelled(false); // reset cancel state
    }

    @Override
    public final FileAction getFileActionForBackup(boolean call_view_pager, boolean isInitialSync) {
        // Builds the upload action for a backup run, passing both flags straight to the factory.
        return mUploadFileActionFactory.create(this, call_view_pager, isInitialSync);
    }

    // A running upload queue is left alone. Otherwise its service is started again, in the
    // foreground when forced.
    @Override
    public final FileAction getFileAction(final boolean isForced) {
        UploadFileAction fileAction = mUploadFileActionFactory.create(this, true);
        if (!mUploadQueueProvider.get().isUploading()) {
            mUploadQueueProvider.get().setUploadStarted(true);
            mUploadQueueProvider.get().startWrapperService(UploadQueue.class.getName(), isForced);
        }

        return fileAction;
    }


    @Override
    public final void cancelAll() {
        mNotificationManager.cancelAll();
    }

    @SuppressWarnings("deprecation")
    private Notification buildBackupNotification(SyncUtils.BACKUP_STATE state,
                                                 SyncUtils.BACKUP_INFO info, int notificationId) {
        // The text follows the reason, and NONE or any reason not listed leaves it empty. STARTED
        // builds a plain notification. FINISHED and CANCELLED get a status notification whose tap
        // broadcasts to ClearNotifsBroadcastReceiver with the id under "notifid". Any other state
        // returns null.
        String text = "";
        switch (info) {
            case NO_DATA:
                text = getString(R.string.backup_no_data);
                break;
            case NO_WIFI:
                text = getString(R.string.backup_no_wifi);
                break;
            case NO_WIFI_OR_MOBILE:
                text = getString(R.string.backup_no_wifi_or_mobile);
                break;
            case BATTERY_LOW:
                text = getString(R.string.backup_battery_low);
                break;
            case NONE:
                break;
            case NOT_ALLOWED_WHILE_ROAMING:
                text = getString(R.string.backup_not_allowed_roaming);
                break;
            case NO_DATA_TYPES:
                text = getString(R.string.backup_no_data_types);
                break;
            case NO_STORAGE:
                text = getString(R.string.backup_no_storage);
                break;
            case WIFI_CANCELED:
                text = getString(R.string.backup_wifi_cancelled);
                break;
            default:
                break;
        }

        Notification notif = null;

        if (SyncUtils.BACKUP_STATE.STARTED == state) {
            notif = mNotificationFactory.createNotification(this)
                    .setContentTitle(getText(R.string.backup_started))
                    .setContentText(text)
                    .setContentIntent(PendingIntentFactory.createActivityIntent(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT))
                    .setTicker(getText(R.string.backup_started))
                    .build();
        } else if (SyncUtils.BACKUP_STATE.FINISHED == state) {
            final Intent clearIntent = new Intent(this,
                    ClearNotifsBroadcastReceiver.class);
            clearIntent
                    .putExtra("notifid", notificationId);
            // The id serves as the request code with FLAG_CANCEL_CURRENT, so each id keeps its own
            // pending intent and an older one is replaced.
            PendingIntent contentIntent = PendingIntent.getBroadcast(this, notificationId, clearIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            notif = mNotificationFactory.createStatusNotification(this, true)
                    .setContentTitle(getText(R.string.backup_finished))
                    .setContentText(text)
                    .setContentIntent(PendingIntentFactory.createActivityIntent(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT))
                    .setTicker(getText(R.string.backup_finished))
                    .setContentIntent(contentIntent)
                    .build();
        } else if (SyncUtils.BACKUP_STATE.CANCELLED == state) {
            final Intent clearIntent = new Intent(this,
                    ClearNotifsBroadcastReceiver.class);
            clearIntent
                    .putExtra("notifid", notificationId);
            PendingIntent contentIntent = PendingIntent.getBroadcast(this, notificationId, clearIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            notif = mNotificationFactory.createStatusNotification(this, false)
                    .setContentTitle(getText(R.string.backup_cancelled))
                    .setContentText(text)
                    .setTicker(getText(R.string.backup_cancelled))
                    .setContentIntent(contentIntent)
                    .build();
        }

        return notif;
    }

    @Override
    public void onError(String message) {
        // Shows the message through the warning factory's new-task path, as an application context
        // has no activity of its own to attach a dialog to.
        mWarningFactoryProvider.get().showWarningNewTask(this, message);
    }

    @Override
    public final Notification createSimpleNotification(int notifId) {
        // Builds the notification for one fixed id. Each known id picks its title, text and tap
        // target, and any other id becomes a messages-backup notice. simpleContentTitle becomes
        // the ticker, and applyNotificationTitle falls back to the text when it stays null. Tap
        // targets that carry "cert_bytes" get this package's signing certificate from the
        // signature helper.
        final Intent clearIntent = new Intent(this, ClearNotifsBroadcastReceiver.class);
        CharSequence simpleContentTitle = null;
        CharSequence contentTitle = getText(R.string.notification_default_title);
        int iconResId = R.drawable.notification_icon;
        PendingIntent pIntent;
        CharSequence contentText;
        if (17325 == notifId) {
            contentTitle = getText(R.string.upgrade_supported_title);
            contentText = getText(R.string.upgrade_supported_text);
            clearIntent.putExtra("notifid", 17325);
            // 17325 taps to a clear broadcast with its own request code and FLAG_CANCEL_CURRENT,
            // replacing any older pending intent.
            pIntent = PendingIntentFactory.createBroadcastIntent(this, 17325, clearIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            simpleContentTitle = contentTitle;
        } else if (2 == notifId) {
            contentText = getString(R.string.back_user_notification_text);
            pIntent = PendingIntentFactory.createBroadcastIntent(this, 2, clearIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else if (20750 == notifId) {
            simpleContentTitle = getString(R.string.import_notification_title);
            contentText = getString(R.string.tap_to_restore_text);
            Intent imIntent = createAnalyticsIntent(RestoreActivity.class);
            imIntent.putExtra("called_from_notification", true);
            imIntent.putExtra("cert_bytes", mPackageSignatureHelperProvider.get().getCertificateBytes());
            pIntent = PendingIntentFactory.createActivityIntent(this, 20750, imIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            contentTitle = simpleContentTitle;

        } else if (62250 == notifId) {
            simpleContentTitle = getString(R.string.auto_backup_notification_title);
            contentText = getString(R.string.tap_to_restore_text);
            Intent imIntent = createAnalyticsIntent(RestoreOptionsActivity.class);
            imIntent.putExtra("called_from_notification", true);
            imIntent.putExtra("cert_bytes", mPackageSignatureHelperProvider.get().getCertificateBytes());
            pIntent = PendingIntentFactory.createActivityIntent(this, 62250, imIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Building the 62250 notice also marks a clean launch in the config manager, a side
            // effect of creating it, not of showing it.
            mApiConfigManager.markCleanLaunch();
            contentTitle = simpleContentTitle;
        } else if (42732 == notifId) {
            contentTitle = getString(R.string.upgrade_program_title);
            contentText = getString(R.string.upgrade_program_text);
            iconResId = R.drawable.selects_program_notification_icon;
            // 42732 and 46508 are routed through EligibilityCheckService with action
            // check_expired. The activity to open is named by its simple class name under
            // action_to_do, and createPendingIntent makes a service pending intent.
            Intent intent = createAnalyticsIntent(EligibilityCheckService.class);
            intent.setAction("check_expired");
            intent.putExtra("action_to_do", SelectsProgramActivity.class.getSimpleName());
            intent.putExtra("notifid", 42732);
            pIntent = createPendingIntent(42732, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            simpleContentTitle = contentTitle;
        } else if (46508 == notifId) {
            contentTitle = getString(R.string.notification_default_title);
            contentText = getString(R.string.terms_updated_text);
            iconResId = R.drawable.terms_notification_icon;
            Intent intent = createAnalyticsIntent(EligibilityCheckService.class);
            intent.setAction("check_expired");
            intent.putExtra("action_to_do", VzSelectsTosScreenActivity.class.getSimpleName());
            intent.putExtra("notifid", 46508);
            pIntent = createPendingIntent(46508, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            simpleContentTitle = contentTitle;
        } else if (17900 == notifId) {
            simpleContentTitle = getString(R.string.contact_snapshot_title);
            contentText = getString(R.string.contact_snapshot_text);
            Intent importCsIntent = createAnalyticsIntent(ContactSnapshotFoundActivity.class);
            importCsIntent.putExtra("cert_bytes", mPackageSignatureHelperProvider.get().getCertificateBytes());
            pIntent = PendingIntentFactory.createActivityIntent(this, 17900, importCsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            contentTitle = simpleContentTitle;
        } else if (53657 == notifId) {
            contentText = getString(R.string.media_storage_full_text);
            pIntent = PendingIntentFactory.createBroadcastIntent(this, 53657, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        } else if (21006 == notifId) {
            Intent intent = createAnalyticsIntent(PermissionActivity.class);
            intent.putExtra("WHICH_SCREEN", 2);
            intent.putExtra("FROM_BACKGROUND", true);
            contentTitle = getText(R.string.cloud_notification_title);
            contentText = getString(R.string.permission_background_text);
            pIntent = PendingIntentFactory.createActivityIntent(this, 21006, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            simpleContentTitle = contentTitle;
        } else if (21007 == notifId) {
            contentTitle = getText(R.string.permission_required_title);
            contentText = getString(R.string.permission_required_text);
            // 21007 has no tap target, so tapping the notice does nothing.
            pIntent = null;
            simpleContentTitle = contentTitle;
        } else {
            // The default case counts the enabled message types: calls add one, and messages add
            // both SMS and MMS. Example: both on gives 3 and the three-types text; messages alone
            // give 2; calls alone give 1; none gives the no-types text.
            List<MessageType> list = new ArrayList<>();
            if (mSyncConfigurationPrefHelper.isSettingEnabled("calllogs.sync") && mApiConfigManager.isCallsEnabled()) {
                list.add(MessageType.CALL);
            }
            if (mSyncConfigurationPrefHelper.isSettingEnabled("messages.sync") && mApiConfigManager.isMessagesEnabled()) {
                list.add(MessageType.SMS);
                list.add(MessageType.MMS);
            }

            switch (list.size()) {
                case 1:
                    contentText = getResources().getString(R.string.message_backup_one_type);
                    break;
                case 2:
                    contentText = getResources().getString(R.string.message_backup_two_types);
                    break;
                case 3:
                    contentText = getResources().getString(R.string.message_backup_three_types);
                    break;
                default:
                    contentText = getResources().getString(R.string.message_backup_no_types);
                    break;
            }
            pIntent = PendingIntentFactory.createBroadcastIntent(this, notifId, clearIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // setting notification builder based on notification type.
        NotificationBuilder notificationBuilder = null;

        // big text style for the permission and terms notifications
        if (21007 == notifId || 46508 == notifId) {

            // 21007 and 46508 use big text at priority 2, and only 46508 also sets content text
            // and a tap target. 42733 adds a delete intent, and every other id uses the plain
            // builder.
            notificationBuilder = notificationBuilderFactory.create()
                    .setSmallIcon(iconResId)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(contentTitle)
                    .setHighPriority(2)
                    .setBigText(contentText);
            if (46508 == notifId) {
                notificationBuilder.setContentText(contentText);
                notificationBuilder.setContentIntent(pIntent);
            }
        } else if (42733 == notifId) {
            notificationBuilder = notificationBuilderFactory.create().setSmallIcon(iconResId)
                    .setWhen(System.currentTimeMillis()).setContentTitle(contentTitle)
                    .setContentText(contentText).setContentIntent(pIntent)
                    .setDeleteIntent(createClearNotifIntent(getApplicationContext(), 42733));
        } else {
            notificationBuilder = notificationBuilderFactory.create().setSmallIcon(iconResId)
                    .setWhen(System.currentTimeMillis()).setContentTitle(contentTitle)
                    .setContentText(contentText).setContentIntent(pIntent);
        }

        applyNotificationTitle(simpleContentTitle, contentText, notificationBuilder);
        Notification notification = notificationBuilder.build();

        // Flags are set after building: 53657, 42732 and 46508 cannot be swiped away, while 20750,
        // 42220, 62250, 17900 and 21006 close when tapped.
        if (53657 == notifId
                || 42732 == notifId
                || 46508 == notifId) {
            notification.flags |= Notification.FLAG_NO_CLEAR;
        } else if (20750 == notifId
                || 42220 == notifId
                || 62250 == notifId) {
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

        } else if (17900 == notifId || 21006 == notifId) {
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        }

        return notification;
    }

    @Override
    public final Notification createStoryNotification(int notificationId,
                                                      StoryDescriptionItem storyItem, int mStorySize,
                                                      Bitmap largeImage) {
        String contentTitle = getString(R.string.notification_default_title);
        String storyName = storyVistorUtil.getDisplayTitle(storyItem);
        String contentText = getString(R.string.story_notification_text_format,
                storyName);
        int iconResId = R.drawable.notification_icon;
        Intent intent;
        Bundle bundle = BundleFactory.createBundle();
        // Two or more stories open the gallery pager in a fresh task. A single story opens the
        // grid for that story, whose item is first put into storyManager under its id, the same
        // key passed as group_description_item_key.
        if (1 < mStorySize) {
            intent = createAnalyticsIntent(GridListViewPager.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            bundle.putString("adapter_type", "GALLERY");
            intent.putExtra("stories_enable", true);
            intent.putExtra("notifid", 42733);
        } else {
            intent = createAnalyticsIntent(GridActivity.class);
            bundle.putString("adapter_type", "TYPE_GALLERY_WITH_SPECIFIC_STORY");
            bundle.putString("name", storyName);
            bundle.putString("STORY_ID", storyItem.getStoryID());
            bundle.putInt("options_menu_res_id", R.menu.story_options);
            storyManager.putItem(storyItem.getStoryID(), storyItem);
            bundle.putString("group_description_item_key", storyItem.getStoryID());
            intent.putExtra("notifid", 42733);
        }
        intent.putExtras(bundle);
        // A time-based action makes each intent differ under Intent.filterEquals, so
        // FLAG_UPDATE_CURRENT with the shared request code 42733 creates a new pending intent
        // instead of changing one an older notification holds.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent pendingIntent =
                PendingIntentFactory.createActivityIntent(this, 42733, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Building this notification also schedules the next random stories alarm, removes the
        // saved story notification id and size, and sends an analytics event.
        alarmSchedulerUtil.scheduleRandomStoriesAlarm();
        mStoryPreferences.remove("story_preference", "STORIES_NOTIFICATION_ID");
        mStoryPreferences.remove("story_preference", "STORIES_NOTIFICATION_SIZE");
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("Total Number of Notifications Sent", "Count");
        analytics.trackEventWithParams("Story Notifications", attributes);

        Bitmap bitmap = BitMapUtils.decodeResource(getResources(), R
                .drawable.story_notification_large_icon);
        Bitmap bitmapTransforme = new CircleTransform(bitMapUtils).transform(bitmap);
        // Big-picture style needs both the feature flag and a large image. Otherwise the large
        // icon is the circle-cropped image when one is given, or the circle-cropped default story
        // icon.
        return mApiConfigManager.isFeatureFlagOn("storiesEnLargeThumbnailNotification") && null != largeImage ?
                buildBigPictureNotification(pendingIntent, contentTitle, contentTitle, contentText, iconResId, bitmapTransforme, 42733, largeImage) :
                buildNotificationWithIcon(pendingIntent, contentTitle, contentTitle, contentText, iconResId, (largeImage != null ? new CircleTransform(bitMapUtils).transform(largeImage) : bitmapTransforme), 42733);

    }

    // Sets the ticker to tickerText, or to the message when tickerText is empty.
    private Notification buildNotificationWithIcon(PendingIntent pendingIntent, CharSequence tickerText, CharSequence title, CharSequence message,
                                                   int iconResId, Bitmap largeIcon, int notificationId) {
        NotificationBuilder notificationBuilder = createNotificationBuilder(pendingIntent, title, message, iconResId, largeIcon, notificationId);
        applyNotificationTitle(tickerText, message, notificationBuilder);
        return notificationBuilder.build();
    }

    private void applyNotificationTitle(CharSequence tickerText, CharSequence message, NotificationBuilder notificationBuilder) {
        if (TextUtils.isEmpty(tickerText)) {
            notificationBuilder.setTicker(message);
        } else {
            notificationBuilder.setTicker(tickerText);
        }
    }

    // Every builder made here gets a delete intent keyed by the notification id, so
    // ClearNotifsBroadcastReceiver hears when the user swipes it away.
    private NotificationBuilder createNotificationBuilder(PendingIntent pendingIntent, CharSequence title, CharSequence text,
                                                          int iconResId, Bitmap largeIcon, int notificationId) {
        return notificationBuilderFactory.create().setSmallIcon(iconResId)
                .setLargeIcon(largeIcon)
                .setWhen(System.currentTimeMillis()).setContentTitle(title)
                .setContentText(text).setContentIntent(pendingIntent)
                .setDeleteIntent(createClearNotifIntent(getApplicationContext(), notificationId));
    }

    private Notification buildBigPictureNotification(PendingIntent pendingIntent, CharSequence mTitle, CharSequence title,
                                                     CharSequence message, int iconResId, Bitmap largeIcon, int notificationId, Bitmap bigPicture) {
        // Adds the big picture with the message beside it at priority 2, on top of the shared
        // builder.
        NotificationBuilder notificationBuilder = createNotificationBuilder(pendingIntent, title, message, iconResId, largeIcon, notificationId)
                .setBigPicture(message, bigPicture).setHighPriority(2);
        applyNotificationTitle(mTitle, message, notificationBuilder);
        return notificationBuilder.build();
    }

    @Override
    public final Notification createImageNotification(int notificationId, Bitmap imageObject) {
        CharSequence contentTitle = null;
        String contentText = null;
        int iconResId = R.drawable.notification_icon;
        Intent intent;
        Bundle bundle = BundleFactory.createBundle();
        intent = createAnalyticsIntent(GridListViewPager.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        bundle.putString("adapter_type", "GALLERY");
        intent.putExtra("flashback_enable", true);
        intent.putExtra("flashback_notification_tag", true);
        contentTitle = getText(R.string.cloud_notification_title);
        contentText = getString(R.string.flashback_notification_text);
        intent.putExtra("notifid", 42750);
        intent.putExtras(bundle);
        intent.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent pendingIntent =
                PendingIntentFactory.createActivityIntent(this, 42750, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap bitmap = BitMapUtils.decodeResource(getResources(), R
                .drawable.flashback_notification_large_icon);
        Bitmap bitmapTransform = new CircleTransform(bitMapUtils).transform(bitmap);
        Notification notification;

        if (null != imageObject) {
            trackFlashbackAnalytics("Hero Image");
            notification = buildBigPictureNotification(pendingIntent, contentTitle, contentTitle, contentText,
                    iconResId, bitmapTransform, 42750, imageObject);
        } else {
            trackFlashbackAnalytics("Default");
            notification = buildNotificationWithIcon(pendingIntent, contentTitle, contentTitle, contentText, iconResId, bitmapTransform, 42750);
        }

        return notification;
    }

    // Records the thumbnail kind as a flashback event, then flushes the analytics queue right
    // away.
    private void trackFlashbackAnalytics(String thumpnailsName) {
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("Thumbnails", thumpnailsName);
        analytics.trackEventWithParams("Flashbacks Notifications", attributes);
        mLog.verboseFormat(APPLICATION_SYNCDRIVE, "tagFlashBackLocalytics tagEvent called");
        analytics.flush();
        mLog.verboseFormat(APPLICATION_SYNCDRIVE, "tagFlashBackLocalytics upload() called");
    }

    private PendingIntent createClearNotifIntent(Context context, int key) {
        Intent clearIntent = new Intent(context, ClearNotifsBroadcastReceiver.class);
        clearIntent.putExtra("notification_deleted", key);
        // The key is both the extra under "notification_deleted" and the request code, so each
        // notification id gets its own delete pending intent.
        return PendingIntent
                .getBroadcast(context.getApplicationContext(), key, clearIntent, 0);
    }

    @Override
    public final Notification createProgressNotification(int notificationId,
                                                         long storageFullPercentage, long usedStorageAmount) {
        int iconResId = R.drawable.notification_icon;
        NotificationBuilder notificationBuilder = null;
        // The used amount in bytes becomes a rounded unit-value pair for the almost-full text.
        UnitValuePair unitValuePair = UnitValuePair.fromBytes(Math.round((double) usedStorageAmount));
        unitValuePair.setRounded(true);
        Intent storageFullIntent;

        // Returns null when no sign-up object is stored. Users on the highest quota get a tap that
        // opens the main menu; others get a broadcast to StorageUpgradeActionReceiver with the
        // add-storage action, plus Later and Add actions.
        SignUpObject signUpObject = jsonStore.getObject("sign_up_object_13_5", SignUpObject.class);
        if (null == signUpObject) {
            return null;
        }

        boolean isSilverStorageTier = signUpObject.doWeHaveTheHighestAvailableQuota();
        if (isSilverStorageTier) {
            storageFullIntent = IntentFactory.createIntentForClass(this, MainMenuActivity.class);
        } else {
            storageFullIntent = IntentFactory.createIntentForClass(this, StorageUpgradeActionReceiver.class);
        }
        storageFullIntent.putExtra("storageNotifId", notificationId);
        storageFullIntent.putExtra("percentage", storageFullPercentage);

        PendingIntent contentIntent;
        if (isSilverStorageTier) {
            contentIntent = PendingIntentFactory.createActivityIntent(this, notificationId, storageFullIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            storageFullIntent.setAction("storage_upgrade_notification_add_storage");
            contentIntent = PendingIntent.getBroadcast(this, notificationId, storageFullIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        notificationBuilder = notificationBuilderFactory.create();

        // The choice between full and almost-full text reads the percentage stored in ch_prefs,
        // not the argument; the argument only fills in the almost-full text.
        if (100L == getStorageFullPercentage()) {
            notificationBuilder.setSmallIcon(iconResId)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(getString(R.string.storage_full_title))
                    .setContentText(getString(R.string.storage_full_text))
                    .setTicker((CharSequence) getString(R.string.storage_full_title)).setContentIntent(contentIntent)
                    .setAutoCancel(true).setGroup(String.valueOf(notificationId))
                    .setBigText(getString(R.string.storage_full_text));

        } else {
            notificationBuilder.setSmallIcon(iconResId)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(getString(R.string.storage_almost_full_title))
                    .setContentText(
                            getString(R.string.storage_almost_full_text_format, String.valueOf(storageFullPercentage),
                                    unitValuePair.toString())).setTicker((CharSequence) getString(R.string.storage_almost_full_title))
                    .setContentIntent(contentIntent).setAutoCancel(true)
                    .setGroup(String.valueOf(notificationId))
                    .setBigText(getString(R.string.storage_almost_full_text_format,
                            String.valueOf(storageFullPercentage), unitValuePair.toString()));

        }

        if (!isSilverStorageTier) {
            Intent laterIntent = new Intent(this, StorageUpgradeActionReceiver.class);
            laterIntent.putExtra("storageNotifId", notificationId);
            laterIntent.putExtra("percentage", storageFullPercentage);
            laterIntent.setAction("storage_upgrade_notification_later");
            long percentage = getStorageFullPercentage();
            PendingIntent pendingLaterIntent;
            // Later and Add share request code 42479 at 100 percent and 42735 otherwise. Their
            // different actions keep the two pending intents apart under the same code.
            if (100L == percentage) {
                pendingLaterIntent = PendingIntent.getBroadcast(this, 42479, laterIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingLaterIntent = PendingIntent.getBroadcast(this, 42735, laterIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            notificationBuilder.addAction(R.drawable.notification_action_later, getString(R.string.storage_action_later), pendingLaterIntent);

            // adding Add storage action to the notification.
            Intent addStorageIntent = new Intent(this, StorageUpgradeActionReceiver.class);
            addStorageIntent.putExtra("storageNotifId", notificationId);
            addStorageIntent.putExtra("percentage", storageFullPercentage);
            addStorageIntent.setAction("storage_upgrade_notification_add_storage");
            PendingIntent pendingAddStorageIntent;
            if (100L == percentage) {
                pendingAddStorageIntent = PendingIntent.getBroadcast(this, 42479, addStorageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingAddStorageIntent = PendingIntent.getBroadcast(this, 42735, addStorageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            notificationBuilder.addAction(R.drawable.notification_action_add_storage, getString(R.string.storage_action_add), pendingAddStorageIntent);
        }

        Notification notification = notificationBuilder.build();

        // Example: 96 percent for a user below the top quota makes the notification non-clearable,
        // while 94 percent, or any top-quota user, stays clearable.
        if (95L <= storageFullPercentage && !isSilverStorageTier) {
            notification.flags |= Notification.FLAG_NO_CLEAR;
        }
        return notification;
    }

    // Returns 0 when ch_prefs holds no stored percentage.
    private long getStorageFullPercentage() {
        return getSharedPreferences("ch_prefs", MODE_PRIVATE).getLong("storage_full_percentage", 0L);
    }

    // Every notification tap target built here is marked as launched from a notification for
    // analytics.
    private Intent createAnalyticsIntent(Class<?> clzz) {
        Intent iIntent = IntentFactory.createIntentForClass(this, clzz);
        iIntent.putExtra("analytics_from_notification", true);
        return iIntent;
    }

    private PendingIntent createPendingIntent(int notificationId, Intent intent, int flag) {
        // Creates a service pending intent under the given request code with FLAG_UPDATE_CURRENT.
        return PendingIntentFactory.createServiceIntent(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Pauses the running transfers until authentication succeeds again (sign-in pause, 4).
     */
    @Override
    public final void onAuthenticationFailed() {

        // Only queues that are actually running are paused, both with the same reason code 4.
        if (mUploadQueueProvider.get().isUploading()) {
            mUploadQueueProvider.get().requestPause(4);
        }

        if (mDownloadQueueProvider.get().isActive()) {
            mDownloadQueueProvider.get().requestPause(4);
        }

    }

    /**
     * Resumes the paused transfers once authenticated.
     */
    @Override
    public final void onAuthenticationSucceeded() {
        // Records that authentication has succeeded at least once and refreshes the sync settings
        // and timer, then resumes running queues with the same reason 4 used to pause them.
        mPreferencesEndPoint.setBoolean("authenticated_once", true);
        mSyncConfigurationPrefHelper.refreshSettingsAndTimer();
        if (mUploadQueueProvider.get().isUploading()) {
            mUploadQueueProvider.get().requestResume(4);
        }
        if (mDownloadQueueProvider.get().isActive()) {
            mDownloadQueueProvider.get().requestResume(4);
        }
    }

    /**
     * Clears in-progress flags that no running transfer or backup backs up.
     */
    public final void resetStuckTransferStates() {
        // Compares each stored flag with the live state. A download or upload flag with no active
        // queue is cleared, and a backup that reports running but not active sets backup_status to
        // 3. Example: is_upload_in_progress_key true with an idle queue becomes false.
        // Notifications are cancelled only when something changed.
        boolean isDownInProgress = mPreferencesEndPoint.getBoolean("is_download_in_progress_key");
        boolean isUpInProgress = mPreferencesEndPoint.getBoolean("is_upload_in_progress_key");
        boolean isBackupInProgress = mSyncUtilsProvider.get().isBackupRunning();
        mLog.verboseFormat(APPLICATION_SYNCDRIVE, "isDownInProgress: %b, isUpInProgress: %b, isBackupInProgress: %b",
                isDownInProgress, isUpInProgress, isBackupInProgress);
        boolean stateChanged = false;
        if (isDownInProgress && !mDownloadQueueProvider.get().isActive()) {
            mPreferencesEndPoint.setBoolean("is_download_in_progress_key", false);
            stateChanged = true;
        }
        if (isUpInProgress && !mUploadQueueProvider.get().isUploading()) {
            mPreferencesEndPoint.setBoolean("is_upload_in_progress_key", false);
            stateChanged = true;
        }
        if (isBackupInProgress && !mSyncUtilsProvider.get().isBackupActive()) {
            mPreferencesEndPoint.setInt("backup_status", 3);
            stateChanged = true;
        }
        if (stateChanged) {
            mNotificationCreator.cancelAll();
        }
    }

    public final void prepareForStart() {
        // Clears suspension, marks data storage started if it is not already, sets the state to
        // STARTING, and then clears stuck transfer states.
        mApiConfigManager.setSuspended(false);
        if (!mDataStorageProvider.get().started) {
            mDataStorageProvider.get().started = true;
        }
        mApiConfigManager.setApplicationState(ApplicationState.STARTING);
        resetStuckTransferStates();
    }

    private void showNotification(int notificationId, CharSequence title, String text) {
        // Taps do nothing useful (an empty intent), the notification closes on tap, it is public
        // on the lock screen, and it replaces any notification with the same id.
        PendingIntent intent = PendingIntentFactory.createActivityIntent(this, 0, new Intent(), 0);
        Notification notification = mNotificationFactory.createTimedNotification(R.drawable.notification_icon, text, System.currentTimeMillis())
                .setContentTitle(title).setContentText(text).setContentIntent(intent).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PUBLIC).build();
        mNotificationManager.notify(notificationId, notification);
    }

    private void showAppNotification(int notificationId, String text) {
        // Uses the default notification title.
        showNotification(notificationId, getText(R.string.notification_default_title), text);
    }

    @Override
    public final void onSyncCancelled() {
        // The tap target is the package name plus ".updateScreen", opened in a new task that
        // clears the old one.
        String action = mPackageNameHelper.getPackageName() + ".updateScreen";
        String text = getString(R.string.update_notification_text);
        Intent intent = new Intent(action);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntentFactory.createActivityIntent(this, 0, intent, 0);
        Notification notification = mNotificationFactory.createTimedNotification(R.drawable.notification_icon, text, System.currentTimeMillis())
                .setContentTitle(getText(R.string.update_notification_title)).setContentText(text).setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_LIGHTS).setVisibility(Notification.VISIBILITY_PUBLIC).setAutoCancel(true).build();
        // ID 1 is shared with the contact sync notifications, so each replaces the other.
        mNotificationManager.notify(1, notification);
    }

    @Override
    public final void onStorageFull() {
        mLog.info(APPLICATION_SYNCDRIVE, "onStorageFull");
        // Opens the warning activity only when the config allows it, passing the title, body and
        // button resource ids. NEW_TASK is needed to start an activity from an application
        // context, and CLEAR_TOP with SINGLE_TOP reuses a warning screen that is already open.
        if (mApiConfigManager.isNotEnoughSpaceDialogEnabled()) {
            Bundle bundle = new Bundle();
            bundle.putInt("TITLE", R.string.not_enough_space_title);
            bundle.putInt("BODY", R.string.not_enough_space_body);
            bundle.putInt("BUTTON", R.string.not_enough_space_button);
            Intent intent = new Intent(this, WarningButtonsActivity.class);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    public final void onMessageBackupFailed() {
        // Nothing is shown when the user cancelled the sync.
        if (!mSyncState.getCancelled()) {
            showAppNotification(3, getResources().getString(R.string.message_backup_failed));
        }
    }

    @Override
    public final void onMessagesBackupFinished(List<MessageType> list) {
        // Example: one finished type shows the one-type text on id 3 and clears back_user. Zero or
        // more than three types show nothing and keep the flag.
        switch (list.size()) {
            case 1:
                showAppNotification(3, getResources().getString(R.string.message_backup_one_type));
                clearBackUserFlag();
                break;
            case 2:
                showAppNotification(3, getResources().getString(R.string.message_backup_two_types));
                clearBackUserFlag();
                break;
            case 3:
                showAppNotification(3, getResources().getString(R.string.message_backup_three_types));
                clearBackUserFlag();
                break;
            default:
                break;
        }
    }

    public final void onMessageBackupInterrupted(List<MessageType> list) {
        // Same mapping on id 3 with the interrupted texts, and back_user is left as it is.
        switch (list.size()) {
            case 1:
                showAppNotification(3, getResources().getString(R.string.message_backup_interrupted_one_type));
                break;
            case 2:
                showAppNotification(3, getResources().getString(R.string.message_backup_interrupted_two_types));
                break;
            case 3:
                showAppNotification(3, getResources().getString(R.string.message_backup_interrupted_three_types));
                break;
            default:
                break;
        }
    }

    @Override
    public final void setRoaming(boolean silent) {
        // A non-silent call shows contact backup finished on id 1 and clears the back_user flag.
        if (!silent) {
            showAppNotification(1, getResources().getString(R.string.contact_backup_finished));
            clearBackUserFlag();
        }
    }

    /**
     * The contacts backup ended without success (SyncUtils): told as an interrupted backup.
     */
    @Override
    public final void onAutoSyncChanged() {
        onContactBackupInterrupted(false);
    }

    /**
     * The account's contacts were downloaded again (the contacts screen): the sync state's
     * listeners hear of it.
     */
    @Override
    public final void onAccountChanged() {
        sendBroadcast(syncStateIntent);
    }

    // The steps of a backup below are shown by the backup state's notification
    // (onBackupStateChanged) and the messages' one when it ends (onMessagesBackupFinished); they
    // add none of their own.
    @Override
    public final void setCharging(boolean initialBackup) {
    }

    @Override
    public final void onMessagesBackupStarted(List<MessageType> messages) {
    }

    @Override
    public final void onSyncFinished() {
    }

    @Override
    public final void onMessagesReceived(List<MessageType> messages) {
    }

    @Override
    public final void onMessagesSent(List<MessageType> messages) {
    }

    public final void onContactBackupInterrupted(boolean silent) {
        // A non-silent interruption shows its text on id 1, replacing any other contact sync
        // notice.
        if (!silent) {
            showAppNotification(1, getResources().getString(R.string.contact_backup_interrupted));
        }
    }

    @Override
    public final void onCountUpdated(int errorCode) {
        // Broadcasts the sync state first, then maps the code. 15 resets the app while provisioned
        // unless MDN_CHANGED_RESET_APP is already stored, otherwise it shows the account error. 5
        // means a temporary failure, 32235 shows upgrade text, 4547 or 10050 mean suspended, and
        // anything else is a generic failure. Example: a second 15 after a reset only notifies.
        sendBroadcast(syncStateIntent);
        if (15 == errorCode) {
            if (mNabUtil.isStateProvisioned() && !mNabUiUtils.getNabPreferences().contains("MDN_CHANGED_RESET_APP")) {
                logOutAndResetApp(15);
            } else {
                showAccountErrorNotification(15);
            }
        } else if (5 == errorCode) {
            showAppNotification(1, getResources().getString(R.string.contact_sync_failed_temporary));
        } else if (32235 == errorCode) {
            showNotification(1, getResources().getString(R.string.contact_sync_upgrade_title), getResources().getString(R.string.upgrade_supported_text));
        } else if (433 != errorCode && (4547 == errorCode || 10050 == errorCode)) {
            showAppNotification(1, getResources().getString(R.string.account_suspended_text));
        } else {
            showAppNotification(1, getResources().getString(R.string.contact_sync_failed));
        }
        // Every outcome ends with the in-process "com.sync.contacts.failure" broadcast.
        sendLocalBroadcast("com.sync.contacts.failure");
    }

    public final void onContactSyncSucceeded(boolean silent) {
        // Broadcasts the sync state, shows success on id 1 unless silent, then sends
        // "com.sync.contacts.success" in-process.
        sendBroadcast(syncStateIntent);
        if (!silent) {
            showAppNotification(1, getResources().getString(R.string.contact_sync_succeeded));
        }
        sendLocalBroadcast("com.sync.contacts.success");
    }

    @Override
    public final void setWifiOnly(boolean initialBackup) {
        // Shows contact sync in progress on id 1; later success or failure notices replace it.
        showAppNotification(1, getResources().getString(R.string.contact_sync_in_progress));
    }

    private void sendLocalBroadcast(String action) {
        // Goes through the local broadcast manager, so only receivers in this process get it.
        Intent intent = new Intent(action);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void onSyncPaused() {
        showAppNotification(3, getResources().getString(R.string.message_sync_blocked));
    }

    public final void notifyMessageSyncDeferred() {
        showAppNotification(3, getResources().getString(R.string.message_sync_deferred));
    }

    private Intent createNewTaskIntent(Class<?> clzz) {
        Intent intent = IntentFactory.createIntentForClass(this, clzz);
        // NEW_TASK with CLEAR_TASK starts the activity in a fresh task from the application
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    public final void createDefaultRepository() throws ModelException {
        // Creates the default repository only once. The flag is set only after ensureRepository
        // returns, so a ModelException leaves it unset and the next call tries again.
        if (!mPreferencesEndPoint.getBoolean("repoandfoldercreatedkey")) {
            mLog.verboseFormat(APPLICATION_SYNCDRIVE, "creating default repo");
            mApiConfigManager.initRepositoryConfig();
            mRepositoryManagerProvider.get().ensureRepository();
            mPreferencesEndPoint.setBoolean("repoandfoldercreatedkey", true);
        }
    }

    final void showAccountErrorNotification(int errorCode) {
        // Code 15 also sets MDN_CHANGED_IGNORE_PROVISIONED_STATE_FOR_DIALOG and notifies on id 6.
        // 4178 and the suspension codes share id 7, so each replaces the other. All open
        // NabSplashLogoActivity in a fresh task, and other codes show nothing.
        switch (errorCode) {
            case 15:
                mNabUiUtils.getNabPreferences().edit()
                        .putBoolean("MDN_CHANGED_IGNORE_PROVISIONED_STATE_FOR_DIALOG", true).apply();
                showNotificationWithIntent(6, getResources().getString(R.string.mdn_changed_text), createNewTaskIntent(NabSplashLogoActivity.class), 2);
                break;
            case 4178:
                showNotificationWithIntent(7, getResources().getString(R.string.nab_deactivated_text), createNewTaskIntent(NabSplashLogoActivity.class), 2);
                break;
            case 4547:
            case 10050:
                showNotificationWithIntent(7, getResources().getString(R.string.account_suspended_reset_text), createNewTaskIntent(NabSplashLogoActivity.class), 2);
                break;
            default:
                break;
        }
    }

    @Override
    public final void onProgressChanged(int errorCode) {
        // The same one-reset-per-MDN-change rule applies here as in onCountUpdated.
        if (15 == errorCode) {
            if (mNabUtil.isStateProvisioned() && !mNabUiUtils.getNabPreferences().contains("MDN_CHANGED_RESET_APP")) {
                logOutAndResetApp(15);
            } else {
                showAccountErrorNotification(15);
            }
        } else if (4178 == errorCode) {
            // 4178 always resets, with no flag guarding it. 4547 and 10050 also reset, and any
            // other code only shows backup_cancelled on id 3.
            logOutAndResetApp(4178);
        } else if (4547 != errorCode && 10050 != errorCode) {
            showAppNotification(3, getResources().getString(R.string.backup_cancelled));
        } else {
            logOutAndResetApp(errorCode);
        }
    }

    private void showNotificationWithIntent(int notificationId, String text, Intent intent, int priority) {
        // Posts with the default title at priority 2.
        postNotification(notificationId, getString(R.string.notification_default_title), text, intent, 2);
    }

    private void postNotification(int notificationId, String title, String text, Intent intent, int priority) {
        // Every pending intent here uses request code 0. The factory builds a public, prioritized
        // notification that replaces any notification with the same id.
        PendingIntent pendingIntent = PendingIntentFactory.createActivityIntent(this, 0, intent, 0);
        Notification notification = mNotificationFactory.createPrioritizedNotification(R.drawable.notification_icon, text,
                com.minonia.mockable.java.lang.SystemUtils.currentTimeMillis(), priority)
                .setContentTitle(title).setVisibility(Notification.VISIBILITY_PUBLIC).setContentIntent(pendingIntent).setContentText(text).build();
        mNotificationManager.notify(notificationId, notification);
    }

    /**
     * Returns the display value matching the given key, or the key itself when there is none.
     */
    public final String getLocalizedName(String name) {
        // Matches case-insensitively against display_name_keys and returns the value at the same
        // index; arrays of different lengths leave the name unchanged. Example: keys ["photos"]
        // and values ["Photos"] turn "PHOTOS" into "Photos", while "music" stays "music".
        String[] keys = getResources().getStringArray(R.array.display_name_keys);
        String[] values = getResources().getStringArray(R.array.display_name_values);
        if (keys.length == values.length) {
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].equalsIgnoreCase(name)) {
                    name = values[i];
                    return name;
                }
            }
            return name;
        }
        return name;
    }

    @Override
    public final void onUploadProgress(int code) {
        // Eligibility notices share id 5. 4548 uses the expired title, 4546 the pending title, and
        // anything else the default title; all open NabSplashLogoActivity at priority 16.
        if (4548 == code) {
            postNotification(5, getString(R.string.eligibility_expired_title), getString(R.string.eligibility_text), createNewTaskIntent(NabSplashLogoActivity.class), 16);
        } else if (4546 == code) {
            postNotification(5, getString(R.string.eligibility_pending_title), getString(R.string.eligibility_text), createNewTaskIntent(NabSplashLogoActivity.class), 16);
        } else {
            postNotification(5, getString(R.string.notification_default_title), getString(R.string.eligibility_text), createNewTaskIntent(NabSplashLogoActivity.class), 16);
        }
    }

    @Override
    public final void onErrorCode(int code) {
        // Reminder variants of the same texts on id 5, so a reminder replaces an earlier
        // eligibility notice.
        if (4548 == code) {
            postNotification(5, getString(R.string.eligibility_reminder_expired_title), getString(R.string.eligibility_reminder_text), createNewTaskIntent(NabSplashLogoActivity.class), 16);
        } else if (4546 == code) {
            postNotification(5, getString(R.string.eligibility_reminder_pending_title), getString(R.string.eligibility_reminder_text), createNewTaskIntent(NabSplashLogoActivity.class), 16);
        } else {
            postNotification(5, getString(R.string.notification_default_title), getString(R.string.eligibility_reminder_text), createNewTaskIntent(NabSplashLogoActivity.class), 16);
        }
    }

    // Compares the text up to the second dot. "17.3.1" and "17.3.4" both give "17.3" and match,
    // while "17.3.1" and "17.4.0" do not. Either name being null gives false, and non-null names
    // need at least two dots.
    private boolean isSameMajorMinorVersion(String newVersion, String oldVersion) {
        boolean same = false;
        if (newVersion != null && oldVersion != null) {
            int oldIndex = oldVersion.indexOf('.', oldVersion.indexOf('.') + 1);
            int newIndex = newVersion.indexOf('.', newVersion.indexOf('.') + 1);
            String initialOldVersionDigit = oldVersion.substring(0, oldIndex);
            String initialNewVersionDigit = newVersion.substring(0, newIndex);
            mLog.verboseFormat(APPLICATION_SYNCDRIVE, "initialOldVersionDigit :" + initialOldVersionDigit);
            mLog.verboseFormat(APPLICATION_SYNCDRIVE, "initialNewVersionDigit : " + initialNewVersionDigit);
            same = initialOldVersionDigit.equals(initialNewVersionDigit);
        }
        return same;
    }

    @Override
    @SuppressLint("NewApi")
    public final void retry(int failureCount) {
        // Backoff: a count of 1 waits 10 minutes, and counts 2 to 10 wait 10 minutes times (n² −
        // 1): 2 gives 30 minutes, 3 gives 80 and 10 gives 990. Above 10 no alarm is set. Reusing
        // request code 32541 with FLAG_UPDATE_CURRENT means a new alarm replaces the pending one.
        long huxRetryAlarmTime;
        if (10 < failureCount) {
            huxRetryAlarmTime = -1L;
        } else if (1 == failureCount) {
            huxRetryAlarmTime = System.currentTimeMillis() + 600000L;
        } else {
            huxRetryAlarmTime = System.currentTimeMillis() + (long) (600000.0 * (Math.pow(failureCount, 2.0) - 1.0));
        }
        if (-1L == huxRetryAlarmTime) {
            mLog.verboseFormat(APPLICATION_SYNCDRIVE, "setHuxRetryHelperAlarm Max attempt reached so don't schedule new alarm");
        } else {
            PendingIntent alarmPendingIntent = PendingIntentFactory.createBroadcastIntent(this, 32541, new Intent(this, HuxRetryAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
            // On Marshmallow and later, setExactAndAllowWhileIdle lets the alarm fire during idle
            // mode.
            if (ApiConfigManager.isMarshmallowOrLater()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, huxRetryAlarmTime, alarmPendingIntent);
            } else {
                alarmManager.setExact(android.app.AlarmManager.RTC_WAKEUP, huxRetryAlarmTime, alarmPendingIntent);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only initial_sync_finished turning true triggers tracking. The listener then
        // unregisters, so tracking happens at most once per process.
        if ("initial_sync_finished".equals(key) && prefs.getBoolean(
                key, false)) {
            // Only when initial sync is done then we track media favorite counts...
            trackMediaFavoritesFirstSync(true);
            getSharedPreferences("GeneralPref", Context.MODE_PRIVATE)
                    .unregisterOnSharedPreferenceChangeListener(this);
        }
    }


    private void trackMediaFavoritesFirstSync(boolean isFirstDbSync) {
        // isFirstDbSync is only logged; both callers start the same vault favourites fetch.
        mLog.verboseFormat(APPLICATION_SYNCDRIVE, "setMediaFavoritesCountLocalyticsDashBoard is firstdatabase sync : " + isFirstDbSync);
        analyticsMediaFavorite.setContext(this);
        analyticsMediaFavorite.fetchFavoritesFromVault();
    }


    // Crash handler installed last in onCreate. It lets ACRA report the crash first and then
    // forwards to the handler that was the default when it was built.
    static protected class ACRAExceptionHandler implements
            Thread.UncaughtExceptionHandler {

        private final Thread.UncaughtExceptionHandler defaultHandler;
        private final com.minonia.mockable.java.lang.ThreadUtils threadUtils;

        public ACRAExceptionHandler(com.minonia.mockable.java.lang.ThreadUtils threadUtils) {
            this.threadUtils = threadUtils;
            // Captures the default handler at construction, which in onCreate is the
            // ApplicationUncaughtExceptionHandler set earlier.
            this.defaultHandler = com.minonia.mockable.java.lang.ThreadUtils.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread thread, Throwable exception) {

            // Clears this thread's handler and the default handler so that an exception thrown
            // while reporting is not sent here again. ACRA then reports, and the captured handler
            // runs last.
            thread.setUncaughtExceptionHandler(null);
            com.minonia.mockable.java.lang.ThreadUtils.setDefaultUncaughtExceptionHandler((Thread.UncaughtExceptionHandler) null);

            ACRAUtils.handleUncaughtException(thread, exception);

            // Call original handler.
            defaultHandler.uncaughtException(thread, exception);
        }
    }
}
