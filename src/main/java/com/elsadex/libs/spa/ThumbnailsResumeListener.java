/*
 * When the dialog it listens to is dismissed, clears the activity's thumbnails-paused state
 * through the static setThumbnailsPaused, letting thumbnails resume.
 */
package com.elsadex.libs.spa;

import android.content.DialogInterface;

class ThumbnailsResumeListener implements DialogInterface.OnDismissListener {
    final FujifilmSPASDKActivity activity;

    ThumbnailsResumeListener(FujifilmSPASDKActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        FujifilmSPASDKActivity.setThumbnailsPaused(this.activity, false);
    }
}
