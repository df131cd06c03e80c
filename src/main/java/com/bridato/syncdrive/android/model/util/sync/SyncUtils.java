/*
 * Coordinates backup runs. It decodes a backup session's flag bits (1 manual start, 2 manual start
 * confirmed, 4 from alarm, 8 initial, 0x10 restore last file, 0x20 skips the Wi-Fi-only gate, 0x40
 * keeps the request off the sync adapter) and checks connectivity, the Wi-Fi-only setting,
 * permissions and account state. From there a run may go to a contacts SyncContactsTask, the
 * SyncService, a SyncUtilsTask or the WaitForWifiService. requestBackup is the entry point: it
 * either hands the flags to ContentResolver.requestSync or asks for permissions and calls
 * startBackup. startBackup sends manual starts straight to handleBackupSession and routes other
 * runs through a SyncUtilsTask whose Boolean result picks the path. Instance fields hold state
 * shared between these steps, and two content-check flags under a static lock decide when the
 * initial backup starts.
 */
package com.bridato.syncdrive.android.model.util.sync;

import android.accounts.Account;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.torsavio.android.dsp.SimpleDb.SharedPreferenceDocumentStore;
import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.wsgModel.accountProperties.AccountProperties;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.R;
import com.bridato.syncdrive.android.model.analytics.AnalyticsBackup;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.application.ErrorListener;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.application.SyncListener;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.snc.SncConfiguration;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabResultHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.SyncManagerClientHelper;
import com.bridato.syncdrive.android.model.nab.SyncManagerClientHelperFactory;
import com.bridato.syncdrive.android.model.nab.deviceEligibility.EligibilityUtils;
import com.bridato.syncdrive.android.model.nab.utils.ContactAnalyticHandler;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.nab.utils.SyncContactsTask;
import com.bridato.syncdrive.android.model.permission.PermissionCallable;
import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.permission.PermissionRequest;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.StorageUpgradeNotificationUtil;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Marked as a singleton, so one instance serves every caller of the injector. The contact-run
 * marker, the stored backupTask and the content-check flags are therefore shared by all backup
 * requests in the process, not kept per session.
 */
@Singleton
public class SyncUtils implements Constants {

    /**
     * States reported through syncListener.onBackupStateChanged. In this class only CANCELLED is
     * sent: when no connection is available, and silently before each manual start.
     */
    public static enum BACKUP_STATE {
        STARTED,
        FINISHED, CANCELLED
    }

    /**
     * Reason attached to a backup state change. Runs that were not started manually have the
     * reason replaced with ABORT_SILENTLY by resolveBackupInfo, so only user-started runs carry a
     * specific reason such as NO_WIFI_OR_MOBILE.
     */
    public static enum BACKUP_INFO {
        NONE,
        NO_WIFI,
        NO_WIFI_OR_MOBILE,
        BATTERY_LOW,
        NOT_ALLOWED_WHILE_ROAMING,
        NO_DATA_TYPES,
        NO_DATA,
        ABORT_SILENTLY,
        NO_STORAGE,
        WIFI_CANCELED
    }

    /**
     * Result hooks that runContactsBackup passes to SyncContactsTask. The failure count ntasks is
     * forwarded to syncListener.onCountUpdated, either right away for manual runs or throttled by
     * a stored timestamp for scheduled runs.
     */
    public interface ContactsSyncCallback {

        void onSyncSucceeded();

        void onSyncFailed(int ntasks);
    }

    /**
     * Static, so it guards the content-check handshake across all instances. Both
     * onContentCheckFinished and startBackupAfterContentCheck read and write the two volatile
     * flags only while holding it, so whichever call comes second sees the first one's write and
     * starts the initial backup exactly once.
     */
    private static final Object contentCheckLock = new Object();
    public final PreferencesEndPoint preferencesEndPoint;
    final AnalyticsBackup analyticsBackup;
    final SyncPreferences syncPreferences;
    final SyncListener syncListener;
    final Context context;
    final Log log;
    final Provider<SyncConfigurationPrefHelper> syncConfigPrefHelperProvider;
    final Provider<PermissionManager> permissionManagerProvider;
    final NabSyncServiceHandlerFactory nabSyncServiceHandlerFactory;
    final StorageUpgradeNotificationUtil storageUpgradeNotificationUtil;
    final ContactAnalyticHandler contactAnalyticHandler;
    protected final Appenrich appenrich;
    protected final ApiConfigManager apiConfigManager;
    protected final ActivityManager activityManager;
    /**
     * Not final. syncManagerClientHelper below stays null until runContactsBackup first runs with
     * contacts sync enabled, so stopBackup has to check it for null before cancelling an ongoing
     * sync operation.
     */
    protected PreferenceManager preferenceManager;
    protected SyncManagerClientHelper syncManagerClientHelper;
    private final SyncUtilsTaskFactory syncUtilsTaskFactory;
    private final LooperUtils looperUtils;
    private final WifiStatusProvider wifiStatusProvider;
    private final Storage storage;
    private final DataStorage dataStorage;
    private final SncConfiguration sncConfiguration;
    private final Provider<UploadQueue> uploadQueueProvider;
    private final SyncState syncState;
    private final NabUtil nabUtil;
    private final NotificationManager notificationManager;
    private final SyncManagerClientHelperFactory syncManagerClientHelperFactory;
    private final NotificationCreator notificationCreator;
    private final NotificationUtils notificationUtils;
    private final Account backupAccount;
    private final EligibilityUtils eligibilityUtils;
    /**
     * Replaced with a fresh handler on every successful contacts sync. Its result callbacks are
     * empty; it is only used to look for ongoing tasks and to unbind the service.
     */
    NabSyncServiceHandler nabSyncServiceHandler;
    /**
     * Set to true only by the alarm path in startBackup, just before it runs a scheduled contacts
     * sync. The sync callbacks read it to tell scheduled runs from manual ones.
     * startManualContactBackup clears it, and markContactBackupFinished clears it when the stored
     * status was 1.
     */
    private boolean contactBackupInProgress;
    /**
     * Cleared at the start of every requestBackup and set from outside through
     * setNabBackupDeferred. While it is true, resumeBackupState skips both the pending-reset check
     * and the storage usage check.
     */
    private boolean nabBackupDeferred;
    /**
     * Both flags are volatile and are written under contentCheckLock. contentCheckFinished is
     * never reset, so once the check has finished, every later startBackupAfterContentCheck starts
     * the initial backup right away.
     */
    private volatile boolean waitingForContentCheck;
    private volatile boolean contentCheckFinished;
    /**
     * Holds the most recent SyncUtilsTask started by startBackup, so stopBackup can cancel it and
     * drop the reference. A new start overwrites it without cancelling the previous task.
     */
    private SyncUtilsTask backupTask;

