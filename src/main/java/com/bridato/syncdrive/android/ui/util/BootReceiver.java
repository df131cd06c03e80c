/*
 * After a normal or locked boot-completed broadcast, restores state that does not survive a
 * reboot. It refreshes sync settings and the timer, cancels any wait for Wi-Fi, and queues an
 * eligibility check. It then re-arms the flashback, stories and premium storage alarms from
 * trigger times saved in the NAB preferences, and finally retries HUX provisioning when needed.
 * Each alarm block follows the same rule: a trigger time that has already passed runs the work
 * now, and a future one is scheduled for that exact time. Missing or zero saved times get their
 * own handling in each block.
 */
package com.bridato.syncdrive.android.ui.util;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.bridato.syncdrive.android.model.application.HuxRetryHelper;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.deviceEligibility.EligibilityCheckService;
import com.bridato.syncdrive.android.model.nab.deviceEligibility.EligibilityUtils;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.schedulers.IntentsBuilder;
import com.bridato.syncdrive.android.model.util.StorageUpgradeNotificationUtil;
import com.bridato.syncdrive.android.model.util.alarms.AlarmSchedulerUtil;
import com.bridato.syncdrive.android.model.util.sync.StoriesNotificationUtil;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.minonia.android.di.InjectedBroadcastReceiver;
import com.minonia.android.util.Log;

import javax.inject.Inject;

/**
 * Every injected field below is read only inside onReceive and startFlashBacksGeneration.
 */
public class BootReceiver extends InjectedBroadcastReceiver {

    @Inject
    Log log;

    @Inject
    SyncUtils mSyncUtils;

    @Inject
    SyncConfigurationPrefHelper mSyncConfigurationPrefHelper;

    @Inject
    NabUtil nabUtil;

    @Inject
    AlarmManager alarmManager;

    @Inject
    ApiConfigManager apiConfigManager;

    @Inject
    IntentsBuilder intentsBuilder;

    @Inject
    HuxRetryHelper huxRetryHelper;

    @Inject
    AlarmSchedulerUtil alarmSchedulerUtil;

    @Inject
    StoriesNotificationUtil storiesNotificationUtil;

    @Inject
    StorageUpgradeNotificationUtil storageUpgradeNotificationUtil;

    @Inject
    EligibilityUtils eligibilityUtils;

    private final static String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs before any injected field below is read.
        super.onReceive(context, intent);

