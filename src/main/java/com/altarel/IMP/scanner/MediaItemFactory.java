/*
 * Builds MediaItem records for single local files, choosing a video or photo builder by the
 * category MediaFormats reports for the path, and returns null for any other category or on
 * failure. Both builders use the same inputs. The canonical path gives the persistent ID and the
 * file date. The scan session, when present, gives location flags and the device ID. The global ID
 * is either passed in or built from file name and size. Videos also read container metadata
 * through MediaMetadataRetriever and get a cached JPEG thumbnail, while photos read their bounds
 * and EXIF orientation.
 */
package com.altarel.IMP.scanner;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore.Video.Thumbnails;

import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.MediaIdHelper;
import com.altarel.IMP.format.MediaFormats;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class for creating new MediaItem objects from single files.
 */
public class MediaItemFactory {

    /**
     * Same as fromPathWithGlobalId with no caller-supplied global ID, so one is built from file
     * name and size; the session may be null.
     */
    public static MediaItem fromPath(String path, ScanSession session) {
        return fromPathWithGlobalId(path, session, null);
    }

    public static MediaItem fromPathWithGlobalId(String path, ScanSession session, String globalId) {
        MediaItem item = null;

        // Category 1 goes to the video builder and 2 to the photo builder; any other value leaves
        // item null, so callers must handle a null result for unsupported files.
        switch (MediaFormats.getMediaCategory(path)) {
        case 1:
            item = createVideoItem(path, session, globalId);
            break;
        case 2:
            item = createPhotoItem(path, session, globalId);
            break;
        default:
            break;
        }

        return item;
    }

    /**
     * Any exception outside the thumbnail step is logged and turns the result into null, so a
     * partly filled item is never returned.
     */
    private static MediaItem createVideoItem(String path, ScanSession session, String globalId) {
        MediaItem item = null;

        try {
            File file = new File(path);
            URL assetURL = URL.fromFilePath(path);
            String fileName = assetURL.getFileName();
            // The canonical path, not the given one, feeds the session flags, the file date and
            // the persistent ID, so two spellings of one file give the same ID.
            String scanPath = file.getCanonicalPath();
            long fileSize = file.length();

            int scanFlags = 0;
            if (session != null) {
                scanFlags = session.computeScanFlags(scanPath, false);
            }

            Date fileDate = getFileDate(scanPath);

            item = new MediaItem();
            item.setMediaType(32768);
            item.setFlags(MediaEntity.FLAGS_ITEM_LOCAL_TRANSIENT);

            item.setAssetUrl(assetURL);
            item.setPersistentID(buildPersistentId(scanPath));
            item.setGlobalPersistentID(globalId == null ? MediaIdHelper.buildGpid(fileName, fileSize) : globalId);

            item.setDeviceID(getDeviceId(session));
            item.setLocalFileLocation(scanFlags);
            item.setFileName(fileName);
            item.setFileSize(fileSize);
            item.setContainerFileType(0);

            // Sets size, orientation and, when the container has a readable date, the release
            // date; a false result means no release date was set, so the file date fills it.
            boolean metadata = applyVideoMetadata(path, item);

            if (!metadata) {
                item.setReleaseDate(fileDate);
            }

            try {
                File artworkDir = ConfigManager2.getConfig().getPersistentImageCacheDirectory(AppContext.getInstance()
                        .getApplicationContext(), true);

                // Thumbnails are keyed only by file name plus .jpg, and an existing file is reused
                // without being regenerated.
                File thumbnailFile = new File(artworkDir, fileName + ".jpg");

                if (!thumbnailFile.exists()) {
                    Bitmap b = ThumbnailUtils.createVideoThumbnail(path,
                            Thumbnails.MINI_KIND);

                    FileOutputStream fos = new FileOutputStream(thumbnailFile);

                    try {
                        b.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                        fos.flush();
                    } finally {
                        // Closing in finally releases the stream even when compress throws; that
                        // exception still reaches the catch below.
                        fos.close();
                    }
                }
                item.setArtworkUrl(URL.fromFile(thumbnailFile));
            } catch (Exception e) {
                // A thumbnail failure is only logged; the item is still returned, just without an
                // artwork URL.
                logError("videoMediaItemFromPath extracting thumbnail failed!",
                        e);
            }

            item.setLibraryInsertionDate(fileDate);
            item.setLastModificationDate(fileDate);

        } catch (Exception e) {
            logError("videoMediaItemFromPath failed!", e);
            item = null;
        }

        return item;
    }

