/*
 * Receives load progress from the image loader and does nothing with it.
 */
package com.elsadex.spa.verizonsdk.imagepicker;

import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

class CustomImageLoadingProgressListener implements ImageLoadingProgressListener {

    @Override
    public void onProgressUpdate(String imageUri, android.view.View view, int current, int total) {
    }
}
