/*
 * An immutable result: a resize type plus width, height and x/y offsets, set in the constructor
 * and only read afterwards.
 */
package com.garvevo.mobilesdk.publisher.view;

/**
 * The geometry a resizer worked out for an ad's resize request, in pixels.
 */
public class BannerResizeProperties {
    private final BannerResizeType resizeType;
    private final int width;
    private final int height;
    private final int offsetX;
    private final int offsetY;

    /**
     * Values are stored as given, with no range checks, so zero or negative sizes pass through
     * unchanged.
     */
    public BannerResizeProperties(BannerResizeType resizeType, int width, int height, int offsetX, int offsetY) {
        this.resizeType = resizeType;
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public final BannerResizeType getResizeType() { return resizeType; }
    public final int getWidth() { return width; }
    public final int getHeight() { return height; }
    public final int getOffsetX() { return offsetX; }
    public final int getOffsetY() { return offsetY; }
}
