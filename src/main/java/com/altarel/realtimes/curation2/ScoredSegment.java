package com.altarel.realtimes.curation2;

import com.altarel.realtimes.MediaItem;

/**
 * A part of a media item with its score: start offset and duration within the item in
 * milliseconds, and the absolute time (ms since the epoch) at which it starts.
 */
public class ScoredSegment {

    private final MediaItem media;
    private final long start;
    private final long duration;
    private final double score;
    private final long absoluteStart;

    public ScoredSegment(MediaItem media, long start, long duration, double score, long absoluteStart) {
        this.media = media;
        this.start = start;
        this.duration = duration;
        this.score = score;
        this.absoluteStart = absoluteStart;
    }

    public MediaItem getMedia() {
        return media;
    }

    public long getStart() {
        return start;
    }

    public long getDuration() {
        return duration;
    }

    public double getScore() {
        return score;
    }

    public long getAbsoluteStart() {
        return absoluteStart;
    }
}
