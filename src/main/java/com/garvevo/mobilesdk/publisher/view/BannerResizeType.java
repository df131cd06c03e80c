package com.garvevo.mobilesdk.publisher.view;

/**
 * How a banner grows: within the layout (pushing its neighbours) or over it.
 */
public enum BannerResizeType {
    INLINE,
    OVERLAY
}
