package com.altarel.realtimes.curation2;

import java.util.ArrayList;
import java.util.List;

/**
 * Shot detection algorithm based on peak detection. Detects scenes based on variations in the
 * video sample sizes as returned by the SampleTable class.
 */
public class SceneDetector {

    //--- fields ---------------------------------------------------------------

    // input values for the most recently analyzed stream: times in ms, sample sizes, timing
    private long[] sampleTimesMs;
    private int[] frameValues;
    private long creationTimeMs;
    private long durationMs;
    private long minSceneMs;
    private long maxSceneMs;

    // intermediate variables

    private int minValue = -1;
    private int maxValue = -1;
    private int range;
    private int startMargin;
    private int endMargin;
    private int unit;
    private int startLevel;
    private int endLevel;
    private int threshold;
    private boolean[] active;

    //--- constructors ---------------------------------------------------------

    public SceneDetector(long[] sampleTimesMs, int[] sampleSizes, long creationTimeMs,
        long durationMs, long minSceneMs, long maxSceneMs) {
        this.sampleTimesMs = sampleTimesMs;
        this.frameValues = sampleSizes;
        this.creationTimeMs = creationTimeMs;
        this.durationMs = durationMs;
        this.minSceneMs = minSceneMs;
        this.maxSceneMs = maxSceneMs;
    }

    //--- methods --------------------------------------------------------------

