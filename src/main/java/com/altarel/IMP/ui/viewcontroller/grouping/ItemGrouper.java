package com.altarel.IMP.ui.viewcontroller.grouping;

import com.altarel.IMP.medialibrary.ElementalEventItemGroup;
import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Groups a list of items into discrete groups
 */
public class ItemGrouper {

    /**
     * Items are grouped in list order, and a group only ever grows by the item that comes right
     * after its current run. Sort the list before calling if groups should follow capture time.
     */
    public static List<ElementalEventItemGroup> groupItems(List<MediaItem> items) {

        List<ElementalEventItemGroup> itemGroups = new ArrayList<ElementalEventItemGroup>();
        // Null or empty input gives an empty list. Any other input gives at least one group,
        // because the last group is always added after the loop.
        if (items == null || items.size() == 0) {
            return itemGroups;
        }

        ElementalEventItemGroup currentGroup = null;
        boolean locationMatch[] = new boolean[1];
        for (int item = 0; item < items.size(); item++) {
            MediaItem mediaItem = items.get(item);

            // This must be reset for every item. canJoinAt only ever sets it to true, so a value
            // left over from the previous item would wrongly keep this item out of the group's
            // locations.
            locationMatch[0] = false;

            if (currentGroup == null) {
                // Is this a fresh group?  create it?
                currentGroup = new ElementalEventItemGroup(mediaItem);
            } else if (canExtendGroup(currentGroup, items, item, locationMatch)) {
                // Does this item "fit" into the existing group (contextually)

                // Extend the group
                currentGroup.addMediaItem(mediaItem);

                // Only add the item to the group's locations when it was not joined by chaining over neighbouring items
                if (!locationMatch[0]) {
                    currentGroup.addItemToLocation(mediaItem);
                }
            } else {
                // New group

                // Archive the currentGroup
                itemGroups.add(currentGroup);

                // Create a new group
                currentGroup = new ElementalEventItemGroup(mediaItem);
            }
        }

        // Archive the last "currentGroup" as it was built up
        itemGroups.add(currentGroup);

        return itemGroups;
    }

    /**
     * An item joins only when LocationMatcher accepts it and it shares a calendar day with the
     * group's last item.
     */
    private static boolean canExtendGroup(ElementalEventItemGroup group, List<MediaItem> items, int item, boolean[] locationMatch) {
        if (group == null) {
            return false;
        }

        MediaItem mediaItem = items.get(item);

        // Date of the group's last item, if any
        Date minimumTime = null;
        // If the group has no last item, minimumTime stays null. isSameDay then returns true only
        // when the item's capture date is also null.
        if (group.getLastItem() != null) {
            minimumTime = group.getLastItem().getReleaseDate();
        }

        // Determine if we should join the current Group: the location must match and the item must be on the same day
        boolean canExtend = LocationMatcher.canJoinAt(group, items, item, locationMatch);
        canExtend = canExtend && GroupTitles.isSameDay(mediaItem.getReleaseDate(), minimumTime);
        return canExtend;
    }
}
