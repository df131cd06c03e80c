/*
 * Builds and holds one set of SimpleDateFormat objects for a locale, behind a lazily created
 * singleton guarded by class-level synchronization. getInstance builds every format for the
 * default locale. initFormats can be called again to rebuild all of them for another locale, and
 * reset drops the instance so the next getInstance starts fresh. Time-bearing patterns follow the
 * device's 24-hour setting, read through AppContext, so the application context must be available
 * before first use.
 */
package com.altarel.util;

import com.altarel.IMP.ui.application.AppContext;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Convenience wrapper for the locale-based date formats.
 */

public final class LocaleDateFormats {

    /** Static singleton instance */
    private static LocaleDateFormats instance;

    /**
     * The locale's long date format.
     */
    private SimpleDateFormat longDateFormat;

    private SimpleDateFormat mediumDateFormat;
    private SimpleDateFormat dateNoYearFormat;
    private SimpleDateFormat monthYearFormat;
    private SimpleDateFormat monthDayFormat;
    private SimpleDateFormat yearFormat;
    private SimpleDateFormat monthAbbrevFormat;

    /**
     * Format: "yyyy-mm-dd HH:mm:ss ZZZ"
     */
    private SimpleDateFormat isoDateTimeFormat;

    /**
     * Date format for full date year display; e.g., "Dec 02, 2010"
     */
    private SimpleDateFormat dateWithYearFormat;
    
    /**
     * Date format for date and time; e.g., "Dec 02, 2010, 03:04 PM"
     */
    private SimpleDateFormat dateTimeFormat;
    
    private SimpleDateFormat monthDayTimeFormat;
    private SimpleDateFormat timeOnlyFormat;

    /**
     * Used for EXIF date/time representation (always uses UTC)
     */
    private SimpleDateFormat exifDateTimeFormat;

    private LocaleDateFormats() {
        // Passing null makes initFormats fall back to Locale.getDefault(), so a new instance
        // always starts from the device locale.
        initFormats((Locale) null); // uses default locale
    }

    /**
     * Gets the singleton instance. 
     */
    public synchronized static LocaleDateFormats getInstance() {
        // Because the method is static synchronized, concurrent first calls still create only one
        // instance.
        if (instance == null)
            instance = new LocaleDateFormats();
        
        return instance;
    }
    
    /**
     * Clears all singleton state. 
     */
    public synchronized static void reset() {

        if (instance != null) {
            instance.clearFormats();
        }
        // Formats are nulled first, so code still holding the old instance gets null from its
        // getters. The next getInstance builds a new instance for the default locale.
        instance = null;
    }
    
    /**
     * Drops the references to all format objects.
     */
    private void clearFormats() {
        longDateFormat = null;
        mediumDateFormat = null;
        dateNoYearFormat = null;
        monthYearFormat = null;
        monthDayFormat = null;
        yearFormat = null;
        monthAbbrevFormat = null;
        isoDateTimeFormat = null;
        dateWithYearFormat = null;
        dateTimeFormat = null;
        monthDayTimeFormat = null;
        timeOnlyFormat = null;
        exifDateTimeFormat = null;
    }
    
