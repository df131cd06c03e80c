package com.bridato.syncdrive.android.model.thumbnails;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.minonia.android.util.Log;

/**
 * Counts view, cache and display references. Once view and display counts reach zero, the bitmap
 * is handed to the recycler.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {

    private final Log log;

    private int viewRefs;

    private int cacheRefs;

    private int displayRefs;

    private boolean wasDisplayed;

    private boolean parked;

    /**
     * Static counters shared by all drawables and used only for the log rate.
     */
    private static int displayCount;
    private static int totalCount;

    private BitmapRecyclar recyclar;

    public RecyclingBitmapDrawable(final Log log, final Resources res, final Bitmap bitmap, final BitmapRecyclar r) {
        super(res, bitmap);
        this.log = log;
        recyclar = r;
    }

    /**
     * Notify the drawable that the displayed state has changed. Internally keeps a
     * reference count so you can't recycle the bitmap until it is no longer being displayed OR
     * cached in CacheEntry in disk and memory caches.
     * @param inUse - Is the drawable being displayed.
     */
    public final void setDisplaying(final boolean inUse) {
        synchronized (this) {
            if (inUse) {
                ++displayRefs;
                wasDisplayed = true;
            } else {
                --displayRefs;
            }
        }

        // Check to see if the bitmap can be released.
        recycleIfUnused();
    }

    public final void setCached(final boolean inCache) {
        synchronized (this) {
            if (inCache) {
                ++cacheRefs;
                ++totalCount;
            } else {
                --cacheRefs;
            }
        }
        if (0 >= cacheRefs) {
            recycleIfUnused();
        }
    }

    public final void setViewed(final boolean inView) {
        synchronized (this) {
            if (inView) {
                ++viewRefs;
            } else {
                --viewRefs;
            }
        }

        // Check to see if the bitmap can be released.
        recycleIfUnused();
    }

    private synchronized void recycleIfUnused() {
        // must double check viewRefs, displayRefs
        if ((viewRefs <= 0) && (displayRefs <= 0) && isBitmapValid()) {
            // This reduces to: never displayed and still cached. Such a drawable is kept and
            // counted; any other is parked.
            if (!wasDisplayed && (wasDisplayed || (0 < cacheRefs))) {
                ++displayCount;
                // Logs every 50th count, e.g. 50 of 200 cached gives rate 0.25.
                if (0 == (displayCount % 50)) {
                    log.verboseFormat("RecyclingBitmapDrawable", "UI{O: %d, T: %d, rate: %s}",
                            displayCount, totalCount, (double)displayCount / totalCount);
                }
            } else if (recyclar != null) {
                // Set before release so cache lookups treat this drawable as a miss.
                parked = true;
                recyclar.release(getBitmap());
            }
        }
    }

    public final synchronized boolean isParked() {
        return parked;
    }

    public final synchronized boolean isBitmapValid() {
        Bitmap bitmap = this.getBitmap();
        return (bitmap != null) && !bitmap.isRecycled();
    }
}
