/*
 * Converts between server strings and display strings: it parses dates against a fixed list of UTC
 * formats, formats dates and times for the device locale or as list and relative labels built from
 * string resources, URL-encodes and decodes values, including a backslash-escaped form for search
 * text, and turns byte counts and durations into display values. Instance methods share the
 * injected Context, for resources and device formats, and the Log, for verbose tracing. The date
 * format list is shared state, so parseDate is synchronized; the static helpers need no instance.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.bridato.syncdrive.android.model.R;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.minonia.android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Converter {
    private final Context        context;

    /**
     * Tried in insertion order by parseDate; SimpleDateFormat is not thread-safe, so these are
     * only used inside the synchronized parseDate.
     */
    private final List<SimpleDateFormat> dateFormats = new ArrayList<SimpleDateFormat>();

    private final Log            log;

    /**
     * Order matters: the backslash is escaped first so the backslashes added for later entries are
     * not doubled again. "&&" and "||" match only as pairs, so a lone & or | is left as it is.
     */
    private final ArrayList<String> specialChars = new ArrayList<String>();

    @Inject
    public Converter(Context context, Log log) {
        this.context = context;
        this.log = log;
        initDateFormats();
        specialChars.add("\\");
        specialChars.add("+");
        specialChars.add("-");
        specialChars.add("&&");
        specialChars.add("||");
        specialChars.add("!");
        specialChars.add("(");
        specialChars.add(")");
        specialChars.add("{");
        specialChars.add("}");
        specialChars.add("[");
        specialChars.add("]");
        specialChars.add("^");
        specialChars.add("\"");
        specialChars.add("~");
        specialChars.add("*");
        specialChars.add("?");
        specialChars.add(":");
        specialChars.add(" ");
    }

    /**
     * The first format that parses wins, and parse(String) accepts trailing text, so longer
     * patterns come before their shorter prefixes. The quoted 'Z' is a literal letter, not a zone
     * field, so the zone comes only from the UTC setting below; "2021-03-17T10:00:00Z" fails the
     * first four patterns and matches the fifth.
     */
    private void initDateFormats() {
        dateFormats.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSS'Z'", Locale.US));
        dateFormats.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSS", Locale.US));
        dateFormats.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SS'Z'", Locale.US));
        dateFormats.add(new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.US));
        dateFormats.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US));

        dateFormats.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US));
        dateFormats.add(new SimpleDateFormat("dd/MM/yyyy hh:mm aa", Locale.US));
        for (SimpleDateFormat f : dateFormats) {
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
    }

    public static Path toPath(final String path) {
        return new Path(path);
    }

    /**
     * Any NumberFormatException, including for null or text such as "12a", is rethrown as a
     * ParseException at offset 0.
     */
    public static long parseLongValue(String value) throws ParseException {
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            throw new ParseException(e.getMessage(), 0);
        }
    }

    /**
     * Unparseable or null input gives 0 instead of throwing, so "42" gives 42 and "4.2" gives 0.
     */
    public static int parseIntValue(String value) {
        int i = 0;
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            // do nothing
        }
        return i;
    }

    /**
     * Parses a date by trying each known format in turn. The formats are shared and not
     * thread-safe, so one parse runs at a time.
     * 
     * @param value - string that represents a date
     * @return parsed date
     * @throws ParseException if wrong date format
     */
    public final synchronized Date parseDate(String value) throws ParseException {
        for (SimpleDateFormat f : dateFormats) {
            try {
                return f.parse(value);
            } catch (ParseException e) {
                // try next format
            }
        }
        // Reached only after every format has rejected the value.
        throw new ParseException("Date parse exception", 1);
    }

    /**
     * Formats a date to Date format using current locale of Device.
     * 
     * @param cal - date
     * @return formatted date, or an empty string for a null date
     * @see DateFormat#getDateFormat(Context)
     */
    public final String formatDate(Date cal) {
        String debugStr = "";
        try {
            debugStr = (cal == null) ? "" : DateFormat.getDateFormat(context).format(cal);
        } catch (NullPointerException e) {
            // no need to warn in case of null pointer exception => format result should be empty string
            // keep debugStr as is
        }
        return debugStr;
    }

    /**
     * Same contract as formatDate but with the device's time format, so the 12- or 24-hour clock
     * follows the device setting.
     */
    public final String formatTime(Date cal) {
        String debugStr = "";
        try {
            debugStr = (cal == null) ? ""
                    : DateFormat.getTimeFormat(context).format(cal);
        } catch (NullPointerException e) {
            // no need to warn in case of null pointer exception => format result should be empty string
            // keep debugStr as is
        }
        return debugStr;
    }

    /**
     * Device date and time joined by one space; a null date gives "" rather than a lone space.
     */
    public final String formatDateTime(Date cal) {
        String debugStr = "";
        try {
            debugStr = (cal == null) ? "" : formatDate(cal) + " "
                    + formatTime(cal);
        } catch (NullPointerException e) {
            // no need to warn in case of null pointer exception => format result should be empty string
            // keep debugStr as is
        }
        return debugStr;
    }

    /**
     * Parse date values from the user interface. The text includes only date, date + time in accordance to
     * device settings.
     * 
     * @param value - string that represents a date.
     * @return - parsed date.
     * @throws ParseException - if wrong date format.
     * @see DateFormat#getDateFormat(Context context)
     * @see DateFormat#getTimeFormat(Context context)
     */
    @Deprecated
    public final Date parseFormattedDate(String value) throws ParseException {
        if (TextUtils.isEmpty(value)) {
            throw new ParseException("unsupported format: " + value, 0);
        }
        // setDefault(null) resets the process-wide default zone to the system one, which every
        // later Calendar and default-zone format in the process then uses.
        TimeZone.setDefault(null); // get device's TZ
        // Splits on single spaces: "3/17/2021 15:12" gives two parts (date, time) and "3/17/2021
        // 3:12 PM" three (date, time, marker); any other count is rejected.
        String[] strArr = value.split(" ");
        if (2 == strArr.length) { // date + time
            Date date = DateFormat.getDateFormat(context).parse(strArr[0]);
            // The device date format gives local midnight of that day and the manual parse gives
            // millis since midnight, e.g. "15:12" gives 54,720,000; the two are added.
            long millis = parseTimeMillis(strArr[1], null);
            int offset = 0;
            // When the manual parse fails, the device time format places the time on 1 Jan 1970 in
            // the local zone, so the zone offset at the current instant is added to turn it back
            // into millis past local midnight.
            if (-1 == millis) { // time not parsed manually ...
                Date time = DateFormat.getTimeFormat(context).parse(strArr[1]);
                millis = time.getTime();
                offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
            }
            log.verboseFormat("Converter", "converted original: %s, offset: %d"
                    , new Date(date.getTime() + millis), offset);
            return new Date(millis + date.getTime() + offset);
        } else if (3 == strArr.length) { // date + time + AM/PM
            Date date = DateFormat.getDateFormat(context).parse(strArr[0]);
            // Same as the two-part case, but the marker is passed on so PM times shift by 12
            // hours: "3:12" with "PM" gives 15:12.
            long millis = parseTimeMillis(strArr[1], strArr[2]);
            int offset = 0;
            if (-1 == millis) { // time not parsed manually ...
                // then try with the default SDK method
                Date time = DateFormat.getTimeFormat(context).parse(strArr[1] + " " + strArr[2]);
                millis = time.getTime();
                offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
            }
            log.verboseFormat("Converter", "converted original: %s, offset: %d"
                    , new Date(date.getTime() + millis), offset);
            return new Date(millis + date.getTime() + offset);
        } else {
            throw new ParseException("unsupported format: " + value, 0);
        }
    }

    // Parses "h:mm" (with optional AM/PM suffix) into millis since midnight; -1 if not parseable, 0 if empty
    private long parseTimeMillis(String time, String ampm) {
        if (!TextUtils.isEmpty(time)) {
            // startIndex is the first non-digit, taken as the separator: in "3:12" it is 1, giving
            // hours "3" and minutes "12"; a time with no separator, such as "15", returns -1.
            int startIndex = -1;
            for (int i = 0; i < time.length(); i++) {
                char c = time.charAt(i);
                if (!Character.isDigit(c)) {
                    startIndex = i;
                    break;
                }
            }
            if (startIndex >= 0) {
                String f = time.substring(0, startIndex).trim(); // supposed to be hours: 3 (from 3:12 PM)
                // Everything after the separator must be digits: "12PM" makes parseInt throw,
                // which is caught and ends at the -1 below.
                String s = time.substring(startIndex + 1, time.length()); // supposed to be minutes: 12 (from 3:12 PM)
                try {
                    int hours = Integer.parseInt(f);
                    int minutes = Integer.parseInt(s);

                    if (hours != -1 && minutes != -1) {
                        if (!TextUtils.isEmpty(ampm) && "PM".equalsIgnoreCase(ampm)) {
                            // hours % 12 + 12 maps 12 PM to 12 and 3 PM to 15.
                            hours = hours % 12 + 12;
                        }
                        // Computed in int before widening: 15:12 gives (54000 + 720) * 1000 =
                        // 54,720,000.
                        long millis = (hours * 60 * 60 + minutes * 60) * 1000;
                        log.verboseFormat("Converter", "hrs: %d, mins: %d, millis: %d, time: %s, suffix: %s"
                                , hours, minutes, millis, time, ampm);
                        return millis;
                    } else {
                        return -1;
                    }
                } catch (Exception e) {
                    // do nothing
                }
            } else {
                return -1;
            }
        } else {
            // An empty time counts as midnight, 0, rather than as a failure.
            return 0;
        }
        return -1; // default behaviour
    }

    public final String decodeUrl(String string) {
        String result = string;
        // Null is returned as null; a malformed escape such as "%zz" makes the decoder throw
        // IllegalArgumentException, and the input is then returned unchanged.
        if (string != null) {
            try {
                result = URLDecoder.decode(string, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                log.verboseFormat("Converter", "[decodeUrl] %s", e.getMessage());
            } catch (IllegalArgumentException ex) {
            }
        }

        return result;
    }

    public final String decodeUrlWithPlus(final String source) {
        String string = source;
        String result = null;
        if (string != null) {
            // Order matters: a literal '+' becomes %2B first so it decodes back to '+', then %20
            // becomes '+' so the decoder turns it into a space, and encoded backslashes (%5C) are
            // dropped. "a+b%20c%5C" becomes "a%2Bb+c", decoded to "a+b c"; swapping the first two
            // steps would turn encoded spaces into plus signs.
            string = string.replace("+", "%2B").replace("%20", "+").replace("%5C", "");
            // On a malformed escape this rewritten string, not the original input, is what gets
            // returned.
            result = string;
            try {
                log.verboseFormat("Converter", "[decodeUrl] input value: %s", string);
                result = URLDecoder.decode(string, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                log.verboseFormat("Converter", "[decodeUrl] %s", e.getMessage());
            } catch (IllegalArgumentException ex) {
            }
            log.verboseFormat("Converter", "[decodeUrl] output value: %s", result);
        }
        return result;
    }

    /**
     * With escapeSpecialsChars the value gets the backslash-escaped search form; otherwise plain
     * form encoding.
     */
    public final String encodeUrl(String string, boolean escapeSpecialsChars) {
        if (escapeSpecialsChars) {
            return encodeUrlEscaped(string);
        } else {
            return encodeUrlRaw(string);
        }
    }

    public final String encodeUrlSimple(String string) {
        return encodeUrl(string, false);
    }

    private String encodeUrlEscaped(final String source) {
        String string = source;
        // Null or empty input gives null.
        if (string != null && !string.isEmpty()) {
            log.verboseFormat("Converter", "[encodeUrl] input value: %s", string);
            // Comparing the input with its decoded form tells raw text apart from an
            // already-encoded URL.
            String decoded = decodeUrlWithPlus(string);
            URL originURL = null;
            try {
                originURL = new URL(string.toString());
            } catch (MalformedURLException | java.lang.StringIndexOutOfBoundsException e) {
                // Do nothing
            }
            // an already encoded URL is left as it is
            if (decoded == null || decoded.isEmpty() || string.equalsIgnoreCase(decoded) || originURL == null) {

                // Encoding happens when decoding changed nothing (ignoring case), gave null or
                // empty, or the value is not a parseable URL. For "a b" the space is escaped to
                // "a\ b", URLEncoder gives "a%5C+b", and the replace below turns that into
                // "a%5C%20b".
                for (String element : specialChars) {
                    string = string.replace(element, "\\" + element);
                }
                string = URLEncoder.encode(string).replace("%5C+", "%5C%20");
            }
            log.verboseFormat("Converter", "[encodeUrl] output value: %s", string);
        } else {
            string = null;
        }
        return string;
    }

    public final String encodeUrlStrict(final String value) {
        // value must not be null: encodeUrlRaw passes null through and the replace below would
        // then throw NullPointerException. URLEncoder leaves '*' as it is, so it is encoded by
        // hand here.
        String response = value;
        response = encodeUrlRaw(response);
        response = response.replace("*", "%2A").replace(":", "%3A");
        return response;
    }

    /**
     * A date (in one of the storage server's forms, as a timeline's collection name is) in the
     * form the cache's date range filter reads, "dd/MM/yyyy" (VaultCache.appendDateRangeFilter); with
     * startOfMonth, the first instant of its month. A value that parses as no date is returned as
     * it is.
     */
    public final String toQueryDate(String value, boolean startOfMonth) {
        try {
            // Parsed and reformatted in UTC, the zone the parse formats use, so the calendar day
            // does not shift: "2021-03-17T10:00:00Z" gives "17/03/2021", or "01/03/2021" with
            // startOfMonth.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
            calendar.setTime(parseDate(value));
            if (startOfMonth) {
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
            }
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.format(calendar.getTime());
        } catch (ParseException e) {
            return value;
        }
    }

    /**
     * A search query as it is sent: strictly URL-encoded, as the query mapper encodes the
     * timeline queries it builds itself.
     */
    public final String formatQuery(String query) {
        return encodeUrlStrict(query);
    }

    private String encodeUrlRaw(String string) {
        if (string != null) {
            // The single-argument URLEncoder.encode uses the platform default charset and form
            // encoding, so a space becomes '+'; null passes through and is still logged.
            string = URLEncoder.encode(string);
        }
        log.verboseFormat("Converter", "[encodeUrl] output value: %s", string);

        return string;
    }

    /**
     *
     * will replace all spaces in the string with %20
     * 
     * @param inValue the string to encode
     * @return the encoded string, or null for null input
     */
    public static String encodeSpaces(final String inValue) {
        String value = inValue;
        if (value != null) {
           value = value.replace(" ", "%20");
        }
        return value;
    }

    /**
     *
     * this method will return the number of bytes converted to the most appropriate unit return value and byte unit
     * combo. e.g. 1024 =1k 1024*1024=1m 1024*1024*1024=1g
     * 
     * @param inValue the number of bytes to programmatically convert to the most appropriate unit
     * @return the converted value with its unit
     */

    public static UnitValuePair toByteUnitValue(long inValue) {
        double displayValue = inValue;
        ByteUnit outUnit;

        // Each step divides by 1024 while the value is at least 1024, stopping at TB. Bytes stay
        // unrounded, KB round to whole numbers, and MB, GB and TB to one decimal: 1536 gives 2 KB
        // and 1,572,864 gives 1.5 MB. Zero and negative counts stay in bytes.
        if ((double) ByteUnit.KILO_BYTES.getConversionUnit() > displayValue) {
            outUnit = ByteUnit.BYTES;
        } else {
            displayValue = displayValue / ByteUnit.KILO_BYTES.getConversionUnit();
            if ((double) ByteUnit.KILO_BYTES.getConversionUnit() > displayValue) {
                outUnit = ByteUnit.KILO_BYTES;
                displayValue = Math.round(displayValue);
            } else {
                displayValue = displayValue / ByteUnit.KILO_BYTES.getConversionUnit();
                if ((double) ByteUnit.KILO_BYTES.getConversionUnit() > displayValue) {
                    outUnit = ByteUnit.MEGA_BYTES;
                    displayValue = Math.round((displayValue * 10.0)) / 10.0;
                } else {
                    displayValue = displayValue / ByteUnit.KILO_BYTES.getConversionUnit();
                    if ((double) ByteUnit.KILO_BYTES.getConversionUnit() > displayValue) {
                        outUnit = ByteUnit.GIGA_BYTES;
                        displayValue = Math.round((displayValue * 10.0)) / 10.0;
                    } else {
                        displayValue = displayValue / ByteUnit.KILO_BYTES.getConversionUnit();
                        outUnit = ByteUnit.TERA_BYTES;
                        displayValue = Math.round((displayValue * 10.0)) / 10.0;
                    }
                }
            }
        }

        return new UnitValuePair(outUnit, displayValue);
    }

    public final String formatDurationString(String duration) {
        // Null gives null; text that is not a whole number makes Long.parseLong throw
        // NumberFormatException.
        return (duration == null) ? null : formatDuration(Long.parseLong(duration));
    }

    /**
     * Return duration time formated like "min:sec" regardless of any user settings
     * 
     * @param lDuration duration in milliseconds
     * @return duration in "min:sec" format
     */
    public static String formatDuration(long lDuration) {
        // Partial seconds are truncated and minutes are not wrapped into hours: 125,000 ms gives
        // "2:05" and 3,723,000 ms gives "62:03".
        long numSeconds = lDuration / 1000L; // ms to sec
        long seconds = numSeconds % 60L;
        long minutes = numSeconds / 60L;
        StringBuilder sb = new StringBuilder();
        sb.append(minutes);
        sb.append((10L > seconds) ? ":0" : ":");
        sb.append(seconds);
        return sb.toString();
    }

    public static String escapeHtml(final String str) {
        StringBuilder sb = new StringBuilder();
        // str must not be null. Escaping is done in a single pass, so existing entities are
        // escaped again: "&lt;" becomes "&amp;lt;". An empty string gives "".
        StringCharacterIterator itr = new StringCharacterIterator(str);
        char ch = itr.current();
        while (CharacterIterator.DONE != ch) {
            if ('<' == ch) {
                sb.append("&lt;");
            } else if ('>' == ch) {
                sb.append("&gt;");
            } else if ('"' == ch) {
                sb.append("&quot;");
            } else if ('\'' == ch) {
                sb.append("&#039;");
            } else if ('&' == ch) {
                sb.append("&amp;");
            } else {
                sb.append(ch);
            }
            ch = itr.next();
        }
        return sb.toString();
    }
    
    public static String formatLongDateTime(Date cal) {
        String debugStr = "";
        try {
            // Fixed US-locale pattern in the default zone, e.g. "March 5, 3:07 PM"; a null date
            // gives "", and any other failure is printed and also gives "".
            debugStr = (cal == null) ? "" : new SimpleDateFormat("MMMM d, h:mm aaa", Locale.US).format(cal);
        } catch (NullPointerException e) {
            // do nothing
        } catch (Exception e) {
            e.printStackTrace();
            debugStr = "";
        }
        return debugStr;
    }

    public static String formatShortDateTime(Date cal) {
        String debugStr = "";
        try {
            // Day-first numeric form, e.g. "05/03/2021 3:07 PM"; a null date or any failure gives
            // "".
            debugStr = (cal == null) ? "" : new SimpleDateFormat("dd/MM/yyyy h:mm aaa", Locale.US).format(cal);
        } catch (Exception e) {
            debugStr = "";
        }
        return debugStr;
    }

    public final String formatRelativeTime(Date cal) {
        String debugStr = "";
        String hour;
        try {
            if (cal == null) {
                debugStr = "";
            } else if (isToday(cal)) {
                hour = new SimpleDateFormat("h:mm aaa", Locale.US).format(cal);
                debugStr = context.getResources().getString(R.string.K) + hour;
            } else {
                Calendar ytd = Calendar.getInstance();
                // This calendar is one day after now, so the branch matches dates on the next
                // calendar day; after that, dates in the current week get the weekday name and
                // anything else gets the long form.
                ytd.add(Calendar.DAY_OF_YEAR, 1);

                Calendar now = Calendar.getInstance();
                now.setTime(cal);

                if (ytd.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                        && ytd.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
                    hour = new SimpleDateFormat("h:mm aaa", Locale.US).format(cal);
                    debugStr = context.getResources().getString(R.string.L) + hour;
                } else if (isInCurrentWeek(cal)) {
                    hour = new SimpleDateFormat("h:mm aaa", Locale.US).format(cal);
                    debugStr = getDayOfWeekName(cal) + context.getResources().getString(R.string.a) + hour;
                } else {
                    debugStr = new SimpleDateFormat("MMMM d, h:mm aaa", Locale.US).format(cal);
                }
            }
        } catch (NullPointerException e) {
            // do nothing
        } catch (Exception e) {
            e.printStackTrace();
            debugStr = "";
        }
        return debugStr;
    }

    /**
     * Builds a list label by age: today, the previous calendar day, the current week, the previous
     * week, or older with a "MM/dd/yy" date. Each case has two resource prefixes and isCBP picks
     * between them. A null date gives "", and any failure other than NullPointerException is
     * printed and gives "".
     */
    public final String formatDateForList(Date cal, boolean isCBP) {
        String ret = "";
        String hour;
        try {
            if (cal == null) {
                ret = "";
            } else if (isToday(cal)) {
                hour = new SimpleDateFormat("h:mm aaa", Locale.US).format(cal);
                if (isCBP) {
                    ret = context.getResources().getString(R.string.E) + context.getResources().getString(R.string.K)
                            + hour;
                } else {
                    ret = context.getResources().getString(R.string.b)
                            + context.getResources().getString(R.string.K)
                            + hour;
                }
            } else {
                Calendar ytd = Calendar.getInstance();
                // One day before now, compared by year and day of year.
                ytd.add(Calendar.DAY_OF_YEAR, -1);

                Calendar now = Calendar.getInstance();
                now.setTime(cal);

                if (ytd.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                        && ytd.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
                    hour = new SimpleDateFormat("h:mm aaa", Locale.US).format(cal);
                    if (isCBP) {
                        ret = context.getResources().getString(R.string.E)
                                + context.getResources().getString(R.string.Q)
                                + hour;
                    } else {
                        ret = context.getResources().getString(R.string.b) + context.getResources().getString(R.string.Q)
                                + hour;
                    }
                } else if (isInCurrentWeek(cal)) {
                    hour = new SimpleDateFormat("h:mm aaa", Locale.US).format(cal);
                    if (isCBP) {
                        ret = context.getResources().getString(R.string.G) + getDayOfWeekName(cal)
                                + context.getResources().getString(R.string.a) + hour;
                    } else {
                        ret = context.getResources().getString(R.string.d) + getDayOfWeekName(cal)
                                + context.getResources().getString(R.string.a) + hour;
                    }
                } else {
                    // Is date in last week?
                    Calendar date = Calendar.getInstance();
                    date.set(Calendar.HOUR_OF_DAY, 0);
                    date.set(Calendar.MINUTE, 0);
                    date.set(Calendar.SECOND, 0);
                    // Moves back to the first day of the current week, then 7 more days. For
                    // example, with Sunday as first day and today Wednesday (DAY_OF_WEEK 4, first
                    // 1), -((4-1+7)%7)-7 = -10 lands on the previous week's Sunday. Adding 6 days gives
                    // its Saturday at 23:59:59.
                    date.add(Calendar.DAY_OF_MONTH, -((date.get(Calendar.DAY_OF_WEEK) - date.getFirstDayOfWeek() + 7) % 7) - 7);
                    Date startOfLastWeek = date.getTime();
                    date.add(Calendar.DAY_OF_MONTH, 6);
                    date.set(Calendar.HOUR_OF_DAY, 23);
                    date.set(Calendar.MINUTE, 59);
                    date.set(Calendar.SECOND, 59);
                    Date endOfLastWeek = date.getTime();
                    // Both bounds are inclusive.
                    boolean isDateInLastWeek = (!cal.before(startOfLastWeek) && !cal.after(endOfLastWeek));
                    log.verboseFormat("Converter", cal + " between " + startOfLastWeek + " - " + endOfLastWeek
                            + " isDateInLastWeek Date in range:" + isDateInLastWeek);
                    if (isDateInLastWeek) {
                        hour = new SimpleDateFormat("h:mm aaa", Locale.US).format(cal);
                        if (isCBP) {
                            ret = context.getResources().getString(R.string.F) + getDayOfWeekName(cal)
                                    + context.getResources().getString(R.string.a) + hour;
                        } else {
                            ret = context.getResources().getString(R.string.c) + getDayOfWeekName(cal)
                                    + context.getResources().getString(R.string.a) + hour;
                        }
                    } else { // date is prior last week
                        String day = new SimpleDateFormat("MM/dd/yy", Locale.US).format(cal);
                        hour = new SimpleDateFormat("h:mm aaa", Locale.US).format(cal);
                        if (isCBP) {
                            ret = context.getResources().getString(R.string.D) + day + context.getResources()
                                    .getString(R.string.a) + hour;
                        } else {
                            ret = context.getResources().getString(R.string.m) + day + context.getResources()
                                    .getString(R.string.a) + hour;
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
            // do nothing
        } catch (Exception e) {
            e.printStackTrace();
            ret = "";
        }
        return ret;
    }

    /**
     * Week bounds follow the default locale's first day of week: for a Wednesday with Sunday
     * first, -((4 - 1 + 7) % 7) = -3 moves back to Sunday, and the range runs to Saturday
     * 23:59:59, both ends inclusive.
     */
    private boolean isInCurrentWeek(Date date) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7));
        Date startOfWeek = c.getTime();
        c.add(Calendar.DAY_OF_MONTH, 6);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        Date endOfWeek = c.getTime();

        boolean isDateInCurrentWeek = (!date.before(startOfWeek) && !date.after(endOfWeek));
        log.verboseFormat("Converter", date + " between " + startOfWeek + " - " + endOfWeek
                + " isDateInCurrentWeek Date in range:" + isDateInCurrentWeek);

        return isDateInCurrentWeek;
    }

    private String getDayOfWeekName(Date cal) {
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the array must list Sunday's
        // resource first, and digitDay - 1 stays within 0..6.
        int[] strings = {R.string.H, R.string.p, R.string.M, R.string.O, R.string.I, R.string.i, R.string.C};
        Calendar cale = Calendar.getInstance();

        cale.setTime(cal);
        cale.getFirstDayOfWeek();
        int digitDay = cale.get(Calendar.DAY_OF_WEEK);

        return context.getResources().getString(strings[digitDay - 1]);
    }

    private static boolean isToday(Date cal) {
        // Same year and day of year in the default zone; the time within the day does not matter.
        Calendar today = Calendar.getInstance();

        Calendar now = Calendar.getInstance();
        now.setTime(cal);

        return (today.get(Calendar.YEAR) == now.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR)
                == now.get(Calendar.DAY_OF_YEAR));
    }

    public static String encodeRfc3986(final String value) {
        String s;
        try {
            // A literal '+' is already encoded as %2B, so the first replace turns only spaces into
            // %20; the others restore ! ' ( ) / ~ unencoded. "a b/c" gives "a%20b/c".
            s = URLEncoder.encode(value, "UTF-8")
                    .replaceAll("\\+", "%20")
                    .replaceAll("\\%21", "!")
                    .replaceAll("\\%27", "'")
                    .replaceAll("\\%28", "(")
                    .replaceAll("\\%29", ")")
                    .replaceAll("\\%2F", "/")
                    .replaceAll("\\%7E", "~");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
        return s;
    }
}
