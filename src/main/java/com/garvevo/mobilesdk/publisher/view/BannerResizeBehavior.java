package com.garvevo.mobilesdk.publisher.view;

/**
 * How the app wants a banner resize done: its type (null leaves the choice to the ad) and how long
 * it takes, in ms.
 */
public class BannerResizeBehavior {
    private BannerResizeType resizeType;
    private long duration;

    public BannerResizeBehavior(BannerResizeType resizeType, long duration) {
        this.resizeType = resizeType;
        this.duration = duration;
    }

    /** A copy, which the SDK may change without touching the app's own. */
    public BannerResizeBehavior(BannerResizeBehavior other) {
        this(other == null ? null : other.resizeType, other == null ? 0 : other.duration);
    }

    public final BannerResizeType getResizeType() { return resizeType; }
    public final void setResizeType(BannerResizeType resizeType) { this.resizeType = resizeType; }
    public final long getDuration() { return duration; }
}
