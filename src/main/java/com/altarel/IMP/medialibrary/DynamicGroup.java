package com.altarel.IMP.medialibrary;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * {@link MediaItemGroup} subclass for dynamically-generated groups
 * of {@link VirtualMediaItem} objects.
 */
public class DynamicGroup extends MediaItemGroup {

    /**
     * @see MediaEntity#isDynamicGroup()
     */
    @Override
    public boolean isDynamicGroup() {
        return true;
    }

    /**
     * Provides default implementation of {@link MediaItemGroup} method that gets the
     * URL objects for the group's first items.
     * <p>
     * Uses the first {@code N} media items in this group to build the
     * artwork URL list; items without an artwork URL are skipped.
     *
     * @param  N  maximum number of elements to consider
     *
     * @return
     *   list of artwork URLs for the group's first {@code N} media items
     */
    @Override
    protected List<URL> getPrimitiveArtworkURLs(final int N) {
      final List<MediaItem> items = getItems();
      final List<URL> urls = new ArrayList<URL>(N);
      int count = 0;

        for (final MediaItem item : items) {
            final URL url = item.getArtworkUrl();

            if (url != null) {
                urls.add(url);
            }

            // count goes up for every item, including items without artwork, so N limits the items
            // inspected rather than the URLs returned. For example, N = 3 with one item lacking
            // artwork gives at most 2 URLs. With N = 0, count never equals N, so every item is
            // inspected.
            if (++count == N) {
                break;
            }
        }

        return urls;
    }

    /**
     * @see MediaItemGroup#getLocationName()
     *  <p>
     *  we can have an event spanning over multiple locations so if entire event has no location
     *  name, retun the location name for the first item that has something
     */
    @Override
    public String getLocationName() {
        String location = super.getLocationName();

        // Subgroups are consulted only when this group's own name is null or empty. The first
        // subgroup with a non-empty name wins.
        if (location == null || location.length() == 0) {
            final List<MediaItemGroup> groups = getGroups();

            if (groups != null) {
                for (final MediaItemGroup subgroup : groups) {
                    location = subgroup.getLocationName();

                    if (location != null && location.length() > 0) {
                        break;
                    }
                }
            }
        }

        // Never returns null. If no subgroup has a name, the result is "".
        return location != null ? location : "";
    }

    /**
     * Generates the persistent ID for this group.
     *
     * @param  params
     *   variable-length list of mandatory parameters necessary for
     *   creating the ID
     *
     * @return
     *   new persistent ID
     */
    @Override
    public String generateGroupPid(final Object... params) {
      long totalSize = 0;

        for (final MediaItem item : getItems()) {
          final long itemSize = item.getFileSize();

            if (itemSize != 0) {
                totalSize += itemSize;
            }
        }

        // The PID depends only on the group start date and the summed file sizes, and the params
        // are ignored. Items of 100 and 250 bytes give size=350, and two groups with the same
        // start date and total size get the same PID.
        return "dyngrp://real/?date=" +
            getGroupStartDateNumber(this) + "&size=" + totalSize;
    }

    /**
     * Returns default value for device identifier property
     *
     * @return
     *   identifier of the first device with flag 1
     */
    @Override
    public String getDeviceID() {
        // Ignores any stored device ID property and always reports the first device matching flag
        // 1.
        return DeviceManager.getInstance().getFirstDeviceWithFlags(1).getIdentifier();
    }

}
