package com.altarel.IMP.realtimes.analysis;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.List;

/**
 * The SceneAnalyzer interface is implemented by scene analysis algorithms.
 */

public interface SceneAnalyzer {
    
    /**
     * Implementations shown here return a list rather than null.
     */
    public List<SceneEvent> analyze(MediaItem item);
    
}