    /**
     * Like the video builder, any exception is logged and yields null; the artwork URL is the
     * image file itself.
     */
    private static MediaItem createPhotoItem(String path, ScanSession session, String globalId) {
        MediaItem item = null;

        try {
            File file = new File(path);
            URL assetURL = URL.fromFilePath(path);
            String fileName = assetURL.getFileName();
            String scanPath = file.getCanonicalPath();
            long fileSize = file.length();

            int scanFlags = 0;
            if (session != null) {
                scanFlags = session.computeScanFlags(scanPath, false);
            }

            Date fileDate = getFileDate(scanPath);

            item = new MediaItem();
            item.setMediaType(65536);
            item.setFlags(MediaEntity.FLAGS_ITEM_LOCAL_TRANSIENT);
            item.setAssetUrl(assetURL);
            item.setArtworkUrl(assetURL);

            int pWidth = 0;
            int pHeight = 0;
            int pOrientation = 1;

            // read width and height by reading the image from file
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the header is decoded, so no pixel memory is allocated; the return value is
            // ignored and the size is read from outHeight and outWidth.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(scanPath, options);

            pHeight = options.outHeight;
            pWidth = options.outWidth;

            item.setVideoHeight(pHeight);
            item.setVideoWidth(pWidth);

            ExifInterface exif = new ExifInterface(path);

            pOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            // make sure we get non-zero values
            pOrientation = (pOrientation == 0) ? ExifInterface.ORIENTATION_NORMAL
                    : pOrientation;

            item.setOrientation(pOrientation);
            item.setPersistentID(buildPersistentId(scanPath));
            item.setGlobalPersistentID(globalId == null ? MediaIdHelper.buildGpid(fileName, fileSize) : globalId);

            item.setDeviceID(getDeviceId(session));
            item.setLocalFileLocation(scanFlags);
            item.setFileName(fileName);
            item.setFileSize(fileSize);

            item.setLibraryInsertionDate(fileDate);
            item.setLastModificationDate(fileDate);
            item.setReleaseDate(fileDate);

        } catch (Exception e) {
            logError("photoMediaItemFromPath failed!", e);
            item = null;
        }

        return item;
    }

    /**
     * Any exception from the DeviceManager lookup is caught by the calling builder, which then
     * returns null.
     */
    private static String getDeviceId(ScanSession session) {
        String deviceId = null;

        if (session != null) {
            deviceId = session.sourceName;
        } else {
            deviceId = DeviceManager.getInstance()
                    .getDeviceOfKind32768().getIdentifier();
        }

        return deviceId;
    }

    /**
     * File.lastModified returns 0 when the time can't be read; the date then falls back to now
     * minus seven days, 604,800,000 ms earlier.
     */
    private static Date getFileDate(String filePath) {
        long lastModified = new File(filePath).lastModified();
        return lastModified > 0L ? new Date(lastModified) : new Date(System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000));
    }

    @SuppressLint({
            "SimpleDateFormat", "InlinedApi"
    })
    private static boolean applyVideoMetadata(String path, MediaItem item) {
        boolean ok = true;
        int rotate = 0;
        int orientation = ExifInterface.ORIENTATION_UNDEFINED;
        String rotationString = null;
        String dateString = null;

        MediaMetadataRetriever retriever = null;

        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);

            // Rotation is only requested on API 17 and above; older devices keep null and so get
            // ORIENTATION_NORMAL.
            rotationString = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) : null;

            dateString = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            String videoWidth = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String videoHeight = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

            // Integer.parseInt throws on a missing width or height, which jumps to the catch;
            // dateString was already read by then and is still used below.
            item.setVideoWidth(Integer.parseInt(videoWidth));
            item.setVideoHeight(Integer.parseInt(videoHeight));

        } catch (Exception e) {
            // the rotation is only used when all metadata could be read
            rotationString = null;
        } finally {
            try { retriever.release(); } catch (java.io.IOException ignored) { /* release() throws since API 29 */ }
        }

        if (rotationString != null) {
            rotate = Integer.parseInt(rotationString);
        }

        // Rotation in degrees maps to the matching EXIF constant, e.g. 90 becomes
        // ORIENTATION_ROTATE_90; no rotation, a failed read or any other angle gives
        // ORIENTATION_NORMAL.
        switch (rotate) {
        case 0:
            orientation = ExifInterface.ORIENTATION_NORMAL;
            break;
        case 90:
            orientation = ExifInterface.ORIENTATION_ROTATE_90;
            break;
        case 180:
            orientation = ExifInterface.ORIENTATION_ROTATE_180;
            break;
        case 270:
            orientation = ExifInterface.ORIENTATION_ROTATE_270;
            break;
        default:
            orientation = ExifInterface.ORIENTATION_NORMAL;
            break;
        }

        item.setOrientation(orientation);

        if (dateString != null) {
            try {
                // Only the leading yyyyMMdd digits are parsed, since DateFormat.parse(String)
                // ignores any text after them. The result is local midnight, moved forward
                // 43,200,000 ms so the stored release date is noon of that day.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                Date date = dateFormat.parse(dateString);
                date = new Date(date.getTime() + 1000 * 60 * 60 * 12);
                item.setReleaseDate(date);
            } catch (Exception e) {
                // An unparseable or missing date makes the result false so the caller substitutes
                // the file date.
                ok = false;
            }
        } else {
            ok = false;
        }

        return ok;
    }

    private static String buildPersistentId(String scanPath) {
        // Prefixing the canonical path makes the ID stable across scans as long as the file stays
        // at the same path.
        return "sbx:/" + scanPath;
    }

    /**
     * Package-private, so it can be called from anywhere in the scanner package; all messages
     * share one fixed tag.
     */
    static void logError(String message, Throwable t) {
        TagLogger.error("RP-MediaScanner", message,
                t);
    }

}
