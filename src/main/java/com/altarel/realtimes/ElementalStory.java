/*
 * A story built from one media item whose items are handed out one at a time, highest curation
 * score first. Each added item goes into both the story's own list and a priority queue.
 * selectNextItem takes the queue's best item and moves it to the selected list. Items in the queue
 * need non-null curation info once the queue must compare them.
 */
package com.altarel.realtimes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * A story started from a single media item; its items are handed out in order
 * of descending curation score.
 */
public class ElementalStory extends Story {

    /**
     * Orders by descending score; an item with a higher score comes out of the queue first. Equal
     * scores are never reported as equal, so their order among themselves is not fixed.
     */
    private PriorityQueue<MediaItem> mNonSelectedItems = new PriorityQueue<MediaItem>(10, new Comparator<MediaItem>() {

        @Override
        public int compare(MediaItem mi1, MediaItem mi2) {
            if (mi2.getCurationInfo().getScore() < mi1.getCurationInfo().getScore())  {
                return -1;
            } else {
                return 1;
            }
        }
    });

    private List<MediaItem> mSelectedItems;

    public ElementalStory(MediaItem mediaItem) {
        super(StoryType.AWAY_EVENT, new ArrayList<MediaItem>(Collections.singletonList(mediaItem)), "");
        mNonSelectedItems.add(mediaItem);
        mSelectedItems = new ArrayList<MediaItem>();
    }

    @Override
    protected void addMediaItem(MediaItem mediaItem) {
        // The item is kept both in the story's list and in the queue, so getItemCount counts it
        // even after it is selected.
        super.addMediaItem(mediaItem);
        mNonSelectedItems.add(mediaItem);
    }

    public MediaItem selectNextItem() {
        // Taking from an empty queue yields null, and that null is recorded as selected and
        // returned.
        MediaItem top = mNonSelectedItems.poll();
        mSelectedItems.add(top);
        return top;
    }

    public List<MediaItem> getNonSelectedItems() {
        // The copy follows the queue's internal order, which is not sorted by score.
        return new ArrayList<MediaItem>(mNonSelectedItems);
    }

    public int getSelectedCount() {
        return mSelectedItems.size();
    }

    public int getNonSelectedCount() {
        return mNonSelectedItems.size();
    }

    public int getItemCount() {
        return getMediaItemsInternal().size();
    }
    
}
