/*
 * Tracks one thumbnail load in a picker cell and uses the image view's tag as the cell's
 * selectable state. A start sets the tag to -1. A finish sets it to the adapter position, but only
 * for active content. While fewer than two retries have run, a failure starts a new load of the
 * local file with a fresh listener whose retry count is one higher.
 */
package com.elsadex.spa.verizonsdk.imagepicker;

import android.graphics.Bitmap;

import com.elsadex.spa.verizonsdk.models.ThumbnailContent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

class CustomImageLoadingListener extends SimpleImageLoadingListener {
    private ViewHolder viewHolder;
    private int position;
    private ThumbnailContent content;
    private ImageSize size;
    /**
     * Starts at 0 from the public constructor, and each listener made on failure carries
     * retryCount + 1.
     */
    private int retryCount;

    public CustomImageLoadingListener(ViewHolder vH, int aPosition, ThumbnailContent cp, ImageSize is) {
        this(vH, aPosition, cp, is, 0);
    }

    private CustomImageLoadingListener(ViewHolder viewHolder, int aPosition, ThumbnailContent content, ImageSize is, int retry) {
        this.viewHolder = viewHolder;
        this.position = aPosition;
        this.content = content;
        this.size = is;
        this.retryCount = retry;
    }

    // Marks the image as not loaded, so it cannot be selected
    @Override
    public final void onLoadingStarted(String imageUri, View view) {
        this.viewHolder.imageView.setTag(-1);
    }

    // Retries loading the local thumbnail, at most twice
    @Override
    public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // A new load starts at counts 0 and 1, so a thumbnail is tried at most three times in all;
        // at count 2 the failure stands and the tag stays -1.
        if (retryCount < 2) {
            String str = "file://" + content.getThumbnail();
            ImageViewAware imageAware = new ImageViewAware(viewHolder.imageView, false);
            CustomImageLoadingListener loadingListener = new CustomImageLoadingListener(viewHolder, position, content, size, retryCount + 1);
            CustomImageLoadingProgressListener progressListener = new CustomImageLoadingProgressListener();

            ImageLoader.getInstance().displayImage(str, imageAware, null, size, loadingListener, progressListener);
        }
    }

    @Override
    public final void onLoadingComplete(String imageUri, View view, Bitmap aBitmap) {
        // Inactive content keeps the -1 tag from onLoadingStarted, so its cell never becomes
        // selectable, even once its image is shown.
        if (content.getActive())
            this.viewHolder.imageView.setTag(position);
    }
}