    /**
     * Inits the format objects for the specified locale.
     */
    public synchronized void initFormats(Locale locale) {

        if (locale == null)
            locale = Locale.getDefault();
        
        // Each cast assumes DateFormat.getDateInstance returns a SimpleDateFormat for this locale;
        // otherwise a ClassCastException is thrown here.
        longDateFormat = ((SimpleDateFormat) DateFormat.getDateInstance(
                DateFormat.LONG, locale));
        
        mediumDateFormat = ((SimpleDateFormat) DateFormat.getDateInstance(
                DateFormat.MEDIUM, locale));

        // This is a separate LONG instance, so editing its pattern below leaves longDateFormat
        // untouched.
        dateNoYearFormat = ((SimpleDateFormat) DateFormat.getDateInstance(
                DateFormat.LONG, locale));

        String langToUse = locale.getLanguage();
        boolean isJa = langToUse.equalsIgnoreCase("ja");
        
        // Strip the year part from the long pattern
        if (langToUse.equalsIgnoreCase("zh") || langToUse.equalsIgnoreCase("ko") ||
                isJa) { 
            // For Chinese, Korean and Japanese, each 'y' together with the character after it is
            // replaced by a space.
            dateNoYearFormat.applyPattern(dateNoYearFormat.toPattern().replaceAll("y.", " "));                
        } else {
            // For other languages, a run of 'y' is removed along with surrounding spaces, dots,
            // commas and optional quoted literals. For example, "MMMM d, yyyy" matches ", yyyy"
            // and becomes "MMMM d ".
            dateNoYearFormat.applyPattern(dateNoYearFormat.toPattern().replaceAll("('[\\w\\.]*')?([\\s\\.,]*y+[\\s\\.,]*('[\\w\\.]*')?)", " "));
        }          

        monthYearFormat = ((SimpleDateFormat) DateFormat
                .getDateInstance(DateFormat.MEDIUM, locale));
        // Patterns applied to a locale-built instance keep that locale's symbols, so "MMMM" still
        // gives localized month names.
        monthYearFormat.applyPattern("MMMM yyyy");      
        
        yearFormat = ((SimpleDateFormat) DateFormat.getDateInstance(
                DateFormat.MEDIUM, locale));
        yearFormat.applyPattern("yyyy");

        monthAbbrevFormat = ((SimpleDateFormat) DateFormat.getDateInstance(
                DateFormat.MEDIUM, locale));
        monthAbbrevFormat.applyPattern("MMM");
        
        monthDayFormat = ((SimpleDateFormat) DateFormat.getDateInstance(
                DateFormat.MEDIUM, locale));

        if (isJa)
            monthDayFormat.applyPattern("MMM dd\u65E5");
        else
            monthDayFormat.applyPattern("MMM dd");

        // This format is built with Locale.US regardless of the locale argument, so its output
        // does not change when the locale does.
        isoDateTimeFormat = new SimpleDateFormat("yyyy-mm-dd HH:mm:ss ZZZ",
                Locale.US);

        dateWithYearFormat = ((SimpleDateFormat) DateFormat.getDateInstance(
                DateFormat.MEDIUM, locale));
        if (isJa)
            dateWithYearFormat.applyPattern("yyyy\u5E74 MMM dd\u65E5");
        else
            dateWithYearFormat.applyPattern("MMM dd, yyyy");

        // This is read only when initFormats runs, so a later change to the device's 24-hour
        // setting takes effect only after another initFormats. In the 12-hour case, Japanese puts
        // the am/pm marker before the hour. The same pattern feeds the time-only, date-time and
        // month-day-time formats, so all three agree.
        String timeFormatPattern = android.text.format.DateFormat.is24HourFormat(
                AppContext.getInstance().getApplicationContext()) ? "HH:mm" :
                    isJa ? "ah:mm" : "hh:mm a";  
        
        timeOnlyFormat = ((SimpleDateFormat) DateFormat.getDateInstance(
                DateFormat.MEDIUM, locale));
        timeOnlyFormat.applyPattern(timeFormatPattern);             

        dateTimeFormat = ((SimpleDateFormat) DateFormat.getDateInstance(
                DateFormat.MEDIUM, locale));
        if (isJa)
            dateTimeFormat.applyPattern("yyyy\u5E74 MMM dd\u65E5, " + timeFormatPattern);
        else
            dateTimeFormat.applyPattern("MMM dd, yyyy, " + timeFormatPattern);

        monthDayTimeFormat = ((SimpleDateFormat) DateFormat.getDateInstance(
                DateFormat.MEDIUM, locale));
        if (isJa)
            monthDayTimeFormat.applyPattern("MMMd\u65E5 " + timeFormatPattern);
        else
            monthDayTimeFormat.applyPattern("MMM dd, " + timeFormatPattern);

        // This format is pinned to UTC, so "yyyy:MM:dd HH:mm:ss" strings are formatted and parsed
        // as UTC whatever the device time zone is.
        exifDateTimeFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        exifDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public final SimpleDateFormat getExifDateTimeFormat() {
        // Each getter returns the shared field itself, so a caller changing it, for example
        // through setTimeZone or applyPattern, changes it for every user until the next
        // initFormats.
        return exifDateTimeFormat;
    }    

    public final SimpleDateFormat getIsoDateTimeFormat() {
        return isoDateTimeFormat;
    }

    /**
     * Returns the locale's long date format.
     */
    public final SimpleDateFormat getLongDateFormat() {
        return longDateFormat;
    }
    
    /**
     * Returns the medium SimpleDateFormat for the locale.
     */
    public final SimpleDateFormat getMediumDateFormat() {
        return mediumDateFormat;
    }
    
    /**
     * Return year-only format based on current locale. (e.g., "yyyy")
     * @return Year format
     */
    public final SimpleDateFormat getYearFormat() {        
        return yearFormat;
    }
    
    /**
     * Returns abbreviated month SimpleDateFormat for the locale ("MMM").
     */
    public final SimpleDateFormat getMonthAbbrevFormat() {
        return monthAbbrevFormat;
    }
    
    /**
     * Return date with year format based on current locale.
     */
    public final SimpleDateFormat getDateWithYearFormat() {
        return dateWithYearFormat;
    }
    
    public final SimpleDateFormat getDateTimeFormat() {
        return dateTimeFormat;
    }
    
    // Formats date and time with the date/time format; null gives an empty string.
    public final String formatDate(Date date) {
        // The output uses whichever locale and hour setting the last initFormats call captured.
        if (date != null)
            return dateTimeFormat.format(date);
        
        return "";
    }
}
