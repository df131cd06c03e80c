/*
 * Defines a media item group marked as an album. Each constructor funnels into the three-argument
 * one, which hands items and fields to MediaItemGroup and then sets group type 2. The group's ID
 * is built from the persistent ID already stored on the entity.
 */
package com.altarel.IMP.medialibrary;

import java.util.ArrayList;
import java.util.Map;

/**
 * Container class representing an arbitrary collection of {@link MediaItem} objects.
 */
public class AlbumGroup extends MediaItemGroup {


    public AlbumGroup(final ArrayList<MediaItem> filteredMediaItems, final Map<MediaProperty, Object> fields) {
        // Treats the supplied field map as already initialized.
        this(filteredMediaItems, fields, true);
    }

    public AlbumGroup(final ArrayList<MediaItem> filteredMediaItems, final Map<MediaProperty, Object> fields, boolean initialized) {
        super(filteredMediaItems, fields, initialized);
        setGroupType(2);
    }

    public AlbumGroup() {
        this(null, null, true);
    }

    public AlbumGroup(final Map<MediaProperty, Object> fields, boolean initialized) {
        this(null, fields, initialized);
    }

    @Override
    public final boolean isAlbumGroup() {
        return true;
    }

    /**
     * @see MediaItemGroup#generateGroupPid(Object...)
     */
    @Override
    public String generateGroupPid(final Object... params) {
        final StringBuilder builder = new StringBuilder();
        builder.append("rltms://album/?pid=");
        // The params argument is ignored, and a null persistent ID is appended by StringBuilder as
        // the text null.
        builder.append(getPersistentID());

        return builder.toString();
    }

}
