/*
 * Converts a recurrence pattern to and from a compact rule text such as "W1 MO FR #0". encode
 * writes a prefix chosen by the pattern type and the interval, then any day-of-month,
 * week-of-month or weekday tokens, then one range token. decode reads those tokens back into a new
 * pattern. Both directions use the same two-letter weekday table. Both also use VersitDateFormat
 * for end dates, so the date text encode writes is the form decode parses.
 */
package com.torsavio.syncml.sdk.utils;

import com.torsavio.syncml.sdk.database.RecurrencePattern;

public final class VersitCodecRecurrence
{
    private VersitCodecRecurrence()
    {
    }

    /**
     * Every segment ends with a space, so the range token can be appended directly. For example,
     * type 1 with interval 2 and range type 2 with 10 occurrences gives "D2 #10". Types outside 1
     * to 6 throw IllegalArgumentException.
     */
    public static String encode(RecurrencePattern recpat)
    {
        StringBuilder sb = new StringBuilder();
        switch (recpat.getType())
        {
        case 1:
            sb.append('D');
            sb.append(recpat.getInterval());
            sb.append(' ');
            break;

        case 2:
            sb.append('W');
            sb.append(recpat.getInterval());
            sb.append(' ');
            sb.append(encodeWeekDays(recpat.getDayOfWeekMask()));
            break;

        case 3:
            sb.append("MD");
            sb.append(recpat.getInterval());
            sb.append(' ');
            sb.append(recpat.getDayOfMonth());
            sb.append(' ');
            break;

        case 4:
        case 6:
            sb.append("MP");
            // Type 6 shares the MP form but writes 12 in place of the stored interval, so decoding
            // "MP12 ..." yields type 4 with interval 12.
            sb.append(6 != recpat.getType() ? recpat.getInterval() : 12);
            sb.append(' ');
            sb.append(recpat.getWeekOfMonth());
            // The week number is always written with a '+' suffix; decode also accepts a '-'
            // suffix for a negative week, or a bare number.
            sb.append("+ ");
            sb.append(encodeWeekDays(recpat.getDayOfWeekMask()));
            break;

        case 5:
            sb.append("YM");
            sb.append(recpat.getInterval());
            sb.append(' ');
            break;

        default:
            throw new IllegalArgumentException("unknown recurrence type");
        }
        // Range type 0 writes "#0", range type 2 writes '#' followed by the occurrence count, and
        // any other range type writes the end date in its own UTC or local form.
        if (0 == recpat.getRangeType())
            sb.append("#0");
        else
        if (2 == recpat.getRangeType())
        {
            sb.append('#');
            sb.append(recpat.getOccurrences());
        } else
        {
            sb.append(VersitDateFormat.formatDateTime(recpat.getEndDate(), recpat.getEndDate().isUTC()));
        }
        return sb.toString();
    }

    // bit i of the mask selects the i-th day, starting with Sunday
    private static String encodeWeekDays(int weekdays)
    {
        // Only bits 0 to 6 are read. Each selected day adds its two letters plus a space, so mask
        // 0x22 (bits 1 and 5) gives "MO FR ", and the trailing space separates it from the range
        // token.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; 7 > i; i++)
            if (0 != (weekdays >> i & 1))
                sb.append("SU MO TU WE TH FR SA ".substring(i * 3, i * 3 + 3));

        return sb.toString();
    }

    /**
     * The first token must be the type prefix with the interval attached, for instance "MD1"; idx
     * marks where the interval digits begin. Later tokens may come in any order and each sets or
     * adds to its own field. A first letter other than D, W, Y or M, or an M not followed by D or
     * P, throws IllegalArgumentException.
     */
    public static RecurrencePattern decode(String str)
    {
        RecurrencePattern recpat = new RecurrencePattern();
        StringTokenizerStrict st = new StringTokenizerStrict(str, ' ');
        String s = st.nextToken();
        int idx;
        switch (s.charAt(0))
        {
        case 68: // 'D'
            recpat.setType(1);
            idx = 1;
            break;

        case 87: // 'W'
            recpat.setType(2);
            idx = 1;
            break;

        case 89: // 'Y'
            recpat.setType(5);
            idx = 2;
            break;

        case 77: // 'M'
            idx =2;
            switch (s.charAt(1))
            {
            case 68: // 'D'
                recpat.setType(3);
                break;

            case 80: // 'P'
                recpat.setType(4);
                break;

            default:
                throw new IllegalArgumentException("unknown recurrence type:" + s);
            }
            break;

        default:
        	throw new IllegalArgumentException("unknown recurrence type:" + s);
        }
        // parseInt throws NumberFormatException unless only digits follow the prefix; a bare "W"
        // fails, for example.
        recpat.setInterval(Integer.parseInt(s.substring(idx)));
        int weeknum;
        while (st.hasMoreTokens())
        {
            s = st.nextToken();
            // Short tokens not starting with '#' are weekdays or numbers; '#' tokens and longer
            // tokens fall through to the range handling below.
            if (3 >= s.length() && '#' != s.charAt(0))
            {
                if ('A' <= s.charAt(0) && 'Z' >= s.charAt(0))
                {
                    weeknum = 0;
                    do
                    {
                        if (7 <= weeknum)
                            break;
                        // Each matched pair ORs its bit into the mask, so "MO" then "FR" set bits
                        // 1 and 5. A pair not found in the table is ignored once weeknum reaches
                        // 7.
                        if (s.charAt(0) == "SU MO TU WE TH FR SA ".charAt(weeknum * 3) && s.charAt(1) == "SU MO TU WE TH FR SA ".charAt(weeknum * 3 + 1))
                        {
                            recpat.setDayOfWeekMask(1 << weeknum | recpat.getDayOfWeekMask());
                            break;
                        }
                        weeknum++;
                    } while (true);
                } else
                {
                    // A trailing '-' negates the number and a trailing '+' is dropped, so "2-"
                    // gives -2 and "1+" gives 1.
                    if ('-' == s.charAt(s.length() - 1))
                        weeknum = Integer.parseInt(s.substring(0, s.length() - 1)) * -1;
                    else
                    if ('+' == s.charAt(s.length() - 1))
                        weeknum = Integer.parseInt(s.substring(0, s.length() - 1));
                    else
                        weeknum = Integer.parseInt(s);
                    // Whether the number is a week of month or a day of month depends on the type
                    // already set from the prefix.
                    if (4 == recpat.getType())
                        recpat.setWeekOfMonth(weeknum);
                    else
                        recpat.setDayOfMonth(weeknum);
                }
                continue;
            }
            if ('#' == s.charAt(0))
            {
                // A '0' after '#' selects range type 0. Any other '#' token is an occurrence
                // count, e.g. "#10" gives range type 2 with 10 occurrences.
                if ('0' == s.charAt(1))
                {
                    recpat.setRangeType(0);
                } else
                {
                    recpat.setRangeType(2);
                    recpat.setOccurrences(Integer.parseInt(s.substring(1)));
                }
            } else
            {
                recpat.setRangeType(1);
                // parseDate still marks the end date UTC when a 'Z' follows the time, even though
                // false is passed.
                recpat.setEndDate(VersitDateFormat.parseDate(s, false));
            }
        }

        return recpat;
    }

}
