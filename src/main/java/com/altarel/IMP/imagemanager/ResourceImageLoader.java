/*
 * Loads images packaged with the app. A bucket is the URL itself with id 0, and results are never
 * cached, since isCacheable returns false. The URL path selects the lookup, the file-name part
 * gives the value, and the bitmap is decoded with the request's options and normal orientation.
 */
package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.altarel.util.URL;

import java.io.FileNotFoundException;
import java.io.IOException;

final class ResourceImageLoader extends ImageLoader2 {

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
		Resources resources = context.getResources();

		URL url = bucket.getUrl();
		String path = url.getPath();
		String value = url.getFileName();
		int id = 0;
		
		// "/rid" paths carry a numeric resource id, "/sid" paths a drawable name
		if (path.startsWith("/rid")) {
			// A non-numeric value throws NumberFormatException.
			id = Integer.parseInt(value);
		}
		else if (path.startsWith("/sid")) {
			// An unknown name yields id 0, so decodeResource returns null and a
			// FileNotFoundException names the URL.
			id = resources.getIdentifier(value, "drawable", context.getPackageName());
		}
		else {
			// Paths of any other form are not handled, and null is returned.
			return null;
		}
		
		Bitmap bitmap = BitmapFactory.decodeResource(resources, id, request.getDecodeOptions());
		if (bitmap == null) {
			throw new FileNotFoundException(url.toString());
		}

		return new Image(bitmap, ExifInterface.ORIENTATION_NORMAL, true, bucket.getBucketId());
	}
}
