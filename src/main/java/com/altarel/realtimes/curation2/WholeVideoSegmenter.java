package com.altarel.realtimes.curation2;

import com.altarel.realtimes.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Segmentation algorithm for videos which do not produce scene transitions. Produces
 * a single segment representing the entire video.
 */
public class WholeVideoSegmenter implements Segmenter {

    //--- fields ---------------------------------------------------------------

    private long clipDurationMs;

    //--- constructors ---------------------------------------------------------

    public WholeVideoSegmenter(long clipDurationMs) {
        this.clipDurationMs = clipDurationMs;
    }

    //--- Segmenter methods ----------------------------------------------------

    @Override
    public List<ScoredSegment> segment(MediaItem media) {
        List<ScoredSegment> result = new ArrayList<ScoredSegment>();
        long totalDuration = media.getDuration();
        // The creation date sets the segment's absolute start.
        long mediaStart = media.getCreationDate().getTime();

        // One segment runs from offset 0, cut to clipDurationMs, with full score 1.0. A 90000 ms
        // video with 15000 ms clips gives 0 to 15000.
        long segmentLen = Math.min(totalDuration, clipDurationMs);
        ScoredSegment segment = new ScoredSegment(media, 0L, segmentLen, 1.0, mediaStart);
        result.add(segment);
        return result;
    }
}
