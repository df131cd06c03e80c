package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bridato.syncdrive.android.ui.R;

/**
 * This class <code>TimelineDeviderDecoratoration</code> surrounds each timeline item with an equal offset.
 */
public class TimelineDeviderDecoratoration extends RecyclerView.ItemDecoration {

    // half of the divider size on each side of an item
    private int offset;

    public TimelineDeviderDecoratoration(final Context context) {
        final Resources res = context.getResources();
        // Half the divider on each side, so two neighbouring items end up one divider apart.
        // Example: 8 px gives 4 px each. An odd size loses a pixel.
        offset = res.getDimensionPixelSize(R.dimen.F) / 2;
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
        outRect.set(offset, offset, offset, offset);
    }
}
