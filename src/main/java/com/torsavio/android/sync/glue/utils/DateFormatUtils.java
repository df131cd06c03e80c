/*
 * Turns date strings from contact data into VersitDate values. The three getValueForDateType
 * methods each try the same set of SimpleDateFormat patterns, and the first pattern that parses
 * decides the result. The methods differ only in which pattern they try first and in how they
 * report total failure. Each pattern is US locale and GMT, and the chain always ends with a
 * month-day form that has no year. getValueforDateType3339 instead parses an RFC 3339 string
 * through android.text.format.Time and moves the UTC result into the device zone.
 */
package com.torsavio.android.sync.glue.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.format.Time;

import com.torsavio.android.sync.glue.dao.contacts.ContactsDAOImpl;
import com.torsavio.android.sync.glue.dao.mapping.DBMappingFields;
import com.torsavio.syncml.sdk.utils.VersitDate;
import com.minonia.android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatUtils implements DBMappingFields {

	/**
	 * Builds a new formatter on every call, so no parse state is shared between calls. Locale.US
	 * keeps MMM and EEE matching English month and day names on any device. When isGMT is false
	 * the device's default zone applies.
	 */
	public static SimpleDateFormat getSimpelDateFormat(String pattern, boolean isGMT){
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
		if (isGMT)
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf;
	}

    /**
     * Tries yyyy-MM-dd, MM/dd/yyyy, yyyyMMdd, MMM dd yyyy, EEE-MMM-dd-yyyy and EEE MMM dd yyyy,
     * then the yearless form, in that order. A null value skips the first attempt without
     * throwing, so null is returned.
     */
    public static VersitDate getValueForDateTypeSamsung(final Log log, String value) {
        VersitDate retVal = null;
        /** Tries the known date formats in turn, starting with yyyy-MM-dd.*/
        try {
            if (value != null){
                final SimpleDateFormat isoUTCDateFormat = getSimpelDateFormat("yyyy-MM-dd",true);            
                // DateFormat.parse(String) reads from the start of the text and may ignore what
                // follows, so "2020-03-15T10:30" is accepted here as 15 March 2020 at midnight
                // GMT.
                final Date date = isoUTCDateFormat.parse(value);
                retVal = new VersitDate(date.getTime(), true);
            }
        }
        catch (ParseException e0) {
            try {
                // Values such as "03/15/2020" get here because the first pattern reads 03 as the
                // year and then finds '/' where '-' is required.
                SimpleDateFormat simpleDateFormat = getSimpelDateFormat("MM/dd/yyyy", true);                               
                retVal = new VersitDate(simpleDateFormat.parse(value).getTime(), true);                
            }catch (ParseException e) {
                try {
                    // Compact values such as "20200315" land here. In the earlier patterns the
                    // first numeric field takes all eight digits and then misses its separator,
                    // while here the abutting fields take four, two and two digits.
                    SimpleDateFormat sdf = getSimpelDateFormat("yyyyMMdd", true);
                    retVal = new VersitDate(sdf.parse(value).getTime(), true); 
                }catch (ParseException e1) {
                    
                        try {
                            // Matches month names such as "Mar 15 2020"; the later patterns add a
                            // day name, as in "Sun-Mar-15-2020" or "Sun Mar 15 2020".
                            SimpleDateFormat simpleDateFormat = getSimpelDateFormat("MMM dd yyyy",true);
                        retVal = new VersitDate(simpleDateFormat.parse(value).getTime(), true); 
                        }catch (ParseException e3) {
                        
                            try {
                                SimpleDateFormat simpleDateFormat = getSimpelDateFormat("EEE-MMM-dd-yyyy",true);                               
                            retVal = new VersitDate(simpleDateFormat.parse(value).getTime(), true); 
                            }catch (ParseException e6) {
                                try {
                                    SimpleDateFormat simpleDateFormat = getSimpelDateFormat("EEE MMM dd yyyy",true);                               
                                retVal = new VersitDate(simpleDateFormat.parse(value).getTime(), true); 
                                }catch (ParseException e5) {
                                try {
                                    // Last resort: a value without a year, which
                                    // checkIfYearIsMissing either parses or rejects with a
                                    // ParseException.
                                    retVal = checkIfYearIsMissing(value);
                                }catch (ParseException e4) {
                                    // When every pattern fails, only this method logs a warning.
                                    // The MMDDYYYY variant prints a stack trace, and the YYYYMMDD
                                    // variant returns null silently.
                                    log.warn(ContactsDAOImpl.class.getSimpleName(), "DDD "+"AndroidDBMappingItem2.VALUE_TYPE_DATE_MMDDYYYY exception555 setting value to null after trying all possible date formats");
                                    e5.printStackTrace();
                                    retVal = null;
                                }
                                 
                            }
                        }
                    }                    
                }
            }
        }
        return retVal;     
    }
    
    /**
     * Same chain as getValueForDateTypeSamsung, except that MM/dd/yyyy is tried first and
     * yyyy-MM-dd second. Null input returns null.
     */
    public static VersitDate getValueForDateTypeMMDDYYYY(String value){
         VersitDate retVal = null;
        /** Tries the known date formats in turn, starting with MM/dd/yyyy.*/
        try {
            if (value != null){
                final SimpleDateFormat mmDdYyyyDateFormat = getSimpelDateFormat("MM/dd/yyyy",true);            
                final Date date = mmDdYyyyDateFormat.parse(value);
                retVal = new VersitDate(date.getTime(), true);
            }
        }
        catch (ParseException e0) {
            try {
                SimpleDateFormat simpleDateFormat = getSimpelDateFormat("yyyy-MM-dd", true);                               
                retVal = new VersitDate(simpleDateFormat.parse(value).getTime(), true);                
            }
            catch (ParseException e) {
                try {
                    SimpleDateFormat sdf = getSimpelDateFormat("yyyyMMdd", true);
                    retVal = new VersitDate(sdf.parse(value).getTime(), true); 
                }
                catch (ParseException e1) {                    
                    try {
                        SimpleDateFormat simpleDateFormat = getSimpelDateFormat("MMM dd yyyy",
                                true);
                        retVal = new VersitDate(simpleDateFormat.parse(value).getTime(), true); 
                    }
                    catch (ParseException e3) {                        
                        try {
                            SimpleDateFormat simpleDateFormat = getSimpelDateFormat("EEE-MMM-dd-yyyy", true);                               
                            retVal = new VersitDate(simpleDateFormat.parse(value).getTime(), true); 
                        }
                        catch (ParseException e6) {
                            try {
                                SimpleDateFormat simpleDateFormat = getSimpelDateFormat(
                                    "EEE MMM dd yyyy", true);                               
                                retVal = new VersitDate(simpleDateFormat.parse(value).getTime(), true); 
                            }
                            catch (ParseException e5) {
                                try {
                                    retVal = checkIfYearIsMissing(value);
                                }
                                catch (ParseException e4) {
                                    // Reached only after all seven attempts have failed; the value
                                    // becomes null.
                                    e4.printStackTrace();
                                    retVal = null;               
                                }                                 
                            }
                        }
                    }                    
                }
            }     
        }
        return retVal;
    }
    
    /**
     * Starts with yyyyMMdd, then tries yyyy-MM-dd and MM/dd/yyyy, then the same text and yearless
     * patterns. Failure of all of them gives null with no log.
     */
    public static VersitDate getValueForDateTypeYYYYMMDD(String value){
        VersitDate retVal = null;
        /** Tries the known date formats in turn, starting with yyyyMMdd.*/
        try {
            if (value != null){
                final SimpleDateFormat yyyyMMDDDateFormat = getSimpelDateFormat("yyyyMMdd", true);
                final Date date = yyyyMMDDDateFormat.parse(value);
                retVal = new VersitDate(date.getTime(), true);
            }
        }
        catch (ParseException e0) {
            try {
                SimpleDateFormat sdf = getSimpelDateFormat("yyyy-MM-dd", true);
                retVal = new VersitDate(sdf.parse(value).getTime(), true); 
            }catch (ParseException e1) {
                try {
                    SimpleDateFormat simpleDateFormat = getSimpelDateFormat("MM/dd/yyyy", true);                               
                    retVal = new VersitDate(simpleDateFormat.parse(value).getTime(), true);      
                }catch (ParseException e2) {
                    try {
                        SimpleDateFormat simpleDateFormat = getSimpelDateFormat("MMM dd yyyy",true);
                        retVal = new VersitDate(simpleDateFormat.parse(value).getTime(), true); 
                    }catch (ParseException e3) {
                        try {
                            SimpleDateFormat simpleDateFormat = getSimpelDateFormat("EEE-MMM-dd-yyyy",true);                               
                            retVal = new VersitDate(simpleDateFormat.parse(value).getTime(), true); 
                        }catch (ParseException e6) {
                            try {
                                SimpleDateFormat simpleDateFormat = getSimpelDateFormat("EEE MMM dd yyyy",true);                               
                                retVal = new VersitDate(simpleDateFormat.parse(value).getTime(), true); 
                            }catch (ParseException e5) {
                                try {
                                    retVal = checkIfYearIsMissing(value);
                                }catch (ParseException e4) {
                                    retVal = null;
                            }
                            }
                        }
                    }
                }
                
            } 
        }
        return retVal;
    }
    
    
    /**
     * Parses an RFC 3339 string and reads its date and time fields as UTC, then returns the
     * resulting VersitDate in the current time zone.
     * @param value RFC 3339 date string, may be null
     * @return VersitDate, or null if value is null
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
   public static VersitDate getValueforDateType3339(String value){
		VersitDate date;
    	if (value != null) {
            // Time.month is zero-based, like Calendar.MONTH, so gt.month can be passed to cal.set
            // unchanged.
            Time gt = new Time();
            gt.parse3339(value);

            // The fields are first laid down in UTC, and the calendar is then moved to the
            // device's current zone.
            TimeZone u = TimeZone.getTimeZone("UTC");
            TimeZone l = TimeZone.getTimeZone(Time.getCurrentTimezone());

            Calendar cal = Calendar.getInstance(u);          
            cal.set(gt.year, gt.month, gt.monthDay, gt.hour, gt.minute,
                    gt.second);
            // Calendar.getInstance starts at the current moment and set() leaves its milliseconds
            // alone; without this line the result would carry the millisecond at which the method
            // ran.
            cal.set(Calendar.MILLISECOND, 0);

            // forces the time to be computed in UTC before the zone changes
            cal.get(Calendar.HOUR_OF_DAY);
            // Changing the zone after the fields are computed keeps the instant. For
            // "2020-03-15T10:00:00Z", getTime stays 10:00 UTC, which a UTC+1 zone shows as 11:00.
            cal.setTimeZone(l);
            date = new VersitDate(cal.getTime(), false);
        } else{
        	// Null input returns null without creating a Time.
        	date= null;
        }
        return date;

    }
   /**
    * Parses a month-day value such as "--03-15" in the default zone, where the missing year
    * defaults to 1970. It then rebuilds the date with year 1650 and returns it with the flag
    * false, unlike the true used by the pattern parsers. A ParseException goes back to the caller.
    */
   private static VersitDate checkIfYearIsMissing(String value) throws ParseException {
		VersitDate date= new VersitDate(getSimpelDateFormat("--MM-dd", false).parse(value).getTime(), true);
	   
        // set the default year as 1650
        Calendar c = Calendar.getInstance();
        // Calendar.setTime takes a java.util.Date, so the VersitDate is used as one here.
        c.setTime(date);
        c.set(Calendar.YEAR, 1650); 
        return new VersitDate(c.getTime(), false);
   }
 
}
