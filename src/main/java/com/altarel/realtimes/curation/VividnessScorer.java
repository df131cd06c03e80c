/*
 * Measures how colourful a bitmap is. It samples a grid of pixels, scores each by the spread
 * between its colour channels, sums the top third of those scores and divides by the total number
 * of samples. The result is computed once and cached.
 */
package com.altarel.realtimes.curation;

import android.graphics.Bitmap;

import com.altarel.realtimes.io.IntMath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class VividnessScorer {
    private Bitmap bitmap;

    private Float cachedVividness = null;

    public VividnessScorer(Bitmap bmp) {
        bitmap = bmp;
    }

    public float getVividness() {
        if (cachedVividness == null) {
            List<Double> scores = new ArrayList<Double>();

            // Step of at least one pixel so small bitmaps are still sampled
            int xInc = Math.max(1, bitmap.getHeight() / 10);
            int yInc = Math.max(1, bitmap.getHeight() / 10);
            for (int y = 0; y < bitmap.getHeight(); y += yInc) {
                for (int x = 0; x < bitmap.getWidth(); x += xInc) {
                    scores.add(pixelVividness(x, y));
                }
            }

            double score = 0d;
            // Example: 30 samples whose top 10 sum to 1500 give 1500/30 = 50, a third of the
            // top-third mean.
            Collections.sort(scores, Collections.reverseOrder());
            Iterator<Double> iter = scores.iterator();
            for (int i = 0; i < scores.size() / 3; i++) {
                score += iter.next();
            }
            cachedVividness = (float) score / scores.size();
        }
        return cachedVividness;
    }

    private double pixelVividness(int x, int y) {
        int pixel = bitmap.getPixel(x, y);
        int red = (pixel >> 16) & 0xff;
        int green = (pixel >> 8) & 0xff;
        int blue = pixel & 0xff;
        // Gives 0 for a gray pixel and up to 255 for a fully saturated one.
        return IntMath.max(red, green, blue) - IntMath.min(red, green, blue);
    }
}
