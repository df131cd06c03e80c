package com.altarel.IMP.medialibrary;

import java.util.ArrayList;
import java.util.Map;

/**
 * Container class representing a collection of {@link MediaItem}
 * objects that take place close to each other in time and space.
 */
public class EventGroup extends MediaItemGroup {


    public EventGroup(final ArrayList<MediaItem> filteredMediaItems, final Map<MediaProperty, Object> fields, boolean initialized) {
        super(filteredMediaItems, fields, initialized);
        // Group type 4 is set after the superclass constructor, so every constructor path ends
        // with it; AlbumGroup uses 2.
        setGroupType(4);
    }

    public EventGroup() {
        // Starts with no items, no fields and an initialized field map.
        this(null, null, true);
    }

    public EventGroup(final Map<MediaProperty, Object> fields, boolean initialized) {
        this(null, fields, initialized);
    }

    @Override
    public final boolean isEventGroup() {
        return true;
    }
}
