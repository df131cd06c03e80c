/*
 * Reduces the 12 normalized block scores to one sharpness value, testing every pixel, and computes
 * it only once before caching it.
 */
package com.altarel.realtimes.curation;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.PrintWriter;
import java.util.Arrays;

public class NormalizedBlockSharpness extends BlockSharpnessBase {
    private float threshold;
    private Float cachedSharpness = null;
    private PrintWriter logWriter = null;

    public NormalizedBlockSharpness(Bitmap bitmap) {
        super(bitmap, 1);
        threshold = -0.7f;
    }

    @Override
    public float getSharpness() {
        if (cachedSharpness == null) {
            cachedSharpness = computeSharpness();
        }
        return cachedSharpness;
    }

    private float computeSharpness() {
        float[] scores = computeBlockScores();

        StringBuilder builder = new StringBuilder();
        for (float score : scores)
            builder.append(score + " ");

        if (logWriter != null) {
            logWriter.println("Normalized block scores: " + builder.toString());
        } else {
            Log.v("RP-VideoCuration", "Normalized block scores: " + builder.toString());
        }

        // The ascending sort puts the highest scores at indices 4–11, and the averaging below
        // relies on that with exactly 12 scores.
        Arrays.sort(scores);
        int numGreat = 0;
        for (float score : scores)
            if (score > threshold)
                numGreat += 1;

        float result = 0.0f;
        // If at least 8 of 12 blocks score above −0.7, the result is the mean of the best 8;
        // otherwise it is the mean of the worst 5, so a mostly blurry frame stays low.
        if (numGreat >= 8) {
            for (int i = 4; i < 12; i++)
                result += scores[i];
            return result / 8;
        } else {
            for (int i = 0; i <= 4; i++) {
                result += scores[i];
            }
            return result / 5;
        }
    }
}
