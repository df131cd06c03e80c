/*
 * Keeps an in-memory table of group description items, keyed by strings that buildKey forms from
 * group type, collection name and group UID. addItem keeps an existing entry unless the new item
 * was created later, or unless the existing entry came from cache and the new one did not. When it
 * stores an item, it also drops every other key that starts with the part of the new key before
 * its first underscore. resolveCachedItem uses buildKey and the same table to swap a cache-loaded
 * item for the managed one. Each Hashtable call is synchronized, and addItem also holds the
 * table's lock so its check, put and sweep run as one step.
 */
package com.bridato.syncdrive.android.model.gui.description;

import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;
import com.minonia.android.util.Log;

import java.util.Hashtable;
import java.util.Iterator;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GroupDescriptionItemManager {

    private final Log log;
    private final Hashtable<String, GroupDescriptionItem> items = new Hashtable<>();

    @Inject
    public GroupDescriptionItemManager(Log log) {
        this.log = log;
    }

    /**
     * A null key is ignored. descriptionItem must not be null, because Hashtable rejects null
     * values. For example, a cached item created at 100 is replaced by one created at 200. If both
     * have the same timestamp and neither came from cache, the cached item stays and an error is
     * logged.
     */
    public final void addItem(String keyValue, GroupDescriptionItem descriptionItem) {
        if (null != keyValue) {
            synchronized (items) {
                final GroupDescriptionItem cachedItem = items.get(keyValue);
                if ((cachedItem == null)
                        || (cachedItem.getItemCreatedTimeStamp() < descriptionItem.getItemCreatedTimeStamp())
                        || ((cachedItem.isLoadedFromCache()) && (!descriptionItem.isLoadedFromCache()))) {
                    items.put(keyValue, descriptionItem);
                    // For the key "ALBUM_photos_42" the pattern is "ALBUM", so "ALBUM_photos_7" is
                    // removed and the new key is left as the only one with that prefix. A key with
                    // no underscore triggers no sweep.
                    final int idx = keyValue.indexOf('_');
                    if (-1 != idx) {
                        final String pattern = keyValue.substring(0, idx);
                        // Entries are removed through the iterator, not through the table, so the
                        // walk over keySet does not throw ConcurrentModificationException.
                        final Iterator<String> iterator = items.keySet().iterator();
                        while (iterator.hasNext()) {
                            String item = iterator.next();
                            if ((item.startsWith(pattern)) && (!item.equals(keyValue))) {
                                iterator.remove();
                                log.verboseFormat("GroupDescriptionItemManager", "removed, keyValue: %s, key: %s",
                                        item, keyValue);
                            }
                        }
                    }
                } else {
                    log.error("GroupDescriptionItemManager", "try to replace new object/...");
                }
            }
            // This log runs after the lock is released, so the size may already include later
            // changes from other threads.
            log.verboseFormat("GroupDescriptionItemManager", "add, mGroupDescriptionItems.size: %d",
                    items.size());
        }
    }

    public final GroupDescriptionItem getItem(String keyValue) {
        return items.get(keyValue);
    }

    public final void clear() {
        items.clear();
    }

    public final boolean containsItem(String keyValue) {
        return items.containsKey(keyValue);
    }

    /**
     * Returns null for a null item or an empty group type. Otherwise it joins the three parts with
     * underscores: type "ALBUM", collection "photos" and UID 42 give "ALBUM_photos_42". The group
     * type must not be null.
     */
    public static String buildKey(GroupDescriptionItem containerItem) {
        String keyValue = null;
        if (containerItem != null) {
            final String keyOfGroupType = containerItem.getKeyOfGroupDescriptionItemType();
            if (!keyOfGroupType.isEmpty()) {
                keyValue = keyOfGroupType + "_"
                        + containerItem.getCollectionName() + "_"
                        + containerItem.getGroupUID();
            }
        }
        return keyValue;
    }

    /**
     * Replaces an item loaded from cache with the managed item stored under the same key, if any.
     */
    public final GroupDescriptionItem resolveCachedItem(GroupDescriptionItem containerItem) {
        // Only items flagged as loaded from cache are looked up. Any other item, and any cache
        // item whose key is null or absent, is returned unchanged.
        if ((null != containerItem) && (containerItem.isLoadedFromCache())) {
            log.error("GroupDescriptionItemManager", "containerItem is from cache might out-of-sync");
            final String key = GroupDescriptionItemManager.buildKey(containerItem);
            if (key != null && containsItem(key)) {
                final GroupDescriptionItem managedItem = getItem(key);
                log.verboseFormat("GroupDescriptionItemManager",
                        "after update: containerItem.fromCache: %b", containerItem.isLoadedFromCache());
                containerItem = managedItem;
            }
        }
        return containerItem;
    }
}
