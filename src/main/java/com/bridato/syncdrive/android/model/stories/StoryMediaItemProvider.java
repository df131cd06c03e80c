/*
 * Feeds vault photos and videos to the story SDK by walking a cursor from VaultCursorBuilder and
 * turning each row into a MediaItem. The cursor field is shared state: moveToFirst must run before
 * moveToNext or getMediaItem. Each call to moveToFirst closes the previous cursor and replaces it.
 */
package com.bridato.syncdrive.android.model.stories;

import android.database.Cursor;

import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaItemProvider;

import javax.inject.Inject;

public class StoryMediaItemProvider implements MediaItemProvider {

    Cursor cursor;
    private final VaultCursorBuilder vaultCursorBuilder;
    private final MediaItemBuilder mediaItemBuilder;

    @Inject
    public StoryMediaItemProvider(VaultCursorBuilder vaultCursorBuilder,
            MediaItemBuilder mediaItemBuilder) {
        this.vaultCursorBuilder = vaultCursorBuilder;
        this.mediaItemBuilder = mediaItemBuilder;

    }

    @Override
    public boolean moveToFirst() {
        boolean isFirst = false;
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = vaultCursorBuilder.queryFileColumns(MediaItemBuilder.mediaColumns);
        if (cursor != null && cursor.moveToFirst()) {
            isFirst = true;

        } else if (cursor != null) {
            cursor.close();
        }
        return isFirst;
    }

    @Override
    public boolean moveToNext() {
        // The cursor closes itself once exhausted, so a new pass needs moveToFirst.
        boolean hasNext = !cursor.isClosed() && cursor.moveToNext();
        if (!hasNext) {
            cursor.close();
        }
        return hasNext;
    }

    @Override
    public MediaItem getMediaItem() {
        // No URIs are built. Rows that have a said value, lack imageInfo, have a negative date or
        // exceed the size limit come back as null.
        return mediaItemBuilder.buildMediaItem(cursor, true, false);
    }

}
