package com.bridato.syncdrive.android.model.schedulers;

import java.util.Calendar;

/**
 * When the stories, flashback and storage alarms go off (AlarmSchedulerUtil draws their offsets).
 */
public final class AlarmRules {

    private AlarmRules() {
    }

    /**
     * The stories alarm: offsetMinutes after the start of today (the offset already counts the
     * days to wait). Example: 2040 minutes is tomorrow at 10:00.
     */
    public static long getStoryAlarmTime(int offsetMinutes) {
        return startOfToday() + offsetMinutes * 60_000L;
    }

    /**
     * The flashback alarm: offsetMinutes after the start of today, or of tomorrow when that time
     * has passed.
     */
    public static long getFlashbackAlarmTime(int offsetMinutes) {
        long time = startOfToday() + offsetMinutes * 60_000L;
        if (time <= System.currentTimeMillis()) {
            time += 24L * 60 * 60_000L;
        }
        return time;
    }

    /**
     * The premium storage (and upgrade) reminder: delayDays from now.
     */
    public static long getPremiumStorageAlarmTime(int delayDays) {
        return System.currentTimeMillis() + delayDays * 24L * 60 * 60_000L;
    }

    private static long startOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
