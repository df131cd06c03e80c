/*
 * Tracks cloud-storage usage and posts or cancels low-space warnings at the 80, 90 and 95 percent
 * thresholds, plus a separate storage-full notification. All tracking state lives in the
 * "ch_prefs" SharedPreferences: "previous_plan" is the total space when the last warning was
 * shown, "previous_percentage" is the threshold last notified, "percentage_reduced" marks that
 * usage has dropped since then, and "storage_full_percentage" is 100 while the full notification
 * stands. requestUsageCheck fetches usage asynchronously and feeds handleUsage, recheckUsage
 * re-runs handleUsage only when a warning is already recorded, and checkOnlineStorage posts the
 * full notification. Id 42735 is used for threshold warnings and 42479 for the full notification.
 */
package com.bridato.syncdrive.android.model.util;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.Usage;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.StorageMeterTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One injected instance is shared; its fields are only collaborators, so every piece of mutable
 * state is read from and written to preferences on each call.
 */
@Singleton
public class StorageUpgradeNotificationUtil implements Constants {

    private final Context context;

    private final Log log;

    private final StorageMeterTaskFactory storageMeterTaskFactory;

    private final NotificationCreator notificationCreator;

    private final NotificationUtils notificationUtils;

    private final PreferencesEndPoint preferencesEndPoint;

    private final ApiConfigManager apiConfigManager;

    @Inject
    public StorageUpgradeNotificationUtil(Context context, Log log,
            StorageMeterTaskFactory storageMeterTaskFactory,
            NotificationCreator notificationCreator,
            NotificationUtils notificationUtils,
            PreferencesEndPoint preferencesEndPoint,
            ApiConfigManager apiConfigManager) {
        this.context = context;
        this.log = log;
        this.storageMeterTaskFactory = storageMeterTaskFactory;
        this.notificationCreator = notificationCreator;
        this.notificationUtils = notificationUtils;
        this.preferencesEndPoint = preferencesEndPoint;
        this.apiConfigManager = apiConfigManager;
    }

    /**
     * When premium cloud storage is disabled, no task runs and the callback is dropped. The
     * recheck flag is captured by the callback and passed on to handleUsage once the usage result
     * arrives.
     */
    public final void requestUsageCheck(boolean recheck) {
        AbstractGuiCallback callback = new AbstractGuiCallback() {

            @Override
            public final void onResult(Object result) {
                // The result is cast directly, so a result of any other type throws
                // ClassCastException here.
                Usage usage = (Usage)result;
                handleUsage(usage, recheck);
            }


            @Override
            public final boolean onError(Exception exception) {
                log.verboseFormat("StorageUpgradeNotificationUtil",
                        "Exc: %s", exception);
                return false;
            }
        };
        if (apiConfigManager.isPremiumCloudStorageEnabled()) {
            storageMeterTaskFactory.create(callback).execute();
        }
    }

    /**
     * Does nothing while the storage-full state is recorded (100), so threshold warnings never
     * replace the full notification.
     */
    public final void handleUsage(Usage usage, boolean recheck) {
        if (100L !=
                getPreferences().getLong("storage_full_percentage", 0L)) {
            notificationUtils.cancelNotification(42479);
            long all_space = usage.getTotal();
            long used_space = usage.getUsed();
            // Rounded to the nearest whole percent, e.g. 850 used of 1000 total gives 85, and 796
            // of 1000 gives 80.
            long used_percent = Math.round(used_space * 100.0 / all_space);
            log.verboseFormat("StorageUpgradeNotificationUtil",
                    "usage.allSpace: %d, usage.usedSpace: %d, used percentage: %d", all_space,
                    used_space, used_percent);
            SharedPreferences prefs = getPreferences();
            long previous_plan = prefs.getLong("previous_plan", 0L);
            long previous_percentage = prefs.getLong("previous_percentage", 0L);
            // Resets tracking when usage on the same plan fell below 80, or when the total grew
            // since the last warning, e.g. a plan of 100 now reporting 200.
            if ((previous_plan == all_space && 80L > used_percent)
                    || (0L != previous_plan && previous_plan < all_space)) {
                notificationUtils.cancelNotification(42735);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("previous_percentage");
                editor.remove("previous_plan");
                editor.remove("percentage_reduced");
                editor.apply();
            } else if (used_percent < previous_percentage &&
                    80L < used_percent) {
                // Usage dropped but is still above 80: the warning is cancelled and the drop is
                // flagged, while plan and percentage are kept so a later rise can be detected.
                notificationUtils.cancelNotification(42735);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("percentage_reduced", true);
                editor.apply();
            } else if (prefs.getBoolean("percentage_reduced", false) &&
                    0L != previous_percentage && used_percent >= previous_percentage) {
                // Usage has climbed back to or past the last notified threshold after a drop, so
                // the flag is cleared and that same threshold is posted again.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("percentage_reduced", false);
                editor.apply();
                saveAndNotify(previous_percentage, all_space, editor);
            }
            if (80L <= used_percent) {
                // Re-read because the branches above may have removed or rewritten the stored plan
                // and percentage.
                prefs = getPreferences();
                SharedPreferences.Editor editor = prefs.edit();
                previous_plan = prefs.getLong("previous_plan", 0L);
                previous_percentage = prefs.getLong("previous_percentage", 0L);
                // Nothing recorded yet, so the highest threshold already reached is notified.
                if (0L == previous_plan && 0L == previous_percentage) {
                    notifyForThreshold(all_space, used_percent, editor);
                } else if (recheck && used_percent >= previous_percentage) {
                    // A recheck with usage not below the last threshold reposts from the current
                    // percentage, e.g. 93 reposts 90.
                    notifyForThreshold(all_space, used_percent, editor);
                } else {
                    // 95 is the last threshold, so once it is recorded nothing further is posted.
                    if (95L != previous_percentage) {
                        // Move on to the next threshold after the last notified one
                        if (80L == previous_percentage) {
                            // From 80, a jump straight to 95 or more skips 90, e.g. 96 gives 95.
                            if (95L <= used_percent) {
                                previous_percentage = 95L;
                            } else {
                                previous_percentage = 90L;
                            }
                        } else if (90L == previous_percentage) {
                            previous_percentage = 95L;
                        }
                        // Posts only when usage has actually reached the next threshold: with 80
                        // recorded and usage at 85 the candidate is 90, so nothing is posted.
                        if (0L != previous_percentage && used_percent >= previous_percentage) {
                            saveAndNotify(previous_percentage, all_space, editor);
                        }
                    }
                }
            }
        }
    }