    public List<Scene2> detectScenes() {
        List<Scene2> result = new ArrayList<Scene2>();

        // -1 means no value seen yet.
        for (int sample = 0; sample < getSampleCount(); sample++) {
            int value = getValueAt(sample);
            minValue = minValue == -1 ? value : value < minValue ? value : minValue;
            maxValue = maxValue == -1 ? value : value > maxValue ? value : maxValue;
        }

        range = maxValue - minValue;
        // All thresholds scale with the spread of sizes: range 6000 gives margins of 1500, a unit
        // of 1000 and a threshold of 480.
        startMargin = range / 4;
        endMargin = range / 4;
        unit = range / 6;
        // These are virtual levels a quarter range below the first and last values, never under
        // the minimum. getValueAt returns them outside the series.
        startLevel = Math.max(minValue, getValueAt(0) - startMargin);
        endLevel = Math.max(minValue, getValueAt(getSampleCount() - 1) - endMargin);

        threshold = (int) (range * 0.08);

        active = new boolean[getSampleCount()];
        if (active.length > 0) {
            active[0] = true;
        }
        for (int sample = 0; sample < getSampleCount(); sample++) {
            int value = getValueAt(sample);

            // An active sample stays active unless one of the two ending rules below fires. An
            // inactive one turns active when it rises more than 8% of range above the minimum of
            // the inactive stretch before it.
            if (sample > 0 && active[sample - 1]) {
                int maxBefore = maxValueBefore(sample, 3500);
                int runLength = runLength(sample);
                long timeBefore = getTimeBefore(sample);
                long timeAfter = getTimeAfter(sample);
                int valueBefore = getValueBefore(sample);
                int valueAfter = getValueAfter(sample);
                long duration = segmentDuration(sample);
                int maxBefore_samePoint = maxValueBefore(sample, 3500);

                boolean dropsBelowRecentMax = maxBefore > 0
                    && (maxBefore - getValueAt(sample)) / (double) range > 0.08;
                boolean hasActiveRun = runLength >= 2;
                boolean sparseSyncSamples = timeBefore > 0 && timeAfter > 0
                    && (timeAfter - timeBefore) > 3500;
                boolean smallStep = (valueAfter - valueBefore) / (double) range <= .08;
                boolean sparseNeighbors = timeBefore > 0 && timeAfter > 0
                    && (timeAfter - timeBefore) > 3500;
                boolean nextBelowRecentMax = maxBefore > 0
                    && (maxBefore - valueAfter) / (double) range >= 0.02;
                boolean risesToNext = (valueAfter - value) / (double) range >= 0.20;
                boolean activeOver500Ms = duration > 500;
                // true when the next value rises more than 60% of range above the recent maximum
                boolean nextFarAboveMax = (valueAfter - maxBefore_samePoint) / (double) range > 0.60;
                boolean activeOver1500Ms = duration > 1500;
                boolean nextAboveMax = valueAfter > 0 && maxBefore_samePoint > 0
                        && (valueAfter - maxBefore_samePoint) / (double) range > 0.20;
                boolean nextRisesSharply = (valueAfter - value) / (double) range >= 0.20;

                // The first rule ends a run when the value falls over 8% of range below the recent
                // active maximum, together with a run of two or more, far-apart neighbours or a
                // small step, and together with far-apart neighbours, a next value 2% under that
                // maximum, or a 20% rise. The second rule ends a run longer than 0.5 or 1.5 s when
                // the next value jumps well above its maximum and rises sharply.
                active[sample] = !(dropsBelowRecentMax
                        && (hasActiveRun || sparseSyncSamples || smallStep)
                        && (sparseNeighbors || nextBelowRecentMax || risesToNext))
                    && !(((activeOver500Ms && nextFarAboveMax) || (activeOver1500Ms && nextAboveMax))
                        && nextRisesSharply);
            } else {
                int min = minInactiveBefore(sample);
                active[sample] = ((double) value - min) / range > 0.08;
            }
        }

        // scan the synthetic timeline to identify active and inactive regions. For each
        // active region, compute the defining characteristics of a scene

        int index = 0;
        // Each pass takes the next active run; index skips the inactive stretch before it.
        while (index < getSampleCount()) {

            // find the next run of active samples; index spans the inactive spaces
            int start = index;
            while (start < getSampleCount() && !active[start]) {
                start++;
            }
            int end = start;
            while (end < getSampleCount() && active[end]) {
                end++;
            }
            index = end;

            // compute the scene's parameters
            Scene2 scene = new Scene2();
            int peakIndex = peakIndex(start, end);
            int startMin = minInactiveBefore(start);
            int endMin = minAfter(end);
            // An end of getSampleCount() reads as durationMs.
            scene.rawStartMs = getTimeAt(start);
            scene.rawEndMs = getTimeAt(end);
            scene.absoluteStartMs = creationTimeMs + scene.rawStartMs;
            scene.rawLengthMs = scene.rawEndMs - scene.rawStartMs;
            scene.peakValue = getValueAt(peakIndex);
            scene.peakTimeMs = getTimeAt(peakIndex);
            // A run starting at sample 0 has nothing before it, so the start margin stands in as
            // its lead.
            scene.leadPadding = start == 0 ? startMargin : scene.peakValue - startMin;
            scene.trailPadding = scene.peakValue - endMin;
            // Length adds one unit per whole second up to 4 s by integer division: 2500 ms adds 2
            // units, and 9000 ms adds 4.
            scene.score = scene.peakValue + scene.leadPadding * .75 + scene.trailPadding * .33
                + (Math.min(scene.rawLengthMs, 4000) / 1000) * unit;
            scene.normalizedScore = scene.score / maxValue;

            // The minimum wins if it exceeds the maximum. Raw 12000 with limits of 2000 to 8000
            // gives 8000.
            scene.clampedDurationMs = Math.max(Math.min(scene.rawLengthMs, maxSceneMs), minSceneMs);
            scene.startOffsetMs = scene.rawStartMs;
            scene.endOffsetMs = scene.startOffsetMs + scene.clampedDurationMs;

            // only add a peak if the segment end time is in the range of the item
            if (scene.endOffsetMs <= durationMs) {
                result.add(scene);
            }
        }

        return result;
    }

    /**
     * Counts the consecutive active samples just before anchor.
     */
    private int runLength(int anchor) {
        int result = 0;
        for (int sample = anchor - 1;
             sample >= 0 && active[sample];
             sample--) {
            result++;
        }
        return result;
    }

    /**
     * Return the maximum sampleValue found before anchor, as long as all of the samples
     * are active and within the specified period. The period is specified in milliseconds.
     */
    private int maxValueBefore(int anchor, long periodMs) {
        // Stays -1 when anchor is 0 or the sample before it is inactive; callers test for > 0.
        int result = -1;

        for (int sample = anchor - 1; sample >= 0; sample--) {
            if (getTimeAt(anchor - 1) - getTimeAt(sample) > periodMs ||
                !active[sample]) {
                break;
            }
            result = Math.max(result, getValueAt(sample));
        }

        return result;
    }

