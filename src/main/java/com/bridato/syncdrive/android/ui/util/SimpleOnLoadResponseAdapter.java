/*
 * Carries thumbnail load results from ThumbnailCacheManager onto an Activity's UI thread and into
 * ImageViews. When setActivity has given a still-living activity, onLoaded posts a
 * LoadResponseRunnable to it. The runnable sets the drawable on the target view if the view still
 * shows the same key, and otherwise returns a recycling drawable to the pool. It then calls the
 * subclass's deliver and releases pooled requests. Without a set or living activity, the request
 * is released at once and deliver is not called.
 */
package com.bridato.syncdrive.android.ui.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bridato.syncdrive.android.model.thumbnails.RecyclingBitmapDrawable;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;
import com.minonia.android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Objects;

public abstract class SimpleOnLoadResponseAdapter implements ThumbnailCacheManager.OnLoadResponseListener {

    private final Log log;
    /**
     * Held weakly so a pending load doesn't keep a finished activity alive. It stays null until
     * setActivity is called.
     */
    private WeakReference<Activity> activityRef;

    public SimpleOnLoadResponseAdapter(final Log pLog) {
        log = pLog;
    }

    public final void setActivity(Activity pActivity) {
        activityRef = new WeakReference<Activity>(pActivity);
    }

    @Override
    public final void onLoaded(final ThumbnailCacheManager.LoadRequest request,
                         final Drawable drawable) {
        Activity activity = null;
        if (activityRef != null) {
            activity = activityRef.get();
        }
        if (activity != null) {
            activity.runOnUiThread(new LoadResponseRunnable(request, drawable, this, log));
        } else {
            recycleRequest(request);
        }
    }

    /**
     * Only pooled requests are released: one reference is dropped and then the request is
     * recycled. Other requests are left untouched.
     */
    private static void recycleRequest(ThumbnailCacheManager.LoadRequest request) {
        if (request instanceof ThumbnailCacheManagerImpl.PoolableLoadRequest) {
            ((ThumbnailCacheManagerImpl.PoolableLoadRequest) request).decrementRefCount();
            ((ThumbnailCacheManagerImpl.PoolableLoadRequest) request).recycle();
        }
    }

    @Override
    public final void onLoadUrl(final ThumbnailCacheManager.LoadRequest request,
            final String url) {
        // URL results aren't handled here: the callback is only logged, and the request is neither
        // delivered nor recycled.
        log.error("SimpleOnLoadResponseAdapter", "not implemented");
    }

    protected static boolean equalsNullSafe(final String a,
            final String b) {
        final boolean result;
        // A null on either side gives false, even when both are null. For example, ("k1", "k1")
        // gives true and (null, null) gives false.
        if (a == null || b == null) {
            result = false;
        } else {
            // try the java version first, then the android version
            result = Objects.equals(a, b) || TextUtils.equals(a, b);
        }
        return result;
    }

    protected abstract void deliver(ThumbnailCacheManager.LoadRequest request);

    private static final class LoadResponseRunnable implements Runnable {

        private final Log log;
        private final ThumbnailCacheManager.LoadRequest request;
        private final Drawable drawable;
        private final SimpleOnLoadResponseAdapter adapter;

        private LoadResponseRunnable(final ThumbnailCacheManager.LoadRequest request, final Drawable drawable,
                final SimpleOnLoadResponseAdapter adapter, final Log log) {
            this.request = request;
            this.drawable = drawable;
            this.adapter = adapter;
            this.log = log;
        }

        @Override
        public void run() {
            boolean drawn = false;
            // The tag must be a WeakReference to the target ImageView. Any other tag, or a null
            // drawable, leaves the view unchanged.
            final Object tag = request.getTag();
            if (drawable != null && tag != null && tag instanceof WeakReference
                    && ((WeakReference<?>) tag).get() instanceof ImageView) {
                final ImageView view = (ImageView) ((WeakReference<?>) tag).get();
                // null check to be sure that the image view is still there
                // key check to be sure that it is still referring to the correct image
                if (view != null && equalsNullSafe(request.getKey(), (String) view.getTag())) {
                    if (drawable instanceof RecyclingBitmapDrawable) {
                        boolean isParked = ((RecyclingBitmapDrawable) drawable).isParked();
                        // A parked drawable already sits in the pool, so setting it on the view is
                        // skipped.
                        if (isParked) {
                            log.verboseFormat("SimpleOnLoadResponseAdapter",
                                    "already parked in pool, ignore.");
                        } else {
                            view.setImageDrawable(drawable);
                            drawn = true;
                        }
                    } else {
                        // bitmap can simply be set as is.
                        view.setImageDrawable(drawable);
                        drawn = true;
                    }
                }
            }
            // nothing has been drawn, so the drawable is no longer marked
            // as cached and can be returned to the pool.
            if (!drawn) {
                if (drawable instanceof RecyclingBitmapDrawable) {
                    ((RecyclingBitmapDrawable)drawable).setCached(false);
                }
            }
            // the adapter is notified in any case
            adapter.deliver(request);
            recycleRequest(request);
        }

    }

}
