/*
 * Resizes a RichMediaView by choosing between an inline resizer and an overlay resizer. resize
 * first computes banner properties with a resizer picked by ad type, then asks the view which
 * resize behavior to use. If the chosen type differs from the computed one, the properties are
 * converted before one resizer applies them and the other is dropped. The resized flag and the two
 * resizer fields are shared state: resetResize restores the size through whichever resizer is
 * still held and clears the flag.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

import android.view.ViewGroup;

import com.garvevo.mobilesdk.publisher.bridge.js.JavaScriptLibrary;
import com.garvevo.mobilesdk.publisher.deviceinfo.DeviceInformationProvider;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.model.internal.ResizeProperties;
import com.garvevo.mobilesdk.publisher.view.BannerResizeBehavior;
import com.garvevo.mobilesdk.publisher.view.BannerResizeProperties;
import com.garvevo.mobilesdk.publisher.view.BannerResizeType;

public class ResizeStrategy {

    private static final SDKLogger logger = SDKLogger.getLogger(ResizeStrategy.class);

    /**
     * Becomes true once a resize has been applied; while it is true, an overlay resize reuses the
     * existing overlayResizer rather than creating a new one.
     */
    private boolean resized = false;
    /**
     * After a resize completes, at most one of the two resizers is non-null, because applying one
     * sets the other to null.
     */
    private OverlayResizer overlayResizer;
    private InlineResizer inlineResizer;
    private RichMediaView richMediaView;

    public ResizeStrategy(RichMediaView richMediaView) {
        this.richMediaView = richMediaView;
    }

    /**
     * Uses overlayResizer if present, otherwise inlineResizer, and returns that resizer's layout
     * params, or null when neither exists. It clears resized in every case but keeps the resizer
     * objects.
     */
    public final ViewGroup.LayoutParams resetResize() {
        ViewGroup.LayoutParams params = null;
        if (overlayResizer != null) {
            params = overlayResizer.restoreSize();
        } else if (inlineResizer != null) {
            params = inlineResizer.restoreSize();
        }
        resized = false;
        return params;
    }

    public final void resize(AdType type, ResizeProperties properties) {
        try {
            BannerResizeProperties bannerProperties = null;
            // GARVEVO_SIMPLE and ORMMA share one reused InlineResizer and differ only in the flag
            // passed to computeResizeProperties: false and true.
            switch (type) {
                case GARVEVO_SIMPLE:
                    if (inlineResizer == null) {
                        inlineResizer = new InlineResizer(richMediaView);
                    }
                    inlineResizer.setResizeProperties(properties);
                    bannerProperties = inlineResizer.computeResizeProperties(false);
                    break;
                case ORMMA:
                    if (inlineResizer == null) {
                        inlineResizer = new InlineResizer(richMediaView);
                    }
                    inlineResizer.setResizeProperties(properties);
                    bannerProperties = inlineResizer.computeResizeProperties(true);
                    break;
                case MRAID:
                    // A new OverlayResizer is created unless an earlier applied resize left one,
                    // so successive resizes keep working on the same overlay.
                    if (!resized || overlayResizer == null) {
                        overlayResizer = new OverlayResizer(richMediaView);
                    }
                    overlayResizer.setResizeProperties(properties);
                    bannerProperties = overlayResizer.computeResizeProperties();
                    break;
                default:
                    logger.warn("Resize is not supported for " + type.name() + " types.");
                    break;
            }
            BannerResizeBehavior behavior = new BannerResizeBehavior(richMediaView.requestResizeBehavior(bannerProperties));
            // If the view's behavior names no resize type, the type that the resizer computed is
            // used instead.
            if (behavior.getResizeType() == null) {
                behavior.setResizeType(bannerProperties.getResizeType());
            }
            if (behavior.getResizeType().equals(BannerResizeType.INLINE)) {
                if (inlineResizer == null) {
                    inlineResizer = new InlineResizer(richMediaView);
                }
                // The properties are converted from the computed type to the chosen one; dropping
                // overlayResizer makes the inline resizer the only active one.
                inlineResizer.setResizeProperties(adaptProperties(bannerProperties.getResizeType(), behavior, properties));
                overlayResizer = null;
                inlineResizer.applyResize();
            } else {
                if (!resized || overlayResizer == null) {
                    overlayResizer = new OverlayResizer(richMediaView);
                }
                overlayResizer.setResizeProperties(adaptProperties(bannerProperties.getResizeType(), behavior, properties));
                overlayResizer.computeResizeProperties();
                inlineResizer = null;
                overlayResizer.applyResize();
            }
            resized = true;
        } catch (Exception e) {
            // On failure, a size set by an earlier successful resize is restored, and the view's
            // JavaScript receives an error event tagged resize.
            if (resized) {
                resetResize();
            }
            logger.error("Failed to resize.", e);
            richMediaView.injectJavaScript(JavaScriptLibrary.buildErrorEvent(e.getMessage(), "resize"));
        }
    }

    public final boolean isResized() {
        return resized;
    }

    /**
     * Converts properties between units only when the computed type and the chosen type differ,
     * and always applies the behavior's duration. Example at density 2.0: an inline 300x250 px ad
     * becomes an overlay of 150x125; an overlay of 320x50 becomes inline 640x100 px. The int casts
     * truncate, so 301 / 2.0 gives 150.
     */
    private ResizeProperties adaptProperties(BannerResizeType type, BannerResizeBehavior behavior, ResizeProperties properties) {
        BannerResizeType targetType = behavior.getResizeType();
        long duration = behavior.getDuration();
        float density = new DeviceInformationProvider(richMediaView.getContext()).getScreenDensity();
        if (type.equals(BannerResizeType.INLINE) && targetType.equals(BannerResizeType.OVERLAY)) {
            // Inline to overlay: sizes are converted from pixels to density-independent units.
            ResizeProperties adapted = new ResizeProperties();
            // Only the size and duration come from the inputs; the offsets of -99999, the
            // top-right close position and disabled off-screen placement are fixed.
            adapted.setOffsetX(-99999);
            adapted.setOffsetY(-99999);
            adapted.setWidth((int) (properties.getWidth() / density));
            adapted.setHeight((int) (properties.getHeight() / density));
            adapted.setClosePosition(ResizeProperties.ClosePosition.TOP_RIGHT);
            adapted.setAllowOffscreen(false);
            adapted.setDuration(duration);
            properties = adapted;
        } else if (type.equals(BannerResizeType.OVERLAY) && targetType.equals(BannerResizeType.INLINE)) {
            // Overlay to inline: sizes are converted from density-independent units to pixels.
            ResizeProperties adapted = new ResizeProperties();
            adapted.setWidth((int) (properties.getWidth() * density));
            adapted.setHeight((int) (density * properties.getHeight()));
            adapted.setClosePosition(properties.getClosePosition());
            adapted.setDuration(duration);
            properties = adapted;
        } else {
            // When the types match, the caller's object is changed in place and returned.
            properties.setDuration(duration);
        }
        return properties;
    }

    /**
     * Prefers inlineResizer over overlayResizer and is null before the first resize; after
     * resetResize it still returns the last resizer used.
     */
    public final Resizable getActiveResizer() {
        return inlineResizer != null ? inlineResizer : overlayResizer != null ? overlayResizer : null;
    }
}
