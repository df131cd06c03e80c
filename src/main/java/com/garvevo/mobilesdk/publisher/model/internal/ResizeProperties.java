package com.garvevo.mobilesdk.publisher.model.internal;

/**
 * A rich-media ad's resize request: size, offset from the banner, where its close control goes,
 * whether it may leave the screen, and how long the resize takes.
 */
public class ResizeProperties {
    public enum ClosePosition { TOP_LEFT, TOP_RIGHT, CENTER, BOTTOM_LEFT, BOTTOM_RIGHT }

    private int width;
    private int height;
    private int offsetX;
    private int offsetY;
    private ClosePosition closePosition = ClosePosition.TOP_RIGHT;
    private boolean allowOffscreen = true;
    private long duration;

    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
    public int getOffsetX() { return offsetX; }
    public void setOffsetX(int offsetX) { this.offsetX = offsetX; }
    public int getOffsetY() { return offsetY; }
    public void setOffsetY(int offsetY) { this.offsetY = offsetY; }
    public ClosePosition getClosePosition() { return closePosition; }
    public void setClosePosition(ClosePosition closePosition) { this.closePosition = closePosition; }
    public boolean isAllowOffscreen() { return allowOffscreen; }
    public void setAllowOffscreen(boolean allowOffscreen) { this.allowOffscreen = allowOffscreen; }
    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }
}
