/*
 * Describes one restore period: its type, stats for two message kinds and an end date. Period
 * boundaries come from the current clock, not from stored dates. daysSinceStart counts days from
 * the day before the period's first midnight up to now, and getStartDate turns that count back
 * into a midnight date. For ALL the count is 0 and the end date is used instead. getDayCounts
 * renders the counts of the five bounded types as strings.
 */
package com.bridato.syncdrive.android.ui.restore;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class RestoreTimeRange {

    private final RestoreTimeRangeType type;
    private final MessageTypeStats secondaryStats;
    private final MessageTypeStats primaryStats;
    /**
     * Set only through setEndDate, which stores it one millisecond early. It stays null until set,
     * so getStartDate for ALL returns null before then.
     */
    private Date endDate;

    public RestoreTimeRange(RestoreTimeRangeType type, MessageTypeStats primaryStats, MessageTypeStats secondaryStats) {
        this.type = type;
        this.primaryStats = primaryStats;
        this.secondaryStats = secondaryStats;
    }

    public final RestoreTimeRangeType getType() {
        return type;
    }

    public final MessageTypeStats getPrimaryStats() {
        return primaryStats;
    }

    public final MessageTypeStats getSecondaryStats() {
        return secondaryStats;
    }

    /**
     * Sums the item counts of both stats. A null stats counts as 0.
     */
    public final long getTotalCount() {
        return (primaryStats != null ? primaryStats.getItemCount() : 0)
                         + (secondaryStats != null ? secondaryStats.getItemCount() : 0);
    }

    public final Date getStartDate() {
        Date date = endDate;
        // Example for MONTH at Mar 15 10:00: daysSinceStart gives 29, and the lines below step
        // back 28 days to Feb 15 00:00.
        int days = daysSinceStart(type);
        if (days > 0) {
            Calendar c = Calendar.getInstance();
            // Subtracting days - 1 lands on the period's first day, which is the same midnight
            // that daysSinceStart started from before it stepped back one day.
            c.add(Calendar.DAY_OF_YEAR, -(days - 1));
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);

            date = c.getTime();
        }
        return date;
    }

    /**
     *  0 Corresponds to All
     */
    public static int daysSinceStart(RestoreTimeRangeType type) {
        int days = 0;
        // ALL skips the calculation and keeps days at 0.
        if(!RestoreTimeRangeType.ALL.equals(type)) {
            Calendar now = Calendar.getInstance();
            Calendar startDate = Calendar.getInstance();

            switch (type) {
                case MONTH:
                    startDate.add(Calendar.MONTH, -1);
                    break;
                case THREE_MONTHS:
                    startDate.add(Calendar.MONTH, -3);
                    break;
                case SIX_MONTHS:
                    startDate.add(Calendar.MONTH, -6);
                    break;
                case YEAR:
                    startDate.add(Calendar.YEAR, -1);
                    break;
                case TWO_YEARS:
                    startDate.add(Calendar.YEAR, -2);
                    break;
                default: //Do nothing
            }
            startDate.set(Calendar.HOUR_OF_DAY, 0);
            startDate.set(Calendar.MINUTE, 0);
            startDate.set(Calendar.SECOND, 0);
            startDate.set(Calendar.MILLISECOND, 0);

            // The extra day back makes the truncated count include both the first day and today.
            // Feb 14 00:00 to Mar 15 10:00 is 29 days and 10 hours, which gives 29.
            startDate.add(Calendar.DATE, -1);
            long diff = now.getTimeInMillis() - startDate.getTimeInMillis();
            // TimeUnit.convert truncates, so the partial current day is dropped.
            days = (int)TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        }
        return days;
    }

    /**
     * Order is MONTH, THREE_MONTHS, SIX_MONTHS, YEAR, TWO_YEARS, and ALL is left out.
     */
    public static String[] getDayCounts() {
        return new String[] {String.valueOf(daysSinceStart(RestoreTimeRangeType.MONTH)),
                             String.valueOf(daysSinceStart(RestoreTimeRangeType.THREE_MONTHS)),
                             String.valueOf(daysSinceStart(RestoreTimeRangeType.SIX_MONTHS)),
                             String.valueOf(daysSinceStart(RestoreTimeRangeType.YEAR)),
                             String.valueOf(daysSinceStart(RestoreTimeRangeType.TWO_YEARS))};
    }

    /**
     * Set the endDate to a millisecond - 1.
     */
    public final void setEndDate(Date endDate) {
        if (endDate == null) {
            this.endDate = null;
        } else {
            Calendar c = Calendar.getInstance();
            c.setTime(endDate);
            // A midnight end date, for example, becomes 23:59:59.999 of the previous day.
            c.add(Calendar.MILLISECOND, -1);
            this.endDate = c.getTime();
        }
    }
}
