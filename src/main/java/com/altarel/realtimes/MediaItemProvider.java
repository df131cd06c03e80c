package com.altarel.realtimes;

/**
 * A cursor over the host's media items, from which a {@link StoryBuilder} reads the items to make
 * stories of. It is walked from {@link #moveToFirst()} while {@link #moveToNext()} returns true.
 */
public interface MediaItemProvider {

    /**
     * Moves to the first item.
     *
     * @return false when there is no item
     */
    boolean moveToFirst();

    /**
     * Moves to the next item.
     *
     * @return false when there is no further item
     */
    boolean moveToNext();

    /**
     * @return the item the cursor is on
     */
    MediaItem getMediaItem();
}
