package com.elsadex.libs.spa.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

/**
 * This class contains all the static methods that we will need during normal run time. Details
 * about what each method does can be learned from the inline comments.
 *
 */
public class SPAHelper {

    /**
     * Convert the bitmap to a base64 encoded string
     *
     * @param bitmap The bitmap that will be encoded
     * @return The base64 string
     */
    public static String encodeToBase64(final Bitmap bitmap) {

        Log.d("fujifilm.spa.sdk", "EncodeToBase64");

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // The JPEG format here must match the "data:image/jpeg" prefix of the returned string.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

        byte[] byteArray = byteArrayOutputStream.toByteArray();

        // recycle the bitmap to reduce memory usage
        if (bitmap != null) {
            // After this call the caller's bitmap is recycled and must not be drawn or reused.
            bitmap.recycle();
        }

        // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the data URL.
        return "data:image/jpeg;base64," + Base64.encodeToString(byteArray, Base64.NO_WRAP);
    }

    /**
     * Create a thumbnail of the image
     *
     * @param id      The image id
     * @param context the context of the activity.
     * @return The thumbnail
     */
    public static Bitmap getThumbnailBitmap(final long id, final Context context) {

        Log.d("fujifilm.spa.sdk", "GetThumbnailBitmap");

        int desiredThumbnailSize;

        // Screens denser than the default 160 dpi get the larger MINI_KIND thumbnail. All others
        // get MICRO_KIND.
        if (SPAHelper.getScreenDensityDpi(context) > DisplayMetrics.DENSITY_DEFAULT) {
            desiredThumbnailSize = MediaStore.Images.Thumbnails.MINI_KIND;
        } else {
            desiredThumbnailSize = MediaStore.Images.Thumbnails.MICRO_KIND;
        }

        // The result can be null. SPAThumbnailTask then decodes the file itself.
        return MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, desiredThumbnailSize, null);
    }

    /**
     * Checks the given file to see if it is an image file
     *
     * @param filePath The path to the file
     * @return Boolean if the file for the given path is an image file
     */
    public static Boolean isImageFile(final String filePath) {

        BitmapFactory.Options options = new BitmapFactory.Options();

        // In bounds-only mode no pixels are allocated and decodeFile returns null. Only the out
        // fields are filled.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(filePath, options);

        // A file that cannot be decoded leaves both sizes at -1. Either size being set counts as
        // an image.
        final Boolean isImageFile = (options.outWidth != -1) || (options.outHeight != -1);

        String imgCheckFormat = String.format("IsImageFile: %s\t %d x %d\tmimeType: %s", isImageFile, options.outWidth,
                options.outHeight, options.outMimeType);

        Log.d("fujifilm.spa.sdk", imgCheckFormat);

        return isImageFile;
    }

    /**
     * Get the mime type for the given Uri
     *
     * @param uri The Uri whose file extension is looked up
     * @return a String of the mime type
     */
    public static String getMimeType(final Uri uri) {

        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());

        // MimeTypeMap is keyed by lowercase extensions, so "JPG" is lowered to "jpg" first.
        // Unknown extensions give null.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    /**
     * Calculate what the inSampleSize of a Bitmap should be from the options
     *
     * @param options   The decode options
     * @param reqWidth  The desired width of the thumbnail
     * @param reqHeight The desired height of the thumbnail
     * @return The inSampleSize of a Bitmap
     */
    private static int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth,
                                             final int reqHeight) {

        // 1 means no downsampling. Images already within both requested sizes keep it.
        int inSampleSize = 1;

        final int height = options.outHeight;
        final int width = options.outWidth;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Doubling keeps inSampleSize a power of two. It stops once either half-size would
            // drop to the target or below. Example: 4000 x 3000 toward 128 x 128 gives 16, which
            // decodes to 250 x 187.
            while (((halfHeight / inSampleSize) > reqHeight) && ((halfWidth / inSampleSize) > reqWidth)) {
                inSampleSize *= 2;
            }
        }

        Log.d("fujifilm.spa.sdk", "CalculateInSampleSize:" + inSampleSize);

        return inSampleSize;
    }

    /**
     * Method that gives formatted file size from bytes
     *
     * @param fileSizeInBytes The size of the file in bytes
     * @return Formatted file size
     */
    public static String formatFileSize(final long fileSizeInBytes) {

        // Zero and negative sizes return "0" with no unit. This also keeps log10 away from zero.
        if (fileSizeInBytes <= 0) {
            return "0";
        }
        final String[] unitesOfMeasure = {"B", "kB", "MB", "GB", "TB"};
        // The unit index is floor(log base 1024 of the size). Example: 1,536,000 bytes gives index
        // 2 (MB), and 1,536,000 / 1024^2 = 1.46.
        final int unitIndex = (int) (Math.log10(fileSizeInBytes) / Math.log10(1024));
        // The pattern keeps one decimal and groups thousands, so 1.46 prints as "1.5".
        final DecimalFormat decimalFormat = new DecimalFormat("#,##0.#");
        return decimalFormat.format(fileSizeInBytes / Math.pow(1024, unitIndex)) + " "
                + unitesOfMeasure[unitIndex];
    }

    /**
     * Create and return a Bitmap from the path to the picture.
     *
     * @param filePath  The path to the picture
     * @param reqWidth  Not used; the bitmap is always sampled for 128 x 128
     * @param reqHeight Not used; the bitmap is always sampled for 128 x 128
     * @return The bitmap created from the picture's path
     */
    public static Bitmap decodeSampledBitmapFromPath(final String filePath, final int reqWidth, final int reqHeight) {

        Log.d("fujifilm.spa.sdk", "DecodeSampledBitmapFromPath");

        BitmapFactory.Options options = new BitmapFactory.Options();

        // The first pass reads only the dimensions, so the sample size is known before any pixel
        // memory is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        options.inSampleSize = calculateInSampleSize(options, 128, 128);
        options.inJustDecodeBounds = false;
        options.inDither = false;
        // RGB_565 uses 2 bytes per pixel, half of ARGB_8888, and drops alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        // Returns null when the file cannot be decoded. The caller handles that case.
        return BitmapFactory.decodeFile(filePath, options);
    }


    /**
     * Returns the clockwise rotation in degrees from the EXIF orientation. A missing tag or
     * unreadable file gives 0.
     */
    public static int getExifRotation(String imgPath){

        try {

            final ExifInterface exif = new ExifInterface(imgPath);

            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            return orientationToDegrees(rotation);

        }
        catch (IOException e) {
            // unreadable metadata counts as no rotation
        }

        return 0;

    }

    /**
     * Only the three pure rotations map to degrees. Mirrored orientations and unknown values give
     * 0.
     */
    public static int orientationToDegrees(int orientation) {
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        }

        else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        }

        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }

        return 0;
    }


    /**
     * Removes orientation metadata from the image so that the server does not re-rotate the image.
     *
     * The image is copied to "temp.jpg" in the app's files directory and the orientation of the copy is
     * set to normal; that copy is returned. If an I/O error occurs, the original file is returned.
     *
     * @param file The image to remove the orientation data from.
     * @return A modified version of the image provided which has the orientation metadata removed.
     */
    public static File normalizeOrientation(final File file, final Context context) {

        File tempFile;

        try {

            // The fixed name means every call overwrites the previous copy. A returned copy stays
            // valid only until the next call.
            tempFile = new File(context.getFilesDir(),"temp.jpg");

            // copy the file over.
            // we do this so our original file is not overwritten in any way.
            copyFile(file, tempFile);

            ExifInterface exif = new ExifInterface(tempFile.getPath());

            // "1" is ORIENTATION_NORMAL.
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, "1");
            // Rewrites the copy in place. The source file is never touched.
            exif.saveAttributes();

        }
        catch (IOException e) {

            // if an exception occurs, the orientation just won't be normalized
            tempFile = file;
        }

        return tempFile;
    }

    private static void copyFile(final File src, final File dst) throws IOException {

        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static boolean isNetworkConnected(Activity activity) {

        ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Null when there is no active network. That counts as not connected.
        NetworkInfo ni = cm.getActiveNetworkInfo();

        return ni != null && ni.isConnected();

    }

    public static boolean isLocationEnabled(Context context) {
        boolean gps_enabled;

        // API 19 and later expose LOCATION_MODE. Older versions only list the allowed providers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                // If the setting is missing, locationMode stays 0, which is LOCATION_MODE_OFF, so
                // the result is false.
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();

            }

            gps_enabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
            return gps_enabled;

        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // A null or empty provider list means location is off.
            gps_enabled = !TextUtils.isEmpty(locationProviders);
            return gps_enabled;
        }
    }

    public static int getScreenDensityDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }
}
