/*
 * Holds the picker's display and selection settings, built through Builder and read by the
 * picker's fragment and adapter. Builder starts from defaults of 4 spans, no selection count
 * shown, no selection limit, check color 0 and resource ids 0. Each setter returns the builder, so
 * calls can be chained before build().
 */
package com.elsadex.spa.verizonsdk.imagepicker;

import java.io.Serializable;

public final class PickerOptions implements Serializable {
    private final int imageOnFailResId;
    private final int imageLoadingPlaceHolderResId;
    /**
     * The number of grid columns; the fragment also divides the screen width by it, and the scroll
     * threshold is multiplied by it.
     */
    private final int spanCount;
    /**
     * When true, the fragment shows the checked count in the action bar subtitle.
     */
    private final boolean showImageSelectionCount;
    /**
     * A value of 0 leaves the selection drawables unchanged in the adapter.
     */
    private int imageCheckColor;
    /**
     * A value of -1 means no limit; the adapter compares the checked count against any other
     * value.
     */
    private final int maxSelectionCount;

    public final boolean shouldShowImageSelectionCount() {
        return showImageSelectionCount;
    }

    public final int getImageOnFailResId() {
        return imageOnFailResId;
    }

    public final int getImageLoadingPlaceHolderResId() {
        return imageLoadingPlaceHolderResId;
    }

    public final int getImageCheckColor() {
        return imageCheckColor;
    }

    public final int getMaxSelectionCount() {
        return maxSelectionCount;
    }

    private PickerOptions(Builder builder) {
        this.imageOnFailResId = builder.imageOnFailResId;
        this.imageLoadingPlaceHolderResId = builder.imageLoadingPlaceHolderResId;
        this.spanCount = builder.spanCount;
        this.showImageSelectionCount = builder.showImageSelectionCount;
        this.imageCheckColor = builder.imageCheckColor;
        this.maxSelectionCount = builder.maxSelectionCount;
    }

    public final int getSpanCount() {
        return this.spanCount;
    }

    public static final class Builder {
        private int imageOnFailResId;
        private int imageLoadingPlaceHolderResId;
        private int spanCount = 4;
        private boolean showImageSelectionCount = false;
        private int imageCheckColor;
        /**
         * Stays -1 unless limitSelectionTo100 is called.
         */
        private int maxSelectionCount = -1;

        public final Builder setImageLoadingPlaceHolderResId(int drawableResId) {
            this.imageLoadingPlaceHolderResId = drawableResId;

            return this;
        }

        public final Builder setImageOnFailResId(int drawableResId) {
            this.imageOnFailResId = drawableResId;

            return this;
        }

        // The argument is ignored
        public final Builder useThreeSpans(int drawableResId) {
            this.spanCount = 3;

            return this;
        }

        // The argument is ignored
        public final Builder limitSelectionTo100(int drawableResId) {
            this.maxSelectionCount = 100;

            return this;
        }

        public final PickerOptions build() {
            return new PickerOptions(this);
        }
    }
}
