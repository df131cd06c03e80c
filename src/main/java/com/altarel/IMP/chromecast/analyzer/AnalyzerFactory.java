/*
 * Chooses an Analyzer by the item's runtime type: VirtualMediaItem instances get
 * VirtualItemAnalyzer, and every other item gets MediaItemAnalyzer.
 */
package com.altarel.IMP.chromecast.analyzer;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.VirtualMediaItem;

public class AnalyzerFactory
{
    public static Analyzer create(MediaItem item) {
        if (item instanceof VirtualMediaItem) {
            return new VirtualItemAnalyzer((VirtualMediaItem) item);
        }
        return new MediaItemAnalyzer(item);
    }
}
