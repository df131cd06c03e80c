/*
 * Parses story timestamps, renders a start and end date as a readable range, and lists the month
 * indexes that fall strictly between two dates. formatStoryDates parses both strings with
 * datePattern and passes the resulting Dates to formatDateRange. setStoryDates stores the start
 * and end month and year in fields of this singleton, and getMonthIndexes then reads them.
 * setStoryDates must therefore run first, and every caller shares the last values set.
 */
package com.bridato.syncdrive.android.model.stories.utils;

import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.util.SimpleDateFormatFactory;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StoryDateUtil {

    private final static String logTag = StoryDateUtil.class.getSimpleName();

    private final SimpleDateFormatFactory simpleDateFormatFactory;

    private final Log log;

    private int startMonth;

    private int startYear;

    private int endMonth;

    private int endYear;

    @Inject
    public StoryDateUtil(SimpleDateFormatFactory simpleDateFormatFactory, Log log) {
        this.simpleDateFormatFactory = simpleDateFormatFactory;
        this.log = log;
    }

    /**
     * Millisecond-precision timestamps without a zone part; text that does not match makes parse
     * throw ParseException.
     */
    String datePattern = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    public final String formatStoryDates(StoryDescriptionItem storyDescriptionItem) throws ParseException {
        Date startDate = SimpleDateFormatFactory.createUsSimpleDateFormat(datePattern).parse(storyDescriptionItem.getStoryStartDate());
        Date endDate = SimpleDateFormatFactory.createUsSimpleDateFormat(datePattern).parse(storyDescriptionItem.getStoryEndDate());
        return formatDateRange(startDate, endDate);
    }

    /**
     * Picks a pair of patterns so that parts shared by both dates appear once. For day 5 and day 9
     * of the same month, the result is the month name, then 5 - 9, then a comma and the year. Both
     * halves use the default locale and time zone.
     */
    public final String formatDateRange(Date startDate, Date endDate) {
        String day1Str,day2Str;
        Calendar bDay1 = Calendar.getInstance();
        Calendar bDay2 = Calendar.getInstance();
        bDay1.setTime(startDate);
        bDay2.setTime(endDate);

        int sday = bDay1.get(Calendar.DAY_OF_MONTH);
        int eday = bDay2.get(Calendar.DAY_OF_MONTH);

        int smonth = bDay1.get(Calendar.MONTH);
        int emonth = bDay2.get(Calendar.MONTH);

        int syear = bDay1.get(Calendar.YEAR);
        int eyear = bDay2.get(Calendar.YEAR);
        if(sday == eday && syear == eyear && smonth == emonth){
            day1Str="MMMM d,";
            day2Str=" yyyy";
        } else if (syear != eyear) {
            day1Str="MMMM d yyyy -";
            day2Str=" MMMM d yyyy";
        } else if (smonth == emonth) {
            day1Str="MMMM d -";
            day2Str=" d, yyyy";
        } else {
            day1Str="MMMM d -";
            day2Str=" MMMM d, yyyy";
        }

        // The first half is formatted from startDate and the second from endDate, and the two
        // strings are joined with no separator added.
        return new SimpleDateFormat(day1Str).format(startDate)
        + new SimpleDateFormat(day2Str).format(endDate);
    }

    /**
     * A string that fails to parse is logged and leaves that side's month and year unchanged,
     * which are 0 if they were never set.
     */
    public final void  setStoryDates(String startDate,String endDate){

        DateFormat dateFormat = new SimpleDateFormat(datePattern);
        Date date = null;
        try {
            date = dateFormat.parse(startDate);
        } catch (Exception e) {
            log.debug(logTag, "Exception in parsing date setStartDate()");
        }
        Calendar cal = Calendar.getInstance();
        if (date != null) {
            cal.setTime(date);
            // Calendar.MONTH is zero-based, so January is 0 and December is 11.
            startMonth = cal.get(Calendar.MONTH);
            startYear = cal.get(Calendar.YEAR);
        }

        DateFormat dateFormat1 = new SimpleDateFormat(datePattern);
        date = null;
        try {
            date = dateFormat1.parse(endDate);
        } catch (Exception e) {
            log.debug(logTag, "Exception in parsing date setEndDate()");
        }
        Calendar cal1 = Calendar.getInstance();
        if (date != null) {
            cal1.setTime(date);
            endMonth = cal1.get(Calendar.MONTH);
            endYear = cal1.get(Calendar.YEAR);
        }
    }
    /**
     * Builds each index wrapped in semicolons and excludes both the start and end months. For
     * example, startMonth 10 of one year and endMonth 2 of the next give ;11;;0;;1;. A gap of two
     * or more years lists all twelve months, 0 to 11.
     */
    public final String getMonthIndexes() {
        StringBuilder strBuilderMonthIndexes = new StringBuilder();
        // the dates are more than a year apart, so every month lies in between
        if (1 < endYear - startYear) {
            for (int i = 0; i < 12; i++) {
                strBuilderMonthIndexes = strBuilderMonthIndexes.append(";").append(i).append(";");
            }
        } else if (startYear < endYear) {
            for (int i = startMonth + 1; i < 12; i++) {// + 1 because we dont include startMonth
                strBuilderMonthIndexes = strBuilderMonthIndexes.append(";").append(i).append(";");
            }
            for (int i = 0; i < endMonth; i++) {
                strBuilderMonthIndexes = strBuilderMonthIndexes.append(";").append(i).append(";");
            }
        } else {
            // sdate and edate fall in same year, then all months lie in between months
            for (int i = startMonth + 1; i < endMonth; i++) {
                strBuilderMonthIndexes = strBuilderMonthIndexes.append(";").append(i).append(";");
            }
        }
        String monthIndexes = strBuilderMonthIndexes.toString();
        return monthIndexes;
    }

}
