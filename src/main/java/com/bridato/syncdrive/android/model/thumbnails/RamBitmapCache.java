/*
 * In-memory bitmap cache contract adding removal and lookup by integer id or string key, drawable
 * lookup, clearing, and access to its bitmap recycler.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public interface RamBitmapCache extends BitmapCache {

    public abstract void removeBitmapByKey(String bitmapKey);
    public abstract void removeBitmap(int id);
    public abstract void putBitmap(int id, Bitmap bitmap);
    public abstract Bitmap getBitmap(int id);
    public abstract BitmapDrawable getDrawable(String key);
    public abstract BitmapRecyclar getBitmapRecyclar();
    public abstract void clear();

}
