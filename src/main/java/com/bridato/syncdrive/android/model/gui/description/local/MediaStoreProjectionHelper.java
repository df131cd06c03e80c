/*
 * Holds the column lists (projections) used for MediaStore queries on images, audio artists,
 * albums, playlists and files. It also has predicates that classify a column name as a date or
 * text column and a list query as a picture query. Each getter builds a new array on every call,
 * so a caller may modify what it receives without affecting other callers.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import android.provider.MediaStore;

import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;

public final class MediaStoreProjectionHelper {

    /**
     * Get the projection of Local Media files
     * @return An array of strings that represents the projection
     */
    public static String[] getImageProjection() {
        return new String[] {
                           MediaStore.Files.FileColumns.SIZE,
                           MediaStore.Files.FileColumns.TITLE,
                           MediaStore.Files.FileColumns.DISPLAY_NAME,
                           MediaStore.Files.FileColumns.DATA,
                           MediaStore.Files.FileColumns.DATE_ADDED,
                           MediaStore.Files.FileColumns._ID,
                           MediaStore.Images.ImageColumns.ORIENTATION,
                           MediaStore.Images.ImageColumns.DATE_TAKEN};
    }

    public static String[] getArtistProjection() {
        return new String[] {MediaStore.Audio.Artists.ARTIST,
                MediaStore.Audio.Artists.NUMBER_OF_TRACKS,
                MediaStore.Files.FileColumns._ID};
    }

    public static String[] getPlaylistProjection() {
        return new String[] {MediaStore.Files.FileColumns._ID,
                                           MediaStore.Audio.PlaylistsColumns.NAME};
    }

    public static String[] getNameDateProjection() {
        return new String[] { MediaStore.Audio.PlaylistsColumns.NAME,
                MediaStore.Audio.PlaylistsColumns.DATE_ADDED, MediaStore.Files.FileColumns._ID};
    }

    public static String[] getAlbumProjection() {
        return new String[] {MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ALBUM_ART,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS,
                MediaStore.Files.FileColumns._ID};
    }

    public static String[] getFileProjection() {
        return new String[] {MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.TITLE,};
    }

    public static String[] getDocumentProjection() {
        return new String[] {MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.TITLE};
    }

    /**
     * Columns for ID, size and date added, named through the generic Files constants.
     */
    public static String[] getIdSizeDateProjection() {
        return new String[] {MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.DATE_ADDED};
    }

    /**
     * The same three columns, named through the Images.Media constants.
     */
    public static String[] getIdSizeDateAltProjection() {
        return new String[] {MediaStore.Images.Media._ID,
                MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_ADDED};
    }
    
    /**
     * The strftime entry turns datetaken into a month-year label in local time formatted "%m, %Y",
     * aliased as month-year. SQLite's substr(datetaken, 0, 11) yields the first ten characters, so
     * a 13-digit millisecond value keeps its leading ten digits, which are whole seconds for
     * 'unixepoch'. COUNT makes this an aggregate projection, so without a grouping in the query it
     * returns a single row.
     */
    public static String[] getPictureMonthProjection() {
        return new String[] {MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATE_ADDED,
                MediaStore.Images.ImageColumns.TITLE,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                "strftime(\"%m, %Y\", substr(datetaken, 0, 11), 'unixepoch', 'localtime') as 'month-year'",
                "COUNT(datetaken) as summaryCount"};   
    }

    /**
     * Uses the same month-year and COUNT expressions as getPictureMonthProjection and adds
     * ORIENTATION.
     */
    public static String[] getPictureSummaryProjection() {
        return new String[] {MediaStore.Images.Media.SIZE,
                                           MediaStore.Images.ImageColumns.TITLE,
                                           MediaStore.Images.Media.DATA,
                                           MediaStore.Images.ImageColumns.DATE_ADDED,
                                           MediaStore.Images.ImageColumns._ID,
                                           MediaStore.Images.ImageColumns.ORIENTATION,
                                           MediaStore.Images.ImageColumns.DATE_TAKEN,
                                           "strftime(\"%m, %Y\", substr(datetaken, 0, 11), 'unixepoch', 'localtime') as 'month-year'",
                                           "COUNT(datetaken) as summaryCount"};
    }

    public static String[] getAudioProjection() {
        return new String[] {MediaStore.Audio.Media.ARTIST,
                                           MediaStore.Audio.Media.ALBUM_ID,
                                           MediaStore.Audio.Media.TITLE,
                                           MediaStore.Audio.Media.DURATION,
                                           MediaStore.Audio.Media.SIZE,
                                           MediaStore.Audio.Media._ID,
                                           MediaStore.Audio.Media.DATE_ADDED,
                                           MediaStore.Audio.Media.DATA};
    }

    public static String[] getPictureDetailProjection() {
        return new String[] {MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATE_ADDED,
                MediaStore.Images.ImageColumns.TITLE,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATE_TAKEN                
        };
    }

    /**
     * Matches ignoring case against the date-modified, date-added and date-taken column names. A
     * null column returns false.
     */
    public static boolean isDateColumn(String column) {
        return MediaStore.Images.Media.DATE_MODIFIED.equalsIgnoreCase(column)
                || MediaStore.Images.Media.DATE_ADDED.equalsIgnoreCase(column)
                || MediaStore.Images.ImageColumns.DATE_TAKEN.equalsIgnoreCase(column)
                || MediaStore.Images.Media.DATE_TAKEN.equalsIgnoreCase(column);
    }

    /**
     * Matches ignoring case against album, artist, playlist name, title and genre name. A null
     * column returns false.
     */
    public static boolean isTextColumn(String column) {
        return MediaStore.Audio.Albums.ALBUM.equalsIgnoreCase(column)
                || MediaStore.Audio.Artists.ARTIST.equalsIgnoreCase(column)
                || MediaStore.Audio.Playlists.NAME.equalsIgnoreCase(column)
                || MediaStore.Files.FileColumns.TITLE.equalsIgnoreCase(column)
                || MediaStore.Audio.Genres.NAME.equalsIgnoreCase(column);
    }  

    /**
     * Compares the query's item type exactly, so case matters and a null type returns false. A
     * null query throws NullPointerException.
     */
    public static boolean isPictureType(ListQueryDto query) {
        return "PICTURE".equals(query.getTypeOfItem())
                || "PICTURES_WITH_SPECIFIC_TIMELINE".equals(query.getTypeOfItem()) 
                || "PICTURE_ITEM".equals(query.getTypeOfItem()) 
                || "PICTURE_ITEM_FROM_PLAYLIST".equals(query.getTypeOfItem());
    }
}