    /**
     * Only stores the injected collaborators; no work or I/O happens here. The three Provider
     * fields are resolved at each use, so the helper, permission manager and upload queue are
     * looked up every time they are needed.
     */
    @Inject
    public SyncUtils(final Context context,
                     final SyncListener syncListener,
                     final SyncUtilsTaskFactory syncUtilsTaskFactory,
                     final Log log,
                     final LooperUtils looperUtils,
                     final WifiStatusProvider wifiStatusProvider,
                     final ApiConfigManager apiConfigManager,
                     final Storage storage,
                     final DataStorage dataStorage,
                     final SncConfiguration sncConfiguration,
                     final SyncPreferences syncPreferences,
                     final Provider<SyncConfigurationPrefHelper> syncConfigPrefHelperProvider,
                     final Provider<UploadQueue> uploadQueueProvider,
                     final SyncState syncState,
                     final NabUtil nabUtil,
                     final PreferenceManager preferenceManager,
                     final PreferencesEndPoint preferencesEndPoint,
                     final Appenrich appenrich,
                     final NabSyncServiceHandlerFactory nabSyncServiceHandlerFactory,
                     final AnalyticsBackup analyticsBackup,
                     final ContactAnalyticHandler contactAnalyticHandler,
                     final ActivityManager activityManager,
                     final NotificationManager notificationManager,
                     final SyncManagerClientHelperFactory syncManagerClientHelperFactory,
                     final Provider<PermissionManager> permissionManagerProvider,
                     final NotificationCreator notificationCreator,
                     final NotificationUtils notificationUtils,
                     @Named("backup-account") final Account backupAccount,
                     final StorageUpgradeNotificationUtil storageUpgradeNotificationUtil,
                     final EligibilityUtils eligibilityUtils) {

        this.context = context;
        this.syncListener = syncListener;
        this.syncUtilsTaskFactory = syncUtilsTaskFactory;
        this.log = log;
        this.looperUtils = looperUtils;
        this.wifiStatusProvider = wifiStatusProvider;
        this.apiConfigManager = apiConfigManager;
        this.storage = storage;
        this.dataStorage = dataStorage;
        this.sncConfiguration = sncConfiguration;

        this.syncPreferences = syncPreferences;
        this.syncConfigPrefHelperProvider = syncConfigPrefHelperProvider;
        this.uploadQueueProvider = uploadQueueProvider;
        this.syncState = syncState;
        this.nabUtil = nabUtil;
        this.preferenceManager = preferenceManager;
        this.preferencesEndPoint = preferencesEndPoint;
        this.appenrich = appenrich;
        this.nabSyncServiceHandlerFactory = nabSyncServiceHandlerFactory;
        this.analyticsBackup = analyticsBackup;
        this.contactAnalyticHandler = contactAnalyticHandler;
        this.activityManager = activityManager;
        this.notificationManager = notificationManager;
        this.syncManagerClientHelperFactory = syncManagerClientHelperFactory;
        this.permissionManagerProvider = permissionManagerProvider;
        this.notificationCreator = notificationCreator;
        this.notificationUtils = notificationUtils;
        this.backupAccount = backupAccount;
        this.storageUpgradeNotificationUtil = storageUpgradeNotificationUtil;
        this.eligibilityUtils = eligibilityUtils;
    }

    /**
     * Applies connection and Wi-Fi-only rules to a session, starts the contacts backup when it
     * applies, and finally hands the session to SyncService. Each early return first calls
     * onMediaBackupFinished, so the media half of the session is always released on those paths.
     */
    private void handleBackupSession(final Context context, final ParcelableBackupSession backupSession) {
        // Flag bits: 1 manual start, 2 manual start confirmed, 4 from alarm, 8 initial backup,
        // 0x10 restore last file in progress
        final int backupFlags = backupSession.getType();
        // Each bit test is independent, so one flags value can set several booleans. For example,
        // flags 9 (1 | 8) gives manualStart and isInitialBackup, and flags 3 gives a manual start
        // that was already confirmed.
        final boolean manualStart = (backupFlags & 1) > 0;
        final boolean manualStartConfirmed = (backupFlags & 2) > 0;
        final boolean isInitialBackup = (backupFlags & 8) > 0;
        final boolean fromAlarm = (backupFlags & 4) > 0;
        final boolean restoreLastFileInProgress = (backupFlags & 0x10) > 0;
        final boolean isAnyConnection = wifiStatusProvider.isWifiOrMobileConnected();

        // When bit 0x10 is set, every connection, Wi-Fi and contacts check is skipped and control
        // goes straight to the account check and the service start below.
        if (!restoreLastFileInProgress) {
            final boolean onlyWifi = syncConfigPrefHelperProvider.get().isSettingEnabled("is.wifi.on");
            final boolean wifiConnection = wifiStatusProvider.isWifiConnected();
            log.info("SyncUtils", "Wi-Fi Only: %b,  data connection: %b,  wifi: %b,  wifi sleep mode: %s",
                    onlyWifi, isAnyConnection, wifiConnection, wifiStatusProvider.getWifiSleepPolicy());

            // With no Wi-Fi and no mobile data the run is cancelled. The error dialog is shown
            // only when the context is an ErrorListener, the app is in the foreground and the run
            // did not come from the alarm, so background runs fail silently.
            if (!isAnyConnection) {
                log.error("SyncUtils", "Error! Can't make backup without WiFi or Mobile Network connected. Turn on WiFi or Mobile Network");
                syncListener.onBackupStateChanged(BACKUP_STATE.CANCELLED,
                        resolveBackupInfo(BACKUP_INFO.NO_WIFI_OR_MOBILE, manualStart), true);
                if (context instanceof ErrorListener) {
                    if (isAppInForeground() && !fromAlarm) {
                        ((ErrorListener) context).onError("err_backup_aborted");
                    }
                }
                backupSession.onMediaBackupFinished();
                return;
            }
            log.error("SyncUtils", "manualStart ::%b---isInitialBackup ::%b -- manualStartConfirmed ::%b ",
                    manualStart, isInitialBackup, manualStartConfirmed);

            /******************************* Contacts backup *************************************/
            if (isInitialBackup) {
                // Initial backups start contacts before the Wi-Fi gating below. The contacts sync
                // is therefore already under way even if the media part then stops to ask about
                // mobile data or to wait for Wi-Fi.
                startManualContactBackup(backupSession, isInitialBackup);
            }

            if (manualStart) {
                // A manual start on mobile data while Wi-Fi-only is on needs confirmation, unless
                // no data class is enabled at all. The err_backup_on_mobile error is meant to lead
                // to a new request with bit 2 set. If the context is not an ErrorListener, nothing
                // returns here and the backup goes ahead on mobile.
                if (!manualStartConfirmed && onlyWifi && !wifiConnection && hasAnySyncEnabled()) {
                    if (context instanceof ErrorListener) {
                        ((ErrorListener) context).onError("err_backup_on_mobile");
                        backupSession.onMediaBackupFinished();
                        return;
                    }
                }
            } else {
                // A scheduled run on Wi-Fi-only without Wi-Fi is handed to the wait-for-Wi-Fi
                // service with the same flags, so it can be resumed once Wi-Fi connects.
                if (onlyWifi && !wifiConnection) {
                    log.error("SyncUtils", "Can't make scheduled backup without WiFi.");
                    startWaitingForWifi(backupFlags);
                    backupSession.onMediaBackupFinished();
                    return;
                }
            }

            // Non-initial runs start contacts only after the gating has passed. Flags 3 runs
            // contacts here. Flags 9 already ran them above and skips this step, so a session
            // never starts contacts twice from this method.
            if (!isInitialBackup && (manualStart || manualStartConfirmed)) {
                startManualContactBackup(backupSession, isInitialBackup);
            }
        }
        // For a deactivated account only contacts may have run. SyncService is not started and the
        // media half of the session is released at once.
        if (!preferenceManager.isDvAccountDeactivated()) {
            final Intent backupIntent = new Intent(this.context, SyncService.class);
            backupIntent.putExtra("com.bridato.syncdrive.android.model.util.sync.extra.BACKUP_SESSION", backupSession);
            // startService can throw, for example when Android refuses to start a service from the
            // background. The exception is only logged and the media half is released, so the
            // session does not wait for a service that never started.
            try {
                this.context.startService(backupIntent);
            } catch (Exception e) {
                this.log.verboseFormat("SyncUtils", "Exception at startService(SyncService.class): %s", e.getMessage());
                backupSession.onMediaBackupFinished();
            }
        } else {
            backupSession.onMediaBackupFinished();
        }

        // Runs on every path that gets this far, right after the service start is requested and
        // not after the backup completes.
        syncPreferences.resetBackupStatus();
    }

    /**
     * Clears the scheduled-run marker so the sync callbacks treat this run as manual. It also
     * resets the stored contacts status so that runContactsBackup's "status already 1" check does
     * not skip it. The network is passed as available because the caller has already checked it.
     */
    private void startManualContactBackup(final ParcelableBackupSession backupSession, final boolean isInitialBackup) {
        contactBackupInProgress = false;
        SyncPreferences.resetContactsBackupStatus(preferenceManager);
        runContactsBackup(backupSession, true, isInitialBackup);
    }

