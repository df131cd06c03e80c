/*
 * Orders media items and groups for a list by one sort key taken from a sort descriptor. Each
 * entity's property is chosen by its kind and its value is read through getValueForProperty. The
 * values are then compared as dates, text or numbers depending on the key. Entities whose kind has
 * no property sort first.
 */
package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaProperty;

import java.util.Comparator;
import java.util.Date;

/**
 * A Comparator that compares MediaEntity based on a MediaContentSortDescriptor.
 */
public final class MediaContentComparator implements Comparator<MediaEntity> {
    /**
     * Chooses the comparison branch in compareEntities; any key other than 0, 1, 3, 4, 5 and 8
     * makes it throw IllegalStateException.
     */
    private final int mSortKey;
    private final MediaProperty mItemSortKey;
    private final MediaProperty mGroupSortKey;

    // Comparator<MediaEntity>

    @Override
    public final int compare(MediaEntity object1, MediaEntity object2) {
        return compareEntities(object1, object2);
    }

    // New methods

    public MediaContentComparator(MediaContentSortDescriptor sd) {
        mSortKey = sd.getKey();
        mItemSortKey = sd.getItemProperty();
        mGroupSortKey = sd.getGroupProperty();

    }

    /**
     * Items use the item property and groups use the group property; any other entity gets null.
     */
    private MediaProperty propertyFor(MediaEntity entity) {
        return (entity instanceof MediaItem) ? mItemSortKey : (entity instanceof MediaItemGroup) ? mGroupSortKey : null;
    }

    public final int compareEntities(MediaEntity m1, MediaEntity m2) {
        int retval = -1;

        MediaProperty prop1 = propertyFor(m1);
        MediaProperty prop2 = propertyFor(m2);

        // An entity with no property sorts before one that has a property.
        if (prop1 == null && prop2 != null) {
            return -1;
        }

        else if (prop1 != null && prop2 == null) {
            return 1;
        }

        else {
            Object val1 = m1.getValueForProperty(prop1);
            Object val2 = m2.getValueForProperty(prop2);

            switch (mSortKey) {
                // date keys
                case 0:
                case 1: {
                    // A missing date counts as the current time, so undated entities sort after
                    // past dates and before future ones.
                    Date now = new Date();
                    Date date1 = (Date) ((val1 != null) ? val1 : now);
                    Date date2 = (Date) ((val2 != null) ? val2 : now);
                    retval = date1.compareTo(date2);
                    break;
                }

                // text keys
                case 3:
                case 4:
                case 8: {
                    // Missing text counts as empty, so it sorts before any non-empty text, and the
                    // comparison ignores case.
                    String text1 = (String) ((val1 != null) ? val1 : "");
                    String text2 = (String) ((val2 != null) ? val2 : "");
                    retval = text1.compareToIgnoreCase(text2);
                    break;
                }

                // numeric size key
                case 5: {
                    // Values that are neither Long nor Integer count as 0. The difference is
                    // reduced to -1, 0 or 1: for example, 300 against 1200 gives -900 and so -1.
                    long long1 = 0;
                    if (val1 instanceof Long) {
                        long1 = ((Long) val1).longValue();
                    } else if (val1 instanceof Integer) {
                        long1 = ((Integer) val1).intValue();
                    }

                    long long2 = 0;
                    if (val2 instanceof Long) {
                        long2 = ((Long) val2).longValue();
                    } else if (val2 instanceof Integer) {
                        long2 = ((Integer) val2).intValue();
                    }

                    long diff = long1 - long2;
                    retval = diff < 0 ? -1 : diff > 0 ? 1 : 0;
                    break;
                }

                default: {
                    throw new IllegalStateException();
                }
            }
        }

        return retval;
    }

    @Override
    public final String toString() {
        return "MediaContentComparator [mSortKey=" + mSortKey + ", mItemSortKey=" + mItemSortKey + ", mGroupSortKey=" + mGroupSortKey + "]";
    }
}
