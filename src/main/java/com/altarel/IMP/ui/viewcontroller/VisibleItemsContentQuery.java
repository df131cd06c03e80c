/*
 * Filters media query results down to MediaItem entries that are meant to be visible, judged by
 * one bit of their local file origin.
 */
package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.List;

public class VisibleItemsContentQuery extends MediaContentQuery
{
    /*================================ MediaContentQuery overrides ==============================*/
    @Override
    protected List<MediaEntity> filterResults(List<MediaEntity> mediaEntities,
                                              MediaContentQueryDescriptor queryDescriptor)
    {
        // Entities that are not MediaItems are dropped as well. Among MediaItems, only those whose
        // local file origin has the 0x100 bit clear are kept, in their original order.
        List<MediaEntity> filteredEntities = new ArrayList<MediaEntity>();

        // Keep only media items whose local file origin lacks the 0x100 flag.
        for (MediaEntity mediaEntity : mediaEntities)
        {
            if (mediaEntity instanceof MediaItem)
            {
                MediaItem mediaItem = (MediaItem) mediaEntity;

                if ((mediaItem.getLocalFileOrigin() & 0x100) == 0)
                {
                    filteredEntities.add(mediaEntity);
                }
            }
        }

        return filteredEntities;
    }
}
