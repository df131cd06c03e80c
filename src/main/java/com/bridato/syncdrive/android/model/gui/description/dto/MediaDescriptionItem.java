package com.bridato.syncdrive.android.model.gui.description.dto;

/**
 * A picture or a video: an item that is shown full screen, cast and printed, with its size in
 * pixels (0 while unknown).
 */
public abstract class MediaDescriptionItem extends DescriptionItem {
    private static final long serialVersionUID = 1L;

    private int width;
    private int height;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
