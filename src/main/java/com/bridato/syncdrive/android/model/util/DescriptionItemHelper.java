/*
 * Shows or hides a view holder's caption and secondary text view depending on whether their text
 * is empty. GONE also removes an empty view from the layout, so an empty row takes no space.
 */
package com.bridato.syncdrive.android.model.util;

import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DescriptionItemHelper {

    @Inject
    public DescriptionItemHelper() {
    }

    public static void updateTextVisibility(ViewHolder viewHolder) {
        if (viewHolder.caption != null) {
            if (viewHolder.caption.getText().length() == 0) {
                viewHolder.caption.setVisibility(View.GONE);
            } else {
                viewHolder.caption.setVisibility(View.VISIBLE);
            }
        }

        // instanceof is false for null or non-text views, so a secondary view that is absent or
        // not a TextView is left unchanged.
        if (viewHolder.getSecondaryView() instanceof TextView) {
            if (((TextView) viewHolder.getSecondaryView()).getText().length() == 0) {
                viewHolder.getSecondaryView().setVisibility(View.GONE);
            } else {
                viewHolder.getSecondaryView().setVisibility(View.VISIBLE);
            }
        }
    }
}
