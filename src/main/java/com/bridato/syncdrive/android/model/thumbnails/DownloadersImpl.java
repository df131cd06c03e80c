/*
 * Registry mapping string keys to thumbnail downloaders; DownloadRequestCall picks one by the
 * request's downloaderKey.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import java.util.Hashtable;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DownloadersImpl implements ThumbnailCacheManager.Downloaders {

	/**
	 * Hashtable methods are synchronized; a null key or downloader throws NullPointerException,
	 * and an unknown key returns null.
	 */
	private Hashtable<String, ThumbnailCacheManager.Downloader> downloaderMap;

	@Inject
	public DownloadersImpl() {
		downloaderMap = new Hashtable<>();
	}

	@Override
	public final ThumbnailCacheManager.Downloader getDownloader( final String key ) {
		return downloaderMap.get(key);
	}

	@Override
	public final void setDownloader(final String key, final ThumbnailCacheManager.Downloader downloader) {
		downloaderMap.put(key, downloader);
	}
}
