/*
 * Describes one timeline group for display, such as the photos, videos or both for one month. It
 * computes a display title from the collection name once and caches it, and supplies the media key
 * for its type. The visitor hook sends it to the visitor's timeline handler. Equality is decided
 * by content token first, then by collection name.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import android.content.res.Resources;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.R;
import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;
import com.minonia.android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

public class TimeLineDescriptionItem extends GroupDescriptionItem {

    /**
     * Cached result of buildCollectionName. It stays null until the first
     * getFormattedCollectionName call and is never cleared, so a later collection name change is
     * not reflected.
     */
    private String mFormattedCollectionName;

    /**
     * Starts as PHOTOS, so getKey returns "image" until setType is called.
     */
    private TimelineType mType = TimelineType.PHOTOS;

    private static final long serialVersionUID = 1L;

	@Override
	public int getNumberOfElements() {
		return mNumberOfElements;
	}

	@Override
	public void setNumberOfElements(int numberOfElements) {
		mNumberOfElements = numberOfElements;
	}

    @Override
    public void acceptVisitor(DescriptionVisitor descriptionVisitor, ViewHolder holder) {
        descriptionVisitor.visitTimeLineItem(this, holder);
    }

    public String getFormattedCollectionName(Log log, Converter converter, ApiConfigManager apiConfigManager,
                                             Resources resources) {
        // Caching only tests for null, and buildCollectionName never returns null, so the first
        // result is kept, even an empty string from a parse failure.
        if (mFormattedCollectionName == null) {
            mFormattedCollectionName = buildCollectionName(log, converter, apiConfigManager,
                    resources);
        }
        return mFormattedCollectionName;
    }

    private String buildCollectionName(Log log, Converter converter, ApiConfigManager apiConfigManager,
                                       Resources resources) {
        // Stays empty when the collection name is empty or cannot be parsed as a date.
        String formatCollName = "";
        String collName = getCollectionName();
        if (!TextUtils.isEmpty(collName)) {
            // A name containing a dot is shown as is, with no attempt to parse it as a date.
            if (collName.contains(".")) {
                formatCollName = collName;
            } else {
                try {
                    Date date = converter.parseDate(collName);
                    log.verboseFormat("TimeLineDescriptionItem",
                            "Comparing %d with unknown date (%d)", date.getTime(),
                            apiConfigManager.getFallbackTimelineDate());
                    // A date equal to the getFallbackTimelineDate value, or one before the epoch (negative
                    // millis), shows the R.string.J text instead of a month.
                    if (date.getTime() == apiConfigManager.getFallbackTimelineDate() || 0 > date.getTime()) {
                        formatCollName = resources.getString(R.string.J);
                    } else {
                        // Formats in US English at GMT offset zero, so the month does not shift
                        // with the device time zone: 1,000,000,000,000 ms gives "September, 2001",
                        // and 0 ms gives "January, 1970".
                        SimpleDateFormat sdf = new SimpleDateFormat("MMMM, yyyy", Locale.US);
                        sdf.setCalendar(Calendar.getInstance(new SimpleTimeZone(0, "GMT")));
                        formatCollName = sdf.format(date);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return formatCollName;
    }

    public TimelineType getType() {
        return mType;
    }

    public void setType(TimelineType type) {
        mType = type;
    }

    /**
     * Maps the type to a key string; GALLERY, and also a null type set through setType, fall
     * through to "image-video".
     */
    public String getKey() {
        final String key;
        if (TimelineType.PHOTOS == mType) {
            key = "image";
        } else if (TimelineType.VIDEOS == mType) {
            key = "video";
        } else {
            key = "image-video";
        }
        return key;
    }

    @Override
    public String toString() {
        // Gives, for example, "T{PHOTOS} - name, C{3}" for a photos item with three elements.
        return "T{" + mType + "} - " + getCollectionName() + ", C{" + mNumberOfElements + "}";
    }

    @Override
    public GroupDescriptionItemType getGroupDescriptionItemType() {
        return GroupDescriptionItemType.TIME_LINE;
    }

    @Override
    public String getKeyOfGroupDescriptionItemType() {
        return getKey();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof TimeLineDescriptionItem) {
            TimeLineDescriptionItem oItem = (TimeLineDescriptionItem) o;

            // A content token takes priority: if both are non-empty, the collection names are
            // ignored, so different tokens mean not equal even when the names match.
            if (!TextUtils.isEmpty(getContentToken()) && !TextUtils.isEmpty(
                    oItem.getContentToken())) {
                return getContentToken().equals(oItem.getContentToken());
            } else if (!TextUtils.isEmpty(getCollectionName()) && !TextUtils.isEmpty(
                    oItem.getCollectionName())) {
                return getCollectionName().equals(oItem.getCollectionName());
            }
        }
        // Reached when the other object is not this type, or when neither the tokens nor the names
        // are non-empty on both sides; the decision is left to the parent equals.
        return super.equals(o);
    }

    public enum TimelineType {
        VIDEOS, PHOTOS, GALLERY
    }
}
