/*
 * Stand-in for the device's media store (authority "media"), which Robolectric fakes with one table
 * for every kind of media: the images, video and audio tables of each volume ("external", the
 * shared storage, and "internal", the phone's own) in an in-memory SQLite database, as the media
 * scanner fills them (a test inserts a file's row with its path in _data); beside them the images'
 * and videos' thumbnails, the audio playlists and their members, the genres and their members, and
 * the albums and artists the audio rows name. Only the columns the two programs' media queries read
 * (the cloud app and the media hub); the host registers it for both (start.Host.mediaStore).
 */
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public class MediaStoreStandIn extends ContentProvider {

    public static final String AUTHORITY = "media";

    private static final String[] VOLUMES = {"external", "internal"};
    private static final String[] KINDS = {"images", "video", "audio"};

    /** The media tables' columns after _id. */
    private static final String MEDIA_COLUMNS = "_data TEXT, _size INTEGER, _display_name TEXT, title TEXT,"
            + " title_key TEXT, mime_type TEXT, date_added INTEGER, date_modified INTEGER, datetaken INTEGER,"
            + " orientation INTEGER, width INTEGER, height INTEGER, duration INTEGER, resolution TEXT, bucket_id TEXT,"
            + " bucket_display_name TEXT, description TEXT, category TEXT, language TEXT, latitude REAL,"
            + " longitude REAL, artist TEXT, album TEXT, composer TEXT, artist_id INTEGER, album_id INTEGER,"
            + " is_music INTEGER, is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER, year INTEGER,"
            + " track INTEGER";

    /** The song's columns of a members view: "a.title AS title, ...". */
    private static final String SONG_COLUMNS = MEDIA_COLUMNS.replaceAll("(\\w+) \\w+", "a.$1 AS $1");

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String volume : VOLUMES) {
            for (String kind : KINDS) {
                db.execSQL("CREATE TABLE " + volume + "_" + kind + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + MEDIA_COLUMNS + ")");
            }
            for (String kind : new String[] {"images", "video"}) {
                db.execSQL("CREATE TABLE " + volume + "_" + kind + "_thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " _data TEXT, " + ("images".equals(kind) ? "image_id" : "video_id") + " INTEGER, kind INTEGER,"
                        + " width INTEGER, height INTEGER)");
            }
            String audio = volume + "_audio";
            db.execSQL("CREATE TABLE " + audio + "_playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                    + " name TEXT, date_added INTEGER, date_modified INTEGER)");
            db.execSQL("CREATE TABLE " + audio + "_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
            db.execSQL("CREATE TABLE " + audio + "_genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
            db.execSQL("CREATE TABLE " + audio + "_genres_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " genre_id INTEGER, audio_id INTEGER)");
            // a playlist's members: the map's row with its song's columns; a genre's: the song's row
            db.execSQL("CREATE VIEW " + audio + "_playlists_members AS SELECT m._id AS _id, m.playlist_id AS playlist_id,"
                    + " m.audio_id AS audio_id, m.play_order AS play_order, " + SONG_COLUMNS
                    + " FROM " + audio + "_playlists_map m JOIN " + audio + " a ON a._id = m.audio_id");
            db.execSQL("CREATE VIEW " + audio + "_genres_members AS SELECT a._id AS _id, g.genre_id AS genre_id,"
                    + " a._id AS audio_id, " + SONG_COLUMNS
                    + " FROM " + audio + "_genres_map g JOIN " + audio + " a ON a._id = g.audio_id");
            db.execSQL("CREATE VIEW " + audio + "_albums AS SELECT album_id AS _id, album_id, album, artist,"
                    + " NULL AS album_art, min(year) AS minyear, max(year) AS maxyear, count(*) AS numsongs FROM " + audio
                    + " WHERE album_id IS NOT NULL GROUP BY album_id");
            db.execSQL("CREATE VIEW " + audio + "_artists AS SELECT artist_id AS _id, artist,"
                    + " count(DISTINCT album_id) AS number_of_albums, count(*) AS number_of_tracks FROM " + audio
                    + " WHERE artist_id IS NOT NULL GROUP BY artist_id");
        }
        return true;
    }

    /**
     * The table of a uri, content://media/{volume}/...: {images|video|audio}/media[/id],
     * {images|video}/thumbnails[/id], audio/{playlists|genres|albums|artists}[/id],
     * audio/{playlists|genres}/{id}/members[/id] (the members view to read, the map to change); null for
     * another uri.
     */
    private static String table(Uri uri, boolean read) {
        List<String> path = uri.getPathSegments();
        if (path.size() < 3 || !Arrays.asList(VOLUMES).contains(path.get(0)) || !Arrays.asList(KINDS).contains(path.get(1))) {
            return null;
        }
        String kind = path.get(0) + "_" + path.get(1);
        String name = path.get(2);
        if ("media".equals(name) && path.size() <= 4) {
            return kind;
        }
        if ("thumbnails".equals(name) && !"audio".equals(path.get(1)) && path.size() <= 4) {
            return kind + "_thumbnails";
        }
        if (!"audio".equals(path.get(1)) || !Arrays.asList("playlists", "genres", "albums", "artists").contains(name)) {
            return null;
        }
        if (path.size() <= 4) {
            return kind + "_" + name;
        }
        boolean members = !name.startsWith("al") && !name.startsWith("ar") && path.size() <= 6 && "members".equals(path.get(4));
        return members ? kind + "_" + name + (read ? "_members" : "_map") : null;
    }

    /** The row the uri names, within the playlist or genre it names. */
    private static String withId(Uri uri, String selection) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 4 || path.size() == 6) {
            String byId = "_id=" + ContentUris.parseId(uri);
            selection = selection == null || selection.isEmpty() ? byId : byId + " AND (" + selection + ")";
        }
        if (path.size() >= 5) {
            String owner = owner(uri) + "=?";
            selection = selection == null || selection.isEmpty() ? owner : owner + " AND (" + selection + ")";
        }
        return selection;
    }

    /** The members' column naming their playlist or genre. */
    private static String owner(Uri uri) {
        return "playlists".equals(uri.getPathSegments().get(2)) ? "playlist_id" : "genre_id";
    }

    /** The selection's arguments, after the playlist's or genre's id for a members uri. */
    private static String[] withOwner(Uri uri, String[] args) {
        if (uri.getPathSegments().size() < 5) {
            return args;
        }
        String[] all = new String[1 + (args == null ? 0 : args.length)];
        all[0] = uri.getPathSegments().get(3);
        if (args != null) {
            System.arraycopy(args, 0, all, 1, args.length);
        }
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String table = table(uri, true);
        return table == null ? null
                : db.query(table, projection, withId(uri, selection), withOwner(uri, args), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri, false);
        if (table == null || table.endsWith("_albums") || table.endsWith("_artists")) {
            throw new IllegalArgumentException("insert not supported: " + uri);
        }
        if (uri.getPathSegments().size() == 5) {
            values = new ContentValues(values);
            values.put(owner(uri), Long.parseLong(uri.getPathSegments().get(3)));
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String table = table(uri, false);
        return table == null || table.endsWith("_albums") || table.endsWith("_artists") ? 0
                : db.update(table, values, withId(uri, selection), withOwner(uri, args));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String table = table(uri, false);
        return table == null || table.endsWith("_albums") || table.endsWith("_artists") ? 0
                : db.delete(table, withId(uri, selection), withOwner(uri, args));
    }

    /** A media row's own type (its mime_type), a media table's "vnd.android.cursor.dir/{image|video|audio}". */
    @Override
    public String getType(Uri uri) {
        String table = table(uri, true);
        if (table == null || !table.equals(uri.getPathSegments().get(0) + "_" + uri.getPathSegments().get(1))) {
            return null;
        }
        if (uri.getPathSegments().size() == 3) {
            return "vnd.android.cursor.dir/" + uri.getPathSegments().get(1).replace("images", "image");
        }
        try (Cursor row = query(uri, new String[] {"mime_type"}, null, null, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }
}
