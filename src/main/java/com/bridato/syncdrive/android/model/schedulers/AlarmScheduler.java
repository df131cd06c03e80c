package com.bridato.syncdrive.android.model.schedulers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

/**
 * To schedule a Job with Alarm Manager. Instantiate this in a class that started alrams.
 * Note:
 *      < @Param ApplyPersistance> tells whether the alarm should be persisted or not.
 *      If marked to persist then < @param AlarmScheduleStore > should not be null
 *      < @Param alarmManager > is the alarm manager instance.
 *      < @Param timeInMillis> is time when alarm should be triggered (note should be in future).
 *      < @Param pendingIntent> is Pending intent to be launched when the Alarm manager wakes up.
 *      < @Param AlarmScheduleStore > is the SharedPreference Object.
 *      < @Param KeyForAlramScheduleStore > is the Key under which the Alarm needs to stored
 *
 */

public class AlarmScheduler {
    private long triggerTime;
    private AlarmManager alarmManager;
    private SharedPreferences preferences;
    private PendingIntent pendingIntent;
    private AlarmScheduler(){
    }
    public static class Builder{
        private boolean persist;
        private boolean wakeUp = true;
        private long triggerTime;
        private AlarmManager alarmManager;
        private SharedPreferences preferences;
        private PendingIntent pendingIntent;
        private String key;

        public final Builder setAlarmManager(AlarmManager alarmManager) {
            this.alarmManager = alarmManager;
            return this;
        }

        public final Builder setTriggerTime(long triggerTime) {
            this.triggerTime = triggerTime;
            return this;
        }

        /**
         * Whether the alarm wakes the device (the default) or waits until it is awake.
         */
        public final Builder setWakeUp(boolean wakeUp) {
            this.wakeUp = wakeUp;
            return this;
        }

        public final Builder setPersist(boolean persist) {
            this.persist = persist;
            return this;
        }

        public final Builder setPendingIntent(PendingIntent pendingIntent) {
            this.pendingIntent = pendingIntent;
            return this;
        }

        public final Builder setPreferences(SharedPreferences preference,
                @NonNull String key) {
            this.preferences = preference;
            this.key = key;
            return this;
        }

        public final void schedule(){
            if (this.alarmManager == null) {
                throw new IllegalArgumentException("U cannot trigger Alarm " +
                        "with out Alarm Manager");
            }
            if (0 > this.triggerTime) {
                throw new IllegalArgumentException("Hello, alarms are meant" +
                        " to be future. U must be hallucinating!");
            }

            if (this.pendingIntent == null) {
                throw new IllegalArgumentException("I dont understand your " +
                        "Intent in setting this alarm");
            }
            AlarmScheduler scheduler = new AlarmScheduler();
            scheduler.alarmManager = this.alarmManager;
            scheduler.triggerTime = this.triggerTime;
            scheduler.pendingIntent = this.pendingIntent;
            if (persist && this.preferences == null) {
                throw new IllegalArgumentException("Well I cannot persist in" +
                        "SharedPreferences out Shared Preference. Please give me one");
            }
            scheduler.alarmManager.set(wakeUp ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC, scheduler.triggerTime,
                    scheduler.pendingIntent);
            if (persist){
                if (this.preferences == null) {
                    throw new IllegalArgumentException("Well I cannot persist in" +
                            "SharedPreferences out Shared Preference. Please give me one");
                }else{
                    scheduler.preferences = this.preferences;
                    SharedPreferences.Editor editor = scheduler.preferences.edit();
                    editor.putLong(key, scheduler.triggerTime);
                    editor.apply();
                }
            }
        }
    }
}
