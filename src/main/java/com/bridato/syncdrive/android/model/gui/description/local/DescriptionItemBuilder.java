/*
 * Turns rows of Android MediaStore cursors into DescriptionItem objects for movies, songs and
 * pictures, and into SongGroupsDescriptionItem objects for genres, albums, playlists and artists.
 * Each build method looks up column indexes by name, reads values through getColumnString, which
 * gives null for an absent column, and fills the item; size strings pass through the
 * set*ContentType helpers, which parse them into a ContentType. Builders that take a Storage
 * choose between the primary external MediaStore URI and the URI that Storage returns for the
 * media class when forming a row's content URI. Group builders run extra ContentResolver queries
 * to count members and release those cursors through LocalDescriptionHelper.closeCursor, while the
 * row cursor passed in is only read and is never moved or closed.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.ContentType;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.minonia.android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DescriptionItemBuilder {

    private static final String TAG = DescriptionItemBuilder.class.getSimpleName();

    /**
     * Supplies bitmaps for the two WithThumbnail builders, and only when their isSdCard flag is
     * true.
     */
    private final LocalThumbnailsFactory thumbnailsFactory;

    /**
     * Used only to report a missing _ID column in the WithId builders and in
     * buildPictureWithThumbnail.
     */
    private Log log;

    @Inject
    public DescriptionItemBuilder(Log log, LocalThumbnailsFactory thumbnailsFactory) {
        this.log = log;
        this.thumbnailsFactory = thumbnailsFactory;
    }

    /**
     * Builds a path-only movie item with local path, file name and content type; it sets no id,
     * title, URI or thumbnail.
     */
    public final DescriptionItem buildMovie(Cursor cursor)
            throws ClassNotFoundException,
            SecurityException, NoSuchMethodException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException, InvocationTargetException,
            IOException {

        MovieDescriptionItem item = new MovieDescriptionItem();
        // getColumnIndex returns -1 for an absent column; getColumnString turns that into null, so
        // a missing SIZE column gives a content type with size -1.
        int sizeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
        int data = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
        String filePath = getColumnString(cursor, data);

        // Set datas
        item.setLocalFilePath(filePath);
        // Set the file name
        item.setFileName(Path.retrieveFileNameFromPath(filePath));

        // Set ContentType
        setMovieContentType(item, getColumnString(cursor, sizeColumn));

        return item;
    }

    /**
     * Fills a full movie item in this order: id, title with a DISPLAY_NAME fallback, path, content
     * URI, file name, creation date from the file on disk, content type, then an optional square
     * thumbnail.
     */
    public final DescriptionItem buildMovieWithThumbnail(Cursor cursor, boolean isSdCard, Storage storage) throws ClassNotFoundException,
            SecurityException, NoSuchMethodException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException, InvocationTargetException,
            IOException {

        MovieDescriptionItem item = new MovieDescriptionItem();
        // Stays -1 when there is no _ID column, but the URI step below is guarded by the same
        // check, so -1 is never appended to a URI here.
        long id = -1;
        int idColumn = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
        int sizeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
        int titleFile = cursor.getColumnIndex(MediaStore.Video.VideoColumns.TITLE);
        int data = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
        int displayFile = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DISPLAY_NAME);

        if (idColumn >= 0) {
            id = cursor.getLong(idColumn);
        }
        // set title
        String title = getColumnString(cursor, titleFile);
        // Only a null TITLE triggers the DISPLAY_NAME fallback; an empty title is kept as it is.
        if (title != null) {
            item.setTitle(title);
        } else {
            item.setTitle(getColumnString(cursor, displayFile));
        }
        // get path
        String filePath = getColumnString(cursor, data);
        item.setLocalFilePath(filePath);
        // get media store id
        if (idColumn >= 0) {
            Uri uriId;

            // contains is used rather than startsWith, so the read-only external storage path may
            // appear anywhere in filePath; a null path, or a Storage with no video URI, also
            // selects the primary volume. Example: a path under that external directory with _ID
            // 42 gives EXTERNAL_CONTENT_URI with "/42" appended.
            if ((filePath != null && filePath.contains(storage.getExternalStorageFile(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS).getAbsolutePath()))
                    || storage.getContentUri(MediaStore.Video.Media.class) == null) {

                uriId = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
            } else {
                uriId = ContentUris.withAppendedId(storage.getContentUri(MediaStore.Video.Media.class), id);
            }
            item.setIdPathFile(uriId.toString());
        }
        // Set the file name
        item.setFileName(Path.retrieveFileNameFromPath(filePath));

        // The file's last-modified time stands in for its creation date; when the path is empty or
        // the file does not exist, the date is left unset.
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists()) {
                item.setCreationDate(new Date(file.lastModified()));
            }
        }

        // Set ContentType
        setMovieContentType(item, getColumnString(cursor, sizeColumn));
        if (isSdCard) {
            // A null bitmap leaves the thumbnail unset rather than storing null.
            Bitmap bm = thumbnailsFactory.createSquareThumbnail(filePath);
            if (bm != null) {
                item.setThumbNailBitmap(bm);
            }
        }
        return item;
    }

    /**
     * Builds a "GENRES" group item; the member count and group UID are set only when the _ID
     * column exists, so without it only the collection name is filled.
     */
    public final DescriptionItem buildGenre(Cursor cursor, Context context, LocalDescriptionHelper helper) {

        SongGroupsDescriptionItem item = new SongGroupsDescriptionItem("GENRES");

        int idColumn = cursor.getColumnIndex(MediaStore.Audio.Genres._ID);
        int genreName = cursor.getColumnIndex(MediaStore.Audio.Genres.NAME);

        item.setCollectionName(getColumnString(cursor, genreName));
        // get media store id
        if (idColumn >= 0) {
            // The genre name is passed along as well, because a genre named "Other" also counts
            // the members of the empty genres.
            item.setNumberOfElements(countGenreElements(context, getColumnString(cursor, genreName),
                    cursor.getLong(idColumn), helper));
            // The UID is the _ID column read as a string, whereas the count above reads the same
            // column as a long.
            String genreUID = getColumnString(cursor, idColumn);
            item.setGroupUID(genreUID);
        }
        return item;
    }

    /**
     * Sums the row counts of member queries: the primary members URI for genreId, plus the
     * helper's storage members URI when it is non-null, plus the members of every empty genre when
     * the name is "Other". Example: 5 primary and 2 storage members give 7, and "Other" with empty
     * genres holding 3 more gives 10. One cursor variable is reused, so each reassignment is
     * preceded by a close, and the finally block closes the last one.
     */
    private static int countGenreElements(Context context, String genreName, long genreId, LocalDescriptionHelper helper) {

        int count = 0;
        Cursor cursor = null;

        try {
            // A genreId of -2 skips both per-genre queries, leaving only the "Other" branch able
            // to add to the count.
            if (genreId != -2L) {
                cursor = context.getContentResolver().query(
                        LocalDescriptionHelper.getMembersUriForGenreId(String.valueOf(genreId)), null, null, null, null);
                if (cursor != null) {
                    count = count + cursor.getCount();
                }
                if (helper.getGenreMembersUriInStorage(String.valueOf(genreId)) != null) {
                    // need to close the cursor because its object is about to be used again
                    LocalDescriptionHelper.closeCursor(cursor);
                    cursor = context.getContentResolver().query(
                            helper.getGenreMembersUriInStorage(String.valueOf(genreId)), null, null, null, null);
                    if (cursor != null) {
                        count = count + cursor.getCount();
                    }

                }
            }
            // The comparison is exact and case-sensitive; "other" does not match.
            if ("Other".equals(genreName)) {
                Long[] emptyGenresIds = helper.getEmptyGenreIds(context);

                // Each empty genre adds its own member count, so a song that belongs to two of
                // them is counted twice.
                for (Long emptyGenreId : emptyGenresIds) {

                    // close the previous cursor before the variable is reused
                    LocalDescriptionHelper.closeCursor(cursor);
                    cursor = context.getContentResolver().query(
                            LocalDescriptionHelper.getMembersUriForGenreId(String.valueOf(emptyGenreId)),
                            null, null, null, null);
                    count += cursor.getCount();
                }
            }
        } finally {
            LocalDescriptionHelper.closeCursor(cursor);
        }
        return count;
    }

    /**
     * Builds a movie item that carries only the MediaStore id and the content type; a missing _ID
     * column is logged and stored as -1.
     */
    public final DescriptionItem buildMovieWithId(Cursor cursor) {

        long id;

        MovieDescriptionItem item = new MovieDescriptionItem();

        int idColumn = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
        int sizeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);

        if (idColumn >= 0) {
            id = cursor.getLong(idColumn);
        } else {
            log.error(TAG, "no movie id column!");
            id = -1;
        }

        // get media store id
        item.setId(id);

        // Set ContentType
        setMovieContentType(item, getColumnString(cursor, sizeColumn));

        return item;
    }

    /**
     * Same shape as buildMovie, but setSongContentType also records the parsed size on the item.
     */
    public final DescriptionItem buildSong(Cursor cursor) {

        SongDescriptionItem item = new SongDescriptionItem();

        int sizeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
        int filePathColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);

        String filePath = getColumnString(cursor, filePathColumn);

        // Set datas
        item.setLocalFilePath(filePath);
        // Set the file name
        item.setFileName(Path.retrieveFileNameFromPath(filePath));

        setSongContentType(cursor, item, sizeColumn);

        return item;
    }

    /**
     * Fills a full song item: title, artist, raw duration string, path, file name, extension,
     * creation date, content URI, album art path, then content type and size. The volume choice is
     * also kept as isSDCardAudio and handed to the album art lookup, so both use the same volume.
     */
    public final DescriptionItem buildSongItem(Cursor cursor, Context context, Storage storage, LocalDescriptionHelper helper) {

        SongDescriptionItem item = new SongDescriptionItem();

        int artistColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
        int titleColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
        int lenghtTimeColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION);
        int sizeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);

        int pathColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
        int albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);

        item.setTitle(getColumnString(cursor, titleColumn));
        item.setAuthor(getColumnString(cursor, artistColumn));
        // DURATION is stored as the raw string read from the cursor, without any formatting.
        item.setLenghtTime(getColumnString(cursor, lenghtTimeColumn));

        String filePath = getColumnString(cursor, pathColumn);

        item.setLocalFilePath(filePath);
        // Set the file name
        item.setFileName(Path.retrieveFileNameFromPath(filePath));
        // Set extension
        item.setExtension(Path.retrieveExtension(item.getFileName()));

        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists()) {
                item.setCreationDate(new Date(file.lastModified()));
            }
        }

        boolean isSDCardAudio;
        Uri uriAudioId;

        // Unlike the movie and picture builders, this checks for an empty path rather than only a
        // null one. A Storage with no audio URI marks the song as on the primary volume even when
        // its path is not under external storage.
        if ((!TextUtils.isEmpty(filePath) && filePath.contains(storage.getExternalStorageFile(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS)
                .getAbsolutePath())) || storage.getContentUri(MediaStore.Audio.Media.class) == null) {
            isSDCardAudio = true;
            uriAudioId = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else {
            isSDCardAudio = false;
            uriAudioId = storage.getContentUri(MediaStore.Audio.Media.class);
        }

        // get media store id
        int idColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
        if (idColumn >= 0) {
            int id = cursor.getInt(idColumn);
            // The id is appended to whichever base URI was chosen above, e.g. id 42 on the primary
            // volume gives EXTERNAL_CONTENT_URI with "/42" appended.
            Uri uri = ContentUris.withAppendedId(uriAudioId, id);
            item.setIdPathFile(uri.toString());
        }

        if (albumIdColumn >= 0) {
            // ALBUM_ID is passed as a string together with the volume flag; the helper resolves it
            // into a path.
            item.setAlbumArtPath(helper.getAlbumArtPath(context, isSDCardAudio, cursor.getString(albumIdColumn)));
        }

        setSongContentType(cursor, item, sizeColumn);

        return item;
    }

    /**
     * Builds a song item that carries only the MediaStore id, content type and size; a missing _ID
     * column is logged and stored as -1.
     */
    public final DescriptionItem buildSongWithId(Cursor cursor) {

        long id;
        SongDescriptionItem item = new SongDescriptionItem();
        int sizeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
        int idColumn = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
        if (idColumn >= 0) {
            id = cursor.getLong(idColumn);
        } else {
            log.error(TAG, "no song id column!");
            id = -1;
        }

        // get media store id
        item.setId(id);

        setSongContentType(cursor, item, sizeColumn);

        return item;
    }

    /**
     * Parses SIZE into both the content type and the item size, e.g. "2048" gives ContentType("?",
     * 2048) and size 2048. A null value gives size -1 in the content type and leaves the item size
     * unset; a non-numeric value throws NumberFormatException out of the build method.
     */
    private void setSongContentType(Cursor cursor, SongDescriptionItem item, int sizeColumn) {
        String value = getColumnString(cursor, sizeColumn);
        if (value != null) {
            item.setContentType(new ContentType("?", Long.parseLong(value)));
            long size = Long.parseLong(value);
            item.setSize(size);
        } else {
            item.setContentType(new ContentType("?", -1L));
        }
    }

    /**
     * Builds a path-only picture item with local path, file name and content type.
     */
    public final DescriptionItem buildPicture(Cursor cursor)
            throws SecurityException, NoSuchMethodException,
            IllegalArgumentException, IllegalAccessException,
            InvocationTargetException, IOException,
            ClassNotFoundException, NoSuchFieldException {

        PictureDescriptionItem item = new PictureDescriptionItem();
        int sizeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
        int filePathColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);

        String filePath = getColumnString(cursor, filePathColumn);

        // Set datas
        item.setLocalFilePath(filePath);
        // Set the file name
        item.setFileName(Path.retrieveFileNameFromPath(filePath));

        String value = getColumnString(cursor, sizeColumn);

        setPictureContentType(item, value);

        return item;
    }

    /**
     * Builds a picture item that carries only the MediaStore id and the content type; a missing
     * _ID column is logged and stored as -1.
     */
    public final DescriptionItem buildPictureWithId(Cursor cursor)
            throws SecurityException, NoSuchMethodException,
            IllegalArgumentException, IllegalAccessException,
            InvocationTargetException, IOException,
            ClassNotFoundException, NoSuchFieldException {

        long id;
        PictureDescriptionItem item = new PictureDescriptionItem();
        int sizeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
        int idColumn = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
        if (idColumn >= 0) {
            id = cursor.getLong(idColumn);
        } else {
            log.error(TAG, "no image id column!");
            id = -1;
        }

        // get media store id
        item.setId(id);
        String value = getColumnString(cursor, sizeColumn);

        setPictureContentType(item, value);

        return item;
    }

    /**
     * Unlike setSongContentType, this sets only the content type and never the item's size field.
     */
    private static void setPictureContentType(PictureDescriptionItem item, String value) {
        if (value != null) {
            item.setContentType(new ContentType("?", Long.parseLong(value)));
        } else {
            item.setContentType(new ContentType("?", -1L));
        }
    }

    /**
     * Fills a full picture item: orientation, id, path, content URI, title with a DISPLAY_NAME
     * fallback, file name, creation date, content type, then an optional thumbnail. Without an _ID
     * column, uri stays null and id stays -1, and both are passed to the thumbnail request as they
     * are.
     */
    public final DescriptionItem buildPictureWithThumbnail(Cursor cursor, boolean isSdCard, Storage storage)
            throws SecurityException, NoSuchMethodException,
            IllegalArgumentException, IllegalAccessException,
            InvocationTargetException, IOException,
            ClassNotFoundException, NoSuchFieldException {

        long id = -1;
        PictureDescriptionItem item = new PictureDescriptionItem();
        int sizeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
        int titleFile = cursor.getColumnIndex(MediaStore.Images.ImageColumns.TITLE);
        int orientationColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
        int data = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        int idColumn = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
        int displayFile = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);

        // The default of "0" is replaced only by a non-empty ORIENTATION value.
        item.setOrientation("0");
        String orientation = getColumnString(cursor, orientationColumn);
        if (!TextUtils.isEmpty(orientation)) {
            item.setOrientation(orientation);
        }

        if (idColumn >= 0) {
            id = cursor.getLong(idColumn);
        } else {
            log.error(TAG, "no image id column!");
        }

        // The id is stored even when it is -1, unlike buildMovieWithThumbnail, which never sets
        // it.
        item.setId(id);

        // get path
        String filePath = getColumnString(cursor, data);
        item.setLocalFilePath(filePath);

        Uri uri = null;
        // get media store id
        if (idColumn >= 0) {
            if ((filePath != null && filePath.contains(storage.getExternalStorageFile(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS).getAbsolutePath()))
                    || storage.getContentUri(MediaStore.Images.Media.class) == null) {
                uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            } else {
                uri = ContentUris.withAppendedId(storage.getContentUri(MediaStore.Images.Media.class), id);
            }

            if (null != uri) {
                item.setIdPathFile(uri.toString());
            }
        }
        // set title
        String title = getColumnString(cursor, titleFile);
        if (title != null) {
            item.setTitle(title);
        } else {
            item.setTitle(getColumnString(cursor, displayFile));
        }
        // Set the file name
        item.setFileName(Path.retrieveFileNameFromPath(filePath));

        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists()) {
                item.setCreationDate(new Date(file.lastModified()));
            }
        }

        setPictureContentType(item, getColumnString(cursor, sizeColumn));

        if (isSdCard) {
            // The raw orientation string is passed here, possibly null or empty, rather than the
            // item's "0" default.
            Bitmap bm = thumbnailsFactory.getThumbnail(uri, id, true, orientation, null);
            if (bm != null) {
                item.setThumbNailBitmap(bm);
            }
        }
        return item;
    }

    /**
     * Builds an "ALBUMS" group item. The variable named artistColumn holds the ALBUM column, so
     * the collection name and the song-count lookup both use the album name. The NUMBER_OF_SONGS
     * column only gates the count; the count itself comes from countAlbumSongs, which queries both
     * volumes.
     */
    public final DescriptionItem buildAlbumItem(Cursor cursor, Context context, Storage storage, LocalDescriptionHelper helper) {

        int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
        int numberOfSongsColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS);

        int album_idColumn = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);

        SongGroupsDescriptionItem item = new SongGroupsDescriptionItem("ALBUMS");

        if (album_idColumn >= 0) {
            // The URI is always built on the primary Albums table, whatever Storage holds.
            Uri uriAlbumId = ContentUris.withAppendedId(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    cursor.getLong(album_idColumn));
            item.setIdPathFile(uriAlbumId.toString());

            String albumUID = cursor.getString(album_idColumn);
            item.setGroupUID(albumUID);
        }

        int albumArtColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
        if (albumArtColumn >= 0) {
            String albumArtPath = cursor.getString(albumArtColumn);
            item.setAlbumArtPath(albumArtPath);
        }

        if (numberOfSongsColumn >= 0) {
            item.setNumberOfElements(countAlbumSongs(cursor.getString(artistColumn), context, storage, helper));
        }

        if (artistColumn >= 0) {
            item.setCollectionName(cursor.getString(artistColumn));
        }
        return item;
    }

    /**
     * Static, so it does not use the builder's log or thumbnails. It queries the playlist's
     * members URI with a one-column projection only to obtain a row count, and it stores that
     * members URI as the item's idPathFile. Without an _ID column no query runs and c stays null.
     */
    public static DescriptionItem buildPlaylistItem(Cursor cursor, Context context, LocalDescriptionHelper helper) {
        Cursor c = null;
        Uri uriPlaylistMembers = null;

        SongGroupsDescriptionItem item = new SongGroupsDescriptionItem("PLAYLISTS");

        int playlist_last_modifiedColumn = cursor.getColumnIndex(MediaStore.Audio.Playlists.DATE_ADDED);
        int playlist_nameColumn = cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);

        int playlist_idColumn = cursor.getColumnIndex(MediaStore.Audio.Playlists._ID);

        if (playlist_idColumn >= 0) {
            uriPlaylistMembers = LocalDescriptionHelper.getMembersUriForPlaylistId(cursor.getString(playlist_idColumn));
            c = context.getContentResolver().query(uriPlaylistMembers,
                    new String[]{MediaStore.Audio.AudioColumns.ARTIST}, null, null, null);
            String playlistUID = cursor.getString(playlist_idColumn);
            item.setGroupUID(playlistUID);
        }

        try {
            if ((uriPlaylistMembers != null) && (c != null)) {
                item.setNumberOfElements(c.getCount());
                item.setIdPathFile(uriPlaylistMembers.toString());
            }

            if (playlist_last_modifiedColumn >= 0) {
                // The DATE_ADDED value is passed straight to the Date constructor without any
                // conversion.
                item.setCreationDate(new Date((cursor.getLong(playlist_last_modifiedColumn))));
            }

            if (playlist_nameColumn >= 0) {
                item.setCollectionName(cursor.getString(playlist_nameColumn));
            }
        } finally {
            LocalDescriptionHelper.closeCursor(c);
        }
        return item;
    }

    /**
     * Builds an "ARTISTS" group item whose URI is on the primary Artists table, whose element
     * count is the number of distinct album names for the artist, and whose UID is the id as a
     * decimal string.
     */
    public final DescriptionItem buildArtistItem(Cursor cursor, Context context, LocalDescriptionHelper helper) {
        SongGroupsDescriptionItem item = new SongGroupsDescriptionItem("ARTISTS");

        int idColumn = cursor.getColumnIndex(MediaStore.Audio.Artists._ID);
        int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST);

        if (idColumn >= 0) {
            Uri uriId = ContentUris.withAppendedId(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                    cursor.getLong(idColumn));
            item.setIdPathFile(uriId.toString());

            item.setNumberOfElements(countArtistAlbums(cursor.getLong(idColumn), context, helper));

            String artistUID = String.valueOf(cursor.getLong(idColumn));
            item.setGroupUID(artistUID);
        }

        if (artistColumn >= 0) {
            item.setCollectionName(cursor.getString(artistColumn));
        }
        return item;
    }

    /**
     * Queries the artist's albums on the primary volume and, when the helper gives a storage URI,
     * on that volume too, then merges the two results and counts distinct ALBUM strings. Example:
     * primary rows "A", "B" and storage row "B" give 2. MergeCursor skips a null entry, so a
     * missing storage cursor simply adds nothing.
     */
    private int countArtistAlbums(long artistId, Context context, LocalDescriptionHelper helper) {
        String[] projectionAlbums = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ALBUM
        };

        Set<String> uniques = new HashSet<>();
        Cursor cursor;
        Cursor cursorSDA;
        Cursor mergedCursor;
        int idAlbumIndex;
        int countAlbums = 0;
        cursor = context.getContentResolver().query(
                LocalDescriptionHelper.getAlbumsUriForArtistId(artistId),
                projectionAlbums, null, null, null);
        cursorSDA = null;
        if (helper.getAlbumsUriForArtistIdInStorage(artistId) != null) {
            cursorSDA = context.getContentResolver().query(
                    helper.getAlbumsUriForArtistIdInStorage(artistId),
                    projectionAlbums,
                    null,
                    null,
                    null);
        }

        mergedCursor = new MergeCursor(new Cursor[]{cursor, cursorSDA});
        try {
            // On an empty merge the count stays 0 and the loop is skipped.
            if (mergedCursor.getCount() > 0) {
                mergedCursor.moveToFirst();
                while (mergedCursor.isAfterLast() == false) {
                    // The index is looked up on each row because MergeCursor resolves columns
                    // through whichever sub-cursor is current; both queries use the same
                    // projection, so the index matches.
                    idAlbumIndex = mergedCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                    // A HashSet accepts null, so any number of rows with a null ALBUM together add
                    // one to the count.
                    uniques.add(getColumnString(mergedCursor, idAlbumIndex));
                    mergedCursor.moveToNext();
                }
                countAlbums = uniques.size();
            }
        } finally {
            LocalDescriptionHelper.closeCursor(mergedCursor);
        }
        return countAlbums;
    }

    /**
     * Counts audio rows whose ALBUM equals albumName on the primary volume and, when Storage has
     * an audio URI, on that volume as well; the merged count is the sum of the two. The name is
     * bound through a "?" argument, so quotes in it need no escaping.
     */
    private static int countAlbumSongs(String albumName, Context context, Storage storage, LocalDescriptionHelper helper) {
        Cursor cursor;
        Cursor cursorSDA;
        Cursor mergedCursor;
        int count = 0;

        String[] projection = new String[] {
                MediaStore.Audio.Media.ALBUM,
        };
        // This is an exact match, so albums that differ only in case are counted separately.
        String selection = MediaStore.Audio.Media.ALBUM + " =?";
        String[] selectionArgs = new String[] {
                albumName
        };

        cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, selection, selectionArgs, null);
        cursorSDA = null;

        if (storage.getContentUri(MediaStore.Audio.Media.class) != null) {
            cursorSDA = context.getContentResolver().query(
                    storage.getContentUri(MediaStore.Audio.Media.class), projection,
                    selection,
                    selectionArgs,
                    null);
        }

        mergedCursor = new MergeCursor(new Cursor[]{cursor, cursorSDA});
        try {
            if (mergedCursor != null) {
                count = mergedCursor.getCount();
            }
        } finally {
            LocalDescriptionHelper.closeCursor(mergedCursor);
        }
        return count;
    }

    /**
     * Returns null for a null cursor or a negative column index, which getColumnIndex yields for
     * an absent column; otherwise it returns Cursor.getString, which may itself be null for a NULL
     * value. It synchronizes on the builder instance.
     */
    private synchronized String getColumnString(Cursor cursor, int column) {
        if (cursor != null && column >= 0) {
            return cursor.getString(column);
        }
        return null;
    }

    /**
     * Same rule as setPictureContentType: the parsed SIZE, or -1 when it is null; a non-numeric
     * value throws NumberFormatException.
     */
    private static void setMovieContentType(MovieDescriptionItem item, String value) {
        if (value != null) {
            item.setContentType(new ContentType("?", Long.parseLong(value)));
        } else {
            item.setContentType(new ContentType("?", -1L));
        }
    }
}
