/*
 * Stand-in for the device's media store (authority "media"), which Robolectric fakes with one table
 * for every kind of media: the images, video and audio tables of each volume ("external", the
 * shared storage, and "internal", the phone's own) in an in-memory SQLite database, as the media
 * scanner fills them (a test inserts a file's row with its path in _data). Only the columns the
 * app's media queries read.
 */
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public class MediaStoreStandIn extends ContentProvider {

    public static final String AUTHORITY = "media";

    private static final String[] VOLUMES = {"external", "internal"};
    private static final String[] KINDS = {"images", "video", "audio"};

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String volume : VOLUMES) {
            for (String kind : KINDS) {
                db.execSQL("CREATE TABLE " + volume + "_" + kind + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " _data TEXT, _size INTEGER, _display_name TEXT, title TEXT, mime_type TEXT,"
                        + " date_added INTEGER, date_modified INTEGER, datetaken INTEGER, orientation INTEGER,"
                        + " width INTEGER, height INTEGER, duration INTEGER, bucket_id TEXT, bucket_display_name TEXT,"
                        + " description TEXT, latitude REAL, longitude REAL, artist TEXT, album TEXT, artist_id INTEGER,"
                        + " album_id INTEGER, is_music INTEGER, year INTEGER, track INTEGER)");
            }
        }
        return true;
    }

    /** content://media/{volume}/{images|video|audio}/media[/id]: the table, or null for another uri. */
    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() < 3 || !"media".equals(path.get(2))) {
            return null;
        }
        for (String volume : VOLUMES) {
            for (String kind : KINDS) {
                if (volume.equals(path.get(0)) && kind.equals(path.get(1))) {
                    return volume + "_" + kind;
                }
            }
        }
        return null;
    }

    private static String withId(Uri uri, String selection) {
        if (uri.getPathSegments().size() == 4) {
            String byId = "_id=" + ContentUris.parseId(uri);
            return selection == null || selection.isEmpty() ? byId : byId + " AND (" + selection + ")";
        }
        return selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String table = table(uri);
        return table == null ? null : db.query(table, projection, withId(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        if (table == null) {
            throw new IllegalArgumentException("insert not supported: " + uri);
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String table = table(uri);
        return table == null ? 0 : db.update(table, values, withId(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String table = table(uri);
        return table == null ? 0 : db.delete(table, withId(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
