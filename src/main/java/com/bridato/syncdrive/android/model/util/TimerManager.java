/*
 * Schedules and cancels one wake-up broadcast to AlarmReceiver through AlarmManager. The first
 * fire time comes from a start delay, a repeat interval and a nightly window, all given in
 * seconds. The last configuration is kept both in fields and in preferences, so startTimer can
 * skip rescheduling when an alarm already exists with identical values, and clearSavedConfig makes
 * the next call reschedule. Whether the alarm exists is tested by looking up the same broadcast
 * PendingIntent with FLAG_NO_CREATE, and cancelTimer cancels both the alarm and that
 * PendingIntent. startTimer, cancelTimer, isTimerSet and isTimerSetWithConfig serialize on one
 * lock.
 */
package com.bridato.syncdrive.android.model.util;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.torsavio.android.dsp.SimpleDb.SharedPreferenceDocumentStore;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.minonia.android.util.Log;

import java.util.Calendar;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TimerManager {
    private final AlarmManager alarmManager;
    private final Context context;
    private final ApiConfigManager apiConfigManager;
    private final DebugProperties debugProperties;
    private final PreferencesEndPoint preferences;
    private final Log log;

    /**
     * Monitor shared by startTimer, cancelTimer, isTimerSet and isTimerSetWithConfig. startTimer
     * calls cancelTimer and isTimerSet while holding it, which works because synchronized blocks
     * are reentrant for the same thread.
     */
    private final Object lock = new Object();

    /**
     * Last configuration passed to startTimer, compared by isSameConfig. -1 is the value when
     * nothing is stored and after clearSavedConfig.
     */
    private int lastDontStartSecs = -1;
    private int lastRepeatIntervalSecs = -1;
    private int lastNightlyWindowStart = -1;
    private int lastNightlyWindowEnd = -1;

    /**
     * Constructs TimerManager object.
     */
    @Inject
    public TimerManager(Context context, PreferencesEndPoint preferences, Log log,
                        DebugProperties debugProperties, AlarmManager alarmManager,
                        ApiConfigManager apiConfigManager) {
        super();
        this.context = context;
        this.preferences = preferences;
        this.log = log;
        this.debugProperties = debugProperties;
        this.alarmManager = alarmManager;
        this.apiConfigManager = apiConfigManager;

        // Restores the configuration persisted by saveConfig, so after a process restart a call
        // with unchanged values still matches and leaves the existing alarm alone.
        lastDontStartSecs = this.preferences.getInt("last_bck_dont_start_secs", -1);
        lastRepeatIntervalSecs = this.preferences.getInt("last_bck_repeat_interval_secs", -1);
        lastNightlyWindowStart = this.preferences.getInt("last_nightly_bck_window_start", -1);
        lastNightlyWindowEnd = this.preferences.getInt("last_nightly_bck_window_end", -1);
    }

    /**
     * Starts timer.
     *
     * @param dontStartSecs             delay before the first alarm in seconds
     * @param repeatIntervalSecs        alarm repeat interval in seconds
     * @param nightlyWindowStartSecs    nightly backup window start in seconds
     * @param nightlyWindowEndSecs      nightly backup window end in seconds
     * @param force                     schedule the next exact alarm one interval from now
     */
    @SuppressLint("NewApi")
    public final void startTimer(final int dontStartSecs,
                                 final int repeatIntervalSecs,
                                 final int nightlyWindowStartSecs,
                                 final int nightlyWindowEndSecs,
                                 final boolean force) {
        log.verboseFormat(
                "TimerManager",
                "startTimer start: %d, %d",
                dontStartSecs,
                repeatIntervalSecs
        );
        synchronized (lock) {
            log.verboseFormat(
                    "TimerManager",
                    "startTimer inside synchronized");

            // Returns early only when an alarm exists and all four values match. A changed value,
            // or an alarm cancelled elsewhere, falls through and reschedules.
            if (isTimerSet() && isSameConfig(dontStartSecs, repeatIntervalSecs, nightlyWindowStartSecs, nightlyWindowEndSecs)) {
                log.error(
                        "TimerManager",
                        "startTimer - timer already running with the same config - returning");
                return;
            }

            // Returns before saveConfig, so nothing is recorded until "authenticated_once" is set,
            // and a later call will still reschedule.
            if (!preferences.getBoolean("authenticated_once")) {
                log.error("TimerManager",
                        "startTimer - application not initialized - returning");
                return;
            }

            // Must be read before saveConfig overwrites lastRepeatIntervalSecs. When the interval
            // changes, the stored daily slot is discarded and a new random one is drawn below.
            boolean changeAlarm = repeatIntervalSecs != lastRepeatIntervalSecs;

            saveConfig(dontStartSecs, repeatIntervalSecs, nightlyWindowStartSecs, nightlyWindowEndSecs);

            long scheduleTime;

            // Debug overrides are in minutes and are converted to seconds, with 0 meaning no
            // override. For example, 5 gives 300 s and then 300000 ms of delay.
            int scheduleDelaySecs = debugProperties.getInt("backup.dont.start.in.mins", 0) * 60;
            int repeatOverrideSecs = debugProperties.getInt("backup.repeat.interval.mins", 0) * 60;

            final long dontStartInMillisecs = 1000L * (scheduleDelaySecs != 0?scheduleDelaySecs:dontStartSecs);
            // Math.abs turns the negative interval that requests a nightly run into a positive
            // period, so -86400 s becomes 86400000 ms.
            final long repeatIntervalMillisecs = Math.abs(repeatOverrideSecs != 0?repeatOverrideSecs:repeatIntervalSecs) * 1000L;

            if (0 != scheduleDelaySecs) {
                log.verboseFormat(
                        "TimerManager",
                        "startTimer - Alarm property DONT_START_IN_... is overridden to %d secs!",
                        scheduleDelaySecs);
            }
            if (0 != repeatOverrideSecs) {
                log.verboseFormat(
                        "TimerManager",
                        "startTimer - Alarm property REPEAT_INTERVAL_... is overridden to %d secs!",
                        repeatOverrideSecs);
            }


            // Removes any earlier alarm and its PendingIntent before a new one is built with the
            // same Intent and request code, so only one stays pending.
            cancelTimer();

            Intent alarmIntent = createAlarmIntent();
            // Uses the same request code and Intent target as getPendingIntent, so isTimerSet and
            // cancelTimer find this PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                     234324243, alarmIntent, 0);

            // A repeat value of exactly -86400 (after any debug override) means once a day inside
            // the nightly window. Exactly 86400 means once a day outside it, and any other value
            // is scheduled at any time of day.
            boolean isOnceAtNight = -86400
                    == ((0 != repeatOverrideSecs) ? repeatOverrideSecs
                            : repeatIntervalSecs);

            boolean isOnceDuringTheDay = 86400
                    == ((0 != repeatOverrideSecs) ? repeatOverrideSecs
                            : repeatIntervalSecs);

            log.verboseFormat(
                    "TimerManager",
                    "isOnceAtNight=%b, isOnceDuringTheDay=%b",
                    isOnceAtNight,
                    isOnceDuringTheDay
            );

            // calculating night length in milliseconds
            long nightStartInMillisecs = 1000L * nightlyWindowStartSecs;
            long nightEndInMillisecs = 1000L * nightlyWindowEndSecs;
            // Gives the window length in ms plus one second. When start is later than end, the
            // window crosses midnight and a day is added: start 79200 s and end 21600 s give
            // 86400000 + 21600000 - 79200000 + 1000 = 28801000 ms.
            long nightLengthInMillisecs = 1000L + ((nightlyWindowStartSecs > nightlyWindowEndSecs) ? 86400000L : 0L)
                    + nightEndInMillisecs - nightStartInMillisecs;

            Calendar c = Calendar.getInstance();
            int hours = c.get(Calendar.HOUR_OF_DAY);
            int minutes = c.get(Calendar.MINUTE);
            int seconds = c.get(Calendar.SECOND);
            int milleseconds = c.get(Calendar.MILLISECOND);
            // Milliseconds since local midnight, built from the calendar fields; for example,
            // 12:00:00.000 gives 43200000.
            long milliSecondOfDay = ((((long) hours) * 3600L + ((long) minutes) * 60L
                    + ((long) seconds)) * 1000L + milleseconds);

            // start of the current day
            long dayStartInMillisecs = c.getTimeInMillis() - milliSecondOfDay;

            log.verboseFormat(
                    "TimerManager",
                    "milliSecondOfDay=%d, dayStartInMillis=%d, timeInMillis=%d",
                    milliSecondOfDay,
                    dayStartInMillisecs,
                    c.getTimeInMillis()
            );

            if (isOnceAtNight || isOnceDuringTheDay) {
                long alarmMsecOfDay;
                // When the interval is unchanged, the previously drawn time of day is reused, so
                // repeated calls keep the same daily slot instead of drawing a new one.
                if (changeAlarm) {
                    alarmMsecOfDay = -1L;
                } else {
                    alarmMsecOfDay = preferences.getLong("alarm_msec_of_day", -1L);
                }
                if (-1L == alarmMsecOfDay) {
                    log.verboseFormat(
                            "TimerManager",
                            "Alarm msec of day not set yet for this interval, calculating one"
                    );
                    if (isOnceAtNight) {
                        log.verboseFormat("TimerManager", "Once at night");
                        log.verboseFormat(
                                "TimerManager",
                                "nightLengthMillisecs=%d",
                                nightLengthInMillisecs
                        );
                        // Picks a random point in the night window, measured from local midnight.
                        // It can exceed 86400000 when the window crosses midnight (up to 79200000
                        // + 28801000 in the example), which lands on the next day once added to
                        // dayStartInMillisecs.
                        alarmMsecOfDay = nightStartInMillisecs + (long) (Math.random() * nightLengthInMillisecs);
                    } else {
                        log.verboseFormat("TimerManager", "Once during the day");
                        long dayLengthInMillisecs = 86400000L - nightLengthInMillisecs;
                        log.verboseFormat(
                                "TimerManager",
                                "dayLengthMillisecs=%d",
                                dayLengthInMillisecs
                        );
                        // The day part is what remains of 24 h after the night window, starting at
                        // the window end. With the 22:00 to 06:00 example it is 57599000 ms long,
                        // so the draw lies between 21600000 and 79199000.
                        alarmMsecOfDay = nightEndInMillisecs
                                + (long) (Math.random() * dayLengthInMillisecs);
                    }
                    // Persisted so later calls with the same interval reuse this slot, including
                    // after a restart.
                    preferences.setLong("alarm_msec_of_day", alarmMsecOfDay);
                } else {
                    log.verboseFormat(
                            "TimerManager",
                            "Alarm msec of day is already set for this interval, using the stored value"
                    );
                }
                // If the slot is not later than now plus the start delay, it moves to tomorrow.
                // For example, slot 36000000 (10:00) at 43200000 (12:00) becomes 122400000, which
                // is 10:00 the next day.
                if ((milliSecondOfDay + dontStartInMillisecs >= alarmMsecOfDay)) {
                    log.verboseFormat(
                            "TimerManager",
                            "(milliSecondOfDay(%d)+dontStartInMillisecs(%d))>=alarmMsecOfDay(%d), adding one day",
                            milliSecondOfDay,
                            dontStartInMillisecs,
                            alarmMsecOfDay
                    );
                    alarmMsecOfDay += 86400000L;
                }
                scheduleTime = dayStartInMillisecs + alarmMsecOfDay;

                log.verboseFormat(
                        "TimerManager",
                        "firstAlarm(%d) = dayStartInMillis(%d) + alarmMsecOfDay(%d)",
                        scheduleTime,
                        dayStartInMillisecs,
                        alarmMsecOfDay
                );
            } else {
                log.verboseFormat("TimerManager", "Any time of the day");
                // Clears the stored slot so that switching back to a daily interval draws a fresh
                // one.
                preferences.setLong("alarm_msec_of_day", -1L);

                // The first fire time is the start delay plus a random offset within one interval.
                // For example, a 60 s delay with a 3600000 ms interval lands between now + 60000
                // and now + 3660000.
                scheduleTime = System.currentTimeMillis() + dontStartInMillisecs + (long) (Math.random() * repeatIntervalMillisecs);
            }
            // With force, the computed scheduleTime is ignored and one exact alarm is set a full
            // interval from now. nextSyncIntervalTime and last_schedule_sync_start_time are left
            // untouched in this case.
            if (force) {
                long nextSchedule = System.currentTimeMillis() + repeatIntervalMillisecs;
                log.debug("TimerManager", "startTimer(Marshmallow) - next alarm will fire at %s", new Date(nextSchedule));
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextSchedule,
                        pendingIntent);
            } else {
                // Records the first fire time in two stores before arming the alarm.
                SharedPreferenceDocumentStore.create(context, "Account_props")
                        .putLong("nextSyncIntervalTime", scheduleTime);
                preferences.setLong("last_schedule_sync_start_time", scheduleTime);
                // From Marshmallow on, setExactAndAllowWhileIdle sets a one-shot alarm that may
                // fire while idle. Earlier releases use setRepeating, which keeps firing every
                // repeatIntervalMillisecs.
                if (ApiConfigManager.isMarshmallowOrLater()) {
                    log.debug("TimerManager", "startTimer(Marshmallow) - first alarm will fire at %s", new Date(scheduleTime));
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, scheduleTime, pendingIntent);
                } else {
                    log.debug("TimerManager", "startTimer - Repeating alarm set with an interval of %d milliseconds, first alarm will fire at %s", repeatIntervalMillisecs, new Date(scheduleTime));
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, scheduleTime, repeatIntervalMillisecs, pendingIntent);
                }
            }
        }
        log.verboseFormat(
                "TimerManager",
                "startTimer end");
    }

    /**
     * True only when all four values equal the last saved configuration, including when both sides
     * are -1.
     */
    private boolean isSameConfig(int dontStartSecs, int repeatIntervalSecs, int nightlyWindowStartSecs, int nightlyWindowEndSecs) {
        return lastDontStartSecs == dontStartSecs
            && lastRepeatIntervalSecs == repeatIntervalSecs
            && lastNightlyWindowStart == nightlyWindowStartSecs
            && lastNightlyWindowEnd == nightlyWindowEndSecs;
    }

    /**
     * Updates fields and preferences together so the in-memory values match what the constructor
     * will restore.
     */
    private void saveConfig(int dontStartSecs, int repeatIntervalSecs, int nightlyWindowStartSecs, int nightlyWindowEndSecs) {
        lastDontStartSecs = dontStartSecs;
        lastRepeatIntervalSecs = repeatIntervalSecs;
        lastNightlyWindowStart = nightlyWindowStartSecs;
        lastNightlyWindowEnd = nightlyWindowEndSecs;

        preferences.setInt("last_bck_dont_start_secs", lastDontStartSecs);
        preferences.setInt("last_bck_repeat_interval_secs", lastRepeatIntervalSecs);
        preferences.setInt("last_nightly_bck_window_start", lastNightlyWindowStart);
        preferences.setInt("last_nightly_bck_window_end", lastNightlyWindowEnd);
    }

    public final void clearSavedConfig() {
        // Resets all four values to -1, so the next startTimer does not match. Any interval other
        // than -1 also counts as changed there, which redraws the daily slot.
        saveConfig(-1, -1, -1, -1);
    }

    /**
     * Cancels active timer.
     */
    public final void cancelTimer() {
        log.verboseFormat("TimerManager", "cancelTimer start");

        synchronized (lock) {
            log.verboseFormat("TimerManager", "cancelTimer - inside synchronized");

            PendingIntent pendingIntent = getPendingIntent();
            if (pendingIntent != null) {
                log.verboseFormat(
                        "TimerManager", "cancelTimer - canceling");
                alarmManager.cancel(pendingIntent);
                // Cancelling the PendingIntent as well makes the FLAG_NO_CREATE lookup return null
                // afterwards, so isTimerSet reports false.
                pendingIntent.cancel();
            } else {
                log.verboseFormat(
                        "TimerManager",
                        "cancelTimer - there is nothing to cancel"
                );
            }
        }
        log.verboseFormat("TimerManager", "cancelTimer end");
    }

    public final boolean isTimerSet() {
        synchronized (lock) {
            PendingIntent pendingIntent = getPendingIntent();

            // A non-null result only shows the PendingIntent exists; the lookup does not query
            // AlarmManager.
            boolean isSet = pendingIntent != null;
            log.verboseFormat(
                    "TimerManager",
                    "isTimerSet: %b, pendingIntent: %s",
                    isSet,
                    pendingIntent
            );
            return isSet;
        }
    }

    private PendingIntent getPendingIntent() {
        Intent i = createAlarmIntent();
        // FLAG_NO_CREATE returns the existing PendingIntent matching this Intent and request code,
        // or null, without creating one.
        return PendingIntent.getBroadcast(context,
                234324243, i, PendingIntent.FLAG_NO_CREATE);
    }

    private Intent createAlarmIntent() {
        return new Intent(context, AlarmReceiver.class);
    }

    public final boolean isTimerSetWithConfig(int dontStartSecs, int repeatIntervalSecs, int nightlyWindowStartSecs, int nightlyWindowEndSecs) {
        // Holds the lock so no other thread can cancel or reschedule between the existence check
        // and the comparison.
        synchronized (lock) {
            return isTimerSet()
                && isSameConfig(dontStartSecs, repeatIntervalSecs, nightlyWindowStartSecs, nightlyWindowEndSecs);
        }
    }
}
