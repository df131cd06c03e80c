/*
 * Combines the codes of the items returned by loadOrientationFromFile. The first child scoring 0
 * makes the result 0 and stops the loop; otherwise the result is 2 if any child scored 2, else 1,
 * and 1 is also the result for an empty list.
 */
package com.altarel.IMP.chromecast.analyzer;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.VirtualMediaItem;

public class VirtualItemAnalyzer implements Analyzer
{
    private VirtualMediaItem virtualItem;

    public VirtualItemAnalyzer(VirtualMediaItem item) {
        this.virtualItem = item;
    }

    @Override
    public int analyze()
    {
    	int mediaItemAnalyzerResult = 1;
    	
        for (MediaItem item : virtualItem.loadOrientationFromFile()) {

            // Children go through the factory, so a virtual child is analysed recursively.
            int overallResult = AnalyzerFactory.create(item).analyze();
            if (overallResult == 0) {
                mediaItemAnalyzerResult = 0;
                break;
            }

            if (overallResult == 2) {
            	mediaItemAnalyzerResult = 2;
            }
        }
        return mediaItemAnalyzerResult;
    }
}