        // Handles both ACTION_BOOT_COMPLETED and ACTION_LOCKED_BOOT_COMPLETED in the same way; any
        // other action does nothing.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) ||
                intent.getAction().equals(Intent.ACTION_LOCKED_BOOT_COMPLETED)) {
            log.d(TAG, "onReceive - boot event received");
            mSyncConfigurationPrefHelper.refreshSettingsAndTimer();
            mSyncUtils.cancelWaitingForWifi();
            Intent eligibilityService = new Intent(context, EligibilityCheckService.class);
            // Tags the eligibility request with the action string "device_rebooted" and hands it
            // to sendWakefulWork instead of starting it directly.
            eligibilityService.setAction("device_rebooted");
            eligibilityUtils.sendWakefulWork(context, eligibilityService);
            //START - Scheduling Flashback alarm after device reboot
			if (apiConfigManager.isFlashBackEnabled()) {
				// When no time has been saved, the value defaults to 0, so the next check treats a
				// missing alarm as already due and starts generation right away.
				Long whenTimeToTrigger = nabUtil.getNabPreferences().getLong(
						"save_flash_back_alarm_time",
						0L);
				// Example: a saved time of 1000 and a current time of 2000 start generation now; a
				// saved time of 3000 schedules the alarm for 3000 instead.
				if (System.currentTimeMillis() >= whenTimeToTrigger){
					log.d(TAG, "reRegisterAlarmForFlashBack " + "reRegisterAlarmForFlashBack " + "generateFlashbacks");
					// The flag is cleared before generation starts, because no alarm is pending in
					// this branch.
					nabUtil.getNabPreferences().edit().putBoolean("IS_FLASHBACK_ALARM_REGISTER", false)
							.apply();
					startFlashBacksGeneration(context);
				} else {
					log.d(TAG, "reRegisterAlarmForFlashBack " + "reRegisterAlarmForFlashBack " + "setFlashBackAlarm");
					alarmSchedulerUtil.scheduleFlashBackAlarm(whenTimeToTrigger);
					// The flag is set only after scheduleFlashBackAlarm returns, to record that an
					// alarm is now pending.
					nabUtil.getNabPreferences().edit().putBoolean("IS_FLASHBACK_ALARM_REGISTER", true)
							.apply();
				}
			} else {
				// With flashbacks disabled, the flag is cleared so no alarm is recorded as
				// pending.
				nabUtil.getNabPreferences().edit().putBoolean("IS_FLASHBACK_ALARM_REGISTER",
						false).apply();
			}
            //END - Scheduling Flashback alarm after device reboot

            //START schedule stories after device reboot
            if (apiConfigManager.isFeatureFlagOn("smartAlbums")) {
                // Three cases: 0 means no saved time, so a random alarm is scheduled; a past time
                // runs the stories check now; a future time re-arms the alarm at that time.
                long whenTimeToTrigger = nabUtil.getNabPreferences().getLong("save_stories_alarm_time", 0);
                 long currentTime = System.currentTimeMillis();
                 log.d(TAG, "registerAlarmAfterRebootForStories");
                 if (0 == whenTimeToTrigger) {
                     alarmSchedulerUtil.scheduleRandomStoriesAlarm();
                 } else if (currentTime >= whenTimeToTrigger) {
                     storiesNotificationUtil.checkForNewStories();
                 } else {
                     alarmSchedulerUtil.scheduleStoriesAlarm(whenTimeToTrigger);
                 }
             }
             //END schedule stories after device reboot

            //START schedule premium storage alarm after reboot
            long previousPercentage = nabUtil.getNabPreferences().getLong("previous_percentage",
                    0L);
            long percentageOfStorage = nabUtil.getNabPreferences().getLong("storage_full_percentage", 0);
            log.d(TAG, "registerAlarmAfterRebootForPremiumStorage");
            // The whole block is skipped when previous_percentage is 0 or missing.
            if (0 != previousPercentage) {
                long whenTimeToTrigger = nabUtil.getNabPreferences().getLong("premium_storage_alarm_time",
                        0L);
                long currentTime = System.currentTimeMillis();
                if (0 == whenTimeToTrigger) {
                    // A storage_full_percentage of exactly 100 takes the upgrade path in every
                    // case; any other value, including 99, takes the premium storage path.
                    if (100 == percentageOfStorage) {
                        alarmSchedulerUtil.scheduleUpgradeAlarm();
                    } else {
                        alarmSchedulerUtil.schedulePremiumStorageAlarm();
                    }
                } else if (currentTime >= whenTimeToTrigger) {
                    // Example: previous_percentage 80, storage_full_percentage 100 and a saved
                    // time already past lead to checkOnlineStorage(true) now.
                    if (100 == percentageOfStorage) {
                        storageUpgradeNotificationUtil.checkOnlineStorage(true);
                    } else {
                        storageUpgradeNotificationUtil.requestUsageCheck(true);
                    }
                } else {
                    //schedule from trigger time
                    if (100 == percentageOfStorage) {
                        alarmSchedulerUtil.scheduleUpgradeAlarmAt(whenTimeToTrigger);
                    } else {
                        alarmSchedulerUtil.schedulePremiumStorageAlarmAt(whenTimeToTrigger);
                    }
                }
            }
            //END schedule premium storage alarm after reboot

            SharedPreferences huxPrefs = context.getSharedPreferences("hux_prefs",
                    Context.MODE_PRIVATE);
            // Retries only when the hux_prefs file contains the provision_from_hybrid_hux key and
            // NabUtil reports a provisioning error; the saved retry count is passed on, and it
            // defaults to 0 if absent.
            if (huxPrefs.contains("provision_from_hybrid_hux") &&
                    nabUtil.isStateProvisioningError()) {
                huxRetryHelper.retry(huxPrefs.getInt("reprovision_retry_count",
                        0));
            }
        }
    }

    /**
     * Starts flashback generation through the service intent that IntentsBuilder builds.
     */
    private void startFlashBacksGeneration(Context context) {
        log.d(TAG, "Regenerating FB from reRegisterAlarmForFlashBack after reboot");
        Intent flashBackService = intentsBuilder.createFlashBacksServiceIntent();
        try {
            // Any exception from startService is caught and logged, so onReceive goes on to the
            // stories, storage and HUX steps.
            context.startService(flashBackService);
        }catch(Exception e){
            log.d(TAG, "Exception at startService(FlashBacksGenerationService.class)");
        }
    }
}
