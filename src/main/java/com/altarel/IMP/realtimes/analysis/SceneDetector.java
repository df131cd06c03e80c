package com.altarel.IMP.realtimes.analysis;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds scenes in a series of keyframe sizes. A sample whose size rises above the recent low
 * becomes a pivot, and each run of consecutive pivots becomes one scene. A scene is scored by its
 * peak and by how far it stands out from its surroundings.
 */
public class SceneDetector {
    
    private boolean[] pivots; // An entry is true if there is a scene pivot point at that index.
    
    private int span;
    private int margin_B; // startMargin
    private int margin_A; // endMargin
    private int span6; // Floor(span / 6)
    private int threshold; // 8% of the span
    
    private int minLevel = -1;
    private int maxLevel = -1;
    private int minLevel0;
    private int minLevel1;
    
    private long[] times; // An array of the sampled i-frame arrival times (in milliseconds).
    private int[] levels; // An array of the sampled i-frame sizes.
    
    private long videoOffset; // should be, e.g., Epoch time (per source).
    private long videoDuration;
    
    private long minDuration;
    private long maxDuration;
    
    public SceneDetector(long[] times, int[] levels, long videoOffset, long videoDuration, long minSceneDuration, long maxSceneDuration) {
        this.times = times;
        this.levels = levels;
        this.videoOffset = videoOffset;
        this.videoDuration = videoDuration;
        this.minDuration = minSceneDuration;
        this.maxDuration = maxSceneDuration;
    }
    
