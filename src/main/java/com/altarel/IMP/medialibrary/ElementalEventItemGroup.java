package com.altarel.IMP.medialibrary;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * ElementalEventItemGroup class is a wrapper extension of the MediaItemGroup class;
 * it is basically an unordered group, but it is ordered internally, and extracted/accessed
 * as a queue ordered by vivacity values
 *
 * @see MediaItemGroup
 */
public class ElementalEventItemGroup extends MediaItemGroup {

    /**
     * The queue holds items not yet polled, and polledItems holds polled items in poll order.
     * mMediaItems keeps every item ever added.
     */
    private PriorityQueue<MediaItem> queue;
    private List<MediaItem> polledItems;

    /**
     * Constructor;
     *
     * @param mediaItem
     *   media item object
     */
    public ElementalEventItemGroup(final MediaItem mediaItem) {
        super();

        // Replaces the item list with one holding only the given item. From here on, every add
        // goes to both the list and the queue.
        mMediaItems = new ArrayList<MediaItem>();
        mMediaItems.add(mediaItem);

        queue = new PriorityQueue<MediaItem>(10, new Comparator() {
            @Override
            public int compare(Object objLeft, Object objRight) {
                return compareItems((MediaItem) objLeft, (MediaItem) objRight);
            }

            public int compareItems(MediaItem item1, MediaItem item2) {
                // Higher vivacity comes out first. Equal vivacity never compares as 0, so ties
                // come out in no fixed order.
                return item2.getVivacity() < item1.getVivacity() ? -1 : 1;
            }
        });

        queue.add(mediaItem);
        polledItems = new ArrayList<MediaItem>();
    }

    /**
     * Adds a Media item to the internal queue and list of items
     *
     * @param mediaItem MediaItem object
     */
    @Override
    public void addMediaItem(final MediaItem mediaItem) {
        mMediaItems.add(mediaItem);
        queue.add(mediaItem);
    }

    /**
     * Polls the next item from the internal queue based in vivacity
     *
     * @return MediaItem object that was polled from the queue
     */
    public MediaItem pollNext() {
        // Polling an empty queue returns null, and that null is still recorded, so getPolledCount
        // grows.
        MediaItem item = queue.poll();
        polledItems.add(item);
        return item;
    }

    /**
     * Returns the queue items in a List
     *
     * @return List<MediaItem>
     */
    public List<MediaItem> getQueuedItems() {
        // The copy follows the heap's internal order, not vivacity order, because PriorityQueue
        // iteration order is unspecified.
        return new ArrayList<MediaItem>(queue);
    }

    /**
     * Returns the number of polled items in the internal list
     *
     * @return list size
     */
    public int getPolledCount() {
        return polledItems.size();
    }

    /**
     * Returns the number of items waiting to be polled
     *
     * @return queue size
     */
    public int getQueuedCount() {
        return queue.size();
    }

    /**
     * Returns the number of items in the MediaItems list
     *
     * @return MediaItems size
     */
    public int getItemCount() {
        // Counts polled and queued items together. Polling never shrinks this number.
        return mMediaItems.size();
    }
}
