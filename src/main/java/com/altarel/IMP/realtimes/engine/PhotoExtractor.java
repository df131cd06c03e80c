package com.altarel.IMP.realtimes.engine;

import android.annotation.TargetApi;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;

import com.altarel.IMP.realtimes.compositor.PhotoTrackSection;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.compositor.VisualTrack;
import com.altarel.util.TagLogger;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Utility class responsible for loading and scaling images into openGL textures.
 * <p>
 * The constructor receives the maximum width and height allowed for the loaded image;
 * larger images are subsampled by a power of two while decoding.
 */
@TargetApi(19)
public class PhotoExtractor {

    /**
     * Called from uploadTexture, on the thread that made the GL calls, with the name of the
     * texture just created.
     */
    public interface TextureListener {
        void onTextureCreated(int textureId);
    }

    /**
     * computeScale uses the smaller of the two axis ratios for aspectFit and the larger for
     * aspectFill.
     */
    public enum Scaling {
        aspectFit,  // to fit in area and keep original aspect
        aspectFill
    }

    private Bitmap bitmap;
    private int width;
    private int height;
    private int maxWidth;
    private int maxHeight;
    private TextureListener textureListener;
    private final Object decodeLock = new Object();
    private int textureId = -1; // holds the id of the last uploaded texture
    /**
     * EXIF orientation of the last file loaded; stays 1 for assets, since they are not read for
     * EXIF.
     */
    private int orientation;

