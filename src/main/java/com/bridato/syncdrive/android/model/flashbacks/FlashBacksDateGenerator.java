package com.bridato.syncdrive.android.model.flashbacks;

import android.support.v4.util.Pair;

import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.minonia.android.util.Log;

import java.util.Calendar;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FlashBacksDateGenerator {

    private static final String TAG = FlashBacksDateGenerator.class.getSimpleName();

    private final Log log;

    private final PreferenceManager preferenceManager;

    @Inject
    public FlashBacksDateGenerator(final PreferenceManager preferenceManager, final Log log) {
        this.preferenceManager = preferenceManager;
        this.log = log;
    }

    /**
     * When delete is true, the previously saved range is returned unchanged and nothing is stored.
     * Otherwise the current week, moved into currentYear, is computed and saved.
     */
    public final Pair<Long, Long> getWeekRange(final int currentYear, final boolean delete) {

        final long nowTimeInMillis = System.currentTimeMillis();

        log.verboseFormat(TAG, "Current time in millis -->" + nowTimeInMillis);

        Pair<Long, Long> startEndTimePair;
        if (delete) {
            log.verboseFormat(TAG, "Delete is triggered - ");
            startEndTimePair = new Pair<>(preferenceManager.getFlashBackWeekStart(),
                        preferenceManager.getFlashBackWeekEnd());
        } else {
            final Calendar currentCal = Calendar.getInstance(Locale.US);
            currentCal.setTimeInMillis(nowTimeInMillis);
            // Only the year is replaced; month, day and time of day keep today's values.
            currentCal.set(Calendar.YEAR, currentYear);

            // Get the Start Time of the current week of the current year

            final Calendar startTime = (Calendar) currentCal.clone();
            startTime.set(Calendar.HOUR_OF_DAY, 0);
            startTime.set(Calendar.MINUTE, 0);
            startTime.set(Calendar.SECOND, 0);
            startTime.set(Calendar.MILLISECOND, 0);
            // The US locale makes Sunday the first day of the week. On a Wednesday (day 4) this
            // adds 1 - 4 = -3 days, landing on Sunday at 00:00:00.000.
            startTime.add(Calendar.DAY_OF_WEEK, startTime.getFirstDayOfWeek()
                            - startTime.get(Calendar.DAY_OF_WEEK));

            // Get the End Time of the current week of the current year: the last millisecond of the day
            // 6 days after the starttime
            final Calendar endTime = (Calendar) startTime.clone();
            // The end time is taken from the start day, so the range covers seven whole days:
            // Sunday 00:00:00.000 to Saturday 23:59:59.999.
            endTime.set(Calendar.HOUR_OF_DAY, 23);
            endTime.set(Calendar.MINUTE, 59);
            endTime.set(Calendar.SECOND, 59);
            endTime.set(Calendar.MILLISECOND, 999);
            endTime.add(Calendar.DAY_OF_YEAR, 6);

            log.verboseFormat(TAG, "Start Time of the week is - " + startTime.getTimeInMillis());
            log.verboseFormat(TAG, "End Time of the week is - " + endTime.getTimeInMillis());

            startEndTimePair = new Pair<>(startTime.getTimeInMillis(),
                            endTime.getTimeInMillis());

            // Save them to preferences so they can be reused
            preferenceManager.setFlashBackWeek(startEndTimePair.first, startEndTimePair.second);
        }

        return startEndTimePair;
    }

    /**
     * The week is moved into the target year; month, day of month and time are kept, so the weekday
     * can differ in the target year. A week that runs into the next year ends in the year after.
     */
    protected final Pair<Long, Long> getWeekRangeForYear(final Pair<Long, Long> sePair, final int year) {

        final Calendar startTime = Calendar.getInstance(Locale.US);
        startTime.setTimeInMillis(sePair.first);
        startTime.set(Calendar.YEAR, year);

        final Calendar endTime = Calendar.getInstance(Locale.US);
        endTime.setTimeInMillis(sePair.second);
        endTime.set(Calendar.YEAR, year + endTime.get(Calendar.YEAR) - yearOf(sePair.first));

        log.verboseFormat(TAG, "For year %d - Start Time of the week is - "
                        + startTime.getTimeInMillis(), year);
        log.verboseFormat(TAG, "End Time of the week is - " + endTime.getTimeInMillis());

        return new Pair<>(startTime.getTimeInMillis(), endTime.getTimeInMillis());
    }

    private static int yearOf(final long time) {
        final Calendar calendar = Calendar.getInstance(Locale.US);
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.YEAR);
    }
}
