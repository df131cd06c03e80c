/*
 * Static helpers that format versit parameters, dates, and the X-F1 data-source, history and
 * source lines written by the aggregated contact codec. formatHistory and formatSourceHeader both
 * number items from 1, so source line i refers to history entry i.
 */
package com.torsavio.syncml.sdk.datacodecs.versit;

import com.torsavio.syncml.sdk.database.AggregatedDBItem;
import com.torsavio.syncml.sdk.database.DBItem;
import com.torsavio.syncml.sdk.utils.VersitDate;
import com.torsavio.syncml.sdk.utils.VersitDateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VersitUtils implements VersitConstants {
    /**
     * ("TEL", {"FAX","WORK"}) gives "TEL;FAX;WORK". An empty array returns tag unchanged.
     */
    public static String appendParams(String tag, String[] params) {
        if (params.length != 0) {
            StringBuilder stringBuilder = new StringBuilder(tag);
            for (String param : params) {
                stringBuilder.append(';');
                stringBuilder.append(param);
            }
            tag = stringBuilder.toString();
        }
        return tag;
    }

    public static String formatDataSources(AggregatedDBItem aggregatedDBItem) {
        return "X-F1-DATASOURCES:" + aggregatedDBItem.getSupportedAccountTypes() + "\r\n";
    }

    public static String formatHistory(AggregatedDBItem aggregatedDBItem) {
        int size = aggregatedDBItem.getDataBaseItemList().size();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("X-F1-HISTORY");
        stringBuilder.append(":").append("I");
        // The timestamp is the current time in the JVM default time zone; Locale.US keeps the
        // digits ASCII.
        stringBuilder.append(";").append(new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(new Date(System.currentTimeMillis())));
        int i = 1;
        while (i <= size) {
            // Each index is followed by three backslashes, so two items give ;1\\\;2\\\ after the
            // timestamp.
            stringBuilder.append(";").append(i).append("\\\\\\");
            i++;
        }
        return stringBuilder.append("\r\n").toString();
    }

    public static String formatSourceHeader(DBItem dBItem, int i) {
        StringBuilder stringBuilder = new StringBuilder("X-F1-HSOURCE:");
        stringBuilder.append(i);
        stringBuilder.append(";");
        // A null account name throws NullPointerException here. A name containing "gmail" selects
        // the first fixed identifier, and any other name selects the second.
        if (dBItem.getSourceAccountName().contains("gmail")) {
            stringBuilder.append("00000000-0000-0000-0000-00000000000b");
        } else {
            stringBuilder.append("1a5ceaca-0147-1000-810c-20bd84fbc04d");
        }
        stringBuilder.append(";00000000-0000-0000-0000-0000000000c9;");
        // The account name is written twice. For example, item 2 with source id 17 and account a@b
        // gives X-F1-HSOURCE:2;<id>;<id>;17;a@b;a@b;
        stringBuilder.append(dBItem.getSourceId()).append(";").append(dBItem.getSourceAccountName()).append(";");
        stringBuilder.append(dBItem.getSourceAccountName()).append(";");
        return stringBuilder.toString();
    }

    public static String formatModification(DBItem dBItem) {
        StringBuilder stringBuilder = new StringBuilder();
        // Modification 1 maps to A, 2 or 6 to R, and any other value to N.
        if (1 == dBItem.modification()) {
            stringBuilder.append("A");
        } else if (2 == dBItem.modification() || 6 == dBItem.modification()) {
            stringBuilder.append("R");
        } else {
            stringBuilder.append("N");
        }
        return stringBuilder.toString();
    }

    /**
     * obj must be a Date, or the cast throws ClassCastException. A VersitDate supplies its own UTC
     * flag, while a plain Date is formatted with UTC false.
     */
    public static String toVersitDate(Object obj) {
        if (obj instanceof VersitDate) {
            return VersitDateFormat.formatDate((Date) obj, ((VersitDate) obj).isUTC());
        }
        return VersitDateFormat.formatDate((Date) obj, false);
    }

    /**
     * Same dispatch as toVersitDate, but it formats date and time.
     */
    public static String toVersitDateTime(Object obj) {
        if (obj instanceof VersitDate) {
            return VersitDateFormat.formatDateTime((Date) obj, ((VersitDate) obj).isUTC());
        }
        return VersitDateFormat.formatDateTime((Date) obj, false);
    }
}
