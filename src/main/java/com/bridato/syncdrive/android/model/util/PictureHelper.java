/*
 * Decodes bitmaps from file paths, content URIs or app resources in two passes on one
 * BitmapFactory.Options. A bounds-only pass fills outWidth and outHeight, calculateSampleSize
 * turns them into a sample size against the smaller requested side, and a second pass decodes the
 * pixels with it. File and URI reads go through a new BufferedBitmapDecoder on each call, and
 * clearCache empties that decoder's stream pool. Resources are decoded with BitmapFactory
 * directly.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PictureHelper {

    private static final String TAG = "PictureHelper";

    private final Log log;


    @Inject
    public PictureHelper(Log log) {
        this.log = log;
    }

    public final Bitmap createPicture(String filePath, int maxWidth, int maxHeight, boolean shareable) {
        
        Bitmap bitmap = null;
        
        // An empty or null path returns null without decoding; only the log records why.
        if (TextUtils.isEmpty(filePath)) {
            log.verboseFormat(TAG, "createPicture, path is null");
        }
        else {
            BitmapDecoder decoder = new BufferedBitmapDecoder(log);

            bitmap = decodeScaled(decoder, filePath, null, null, maxWidth, maxHeight, shareable, true, null);
        }
        return bitmap;
    }

    /**
     * Runs only a bounds pass and returns {outWidth, outHeight} in that order.
     */
    public final int[] getImageSize(String filePath, byte[] inTempStorage) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inTempStorage = null;
        options.inJustDecodeBounds = true;

        new BufferedBitmapDecoder(log).decodeFile(filePath, options, true);

        int[] dimensions = new int[] { options.outWidth, options.outHeight };
        return dimensions;
    }

    public final Bitmap createPictureFromUri(ContentResolver cr, Uri _uri, int maxWidth, int maxHeight, byte[] inTempStorage) {
    	BitmapDecoder decoder = new BufferedBitmapDecoder(log);
        // A null path makes decodeScaled take the URI branch in both passes; shareable is always
        // true here.
        return decodeScaled(decoder, null, cr, _uri, maxWidth, maxHeight, true, true, inTempStorage);
    }

    /**
     * Decodes a bitmap from the file path or, when the path is empty, from the uri,
     * sampled down to fit the requested size.
     *
     * @param decoder The decoder to use to get the bitmap
     * @param scale If the bitmap must be scaled
     */
    private Bitmap decodeScaled(BitmapDecoder decoder, String filePath, ContentResolver cr, Uri _uri, int maxWidth, int maxHeight,
    		boolean shareable, boolean scale, byte[] inTempStorage) {
      long timeStamp = System.currentTimeMillis();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds pass only fills outWidth and outHeight. The same options object is reused
        // below for the full decode, so its fields are changed in place rather than rebuilt.
        options.inJustDecodeBounds = true;
        options.inTempStorage = inTempStorage;

        if (TextUtils.isEmpty(filePath)) {
            decoder.decodeUri(cr, _uri, null, options);

        }
        else {
            decoder.decodeFile(filePath, options, shareable);           
        }

    	final int imageWidth = options.outWidth;
    	final int imageHeight = options.outHeight;

    	log.verboseFormat(TAG, "bitmap width: %d, bitmap height: %d", imageWidth, imageHeight);
    	log.verboseFormat(TAG, "view width: %d, view height: %d", maxWidth, maxHeight);

    	int sampleSize = 1;

    	// An image smaller than the view in either dimension is not sampled down
    	if (imageWidth < maxWidth || imageHeight < maxHeight) {
    	    // Example: a 500x3000 image for an 800x600 view is narrower than the view, so it is
    	    // decoded at full size.
    	    sampleSize = 1;
    	} else {
    	    // Example: a 4000x3000 image for an 800x600 view gives target 600 and ratios 6 and 5,
    	    // so the sample size is 5. BitmapFactory rounds values that are not powers of two
    	    // down, so the image decodes at 1/4, which is 1000x750.
    	    sampleSize = calculateSampleSize(options, Math.min(maxWidth, maxHeight));
    	}

    	log.verboseFormat(TAG, "sample size: %s", Integer.toString(sampleSize));

    	options.inSampleSize = sampleSize;
    	options.inDither = false;
    	options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    	// Must be cleared so that the second pass decodes pixels rather than bounds only.
    	options.inJustDecodeBounds = false;
    	options.inScaled = scale;


        Bitmap decodedBitmap = null;
    	// Picks the same source as the bounds pass, so the sample size matches the image actually
    	// decoded.
    	if (TextUtils.isEmpty(filePath)) {
    	    decodedBitmap = decoder.decodeUri(cr, _uri, null, options);
    	}
    	else {
    	    decodedBitmap = decoder.decodeFile(filePath, options, shareable);
    	}

    	log.verboseFormat(TAG, "decode scaled file, took: %dms", System.currentTimeMillis()-timeStamp);

    	return decodedBitmap;
    } 

    /**
     * Unlike decodeScaled, the sample size is always computed. A resource smaller than the target
     * yields ratio 0, which calculateSampleSize raises to 1.
     */
    public final Bitmap createPictureFromResource(Context ctx, int resId, int maxWidth, int maxHeight) {
        // get the dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(ctx.getResources(), resId, options);

        // scale it
        final int sampleSize = calculateSampleSize(options, Math.min(maxWidth, maxHeight));
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        
        return BitmapFactory.decodeResource(ctx.getResources(), resId, options);
    }

    public static void clearCache() {
        // Static, so no PictureHelper instance is needed to empty the decoder's stream pool.
        BufferedBitmapDecoder.clearStreamPool();
    }
    /**
     * Calculates the sample size from the bitmap dimensions and the requested target size.
     *
     * @param options bitmap options determined by the bitmap factory
     * @param target the size requested of the image that's most restrictive
     * @return the sampleSize, at least 1
     */
    private int calculateSampleSize(final BitmapFactory.Options options, final int target) {
        log.verboseFormat(TAG, "size calculating..target= %d", target);
        final int bitmapWidth = options.outWidth;
        final int bitmapHeight = options.outHeight;
        int min_candidate = 1;
        int candidate = 1;

        // target must be positive, since 0 throws ArithmeticException in the integer division.
        // Taking the smaller ratio limits sampling by the side that is shorter relative to target.
        // Example: 1200x900 with target 300 gives min(4, 3) = 3.
        min_candidate = Math.min( bitmapWidth/target, bitmapHeight/target);
        log.verboseFormat(TAG, "bitmapWidth/target: %d",  bitmapWidth/target);
        log.verboseFormat(TAG, "bitmapHeight/target: %d", bitmapHeight/target);

        candidate = min_candidate;
        // A ratio of 0 means one side is smaller than target. 1 means decode at full size, so the
        // result is always at least 1.
        if (candidate == 0) {
            candidate = 1;
        } else {
            if (candidate > 1) {

                if ((bitmapWidth > target) && (bitmapWidth / candidate) < target) {
                    candidate -= 1;
                }
            }
            if (candidate > 1) {

                if ((bitmapHeight > target) && (bitmapHeight / candidate) < target) {
                    candidate -= 1;
                }
            }
            log.verboseFormat(TAG, "after calculation...candidate= %d", candidate);
        }
        return candidate;
    }
}
