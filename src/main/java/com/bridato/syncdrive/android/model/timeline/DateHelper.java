/*
 * Works out a capture date for video files and builds month-range search queries over media.
 * getVideoDate checks the MIME type guessed from the path, then findEarliestDate takes the
 * smallest positive millisecond value from three sources: MP4 header atoms via a Mpeg4DateHelper
 * fetched from the Provider on each call, the MediaStore row for the path, and the file's
 * last-modified time. The result is formatted as a UTC string. buildSearchQuery does not use that
 * path and depends only on the Converter.
 */
package com.bridato.syncdrive.android.model.timeline;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.gui.description.dto.TimeLineDescriptionItem;
import com.bridato.syncdrive.android.model.util.Converter;

import java.io.File;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class DateHelper {

    /**
     * Shared by every caller, and SimpleDateFormat is not thread-safe, so formatDate locks on it
     * for each use. The literal 'Z' is correct because the zone is fixed to UTC below.
     */
    private static final SimpleDateFormat utcDateFormat;

    static {
        utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private final Provider<Mpeg4DateHelper> mpeg4DateHelperProvider;
    private final MediaStoreDateHelper mediaStoreDateHelper;
    private final Converter converter;

    @Inject
    public DateHelper(Provider<Mpeg4DateHelper> mpeg4DateHelperProvider, MediaStoreDateHelper mediaStoreDateHelper, Converter converter) {
        this.mpeg4DateHelperProvider = mpeg4DateHelperProvider;
        this.mediaStoreDateHelper = mediaStoreDateHelper;
        this.converter = converter;
    }

    private static String formatDate(long date) {
        synchronized(utcDateFormat) {
            Date dateObject = new Date(date);
            return utcDateFormat.format(dateObject);
        }
    }
    
    /**
     * Decides by file name only, since URLConnection guesses the MIME type from the extension. An
     * unknown or missing extension gives null and so false, and an exception during the guess is
     * printed and also counts as not a video.
     */
    private static boolean isVideoFile(String filePath) {
        
        String contentType = null;
        try {
            contentType = URLConnection.guessContentTypeFromName(filePath);            
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        
        return !TextUtils.isEmpty(contentType) && contentType.toLowerCase().startsWith("video/");

    }

    public final String getVideoDate(final String filePath) {
        String ret = null;
        
        if (!TextUtils.isEmpty(filePath) && isVideoFile(filePath)) {
            long date = findEarliestDate(filePath);
            
            if (0 < date) {
                ret = formatDate(date);
            }
        }

        return ret;
    }

    /**
     * Any source that throws or reports zero or less is replaced by Long.MAX_VALUE so it can never
     * win the min. Example: MP4 gives 0, MediaStore gives 1,500,000,000,000 and lastModified gives
     * 1,600,000,000,000, so the result is 1,500,000,000,000. If all three are missing, the
     * sentinel goes back to 0, which getVideoDate treats as no date.
     */
    private long findEarliestDate(final String filePath) {
        long mpegEarliestValidDate = 0;
        try {
            mpegEarliestValidDate = mpeg4DateHelperProvider.get().findEarliestDate(filePath);

        }
        catch (Exception e) {         
            e.printStackTrace();
        }

        if (0 >= mpegEarliestValidDate) {
            mpegEarliestValidDate = Long.MAX_VALUE;
        }

        long mediaStoreEarliestDate = 0;
        try {
            // Both helpers signal that no date was found by throwing IllegalArgumentException, so
            // these catches are the normal no-data path as well as the error path.
            mediaStoreEarliestDate = mediaStoreDateHelper.findDateFromMediaStore(filePath);

        }
        catch (Exception e) {         
            e.printStackTrace();
        }

        if (0 >= mediaStoreEarliestDate) {
            mediaStoreEarliestDate = Long.MAX_VALUE;
        }

        File file = new File(filePath);
        long fileModifiedValidDate = file.exists() ? file.lastModified() : 0;

        if (0 >= fileModifiedValidDate) {
            fileModifiedValidDate = Long.MAX_VALUE;
        }
        
        long earliestValidDate = Math.min(mpegEarliestValidDate, mediaStoreEarliestDate);
        earliestValidDate = Math.min(earliestValidDate, fileModifiedValidDate);
        
        if (Long.MAX_VALUE == earliestValidDate) {
            earliestValidDate = 0;
        }
        
        return earliestValidDate;
    }

    public final String buildSearchQuery(ArrayList<String> dateList, String dateField, TimeLineDescriptionItem.TimelineType type) {
        String retVal;
        switch (type) {
            case PHOTOS:
                retVal = "contentType:image/* AND (";
                break;
            case VIDEOS:
                retVal = "contentType:video/* AND (";
                break;
            default:
                retVal = "(contentType:image/* OR contentType:video/*) AND (";
                break;
        }
        boolean firstOne = true;
        for (String month : dateList) {
            String dateMonth = converter.toQueryDate(month, true);
            if (firstOne) {
                firstOne = false;
            } else {
                retVal += " OR ";
            }
            switch (type) {
                case VIDEOS:
                    retVal += (TextUtils.isEmpty(dateField) ? "timelineDate" : dateField) + ":["
                            + dateMonth + " TO " + dateMonth + "+1MONTH]";
                    break;
                default:
                    retVal += (TextUtils.isEmpty(dateField) ? "timelineDate" : dateField) + ":["
                            + dateMonth + " TO " + dateMonth + "+1MONTH]";
                    break;
            }
        }
        retVal += ")";
        return converter.formatQuery(retVal);
    }
}
