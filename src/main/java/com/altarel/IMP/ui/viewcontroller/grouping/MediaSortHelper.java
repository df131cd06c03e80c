/*
 * Provides helpers for ordering and inspecting mixed lists of media items and groups. The sort
 * compares release dates read through releaseDateOf and breaks ties with global IDs read through
 * globalIdOf. Each helper returns null rather than failing when an entity has no date, ID or first
 * item.
 */
package com.altarel.IMP.ui.viewcontroller.grouping;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaEntity2;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MediaSortHelper {
    static String logTag = "RP-Application";

    /**
     * Sorts in place with newest dates first, and does nothing for a null list. Entities without a
     * date come before dated ones. Equal dates order by global ID descending, with missing IDs
     * first. For example, dates 5 and 9 put the 9 entry first.
     */
    static public <T extends MediaEntity2> void sortByDateAndName(List<T> list) {
        if (list != null)
            Collections.sort(list, new Comparator<T>() {
                @Override
                public int compare(T aLeft, T aRight) {
                    int result = 0;

                    // Determine the date of both items
                    Date leftDate = releaseDateOf(aLeft);
                    Date rightDate = releaseDateOf(aRight);

                    // Reference equality: this branch covers both dates being null or the very
                    // same Date object. Equal but distinct Date objects are handled by the
                    // compareTo branch below.
                    if (leftDate == rightDate) {
                        String leftGUID = globalIdOf(aLeft);
                        String rightGUID = globalIdOf(aRight);
                        if ((leftGUID != null) && (rightGUID != null)) {
                            result = rightGUID.compareTo(leftGUID);
                        } else if (leftGUID != null) {
                            result = 1;
                        } else if (rightGUID != null) {
                            result = -1;
                        } else {
                            result = 0;
                        }
                    } else if ((leftDate != null) && (rightDate != null)) {
                        result = rightDate.compareTo(leftDate);

                        // If both dates are the exact same, fall back to the GUID
                        if (result == 0) {
                            String leftGUID = globalIdOf(aLeft);
                            String rightGUID = globalIdOf(aRight);
                            if ((leftGUID != null) && (rightGUID != null)) {
                                result = rightGUID.compareTo(leftGUID);
                            } else if (leftGUID != null) {
                                result = 1;
                            } else if (rightGUID != null) {
                                result = -1;
                            } else {
                                result = 0;
                            }
                        }
                    } else if (leftDate != null) {
                        result = 1;
                    } else if (rightDate != null) {
                        result = -1;
                    }

                    return result;
                }
            });
    }

    // useful for group objects
    public static String firstItemKey(MediaItemGroup group) {
        String imageKey = null;

        if (group != null) {
            MediaItem rep = group.getFirstItem();
            if (rep != null)
                imageKey = rep.getImageKey();
        }

        return imageKey;
    }

    /**
     * Only MediaEntity instances carry a global persistent ID. Any other entity, or null, yields
     * null.
     */
    static public <T extends MediaEntity2> String globalIdOf(T aItem) {
        String guid = null;
        if ((aItem != null) && (aItem instanceof MediaEntity)) {
            guid = ((MediaEntity)aItem).getGlobalPersistentID();
        }

        return guid;
    }

    /**
     * Groups and items report their own release date. Any other MediaEntity2 subtype, or null,
     * yields null.
     */
    static public <T extends MediaEntity2> Date releaseDateOf(T aItem) {
        Date result = null;
        if (aItem != null) {
            if (aItem instanceof MediaItemGroup) {
                result = ((MediaItemGroup)aItem).getReleaseDate();
            } else if (aItem instanceof MediaItem) {
                result = ((MediaItem)aItem).getReleaseDate();
            }
        }

        return result;
    }
}
