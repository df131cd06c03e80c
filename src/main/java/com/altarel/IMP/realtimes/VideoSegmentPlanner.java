/*
 * Plans video segments from media items. Each item with an asset URL is analyzed into scored scene
 * events, cached by persistent ID. selectSegments then picks events under a duration budget,
 * orders them by time, drops close repeats from the same item and turns the rest into
 * VideoSegments. Progress runs in two weighted phases, analysis for 60% and pruning for 40%, and
 * is throttled before it reaches the listener.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.realtimes.analysis.EventCache;
import com.altarel.IMP.realtimes.analysis.Mp4SceneAnalyzer;
import com.altarel.IMP.realtimes.analysis.PrefixSceneAnalyzer;
import com.altarel.IMP.realtimes.analysis.SceneAnalyzer;
import com.altarel.IMP.realtimes.analysis.SceneEvent;
import com.altarel.util.TagLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Generates video segments
 */
public class VideoSegmentPlanner {

    private static final double[] WEIGHTS = { 0.6D, 0.4D };
    private static final Comparator<SceneEvent> BY_SCORE_DESC = new Comparator<SceneEvent>() {
        public int compare(SceneEvent lhs, SceneEvent rhs) {
            return Double.compare(rhs.getScore(), lhs.getScore());
        }
    };
    /**
     * Orders by getTime(), the value the pruning loop treats as an event's position.
     */
    private static final Comparator<SceneEvent> BY_START_TIME = new Comparator<SceneEvent>() {
        public int compare(SceneEvent lhs, SceneEvent rhs) {
            long l = lhs.getTime(), r = rhs.getTime();
            return l < r ? -1 : l > r ? 1 : 0;
        }
    };

    private long                maxDuration;
    private long                minDuration;
    private long                budgetDuration;
    private long                spanDuration;
    private VideoProgressListener listener;
    private SceneAnalyzer videoSelector;
    private SceneAnalyzer photoSelector;
    private EventCache segmentCache;
    /**
     * Starts far below 0 so the first report is always forwarded.
     */
    private float                 lastProgress = -10.0f;

    public VideoSegmentPlanner(long maxDuration, long minDuration, long budgetDuration, EventCache segmentCache, VideoProgressListener listener) {
        this.maxDuration = maxDuration;
        this.minDuration = minDuration;
        this.budgetDuration = budgetDuration;
        this.spanDuration = Math.max(2 * minDuration + 1800, maxDuration);
        this.listener = listener;
        this.videoSelector = new Mp4SceneAnalyzer(minDuration, maxDuration);
        this.photoSelector = new PrefixSceneAnalyzer(maxDuration);
        this.segmentCache = segmentCache;
    }

    /*
        Plan might contain multiple segments from the same video
     */
    public List<VideoSegment> buildSegments(List<MediaItem> items) {
        List<List<SceneEvent>> collections = new ArrayList<>();
        int index, total = items.size();

        reportProgress(0, total, 0);
        for (index = 0; index < total; index++) {
            MediaItem item = items.get(index);

            // Only items with an asset URL can be analyzed
            if (item.getAssetUrl() != null) {
                List<SceneEvent> segments = collectCandidates(item);

                // Items whose analysis yields no events are left out of selection.
                if (segments.size() > 0) {
                    collections.add(segments);
                }
            } else {
                TagLogger.debug("RP-RealTimes", "?? no asset URL for: " + item);
            }
            reportProgress(index + 1, total, 0);
        }
        return selectSegments(collections);
    }

    private List<SceneEvent> collectCandidates(MediaItem item) {
        // Fetch cached
        String cacheKey = item.getGlobalPersistentID();
        // On a miss, the analyzer for local or non-local items runs and its result is stored, so a
        // later build for the same item skips analysis.
        List<SceneEvent> segments = segmentCache.get(cacheKey);

        if (segments == null) {
            SceneAnalyzer analyzer = item.isLocal() ? videoSelector : photoSelector;
            segments = analyzer.analyze(item);
            // Cache result
            segmentCache.put(cacheKey, segments);
        }
        // Sort by descending score
        Collections.sort(segments, BY_SCORE_DESC);
        // The list is sorted in place by descending score, so index 0 is the best event, which
        // selectSegments takes first.
        return segments;
    }

