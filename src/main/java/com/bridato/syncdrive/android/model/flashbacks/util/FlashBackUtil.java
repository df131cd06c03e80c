/*
 * Turns the flashback week start and end times stored in preferences into one "start - end" string
 * of month and day text.
 */
package com.bridato.syncdrive.android.model.flashbacks.util;

import com.bridato.syncdrive.android.model.util.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FlashBackUtil {

    private final PreferenceManager preferenceManager;

    @Inject
    public FlashBackUtil(PreferenceManager preferenceManager) {
        this.preferenceManager = preferenceManager;
    }

    /**
     * Writes both stored times into the caller's calendar, so the calendar is left holding the end
     * time. With isMonthAbbrev the pattern is "MMM dd"; otherwise the month name is written in
     * full.
     */
    public final String formatRange(Calendar calendar, boolean isMonthAbbrev) {
        Long startWeek = preferenceManager.getFlashBackWeekStart();
        Long endWeek = preferenceManager.getFlashBackWeekEnd();
        String format = isMonthAbbrev ? "MMM dd" : "MMMM dd";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        calendar.setTimeInMillis(startWeek);
        // Despite its name, endDate holds the formatted start of the range.
        String endDate = sdf.format(calendar.getTime());
        calendar.setTimeInMillis(endWeek);
        return endDate + " - " + sdf.format(calendar.getTime());
    }
}
