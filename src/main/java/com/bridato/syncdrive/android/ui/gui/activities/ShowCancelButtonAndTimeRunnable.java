package com.bridato.syncdrive.android.ui.gui.activities;

import android.view.View;

/**
 * Runnable implementation used to show the cancel button and the remaining time.
 * 
 */
class ShowCancelButtonAndTimeRunnable implements Runnable {

    UploadDownloadStatusActivityUtils utils;

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        // Requires utils to be set and, while an activity is attached, cancelButton non-null.
        if (null != utils.activity) {
            utils.cancelButton.setVisibility(View.VISIBLE);
            if (null != utils.remainingTimeView) {
                utils.remainingTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
}
