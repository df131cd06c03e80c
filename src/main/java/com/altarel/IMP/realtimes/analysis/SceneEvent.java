package com.altarel.IMP.realtimes.analysis;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * end holds a clip length in ms, not an end time; both analyzers pass a duration there.
 */
public class SceneEvent {
    
    private MediaItem item;
    private long start, end, time;
    private double score;
    
    /**
     * startTime is kept as time, the media date of the scene in ms.
     */
    public SceneEvent(MediaItem item, long start, long end, double score, long startTime) {
        this.item = item;
        this.start = start;
        this.end = end;
        this.score = score;
        this.time = startTime;
    }
    
    /**
     * Returns a media item that this scene is applied to.
     */
    public MediaItem getMediaItem() {
        return item;
    }
    
    /**
     * Returns a start time of the current scene. This is relative to begin playback. Given in ms.
     */
    public long getStart() {
        return start;
    }
    
    /**
     * Returns a clip length of the current scene. Given in ms.
     */
    public long getEnd() {
        return end;
    }
    
    /**
     * Returns the score of the current scene.
     */
    public double getScore() {
        return score;
    }
    
    /**
     * Returns a scene media date.
     */
    public long getTime() {
        return time;
    }
    
}
