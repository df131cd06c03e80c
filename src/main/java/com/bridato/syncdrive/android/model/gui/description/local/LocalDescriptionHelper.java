/*
 * Collects MediaStore lookups for describing local audio items. It turns genre, artist, album and
 * playlist ids or names into content Uris, resolves item paths to file paths and reads album art
 * paths. Most lookups come in two forms: one against the platform's external tables, and one
 * against the Uri the injected Storage returns for a MediaStore table class. That Uri may be null,
 * and the storage forms then return null. Name lookups query the whole table, scan it row by row
 * for the first match and close the cursor in a finally block through closeCursor, which the other
 * local classes also use.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Audio.Artists;
import android.provider.MediaStore.Audio.Genres;
import android.provider.MediaStore.Audio.Playlists;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;

import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LocalDescriptionHelper implements Constants
{
    // Genre names that are treated as empty
    private static final String[] blankValues = {"", "255"};

    /**
     * Supplies the secondary table Uris; every method that uses it checks for a null Uri before
     * building a path or querying.
     */
    private final Storage storage;

    @Inject
    public LocalDescriptionHelper(Storage storages) {
        this.storage = storages;
    }

    /**
     * True only for the five listed type names, compared case-sensitively. A null type gives false
     * because each literal is the receiver of equals, but a null queryDto throws.
     */
    public static boolean isSongType(QueryDto queryDto) {
        if ("SONG".equals(queryDto.getTypeOfItem())) {
            return true;
        }
        if ("SONG_WITH_SPECIFIC_ALBUM".equals(queryDto.getTypeOfItem())) {
            return true;
        }
        if ("SONG_WITH_SPECIFIC_ARTIST".equals(queryDto.getTypeOfItem())) {
            return true;
        }
        if ("SONG_WITH_SPECIFIC_GENRE".equals(queryDto.getTypeOfItem())) {
            return true;
        }
        if ("SONG_WITH_SPECIFIC_PLAYLIST".equals(queryDto.getTypeOfItem())) {
            return true;
        }
        return false;
    }

    /**
     * Trims before comparing, so a name of only spaces counts as blank just like an empty one. The
     * loop checks every entry without stopping early. A null name throws on trim.
     */
    private static boolean isBlankValue(String str) {
        boolean blankValue = false;
        String thisstr = str.trim();
        for (String s: blankValues) {
            if (s.equals(thisstr))
                blankValue = true;
        }
        return blankValue;
    }

    /**
     * Returns the ids of the genres whose name is one of the blank values,
     * from the external and the storage genre tables.
     */
    public final Long[] getEmptyGenreIds(final Context context)
    {
        final ArrayList<Long> ids = new ArrayList<Long>(blankValues.length);
        Cursor genres = null;
        Cursor sdcardGenres = null;
        final String[] projection = {"_id","name"};
        genres = context.getContentResolver().query(Audio.Genres.EXTERNAL_CONTENT_URI, projection,
                null, null, null);
        // The storage genre table is queried only when Storage provides a Genres Uri; otherwise
        // sdcardGenres stays null.
        if (storage.getContentUri(Audio.Genres.class) != null) {
            sdcardGenres = context.getContentResolver().query(storage.getContentUri(Audio.Genres.class), projection,
                    null, null, null);
        }
        // The merged cursor yields all external rows followed by all storage rows. The same id can
        // therefore be added twice when both tables use it, and duplicates are kept.
        MergeCursor genreCursor = new MergeCursor(new Cursor[] {genres,sdcardGenres});

        try
        {
            // On an empty merge, moveToFirst leaves isAfterLast true, so the loop body never runs
            // and an empty array is returned.
            genreCursor.moveToFirst();
            while(!genreCursor.isAfterLast())
            {
                final String genreName = genreCursor.getString(genreCursor.getColumnIndex("name"));
                final long genreID = genreCursor.getLong(genreCursor.getColumnIndex("_id"));
                if (isBlankValue(genreName))
                {
                    ids.add(Long.valueOf(genreID));
                }
                genreCursor.moveToNext();
            }
        }
        finally
        {
            // Closing the merge cursor closes the underlying cursors as well.
            closeCursor(genreCursor);
        }

        final Long[] l = new Long[ids.size()];
        return ids.toArray(l);
    }

    @SuppressWarnings("deprecation")
    public static Uri getAlbumsUriForArtistId(final long artistId)
    {
        // No query is made: the id is spliced into the path, so artistId 42 gives
        // EXTERNAL_CONTENT_URI + "/42/albums" whether or not that artist exists.
        return Uri.parse(Artists.EXTERNAL_CONTENT_URI + "/" + artistId + "/albums");
    }

    @SuppressWarnings("deprecation")
    public final Uri getAlbumsUriForArtistName(final Context context, final String artistName)
    {
        // Stays null when the query returns no cursor or no row matches the name.
        Uri rv = null;
        final String[] projection = {"artist","_id"};
        final Cursor cursor = context.getContentResolver()
                .query(Artists.EXTERNAL_CONTENT_URI, projection, null, null, null);
        if (cursor != null)
        {
            String artistId = null;
            try
            {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
                {
                    // The first case-sensitive match wins. artistName must not be null, as it is
                    // the receiver of equals.
                    if (artistName.equals(cursor.getString(cursor.getColumnIndex("artist"))))
                    {
                        // The id is read as a String so it can be spliced straight into the albums
                        // path.
                        artistId = cursor.getString(cursor.getColumnIndex("_id"));
                        break;
                    }
                }
            }
            finally
            {
                closeCursor(cursor);
            }
            if (artistId != null)
            {
                rv = Uri.parse(Artists.EXTERNAL_CONTENT_URI + "/" + artistId + "/albums");
            }
        }
        return rv;
    }

    @SuppressWarnings("deprecation")
    public final Uri getAlbumsUriForArtistNameInStorage(final Context context, final String artistName)
    {
        Uri rv = null;
        // Mirrors getAlbumsUriForArtistName against Storage's Artists table, and returns null when
        // Storage has no such Uri.
        Uri artistUri = storage.getContentUri(Artists.class);
        if (artistUri != null) {
            final String[] projection = {"artist","_id"};
            final Cursor cursor = context.getContentResolver()
                    .query(artistUri, projection, null, null, null);
            if (cursor != null)
            {
                String artistId = null;
                try
                {
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
                    {
                        if (artistName.equals(cursor.getString(cursor.getColumnIndex("artist"))))
                        {
                            artistId = cursor.getString(cursor.getColumnIndex("_id"));
                            break;
                        }
                    }
                }
                finally
                {
                    closeCursor(cursor);
                }
                if (artistId != null)
                {
                    // Built from the storage artist Uri, so the albums path points into the same
                    // table the id came from.
                    rv = Uri.parse(artistUri + "/" + artistId + "/albums");
                }
            }
        }
        return rv;
    }

    @SuppressWarnings("deprecation")
    public final Uri getAlbumsUriForArtistIdInStorage(final long artistId)
    {
        Uri rv = null;
        // A null Uri from Storage skips path building, and the method returns null.
        Uri artistUri = storage.getContentUri(Artists.class);
        if (artistUri != null) {
            return Uri.parse(artistUri + "/" + artistId + "/albums");
        }
        return rv;
    }

    /**
     * Returns the members Uri for a specific genre id.
     */
    @SuppressWarnings("deprecation")
    public static Uri getMembersUriForGenreId(final String genreId)
    {
        // The id is not checked, so genreId "7" gives EXTERNAL_CONTENT_URI + "/7/members" even if
        // no such genre exists.
        return Uri.parse(Genres.EXTERNAL_CONTENT_URI + "/"
                + genreId + "/members");
    }

    /**
     * Returns the members Uri for a specific genre name, ignoring case.
     */
    @SuppressWarnings("deprecation")
    public final Uri getMembersUriForGenreName(final Context context, final String genreName)
    {
        Uri rv = null;
        final String[] projection = {"_id","name"};
        final Cursor cursor = context.getContentResolver()
                .query(Genres.EXTERNAL_CONTENT_URI, projection, null, null, null);

        if (cursor != null)
        {
            String genreId = null;
            try
            {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
                {
                    // Case-insensitive, so "rock" finds a genre stored as "Rock". A null name cell
                    // makes equalsIgnoreCase return false, so such rows are skipped.
                    if (genreName.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("name"))))
                    {
                        genreId = cursor.getString(cursor.getColumnIndex("_id"));
                        break;
                    }
                }
            }
            finally
            {
                closeCursor(cursor);
            }
            if (genreId != null)
            {
                rv = Uri.parse(Genres.EXTERNAL_CONTENT_URI + "/" + genreId + "/members");
            }
        }
        return rv;
    }

    /**
     * Returns the members Uri for a specific genre name in the storage genre table.
     */
    @SuppressWarnings("deprecation")
    public final Uri getMembersUriForGenreNameInStorage(final Context context, final String genreName)
    {
        Uri rv = null;

        Uri genreUri = storage.getContentUri(Genres.class);
        if (genreUri != null) {
            final String[] projection = {"_id","name"};
            final Cursor cursor = context.getContentResolver()
                    .query(genreUri, projection, null, null, null);

            if (cursor != null) {
                String genreId = null;
                try {
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                        // Unlike the external lookup, this match is case-sensitive.
                        if (genreName.equals(cursor.getString(cursor.getColumnIndex("name")))) {
                            genreId = cursor.getString(cursor.getColumnIndex("_id"));
                            break;
                        }
                    }
                }
                finally {
                    closeCursor(cursor);
                }
                if (genreId != null) {
                    rv = Uri.parse(genreUri + "/" + genreId + "/members");
                }
            }
        }
        return rv;
    }

    /**
     * Builds the path without a lookup and returns null when Storage has no Genres Uri.
     */
    @SuppressWarnings("deprecation")
    public final Uri getGenreMembersUriInStorage(final String genreId)
    {
        Uri rv = null;
        Uri genreUri = storage.getContentUri(Genres.class);
        if (genreUri != null) {
           return Uri.parse(genreUri + "/" + genreId + "/members");
        }
        return rv;
    }

    /**
     * Returns the members Uri for a specific playlist id.
     */
    @SuppressWarnings("deprecation")
    public static Uri getMembersUriForPlaylistId(final String playlistId)
    {
        return Uri.parse(Playlists.EXTERNAL_CONTENT_URI
                + "/" + playlistId + "/members");
    }

    /**
     * Returns the members Uri for a specific playlist id in the storage playlist table, or null
     * when Storage has no Playlists Uri.
     */
    @SuppressWarnings("deprecation")
    public final Uri getMembersUriForPlaylistIdInStorage(final String playlistId)
    {
        Uri rv = null;
        Uri playlistUri = storage.getContentUri(Playlists.class);
        if (playlistUri != null) {
            return Uri.parse(playlistUri + "/" + playlistId + "/members");
        }
        return rv;
    }


    public final String resolveDataPath(Context context, String path, final String itemType)
    {
        // Document and song group paths are returned as they are
        if (itemType != null && (itemType.equals("DOCUMENT") || itemType.equals("SONG_GROUP")))
        {
            return path;
        }
        String filepath = null;
        if (!path.contains("content://"))
        {
            if (path.contains("file://"))
            {
                path = Uri.decode(path.substring(7));
            }
            filepath = path;
        }
        else
        {
            Uri queryURi = Uri.parse(path);
            final String[] projection = {"_data"};
            Cursor cursor = context.getContentResolver()
                    .query(queryURi, projection, null, null, null);
            if (cursor != null)
            {
                try
                {
                    // Only the first row is read; any further rows are ignored.
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        filepath = cursor.getString(cursor.getColumnIndex("_data"));
                    }
                }
                finally
                {
                    closeCursor(cursor);
                }
            }
        }
        return filepath;
    }

    public static String combineArtistAndTitle(final String artist, final String title)
    {
        // For example, ("Artist", "Title") gives "Artist x Title". A null part is appended as the
        // text "null".
        return new StringBuilder().append(artist)
                .append(" x ").append(title).toString();
    }

    /**
     * a method that closes a passed cursor but before that does a NULL and isClosed checks
     * can be helpful in e.g. finally clause behavior for a cursor close handler.
     */
    public static void closeCursor (Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * @param cursors list of cursors identified as closeable
     */
    public final void closeCursors (Cursor[] cursors) {
        // A null array throws; null or already closed entries are skipped by closeCursor.
        for (final Cursor cursor :cursors) {
            closeCursor(cursor);
        }
    }

    public final String getAlbumArtPath(final Context context,
            final boolean isExternalPath, final String albumId)
    {
        // isExternalPath picks the platform Albums table, otherwise Storage's Albums Uri. A null
        // Uri there returns null before any query.
        Uri albumUri = isExternalPath ? Albums.EXTERNAL_CONTENT_URI : storage
                .getContentUri(Albums.class);
        if (albumUri == null) {
            return null;
        }
        // The method returns the empty string, not null, when the query gives no cursor or no row
        // for this id. A matching row without art can still yield null from getString.
        String resultPath = "";
        final String[] projection = {Albums._ID, Albums.ALBUM_ART};
        // The album id goes in as a bound argument, so it is matched as a value rather than
        // spliced into the SQL text.
        final String selectionClause = "_id =?";
        final Cursor cursor = context.getContentResolver()
                .query(albumUri, projection , selectionClause, new String[] {albumId} , null);

        if (cursor != null)
        {
            try
            {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    resultPath = cursor.getString(cursor.getColumnIndex(Albums.ALBUM_ART));
                }
            }
            finally
            {
                closeCursor(cursor);
            }
        }
        return resultPath;
    }
}
