/*
 * Schedules wake-up alarms for story notifications, flashback regeneration and storage
 * notifications. Each method builds an AlarmScheduler.Builder from the shared AlarmManager, a
 * broadcast PendingIntent from IntentsBuilder, a trigger time and the NAB preferences with a
 * per-alarm key. The two random schedulers pick a minute offset once and store it in the NAB
 * preferences. Later calls reuse that offset while it stays inside the allowed window, and
 * AlarmRules turns it into the trigger time. Other trigger times come from the caller, or from
 * AlarmRules combined with ApiConfigManager settings.
 */
package com.bridato.syncdrive.android.model.util.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;

import com.bridato.syncdrive.android.model.appenrich.utils.DateUtils;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.schedulers.AlarmRules;
import com.bridato.syncdrive.android.model.schedulers.AlarmScheduler;
import com.bridato.syncdrive.android.model.schedulers.IntentsBuilder;
import com.minonia.android.util.Log;

import java.util.Random;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AlarmSchedulerUtil {

    private static final String logTag = AlarmSchedulerUtil.class.getSimpleName();

    private final AlarmManager alarmManager;

    private final IntentsBuilder intentsBuilder;

    private final NabUtil nabUtil;

    private final Log log;
    private final ApiConfigManager apiConfigManager;

    @Inject
    public AlarmSchedulerUtil(AlarmManager alarmManager, IntentsBuilder intentsBuilder, NabUtil nabUtil, Log log, ApiConfigManager apiConfigManager) {
        this.alarmManager = alarmManager;
        this.intentsBuilder = intentsBuilder;
        this.nabUtil = nabUtil;
        this.log = log;
        this.apiConfigManager = apiConfigManager;
    }

    /**
     * Uses the caller's alarmTime as given, with the same broadcast and preference key as
     * scheduleRandomStoriesAlarm.
     */
    public final void scheduleStoriesAlarm(long alarmTime){
        new AlarmScheduler.Builder()
                .setAlarmManager(alarmManager)
                .setTriggerTime(alarmTime)
                .setPendingIntent(intentsBuilder.createStoriesNotificationBroadcast())
                .setWakeUp(true)
                .setPreferences(nabUtil.getNabPreferences(),"save_stories_alarm_time")
                .schedule();
    }

    public final void scheduleRandomStoriesAlarm(){
        AlarmScheduler.Builder builder = new AlarmScheduler.Builder();
        int startMin = apiConfigManager.getStoryAlarmStartHour();
        int endMin = apiConfigManager.getStoryAlarmEndHour();
        int repeatDay = apiConfigManager.getStoryAlarmDelayDays();
        // The window is in minutes: the configured start and end values plus repeatDay whole days,
        // times 60. Example: start 10, end 20 and repeatDay 1 give 2040 to 2640.
        int offsetTimeStart = (startMin + repeatDay * 24 ) * 60;
        int offsetTimeEnd = ( endMin + repeatDay * 24) * 60;
        // -1 is returned when nothing is stored; it lies below offsetTimeStart for non-negative
        // config, so the first call draws a new offset.
        int offsetMinutes = nabUtil.getNabPreferences().getInt("story_alarm_offset_time", -1);
        // A stored offset is kept only while it lies inside the current window, so a config change
        // that moves the window forces a new draw.
        if(offsetMinutes < offsetTimeStart || offsetMinutes > offsetTimeEnd) {
            int maxOffsetMin = offsetTimeEnd - offsetTimeStart;
            Random random = new Random();
            // nextInt(maxOffsetMin + 1) yields 0..maxOffsetMin inclusive, which is 0..600 in the
            // example. If the end value is below the start, the bound is zero or negative and
            // nextInt throws IllegalArgumentException.
            offsetMinutes = random.nextInt(maxOffsetMin + 1);
            // The stored value is the absolute offset (draw plus offsetTimeStart), which is what
            // the range check compares against on the next call.
            nabUtil.getNabPreferences().edit().putInt("story_alarm_offset_time", (offsetMinutes + offsetTimeStart)).apply();
            offsetMinutes = offsetMinutes +  offsetTimeStart;
        }
        long alarmTime = AlarmRules.getStoryAlarmTime(offsetMinutes);
        builder.setAlarmManager(alarmManager)
                .setPendingIntent(intentsBuilder.createStoriesNotificationBroadcast())
                .setTriggerTime(alarmTime)
                .setWakeUp(true)
                .setPreferences(nabUtil.getNabPreferences(),"save_stories_alarm_time")
                .schedule();
        log.verboseFormat(logTag, "New story notification alarm set for %s", DateUtils.formatDate(alarmTime));
    }

    /**
     * Uses the caller's alarmTime directly, with the same broadcast and preference key as
     * scheduleRandomFlashBackAlarm.
     */
    public final void scheduleFlashBackAlarm(long alarmTime){
        new AlarmScheduler.Builder()
                .setAlarmManager(alarmManager)
                .setTriggerTime(alarmTime)
                .setPendingIntent(intentsBuilder.createFlashBackReGenerateBroadcast())
                .setWakeUp(true)
                .setPreferences(nabUtil.getNabPreferences(),"save_flash_back_alarm_time")
                .schedule();
    }

    public final long scheduleRandomFlashBackAlarm(){
        AlarmScheduler.Builder builder = new AlarmScheduler.Builder();
        int offsetTime = nabUtil.getNabPreferences().getInt("flashback_alarm_offset_time", -1);
        // Accepted offsets are 720 to 1200 minutes inclusive; the -1 default or any value outside
        // that range triggers a new draw.
        if(offsetTime < (12 * 60) || offsetTime > (20 * 60)) {
            Random random = new Random();
            // nextInt(481) returns 0..480, so offsetTime falls in 720..1200, exactly the bounds
            // the check above accepts.
            offsetTime = (12 * 60) + random.nextInt(481);//12 hours + random value between 0 and 8 hours

            nabUtil.getNabPreferences().edit().putInt("flashback_alarm_offset_time", offsetTime).apply();
        }
        long alarmTime = AlarmRules.getFlashbackAlarmTime(offsetTime);
        builder.setAlarmManager(alarmManager)
                .setPendingIntent(intentsBuilder.createFlashBackReGenerateBroadcast())
                .setTriggerTime(alarmTime)
                .setWakeUp(true)
                .setPreferences(nabUtil.getNabPreferences(),"save_flash_back_alarm_time")
                .schedule();
        // Written only after schedule() returns, so an exception while scheduling leaves the flag
        // as it was.
        nabUtil.getNabPreferences().edit().putBoolean("IS_FLASHBACK_ALARM_REGISTER", true).apply();
        return alarmTime;
    }

    /**
     * The trigger time comes from AlarmRules with the configured premium storage delay;
     * scheduleUpgradeAlarm computes it the same way but sends the upgrade broadcast.
     */
    public final void schedulePremiumStorageAlarm(){
        new AlarmScheduler.Builder()
                .setAlarmManager(alarmManager)
                .setPendingIntent(intentsBuilder.createStorageFullNotificationBroadcast())
                .setTriggerTime(AlarmRules.getPremiumStorageAlarmTime(apiConfigManager.getPremiumStorageAlarmDelay()))
                .setWakeUp(true)
                .setPreferences(nabUtil.getNabPreferences(),"premium_storage_alarm_time")
                .schedule();
    }

    /**
     * delay goes straight to setTriggerTime without AlarmRules, so the caller must supply the
     * value the builder expects as a trigger time.
     */
    public final void schedulePremiumStorageAlarmAt(long delay){
        new AlarmScheduler.Builder()
                .setAlarmManager(alarmManager)
                .setPendingIntent(intentsBuilder.createStorageFullNotificationBroadcast())
                .setTriggerTime(delay)
                .setWakeUp(true)
                .setPreferences(nabUtil.getNabPreferences(),"premium_storage_alarm_time")
                .schedule();
    }

    /**
     * This method and the three other storage and upgrade schedulers all pass the same preference
     * key, premium_storage_alarm_time.
     */
    public final void scheduleUpgradeAlarmAt(long delay){
        new AlarmScheduler.Builder()
                .setAlarmManager(alarmManager)
                .setPendingIntent(intentsBuilder.createStorageUpgradeNotificationBroadcast())
                .setTriggerTime(delay)
                .setWakeUp(true)
                .setPreferences(nabUtil.getNabPreferences(),"premium_storage_alarm_time")
                .schedule();
    }

    public final void scheduleUpgradeAlarm(){
        new AlarmScheduler.Builder()
                .setAlarmManager(alarmManager)
                .setPendingIntent(intentsBuilder.createStorageUpgradeNotificationBroadcast())
                .setTriggerTime(AlarmRules.getPremiumStorageAlarmTime(apiConfigManager.getPremiumStorageAlarmDelay()))
                .setWakeUp(true)
                .setPreferences(nabUtil.getNabPreferences(),"premium_storage_alarm_time")
                .schedule();
    }

    /**
     * AlarmManager.cancel removes any alarm whose intent matches pendingIntent; if none is set,
     * nothing happens.
     */
    public final void cancelAlarm(PendingIntent pendingIntent){
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Returns 1 when when is later than now, -1 when it is earlier, and 0 only on an exact
     * millisecond match. Example: when = now + 5000 gives 1.
     */
    public static int compareWithCurrentTime(long when) {
        long currentTime = System.currentTimeMillis();
        int result = 0;
        if (currentTime < when) {
            result = 1;
        } else if (currentTime > when){
            result = -1;
        }
        return result;
    }
}
