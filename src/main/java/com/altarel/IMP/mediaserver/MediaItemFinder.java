/*
 * Looks up a single media library item by its persistent id, restricted to items whose device id
 * belongs to the devices the device manager returns for a fixed flag mask. The query runs
 * synchronously on the media library, and the first match, if any, is returned.
 */
package com.altarel.IMP.mediaserver;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaItemFinder {

    public static MediaItemFinder instance = null;

    /**
     * Lazily creates the shared finder on first call.
     */
    public static MediaItemFinder getInstance() {
        if (instance == null) {
            instance = new MediaItemFinder();
        }
        return instance;
    }

    public MediaItem findItemByPersistentId(String persistentId) {
        MediaQuery query = new MediaQuery(0);
        MediaPropertyPredicate p1 = new MediaPropertyPredicate(persistentId, MediaItem.PROPERTY_PERSISTENT_ID, 0);
        MediaPropertyPredicate p2 = new MediaPropertyPredicate(getDeviceIds(), MediaItem.PROPERTY_DEVICE_ID, 5);
        query.addPredicate(p1);
        query.addPredicate(p2);

        List<MediaItem> result = MediaLibrary.getInstance().executeBlockingQuery(query);

        // Gives null for both a null and an empty result list; with several matches only the first
        // is used.
        return (result == null || result.size() <= 0) ? null : result.get(0);
    }

    private Set<String> getDeviceIds() {
        List<Device> devices = DeviceManager.getInstance().getDevicesWithFlags(32771);
        Set<String> result = new HashSet<>();
        for (Device d : devices) {
            result.add(d.getIdentifier());
        }
        return result;
    }
}
