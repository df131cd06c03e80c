/*
 * Scores image sharpness per region for subclasses. The constructor copies the bitmap's pixels
 * once, and computeBlockScores splits the central two-thirds of the image into 12 regions. Each
 * region scores its strongest pixel edge divided by the colour contrast around that pixel plus a
 * constant. The scores are normalized, so subclasses can compare them with a fixed threshold.
 */
package com.altarel.realtimes.curation;

import android.graphics.Bitmap;

import com.altarel.realtimes.io.IntMath;

public abstract class BlockSharpnessBase implements SharpnessScore {

    private int width, height;
    /**
     * Step between tested pixels inside a region; 1 tests every pixel.
     */
    private int blockSize;
    /**
     * Packed ARGB pixels in row-major order, indexed as width * y + x.
     */
    private int[] pixels;
    /**
     * Added to the neighbourhood contrast so that low-contrast areas do not inflate the ratio; the
     * default is 57.
     */
    private float contrastFactor;

    public BlockSharpnessBase(Bitmap bitmap, int blockSize) {
        this(bitmap, blockSize, 57f);
    }

    public BlockSharpnessBase(Bitmap bitmap, int blockSize, float contrastFactor) {
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.blockSize = blockSize;
        this.pixels = new int[width * height];
        this.contrastFactor = contrastFactor;
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    protected float[] computeBlockScores() {
        int numXBlocks = 4;
        int numYBlocks = 3;
        float[] result = new float[numXBlocks * numYBlocks];

        // Portrait and square images use 3 columns by 4 rows, landscape ones 4 by 3; both fill the
        // 12 slots in row-major order.
        if (width <= height) {
            numXBlocks = 3;
            numYBlocks = 4;
        }

        int startX, endX, startY, endY;
        // Example for a 600-wide landscape image: columns start at 100 and are 100 wide, covering
        // 100–500. Integer division can leave a few pixels of the central area unvisited.
        startY = height / 6;
        endY = startY + (height * 2) / (numYBlocks * 3);

        for (int by = 0; by < numYBlocks; by++) {
            startX = width / 6;
            endX = startX + (width * 2) / (numXBlocks * 3);
            for (int bx = 0; bx < numXBlocks; bx++) {
                result[by * numXBlocks + bx] = blockScore(startX, endX, startY, endY);
                startX = endX;
                endX = endX + (width * 2) / (numXBlocks * 3);
            }
            startY = endY;
            endY = endY + (height * 2) / (numYBlocks * 3);
        }

        return result;
    }

    private float blockScore(int startX, int endX, int startY, int endY) {
        int bestX = 0, bestY = 0;
        int maxEdgeStrength = 0;

        for (int x = startX; x < endX; x += blockSize) {
            for (int y = startY; y < endY; y += blockSize) {
                int edgeStrength = pixelEdgeStrength(x, y);
                if (edgeStrength > maxEdgeStrength) {
                    maxEdgeStrength = edgeStrength;
                    bestX = x;
                    bestY = y;
                }
            }
        }

        // An integer edge over a float denominator gives float division. Example: edge 100,
        // contrast 100 and factor 57 give 100/157 · 1.2235 ≈ 0.779, which normalizes to (0.779 −
        // 0.730)/0.157 ≈ 0.31. If no pixel has an edge, the score is 0 and normalizes to about
        // −4.65.
        float score = (float) (maxEdgeStrength / (neighborhoodContrast(bestX, bestY) + contrastFactor) *
                (1.0 + (contrastFactor / 255)));

        return normalizeBlockScore(score);
    }

    private float normalizeBlockScore(float score) {
        return (score-0.730f)/0.157f;
    }

    private int neighborhoodContrast(int x, int y) {
        int maxR = 0, minR = Integer.MAX_VALUE;
        int maxG = 0, minG = Integer.MAX_VALUE;
        int maxB = 0, minB = Integer.MAX_VALUE;

        // The window runs from x−4 to x+3 and from y−4 to y+3. It skips the centre pixel and
        // pixels outside the image, and the result is the largest per-channel range.
        for (int nx = x - 4; nx < x + 4; nx ++) {
            for (int ny = y - 4; ny < y + 4; ny ++) {
                if ((nx < 0) || (nx >= width) || (ny < 0) || (ny >= height) ||
                        ((nx == x) && (ny == y))) {
                    continue;
                }
                int pixel = pixels[width * ny + nx];
                int r = (pixel >> 16) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = pixel & 0xff;

                if (r < minR) minR = r;
                if (r > maxR) maxR = r;
                if (g < minG) minG = g;
                if (g > maxG) maxG = g;
                if (b < minB) minB = b;
                if (b > maxB) maxB = b;
            }
        }

        int rd = maxR - minR, gd = maxG - minG, bd = maxB - minB;
        return IntMath.max(rd, gd, bd);
    }

    private int pixelEdgeStrength(int x, int y) {
        // Largest difference to the right, lower, left and upper neighbour
        return IntMath.max((x + 1 < width) ? neighborDifference(x, y, x + 1, y) : 0,
                (y + 1 < height) ? neighborDifference(x, y, x, y + 1) : 0,
                (x - 1 >= 0) ? neighborDifference(x, y, x - 1, y) : 0,
                (y - 1 >= 0) ? neighborDifference(x, y, x, y - 1) : 0);
    }

    /**
     * Each channel difference is 0–255, and the result is the largest of the three.
     */
    private int neighborDifference(int x1, int y1, int x2, int y2) {
        int pixel1 = pixels[width * y1 + x1];
        int pixel2 = pixels[width * y2 + x2];

        int rd = Math.abs(((pixel2 >> 16) & 0xff) - ((pixel1 >> 16) & 0xff));
        int gd = Math.abs(((pixel2 >> 8) & 0xff) - ((pixel1 >> 8) & 0xff));
        int bd = Math.abs((pixel2 & 0xff) - (pixel1 & 0xff));

        return IntMath.max(rd, gd, bd);
    }
}