    public List<Scene2> detect() {
        List<Scene2> result = new ArrayList<Scene2> ();
        
        // Establish the range for normalization by scanning all samples.
        
        for (int v = 0;v < sampleCount();v++) {
            int J0 = levelAt(v);
            // -1 marks the value as unset.
            if (minLevel == -1 || J0 < minLevel) {
                minLevel = J0;
            }
            if (maxLevel == -1 || J0 > maxLevel) {
                maxLevel = J0;
            }
        }
        
        // E.g. levels 1000 to 5000 give span 4000, margins 1000 and span6 666.
        span = maxLevel - minLevel;
        margin_B = span / 4;
        margin_A = span / 4;
        span6 = span / 6;
        
        // Must be set before levelAt is asked for indices outside the series, which return these
        // edge levels.
        minLevel0 = Math.max(minLevel, levelAt(0) - margin_B); // Level assumed before the first sample.
        minLevel1 = Math.max(minLevel, levelAt(sampleCount() - 1) - margin_A); // Level assumed after the last sample.
        
        threshold = (int) (span * 0.08);
        
        // pivots[i] is true if a scene pivot was detected at sample i.
        this.pivots = new boolean[sampleCount()];
        if (this.pivots.length > 0) {
            this.pivots[0] = true;
        }
        
        for (int v = 0;v < sampleCount();v++) {
            int J0 = levelAt(v);
            // Inside a run, the flags below decide whether it continues. Elsewhere, a new run
            // starts when the level exceeds the recent low by more than 8% of span.
            if (v > 0 && this.pivots[v - 1]) {
                int F = maxLevelAt(3500, v);
                int G = peakLevelSequence(v);
                long S0 = timeAt(v - 1);
                // At the last sample, timeAt(v + 1) gives videoDuration and levelAt(v + 1) gives
                // minLevel1.
                long S1 = timeAt(v + 1);
                int J1 = levelAt(v - 1);
                int J2 = levelAt(v + 1);
                long TDU = timeSinceLast(v);
                
                int A = maxLevelAt(3500, v);
                
                int X = F > 0 && (F - levelAt(v)) / (double) span > 0.08 ? 1 : 0; // the recent maximum within 3.5 seconds is more than 8% above the current level.
                int Y = G >= 2 ? 1 : 0; // at least two consecutive pivots precede this sample.
                int Z = S0 > 0 && S1 > 0 && S1 - S0 > 3500 ? 1 : 0 ; // the neighbouring samples are more than 3.5 seconds apart.
                int W = (J2 - J1) / (double) span <= 0.08 ? 1 : 0;
                int AA = S0 > 0 && S1 > 0 && S1 - S0 > 3500 ? 1 : 0;
                int AB = F > 0 && (F - J2) / (double) span >= 0.02 ? 1 : 0;
                int AC = (J2 - J0) / (double) span >= 0.2 ? 1 : 0;
                int AD = TDU > 500 ? 1 : 0;
                // True when the next level exceeds the recent pivot maximum by more than 60% of span.
                int AE = (J2 - A) / (double) span > 0.6 ? 1 : 0;
                int AF = TDU > 1500 ? 1 : 0;
                int AG = J2 > 0 && A > 0 && (J2 - A) / (double) span > 0.2? 1 : 0;
                int AH = (J2 - J0) / (double) span >= 0.2 ? 1 : 0;
                
                // The first part fails only if X is set together with one of Y, Z, W and one of
                // AA, AB, AC. The second fails only if AH is set together with AD and AE, or with
                // AF and AG.
                this.pivots[v] = (X == 0 || (Y == 0 && Z == 0 && W == 0) || (AA == 0 && AB == 0 && AC == 0))
                        && (((AD == 0 || AE == 0) && (AF == 0 || AG == 0)) || AH == 0);
            }
            else {
                int NE = minLevelBefore(v);
                // E.g. span 4000, level 3000 and low 2500 give 0.125, so this is a pivot.
                this.pivots[v] = (J0 - NE) / (double) span > 0.08;
            }
        }
        
        // Turn each run of pivots into a scene.
        Scene2 se = null;
        int u = 0;
        while (u < sampleCount()) {
            int v;
            // Skip non-pivots, then extend over pivots, so the scene covers samples from v up to
            // but not including u.
            for (v = u;v < sampleCount() && !this.pivots[v];v++) {
                ;
            }
            for (u = v;u < sampleCount() && this.pivots[u];u++) {
                ;
            }
            // Once only non-pivots remain, v and u both equal sampleCount. This empty scene starts
            // at videoDuration and is dropped below when minDuration is positive.
            se = new Scene2();
            int NJ = maxIndex(v, u);
            int NE = minLevelBefore(v);
            int NF = minLevelAfter(u);
            se.sceneStart = timeAt(v);
            // When the run reaches the last sample, u equals sampleCount and the end is
            // videoDuration.
            se.sceneEnd = timeAt(u);
            se.absoluteStart = videoOffset + se.sceneStart;
            se.sceneDuration = se.sceneEnd - se.sceneStart; // Assume the end of the scene to be the beginning of the next one.
            se.peakLevel = levelAt(NJ); // peakLevel
            se.peakTime = timeAt(NJ); // peakTime
            se.beforeGap = (v == 0) ? margin_B : se.peakLevel - NE; // Set the previous margin for the first clip to 'margin_B'.
            se.afterGap = se.peakLevel - NF;
            // Duration counts in whole seconds, up to 4. E.g. peak 5000, gaps 1000 and 600, 2500
            // ms and span6 666 give 5000 + 750 + 198 + 1332 = 7280.
            se.rawScore = se.peakLevel + (se.beforeGap * 0.75) + (se.afterGap * 0.33) + (Math.min(se.sceneDuration, 4000) / 1000 * span6);
            // Divided by the highest level, so the score can exceed 1, e.g. 7280 / 5000 = 1.456.
            se.scoreValue = se.rawScore / maxLevel;
            // E.g. min 2000 and max 6000 turn 9000 into 6000 and 800 into 2000. minDuration wins
            // if it exceeds maxDuration.
            se.clipDuration = Math.max(Math.min(se.sceneDuration, maxDuration), minDuration); // Never more than max ms.
            se.relativeStart = se.sceneStart;
            se.relativeEnd = se.relativeStart + se.clipDuration;
            
            // Scenes whose clamped clip would run past the video end are dropped.
            if (se.relativeEnd <= videoDuration) {
                result.add(se);
            }
        }
        
        return result;
    }
    
    private int maxLevelAt(long lookback, int currentIndex) {
        // Highest level among the pivots directly before currentIndex, looking back at most lookback ms.
        int maxValue = -1;
        int start = currentIndex - 1;
        
        for (int i = start;i >= 0;i--) {
            if (timeAt(start) - timeAt(i) <= lookback && this.pivots[i]) {
                maxValue = Math.max(maxValue, levelAt(i));
            }
            else {
                break;
            }
        }
        
        // -1 when the sample before currentIndex is not a pivot; callers test F > 0.
        return maxValue;
    }
    