    private List<VideoSegment> selectSegments(List<List<SceneEvent>> collections) {
        List<SceneEvent> sceneEvents = new ArrayList<>();
        List<SceneEvent> secondPickEvents = new ArrayList<>();
        long currentMs = 0;

        for (List<SceneEvent> segments : collections) {
            // Every item with candidates contributes its best event even beyond budgetDuration;
            // its other events become second picks. Each chosen event adds its getEnd() value to
            // the running total.
            SceneEvent segment = segments.remove(0);

            sceneEvents.add(segment);
            currentMs += segment.getEnd();
            secondPickEvents.addAll(segments);
        }
        Collections.sort(secondPickEvents, BY_SCORE_DESC);
        for (SceneEvent segment : secondPickEvents) {
            // Second picks are added best-first until one would exceed the budget, which ends the
            // pass even if a later, smaller event would fit. Example: budget 30000, total 24000,
            // next end 7000 → stop.
            if ((segment.getEnd() + currentMs) > budgetDuration) break;
            sceneEvents.add(segment);
            currentMs += segment.getEnd();
        }
        Collections.sort(sceneEvents, BY_START_TIME);
        // The index advances only when nothing is removed, so after a removal the survivor is
        // compared with its new neighbour.
        for (int i = 0; i < sceneEvents.size() - 1; ) {
            SceneEvent curSegment = sceneEvents.get(i);
            SceneEvent nextSegment = sceneEvents.get(i + 1);
            if (curSegment.getMediaItem().equals(nextSegment.getMediaItem())) {
                // Same-item neighbours closer than 1800 after the current event's time plus end
                // clash; the lower score is dropped, and ties keep the earlier event. Example:
                // time 1000 and end 3000 mean any same-item event starting before 5800 clashes.
                if ((curSegment.getTime() + curSegment.getEnd() + 1800) > nextSegment.getTime()) {
                    if (curSegment.getScore() >= nextSegment.getScore()) {
                        sceneEvents.remove(i + 1);
                    } else {
                        sceneEvents.remove(i);
                    }
                } else {
                    i += 1;
                }
            } else {
                i += 1;
                continue;
            }
            // Reported only after same-item comparisons; removals shrink the total, and any drop
            // in computed progress is never forwarded because of the throttle.
            reportProgress(i, sceneEvents.size(), 1);
        }
        List<VideoSegment> videoSegments = new ArrayList<>();
        for (SceneEvent segment : sceneEvents) {
            videoSegments.add(toVideoSegment(segment));
        }
        return videoSegments;
    }

    private VideoSegment toVideoSegment(SceneEvent sceneEvent) {
        // The segment's bound is never below minDuration.
        long bound = Math.max(minDuration, sceneEvent.getEnd());
        return new VideoSegment(sceneEvent.getMediaItem(), sceneEvent.getStart(), sceneEvent.getEnd(), bound);
    }

    private void reportProgress(int index, int total, int weightGroup) {
        if (listener != null) {
            float weight = 0;
            for (int i = 0; i < weightGroup; i ++) {
                weight += WEIGHTS[i];
            }
            // Weights of earlier phases are summed, then this phase's fraction is added: phase 1,
            // index 3 of 10 gives 0.6 + 0.3 × 0.4 = 0.72. An empty phase reports just its starting
            // weight.
            float progress = total == 0 ? weight : (float)(weight + (float)index / total * WEIGHTS[weightGroup]);

            // Forwards only when progress exceeds the last forwarded value by 1 percentage point or more.
            if (!((progress - lastProgress) * 100 < 1)) {
                lastProgress = progress;
                listener.onProgress(this, progress);
            }
        }
    }

    public interface VideoProgressListener {
        public void onProgress(VideoSegmentPlanner builder, float progress);
    }

}
