/*
 * Receives thumbnail load callbacks for a ThumbnailHelper and reads its package-private activity,
 * log and imageView fields. A loaded drawable is set on the helper's image view on the activity's
 * UI thread. Errors for value requests are logged with their key, and drawables pass through
 * unchanged.
 */
package com.bridato.syncdrive.android.ui.util;

import android.graphics.drawable.Drawable;

import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;

class ThumbnailLoadListener implements ThumbnailCacheManager.OnLoadResponseListener {
	ThumbnailHelper helper;

	ThumbnailLoadListener(ThumbnailHelper helper)
	{
		this.helper = helper;
	}

	@Override
	public void onLoadError(ThumbnailCacheManager.LoadRequest loadRequest, Throwable e)
	{
		// Errors from other request types are dropped without logging.
		if ((loadRequest instanceof ThumbnailCacheManagerImpl.ValueLoadRequest))
			helper.log.error("ThumbnailHelper", "can't find value for contentToken: %s", new Object[] {((ThumbnailCacheManagerImpl.ValueLoadRequest)loadRequest).getValueKey()});
	}

	@Override
	public Drawable transformDrawable(Drawable drawable, ThumbnailCacheManager.LoadRequest loadRequest) {
		return drawable;
	}

	@Override
	public void onLoadUrl(ThumbnailCacheManager.LoadRequest loadRequest, String s)
	{
	}

	@Override
	public void onLoaded(ThumbnailCacheManager.LoadRequest loadRequest, final Drawable drawable)
	{
		// A null drawable leaves the current image in place. runOnUiThread is needed because views
		// may only be changed on the UI thread.
		if (drawable != null)
			helper.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					helper.imageView.setImageDrawable(drawable);
				}
			});
	}
}
