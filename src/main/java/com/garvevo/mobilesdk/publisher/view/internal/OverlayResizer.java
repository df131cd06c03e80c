/*
 * Moves and resizes the ad view over its siblings. computeResizeProperties turns the stored
 * request into pixels and an offset, and applyResize reads that last result, so the compute call
 * must come first. applyResize sets the layout size, shifts the view by translation and brings it
 * to the front. restoreSize puts back the width, height and translation saved at the first apply.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

import android.view.ViewGroup;

import com.garvevo.mobilesdk.publisher.model.internal.ResizeProperties;
import com.garvevo.mobilesdk.publisher.view.BannerResizeProperties;
import com.garvevo.mobilesdk.publisher.view.BannerResizeType;

/**
 * Resizes the ad view over the layout: size in density-independent units, moved by the offset
 * from where the banner sits (kept on screen unless the ad allows otherwise).
 */
public class OverlayResizer implements Resizable {
    private final RichMediaView view;
    private ResizeProperties properties;
    private BannerResizeProperties computed;
    private ViewGroup.LayoutParams original;
    private float originalX;
    private float originalY;

    public OverlayResizer(RichMediaView view) {
        this.view = view;
    }

    @Override
    public final void setResizeProperties(ResizeProperties properties) {
        this.properties = properties;
    }

    public final BannerResizeProperties computeResizeProperties() {
        float density = view.getResources().getDisplayMetrics().density;
        int width = (int) (properties.getWidth() * density);
        int height = (int) (properties.getHeight() * density);
        // -99999 asks for the overlay where the banner is
        int offsetX = properties.getOffsetX() == -99999 ? 0 : (int) (properties.getOffsetX() * density);
        int offsetY = properties.getOffsetY() == -99999 ? 0 : (int) (properties.getOffsetY() * density);
        // Example: screen 1080 wide, width 600, view at x 100; the offset is clamped to -100..380,
        // so an asked 500 becomes 380 and the right edge lands at 100 + 380 + 600 = 1080.
        if (!properties.isAllowOffscreen()) {
            int screenWidth = view.getResources().getDisplayMetrics().widthPixels;
            int screenHeight = view.getResources().getDisplayMetrics().heightPixels;
            width = Math.min(width, screenWidth);
            height = Math.min(height, screenHeight);
            offsetX = Math.max(-(int) view.getX(), Math.min(offsetX, screenWidth - width - (int) view.getX()));
            offsetY = Math.max(-(int) view.getY(), Math.min(offsetY, screenHeight - height - (int) view.getY()));
        }
        computed = new BannerResizeProperties(BannerResizeType.OVERLAY, width, height, offsetX, offsetY);
        return computed;
    }

    @Override
    public final void applyResize() {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Saving only once keeps the pre-resize translation, so the offset is added to it each
        // time instead of piling up over repeated resizes.
        if (original == null) {
            original = params == null ? null : new ViewGroup.LayoutParams(params);
            originalX = view.getTranslationX();
            originalY = view.getTranslationY();
        }
        ViewGroup.LayoutParams resized = params == null ? new ViewGroup.LayoutParams(0, 0) : params;
        resized.width = computed.getWidth();
        resized.height = computed.getHeight();
        view.setLayoutParams(resized);
        view.setTranslationX(originalX + computed.getOffsetX());
        view.setTranslationY(originalY + computed.getOffsetY());
        // The enlarged view is drawn above the other children of its parent.
        view.bringToFront();
    }

    @Override
    public final ViewGroup.LayoutParams restoreSize() {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // With no layout saved at the first apply, neither size nor translation is put back.
        if (original != null && params != null) {
            params.width = original.width;
            params.height = original.height;
            view.setLayoutParams(params);
            view.setTranslationX(originalX);
            view.setTranslationY(originalY);
        }
        return params;
    }
}
