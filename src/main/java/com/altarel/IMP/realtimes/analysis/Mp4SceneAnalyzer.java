/*
 * Finds scenes in an MP4 video by reading the keyframe times and sizes from its sample table and
 * passing them to SceneDetector, then wraps each detected scene as a SceneEvent. Three cases fall
 * back to PrefixSceneAnalyzer: a missing keyframe table, a detection that finds no scenes, and any
 * exception while opening or parsing. The fallback returns a single clip from the start of the
 * video, capped at the maximum scene duration. The input stream is closed on every path.
 */
package com.altarel.IMP.realtimes.analysis;

import android.util.Log;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.realtimes.analysis.mp4.Mp4SampleTable;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Mp4SceneAnalyzer implements SceneAnalyzer {
    
    private long minDuration;
    private long maxDuration;
    
    /**
     * Both bounds are in milliseconds and are handed to SceneDetector to clamp clip lengths;
     * maxSceneDuration also sets the fallback prefix length.
     */
    public Mp4SceneAnalyzer(long minSceneDuration, long maxSceneDuration) {
        minDuration = minSceneDuration;
        maxDuration = maxSceneDuration;
    }
    
    @Override
    public List<SceneEvent> analyze(MediaItem item) {
        List<SceneEvent> events = null;
        InputStream is = null;
        try {
            is = item.getAssetUrl().openStream();
            Mp4SampleTable st = new Mp4SampleTable(is);
            long[] times = st.getKeyframeTimes();
            int[] levels = st.getKeyframeSizes();
            
            if (times == null || levels == null) {
                Log.e("RP-VideoCuration", "Mp4 parsing failed");
                events = analyzeFallback(item);
            }
            else {
                long fileDate = item.getReleaseDate().getTime();
                // Playback duration is in seconds, so 12.5 becomes 12500 ms; SceneDetector uses it
                // as the time after the last keyframe and drops clips that run past it.
                long fileDuration = (long) (item.getPlaybackDuration() * 1000.0);
                
                SceneDetector sd = new SceneDetector(times, levels, fileDate, fileDuration, minDuration, maxDuration);
                List<SceneDetector.Scene2> scenes = sd.detect();
                if (scenes.size() == 0) {
                    Log.e("RP-VideoCuration", "Video scene detection found no events");
                    events = analyzeFallback(item);
                }
                else {
                    events = new ArrayList<SceneEvent> ();
                    for (SceneDetector.Scene2 scene : scenes) {
                        // Convert internal data structure to public scene structure.
                        events.add(new SceneEvent(item, scene.getRelativeStart(), scene.getClipLength(), scene.getNormalizedScore(), scene.getAbsoluteStart()));
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("RP-VideoCuration", ex.getMessage(), ex);
            events = analyzeFallback(item);
        } finally {
            // Closing happens whether parsing succeeded or fell back, and close errors are ignored
            // because the events are already decided.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
        
        return events;
    }
    
    private List<SceneEvent> analyzeFallback(MediaItem item) {
        // Fallback
        Log.d("RP-VideoCuration", "Fallbacking to PrefixVideoSceneAnalyzer");
        return new PrefixSceneAnalyzer(maxDuration).analyze(item);
    }
    
}