    private long getTimeBefore(int anchor) {
        return getTimeAt(anchor - 1);
    }

    private long getTimeAfter(int anchor) {
        return getTimeAt(anchor + 1);
    }

    /**
     * Index getSampleCount() maps to durationMs, so the last run has an end time. Other
     * out-of-range indices give -1, which the > 0 tests treat as absent.
     */
    private long getTimeAt(int sample) {
        long result;

        if (sample >= 0 && sample < getSampleCount()) {
            result = sampleTimesMs[sample];
        } else if (sample == getSampleCount()) {
            result = durationMs;
        } else {
            result = -1;
        }

        return result;
    }

    private int getValueBefore(int anchor) {
        return getValueAt(anchor - 1);
    }

    private int getValueAfter(int anchor) {
        return getValueAt(anchor + 1);
    }

    /**
     * Outside the series, the virtual start and end levels apply.
     */
    private int getValueAt(int index) {
        return index < 0 ? startLevel :
            index > getSampleCount() - 1 ? endLevel :
                frameValues[index];
    }

    /**
     * Minimum over the inactive stretch before the active run that ends at end - 1, within 3500 ms
     * of that run's first sample. The nearest inactive sample always counts. The result is
     * startLevel when the run reaches sample 0.
     */
    private int minInactiveBefore(int end) {
        int start = end - 1;
        while (start >= 0 && active[start]) {
            start--;
        }
        if (start < 0) {
            return startLevel;
        }
        int result = -1;
        long startTime = getTimeAt(start + 1);
        for (int sample = start;
             sample >= 0 &&
                 (!active[sample] && (start <= sample || startTime - getTimeAt(sample) <= 3500));
             sample--) {
            int value = getValueAt(sample);
            result = result == -1 ? value : value < result ? value : result;
        }
        return result;
    }

    /**
     * Minimum from index over the following inactive samples, including the virtual end at
     * getSampleCount(), within 3500 ms of sample index - 1.
     */
    private int minAfter(int index) {
        int result = getValueAt(index);
        for (int sample = index;
             (sample >= getSampleCount() || !active[sample]) && sample <= getSampleCount()
                 && getTimeAt(sample) - getTimeAt(index - 1) <= 3500;
             sample++) {
            result = Math.min(result, getValueAt(sample));
        }
        return result;
    }

    /**
     * Time from the first sample of the active run ending at end - 1 to sample end.
     */
    private long segmentDuration(int end) {
        int start = end - 1;
        while (start >= 0 && active[start]) {
            start--;
        }
        start++;
        return getTimeAt(end) - getTimeAt(start);
    }

    /**
     * Return the position of the first occurrence of the largest value in the value series
     * between the indicated start and end positions. The startPos is inclusive, the end is
     * exclusive.
     */
    private int peakIndex(int startPos, int endPos) {
        // Stays -1 for an empty range.
        int result = -1;

        int value = -1;
        for (int pos = startPos; pos < endPos; pos++) {
            int j = getValueAt(pos);
            if (j > value) {
                value = j;
                result = pos;
            }
        }

        return result;
    }

    private int getSampleCount() {
        // The shorter array bounds every index.
        return Math.min(sampleTimesMs.length, frameValues.length);
    }

    //--- Scene2 class --------------------------------------------------------------

    public class Scene2 {
        // raw (unmodified) start time, end time and length
        private long rawStartMs;
        private long rawEndMs;
        private long absoluteStartMs;
        private long rawLengthMs;

        // largest value within the scene and its time
        private int peakValue;
        private long peakTimeMs;

        // rise of the peak above the values leading up to the segment
        private int leadPadding;

        // rise of the peak above the values trailing the segment
        private int trailPadding;

        // segmentation score
        private double score;

        // score normalized by maxValue
        private double normalizedScore;

        // clamped segment length
        private long clampedDurationMs;

        // the location and duration of the scene as derived from the saved features
        private long startOffsetMs;
        private long endOffsetMs;


        public long getStartOffset() {
            return startOffsetMs;
        }

        public long getDuration() {
            return clampedDurationMs;
        }

        public double getNormalizedScore() {
            return normalizedScore;
        }

        public long getAbsoluteStart() {
            return absoluteStartMs;
        }

    }
}
