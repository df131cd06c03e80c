/*
 * Turns a video into scored scene segments by reading its sync-sample times and sizes from the
 * container and handing them to SceneDetector. Each scene becomes a ScoredSegment carrying its
 * offset, clamped duration, normalized score and absolute start. When the tables are missing, no
 * scene is found or an exception is thrown, it returns the single segment from WholeVideoSegmenter
 * instead.
 */
package com.altarel.realtimes.curation2;

import android.content.Context;
import android.util.Log;

import com.altarel.realtimes.MediaItem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SceneSegmenter implements Segmenter {

    //--- fields ---------------------------------------------------------------

    private long minSceneMs;
    /**
     * Also the clip length of the fallback, which yields one segment of min(duration, maxSceneMs)
     * starting at 0 with score 1.0.
     */
    private long maxSceneMs;
    private Context context;

    //--- constructors ---------------------------------------------------------

    public SceneSegmenter(Context context, long minSceneMs, long maxSceneMs) {
        this.minSceneMs = minSceneMs;
        this.maxSceneMs = maxSceneMs;
        this.context = context;
    }

    //--- Segmenter methods ----------------------------------------------------

    @Override
    public List<ScoredSegment> segment(MediaItem media) {
        InputStream input = null;
        List<ScoredSegment> result;

        try {
            input = context.getContentResolver().openInputStream(media.getAssetUri());
            SampleTable sampleTable = new SampleTable(input);
            long[] times = sampleTable.getSyncTimesMs();
            int[] sizes = sampleTable.getSyncSizes();

            if (times == null || sizes == null) {
                result = fallbackSegments(media);
            } else {
                // Creation time in epoch ms; scenes add their offsets to it for their absolute
                // start.
                long mediaStart = media.getCreationDate().getTime();
                long duration = media.getDuration();
                SceneDetector sceneDetector = new SceneDetector(times, sizes, mediaStart, duration,
                    minSceneMs, maxSceneMs);
                List<SceneDetector.Scene2> scenes = sceneDetector.detectScenes();

                if (scenes.size() == 0) {
                    Log.e("RP-VideoCuration", "Video scene detection found no events");
                    result = fallbackSegments(media);
                } else {
                    result = new ArrayList<ScoredSegment>();
                    for (SceneDetector.Scene2 scene : scenes) {
                        result.add(new ScoredSegment(media, scene.getStartOffset(),
                            scene.getDuration(), scene.getNormalizedScore(), scene.getAbsoluteStart()));
                    }

                }
            }
        } catch (Exception e) {
            result = fallbackSegments(media);
        } finally {
            try {
                // input is still null if opening the stream failed; the resulting exception is
                // swallowed by the empty catch.
                input.close();
            } catch (Exception e) {
                // do nothing
            }
        }

        return result;
    }

    private List<ScoredSegment> fallbackSegments(MediaItem media) {
        Segmenter segmenter = new WholeVideoSegmenter(maxSceneMs);
        return segmenter.segment(media);
    }
}