    /**
     * True when at least one of calls, messages, documents, music, photos or videos is enabled
     * both by the server config and by the user's setting. Contacts are not part of this check, so
     * a contacts-only setup returns false and never gets the mobile-data confirmation prompt.
     */
    public final boolean hasAnySyncEnabled() {
        return (apiConfigManager.isCallsEnabled() && syncConfigPrefHelperProvider.get().isSettingEnabled("calllogs.sync")
                || apiConfigManager.isMessagesEnabled() && syncConfigPrefHelperProvider.get().isSettingEnabled("messages.sync")
                || apiConfigManager.isDocumentsEnabled() && syncConfigPrefHelperProvider.get().isSettingEnabled("document.sync")
                || apiConfigManager.isMusicEnabled() && syncConfigPrefHelperProvider.get().isSettingEnabled("music.sync")
                || apiConfigManager.isPhotosEnabled() && syncConfigPrefHelperProvider.get().isSettingEnabled("photos.sync")
                || apiConfigManager.isVideosEnabled() && syncConfigPrefHelperProvider.get().isSettingEnabled("videos.sync"));
    }

    /**
     * Same check as hasAnySyncEnabled, limited to music, photos and videos. A manual contacts
     * failure uses it to decide whether to request a storage usage check.
     */
    public final boolean hasMediaSyncEnabled() {
        return (apiConfigManager.isMusicEnabled() && syncConfigPrefHelperProvider.get().isSettingEnabled("music.sync")
                || apiConfigManager.isPhotosEnabled() && syncConfigPrefHelperProvider.get().isSettingEnabled("photos.sync")
                || apiConfigManager.isVideosEnabled() && syncConfigPrefHelperProvider.get().isSettingEnabled("videos.sync"));
    }

    /**
     * Starts a contacts-only backup on a new session with no flag bits. The network is treated as
     * available and the run as initial, so the task is tagged MANUAL. Returns whether the contacts
     * path was entered.
     */
    public final boolean startDefaultBackup(final boolean changePathAllowed, final boolean isRoaming) {
        return this.runContactsBackup(new ParcelableBackupSession(0), true, true);
    }

