package com.minonia.mockable.android.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Provides utility methods for {@link Bitmap}.
 */
@Singleton
public class BitMapUtils {

	/**
	 * Instantiates a new BitMapUtils.
	 *
	 */
	@Inject
	public BitMapUtils() {

	}

	/**
	 * Create a new mutable bitmap of the given size and configuration.
	 *
	 * @return the new bitmap
	 *
	 * @see Bitmap#createBitmap(int, int, Bitmap.Config)
	 */
	public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
		// Memory depends on config: ARGB_8888 uses 4 bytes per pixel, so 100 x 50 takes 20,000
		// bytes. A width or height of zero or less throws IllegalArgumentException.
		return Bitmap.createBitmap(width,height,config);
	}

	/**
	 * Create a bitmap from a subset of the source bitmap.
	 *
	 * @return the new bitmap
	 *
	 * @see Bitmap#createBitmap(Bitmap, int, int, int, int)
	 */
	public static Bitmap createSubBitmap(Bitmap srcBmp, int x, int y, int width, int height) {
		 // The rectangle from x,y of width x height must lie inside srcBmp or
		 // IllegalArgumentException is thrown. When it covers the whole immutable source, the
		 // source itself may be returned.
		 return Bitmap.createBitmap(srcBmp,x,y,width,height);
	}

	/**
	 * Create a bitmap from a subset of the source bitmap transformed by the given matrix.
	 *
	 * @return the new bitmap
	 *
	 * @see Bitmap#createBitmap(Bitmap, int, int, int, int, Matrix, boolean)
	 */
	public static Bitmap createTransformedBitmap(Bitmap src, int x, int y, int width, int height, Matrix matrix, boolean filter) {
		// The matrix is applied to the region from x,y. The result takes the transformed
		// bounds: rotating a 200 x 100 region by 90 degrees gives 100 x 200.
		return Bitmap.createBitmap(src, x, y, width, height, matrix, filter);
	}
	
	/**
	 * Decode a file path into a bitmap.
	 *
	 * @return the decoded bitmap, or null if it could not be decoded
	 *
	 * @see BitmapFactory#decodeFile(String, BitmapFactory.Options)
	 */
	public static Bitmap decodeFile(String pathName, BitmapFactory.Options opts) {
		// With opts.inJustDecodeBounds set, null is returned and only the out fields of opts are
		// filled.
		return BitmapFactory.decodeFile(pathName, opts);
	}

	/**
	 * Decode a resource into a bitmap.
	 *
	 * @return the decoded bitmap, or null if it could not be decoded
	 *
	 * @see BitmapFactory#decodeResource(Resources, int)
	 */
	public static Bitmap decodeResource(Resources res, int id) {
		// Resource images are scaled to the screen density by default, so the pixel size can
		// differ from the image file.
		return BitmapFactory.decodeResource(res, id);
	}
}
