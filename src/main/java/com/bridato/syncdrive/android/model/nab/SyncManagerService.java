/*
 * Runs contact-sync and account operations for the app as an Android service, exposed to local
 * callers through a binder and also driven by start intents. Each public operation maps to a
 * numeric operation type. `performServiceOperation` turns that type into an `IOperation` from the
 * injected `ISyncManager`, starts it and blocks on `join`. `isValidResult` turns a failed result
 * into a `NabException`. `handleOperationException` either fetches fresh tokens through
 * `getAppTokens` and retries the operation once, or shows the deactivation screen, or rethrows.
 * The fields `cOperation`, `result`, `lastGetTokenSaveTime`, `accountName` and the HH retry flag
 * are shared across these calls, so later calls depend on what earlier ones left behind.
 */
package com.bridato.syncdrive.android.model.nab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.rpc.IOperation;
import com.torsavio.android.sync.rpc.ISyncManager;
import com.torsavio.android.sync.rpc.ISyncProgressListener;
import com.torsavio.android.sync.rpc.OperationResult;
import com.torsavio.android.sync.service.impl.SyncManagerImpl;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.R;
import com.bridato.syncdrive.android.model.application.InjectedService;
import com.bridato.syncdrive.android.model.application.LcidChangeListener;
import com.bridato.syncdrive.android.model.application.SyncListener;
import com.bridato.syncdrive.android.model.atp.AtpHelper;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.handler.TokenResultHandler;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.nab.utils.DownloadConfigTaskFactory;
import com.bridato.syncdrive.android.model.nab.utils.HuxServiceHelper;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.ContactsDeleteNotificationReceiver;
import com.bridato.syncdrive.android.model.util.PackageNameHelper;
import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.UnitValuePair;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.tos.TermsOfServicesManager;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Provider;

public class SyncManagerService extends InjectedService implements Constants, SyncManager {

    /**
     * Intent action the contacts-delete receiver listens for; the receiver is registered when a
     * sync (type 11) starts with a non-null configuration and unregistered after a sync validates.
     */
    private static final String CONTACTS_DELETE_NOTIFICATION = "contacts_delete_notification";
    /**
     * Configuration key set only by the delayed `timer` retry; when it is present, a failing
     * `initiateSyncNow` skips `handleOperationException`, so the retry gets no token refresh and
     * its error is dropped.
     */
    private static final String VZCHUX54_RETRY_KEY = "VZCHUX-54";
    private static final String TAG = SyncManagerService.class.getSimpleName();
    @Inject
    DownloadConfigTaskFactory mDownloadConfigTaskFactory;
    @Inject
    NabUtil mNabUtil;
    @Inject
    AtpHelper mAtpHelper;
    @Inject
    LooperUtils mLooperUtils;
    @Inject
    SyncUtils mSyncUtils;
    @Inject
    Analytics mCientAnalytics;
    @Inject
    HuxServiceHelper huxServiceHelper;
    @Inject
    AuthenticationStorage mAuthenticationStorage;
    @Inject
    TokenResultHandler tokenResultHandler;
    @Inject
    Handler handler;
    @Inject
    SyncManagerServiceHuxHelper syncManagerServiceHuxHelper;
    @Inject
    PreferenceManager mPreferenceManager;
    @Inject
    LocalBroadcastManager localBroadcastManager;
    @Inject
    Log mLog;
    @Inject
    PackageNameHelper mPackageNameHelper;
    @Inject
    com.minonia.mockable.java.lang.ThreadUtils mThreadUtils;
    @Inject
    TermsOfServicesManager termsOfServicesManager;
    @Inject
    SyncConfigurationPrefHelper mSyncConfigurationPrefHelper;
    @Inject
    Provider<PackageSignatureHelper> mPackageSignatureHelperProvider;
    @Inject
    LcidChangeListener mLcidChangeListener;
    @Inject
    IntentFactory mIntentFactory;

    /**
     * Single binder instance handed to every client in `onBind`; it gives the client this same
     * service object.
     */
    private final IBinder SyncManagerBinder = new SyncManagerLocalBinder();
    /**
     * Most recently created operation, whatever its type; it is replaced by every
     * `performServiceOperation` and `getAppTokens` call, and it is what `cancelOngoingSyncOp`
     * cancels and `isTaskOngoing` inspects.
     */
    private IOperation cOperation;
    /**
     * Last token result, kept between calls so the next `getAppTokens` can decide through
     * `hasTheTimeIntervelReached` whether to fail fast instead of calling the server again.
     */
    OperationResult result;
    /**
     * Wall-clock milliseconds recorded after the last token operation finished; it starts at 0, so
     * the first `getAppTokens` call always sees more than 10000 ms elapsed.
     */
    long lastGetTokenSaveTime;
    /**
     * One worker thread, so the HUX setup runnables queued from `onStartCommand` run one at a time
     * in the order their intents arrived; `onDestroy` shuts it down.
     */
    private ExecutorService mExecutor = Executors.newFixedThreadPool(1);
    /**
     * Set through `setmRetryContactSyncIfInitialSyncFromHHFailed` and always cleared in the
     * `finally` of `initiateSyncNow`, so it affects only the next sync attempt.
     */
    private boolean mRetryContactSyncIfInitialSyncFromHHFailed;
    /**
     * Read only by `hasTheTimeIntervelReached`, which can return true only while this is true.
     */
    private boolean USER_IS_NOT_AUTHENTICATED_NEED_CREDENTIALS;

    /**
     * Receiver for contacts-delete notifications sent during a sync; registration depends on the
     * sync configuration being non-null (see `performServiceOperation` type 11).
     */
    private BroadcastReceiver mContactsDeleteNotificationReceiver = new ContactsDeleteNotificationReceiver();
    /**
     * Account whose contact statistics were last refreshed by `initiateSyncNow`;
     * `handleOperationException` reuses it when a retried sync succeeds, so it can hold the value
     * from an earlier call.
     */
    String accountName;

    @Inject
    SyncListener mSynclistener;

    @Inject
    ApiConfigManager mApiConfigManager;

