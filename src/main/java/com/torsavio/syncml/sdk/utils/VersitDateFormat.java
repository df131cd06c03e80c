/*
 * Formats dates as compact strings, yyyyMMdd or yyyyMMddTHHmmss with a trailing Z for UTC, and
 * parses them back into VersitDate values. Fields go through a Calendar in the default time zone,
 * or GMT when the value is UTC. The year 1600 and the text "0000" are exchanged for each other in
 * both directions.
 */
package com.torsavio.syncml.sdk.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class VersitDateFormat
{

    private VersitDateFormat()
    {
    }

    /**
     * Left-pads with zeros up to len characters but never truncates: 7 with len 2 gives "07",
     * while 12345 with len 4 stays "12345".
     */
    private static void appendPadded(StringBuffer sb, int i, int len)
    {
        for (int j = len - String.valueOf(i).length(); j > 0; j--)
            sb.append('0');

        sb.append(i);
    }

    public static String formatDate(Date date, boolean isUTC)
    {
        Calendar cal = Calendar.getInstance();
        if (isUTC)
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        cal.setTime(date);
        // Calendar field 1 is YEAR, 2 is the zero-based MONTH (hence the +1) and 5 is
        // DAY_OF_MONTH.
        String temp = String.valueOf(cal.get(1));
        StringBuffer retval = new StringBuffer();
        // year 1600 stands for the "0000" year
        if (temp.equals("1600"))
            retval.append("0000");
        else
            appendPadded(retval, cal.get(1), 4);
        appendPadded(retval, cal.get(2) + 1, 2);
        appendPadded(retval, cal.get(5), 2);
        return retval.toString();
    }

    public static String formatDateTime(Date date, boolean isUTC)
    {
        Calendar cal = Calendar.getInstance();
        if (isUTC)
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        cal.setTime(date);

        StringBuffer retval = new StringBuffer();
        String temp = String.valueOf(cal.get(1));
        if (temp.equals("1600"))
            retval.append("0000");
        else
            appendPadded(retval, cal.get(1), 4);
        appendPadded(retval, cal.get(2) + 1, 2);
        appendPadded(retval, cal.get(5), 2);
        retval.append('T');
        // Field 11 is the 24-hour HOUR_OF_DAY, 12 is MINUTE and 13 is SECOND; milliseconds are not
        // written.
        appendPadded(retval, cal.get(11), 2);
        appendPadded(retval, cal.get(12), 2);
        appendPadded(retval, cal.get(13), 2);
        if (isUTC)
            retval.append('Z');
        return retval.toString();
    }

    /**
     * At least the eight date digits are required. Index 8 (the 'T') is skipped, and the time is
     * read only when 15 or more characters are present.
     */
    public static VersitDate parseDate(String str, boolean isUTC)
    {
        if (8 > str.length())
            throw new IllegalArgumentException("malformed date '" + str + "'");
        int year;
        // the "0000" year is mapped to 1600
        if (str.substring(0, 4).equals("0000"))
            year = 1600;
        else
            year = Integer.valueOf(str.substring(0, 4)).intValue();
        int month = Integer.valueOf(str.substring(4, 6)).intValue();
        int day = Integer.valueOf(str.substring(6, 8)).intValue();
        int h;
        int m;
        int s;
        if (15 <= str.length())
        {
            h = Integer.valueOf(str.substring(9, 11)).intValue();
            m = Integer.valueOf(str.substring(11, 13)).intValue();
            s = Integer.valueOf(str.substring(13, 15)).intValue();
            // With a time part, a 'Z' at index 15 decides UTC and the isUTC argument is ignored;
            // for a date alone the argument is kept.
            if (15 < str.length() && 'Z' == str.charAt(15))
                isUTC = true;
            else
                isUTC = false;
        } else
        {
            h = 0;
            m = 0;
            s = 0;
        }
        Calendar cal = Calendar.getInstance();
        if (isUTC)
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        cal.set(1, year);
        cal.set(2, month -1);
        cal.set(5, day);
        cal.set(11, h);
        cal.set(12, m);
        cal.set(13, s);
        // getInstance starts from the current time, so without clearing milliseconds two parses of
        // the same text could differ.
        cal.set(14, 0);
        return new VersitDate(cal.getTime(), isUTC);
    }
}
