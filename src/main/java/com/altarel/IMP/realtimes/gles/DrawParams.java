package com.altarel.IMP.realtimes.gles;

/**
 * Where and how big a photo is drawn in one frame: its origin, size and scale. One instance is
 * reused frame after frame (configure returns it).
 */
public final class DrawParams {

    public int x;
    public int y;
    public int width;
    public int height;
    public float scaleX = 1f;
    public float scaleY = 1f;

    public DrawParams configure(int x, int y, int width, int height, float scaleX, float scaleY) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        return this;
    }
}
