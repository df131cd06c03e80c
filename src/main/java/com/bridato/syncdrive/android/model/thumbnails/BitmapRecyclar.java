/*
 * Declares a pool that takes released bitmaps and hands them out again by requested size.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import android.graphics.Bitmap;

public interface BitmapRecyclar {

    int getSquareSide();

    void setMaxPoolSize(int poolSize);

    void release(Bitmap bitmap);

    Bitmap acquire(int width, int height);

    boolean hasSquareBitmaps();
}