    // Number of consecutive pivots directly before currentIndex.
    private int peakLevelSequence(int currentIndex) {
        int G = 0;
        
        for (int i = currentIndex - 1;i >= 0;i--) {
            if (this.pivots[i]) {
                G++;
            }
            else {
                break;
            }
        }
        
        return G;
    }
    
    // Time from the start of the run of pivots before currentIndex up to currentIndex.
    private long timeSinceLast(int currentIndex) {
        int v = currentIndex - 1;
        while (v >= 0 && this.pivots[v]) {
            v--;
        }
        // Zero when the sample before currentIndex is not a pivot.
        return timeAt(currentIndex) - timeAt(v + 1);
    }
    
    private int levelAt(int index) {
        // Indices before the series read minLevel0, and indices past it read minLevel1.
        return index < 0 ? minLevel0 : (index > sampleCount() - 1 ? minLevel1 : levels[index]);
    }
    
    private long timeAt(int index) {
        // One past the end reads videoDuration, and any other out-of-range index reads -1. Callers
        // treat S0 or S1 of 0 or below as missing.
        return index < sampleCount() ? (index < 0 ? -1 : times[index]) : (index == sampleCount() ? videoDuration : -1);
    }
    
    // Lowest level of the non-pivot samples before the run of pivots preceding index.
    private int minLevelBefore(int index) {
        int min = -1;
        
        int v = index - 1;
        while (v >= 0 && this.pivots[v]) {
            v--;
        }
        
        // No non-pivot precedes the run, so the level assumed before the first sample is used.
        if (v < 0) {
            min = minLevel0;
        }
        else {
            long endTime = timeAt(v + 1);
            // The first non-pivot (i == v) always counts. Earlier ones count only within 3500 ms
            // of the run's start.
            for (int i = v;i >= 0 && !this.pivots[i] && (v <= i || endTime - timeAt(i) <= 3500);i--) {
                int levelAt = levelAt(i);
                if (min == -1 || levelAt < min) {
                    min = levelAt;
                }
            }
        }
        
        return min;
    }
    
    // Lowest level from index up to the next pivot, within 3.5 seconds after the sample before index.
    private int minLevelAfter(int index) {
        int min = levelAt(index);
        
        int v = index;
        // Past the last sample the loop continues, so the edge level minLevel1 is included if
        // within 3500 ms. It then stops one index beyond the end.
        while (v >= this.pivots.length || !this.pivots[v]) {
            if (v > this.pivots.length || timeAt(v) - timeAt(index - 1) > 3500) {
                break;
            }
            min = Math.min(min, levelAt(v));
            v++;
        }
        return min;
    }
    
    /**
     * Returns the first index of the highest level in [start, maxIndex), or -1 when the range is
     * empty.
     */
    private int maxIndex(int start, int maxIndex) {
        int max = -1;
        int maxIndex0 = -1;
        for (int i = start;i < maxIndex;i++) {
            int jojo = levelAt(i);
            
            if(jojo > max){
                maxIndex0 = i;
                max = jojo;
            }
        }
        return maxIndex0;
    }
    
    private int sampleCount() {
        // Uses the shorter array when the lengths differ.
        return Math.min(times.length, levels.length);
    }
    
    /**
     * A scene is defined as a logical time period.
     */
    
    public class Scene2 {
        
        private long sceneStart; // in ms
        private long sceneEnd; // in ms
        private long absoluteStart; // in ms
        private long sceneDuration;
        private int peakLevel;
        private long peakTime; // time of the peak value.
        private int beforeGap; // Difference between peakLevel and the minimum level before the scene
        private int afterGap; // Difference between peakLevel and the minimum level shortly after the scene
        private double rawScore;
        private double scoreValue;
        private long clipDuration;
        private long relativeStart;
        private long relativeEnd;
        
        public Scene2()
        {}
        
        /**
         * Returns a start time of the current scene. Given in ms.
         */
        public long getRelativeStart() {
            return relativeStart;
        }
        
        /**
         * Returns a clip length of the current scene. Given in ms.
         */
        public long getClipLength() {
            return clipDuration;
        }
        
        /**
         * Returns the score of the current scene, divided by the highest level.
         */
        public double getNormalizedScore() {
            return scoreValue;
        }
        
        /**
         * Returns a scene media date.
         */
        public long getAbsoluteStart() {
            return absoluteStart;
        }
    }
}
