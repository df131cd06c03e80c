/*
 * Returns exactly one scene per item, covering its opening, starting at 0 with a full score of
 * 1.0.
 */
package com.altarel.IMP.realtimes.analysis;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.List;

public class PrefixSceneAnalyzer implements SceneAnalyzer {
    
    // The length of the prefix to extract in milliseconds.
    private long durationInMs;
    
    public PrefixSceneAnalyzer(long durationInMs) {
        this.durationInMs = durationInMs;
    }
    
    @Override
    public List<SceneEvent> analyze(MediaItem item) {
        List<SceneEvent> events = new ArrayList<SceneEvent> ();
        
        long itemDurationInMs = (long) (item.getPlaybackDuration() * 1000.0);
        // The clip length is the shorter of the item and the configured prefix: with 5000 ms
        // configured, a 12.5 s item yields 5000 and a 3.2 s item yields 3200.
        long theDurationInMs = Math.min(itemDurationInMs, durationInMs);
        long theDate = item.getReleaseDate().getTime();
        
        events.add(new SceneEvent(item, 0, theDurationInMs, 1.0, theDate));
        
        return events;
    }
    
}
