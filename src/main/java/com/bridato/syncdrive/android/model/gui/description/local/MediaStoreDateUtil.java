package com.bridato.syncdrive.android.model.gui.description.local;

import android.text.TextUtils;

public final class MediaStoreDateUtil {

    /**
     * Converts a month name and year separated by a comma to the numeric month form.
     * Example:
     * May, 2017 becomes 05, 2017
     *
     * @param date represents the given month name plus year separated by comma in the format ("Month, Year")
     *   ie. May, 2017
     * @return the date with the month converted to its number ("Month (in number), Year"), or an empty
     *   string for an empty input or an unknown month
     *   ie. 05, 2017
     */
    public static String convertMonthName(String date) {

        String validDate = "";
        
        if (!TextUtils.isEmpty(date))
        {

            // The input must contain a comma, or splits[1] throws ArrayIndexOutOfBoundsException.
            // The month is not trimmed and must match a three-letter name exactly, including case,
            // so "May" works but "may" or "January" gives "".
            String[] splits = date.split(",");
            // This holds the part after the comma: "May, 2017" gives "2017" and the result "05,
            // 2017".
            String day = splits[1].trim();
            
            String month = splits[0];
            switch (month) {
                case "Jan":
                    validDate = "01, " + day;
                    break;
                case "Feb":
                    validDate = "02, " + day;
                    break;
                case "Mar":
                    validDate = "03, " + day;
                    break;
                case "Apr":
                    validDate = "04, " + day;
                    break;
                case "May":
                    validDate = "05, " + day;
                    break;
                case "Jun":
                    validDate = "06, " + day;
                    break;
                case "Jul":
                    validDate = "07, " + day;
                    break;
                case "Aug":
                    validDate = "08, " + day;
                    break;
                case "Sep":
                    validDate = "09, " + day;
                    break;
                case "Oct":
                    validDate = "10, " + day;
                    break;
                case "Nov":
                    validDate = "11, " + day;
                    break;
                case "Dec":
                    validDate = "12, " + day;
                    break;
                default:
                    break;
            }
        }
        return validDate;
    }

}
