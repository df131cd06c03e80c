package start;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.net.URLConnection;

/**
 * Stand-in for the device's media scanner service, part of the host (Robolectric's shadow only records the
 * paths): {@code MediaScannerConnection.scanFile} enters each file into the device's media store (the
 * provider under the authority "media", e.g. stubs/media/MediaStoreStandIn) by its type, or finds the row it
 * has, and tells the listener each path with its row's uri (null for a file that is no photo, video or song).
 * Used with {@code @Config(shadows = MediaScannerStandIn.class)}.
 */
@Implements(MediaScannerConnection.class)
public class MediaScannerStandIn {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            Uri uri = null;
            String type = URLConnection.guessContentTypeFromName(path);
            Uri table = type == null ? null : type.startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    : type.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : type.startsWith("audio/") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : null;
            if (table != null) {
                try (Cursor row = context.getContentResolver().query(table, new String[] {"_id"}, "_data=?",
                        new String[] {path}, null)) {
                    if (row != null && row.moveToFirst()) {
                        uri = Uri.withAppendedPath(table, row.getString(0));
                    }
                }
                if (uri == null) {
                    File file = new File(path);
                    ContentValues values = new ContentValues();
                    values.put("_data", path);
                    values.put("_size", file.length());
                    values.put("_display_name", file.getName());
                    values.put("mime_type", type);
                    values.put("date_added", file.lastModified() / 1000);
                    values.put("date_modified", file.lastModified() / 1000);
                    uri = context.getContentResolver().insert(table, values);
                }
            }
            if (callback != null) {
                callback.onScanCompleted(path, uri);
            }
        }
    }
}
