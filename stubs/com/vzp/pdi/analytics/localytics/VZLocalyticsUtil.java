/* Stand-in for the carrier's Localytics utility library (not served by Maven Central). */
package com.vzp.pdi.analytics.localytics;

/**
 * The handset's number (MDN) as the analytics profile keeps it: its digits only, the North
 * American country code 1 dropped from an 11-digit number; null for none.
 */
public final class VZLocalyticsUtil {

    private VZLocalyticsUtil() {
    }

    public static String formatMdn(String mdn) {
        if (mdn == null) {
            return null;
        }
        String digits = mdn.replaceAll("[^0-9]", "");
        if (digits.length() == 11 && digits.startsWith("1")) {
            digits = digits.substring(1);
        }
        return digits.isEmpty() ? null : digits;
    }
}
