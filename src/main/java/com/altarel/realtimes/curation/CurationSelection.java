/*
 * Declares the result that curators return: three item lists, of which only the main list is
 * exposed, through iterator().
 */
package com.altarel.realtimes.curation;

import com.altarel.realtimes.MediaItem;

import java.util.Iterator;
import java.util.List;

public interface CurationSelection {

    static class Result2 {
        private List<MediaItem> items;
        private List<MediaItem> highlights;
        private List<MediaItem> duplicates;

        public Result2(List<MediaItem> items,
                       List<MediaItem> highlights,
                       List<MediaItem> duplicates) {

            this.items = items;
            this.highlights = highlights;
            this.duplicates = duplicates;
        }

        /**
         * Iterates the list passed as items; highlights and duplicates have no accessor here.
         */
        public Iterator<MediaItem> iterator() {
            return items.iterator();
        }
    }
}
