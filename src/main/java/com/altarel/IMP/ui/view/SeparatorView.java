/*
 * A view with no drawing of its own whose size is its suggested minimum resolved against the
 * parent's measure spec, so its look comes from its background and minimum size.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public final class SeparatorView extends View {
    public SeparatorView(Context context) {
        this(context, null);
    }

    public SeparatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeparatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // ---- START View
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the spec size under EXACTLY, takes the smaller of minimum and spec
        // under AT_MOST, and uses the minimum under UNSPECIFIED.
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        // Every layout pass requests a redraw.
        invalidate();
    }
    // ---- END View
}
