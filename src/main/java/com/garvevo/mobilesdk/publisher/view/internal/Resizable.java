package com.garvevo.mobilesdk.publisher.view.internal;

import android.view.ViewGroup;

import com.garvevo.mobilesdk.publisher.model.internal.ResizeProperties;

/**
 * A way of resizing the ad view, which can be undone.
 */
public interface Resizable {
    void setResizeProperties(ResizeProperties properties);

    void applyResize();

    /** Undoes the resize; returns the layout the view has again. */
    ViewGroup.LayoutParams restoreSize();
}
