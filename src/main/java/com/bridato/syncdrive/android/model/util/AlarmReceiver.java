/*
 * Handles the broadcast this receiver gets: it first reschedules a pending stories alarm and
 * premium-storage usage check and clears their registration flags, then either dismisses the
 * notification named in the intent's extras or runs the periodic sync path. The sync path stores
 * the next scheduled start time, restarts the sync timer, and stops early unless NAB
 * authentication is done and the MDN is unchanged. When a refresh is due, refreshSyncData requests
 * a backup, either at once or after the contact statistics refresh reports a change, sometimes
 * preceded by a config service call whose outcome decides whether the backup is requested.
 */
package com.bridato.syncdrive.android.model.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;

import com.torsavio.android.sync.provider.Dataclasses;
import com.bridato.syncdrive.android.model.application.SyncListener;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.SimpleGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.UserEndPoint;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.util.alarms.AlarmSchedulerUtil;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.minonia.android.di.InjectedBroadcastReceiver;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class AlarmReceiver extends InjectedBroadcastReceiver {
    private static final String TAG = "AlarmReceiver";

    @Inject
    Log log;
    @Inject
    ApiConfigManager apiConfigManager;
    @Inject
    LooperUtils looperUtils;
    @Inject
    SyncConfigurationPrefHelper syncConfigurationPrefHelper;
    @Inject
    PreferenceManager preferenceManager;
    @Inject
    SyncListener syncListener;
    @Inject
    UserEndPoint userEndpoint;
    @Inject
    SyncUtils syncUtils;
    @Inject
    NabUtil nabUtil;
    @Inject
    AuthenticationStorage authenticationStorage;
    @Inject
    AlarmSchedulerUtil alarmSchedulerUtil;
    @Inject
    TimerManager timerManager;
    @Inject
    NotificationManager notificationManager;
    @Inject
    StorageUpgradeNotificationUtil storageUpgradeNotificationUtil;
    @Inject
    NabSyncServiceHandlerFactory syncServiceHandlerFactory;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        super.onReceive(context, intent);

        log.verboseFormat(TAG, "onReceive - Alarm event received");

        // A stored stories time of 0 means none was saved, so a random time is scheduled instead.
        if (preferenceManager.isUpgradeForStoriesAlarmRegistered() && apiConfigManager.isFeatureFlagOn("smartAlbums")){
            long storiesAlarmTime = nabUtil.getNabPreferences().getLong("save_stories_alarm_time", 0);
            if (0 == storiesAlarmTime) {
                alarmSchedulerUtil.scheduleRandomStoriesAlarm();
            }else {
                alarmSchedulerUtil.scheduleStoriesAlarm(storiesAlarmTime);
            }
        }


        // The stories registration flag is cleared on every broadcast, whether or not an alarm was
        // scheduled above.
        preferenceManager.putChPrefBoolean("upgrade_for_stories_alarm_registration", false);

        // A usage check is requested only when a previous percentage is stored, the
        // premium-storage flag is registered and no alarm time is saved; that flag is then cleared
        // regardless.
        long previousPercentage = nabUtil.getNabPreferences().getLong("previous_percentage", 0);
        if(0 != previousPercentage) {
            boolean upgradePremiumStorageMessageDisplayed = preferenceManager.isUpgradeForPremiumStorageAlarmRegistered();
            long alarmTime = nabUtil.getNabPreferences().getLong("premium_storage_alarm_time", 0);

            if(upgradePremiumStorageMessageDisplayed && 0 == alarmTime) {
                storageUpgradeNotificationUtil.requestUsageCheck(true);
            }
        }

        preferenceManager.putChPrefFlag("upgrade_for_premium_storage_alarm_registration", false);

        final Bundle bundle = intent.getBundleExtra("gcm_vz_select_notification_extra");
        // With the notification extra present, the broadcast only dismisses that notification and
        // skips the whole sync path below.
        if (bundle != null) {
            int myNotificationKey = bundle.getInt("gcm_vz_select_notification_extra_notification_key");
            notificationManager.cancel(myNotificationKey);
        } else {
            if (ApiConfigManager.isMarshmallowOrLater()) {
                timerManager.cancelTimer();
            }

            // The interval is multiplied as a long and its absolute value is taken, so a negative
            // interval still moves the time forward; e.g. 3600 s gives now + 3,600,000 ms.
            long schedule_sync_start_time = System.currentTimeMillis() +
                    Math.abs(syncConfigurationPrefHelper.getSyncIntervalSeconds() * 1000L);
            syncUtils.preferencesEndPoint.setLong("last_schedule_sync_start_time", schedule_sync_start_time);

            // The timer is restarted before the auth checks, so this happens even when the run
            // returns early below.
            syncConfigurationPrefHelper.restartTimer(ApiConfigManager.isMarshmallowOrLater());

            // Nothing is synced until NAB authentication has completed.
            if (!preferenceManager.isNabAuthenticated()) {
                log.error(TAG, "nab auth not finished yet, ignore");
                return;
            }

            // check user is login
            boolean userIsLoggedin = preferenceManager.isUserLoggedIn();
            // The NAB check here is always true, since the unauthenticated case returned above, so
            // this reduces to either login flag being set.
            boolean needRefresh = userIsLoggedin || (authenticationStorage.isLoggedIn() && preferenceManager.isNabAuthenticated());
            // check whether the MDN has changed
            try {
                // A detected MDN change reports progress 15 to the sync listener and ends this run
                // without syncing.
                if (nabUtil.checkMDNChange(false)) {
                    syncListener.onProgressChanged(15);
                    return;
                }

                // Either login flag leads straight to a data refresh; with neither set the run is
                // logged and dropped.
                if (needRefresh) {
                    refreshSyncData(context);
                } else if (!userIsLoggedin) {
                    log.error(TAG, "user is not login, just ignore");
                } else {
                    // call auth to live server
                    userEndpoint.authenticate(new SimpleGuiCallback() {

                        @Override
                        public void onResult(Object result) {
                            refreshSyncData(context);
                        }

                        @Override
                        public boolean onError(Exception exception) {
                            log.error(TAG, "auth to live server failed, just ignore");
                            return false;
                        }
                    }, true);
                }
            } catch (SecurityException e) {
                // Reading the MDN may be refused for lack of permission; the permissions needed
                // for backup are checked and the run ends.
                syncUtils.checkPermissionsForBackup(context);
                log.warn(TAG, "Permission to read user mdn denied : user is not login, just ignore");
            }
        }
    }

    /**
     * Requests a periodic backup; with contacts sync enabled it first waits for the contact
     * statistics refresh.
     */
    final void refreshSyncData(final Context context) {

        if (syncUtils.isContactsSyncEnabled()) {
            // The observer runs on the main looper and unregisters itself after its first change,
            // so it reacts to one refresh only.
            Dataclasses.DataclassStatistics.scheduleRefresh(context.getContentResolver(),
                    new ContentObserver(new Handler(LooperUtils.getMainLooper())) {
                        @Override
                        public void onChange(boolean selfChange) {
                            // The config service call is made only when contacts exist and the
                            // first-sync randomization window is over; otherwise the backup is
                            // requested directly.
                            if (nabUtil.getContactsCount(context) > 0 &&
                                    syncUtils.isFirstSyncRandomizeTimeOver(false)) {

                                    NabCallback nabCallback = new NabCallback(){
                                        @Override
                                        public void onNabCallSuccess(int catId, Map<String, Object> resultMap) {
                                            // On success the backup is skipped only when the
                                            // update-check value is 1; a failed call still
                                            // requests the backup.
                                            int treasureValue = nabUtil.getUpdateCheckValueFromTreasure();
                                            if(1 != treasureValue) {
                                                syncUtils.requestBackupWithFlags(context, 4);
                                            }
                                        }

                                        @Override
                                        public void onNabCallFail(NabException e) {
                                            syncUtils.requestBackupWithFlags(context, 4);
                                        }
                                    };

                                    // These parameters mark the call as a background config
                                    // request.
                                    Map<String, Object> nabParams = new HashMap<>();
                                    nabParams.put("appInForeground", false);
                                    nabParams.put("type", "config");

                                    syncServiceHandlerFactory.create(nabCallback).
                                            makeServiceCall(26, nabParams);
                            } else {
                                syncUtils.requestBackupWithFlags(context, 4);
                            }

                            context.getContentResolver().unregisterContentObserver(this);
                        }
                    });

        } else {
            syncUtils.requestBackupWithFlags(context, 4);
        }
    }
}
