/*
 * Resizes the ad view in place by rewriting its layout width and height. setResizeProperties
 * stores the requested size, and computeResizeProperties picks the scale and reports the resulting
 * pixel size. applyResize writes that size into the view's layout, and restoreSize puts back the
 * width and height saved at the first resize. The scale set by computeResizeProperties is the one
 * applyResize uses, so until it is called the scale stays 1.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

import android.view.ViewGroup;

import com.garvevo.mobilesdk.publisher.model.internal.ResizeProperties;
import com.garvevo.mobilesdk.publisher.view.BannerResizeProperties;
import com.garvevo.mobilesdk.publisher.view.BannerResizeType;

/**
 * Resizes the ad view within its layout, in pixels; the layout it had comes back on restore.
 */
public class InlineResizer implements Resizable {
    private final RichMediaView view;
    private ResizeProperties properties;
    private ViewGroup.LayoutParams original;
    private float scale = 1f;

    public InlineResizer(RichMediaView view) {
        this.view = view;
    }

    @Override
    public final void setResizeProperties(ResizeProperties properties) {
        this.properties = properties;
    }

    /**
     * ORMMA ads ask in density-independent units, the others in pixels.
     */
    public final BannerResizeProperties computeResizeProperties(boolean densityUnits) {
        // Example: density 2 and a request of 320 x 50 give 640 x 100 pixels; the cast truncates,
        // so 1.5 x 33 gives 49.
        scale = densityUnits ? view.getResources().getDisplayMetrics().density : 1f;
        return new BannerResizeProperties(BannerResizeType.INLINE, (int) (properties.getWidth() * scale),
                (int) (properties.getHeight() * scale), 0, 0);
    }

    @Override
    public final void applyResize() {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Only the first resize saves the layout, so after several resizes restore still returns
        // to the size before all of them.
        if (original == null && params != null) {
            original = new ViewGroup.LayoutParams(params);
        }
        ViewGroup.LayoutParams resized = params == null ? new ViewGroup.LayoutParams(0, 0) : params;
        resized.width = (int) (properties.getWidth() * scale);
        resized.height = (int) (properties.getHeight() * scale);
        view.setLayoutParams(resized);
    }

    @Override
    public final ViewGroup.LayoutParams restoreSize() {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // If the view had no layout when first resized, nothing was saved and the layout is
        // returned unchanged.
        if (original != null && params != null) {
            params.width = original.width;
            params.height = original.height;
            view.setLayoutParams(params);
        }
        return params;
    }
}