    /**
     * Delayed retry of a failed initial sync, run on its own thread from the catch block of
     * `initiateSyncNow`. It lowers its priority to background, sleeps 420000 ms, then asks for a
     * forced full sync. The config carries `VZCHUX54_RETRY_KEY`, so a second failure is neither
     * retried with tokens nor rethrown.
     */
    private Runnable timer = new Runnable() {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            //Wait for seven minutes
            try {
                mThreadUtils.sleep(420000L);
            } catch (InterruptedException e) {
                // No action for exceptions
            }
            Map<String, Object> config = new HashMap<>();
            config.put("FORCEFULL_SYNC", true);
            config.put(VZCHUX54_RETRY_KEY, true);
            try {
                // `initiateSyncNow` is synchronized, so this call waits for any sync already
                // running. A `NabException` from the retry is ignored here.
                initiateSyncNow(config, null, null);
            } catch (NabException e) {
            }
        }
    };

    @Inject
    ISyncManager syncManager;

    /**
     * Always returns `START_NOT_STICKY`, so Android does not recreate the service with a null
     * intent after killing it. The work depends on the intent action; an intent with no action
     * does nothing beyond the superclass call.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int resultFlag = START_NOT_STICKY;
        super.onStartCommand(intent, flags, startId);
        if (intent != null && intent.getAction() != null) {
            // Only this action is matched ignoring case; the setup actions below need an exact
            // match.
            if (intent.getAction().equalsIgnoreCase("com.minonia.android.sync.contentHub.service.ReceiverAction")) {
                final Bundle extras = intent.getExtras();
                // A missing `SYNC_RECEIVER` extra reads as false, and then no background sync is
                // started.
                boolean bgContactSync = extras.getBoolean("SYNC_RECEIVER");
                if (bgContactSync) {
                    boolean bgSyncAfterSms = true;
                    Intent trigger = extras.getParcelable("OP_TRIGGER");
                    // The trigger intent's sync type defaults to 0 when absent. Type 2 is the only
                    // value that gets special handling below.
                    int opTrigger = trigger.getIntExtra("com.torsavio.android.sync.extra.SYNC_TYPE", 0);
                    // A type-2 trigger is dropped only when all three hold: background data is
                    // off, the trigger type is 2, and the stored contact sync statistics return 0.
                    if (opTrigger == 2 && !isBGDataAllowed() &&
                            mNabUtil.getContactsSyncStatsFromDatabase() == 0) {
                        bgSyncAfterSms = false;
                    }
                    // A detected MDN change reports count 15 to the listener and suppresses the
                    // sync, even if the earlier check allowed it.
                    if(mNabUtil.isMDNChangeDetected()) {
                        mSynclistener.onCountUpdated(15);
                        bgSyncAfterSms = false;
                    }
                    if (bgSyncAfterSms) {
                        // Passes `false`, so when SAS notification is enabled the listener gets
                        // wifi-only, charging and roaming set to false around the sync.
                        doBackGroundContactSync(extras, false);
                    }
                }
            } else if ("com.minonia.hh.START_SETUP".equals(intent.getAction())) {
                // The account summary runnable is queued on `mExecutor`, while the config download
                // is started from this thread, so the two are not ordered against each other.
                mExecutor.execute(syncManagerServiceHuxHelper.getAccountSummaryRunnable(this));
                downloadSncConfigAsyncTask();
            } else if ("com.minonia.hh.GET_UI".equals(intent.getAction())) {
                huxServiceHelper.processGetUIIntentForHux();
            } else if ("com.minonia.hh.INITIATE_PROVISIONING".equals(intent.getAction())) {
                mExecutor.execute(syncManagerServiceHuxHelper.getInitiateProvisioningRunnable(intent, this));
            } else if ("com.minonia.hh.DO_PROVISION".equals(intent.getAction())) {
                mExecutor.execute(syncManagerServiceHuxHelper.getDoProvisionRunnable(this));
            } else if ("com.minonia.hh.END_SETUP".equals(intent.getAction())) {
                // `apply` writes the END_SETUP marker asynchronously. The provision-failure
                // handling then runs with argument 0.
                getApplicationContext().getSharedPreferences("hux_prefs", Context.MODE_PRIVATE).edit()
                        .putBoolean("com.brinotix.mediamanager.END_SETUP", true).apply();
                huxServiceHelper.handleHuxProvisionFailureIfNeeded(0);
            }
        }
        return resultFlag;
    }

    /**
     * Runs a background contact sync on a new thread per call. When the extras hold an
     * `OP_TRIGGER` intent, the config carries it plus `skipUpdateCheck`; otherwise the sync runs
     * with a null config. Failures are rate-limited: the first failure only stores its time, and
     * later failures notify the listener only when more than `getConfigIntAB()` hours have passed
     * since that stored time.
     */
    private void doBackGroundContactSync(final Bundle extras, final boolean enabled) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Intent trigger = null;
                    if(isSasNotificationEnabled())
                    {
                        mSynclistener.setWifiOnly( enabled );
                    }
                    trigger = extras.getParcelable("OP_TRIGGER");
                    HashMap<String, Object> config = null;
                    if (trigger != null) {
                        config = new HashMap<>();
                        config.put("OP_TRIGGER", trigger);
                    }
                    if(isSasNotificationEnabled())
                    {
                        mSynclistener.setCharging( enabled );
                    }
                    if (config != null) {
                        config.put("skipUpdateCheck", true);
                    }
                    // `initiateSyncNow` handles token errors and some failures itself. Only a
                    // `NabException` that escapes it reaches the catch block, skipping the
                    // timestamp reset below.
                    initiateSyncNow(config, null, null);
                    // Success resets the failure time to 0, so the next failure is treated as a
                    // first failure and is recorded without a notification.
                    mNabUtil.getNabPreferences().edit().putLong("last_schedule_sync_failure_time",
                                                                0L).apply();
                    if(isSasNotificationEnabled())
                    {
                        mSynclistener.setRoaming( enabled );
                    }
                    // The service stops itself only when the app is not in the foreground and
                    // `cOperation` is missing or finished (state 4), so a sync started elsewhere
                    // keeps it alive.
                    if (!mSyncUtils.isAppInForeground() && !isTaskOngoing()) {
                        // Stop the service started for the background sync
                        stopService();
                    }
                } catch (NabException e) {
                    long lastFailTimeStamp = mNabUtil.getNabPreferences().
                            getLong("last_schedule_sync_failure_time", 0L);
                    // Example: with `getConfigIntAB()` returning 24 and a stored failure 25 hours
                    // old, the difference exceeds 24 × 3600000 ms, so the error code is reported
                    // and the stored time moves to now; a failure 2 hours later is then silent.
                    if (0 < lastFailTimeStamp) {
                        long difference = System.currentTimeMillis() - lastFailTimeStamp;
                        boolean isMoreThanConfigAB = difference > mApiConfigManager.getConfigIntAB()
                                * 3600000;
                        if (isMoreThanConfigAB) {
                            mSynclistener.onCountUpdated(e.getErrorCode());
                            mNabUtil.getNabPreferences().edit().putLong("last_schedule_sync_failure_time",
                                    System.currentTimeMillis()).apply();
                        }
                    }
                    // `lastFailTimeStamp` is the value read before the branch above, so after that
                    // branch updates the preference this check is still false and the time is not
                    // written twice.
                    if (0 == lastFailTimeStamp) {
                        mNabUtil.getNabPreferences().edit().putLong("last_schedule_sync_failure_time",
                                System.currentTimeMillis()).apply();
                    }
                    mLog.verboseFormat(TAG, TAG, e);
                }
            }
        }).start();
    }

    /**
     * Thin wrapper around `stopSelf`, used by the background sync thread once it has no more work.
     */
    private void stopService() {
        stopSelf();
    }

    /**
     * `shutdown` lets queued HUX runnables finish but accepts no new ones. Destruction then waits
     * at most 3 seconds for them before continuing.
     */
    @Override
    public void onDestroy() {
        mExecutor.shutdown();
        try {
            mExecutor.awaitTermination(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            mLog.verboseWithThrowable(TAG, "Couldn't await termination", e);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return SyncManagerBinder;
    }

    /**
     * Local-only binder: clients in the same process cast it and call `getService` to use this
     * service through the `SyncManager` interface.
     */
    public class SyncManagerLocalBinder extends Binder {
        public SyncManager getService() {
            return SyncManagerService.this;
        }
    }

    /**
     * Cancels whatever operation `cOperation` last referred to, which may be a token or settings
     * call rather than a sync. If nothing was ever started it does nothing. After cancelling, a
     * `contacts_backup_status` of 1 is turned into error status 3.
     */
    @Override
    public void cancelOngoingSyncOp() throws NabException {

        if (null != cOperation) {
            cOperation.cancel();
            mSyncUtils.setBackupInProgress();
            if(1 == mPreferenceManager.getInt("contacts_backup_status", 0)) {
                mSyncUtils.markContactBackupError("contacts_backup_status", 3);
            }
        }

    }

    /**
     * Runs a contact sync (operation type 11). It is synchronized on the service, so the timer
     * retry and background threads queue behind a running sync. It returns null when the failure
     * is handed to the delayed retry or swallowed for a retry run. It can also return null when
     * `handleOperationException` chose not to retry. It can throw when `handleOperationException`
     * rethrows.
     */
    @Override
    public synchronized OperationResult initiateSyncNow(Map<String, Object> configuration, final ISyncProgressListener listener, SyncManagerImpl syncManager) throws NabException {

        OperationResult doSyncOpResult = null;
        try {
            mLog.verboseFormat(TAG, " <<< randomization  setUpgradeFirstSyncRandomizeTime to zero >>>");
            // A non-zero randomized upgrade time means a post-upgrade first sync was pending. That
            // case is converted into a forced full sync, and the time is then zeroed whatever its
            // value was.
            if (0L != mNabUtil.getUpgradeFirstSyncRandomizeTime()) {
                mNabUtil.getSessionManagerInstance(this).putBoolean("FORCE_FULL_SYNC_NEEDED", true);
                mNabUtil.getSessionManagerInstance(this).remove("upgrade_needed");
            }
            mNabUtil.setUpgradeFirstSyncRandomizeTime(0L);
            mLog.verboseFormat(TAG, "Contacts Full Sync : %b", mNabUtil.getNabPreferences().getBoolean("FULL_SYNC",false));
            // The stored `FULL_SYNC` request reaches the sync only through a non-null
            // configuration. The `finally` block clears it either way, so one attempt consumes it.
            if(mNabUtil.getNabPreferences().getBoolean("FULL_SYNC",false)) {
                if(configuration != null) {
                    configuration.put("FULL_SYNC", true);
                }
            }
            doSyncOpResult = performServiceOperation(configuration, 11);
            // Throws on result code 3, which skips the unregister and the statistics refresh below
            // and goes to the catch block.
            isValidResult(doSyncOpResult);
            localBroadcastManager.unregisterReceiver(mContactsDeleteNotificationReceiver);
            // Only code 0 clears the forced-full-sync flag; code 2 also passes validation but
            // leaves the flag for the next sync.
            if (doSyncOpResult != null && doSyncOpResult.getCode() == 0) {
                mNabUtil.getSessionManagerInstance(this).remove("FORCE_FULL_SYNC_NEEDED");
            }
            if (configuration != null) {
                // Account resolution: an explicit `accountName` wins. Otherwise the device MDN is
                // used unless resource flag J is on or authorization is VZT, in which case the
                // provisioned MDN is used. With a null configuration no refresh happens.
                if (configuration.containsKey("accountName")) {
                    accountName = (String) configuration.get("accountName");
                    refreshContactsDataStatistics(accountName);
                } else {
                    if (!mApiConfigManager.isResourceFlagJ()
                            && !mNabUtil.isAuthorizationTypeVZT()) {
                        accountName = mNabUtil.getDeviceMdn();
                    } else {
                        accountName = mNabUtil.getProvisionedMdnFromPreferences();
                    }
                    if (accountName != null) {
                        refreshContactsDataStatistics(accountName);
                    }
                }
            }
        } catch (NabException nabe) {
            // When the HH retry flag is set, the failure reports count 32235 and hands off to the
            // seven-minute `timer` thread. The method then returns null. The flag is cleared in
            // `finally`, so the timer's own failure does not start another timer.
            if (mRetryContactSyncIfInitialSyncFromHHFailed) {
                mSynclistener.onCountUpdated(32235);
                new Thread(timer).start();
            } else if ((configuration != null && !configuration.containsKey(VZCHUX54_RETRY_KEY)) ||
                    null == configuration) {
                // Regular calls go through token refresh and a single retry; runs carrying the
                // retry key fall through and return null.
                doSyncOpResult = handleOperationException(nabe, configuration, 11);
            }
        } catch (RemoteException e) {
            throw new NabException(e);
        } finally {

            mRetryContactSyncIfInitialSyncFromHHFailed = false;
            mNabUtil.getNabPreferences().edit().putBoolean("FULL_SYNC",false).apply();
            mLog.verboseFormat(TAG, "Contacts Full Sync : %b", mNabUtil.getNabPreferences().getBoolean("FULL_SYNC",false));
        }

        return doSyncOpResult;
    }

    /**
     * Asks the provider to recompute contact statistics for the account. The observer unregisters
     * itself on its first change, so each call listens for one notification only. It is bound to
     * the main looper, so `onChange` runs on the main thread.
     */
    private void refreshContactsDataStatistics(String accountName) {
        Handler handler = new Handler(Looper.getMainLooper());
        Dataclasses.DataclassStatistics.scheduleRefresh(getContentResolver(), new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                getContentResolver().unregisterContentObserver(this);
            }
        }, accountName);
    }

    /**
     * Reads the secure `background_data` setting. Only the exact string "0" counts as disabled; a
     * missing value or any other string counts as allowed.
     */
    private boolean isBGDataAllowed() {
        boolean isBGenabled = true;
        String str = android.provider.Settings.Secure.getString(getContentResolver(), "background_data");
        mLog.debug(TAG, "BACKGROUND_DATA Value= %s", str);
        if ((str != null) && "0".equals(str)) {
            isBGenabled = false;
        }
        mLog.debug(TAG, "*****BASMS- BG data is off %b", isBGenabled);

        return isBGenabled;
    }

    /**
     * Goes through `performSyncServiceOperation`, so token errors get the same refresh-and-retry
     * handling as the other wrappers; any returned result is discarded.
     */
    @Override
    public void applySettings(Map<String, Object> configuration, SyncManagerImpl syncManager) throws NabException {
        performSyncServiceOperation(configuration, 4);
    }

    @Override
    public void resetApp(Map<String, Object> configuration, SyncManagerImpl syncManager) throws NabException {
        performSyncServiceOperation(configuration, 5);
    }

    /**
     * True only when the provider's `app.state` setting exists and equals 1; a missing setting
     * counts as not provisioned.
     */
    @Override
    public boolean isSyncServiceProvisioned() {
        Integer status = com.torsavio.android.sync.provider.Settings.SettingsTable.getIntSetting(getContentResolver(),
                "app.state");
        return status != null && 1 == status.intValue();
    }

    /**
     * Fail-fast test for `getAppTokens`. All of these must hold for it to be true: a previous
     * token result exists and was not code 0, a callback was given, no more than 10 s have passed,
     * the credentials flag is set, and the configuration lacks `loginUsername`.
     */
    private boolean hasTheTimeIntervelReached(boolean hasTimeElapsed, OperationResult operationResult, Map<String,
            Object> configuration, IAuthInterface iAuthInterface) {
        return null != operationResult && (0 != operationResult.getCode() &&
                null != iAuthInterface && !hasTimeElapsed
                && USER_IS_NOT_AUTHENTICATED_NEED_CREDENTIALS && (null == configuration ||
                !configuration.containsKey("loginUsername")));

    }


    /**
     * Fetches app tokens through operation type 9's `doGetTokens`, then passes the joined result
     * through `tokenResultHandler`, which may replace it. It is not synchronized, and it replaces
     * `cOperation`, `result` and `lastGetTokenSaveTime` as it goes.
     */
    @Override
    public OperationResult getAppTokens(Map<String, Object> configuration,
                                        IAuthInterface iAuthInterface, int currenOpType) throws NabException {
        OperationResult tokenOperationResult;
        // Deactivated accounts get failure 37 and a null result only when a callback is supplied;
        // `handleOperationException` passes no callback, so this check does not apply to its
        // retries.
        if(avoidMediaCallAfterDeactivate(iAuthInterface)) return null;
        long timeStampAfterApiCallFail = System.currentTimeMillis();
        mLog.info(TAG, "Time elapsed is : %dms", timeStampAfterApiCallFail - lastGetTokenSaveTime);
        // Strictly more than 10000 ms: a call 4000 ms after the last token fetch gives false,
        // while one 12000 ms after gives true.
        boolean hasTimeElapsed = 10000L < timeStampAfterApiCallFail - lastGetTokenSaveTime;
        if (hasTheTimeIntervelReached(hasTimeElapsed, result, configuration, iAuthInterface)) {
            mLog.verboseFormat(TAG, "result.getData() : %s", result.getData());
            // Failure 37 plus the wifi login screen replaces the server call; the method then
            // returns null without touching `result` or the timestamp.
            iAuthInterface.failure(37);
            mNabUtil.launchWifiActivity(getApplicationContext());
            mLog.info(TAG, "Launching wifi login within hasTheTimeIntervelReached");
            tokenOperationResult = null;
        } else {
            Map<String, Object> configMap;

            mLog.info(TAG, "Configuration Map is : %s", configuration);

            // With no configuration, a recent saved login may supply one; otherwise the token call
            // is made with whatever `populateConfiguration` returned, possibly null.
            if (configuration == null) {
                configMap = populateConfiguration(null, timeStampAfterApiCallFail);
            } else {
                configMap = configuration;
            }
            cOperation = syncManager.doGetTokens(configMap);
            cOperation.start();
            result = cOperation.join();
            // Recorded after `join` and before result handling, so the 10 s window starts when the
            // server call finished.
            lastGetTokenSaveTime = System.currentTimeMillis();
            result = tokenResultHandler.handleTokenResponse(this, result, iAuthInterface, configMap, currenOpType);
            //Any exception raised in a function down the stack needs to be bubbled up for proper handling
            //Hence, the below check is added
            isValidResult(result);
            tokenOperationResult = result;
        }
        return tokenOperationResult;
    }

    /**
     * Returns true after sending failure 37 when a callback exists and the account is marked
     * deactivated, making `getAppTokens` return null without a server call.
     */
    private boolean avoidMediaCallAfterDeactivate(IAuthInterface iAuthInterface) {
        if(iAuthInterface != null && mAuthenticationStorage.isAccountDeactivated()) {
            iAuthInterface.failure(37);
            mLog.verboseFormat(TAG, "Media is retrying even after account deativated");
            return true;
        }
        return false;
    }

    /**
     * Builds token credentials from a login saved within the last 300000 ms (five minutes).
     * `isValid` is true when that window has passed, and then the passed-in configuration (null
     * from `getAppTokens`) is returned unchanged. Example: saved 120000 ms ago gives 120000 <
     * 300000, so a new map with `loginUsername` and `accountName` set to the saved name is built.
     */
    private Map<String, Object> populateConfiguration(Map<String, Object> configuration, long timeStamp) {
        SharedPreferences loginPref = mNabUtil.getNabPreferences();

        if (loginPref.contains("loginUsername")) {
            long savedTimeStamp = loginPref.getLong("SAVED_TIME", 0L);
            mLog.info(TAG, "Time elapsed is : %dms", timeStamp - savedTimeStamp);
            boolean isValid = 300000L < timeStamp - savedTimeStamp;
            mLog.info(TAG, "Time Expired : %b", isValid);

            if (!isValid) {
                configuration = new HashMap<>();

                configuration.put("loginUsername", loginPref.getString("loginUsername", ""));
                configuration.put("accountName", loginPref.getString("loginUsername", ""));
                // The domain header is added only when `getDomainHeader` yields one; it is
                // evaluated twice here.
                if (null != getDomainHeader()) {
                    configuration.put("SAM_DOMAIN_HEADER", getDomainHeader());
                }
            }
        }
        return configuration;
    }

    /**
     * Returns a header only when the `vobs` feature flag is on and the state is provisioned. The
     * value then depends on whether authorization is VZT; otherwise it returns null.
     */
    protected String getDomainHeader() {
        String domainHeader = null;
        if(mApiConfigManager.isFeatureFlagOn("vobs") && mNabUtil.isStateProvisioned()) {
            if(mNabUtil.isAuthorizationTypeVZT()) {
                domainHeader = "vzt.portal.sso";
            } else {
                domainHeader = "vzw.portal.sso";
            }
        }
        return domainHeader;
    }

    /**
     * Common path for most public operations. A code-3 result becomes a `NabException`, which
     * `handleOperationException` answers with a token refresh and one retry, a deactivation
     * screen, or a rethrow. The result may therefore be null, and a `RemoteException` is wrapped.
     */
    private OperationResult performSyncServiceOperation(Map<String, Object> configuration, int operationType)
            throws NabException {
        OperationResult operationResult;
        mLog.info(TAG, "SyncOperationType: %d", operationType);

        try {
            operationResult = performServiceOperation(configuration, operationType);
            isValidResult(operationResult);
        } catch (NabException nabe) {
            mLog.info(TAG, "performSyncServiceOperation NabExceptionErrorCode: %d", nabe.getErrorCode());
            operationResult = handleOperationException(nabe, configuration, operationType);
        } catch (RemoteException e) {
            throw new NabException(e);
        }

        return operationResult;
    }

    /**
     * Each wrapper from here on differs only in the operation type it passes;
     * `performServiceOperation` maps that type to the matching `ISyncManager` call.
     */
    public OperationResult getCloudContacts(Map<String, Object> configuration) throws NabException {
        return performSyncServiceOperation(configuration, 12);
    }

    public OperationResult doGroupsAdd(Map<String, Object> configuration) throws NabException {
        return performSyncServiceOperation(configuration, 13);
    }

    public OperationResult doGroupsAddContact(Map<String, Object> configuration) throws NabException {
        return performSyncServiceOperation(configuration, 14);
    }

    public OperationResult doGroupsDeleteContact(Map<String, Object> configuration) throws NabException {
        return performSyncServiceOperation(configuration, 15);
    }

    public OperationResult doGroupsDelete(Map<String, Object> configuration) throws NabException {
        return performSyncServiceOperation(configuration, 16);
    }

    public OperationResult doModifyCloudContact(Map<String, Object> configuration) throws NabException {
        return performSyncServiceOperation(configuration, 17);
    }

    @Override
    public OperationResult doModifyEndpoints(Map<String, Object> configuration)
            throws NabException {
        return performSyncServiceOperation(configuration, 28);
    }

    public OperationResult doGetGroups(Map<String, Object> configuration) throws NabException {
        return performSyncServiceOperation(configuration, 18);
    }

    public OperationResult doDownloadShareContacts(Map<String, Object> configuration) throws NabException {
        return performSyncServiceOperation(configuration, 19);
    }

    public OperationResult doGetAccountInfo(Map<String, Object> configuration) throws NabException {
        return performSyncServiceOperation(configuration, 25);
    }

    public OperationResult doLinkAccounts(Map<String, Object> configuration) throws NabException {
        return performSyncServiceOperation(configuration, 26);
    }

    /**
     * Type 8 maps to `doProvision` in `performServiceOperation`.
     */
    public OperationResult createAccount(Map<String, Object> configuration, SyncManagerImpl syncManager)
            throws NabException {
        return performSyncServiceOperation(configuration, 8);
    }

    /**
     * Like `performSyncServiceOperation`, but a result that passes validation directly also feeds
     * the analytics dimensions; a result obtained through the token retry does not.
     */
    public OperationResult getAccountSummary(Map<String, Object> configuration, SyncManagerImpl syncManager)
            throws NabException {
        OperationResult accountSummaryOperationResult;

        try {
            accountSummaryOperationResult = performServiceOperation(configuration, 2);
            isValidResult(accountSummaryOperationResult);
            setupAnalyticsDimensions(accountSummaryOperationResult);
        } catch (NabException nabe) {
            mLog.info(TAG, "In getAccountSummary, exception code is : %d", nabe.getErrorCode());
            accountSummaryOperationResult = handleOperationException(nabe, configuration, 2);
        } catch (RemoteException e) {
            throw new NabException(e);
        }

        return accountSummaryOperationResult;
    }

    /**
     * Reads the summary extras as a `HashMap` and does nothing when they are null or empty. Any
     * positive charge tracks "Paid", zero or less tracks "Free". The quota is multiplied by 1024 ×
     * 1024 and rounded to a byte count: 2.5 gives 2621440 bytes, shown rounded. The parsed `lcid`
     * becomes the analytics user id.
     */
    public void setupAnalyticsDimensions(OperationResult accountSummaryOperationResult) {
        @SuppressWarnings("unchecked")
        HashMap<String, Object> convertParseResponsetoMap = (HashMap<String,
                Object>) accountSummaryOperationResult.getExtras();
        if (convertParseResponsetoMap != null && !convertParseResponsetoMap.isEmpty()) {

            SignUpObject signUpObject = getSignUpObject(convertParseResponsetoMap);

            if ((0.0 < signUpObject.getExistingFeature().getChargeDouble())) {
                mCientAnalytics.trackCode(1, "Paid");
            } else {
                mCientAnalytics.trackCode(1, "Free");
            }
            UnitValuePair mTotalQuota = UnitValuePair.fromBytes(
                    Math.round(signUpObject.getExistingFeature().quota * 1024.0 * 1024.0));
            mTotalQuota.setRounded(true);
            mCientAnalytics.trackCode(0, String.valueOf(mTotalQuota));
            mCientAnalytics.trackSocialEvent("Cloud Storage Tier", String.valueOf(mTotalQuota), "APP");
            mCientAnalytics.setUserId(signUpObject.lcid);
        }
    }

    /**
     * Kept as an overridable method so the parsing step can be replaced, for example in tests.
     */
    protected SignUpObject getSignUpObject(HashMap<String, Object> convertParseResponsetoMap) {
        return SignUpObject.parseSignUpGetAccountSummaryResponse(this, convertParseResponsetoMap);
    }

    public OperationResult updateAccount(Map<String, Object> configuration, SyncManagerImpl syncManager)
            throws NabException {
        OperationResult updateOperationResult = performSyncServiceOperation(configuration, 3);
        return updateOperationResult;
    }

    public OperationResult doGetLastSyncStatus(Map<String, Object> configuration, SyncManagerImpl syncManager)
            throws NabException {
        OperationResult syncStatus = performSyncServiceOperation(configuration, 1);
        return syncStatus;
    }

    /**
     * Codes 433, 434, 10006 and 25 trigger a token fetch with no configuration or callback, then
     * one retry of the same operation. The retry happens only when the token result is code 0 and
     * `RE_PROVISION_NEEDED` is not set; otherwise null is returned. The retry's own failure is
     * thrown, not handled again, so this never loops. Code 10007 shows the deactivation screen and
     * returns null; any other code is rethrown.
     */
    private OperationResult handleOperationException(NabException nabe, Map<String, Object> configuration,
                                                     int currentOpType)
            throws NabException {
        OperationResult soperationResult = null;

        if (433 == nabe.getErrorCode()
                || 434 == nabe.getErrorCode()
                || 10006 == nabe.getErrorCode()
                || 25 == nabe.getErrorCode()) {
            OperationResult tokenResult = getAppTokens(null, null, currentOpType);

            if (null != tokenResult) {
                if (0 == tokenResult.getCode()) {
                    try {
                        if (!mNabUtil.getNabPreferences().getBoolean("RE_PROVISION_NEEDED", false)) {
                            soperationResult = performServiceOperation(configuration, currentOpType);

                            isValidResult(soperationResult);

                            // A retried sync refreshes statistics for the stored `accountName`,
                            // which `initiateSyncNow` did not update on this failed attempt.
                            if (null != accountName && 11 == currentOpType) {
                                refreshContactsDataStatistics(accountName);
                            }
                        }
                    } catch (RemoteException e) {
                        throw new NabException(e);
                    }
                }
            }
        } else if (10007 == nabe.getErrorCode()) {
                handleNABDeactivate();
        } else {
            throw nabe;
        }
        return soperationResult;
    }

    /**
     * Records that a reset is needed, then opens the error dialog as a fresh task that clears any
     * existing task and top activities. `NEW_TASK` is required because the start comes from the
     * application context, not an activity. Reset code 0 is passed along.
     */
    protected void handleNABDeactivate() {
        mLog.info(TAG, "handleNABDeactivate()");
        mNabUtil.getNabPreferences().edit().putBoolean("nab_deactivated_reset_app", true).apply();
        Intent errorDialogIntent = IntentFactory.createIntentWithAction("com.bridato.syncdrive.intent.action.ERROR_DIALOG_ACTIVITY");
        errorDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        errorDialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        errorDialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        errorDialogIntent.putExtra("nab_reset_code", 0);
        getApplicationContext().startActivity(errorDialogIntent);
    }

    /**
     * Sends the terms-of-service acceptance event (type 21) with no token retry. On a validation
     * failure, the result gets the marker extra and is carried inside a new `NabException`; a
     * failure thrown by the operation itself carries a null result.
     */
    @Override
    public OperationResult sendTOSAcceptanceUserEvent(Map<String, Object> configuration) throws NabException {
        OperationResult operationResult = null;

        mLog.info(TAG, " sendTOSAcceptanceUserEvent() : configuration -- " + configuration);

        try {
            operationResult = performServiceOperation(configuration, 21);
            isValidResult(operationResult);
        } catch (NabException e) {
            if (operationResult != null) {
                operationResult.getExtras().put("terms_of_service_update", 21);
            }
            NabException nabException = new NabException(e.getErrorMessage(), e.getErrorCode(),operationResult);
            mLog.info(TAG, " Exception --- Terms of service send event, exception : %s", nabException.getErrorMessage());
            throw nabException;
        } catch (RemoteException e) {
            throw new NabException(e);
        }
        return operationResult;
    }

    /**
     * Creates the `ISyncManager` operation for the type, stores it in `cOperation`, starts it and
     * blocks the calling thread on `join` until it ends. Errors reported as result codes come back
     * in the returned result, not as exceptions.
     */
    protected OperationResult performServiceOperation(Map<String, Object> configuration, int operationType) throws RemoteException, NabException {
        switch (operationType) {
            case 4:
                cOperation = syncManager.doApplySettings(configuration);
                break;
            case 12:
                cOperation = syncManager.doGetCloudContacts(configuration);
                break;
            case 17:
                cOperation = syncManager.doModifyCloudContact(configuration);
                break;
            case 15:
                cOperation = syncManager.doGroupsDeleteContact(configuration);
                break;
            case 14:
                cOperation = syncManager.doGroupsAddContact(configuration);
                break;
            case 13:
                cOperation = syncManager.doGroupsAdd(configuration);
                break;
            case 18:
                cOperation = syncManager.doGetGroups(configuration);
                break;
            case 20:
                cOperation = syncManager.doGetSharedContact(configuration);
                break;
            case 19:
                cOperation = syncManager.doDownloadShareContacts(configuration);
                break;
            case 16:
                cOperation = syncManager.doGroupsDelete(configuration);
                break;
            // Only a non-null configuration gets the dedupe and ERP logging flags and the delete
            // threshold, and only then is the delete receiver registered; a null configuration
            // syncs without them.
            case 11:
                SyncProgressListener progressListener = new SyncProgressListener(mLog);
                if (configuration != null) {

                    boolean isClientDedupeFlagOn = mApiConfigManager.isFeatureFlagOn("clientContactsDedupe");
                    configuration.put("clientContactsDedupe", isClientDedupeFlagOn);

                    boolean isErpLoggingOn = mApiConfigManager.isFeatureFlagOn("erpLoggingEnabled");
                    configuration.put("erpLoggingEnabled", isErpLoggingOn);

                    int maxContactDeletionLimit = mApiConfigManager.getContactsDeleteNotificationThreshold();
                    configuration.put("contactsDeleteNotificationThreshold", maxContactDeletionLimit);
                    localBroadcastManager.registerReceiver(mContactsDeleteNotificationReceiver, new IntentFilter
                            (CONTACTS_DELETE_NOTIFICATION));
                }
                cOperation = syncManager.doSynchronize(configuration, progressListener);
                break;
            case 9:
                cOperation = syncManager.doGetTokens(configuration);
                break;
            case 5:
                cOperation = syncManager.doResetApp(configuration);
                break;
            case 3:
                cOperation = syncManager.doUpdateAccount(configuration);
                break;
            case 8:
                cOperation = syncManager.doProvision(configuration);
                break;
            case 2:
                cOperation = syncManager.doGetAccountSummary(configuration);
                break;
            case 1:
                cOperation = syncManager.doGetLastSyncStatus(configuration);
                break;
            case 25:
                cOperation = syncManager.doGetAccountInfo(configuration);
                break;
            case 26:
                cOperation = syncManager.doLinkAccounts(configuration);
                break;
            case 27:
                cOperation = syncManager.doGetAccountProperties(configuration);
                break;
            case 28:
                cOperation = syncManager.doModifyEndpoints(configuration);
                break;
            case 21:
                cOperation = syncManager.sendUserEvent(configuration);
                break;
            case 22:
                cOperation = syncManager.deviceEligibilityCheck(configuration);
                break;
            case 23:
                cOperation = syncManager.registerDeviceForGcm(configuration);
                break;
            default:
                break;
        }
        cOperation.start();
        return cOperation.join();
    }

    /**
     * A null result gives false without throwing. Codes 0 and 2 give true, other codes give false,
     * and code 3 always throws. For code 3 the data must be the Integer error code, and a null
     * code becomes error 11. Example: code 3 with data 46 and an `exception` extra whose message
     * is "m" throws `NabException("m", 46)`; data 500 throws `NabException(500)`.
     */
    protected boolean isValidResult(OperationResult operationResult) throws NabException {
        boolean valid = false;
        if (operationResult != null) {
            switch (operationResult.getCode()) {
                case 0:
                    valid = true;
                    break;
                case 2:
                    valid = true;
                    break;
                case 3:
                    Integer errorCode = (Integer) operationResult.getData();
                    if (errorCode == null) {
                        throw new NabException(11);
                    } else if (checkingErrorCodes(errorCode)) {
                        if (operationResult.getExtras().containsKey("exception")) {
                            Exception exception = (Exception) operationResult.getExtras().get("exception");
                            if (exception.getMessage() != null) {
                                throw new NabException(exception.getMessage(), errorCode.intValue());
                            }
                        }
                    }
                    throw new NabException(errorCode.intValue());
                default:
                    break;
            }
        }
        return valid;
    }

    /**
     * Resource switch that decides whether background syncs update the listener's wifi, charging
     * and roaming state.
     */
    private boolean isSasNotificationEnabled() {
        return getResources().getBoolean(R.bool.sas_notification_enabled);
    }

    public OperationResult doGetSharedContact(Map<String, Object> configuration) throws NabException {
        return performSyncServiceOperation(configuration, 20);
    }

    @Override
    public OperationResult checkDeviceEligibility(Map<String, Object> configuration) throws NabException {
        return performSyncServiceOperation(configuration, 22);
    }

    /**
     * Runs type 23 without `isValidResult`, so a code-3 result is returned as is. A thrown
     * `NabException` is only logged and yields null, with no token retry.
     */
    @Override
    public OperationResult registerDeviceForGcm(Map<String, Object> configuration) throws NabException {
        OperationResult operationResult = null;

        mLog.info(TAG, "SyncManagerService DeviceEligibility Check()");

        try {
            operationResult = performServiceOperation(configuration, 23);
        } catch (NabException e) {
            mLog.info(TAG, "SyncManagerService Exception --- DeviceEligibilityCheck, exception : %s", e.getErrorMessage());
        } catch (RemoteException e) {
            throw new NabException(e);
        }
        return operationResult;

    }

    /**
     * Any state other than 4 counts as running, including states before `start`; with no operation
     * ever created it returns false.
     */
    public boolean isTaskOngoing() {
        boolean isTaskOngoing = false;
        if(null != cOperation) {
            int state = cOperation.getState();
            mLog.info(TAG, "checking for any ongoing tasks, state is : %d", state);
            if(4 == state) {
                mLog.verboseFormat(TAG, "all tasks are completed");
            } else {
                isTaskOngoing = true;
            }
        }
        return isTaskOngoing;
    }

    /**
     * Starts a config download task created with a null argument, outside `mExecutor`.
     */
    protected void downloadSncConfigAsyncTask() {
        mDownloadConfigTaskFactory.create(null).execute();
    }

    @Override
    public void setmRetryContactSyncIfInitialSyncFromHHFailed(boolean mRetryContactSyncIfInitialSyncFromHHFailed) {
        this.mRetryContactSyncIfInitialSyncFromHHFailed = mRetryContactSyncIfInitialSyncFromHHFailed;
    }

    //error codes for which the exception is thrown with the server message

    protected boolean checkingErrorCodes(int errorCode) {
        // Only 46 and 3003 return true; for those, `isValidResult` uses the exception's message as
        // the error message when one is present.
        switch (errorCode) {
            case 46: {
                return true;
            }
            case 3003: {
                return true;
            }
            default:
                return false;

        }

    }

    /**
     * Fetches account properties (type 27). On a code-0 result, from the direct call or after a
     * token retry, it checks for a mandatory upgrade. When there is none and the configuration
     * says the app is in the foreground, it also checks the terms of service. A missing or false
     * `appInForeground` counts as background.
     */
    @Override
    public OperationResult doGetAccountProperties(Map<String, Object> configuration) throws NabException {

        mLog.info(TAG, "In doGetAccountProperties");
        OperationResult operationResult;
        boolean appInForeground = false;
        if (configuration != null && configuration.containsKey("appInForeground")
                && ((Boolean) configuration.get("appInForeground"))) {
            appInForeground = true;
        }
        try {
            operationResult = performServiceOperation(configuration, 27);
            isValidResult(operationResult);
            mLog.info(TAG, "In doGetAccountProperties result code :: " + operationResult.getCode());
            // Code 2 also passes validation, but only code 0 leads to the upgrade and terms
            // checks.
            if (operationResult.getCode() == 0) {
                boolean isMandatoryUpgradeAvailable = isMandatoryUpgradeAvailable(appInForeground);
                if(!isMandatoryUpgradeAvailable && appInForeground) {
                    checkTermsOfService();
                }
            }
        } catch (NabException nabe) {
            mLog.info(TAG, "In doGetAccountProperties, exception code is : %d", nabe.getErrorCode());
            operationResult = handleOperationException(nabe, configuration, 27);
            if (null != operationResult) {
                if (operationResult.getCode() == 0) {
                    boolean isMandatoryUpgradeAvailable = isMandatoryUpgradeAvailable(appInForeground);
                    if (!isMandatoryUpgradeAvailable && appInForeground) {
                        checkTermsOfService();
                    }
                }
            }
        } catch (RemoteException e) {
            throw new NabException(e);
        }
        return operationResult;
    }

    /**
     * An update value of exactly 1 means a mandatory upgrade. In the foreground this opens the
     * update screen; in the background it tells the sync listener the sync was cancelled. Either
     * way the terms check in the caller is skipped.
     */
    private boolean isMandatoryUpgradeAvailable(boolean appinForeground) {
        boolean mandatoryUpgradeAvailable = false;
        int updateValue = mNabUtil.getUpdateCheckValueFromTreasure();
        if (1 == updateValue) {
            mandatoryUpgradeAvailable = true;
            mLog.info(TAG, "MandatoryUpgradeAvailable :: "+appinForeground);
            if(appinForeground){
                launchAppUpdateActivity();
            } else{
                mSynclistener.onSyncCancelled();
            }

        }
        return mandatoryUpgradeAvailable;
    }

    /**
     * Shows the terms update only when the current terms are not accepted, using the injected
     * handler.
     */
    private void checkTermsOfService() {
         if(!termsOfServicesManager.isTOSAccepted()) {
             mNabUtil.launchTermsOfServiceUpdate(getApplicationContext(), handler);
        }
    }

    /**
     * The action is the package name plus `.updateScreen`, so it resolves within the running app's
     * package. `CLEAR_TASK` with `NEW_TASK` replaces any existing task.
     */
    private void launchAppUpdateActivity() {
        Intent updateScreenIntent = new Intent(mPackageNameHelper.getPackageName() + ".updateScreen");
        updateScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        updateScreenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getApplicationContext().startActivity(updateScreenIntent);
    }

    /**
     * Reads the count directly from `ISyncManager` without starting an operation or touching
     * `cOperation`.
     */
    @Override
    public int getContactNotBackedUpCount() {
        return syncManager.getContactsNotBackedUpCount();
    }

    /**
     * Created fresh for each sync and only logs state changes. It is static, so it holds no
     * reference to the service beyond the log it is given.
     */
    private static class SyncProgressListener implements ISyncProgressListener {

        private final Log log;

        SyncProgressListener(Log log) {
            this.log = log;
        }

        @Override
        public void stateChanged(int newState) {
            log.verboseFormat(TAG, "Contact sync state changed to -->%d", newState);
        }
    }
}
