/*
 * Builds display titles for a media group: a place title from the first and second values of the
 * group's name, city, region and country trackers, and a date or date-range title from the group's
 * start and end dates. isSameDay also serves ItemGrouper in deciding whether an item shares a day
 * with a group's last item. The text is wrapped in localized string resources read through the
 * given Android Context. Shared state is the class-wide calendar, the zone offset captured from it
 * once at class load, and one medium-style SimpleDateFormat.
 */
package com.altarel.IMP.ui.viewcontroller.grouping;

import android.content.Context;

import com.altarel.IMP.medialibrary.Location;
import com.altarel.IMP.medialibrary.Locations;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.RealTimesSDK.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Figures out location-specific context titles for media groups / stories
 */
public class GroupTitles {

    private static final Calendar calendar = Calendar.getInstance();
    /**
     * Raw offset of the default time zone in milliseconds, read once at class load.
     * Calendar.ZONE_OFFSET excludes daylight-saving shifts, and isSameDay adds it to epoch times
     * so that day buckets follow local midnight.
     */
    private static long zoneOffset = calendar.get(Calendar.ZONE_OFFSET);

    private static final SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, Locale.getDefault());

    public static double maxDistance = 2.5;

    /**
     * Returns true when both dates are the same object, including both null, and false when only
     * one is null. Otherwise they match only if they are at most a day apart and fall in the same
     * local day bucket. For example, with zero offset 3,600,000 and 7,200,000 both divide to
     * bucket 0 and match, while 1,000 and 86,401,000 are exactly a day apart but land in buckets 0
     * and 1.
     */
    static boolean isSameDay(Date secondDate, Date firstDate) {
        boolean same = true;

        if (secondDate != firstDate) {
            if (secondDate == null || firstDate == null) {
                same = false;
            } else {
                final long secondDateTime = secondDate.getTime();
                final long firstDateTime = firstDate.getTime();
                final long dayInMS = 86400000L;

                long diff = secondDateTime > firstDateTime ? secondDateTime - firstDateTime : firstDateTime - secondDateTime;
                if (diff > dayInMS) {
                    same = false;
                } else if ((secondDateTime + zoneOffset) / dayInMS != (firstDateTime + zoneOffset) / dayInMS) {
                    same = false;
                }
            }
            return same;
        }

        return same;
    }


    /**
     * Without the 0x800 flag the title is the second and first names joined by a dash, or the
     * first name alone. With the flag, the branches choose a single place or a range from the
     * city, region or country trackers, depending on which second values are null and how they
     * compare with the context's region or country. If that gives nothing, the names are used
     * instead; with no first name the result is null.
     */
    public static String locationTitle(MediaItemGroup mediaItemGroup, Location context, Context aContext) {
        boolean breakCircular = (mediaItemGroup.getFlags() & 0x800) != 0 ? true : false;
        Locations locations = mediaItemGroup.getLocations();
        String first_name = locations.getNameTracker().getFirst();
        String last_name = locations.getNameTracker().getSecond();

        String title = null;
        if (breakCircular) {
            String first_city = locations.getCityTracker().getFirst();
            String last_city = locations.getCityTracker().getSecond();
            String first_regions = locations.getRegionTracker().getFirst();
            String last_regions = locations.getRegionTracker().getSecond();
            String first_country = locations.getCountryTracker().getFirst();
            String last_country = locations.getCountryTracker().getSecond();

            if (last_name == null) {
                if (first_name != null) {
                    title = vacationTitle(first_name, aContext);
                }
            } else if (last_name != null) {

                if (first_city != null && last_city == null && last_regions == null) {
                    title = vacationTitle(first_city, aContext);
                } else if (first_regions != null && last_regions == null) {
                    String ctx = context.getLocationRegion();
                    if (ctx != null && !ctx.equals(first_regions)) {
                        title = vacationTitle(first_regions, aContext);
                    } else if (last_city != null) {
                        title = vacationRangeTitle(last_city, first_city, aContext);
                    }
                } else if (first_country != null && last_country == null) {
                    String ctx = context.getLocationCountry();
                    if (ctx != null && !ctx.equals(first_country)) {
                        title = vacationTitle(first_country, aContext);
                    } else if (last_regions != null) {
                        title = vacationRangeTitle(last_regions, first_regions, aContext);
                    }
                } else if (last_country != null) {
                    String ctx = context.getLocationCountry();

                    // When the context country equals one end of the country range, that end is
                    // replaced by a region from findRegion, whose boolean depends on which end
                    // matched. If no region is found the title stays null and the name fallback
                    // below runs.
                    if (ctx != null && ctx.equals(last_country)) {
                        String region = locations.findRegion(
                                ctx, false);
                        if (region != null) {
                            title = vacationRangeTitle(region, first_country, aContext);
                        }
                    } else if (ctx != null && ctx.equals(first_country)) {
                        String region = locations.findRegion(
                                ctx, true);
                        if (region != null) {
                            title = vacationRangeTitle(last_country, region, aContext);
                        }
                    } else {
                        title = vacationRangeTitle(last_country, first_country, aContext);
                    }
                }

            }
            if (title == null) {
                if (first_name != null && last_name != null) {
                    title = vacationRangeTitle(last_name, first_name, aContext);
                } else if (first_name != null) {
                    title = vacationTitle(first_name, aContext);
                }
            }

        } else {
            if (first_name != null && last_name != null) {
                title = last_name + " - " + first_name;
            } else if (first_name != null) {
                title = first_name;
            }
        }

        return title;
    }

    /**
     * The dates come from the group according to the expanded flag, and if either is null the
     * result is null. Dates on the same calendar year and day give one formatted date; otherwise
     * the result is the earlier and later dates joined by a dash. showTitle then wraps the text in
     * the date title resource.
     */
    public static String dateRangeTitle(MediaItemGroup mediaItemGroup, boolean showTitle, boolean expanded, Context aContext) {
        Date startDate = mediaItemGroup.getStartDate(expanded);
        Date endDate = mediaItemGroup.getEndDate(expanded);
        String title = null;
        if ((startDate != null) && (endDate != null)) {
            // swap dates if needed
            if (!endDate.before(startDate)) {
                // After this step endDate holds the earlier time. For example, start 100 and end
                // 200 are swapped, so endDate is 100 and is listed first.
                Date temp = startDate;
                startDate = endDate;
                endDate = temp;
            }

            Calendar endDateCal = Calendar.getInstance();
            Calendar startDateCal = Calendar.getInstance();
            endDateCal.setTime(endDate);
            startDateCal.setTime(startDate);

            boolean sameDay = (endDateCal.get(Calendar.YEAR) == startDateCal.get(Calendar.YEAR)
                    && endDateCal.get(Calendar.DAY_OF_YEAR) == startDateCal.get(Calendar.DAY_OF_YEAR));

            if (!sameDay)
                title = dateFormat.format(endDate) + " - " + dateFormat.format(startDate);
            else {
                title = dateFormat.format(startDate);
            }
        }

        if (showTitle && title != null)
            title = dateTitle(title, aContext);

        return title;
    }

    private static String vacationTitle(String location, Context aContext) {
        return (location != null) ? aContext.getResources().getString(R.string.mi_vacation_title, location) : null;
    }

    /**
     * A null at either end gives null, which locationTitle treats as no title yet. Callers pass
     * the second tracker value as l1.
     */
    private static String vacationRangeTitle(String l1, String l2, Context aContext) {
        boolean valid = (l2 != null) & (l1 != null);
        return valid ? aContext.getResources().getString(R.string.mi_vacation_title_range, l1, l2) : null;
    }

    private static String dateTitle(String title, Context aContext) {
        return formatString(title, R.string.mi_vacation_date_title, aContext);
    }

    private static String formatString(String inString, int aResID, Context aContext) {
        String str = aContext.getResources().getString(aResID);
        return String.format(str, inString);
    }

}