    /**
     * @param maxWidth        - maximum allowed width for the output image
     * @param maxHeight       - maximum allowed height for the output image
     * @param textureListener - to be called after a texture was created from the loaded image
     */
    public PhotoExtractor(int maxWidth, int maxHeight, TextureListener textureListener) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.textureListener = textureListener;
    }

    /**
     * Allocates interim bitmap to later load images into.
     * Sized for the largest image found on the track so that later loads can reuse the allocation.
     *
     * @param track        - images are found on that visual track
     * @param outputWidth  - final size of the image after we apply cropping & rotation!
     * @param outputHeight - final size of the image after we apply cropping & rotation!
     */
    public void preallocate(VisualTrack track, int outputWidth, int outputHeight) {
        Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

        int maxImageW = 0;
        int maxImageH = 0;
        int maxImageSize = 0;

        for (TrackSection section : track.getSections()) {
            if (section instanceof PhotoTrackSection) {
                PhotoTrackSection photoSection = (PhotoTrackSection) section;

                // Uses the same sample-size calculation as decoding, so the buffer matches what
                // the decoder will produce for these output sizes.
                int subsampling = calculateInSampleSize(photoSection.getWidth(), photoSection.getHeight(), outputWidth, outputHeight);
                int decodedW = photoSection.getWidth() / subsampling + 1; // one pixel extra to cover rounding of odd dimensions
                int decodedH = photoSection.getHeight() / subsampling + 1; // one pixel extra to cover rounding of odd dimensions

                // Picks the image by pixel count, not by either side, because canReuseBitmap
                // compares byte counts. Example: 4000x3000 for 1280x720 gives a sample size of 4,
                // so 1001 x 751.
                int imageSize = decodedW * decodedH;
                if (imageSize > maxImageSize) {
                    maxImageSize = imageSize;
                    maxImageW = photoSection.getWidth() / subsampling + 1;
                    maxImageH = photoSection.getHeight() / subsampling + 1;
                }
            }
        }

        // With no photo sections the bitmap field is left as it was, and each load then allocates
        // its own bitmap.
        if (maxImageSize == 0) {
            TagLogger.warn(TAG, "No images detected on visual track " + track.getTrackIndex() + ". Will not preallocate image space");
        } else {
            TagLogger.debug(TAG, "Largest image on visual track " + track.getTrackIndex()
                    + " is w=" + maxImageW
                    + " h=" + maxImageH
                    + " size=" + maxImageSize*4);
            TagLogger.debug(TAG, "Allocating interim bitmap for the first time");
            // Uses the same ARGB_8888 config the decoder produces, so bytesPerPixel gives 4 for
            // both sides of the reuse check.
            bitmap = Bitmap.createBitmap(maxImageW, maxImageH, bitmapConfig); // allocate maximum possible image data storage
        }
    }

    /**
     * Load an empty bitmap of the given size.
     *
     * @param width  - the video frame width
     * @param height - the video frame height
     */
    public void loadEmptyBitmap(int width, int height) {
        TagLogger.warn(TAG, "Loading empty bitmap...");

        Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
        if(bitmap != null && !bitmap.isRecycled()){
            bitmap.recycle();
        }

        bitmap = Bitmap.createBitmap(width, height, bitmapConfig); // allocate image data storage
        TagLogger.debug(TAG, "Loading photo complete");
    }

    /**
     * Creates bitmap object from the given asset or file in the max allowed dimensions without distortion.
     * Exactly one of the two sources may be given.
     *
     * @param afd      - image asset to load
     * @param filePath - image path to load
     */
    public void load(AssetFileDescriptor afd, String filePath) {
        // Giving both sources throws; only one of them is logged and decoded.
        if (afd != null && filePath != null) {
            throw new RuntimeException("Bitmap can be loaded either as asset or as file");
        } else if (afd != null) {
            TagLogger.info(TAG, "Loading photo from asset " + afd.getFileDescriptor());
        } else {
            TagLogger.info(TAG, "Loading photo from " + filePath);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;


        // Assets have no path to read EXIF from, so they are treated as normal orientation.
        int orientation = 1;
        if (afd == null) { // if we're reading from a file
            //calculate image orientation
            orientation = getExifOrientation(filePath); // remember orientation so it can be saved with the cropped image (if there is image cropping)
        }

        // Any Exception from decoding becomes the failed-load RuntimeException below. An
        // OutOfMemoryError on the retry is an Error, so it is not caught here.
        try {
            bitmap = decodeBitmap(afd, filePath, options, maxWidth, maxHeight);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }

        if (bitmap == null) {
            throw new RuntimeException("Failed to load image: " + filePath);
        }

        // The bitmap itself is not rotated; only the reported size is. Example: 1000x750 decoded
        // with ROTATE_90 reports width 750 and height 1000.
        if (orientation == ExifInterface.ORIENTATION_TRANSPOSE
            || orientation == ExifInterface.ORIENTATION_ROTATE_90
            || orientation == ExifInterface.ORIENTATION_TRANSVERSE
            || orientation == ExifInterface.ORIENTATION_ROTATE_270) {  // for these orientation the image will have weight and height swapped after rotation
            this.width = bitmap.getHeight();
            this.height = bitmap.getWidth();
        } else {
            this.width = bitmap.getWidth();
            this.height = bitmap.getHeight();
        }
        TagLogger.debug(TAG, "Image orientation detected = " + orientation);
        // Overwrites the original dimensions that decodeBitmap stored in width and height as a
        // side effect.
        this.orientation = orientation;
        TagLogger.info(TAG, "(Scaled) texture size (w/h):" + width + "  " + height);
        TagLogger.debug(TAG, "Loading photo complete");
    }

    /**
     * Decode requested bitmap; if an OOM is hit, the inSampleSize is doubled and decoding is retried once.
     *
     * @param afd          - if not null this asset will be decoded
     * @param filePath     - if not null this asset will be decoded
     * @param options      - decoding options
     * @param reqWidth     - requested image width - this is used for setting the inSampleSize correctly
     * @param reqHeight    - requested image height - this is used for setting the inSampleSize correctly
     * @return the decoded bitmap, or null if decoding failed
     * @throws IOException if the asset could not be read
     */
    private Bitmap decodeBitmap(AssetFileDescriptor afd, String filePath, BitmapFactory.Options options, int reqWidth, int reqHeight) throws IOException {
        Bitmap decoded;

        byte[] buffer = null;
        int length = -1;

        // The asset is read fully into memory because a stream can be consumed only once. The
        // bytes are decoded up to three times: bounds, decode, and one retry.
        synchronized (decodeLock) {
            if (afd != null) { // this will throw an OOM Exception as well
                length = (int) afd.getLength();
                buffer = new byte[length];
                DataInputStream dis = new DataInputStream(afd.createInputStream());
                dis.readFully(buffer);
            }
        }

        // If either requested side is -1, the bounds pass is skipped. The image is then decoded at
        // full size with no inBitmap.
        if (reqWidth != -1 && reqHeight != -1) {
            options.inJustDecodeBounds = true;
            // A mutable result is required for the bitmap to serve as inBitmap on the next load.
            options.inMutable = true;
            if (afd != null) {
                BitmapFactory.decodeByteArray(buffer, 0, length, options);
            } else {
                BitmapFactory.decodeFile(filePath, options);
            }
            int originalWidth = options.outWidth;
            int originalHeight = options.outHeight;

            // These fields hold the original dimensions until load replaces them with the decoded
            // ones.
            width = originalWidth;
            height = originalHeight;
            TagLogger.info(TAG, "Original image size (w/h):" + originalWidth + "  " + originalHeight);

            options.inSampleSize = calculateInSampleSize(width, height, reqWidth, reqHeight);

            TagLogger.info(TAG, "Loading image with subsampling factor = " + options.inSampleSize);

            // Must come after the bounds pass and inSampleSize, because canReuseBitmap reads
            // outWidth, outHeight and inSampleSize.
            if (canReuseBitmap(bitmap, options)) {
                TagLogger.debug(TAG, "Loading image using inBitmap (reusing previous allocation)");
                options.inBitmap = bitmap;
            } else {
                TagLogger.warn(TAG, "Loading image into newly allocated object");
                options.inBitmap = null;
            }
            // Without this reset the next call would only fill in bounds and return no bitmap.
            options.inJustDecodeBounds = false; // This time we're not just reading the image bounds we'll actually try to load it
        }

        try {
            if (afd != null) { // this will throw an OOM Exception as well
                decoded = BitmapFactory.decodeByteArray(buffer, 0, length, options);
            } else {
                decoded = BitmapFactory.decodeFile(filePath, options);
            }
        } catch (OutOfMemoryError e) {
            // Multiply subsampling factor and try to decode again
            options.inSampleSize *= 2;
            // The decode is retried only once, with inBitmap still set. A second OutOfMemoryError
            // propagates to the caller.
            TagLogger.error(TAG, "WARNING! We're out of memory! Trying to downsample image and load it again. New inSampleSize=" + options.inSampleSize);

            if (afd != null) { // this will throw an OOM Exception as well
                decoded = BitmapFactory.decodeByteArray(buffer, 0, length, options);
            } else {
                decoded = BitmapFactory.decodeFile(filePath, options);
            }
        }

        return decoded;
    }

    /**
     * Calculate sample size for bitmap subsampling at loading, according to user requested dimensions
     * Values are always power-of-two (defined by {@link android.graphics.BitmapFactory.Options#inSampleSize})
     */
    private static int calculateInSampleSize(int originalWidth, int originalHeight, int requestedWidth, int requestedHeight) {
        int inSampleSize = 1;
        // Images up to 1.55 times the request on each side stay unsampled. Example: 1280x720
        // compares against 1984x1116.
        float THREESHOLD = 1.55f; // treat bitmap as same size if it is up to 55% larger than the one we need
        int compareWidth = (int) ((float) requestedWidth * THREESHOLD);
        int compareHeight = (int) ((float) requestedHeight * THREESHOLD);
        long compareImageSize = compareWidth * compareHeight;

        // When the image and the request box differ in portrait or landscape, the loops compare
        // against swapped axes. Square counts as landscape.
        boolean hOrientation = originalHeight > originalWidth;
        boolean hRequested = compareHeight > compareWidth;

        if (originalHeight > compareHeight || originalWidth > compareWidth) {
            long originalImageSize = originalHeight * originalWidth;
            // Elongated images, with one side more than twice the other, stop as soon as the
            // quartered pixel count drops below the target area. Example: 8000x1000 for 1280x720
            // stops at 2, giving 4000x500.
            boolean needsSubsampling = needsSubsampling(originalWidth, originalHeight); // for very elongated images stop as soon as the pixel count fits
            if (hOrientation == hRequested) {
                // Otherwise the sample size doubles until both sides fit the threshold box, so the
                // result is always a power of two, at least 1.
                while (originalHeight / inSampleSize > compareHeight || originalWidth / inSampleSize > compareWidth) {
                    inSampleSize *= 2;
                    originalImageSize = originalImageSize / 4;

                    if (needsSubsampling && originalImageSize < compareImageSize) {
                        break;
                    }
                }
            } else {
                while (originalHeight / inSampleSize > compareWidth || originalWidth / inSampleSize > compareHeight) {
                    inSampleSize *= 2;
                    originalImageSize = originalImageSize / 4;

                    if (needsSubsampling && originalImageSize < compareImageSize) {
                        break;
                    }
                }
            }
        }

        TagLogger.debug(TAG, "Calculated inSampleSize: " + inSampleSize
                       + " Meaning loaded image will be: "
                       + originalWidth / inSampleSize + " x " + originalHeight / inSampleSize);

        return inSampleSize;
    }

    /**
     * Will calculate the scale of the bitmap so it can fit in the user-specified dimensions.
     * This will calculate appropriate factor for both horizontal and vertical scaling.
     *
     * @param scaling    - scaling mode to apply
     * @param imgWidth   - bitmap width
     * @param imgHeight  - bitmap height
     * @param viewWidth  - view width
     * @param viewHeight - view height
     * @return actual ratio to apply
     */
    public static float computeScale(Scaling scaling, int imgWidth, int imgHeight, int viewWidth, int viewHeight) {
        // Float division: a zero image side yields Infinity or NaN rather than an exception.
        // Example: 1000x750 into 1920x1080 gives a fit of 1.44 or a fill of 1.92.
        float scaleWidth = (float) viewWidth / (float) imgWidth;
        float scaleHeight = (float) viewHeight / (float) imgHeight;

        float ratio;
        if (scaling == Scaling.aspectFit) {
            ratio = Math.min(scaleWidth, scaleHeight);
        } else if (scaling == Scaling.aspectFill) {
            ratio = Math.max(scaleWidth, scaleHeight);
        } else {
            // Reached only for a null scaling value.
            throw new RuntimeException("Scaling type not supported!");
        }

        return ratio;
    }

    /**
     * Will push loaded bitmap to openGL textures
     */
    public void uploadTexture() {
        // Must run on a thread with a current GL context. The bitmap stays allocated afterwards,
        // so the next load can reuse it.
        TagLogger.debug(TAG, "Applying bitmap to texture..");

        // Create a new texture.
        int[] textures = new int[1];

        GLES20.glGenTextures(1, textures, 0);

        if (textures[0] != 0) {
            // Bind to the texture in OpenGL
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);

            // Set filtering
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR); //minification
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR); //magnification

            // Set wrapping mode - prevent textures from tiling and repeating
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            // Load the bitmap into the bound texture.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        }

        // A texture name of 0 means generation failed; in that case nothing was uploaded.
        if (textures[0] == 0) {
            throw new RuntimeException("Error loading texture.");
        }

        // The previous id is overwritten without being deleted. The caller releases each texture
        // through unloadTexture.
        textureId = textures[0]; // store this so we can deallocate the texture when needed

        if (textureListener != null) {
            textureListener.onTextureCreated(textureId);
        }

        TagLogger.debug(TAG, "Loading photo into texture complete. Texture index=" + textureId);
    }

    /**
     * Will deallocate texture
     *
     * @param textureId - id of the texture we're removing
     */
    public static void unloadTexture(int textureId) {
        // Must use the same GL context that created the texture.
        TagLogger.debug(TAG, "Unloading photo form texture. Texture index=" + textureId);
        int[] textures = {textureId};
        GLES20.glDeleteTextures(1, textures, 0);
    }

    /**
     * Will crop image according to current aspect ratio and save to user selected location.
     *
     * @param filePath    - path to save the cropped image to
     * @param aspectRatio - user selected aspect ratio
     */
    public void cropAndSave(String filePath, float aspectRatio) {
        if (bitmap != null) {
            // Crops the bitmap as stored, before any EXIF rotation is applied.
            int bitmapW = bitmap.getWidth();
            int bitmapH = bitmap.getHeight();

            int startX = 0;
            int startY = 0;
            int newWidth = 0;
            int newHeight = 0;

            // For landscape bitmaps aspectRatio is width over height; for portrait and square ones
            // it is height over width. Example: 1000x750 at 1.0 gives 750x750 starting at x=125.
            if (bitmapW > bitmapH) {
                // centre crop horizontally
                newHeight = bitmapH;
                newWidth = (int) ((float) bitmapH * aspectRatio);
                // Clamping keeps the crop inside the bitmap when the ratio asks for more than
                // exists.
                if (newWidth > bitmapW) {
                    newWidth = bitmapW;
                }
                startX = (bitmapW - newWidth) / 2;
            } else {
                // centre crop vertically
                newWidth = bitmapW;
                newHeight = (int) ((float) bitmapW * aspectRatio);
                if (newHeight > bitmapH) {
                    newHeight = bitmapH;
                }
                startY = (bitmapH - newHeight) / 2;
            }

            BufferedOutputStream bos = null;

            try {
                // Replaces the field, so later uploads and saves use the cropped bitmap.
                bitmap = Bitmap.createBitmap(bitmap, startX, startY, newWidth, newHeight);
                bos = new BufferedOutputStream(new FileOutputStream(filePath));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
            } catch (FileNotFoundException e) {
                throw new RuntimeException("Failed to save image: " + filePath, e);
            } finally {
                try {
                    if (bos != null) {
                        bos.close();
                    }
                } catch (IOException e) {
                }
            }

            try {
                /*
                 * The compressed image carries no exif orientation, so write the original one back
                 */
                ExifInterface destExif = new ExifInterface(filePath);
                // For assets this writes orientation 1.
                destExif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
                destExif.saveAttributes();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getOrientation() {
        return orientation;
    }

    public static boolean needsSubsampling(int width, int height) {
        // Integer halves: 2001x1000 gives false and 2002x1000 gives true.
        return width / 2 > height || height / 2 > width;
    }

    /********* Rotation utility methods ***********/

    public static int getExifOrientation(String filePath) {
        return readExifOrientation(filePath);
    }

    /**
     * Reads the exif data from an image and extracts the orientation data.
     *
     * @param filePath exif information will be read from
     * @return the image orientation if successfully read, otherwise 1
     */
    private static int readExifOrientation(String filePath) {
        int orientation = 1;    // default is ExifInterface.ORIENTATION_NORMAL (just in case we fail)
        try {
            ExifInterface exif = new ExifInterface(filePath);
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // UNDEFINED is mapped to normal, so callers always get a usable orientation.
            if (exifOrientation != ExifInterface.ORIENTATION_UNDEFINED) {
                orientation = exifOrientation;
            }
        } catch (IOException e) {
            TagLogger.warn(TAG, "Unable to get image exif orientation", e);
        }
        return orientation;
    }

    /**
     * Checks whether the candidate bitmap can be reused as inBitmap for decoding with the given options.
     */
    static boolean canReuseBitmap(Bitmap candidate, BitmapFactory.Options targetOptions) {
        boolean result = false;
        // A null candidate, or one whose config is unknown, is never reused.
        if (candidate != null && candidate.getConfig() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // From Android 4.4 (KitKat) onward we can re-use if the byte size of
                // the new bitmap is smaller than the reusable bitmap candidate
                // allocation byte count.
                int width = targetOptions.outWidth / targetOptions.inSampleSize;
                int height = targetOptions.outHeight / targetOptions.inSampleSize;
                // Example: a 1001x751 preallocation holds 3,007,004 bytes, and 4000x3000 at sample
                // size 4 needs 3,000,000, so it is reused.
                int newByteCount = width * height * bytesPerPixel(candidate.getConfig());
                TagLogger.debug(TAG, "New bitmap byteCount=" + newByteCount + " currently allocated=" + candidate.getAllocationByteCount());
                result = newByteCount <= candidate.getAllocationByteCount();
            } else {
                // On earlier versions, the dimensions must match exactly and the inSampleSize must be 1
                result = candidate.getWidth() == targetOptions.outWidth
                         && candidate.getHeight() == targetOptions.outHeight
                         && targetOptions.inSampleSize == 1;
            }
        }
        return result;
    }

    /**
     * Returns the number of bytes used per pixel by the given bitmap config.
     */
    static int bytesPerPixel(Bitmap.Config config) {
        int bytesPerPixel;
        if (config == Bitmap.Config.ARGB_8888) {
            bytesPerPixel = 4;
        } else if (config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444) {
            bytesPerPixel = 2;
        } else if (config == Bitmap.Config.ALPHA_8) {
            bytesPerPixel = 1;
        } else {
            // Configs not listed count as 1 byte per pixel.
            bytesPerPixel = 1;
        }
        return bytesPerPixel;
    }

    public void releaseBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            TagLogger.debug(TAG, "Releasing interim bitmap");
            bitmap.recycle();
            // Cleared so the next decode allocates rather than reusing a recycled bitmap.
            bitmap = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        releaseBitmap();
        super.finalize();
    }

    private static final String TAG = "RP-RT-Engine";
}
