/*
 * Watches one thumbnail load for a tray item and keeps that item's ImageView tag in step with it:
 * -1 while loading or after a failure, and the image index once the load completes.
 * DragEventListener later parses that tag to learn which image was dropped. A failed load is
 * retried by starting a new display with a fresh listener whose retry count is one higher. The
 * retry reuses the same target, options and size.
 */
package com.elsadex.libs.spa.adapters;

import android.graphics.Bitmap;

import com.elsadex.libs.spa.FFImage;
import com.elsadex.libs.spa.models.ViewHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

class CustomImageLoadingListener extends SimpleImageLoadingListener {
    private ViewHolder holder;
    private FFImage image;
    private ImageAware aware;
    private DisplayImageOptions options;
    private ImageSize size;
    /**
     * Number of retries already made for this image; 0 for the first attempt.
     */
    private int retryCount;

    // for outside callers
    public CustomImageLoadingListener(ViewHolder holder, FFImage image, ImageAware aware, DisplayImageOptions options, ImageSize size) {
        this(0, holder, image, aware, options, size);
    }

    // for recursive callers
    private CustomImageLoadingListener(int retryCount, ViewHolder holder, FFImage image, ImageAware aware, DisplayImageOptions options, ImageSize size) {
        this.retryCount = retryCount;
        this.holder = holder;
        this.image = image;
        this.aware = aware;
        this.options = options;
        this.size = size;
    }

    @Override
    public final void onLoadingStarted(String imageUri, View view) {
        // Clearing the tag when a load starts means a drop during loading reports -1 rather than
        // an index left on the view earlier.
        holder.imageView.setTag(-1);
    }

    @Override
    public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // Retry the load up to two more times
        if (retryCount < 2) {
            // Example: failures at counts 0 and 1 each start a retry, with listeners at counts 1
            // and 2; a failure at count 2 stops, so at most three attempts are made.
            String localUri = image.getThumbnailUrl();
            String uri = localUri.startsWith("http") ? localUri : String.format("file://%s", localUri);
            CustomImageLoadingListener listener = new CustomImageLoadingListener(retryCount + 1, holder, image,
                    aware, options, size);
            CustomImageLoadingProgressListener ProgressListener = new CustomImageLoadingProgressListener();
            ImageLoader.getInstance().displayImage(uri, aware, options, size, listener, ProgressListener);
        }
        // This also runs after a retry is scheduled, so the tag reads -1 until a later attempt
        // completes.
        holder.imageView.setTag(-1);
    }

    @Override
    public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // Store the image index in the image tag so that in drop operations,
        // we know which image was being dragged
        holder.imageView.setTag(image.getIndex());
    }
}
