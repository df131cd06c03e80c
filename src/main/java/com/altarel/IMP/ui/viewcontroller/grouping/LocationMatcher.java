package com.altarel.IMP.ui.viewcontroller.grouping;

import com.altarel.IMP.medialibrary.MediaEntity2;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;

import java.util.List;

/**
 * Determines if a group matches in location; items whose location does not match may still
 * be "chained" into the group when a following item matches the group's location
 */
public class LocationMatcher {
    /**
     * The place-name check also runs when both sides have geo data but are not near each other.
     */
    static boolean matchesLocation(MediaItemGroup group, MediaItem mediaItem) {
        boolean matchesLocation = false;
        if (group.hasGeoLocation() && mediaItem.hasLocation()) {
            matchesLocation = group.getLocations().isNear(mediaItem, 2.5);
        }
        if (!matchesLocation) {
            // Fall back to matching by place name
            String placeName = mediaItem.getLocationName();
            if (placeName != null) {
                matchesLocation = group.getLocations().matchesName(placeName);
            }
        }

        return matchesLocation;
    }

    /**
     * Every element read here, at item, item + 1 and item + 2, must be a MediaItem, or the cast
     * throws. locationMatch[0] is set only when the item joins by chaining, and it is never
     * cleared here.
     */
    static boolean canJoinAt(MediaItemGroup group, List<? extends MediaEntity2> items, int item, boolean[] locationMatch) {
        MediaItem mediaItem = (MediaItem) items.get(item);

        // If the group matches, thats easy!
        boolean canJoinAt = matchesLocation(group, mediaItem);
        if (!canJoinAt) {
            // The item does not match the group's location directly:
            // 1.  If the item has no location placing it away from the group, it joins
            // 2.  Otherwise one of the next two items must match the group, and either that item
            //     is within an hour of the group's last item or the implied travel speed is high
            MediaItem nextGroupItem = null;
            if (item + 1 < items.size()) {
                nextGroupItem = (MediaItem) items.get(item + 1);
            }
            MediaItem secondNextGroupItem = null;
            if (item + 2 < items.size()) {
                secondNextGroupItem = (MediaItem) items.get(item + 2);
            }

            // Does the item carry location data that places it away from the group?
            boolean locatedElsewhere = group.hasLocationPlaceNames() && mediaItem.getLocationName() != null
                    || group.hasGeoLocation() && mediaItem.hasLocation() && !(distanceTo(group, mediaItem) <= 22.5);

            if (!locatedElsewhere) {
                canJoinAt = true;
            } else {
                MediaItem itemToConsider = null;

                // If the next item matches
                if (nextGroupItem != null && matchesLocation(group, nextGroupItem)) {
                    itemToConsider = nextGroupItem;
                }
                // Else if the item after that matches
                else if (secondNextGroupItem != null && matchesLocation(group, secondNextGroupItem)) {
                    itemToConsider = secondNextGroupItem;
                }

                if (itemToConsider != null) {
                    // 3600000 ms is one hour. The speed is measured to the current item, not to
                    // the matching item that follows it.
                    if (timeGap(group, itemToConsider) <= (3600000)
                            || speedBetween(group, mediaItem) > 900) {
                        // Include the item in the group without adding it to the group's locations
                        canJoinAt = true;
                        locationMatch[0] = true;
                    }
                }
            }
        }

        return canJoinAt;
    }

    static private double speedBetween(MediaItemGroup group, MediaItem item) {
        // The gap is in hours. Example: 45 km in 3 minutes (0.05 h) is 900 km/h, which does not
        // pass the strict > 900 test. With a zero gap the result is Infinity, which passes, or NaN
        // if the distance is also 0, which fails.
        double gap_KM_PER_HR = timeGap(group, item) / (1000 * 3600d);
        double characteristic_Distance_KM = distanceTo(group, item);
        double avgSpeed = characteristic_Distance_KM / gap_KM_PER_HR;
        return avgSpeed;
    }

    static private long timeGap(MediaItemGroup group, MediaItem item) {
        // Requires the group's last item and both capture dates to be non-null.
        return java.lang.Math.abs(group.getLastItem().getReleaseDate().getTime() - item.getReleaseDate().getTime());
    }

    static private double distanceTo(MediaItemGroup group, MediaItem item) {
        return group.getLocations().distanceFromCenter(item.getLocation());
    }
}
