/*
 * Declares a string-keyed bitmap cache whose put stores a bitmap with a timestamp and whose put
 * and get return drawables.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

interface BitmapCache {

    void configure(boolean localThumbnailAvailable, boolean remoteThumbnailAvailable);

    boolean contains(String key);

    BitmapDrawable get(String key, boolean setAsDefaultValue);

    BitmapDrawable put(String key, Bitmap bitmap, long timeStamp, boolean setAsDefaultValue);
}
