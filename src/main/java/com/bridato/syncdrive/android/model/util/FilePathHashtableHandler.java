/*
 * Records local file paths of DescriptionItems as their String hashCode in one of five sets
 * indexed by type 0 to 4. Adds go into one chosen set, while lookups and removals recurse upward
 * from set 0, so a path counts as present if any set holds it. Each set has its own lock, and the
 * recursive helpers hold every lock from set 0 up to the current one, acquired in ascending order.
 * Different paths with equal hashCodes count as the same entry.
 */
package com.bridato.syncdrive.android.model.util;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

import java.util.HashSet;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FilePathHashtableHandler {

    private HashSet<Integer>[] buckets;

    @Inject
    public FilePathHashtableHandler() {
        buckets = new HashSet[5];
        for (int i = 0; i < buckets.length; i++) {
            buckets[i] = new HashSet<Integer>();
        }
    }

    /**
     * Returns 1 if the hash was new to that set and -1 if it was already there. The type must be 0
     * to 4, or indexing throws.
     */
    public final long addToBucket(DescriptionItem item, int type) {
        synchronized (buckets[type]) {
            return buckets[type].add(item.getLocalFilePath().hashCode()) ? 1 : -1;
        }
    }

    public final boolean containsItem(DescriptionItem item) {
        final String fullPath = item.getLocalFilePath();
        // A null path is reported as absent instead of being hashed.
        if (fullPath != null) {
            int itemHash = fullPath.hashCode();
            return containsHash(itemHash, 0);
        } else {
            return false;
        }
    }

    private boolean containsHash(int hash, int type) {
        boolean result = false;
        if (type <= 4) {
            synchronized (buckets[type]) {
                // The || short-circuits, so the search stops at the first set holding the hash. At
                // type 5 the recursion returns false.
                if (buckets[type].contains(hash) || containsHash(hash, type + 1)) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    public final int addAllToBucket(List<DescriptionItem> items, int type) {
        synchronized (buckets[type]) {
            int added = 0;
            for (DescriptionItem item : items) {
                if (buckets[type].add(item.getLocalFilePath().hashCode())) {
                    added++;
                }
            }
            return added;
        }
    }

    public final boolean removeItem(DescriptionItem item) {
        int itemHash = item.getLocalFilePath().hashCode();
        return removeHash(itemHash, 0);
    }

    private boolean removeHash(int hash, int type) {
        boolean result;
        if (type <= 4) {
            synchronized (buckets[type]) {
                // Only the lowest-numbered set holding the hash loses it. For example, a hash in
                // sets 1 and 3 is removed from set 1 and stays in set 3.
                if (buckets[type].remove(hash) || removeHash(hash, type + 1)) {
                    result = true;
                } else {
                    result = false;
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Returns the number of items that were successfully removed from the buckets
     * @param items - items to remove
     */
    public final int removeAll(List<DescriptionItem> items) {
        int removed = 0;
        for (DescriptionItem each : items) {
            // The count includes each item whose hash was removed from some set.
            if (removeHash(each.getLocalFilePath().hashCode(), 0)) {
                removed++;
            }
        }
        return removed;
    }

    public final int bucketSize(int e) {
        synchronized (buckets[e]) {
            return buckets[e].size();
        }
    }

    public final void clear() {
        clearFrom(0);
    }

    private void clearFrom(int type) {
        if (type <= 4) {
            synchronized (buckets[type]) {
                buckets[type].clear();
                clearFrom(type + 1);
            }
        }
    }
}
