/*
 * Receives progress updates for tray thumbnail loads and ignores them; it only fills
 * displayImage's progress argument.
 */
package com.elsadex.libs.spa.adapters;

import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

class CustomImageLoadingProgressListener implements ImageLoadingProgressListener {

    CustomImageLoadingProgressListener() {
    }

    @Override
    public void onProgressUpdate(String imageUri, android.view.View view, int current, int total) {
    }
}
