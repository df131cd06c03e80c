package com.torsavio.syncml.sdk.database;

import com.torsavio.syncml.sdk.utils.VersitDate;

/**
 * How an item repeats: its type (1 daily, 2 weekly, 3 monthly by day, 4 monthly by position,
 * 5 yearly), the interval, the days of the week (a bit mask), the day or week of the month, and
 * its range (0 forever, 1 until the end date, 2 a number of occurrences).
 */
public class RecurrencePattern {

    private int type;
    private int interval;
    private int dayOfMonth;
    private int dayOfWeekMask;
    private int weekOfMonth;
    private int rangeType;
    private int occurrences;
    private VersitDate endDate;

    public final int getType() {
        return type;
    }

    public final void setType(final int type) {
        this.type = type;
    }

    public final int getInterval() {
        return interval;
    }

    public final void setInterval(final int interval) {
        this.interval = interval;
    }

    public final int getDayOfMonth() {
        return dayOfMonth;
    }

    public final void setDayOfMonth(final int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public final int getDayOfWeekMask() {
        return dayOfWeekMask;
    }

    public final void setDayOfWeekMask(final int dayOfWeekMask) {
        this.dayOfWeekMask = dayOfWeekMask;
    }

    public final int getWeekOfMonth() {
        return weekOfMonth;
    }

    public final void setWeekOfMonth(final int weekOfMonth) {
        this.weekOfMonth = weekOfMonth;
    }

    public final int getRangeType() {
        return rangeType;
    }

    public final void setRangeType(final int rangeType) {
        this.rangeType = rangeType;
    }

    public final int getOccurrences() {
        return occurrences;
    }

    public final void setOccurrences(final int occurrences) {
        this.occurrences = occurrences;
    }

    public final VersitDate getEndDate() {
        return endDate;
    }

    public final void setEndDate(final VersitDate endDate) {
        this.endDate = endDate;
    }
}
