package com.bridato.syncdrive.android.ui.gui.activities;

import android.view.View;

/**
 * Forwards any click to onPlayClick, ignoring which view was clicked.
 */
class PlayClickListener implements View.OnClickListener {
    final GalleryViewActivity activity;

    PlayClickListener(GalleryViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.onPlayClick();
    }
}
