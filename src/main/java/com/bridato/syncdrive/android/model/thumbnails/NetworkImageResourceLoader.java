/*
 * Downloads an image stream, copies it whole into a pooled in-memory buffer, reads its EXIF
 * orientation and bounds, then decodes a bitmap either into a recycled bitmap or with a computed
 * sample size and rotation. fetchBitmap drives the download and picks target dimensions, then
 * passes the stream to decodeSampledBitmapFromStream, which records the orientation-adjusted
 * source size for getWidth and getHeight. Two static counters shared by every instance track how
 * often a recycled bitmap was found. Read and decode failures are logged and yield null.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.ModelException;
import com.minonia.android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import org.apache.commons.io.IOUtils;

@AutoFactory
/* package */ class NetworkImageResourceLoader {
    /**
     * Source width after swapping for a 90 or 270 degree orientation; overwritten by each decode
     * that gets past buffering, so it reflects the last such call.
     */
    private int width;

    private int height;

    private final Log log;

    /**
     * Count of decodes that obtained a recycled bitmap; with mTotalCount it gives the hit rate
     * logged every 100 decodes. Being static, both totals span all loaders.
     */
    private static int mHitCount;
    private static int mTotalCount;

    private final BitmapRecyclar bitmapRecyclar;

    ThumbnailCacheManager.Downloader downloader;

    private Exif exif;

    ThumbnailCachingConfig thumbnailCachingConfig;

    public NetworkImageResourceLoader(@Provided ThumbnailCachingConfig pThumbnailCachingConfig,
                                      @Provided Log log, @Provided Exif exif,
                                      ThumbnailCacheManager.Downloader downloader, BitmapRecyclar bitmapRecyclar) {
        this.thumbnailCachingConfig = pThumbnailCachingConfig;
        this.downloader = downloader;
        this.log = log;
        this.exif = exif;
        this.bitmapRecyclar = bitmapRecyclar;
    }

    /**
     * Returns null when the downloader yields no stream, when decoding fails, or when download or
     * closing throws IOException; try-with-resources closes the stream in each case. An expected
     * dimension of zero or less is replaced by the config's getDiskCacheSize for width and
     * getDiskCacheLimit for height.
     */
    public final Bitmap fetchBitmap(String pURL, String pMediaItemId, ThumbnailCacheManager.ShareCollectionItemRequestTag pTag,
                        int pReqWidth, int pReqHeight, int expectedWidth, int expectedHeight) throws ModelException {
        Bitmap areturn = null;
        try (InputStream inputStream = this.downloader.download(pURL, pMediaItemId, pTag) ) {
            if (inputStream != null) {
                areturn = decodeSampledBitmapFromStream(inputStream, pReqWidth, pReqHeight,
                        expectedWidth <= 0 ? thumbnailCachingConfig.getDiskCacheSize() : expectedWidth,
                        expectedHeight <= 0 ? thumbnailCachingConfig.getDiskCacheLimit() : expectedHeight);
                if (areturn == null) {
                    this.log.error("NetworkImageResourceLoader", "can't decode bitmap!");
                }
            } else {
                this.log.warn("NetworkImageResourceLoader", "response data is null!");
            }
        } catch (IOException e) {
            // Download or close failures are ignored
        }
        return areturn;
    }

    /**
     * The stream is copied into a buffer first because the same bytes are decoded more than once:
     * once for bounds only, then for pixels, and again from a fresh stream if reuse of a recycled
     * bitmap is rejected.
     */
    private Bitmap decodeSampledBitmapFromStream(InputStream inputStream, int reqWidth, int reqHeight, int expectedWidth, int expectedHeight) {
        Bitmap result = null;
        mTotalCount++;
        // Every hundredth call logs totals and hit rate, e.g. 100 calls with 25 hits logs a rate
        // of 0.25.
        if ((mTotalCount % 100) == 0) {
            this.log.verboseFormat("NetworkImageResourceLoader", "mTotalCount: %d, mHitCount: %d, rate: %s", mTotalCount, mHitCount, (double) mHitCount / mTotalCount);
        }

        // The holder goes back to the pool through recycle; each early return below recycles it
        // first.
        PoolableOutputStream holder = PoolableOutputStream.obtain();
        ByteArrayInputStream inputStream1 = null;
        ByteArrayInputStream inputStream2 = null;
        ByteArrayInputStream bais = null;

        try (ReusableByteArrayOutputStream bout = holder.getBuffer() ) {
            int orientation = 0;
            try {
                try {
                    // One retry after an interrupted read; a second failure is an IOException
                    // caught below, which makes the method return null.
                    bout.readFrom(inputStream);
                } catch (InterruptedIOException e) {
                    this.log.warn("NetworkImageResourceLoader", "InterruptedIOException on reading bitmap stream, retrying");
                    bout.readFrom(inputStream);
                }
                bout.flush();
                // Orientation is read from the raw bytes before decoding so the bounds can be
                // swapped and the decoded bitmap rotated.
                orientation = exif.getExifOrientation(bout.getBuffer());
                inputStream2 = new ByteArrayInputStream(bout.getBuffer(), 0, bout.size());
            } catch (IOException e) {
                this.log.verboseWithThrowable("NetworkImageResourceLoader", "dumpData error: %s", e);
                inputStream2 = null;
            }
            if (inputStream2 == null) {
                this.log.verboseFormat("NetworkImageResourceLoader", "inputStream null, do nothing");
                holder.recycle();
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only pass fills outWidth and outHeight without allocating pixels;
            // inTempStorage lends the buffer's read array as decode scratch space.
            options.inJustDecodeBounds = true;
            options.inTempStorage = bout.getReadBuffer();
            BitmapFactory.decodeStream(inputStream2, null, options);
            // Division binds before the mask, so 90 gives 1 and 270 gives 3 (odd: width and height
            // swap), while 0 and 180 give even values and keep them.
            if (1 == (orientation / 90 & 0x1)) {
                height = options.outWidth;
                width = options.outHeight;
            } else {
                height = options.outHeight;
                width = options.outWidth;
            }

            this.log.verboseFormat("NetworkImageResourceLoader", "contentLen: %d, orientation: %d, orignal {w: %d, h: %d}, expected {w: %d, h: %d}", bout.size(), orientation, options.outWidth, options.outHeight, expectedWidth, expectedHeight);
            options.inJustDecodeBounds = false;
            // A second stream over the same bytes, since the bounds pass consumed inputStream2.
            bais = new ByteArrayInputStream(bout.getBuffer(), 0, bout.size());
            // A recycled bitmap is only reused below API 19 for square requests matching the recycler's side
            boolean useInBitmap = true;
            // Below API 19 BitmapFactory can decode into inBitmap only for an image of the same
            // size with inSampleSize 1, hence these checks: a 200x200 request with expected
            // 200x200 and a recycler side of 200 tries reuse, any mismatch does not.
            if ((Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) || (reqWidth != reqHeight) || (expectedWidth != expectedHeight)) {
                useInBitmap = false;
            } else if (reqWidth != expectedWidth || (expectedWidth != bitmapRecyclar.getSquareSide())) {
                useInBitmap = false;
            }
            if (useInBitmap) {
                // A null from the recycler falls through to the sampled decode below with a
                // mutable result.
                Bitmap bitmap = bitmapRecyclar.acquire(expectedWidth, expectedWidth);
                if (bitmap == null) {
                    useInBitmap = false;
                    options.inMutable = true;
                } else {
                    mHitCount++;
                    options.inBitmap = bitmap;
                    options.inMutable = true;
                    options.inSampleSize = 1;
                    Bitmap result1 = null;
                    try {
                        // On success the bitmap is returned as decoded, with no rotation step.
                        result1 = BitmapFactory.decodeStream(bais, null, options);
                        result = result1;
                        holder.recycle();
                        return result;
                    } catch (IllegalArgumentException e) {
                        this.log.verboseFormat("NetworkImageResourceLoader", "Exc: %s", e);
                        useInBitmap = false;
                        inputStream1 = new ByteArrayInputStream(bout.getBuffer(), 0, bout.size());
                        options.inBitmap = null;
                        options.inMutable = true;
                    } catch (OutOfMemoryError e) {
                        this.log.verboseWithThrowable("NetworkImageResourceLoader", "decodeSampledBitmapFromStream, e: %s", e);
                        holder.recycle();
                        return result;
                    }
                }
            }
            if (!useInBitmap) {
                if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
                    options.inMutable = false;
                }
                // These still hold the unrotated bounds from the bounds pass, so sampling compares
                // raw dimensions with the expected ones.
                int bitmapHeight = options.outHeight;
                int bitmapWidth = options.outWidth;
                // A zero expected size takes the image's own size, so that side never triggers
                // downscaling.
                if (expectedHeight == 0) {
                    expectedHeight = bitmapHeight;
                }
                if (expectedWidth == 0) {
                    expectedWidth = bitmapWidth;
                }
                int inSampleSize = 1;
                // The factor is the shorter side divided by its target, rounded: 4000x3000 with
                // expected 400x400 gives round(3000 / 400) = round(7.5) = 8. A shorter side under
                // half its target rounds to 0, which BitmapFactory treats as 1.
                if (bitmapHeight > expectedHeight || bitmapWidth > expectedWidth) {
                    if (bitmapWidth > bitmapHeight) {
                        inSampleSize = Math.round((float) bitmapHeight / (float) expectedHeight);
                    } else {
                        inSampleSize = Math.round((float) bitmapWidth / (float) expectedWidth);
                    }
                }
                options.inSampleSize = inSampleSize;
                options.inJustDecodeBounds = false;
                result = null;

                // inputStream1 exists only after a rejected bitmap reuse; otherwise bais is still
                // unread.
                ByteArrayInputStream streamToDecode = inputStream1 != null ? inputStream1 : bais;
                try {
                    result = BitmapFactory.decodeStream(streamToDecode, new Rect(), options);
                    // Rotation by the EXIF angle uses filtering; turning a 400x300 result by 90
                    // degrees yields 300x400.
                    if (0 != orientation && result != null) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(orientation);
                        int w = result.getWidth();
                        int h = result.getHeight();
                        result = Bitmap.createBitmap(result, 0, 0, w, h, matrix, true);
                    }
                } catch (OutOfMemoryError e) {
                    this.log.verboseWithThrowable("NetworkImageResourceLoader", "decodeSampledBitmapFromStream()", e);
                }
                holder.recycle();
            }
        } catch (IOException e) {
            this.log.verboseWithThrowable("NetworkImageResourceLoader", "dumpData error: %s", e);
        } finally {
            // closeQuietly accepts null, so streams never created are skipped.
            IOUtils.closeQuietly(inputStream2);
            IOUtils.closeQuietly(inputStream1);
            IOUtils.closeQuietly(bais);
        }
        return result;
    }


    /**
     * Reflects the last decode that read its bounds; 0 before any.
     */
    public final int getWidth() {
        return width;
    }


    public final int getHeight() {
        return height;
    }
}
