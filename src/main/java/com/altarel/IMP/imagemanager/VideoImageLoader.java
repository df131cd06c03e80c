/*
 * Grabs one frame from a video file described by a URL in the form built by buildVideoUrl. Query
 * parameter p holds the file path, t the frame time and o a one-letter seek mode. load reads
 * these, extracts the frame with MediaMetadataRetriever and, when the request asks for disk
 * caching, stores it through the request's DiskImageCache as a PNG with flags 1. Otherwise it
 * wraps the bitmap directly. Buckets are the URL with id 0.
 */
package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;

import com.altarel.util.URL;
import com.altarel.util.UrlEncoder;

import java.io.FileNotFoundException;
import java.io.IOException;

final class VideoImageLoader extends ImageLoader2 {

	@Override
	public final boolean isCacheable() {
		return false;
	}

	@Override
	public final ImageBucket fetchBucket(URL url, int minHeight, int maxHeight) throws IOException {
		return new ImageBucket(url, 0, true);
	}

	@Override
	public final Image load(ImageRequest request, ImageBucket bucket, Context context) throws IOException {
		URL url = bucket.getUrl();
		int bucketId = bucket.getBucketId();
		
		String path = url.getQueryParam("p");
		// getFrameAtTime takes this time in microseconds; a missing t means 0.
		long time = url.getLongQueryParam("t", 0L);
		int option = MediaMetadataRetriever.OPTION_PREVIOUS_SYNC;
		
		String value = url.getQueryParam("o");
		if (value != null && !value.isEmpty()) {
			char characterValue = value.charAt(0);
			// A letter other than these four keeps OPTION_PREVIOUS_SYNC.
			switch (characterValue) {
				case 'P': {
					option = MediaMetadataRetriever.OPTION_PREVIOUS_SYNC;
					break;
				}
				case 'N': {
					option = MediaMetadataRetriever.OPTION_NEXT_SYNC;
					break;
				}
				case 'C': {
					option = MediaMetadataRetriever.OPTION_CLOSEST_SYNC;
					break;
				}
				case 'c': {
					option = MediaMetadataRetriever.OPTION_CLOSEST;
					break;
				}
			}
		}
		
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			// If the source cannot be opened, the retriever is released and a
			// FileNotFoundException naming the URL is thrown.
			mmr.setDataSource(path);
		}
		catch (Exception exception) {
			mmr.release();
			
			throw new FileNotFoundException(url.toString());
		}

		Bitmap image = null;
		
		try {
			image = mmr.getFrameAtTime(time, option);
		}
		finally {
			// Released whether or not frame extraction throws.
			mmr.release();
		}
		
		if (image == null) {
			// A null frame is reported as an OutOfMemoryError carrying the URL.
			throw new OutOfMemoryError(url.toString());
		}

		Image result = null;

		if (request.getRequestOptions().isCacheOnDisk()) {
			String key = request.getCacheKey();
			result = request.getDiskCache().putBitmap(key, image, ExifInterface.ORIENTATION_NORMAL, bucketId, 1);
		} else {
			result = new Image(image, ExifInterface.ORIENTATION_NORMAL, true, bucketId);
		}
		
		return result;
	}
	
	public static URL buildVideoUrl(String path, long time, int option) {
		String url = "tth://video?p=" + UrlEncoder.encode(path) + "&t=" + Long.toString(time);
		// OPTION_PREVIOUS_SYNC is load's default, so it is left out of the URL. For OPTION_CLOSEST
		// and time 5000000, "&t=5000000&o=c" follows the encoded path. An unrecognised option adds
		// no o parameter.
		if (option != MediaMetadataRetriever.OPTION_PREVIOUS_SYNC) {
			String code = null;
			switch (option) {
				case MediaMetadataRetriever.OPTION_PREVIOUS_SYNC:
					code = "P";
					break;
				case MediaMetadataRetriever.OPTION_NEXT_SYNC:
					code = "N";
					break;
				case MediaMetadataRetriever.OPTION_CLOSEST_SYNC:
					code = "C";
					break;
				case MediaMetadataRetriever.OPTION_CLOSEST:
					code = "c";
					break;
			}
			
			if (code != null) {
				url += "&o=" + code;
			}
		}
		
		return new URL(url);
	}
}