    /**
     * Starts a SyncContactsTask when contacts sync is enabled and a connection is reported. It
     * returns true whenever that gate is passed, even if no task is then started. Every path ends
     * in exactly one onContactsBackupFinished on the session, either here or later from the task's
     * callback, so the contacts half is always released.
     */
    protected final boolean runContactsBackup(final ParcelableBackupSession backupSession, final boolean isAnyConnection, final boolean isIntialBackup) {
        boolean executed = false;

        if (this.isContactsSyncEnabled()) {
            if (this.syncManagerClientHelper == null) {
                // Created lazily from the application context and kept for the lifetime of this
                // singleton. stopBackup later uses it to cancel an ongoing sync operation.
                this.syncManagerClientHelper = this.syncManagerClientHelperFactory.create(this.context.getApplicationContext());
            }
            if (isAnyConnection) { // we check prerequisites for a contact backup
                executed = true;
                // A task is started only when the database value is 1. Any other value just
                // releases the contacts half of the session, but the method still returns true.
                if (1 == this.nabUtil.getContactsSyncStatsFromDatabase()) {
                    // A stored contacts status of 1 means no new task is started and the session's
                    // contacts half is released at once. Manual starts reset this status first, so
                    // only a scheduled run can be skipped this way.
                    if (1 == this.preferencesEndPoint.getInt("contacts_backup_status")) {
                        backupSession.onContactsBackupFinished();
                    } else {
                        SyncPreferences.markContactsBackupStarted(preferenceManager);
                        // Clears whatever notification is posted under id 1 before a new contacts
                        // run starts.
                        this.notificationManager.cancel(1);
                        if (!this.contactBackupInProgress) {
                            this.syncListener.setWifiOnly(isIntialBackup);
                            this.analyticsBackup.markBackupPending(this.contactBackupInProgress, 2);
                        }

                        // Initial backups and runs not started by the schedule count as manual syncs
                        SyncContactsTask.SyncInitiatorType initiatorType = null;
                        // Only a scheduled, non-initial run is tagged SCHEDULED. An alarm run with
                        // flags 4 sets contactBackupInProgress and so gets SCHEDULED. Flags 12
                        // (alarm plus initial) and any manual start get MANUAL.
                        if (isIntialBackup || !contactBackupInProgress) {
                            initiatorType = SyncContactsTask.SyncInitiatorType.MANUAL;
                        } else {
                            initiatorType = SyncContactsTask.SyncInitiatorType.SCHEDULED;
                        }

                        final SyncContactsTask task = new SyncContactsTask(this.log, this.looperUtils, this.context,
                                this.nabUtil, this.syncManagerClientHelperFactory, new ContactsSyncCallback() {
                            @Override
                            public void onSyncFailed(final int ntasks) {
                                if (isContactBackupInProgress()) {
                                    SharedPreferences mSharedPref = context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
                                    final SharedPreferences.Editor editor = mSharedPref.edit();
                                    final long lastUpdaCheckFailed = mSharedPref.getLong("last_schedule_sync_failure_time", 0);
                                    // The interval is configured in hours; for 24 that is
                                    // 86,400,000 ms. The first scheduled failure only stores the
                                    // current time. A later failure more than 24 hours after that
                                    // stamp reports ntasks and stores a new stamp. Failures inside
                                    // the window report nothing and keep the older stamp.
                                    if (0 < lastUpdaCheckFailed && System.currentTimeMillis() - lastUpdaCheckFailed
                                            > apiConfigManager.getScheduleSyncFailureIntervalHours() * 3600000) {
                                        SyncUtils.this.syncListener.onCountUpdated(ntasks);
                                        editor.putLong("last_schedule_sync_failure_time", System.currentTimeMillis());
                                        editor.apply();
                                    }
                                    if (0 == lastUpdaCheckFailed) {
                                        editor.putLong("last_schedule_sync_failure_time", System.currentTimeMillis());
                                        editor.apply();
                                    }
                                } else {
                                    if (hasMediaSyncEnabled()) {
                                        storageUpgradeNotificationUtil.requestUsageCheck(false);
                                    }
                                    SyncUtils.this.syncListener.onCountUpdated(ntasks);
                                }
                                // Marking the failure happens before checkManualSyncCompleted, so
                                // that check already sees the failed contacts status. The contacts
                                // half is released last.
                                SyncUtils.this.syncPreferences.markContactsBackupFailed(preferenceManager);
                                SyncUtils.this.log.verboseFormat("SyncUtils", "markContactsBackupError.called");

                                backupSession.checkManualSyncCompleted(SyncUtils.this, SyncUtils.this.log);
                                // finally set the call back to finish...
                                backupSession.onContactsBackupFinished();
                            }

                            @Override
                            public void onSyncSucceeded() {
                                final SharedPreferences.Editor editor = context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).edit();
                                editor.putLong("last_schedule_sync_failure_time", 0);
                                editor.apply();
                                SyncUtils.this.preferencesEndPoint.setLong("last_schedule_sync_sucess_time", System.currentTimeMillis());
                                // Read before markContactBackupFinished, which can clear
                                // contactBackupInProgress when the stored status is 1. Reading it
                                // afterwards would make every run look manual and would always
                                // send the completion analytics.
                                final boolean scheduledRun = SyncUtils.this.isContactBackupInProgress();
                                // Stores status 2 under contacts_backup_status, the value
                                // stopBackup compares against. The error path stores 3 instead.
                                SyncUtils.this.markContactBackupFinished("contacts_backup_status", 2, isIntialBackup);
                                SyncUtils.this.nabSyncServiceHandler = SyncUtils.this.nabSyncServiceHandlerFactory.create(new NabResultHandler() {
                                    @Override
                                    public void onNabCallSuccess(final int nabOperationResultCode,
                                                                 final Map<String, Object> messageBundle) {
                                    }

                                    @Override
                                    public void onNabCallFail(final NabException exception) {
                                    }
                                });
                                // Only when the app is in the background is the sync service
                                // unbound, and only if the handler reports no ongoing tasks. In
                                // the foreground the binding is left alone.
                                if (!SyncUtils.this.isAppInForeground()) {
                                    if (!SyncUtils.this.nabSyncServiceHandler.checkForOnGoingTasks()) {
                                        SyncUtils.this.nabSyncServiceHandler.unBindService();
                                    }
                                }
                                // Completion analytics are sent only for runs that were not
                                // scheduled, using the value captured before the marker was
                                // cleared.
                                if (!scheduledRun) {
                                    SyncUtils.this.analyticsBackup.sendBackupComplete("Successful", 2);
                                }
                                backupSession.onContactsBackupFinished();
                                backupSession.checkManualSyncCompleted(SyncUtils.this, SyncUtils.this.log);
                            }
                        }, this.apiConfigManager, initiatorType);
                        task.execute();
                        // setCharging is called only for runs that were not scheduled, just as
                        // setWifiOnly is called before the task for the same runs, each with the
                        // initial-backup flag as its argument.
                        if (!this.contactBackupInProgress) {
                            this.syncListener.setCharging(isIntialBackup);
                        }
                    }
                } else {
                    backupSession.onContactsBackupFinished();
                }
            }
        }
        if (!executed) {
            // if no contacts backup was performed we send onBackupFinished to
            // unlock the backupSession
            backupSession.onContactsBackupFinished();
        }
        return (executed);
    }

    /**
     * Starts a backup directly, with no permission prompt. Manual starts go straight to
     * handleBackupSession. Other starts may run a scheduled contacts sync on alarm and then run a
     * SyncUtilsTask whose Boolean result picks the media path. Any pending wait for Wi-Fi is
     * cancelled first.
     */
    public final void startBackup(final Context context, final ParcelableBackupSession backupSession) {

        final int backupFlags = backupSession.getType();

        // Alarm runs upload contact analytics once, but only after the app has been installed for
        // more than 7 days (604,800,000 ms). The upload runs on its own thread, and the flag is
        // set only after trackContactDetails returns, so if it throws the upload is tried again on
        // the next alarm.
        if (this.isContactsSyncEnabled() && (backupFlags & 4) > 0
                && !this.preferencesEndPoint.getBoolean("contacts_analytics_uploaded")) {
            if ((this.preferenceManager.getAppInstalledTime() + DateUtils.DAY_IN_MILLIS * 7) < System.currentTimeMillis()) {
                final Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SyncUtils.this.contactAnalyticHandler.trackContactDetails();
                        SyncUtils.this.preferencesEndPoint.setBoolean("contacts_analytics_uploaded", true);
                    }
                });
                thread.start();
            }
        }

        this.cancelWaitingForWifi();
        // isBackupEnabled serves as the "already running" test (isBackupRunning returns the same
        // value). A second start is refused and the whole session is released at once.
        if (this.syncPreferences.isBackupEnabled()) {
            this.log.verboseFormat("SyncUtils", "Backup already in progress");
            backupSession.onBackupFinished();
            return;
        }

        final boolean manualStart = (backupFlags & 1) > 0;
        final boolean manualStartConfirmed = (backupFlags & 2) > 0;
        final boolean fromAlarm = (backupFlags & 4) > 0;
        final boolean isInitialBackup = (backupFlags & 8) > 0;
        final boolean restoreLastFileInProgress = (backupFlags & 0x10) > 0;

        final boolean missingSncLocationUri = TextUtils.isEmpty(this.apiConfigManager.getSncLocationUri());
        final boolean isAnyConnection = this.wifiStatusProvider.isWifiOrMobileConnected();
        // Bit 0x20 lets a Wi-Fi-only run go ahead without Wi-Fi in the connection checks below.
        final boolean fromHHUX = (backupFlags & 0x20) > 0;
        // Store named Account_props that keeps the last and next scheduled contact sync times
        // between runs.
        final SharedPreferenceDocumentStore prefDocumentStore = SharedPreferenceDocumentStore.create2(this.context, "Account_props");
        this.log.verboseFormat("SyncUtils", "startBackup start: manualStart=%b, manualStartConfirmed=%b, fromAlarm=%b, restoreLastFileInProgress=%b",
                manualStart, manualStartConfirmed, fromAlarm, restoreLastFileInProgress);

        // A manual start first sends a silent CANCELLED state and then skips the SyncUtilsTask
        // entirely, so maintainConfig and the scheduled contacts logic do not apply to it.
        if (manualStart) {
            this.syncListener.onBackupStateChanged(BACKUP_STATE.CANCELLED, BACKUP_INFO.ABORT_SILENTLY, true);
            this.handleBackupSession(context, backupSession);
        } else {
            final boolean initialBackupCopy = isInitialBackup;
            // Handles the SyncUtilsTask result. True runs the full handleBackupSession. False on
            // an initial backup runs contacts only, marks the backup finished when contacts did
            // not run, and releases the media half. False otherwise releases the whole session.
            final AbstractGuiCallback callback = new AbstractGuiCallback() {
                @Override
                public final void onResult(final Object o1) {
                    final Boolean b3 = (Boolean) o1;
                    if (b3) {
                        SyncUtils.this.handleBackupSession(context, backupSession);
                    } else if (initialBackupCopy) {
                        SyncUtils.this.log.verboseFormat("SyncUtils", "response*******: %s", b3);
                        if (!SyncUtils.this.runContactsBackup(backupSession, isAnyConnection, true)) {
                            SyncUtils.this.markBackupFinished();
                        }
                        backupSession.onMediaBackupFinished();
                    } else {
                        backupSession.onBackupFinished();
                    }
                }
            };

            // sync started from the maintenance alarm
            boolean maintainConfig = false;

            if (fromAlarm) {
                final boolean mobileAllowed = !this.syncConfigPrefHelperProvider.get().isSettingEnabled("is.wifi.on");
                final boolean wifiConnection = this.wifiStatusProvider.isWifiConnected();

                this.log.verboseFormat("SyncUtils", "sync: Alarm triggered");
                this.appenrich.trackEvent("SCHEDULED_BACKUP");
                // A scheduled contacts sync needs contacts enabled and the first-sync
                // randomization time to have passed. Otherwise the contacts half is released and
                // only the media path goes on.
                if (this.isContactsSyncEnabled() && this.isFirstSyncRandomizeTimeOver(true)) {
                    long lastSyncInterval = prefDocumentStore.getLong("last_sync_interval_time", 0);
                    long preNextSyncInteval = prefDocumentStore.getLong("nextSyncIntervalTime",
                            0);
                    // Seeds the schedule the first time: with no last or next time stored and a
                    // positive interval, next becomes now plus the interval, so the seeding alarm
                    // itself does not sync. With an interval of 0 nothing is seeded, next stays 0,
                    // and every alarm counts as due.
                    if ((0 == preNextSyncInteval) && (0 == lastSyncInterval)
                            && (0 < this.nabUtil.getNabSyncInterval())) {
                        this.updateNextSyncInterval(prefDocumentStore, System.currentTimeMillis());
                        preNextSyncInteval = prefDocumentStore.getLong("nextSyncIntervalTime", 0);
                    }

                    final boolean isTimeForScheduleSync = System.currentTimeMillis() > preNextSyncInteval;
                    this.log.verboseFormat("SyncUtils", "sync: isTimeForScheduleSync :" + isTimeForScheduleSync);
                    if (isTimeForScheduleSync) {
                        // A due run with no pending contacts skips the sync and leaves the stored
                        // times unchanged, so the next alarm tests again right away.
                        final boolean pending = nabUtil.getContactPendingCount();
                        if (pending) {
                            this.log.verboseFormat("SyncUtils", "sync: schedule sync started");
                            SyncPreferences.resetContactsBackupStatus(preferenceManager);
                            this.contactBackupInProgress = true;
                            this.runContactsBackup(backupSession, isAnyConnection, isInitialBackup);
                            // The last time is set to now and next to last plus the interval. With
                            // an interval of 24 and a last time of 1,000,000, next becomes
                            // 1,000,000 + 86,400,000 = 87,400,000. The times are written after
                            // runContactsBackup returns, not when the task completes.
                            prefDocumentStore.putLong("last_sync_interval_time", System.currentTimeMillis());
                            this.updateNextSyncInterval(prefDocumentStore, prefDocumentStore.getLong(
                                    "last_sync_interval_time",
                                    0));
                            final Date date = new Date();
                            date.setTime(prefDocumentStore.getLong("last_sync_interval_time",
                                    0));
                            this.log.verboseFormat("SyncUtils", "sync: Last sync Time = " + date);
                            this.log.verboseFormat("SyncUtils", "sync: Nab sync Interval = "
                                    + this.nabUtil.getNabSyncInterval());
                            final Date date1 = new Date();
                            date1.setTime(prefDocumentStore.getLong(
                                    "nextSyncIntervalTime", 0));
                            this.log.verboseFormat("SyncUtils",
                                    "sync: Next sync time from UI LastSync + NabSyncInterval = " + date1);
                        } else {
                            this.log.verboseFormat("SyncUtils", "sync: No pending count found, Please add contacts");
                            backupSession.onContactsBackupFinished();
                        }
                    } else {
                        backupSession.onContactsBackupFinished();
                    }
                } else {
                    backupSession.onContactsBackupFinished();
                }

                // maintainConfig is true when either stored config version is 0, the SNC location
                // URI is empty, Wi-Fi is connected, or any connection exists while mobile is
                // allowed. For example, Wi-Fi-only on, mobile only, versions and URI present gives
                // false.
                final boolean missingConfigVersion = (this.preferenceManager.getGlobalVersion() == 0) || (this.preferenceManager.getLocalVersion() == 0);
                maintainConfig = missingConfigVersion || missingSncLocationUri
                        || wifiConnection
                        || isAnyConnection && mobileAllowed;
                this.log.verboseFormat(
                        "SyncUtils",
                        "Starting SyncUtilsTask with maintainConfig=%b (mobileAllowed=%b, anyConnection=%b, wifiConnection=%b, missingSncLocationUri=%b, missingConfigVersion=%b)",
                        maintainConfig, mobileAllowed, isAnyConnection, wifiConnection, missingSncLocationUri,
                        missingConfigVersion);

            } else {
                this.log.verboseFormat("SyncUtils",
                        "Starting SyncUtilsTask with maintainConfig=false (since we are not started from an Alarm)");
            }
            // A deactivated account only gets a contacts backup, and only when the run is initial.
            // If contacts do not run, the backup is marked finished right away.
            if (isInitialBackup && preferenceManager.isDvAccountDeactivated()) {
                if (!this.runContactsBackup(backupSession, isAnyConnection, isInitialBackup)) {
                    this.markBackupFinished();
                }
            } else if (!preferenceManager.isDvAccountDeactivated()) {
                final boolean onlyWifi = this.syncConfigPrefHelperProvider.get().isSettingEnabled("is.wifi.on");
                final boolean wifiConnection = this.wifiStatusProvider.isWifiConnected();

                this.log.info("SyncUtils", "Wi-Fi Only1: %b,  data connection: %b,  wifi: %b, fromHHUX: %b, " +
                        "wifi sleep mode: %s", onlyWifi, isAnyConnection, wifiConnection, fromHHUX,
                        this.wifiStatusProvider.getWifiSleepPolicy());
                // An initial Wi-Fi-only run without Wi-Fi and without bit 0x20 waits for Wi-Fi
                // instead of failing.
                if (isInitialBackup && onlyWifi && !wifiConnection && !fromHHUX) {
                    this.log.error("SyncUtils", "Initial backup requested on WiFi, but no WiFi available, " +
                            "startingWaitingForWifi.");
                    this.startWaitingForWifi(backupFlags);
                } else if (onlyWifi && !wifiConnection && !fromHHUX || !onlyWifi && !isAnyConnection) {
                    this.log.error("SyncUtils", "No available connection to back up based on client configuration");
                    this.syncListener.onBackupStateChanged(BACKUP_STATE.CANCELLED,
                            this.resolveBackupInfo(BACKUP_INFO.NO_WIFI_OR_MOBILE,
                                    false), true);
                    if (context instanceof ErrorListener) {
                        if (this.isAppInForeground() && !fromAlarm) {
                            ((ErrorListener) context).onError("err_backup_aborted");
                        }
                    }
                    backupSession.onBackupFinished();
                } else {
                    // The task is stored so that stopBackup can cancel it.
                    this.backupTask = this.syncUtilsTaskFactory.create(callback, maintainConfig);
                    this.backupTask.execute();
                }
            }
        }
    }

    /**
     * Entry point for a backup request. On Android 6 and later, alarm runs or configs that use the
     * sync adapter go through ContentResolver.requestSync, unless bit 0x40 is set or the account
     * is deactivated. Otherwise missing permissions are requested for manual runs, alarm runs are
     * refused without required permissions, and startBackup is called.
     */
    public final void requestBackup(final Context context, final ParcelableBackupSession backupSession) {

        this.nabBackupDeferred = false;
        final int backupFlags = backupSession.getType();

        if (ApiConfigManager.isMarshmallowOrLater() && ((backupFlags & 4) > 0 || apiConfigManager
                .isBackupUseSyncAdapter()) && (backupFlags & 0x40) == 0
                && !preferenceManager
                .isDvAccountDeactivated()) {
            final int flags = backupSession.getType();
            // Only the flag bits travel in the sync extras, not the session object itself. MANUAL
            // and EXPEDITED ask the platform to run the sync right away.
            final Bundle extras = new Bundle();
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL,
                    true);//Below parmeter will triggers the Sync Immediately.
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            extras.putBoolean("com.bridato.syncdrive.android.model.util.sync.extra.FLAG_SYNC_FROM_APP", true);
            extras.putInt("com.bridato.syncdrive.android.model.util.sync.extra.FLAGS", flags);

            final String authority = this.context.getString(R.string.e);
            ContentResolver.requestSync(this.backupAccount, authority, extras);
        } else {
            final int flags = backupSession.getType();
            final boolean manualStart = (flags & 1) > 0;
            final boolean manualStartConfirmed = (flags & 2) > 0;
            final boolean fromAlarm = (flags & 4) > 0;

            // Manual, non-alarm runs from an Activity with contacts or messages enabled ask for
            // missing permissions first. The method returns, and startBackup runs only from
            // onRequestCompleted, so it is not called twice.
            if (!fromAlarm && (manualStart || manualStartConfirmed)) {
                if (this.isContactsSyncEnabled() || this.syncConfigPrefHelperProvider.get().isSettingEnabled("messages.sync")) {
                    if (context instanceof Activity) {
                        final PermissionRequest request = this.permissionManagerProvider.get().getMissingPermissionRequest(context);
                        if (request != null) {
                            final PermissionCallable callback = new PermissionCallable() {
                                @Override
                                public PermissionRequest getRequest() {
                                    return request;
                                }

                                @Override
                                public void onRequestCompleted() {
                                    // Data classes whose permissions were still refused are
                                    // switched off before the backup starts, so the backup runs
                                    // without them.
                                    if (!SyncUtils.this.permissionManagerProvider.get().hasPermissions(context, PermissionConstant.contactsAccountPermissions)) {
                                        SyncUtils.this.syncConfigPrefHelperProvider.get().setSettingEnabled("contacts.sync", false);
                                    }
                                    if (!SyncUtils.this.permissionManagerProvider.get().hasPermissions(context, PermissionConstant.smsPermissions)) {
                                        SyncUtils.this.syncConfigPrefHelperProvider.get().setSettingEnabled("messages.sync", false);
                                    }
                                    SyncUtils.this.startBackup(context, backupSession);
                                }
                            };
                            this.permissionManagerProvider.get().requestPermission((Activity) context, callback, "optionalDataclass");
                            return;
                        }
                    }
                }
            } else if (fromAlarm && !this.checkPermissionsForBackup(context)) {
                return;
            }

            this.startBackup(context, backupSession);
        }
    }

    /**
     * Wraps raw flags in a new session, for example flags 8 for the initial backup.
     */
    public final void requestBackupWithFlags(final Context context, final int backupFlags) {
        this.requestBackup(context, new ParcelableBackupSession(backupFlags));
    }

    /**
     * Next time is the interval in hours times 3,600,000 ms plus the given time. An interval of 12
     * after 5,000 gives 43,205,000.
     */
    private void updateNextSyncInterval(final SharedPreferenceDocumentStore prefDocumentStore,
                                        final long lastSyncIntervalTime) {
        prefDocumentStore.putLong("nextSyncIntervalTime",
                this.nabUtil.getNabSyncInterval() * 3600 * 1000 + lastSyncIntervalTime);
    }

    /**
     * Returns false only when required permissions are missing. Missing sync permissions just post
     * the same notification, and only when a permission request can be built; they never block the
     * backup.
     */
    public final boolean checkPermissionsForBackup(final Context activity) {
        boolean hasPerms = true;
        final boolean secondaryStorage = this.apiConfigManager.isResourceFlagEnabled();
        final String[] requiredPermissions = this.permissionManagerProvider.get().getRequiredPermissions(secondaryStorage);
        final String[] syncPermissions = this.permissionManagerProvider.get().getSyncPermissions(secondaryStorage);

        if (!this.permissionManagerProvider.get().hasPermissions(activity, requiredPermissions)) {
            this.showPermissionErrorNotification(21006);
            hasPerms = false;
        }

        if (!this.permissionManagerProvider.get().hasPermissions(activity, syncPermissions)) {
            if (this.permissionManagerProvider.get().getMissingPermissionRequest(activity) != null) {
                this.showPermissionErrorNotification(21006);
            }
        }

        return hasPerms;
    }

    /**
     * Builds a simple notification and posts it under id 21006, so a second call replaces the
     * first notification rather than adding another.
     */
    private void showPermissionErrorNotification(final int id) {
        final Notification statusNotification = this.notificationCreator.createSimpleNotification(
                21006);
        this.notificationUtils.notifyWithId(21006, statusNotification);
    }

    /**
     * Builds a simple notification and posts it under id 21007.
     */
    public final void showStorageNotification(final int id) {
        final Notification statusNotification = this.notificationCreator.createSimpleNotification(
                21007);
        this.notificationUtils.notifyWithId(21007, statusNotification);
    }

    /**
     * Needs both the user's contacts.sync setting and contacts enabled by the server config.
     */
    public final boolean isContactsSyncEnabled() {
        return this.syncConfigPrefHelperProvider.get().isSettingEnabled("contacts.sync")
                && this.apiConfigManager.isContactsEnabled();
    }

    /**
     * With checkTimeUp set, a stored first-sync time is recalculated whenever the configured
     * randomization days have changed, and the new day count is saved so the next call does not
     * recalculate. For example, stored 3 days and configured 5 gives a new time and saves 5. The
     * result is whether now is past the stored time, so a stored 0 always counts as over.
     */
    public final boolean isFirstSyncRandomizeTimeOver(final boolean checkTimeUp) {

        boolean randomizeTimeOver = false;
        if (checkTimeUp) {
            final Date date = new Date();
            date.setTime(this.nabUtil.getUpgradeFirstSyncRandomizeTime());
            this.log.verboseFormat("SyncUtils", "recalculateRandomizationTime : Stored randomization time : "
                    + date);

            if (0 != this.nabUtil.getUpgradeFirstSyncRandomizeTime()) {
                final int oldConfigDays = this.nabUtil.getCalculatedRandomizationConfigDays();
                final int currentConfigDays = this.apiConfigManager.getRandomizationConfigDays();

                this.log.verboseFormat("SyncUtils", "recalculateRandomizationTime : oldConfigDays : "
                        + oldConfigDays + " currentConfigDays : " + currentConfigDays);
                if (oldConfigDays != currentConfigDays) {
                    final long calculatedFirstSyncTime = this.nabUtil.calculateFirstSyncTimeOnUpgrade();
                    date.setTime(calculatedFirstSyncTime);
                    this.log.verboseFormat("SyncUtils", "randomization time recalculated : " + date);

                    this.nabUtil.setUpgradeFirstSyncRandomizeTime(calculatedFirstSyncTime);
                    this.nabUtil.setCalculatedRandomizationConfigDays(this.apiConfigManager.getRandomizationConfigDays());
                }
            }
        }

        if (System.currentTimeMillis() > this.nabUtil.getUpgradeFirstSyncRandomizeTime()) {
            randomizeTimeOver = true;
            this.log.verboseFormat("SyncUtils", "randomization : isFirstSyncRandomizeTimeOver : "
                    + checkTimeUp);
        } else {
            this.log.verboseFormat("SyncUtils", "randomization : isFirstSyncRandomizeTimeOver : "
                    + checkTimeUp);
        }

        return randomizeTimeOver;
    }

    /**
     * Clears the persisted waiting flag and stops WaitForWifiService. When no wait is pending it
     * only logs.
     */
    public final void cancelWaitingForWifi() {
        if (this.syncPreferences.isWaitingForWifi()) {
            this.log.verboseFormat("SyncUtils", "cancelWaitingForWifi: Canceling... #WFW");
            this.syncPreferences.setWaitingForWifi(false);
            final Intent intent = new Intent(this.context, WaitForWifiService.class);
            this.context.stopService(intent);
        } else {
            this.log.verboseFormat("SyncUtils", "cancelWaitingForWifi: App is not waiting for WiFi. #WFW");
        }
    }

    /**
     * Clears bit 0x40 before saving the flags, so 0x44 is saved as 0x04 and the resumed request
     * may go through the sync adapter. The flags are saved before the service starts so the
     * service can read them through getWaitingForWifiFlags. A failed start is only logged, and the
     * waiting flag stays set.
     */
    public final void startWaitingForWifi(final int backupFlags) {
        final int flags = backupFlags & ~0x40;
        this.log.verboseFormat("SyncUtils", "startWaitingForWifi(%d) #WFW", flags);

        this.syncPreferences.setWaitingForWifi(true);
        this.syncPreferences.setWaitingForWifiFlags(flags);

        final Intent intent = new Intent(this.context, WaitForWifiService.class);
        try {
            this.context.startService(intent);
        } catch (Exception e) {
            this.log.verboseFormat("SyncUtils", "Exception at startService(WaitForWifiService.class): %s", e.getMessage());
        }
    }

    public final boolean isWaitingForWifi() {
        return this.syncPreferences.isWaitingForWifi();
    }

    public final int getWaitingForWifiFlags() {
        return this.syncPreferences.getWaitingForWifiFlags();
    }

    /**
     * Stops a backup in this order: reports cancelled analytics, sets BACKUP_CANCELLED_NEEDED,
     * records a success time if media or contacts were running, and cancels the SyncUtilsTask.
     * When cancelSyncBackupFlag is false it also stops contacts. Finally it marks the state
     * cancelled and passes the flag to the upload queue.
     */
    public final void stopBackup(final boolean cancelSyncBackupFlag) {
        this.log.verboseFormat("SyncUtils", "stopBackup.called");
        this.analyticsBackup.reportCancelledBackups();
        final SharedPreferences.Editor cancelledEditor = this.nabUtil.getNabPreferences().edit();
        cancelledEditor.putBoolean("BACKUP_CANCELLED_NEEDED", true);
        cancelledEditor.apply();
        if (this.syncPreferences.isMediaBackupRunning()
                || 1 == this.preferenceManager.getInt("contacts_backup_status", -1)) {
            this.preferencesEndPoint.setLong("last_schedule_sync_sucess_time",
                    System.currentTimeMillis());
        }
        if (null != this.backupTask) {
            this.backupTask.cancel(true);
            this.backupTask = null;
        }
        // Contacts are stopped only when the database value is 1. The listener is told unless the
        // stored status is already 2, and an ongoing sync operation is cancelled only if the
        // helper was ever created.
        if (!cancelSyncBackupFlag && 1 == this.nabUtil.getContactsSyncStatsFromDatabase()) {
            if (2 != this.preferenceManager.getInt("contacts_backup_status", 0)) {
                this.syncListener.onAutoSyncChanged();
            }
            if (this.syncManagerClientHelper != null) {
                try {
                    this.syncManagerClientHelper.getSyncManager().cancelOngoingSyncOp();
                } catch (NabException n) {
                    n.printStackTrace();
                }
            }
        }
        this.syncState.setCancelled(true);
        this.uploadQueueProvider.get().cancelBackupItems(cancelSyncBackupFlag);
    }

    public final void stopBackupNow() {
        this.stopBackup(false);
    }

    /**
     * Reports true while a task runs or the upload queue still holds backed-up items, which can
     * stay true after isBackupRunning turns false.
     */
    public final boolean isBackupActive() {
        return this.syncState.getTaskRunning() || this.uploadQueueProvider.get().hasBackedUpItemsPending();
    }

    public final boolean isBackupRunning() {
        return this.syncPreferences.isBackupEnabled();
    }

    public final boolean isContactBackupInProgress() {
        return contactBackupInProgress;
    }

    public final void resetBackupFlags() {
        this.syncPreferences.markBackupStarted();
    }

    public final void setBackupInProgress() {
        this.syncPreferences.markUpdateCheckFailed();
    }

    public final void clearBackupInProgress() {
        this.syncPreferences.markUpdateCheckStarted();
    }

    /**
     * The first completion ever stamps initial_sync_key, and later completions keep that first
     * time. After marking success, the old-flow eligibility check may run, but only when the
     * resource flag is off and the subscription requires it. A storage usage check is always
     * requested at the end.
     */
    public final void markBackupFinished() {
        this.log.verboseFormat("SyncUtils", "markBackupFinished.called");
        if (0 == this.preferencesEndPoint.getLong(
                "initial_sync_key", 0)) {
            this.preferencesEndPoint.setLong("initial_sync_key",
                    System.currentTimeMillis());
        }
        this.syncPreferences.markBackupSuccessful();

        if(!apiConfigManager.isResourceFlagEnabled()) {
            final AccountProperties accountProperties = this.nabUtil.getAccountProperties();
            if (accountProperties != null && accountProperties.getSubscriptionInfo() != null
                    && accountProperties.getSubscriptionInfo().isEligibilityCheckRequired()) {
                // first_wifi_sync is set just before checkEligibility, and the gate requires it to
                // be false, so this check runs at most once, on Wi-Fi, after the randomization
                // time has passed.
                if (isFirstSyncRandomizeTimeOver(false) && !this.preferencesEndPoint.getBoolean("first_wifi_sync")) {
                    log.verboseFormat("SyncUtils", "should check eligibility old flow ? " + this.eligibilityUtils.shouldCheckEligibilityOldFlow() + " isWifiConnected--eligibility" + this.wifiStatusProvider.isWifiConnected());
                    if (this.eligibilityUtils.shouldCheckEligibilityOldFlow() && this
                            .wifiStatusProvider.isWifiConnected()) {
                        this.preferencesEndPoint.setBoolean("first_wifi_sync", true);
                        this.eligibilityUtils.checkEligibility(this.context, false, -1);
                    }
                }
            }
        }
        this.storageUpgradeNotificationUtil.requestUsageCheck(false);
    }

    /**
     * A backup_status still at 1 when resuming is recorded as failed. Because of short-circuit
     * evaluation, consumeResetPending is not called while a backup is deferred, so a pending reset
     * stays until a later call.
     */
    public final void resumeBackupState() {
        if (0 == this.preferencesEndPoint.getLong("initial_sync_key", 0)) {
            this.preferencesEndPoint.setLong("initial_sync_key", System.currentTimeMillis());
        }
        if (1 == this.preferencesEndPoint.getInt("backup_status")) {
            this.syncPreferences.markBackupFailed();
        }
        if (!nabBackupDeferred && !preferenceManager.consumeResetPending()) {
            storageUpgradeNotificationUtil.requestUsageCheck(false);
        }
    }

    public final void pauseBackup() {
        this.syncPreferences.markMediaBackupStarted();
    }

    public final void resumeBackup() {
        this.syncPreferences.markMediaBackupSuccessful();
    }

    public final void abortBackup() {
        this.syncPreferences.markMediaBackupFailed();
    }

    /**
     * Collects the storage paths used for exclusion checks. When a storage file is null its
     * absolute path is null, and string concatenation then yields "null" plus the excluded folder.
     * isPathExcluded checks the empty absolute path first, so that string is never used for
     * matching.
     */
    public final DoNotBackupListValidator createDoNotBackupListValidator() {
        final String primaryStoragePath = this.storage.getSecondaryStoragePath(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS);
        final File externalFile = this.storage.getExternalStorageFile(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS);
        final String primaryStorageAbsolutePath = externalFile == null ? null : externalFile.getAbsolutePath();
        final String primaryStorageExcludedStoragePath = primaryStorageAbsolutePath + this.sncConfiguration.getExcludedFolder();

        final boolean secondaryStorageAvailable = this.storage.isAvailable(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS);
        final String secondaryStorageDataStoragePath = this.dataStorage.getDownloadBasePath(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS);
        final File file = this.storage.getPhoneStorageFile(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS);
        final String secondaryStorageAbsolutePath = file == null ? null : file.getAbsolutePath();
        final String secondaryStorageExcludedStoragePath = secondaryStorageAbsolutePath + this.sncConfiguration.getExcludedFolder();
        return new DoNotBackupListValidator(primaryStoragePath, primaryStorageAbsolutePath, primaryStorageExcludedStoragePath,
                secondaryStorageAvailable, secondaryStorageDataStoragePath, secondaryStorageAbsolutePath, secondaryStorageExcludedStoragePath);
    }

    /**
     * Manual runs keep the given reason. All other runs get ABORT_SILENTLY and a log line about
     * the muted notification.
     */
    public final BACKUP_INFO resolveBackupInfo(final BACKUP_INFO info, final boolean manualStart) {
        if (!manualStart) {
            this.log.verboseFormat("SyncUtils", "MUTING Notification for %s", info.name());
        }

        return manualStart ? info : BACKUP_INFO.ABORT_SILENTLY;
    }

    /**
     * Acquires only when the lock is present and not already held, so repeated calls do not stack
     * up acquisitions on one lock.
     */
    public final void acquireWakeLock(final PowerManager.WakeLock wakeLock, final String className) {
        this.log.verboseFormat(className, "acquireWakeLock #wlfs");
        if (wakeLock != null) {
            if (!wakeLock.isHeld()) {
                this.log.verboseFormat(className, "acquireWakeLock: acquiring wakeLock #wlfs");
                wakeLock.acquire();
            } else {
                this.log.verboseFormat(className, "acquireWakeLock: wakeLock is already held. #wlfs");
            }
        } else {
            this.log.verboseFormat(className, "acquireWakeLock: wakeLock is null! #wlfs");
        }
    }

    /**
     * Releases only a held lock. Releasing one that is not held can throw, and a null lock is only
     * logged.
     */
    public final void releaseWakeLock(final PowerManager.WakeLock wakeLock, final String className) {
        this.log.verboseFormat(className, "releaseWakeLock #wlfs");
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                this.log.verboseFormat(className, "releaseWakeLock: releasing wakeLock #wlfs");
                wakeLock.release();
            } else {
                this.log.verboseFormat(className, "releaseWakeLock: wakeLock is not held. #wlfs");
            }
        } else {
            this.log.verboseFormat(className, "releaseWakeLock: wakeLock is null! #wlfs");
        }
    }

    /**
     * Content-check half of the handshake. It records that the check finished and starts the
     * initial backup only if a start was already asked for and is still waiting.
     */
    public final void onContentCheckFinished() {
        this.log.verboseFormat("SyncUtils", "startInitialBackupIfWaitingForContentCheck #ccib");

        synchronized (contentCheckLock) {
            this.contentCheckFinished = true;
            if (this.waitingForContentCheck) {
                this.log.verboseFormat("SyncUtils",
                        "startInitialBackupIfWaitingForContentCheck: Starting initial backup #ccib");

                // Reset the flag that we are waiting
                this.waitingForContentCheck = false;

                this.startInitialBackup();
            } else {
                this.log.verboseFormat("SyncUtils",
                        "startInitialBackupIfWaitingForContentCheck: Not waiting for content check, not starting initial backup #ccib");
            }
        }
    }

    /**
     * Request half of the handshake. It starts the initial backup now if the content check has
     * finished, and otherwise leaves a waiting flag for onContentCheckFinished to act on.
     */
    public final void startBackupAfterContentCheck() {
        this.log.verboseFormat("SyncUtils", "startInitialBackupIfContentCheckFinished #ccib");

        synchronized (contentCheckLock) {
            if (this.contentCheckFinished) {
                this.log.verboseFormat("SyncUtils",
                        "startInitialBackupIfContentCheckFinished: Starting initial backup #ccib");

                // Reset the flag that we are waiting
                this.waitingForContentCheck = false;

                this.startInitialBackup();
            } else {
                this.log.verboseFormat("SyncUtils",
                        "startInitialBackupIfContentCheckFinished: Content check did not finish yet, not starting initial backup #ccib");

                this.waitingForContentCheck = true;
            }
        }
    }

    /**
     * Flags 8 sets only the initial bit, so this goes through requestBackup as a non-manual,
     * non-alarm initial backup.
     */
    private void startInitialBackup() {
        this.requestBackupWithFlags(this.context, 8);
    }

    /**
     * When the stored status is 1, the scheduled-run marker is cleared, and a success (status 2)
     * of a run that was not scheduled calls setRoaming with the given flag first. The new status
     * is written in every case.
     */
    private void markContactBackupFinished(final String key, final int status, final boolean isWifiAvailable) {
        if (1 == this.preferenceManager.getInt(key, 0)) {
            if (2 == status && !this.contactBackupInProgress) {
                this.syncListener.setRoaming(isWifiAvailable);
            }
            this.contactBackupInProgress = false;
        }
        this.preferenceManager.putInt(key, status);
        this.log.verboseFormat("SyncUtils", "markContactBackupFinished.called");
    }

    /**
     * Always stores 3 under the given key and passes false as the flag.
     */
    public final void markContactBackupError(final String key, final int status) {
        this.markContactBackupFinished(key, 3, false);
    }

    /**
     * 100 is the value of RunningAppProcessInfo.IMPORTANCE_FOREGROUND. Only a process whose name
     * equals the package name counts, so other processes of the app are ignored. A null process
     * list gives false.
     */
    public final boolean isAppInForeground() {

        final int IMPORTANCE_FOREGROUND = 100;
        final List<ActivityManager.RunningAppProcessInfo> processes = this.activityManager.getRunningAppProcesses();
        if (processes != null) {
            final String packageName = this.context.getPackageName();
            for (final ActivityManager.RunningAppProcessInfo appProcess : processes) {
                if (IMPORTANCE_FOREGROUND == appProcess.importance && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return true unless the account is deactivated and a successful contacts sync has been recorded.
     */
    public final boolean isFirstContactSyncNeeded() {
        boolean firstContactSyncNeeded = true;
        // A stored randomize time is reset to 0 and true is returned without checking statistics,
        // so a second call goes to the account check instead.
        final long randomizeUpgradeFirstSyncTime = this.nabUtil.getUpgradeFirstSyncRandomizeTime();
        if (0 != randomizeUpgradeFirstSyncTime) {
            this.nabUtil.setUpgradeFirstSyncRandomizeTime(0);
        } else {
            if (this.preferenceManager.isDvAccountDeactivated()) {
                final String MDN;
                // The provisioned MDN is used when the resource flag is on or the authorization
                // type is VZT; otherwise the device MDN is used.
                final boolean useProvisionedMdn = this.apiConfigManager.isResourceFlagEnabled()
                        || this.nabUtil.isAuthorizationTypeVZT();
                if (useProvisionedMdn) {
                    MDN = this.nabUtil.getProvisionedMdnFromPreferences();
                } else {
                    MDN = this.nabUtil.getDeviceMdn();
                }
                // Missing statistics leave the time at 0, so a contacts sync is needed. Any
                // positive last-success time returns false.
                Dataclasses.DataclassStatistics mdstats = Dataclasses.DataclassStatistics.getByDataclassName(this.context.getContentResolver(),
                        "contacts", MDN);
                long lastSuccessSyncTime = 0;
                if (mdstats != null) {
                    lastSuccessSyncTime = mdstats.getLastSuccessSyncTime();
                }
                this.log.verboseFormat("SyncUtils", "LastSuccessSyncTime:%d", lastSuccessSyncTime);
                return (0 >= lastSuccessSyncTime);
            }
        }

        return firstContactSyncNeeded;
    }

    public final void setNabBackupDeferred(final boolean nabBackupDeferred) {
        this.nabBackupDeferred = nabBackupDeferred;
    }

    /**
     * Holds a snapshot of the storage paths taken when it is created. Later storage changes are
     * not seen until a new validator is built.
     */
    public static class DoNotBackupListValidator {

        private final String primaryPath;
        private final String primaryAbsolutePath;
        private final String primaryExcludedPath;

        private final boolean secondaryStorageAvailable;
        private final String secondaryPath;
        private final String secondaryAbsolutePath;
        private final String secondaryExcludedPath;

        private DoNotBackupListValidator(final String pp, final String pap, final String pep,
                                         final boolean bssa, final String sp, final String sap, final String sep) {
            this.primaryPath = pp;
            this.primaryAbsolutePath = pap;
            this.primaryExcludedPath = pep;
            this.secondaryStorageAvailable = bssa;
            this.secondaryPath = sp;
            this.secondaryAbsolutePath = sap;
            this.secondaryExcludedPath = sep;
        }

        /**
         * Uses plain string prefix tests. A file counts as excluded under a non-empty primary path
         * or primary excluded path, and secondary paths are checked only when secondary storage
         * was available. For example, with absolute path /storage/emulated/0 and excluded folder
         * /Skip, /storage/emulated/0/Skip/a.jpg is excluded.
         */
        public final boolean isPathExcluded(final String filePath) {
            final boolean excluded =
                    (!TextUtils.isEmpty(this.primaryPath) && filePath.startsWith(this.primaryPath))
                            || (!TextUtils.isEmpty(this.primaryAbsolutePath) && filePath
                            .startsWith(this.primaryExcludedPath))
                            || (this.secondaryStorageAvailable && ((!TextUtils
                            .isEmpty(this.secondaryPath) && filePath.startsWith(this.secondaryPath)) ||
                            (!TextUtils.isEmpty(this.secondaryAbsolutePath) && filePath
                                    .startsWith(this.secondaryExcludedPath))));

            return excluded;
        }
    }
}