    /**
     * If the full state is recorded it is cleared without evaluating usage; otherwise handleUsage
     * runs, always with recheck false, only when both a plan and a percentage are recorded.
     */
    public final void recheckUsage(Usage usage, boolean recheck) {
        if (apiConfigManager.isPremiumCloudStorageEnabled()) {
            notificationUtils.cancelNotification(42479);
            SharedPreferences prefs = getPreferences();
            if (100L ==
                    prefs.getLong("storage_full_percentage", 0L)) {
                resetStorageFullState(prefs.edit());
            } else {
                long previous_plan = prefs.getLong("previous_plan", 0L);
                long previous_percentage = prefs.getLong("previous_percentage", 0L);
                if (0L != previous_plan && 0L != previous_percentage) {
                    handleUsage(usage, false);
                }
            }
        }
    }

    /**
     * Does not touch "percentage_reduced", which survives a full-state reset.
     */
    private static void resetStorageFullState(SharedPreferences.Editor editor) {
        editor.remove("previous_percentage");
        editor.remove("previous_plan");
        editor.remove("storage_full_percentage");
        editor.apply();
    }

    /**
     * Every method reads and writes this same private file.
     */
    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Picks the highest threshold not above the usage: 92 gives 90, 97 gives 95, 85 gives 80, and
     * 79 gives nothing.
     */
    private void notifyForThreshold(long all_space, long used_percent,
            SharedPreferences.Editor editor) {
        if (80L <= used_percent) {
            if (90L <= used_percent) {
                if (95L <= used_percent) {
                    saveAndNotify(95L, all_space, editor);
                } else {
                    saveAndNotify(90L, all_space, editor);
                }
            } else {
                saveAndNotify(80L, all_space, editor);
            }
        }
    }

    /**
     * Preferences are saved before the notification is built, so the threshold is recorded even
     * when the creator returns null and nothing is posted.
     */
    private void saveAndNotify(long value, long all_space, SharedPreferences.Editor editor) {
        SharedPreferences.Editor prefsEditor = editor;
        savePreviousUsage(value, all_space, prefsEditor);
        Notification notification = notificationCreator.createProgressNotification(
                42735, value, all_space);
        if (null != notification) {
            notificationUtils.notifyWithId(42735, notification);
        }
    }

    /**
     * Overwrites both tracking keys and applies them asynchronously through the given editor,
     * along with any other pending edits on it.
     */
    private static void savePreviousUsage(long value, long all_space,
            SharedPreferences.Editor editor) {
        long used_percent = value;
        long allSpace = all_space;
        SharedPreferences.Editor prefsEditor = editor;
        prefsEditor.putLong("previous_plan", allSpace);
        prefsEditor.putLong("previous_percentage", used_percent);
        prefsEditor.apply();
    }

    /**
     * Totals come from preferencesEndPoint rather than "ch_prefs". When forced, a usage below the
     * recorded percentage clears the full state and returns without notifying. When not forced, an
     * existing full state makes the call return early.
     */
    public final void checkOnlineStorage(boolean force) {
        if (apiConfigManager.isPremiumCloudStorageEnabled()) {
            SharedPreferences prefs = getPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            long storage_all_space =
                    preferencesEndPoint.getLong("onlineStorageAll", 0L);
            long used = preferencesEndPoint.getLong("onlineStorageUsed", 0L);
            long used_percent = Math.round(used * 100.0 / storage_all_space);
            if (force) {
                if (used_percent < prefs.getLong("previous_percentage", 0L)) {
                    resetStorageFullState(editor);
                    return;
                }
            } else if (100L ==
                    prefs.getLong("storage_full_percentage", 0L)) {
                return;
            }
            notificationUtils.cancelNotification(42735);
            notificationUtils.cancelNotification(42479);
            // Not applied here; it is committed by the apply inside savePreviousUsage, which uses
            // the same editor.
            editor.putLong("storage_full_percentage", 100L);
            // Stores the actual usage percentage rather than a threshold, e.g. 97, which the
            // forced path later compares against.
            savePreviousUsage(used_percent, storage_all_space, editor);
            Notification notification = notificationCreator.createProgressNotification(
                    42479, 100L,
                    storage_all_space);
            if (null != notification) {
                notificationUtils.notifyWithId(42479, notification);
            }
        }
    }

    /**
     * Removes all four tracking keys, so the next handleUsage call treats usage as if no warning
     * had been shown.
     */
    public final void clearStoragePrefs() {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove("percentage_reduced");
        editor.remove("previous_plan");
        editor.remove("previous_percentage");
        editor.remove("storage_full_percentage");
        editor.apply();
    }

    /**
     * Returns 0 when never stored; nothing in this class writes this key.
     */
    public final long getPremiumAlarmTime() {
        return getPreferences().getLong("premium_storage_alarm_time", 0);
    }
}
