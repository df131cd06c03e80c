/*
 * Decodes a photo file into a downsampled RGB_565 bitmap whose width and height are both even. A
 * bounds-only pass reads the image size first. sampleSizeFor then turns the larger side into a
 * power-of-two sample size, and the full decode uses it.
 */
package com.altarel.realtimes.curation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapLoader {

    public Bitmap decodeSampled(String photoPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Example: a 4000-pixel side gives a sample size of 8, so the decoded side is about 500.
        options.inSampleSize = sampleSizeFor(getMaxDimension(photoPath));
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap result = null;
        Bitmap bitmap = BitmapFactory.decodeFile(photoPath, options);
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // A 501x300 result is cropped to 500x300; a null decode, for example from an
            // unreadable file, returns null.
            if (width % 2 == 1 || height % 2 == 1) {
                width -= width % 2;
                height -= height % 2;
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
            }

            result = bitmap;
        }
        return result;
    }

    private int getMaxDimension(String photoPath) {
        // Decode image size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, options);
        return Math.max(options.outHeight, options.outWidth);
    }

    private int sampleSizeFor(int size) {
        // Keeps the larger side in the 256–511 range: 300 gives shift 0 and size 1, while 512
        // gives shift 1 and size 2.
        int shift = 31 - Integer.numberOfLeadingZeros(size) - 8;
        // Images smaller than 256 pixels are not downsampled
        return shift > 0 ? 1 << shift : 1;
    }
}
