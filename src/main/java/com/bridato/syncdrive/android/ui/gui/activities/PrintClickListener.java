/*
 * Forwards any click to printCurrentItem on the activity given at construction, ignoring which
 * view was clicked.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.view.View;

class PrintClickListener implements View.OnClickListener {
    final GalleryViewActivity activity;

    PrintClickListener(GalleryViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.printCurrentItem();
    }
}
