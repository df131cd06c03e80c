/*
 * Contract for splitting one media item into scored segments.
 */
package com.altarel.realtimes.curation2;

import com.altarel.realtimes.MediaItem;

import java.util.List;

public interface Segmenter {

    List<ScoredSegment> segment(MediaItem media);
}
