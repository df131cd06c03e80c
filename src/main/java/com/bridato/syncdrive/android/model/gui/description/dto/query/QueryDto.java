/*
 * Describes a query as a type string plus optional album, artist, title, collection and genre
 * filters, along with flags and limits that do not affect identity. Equality and hashing both key
 * on exactly those six strings: equals compares them one by one, and hashCode hashes the
 * '#'-joined text that getContents builds from them. The hash is cached and recomputed lazily.
 * Setters of the six keyed fields, and deserialization, raise needsRehash so the next hashCode
 * call rebuilds it. Three static helpers classify any type string by its ending, so the spelling
 * of each constant's value decides which helper matches it.
 */
package com.bridato.syncdrive.android.model.gui.description.dto.query;

import android.text.TextUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A QueryDto is a Data Transfer Object that describes the parameters of a query. A query is defined by a type which
 * identifies the search space to query and can be filtered on album, artist, title, collection and genre.
 */
public class QueryDto implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Cached result of toString().hashCode(). It is transient, so it comes back as 0 after
     * deserialization, and volatile, so a value written in hashCode is seen by other threads.
     */
    protected transient volatile int hashCode;
    /**
     * Starts true so the first hashCode call computes the value. It is raised again by every
     * setter of a keyed field and by readObject, and cleared only inside hashCode.
     */
    protected final AtomicBoolean needsRehash = new AtomicBoolean(true);

    /**
     * The suffix helpers at the end of the class test these values, not the constant names. A
     * value ending in "SHRE_WITH_ME" (as in TYPE_SHARE_WITH_ME) counts as share-with-me, and one
     * ending in "SHARE_BY_ME" counts as share-by-me. Changing a value's ending changes which
     * helper returns true. TYPE_SHARE and TYPE_SHARE_UNVIEWED match neither.
     */
    public static final String TYPE_PICTURE_WITH_SPECIFIC_ALBUM_SHARE_BY_ME = "PICTURE_WITH_SPECIFIC_ALBUM_SHARE_BY_ME";
    public static final String TYPE_PICTURE_WITH_SPECIFIC_ALBUM_SHARE_WITH_ME = "PICTURE_WITH_SPECIFIC_ALBUM_SHRE_WITH_ME";
    public static final String TYPE_PICTURE_WITH_SPECIFIC_ALBUM_SLECTED = "PICTURE_WITH_SPECIFIC_ALBUM_SELECTED";
    public static final String TYPE_SHARE = "SHARE";
    public static final String TYPE_SHARE_UNVIEWED = "SHARE_UNVIEWED";
    public static final String TYPE_SHARE_BY_ME = "SHARE_BY_ME";
    public static final String TYPE_SHARE_WITH_ME = "SHRE_WITH_ME";
    public static final String TYPE_FOLDERS_SHARE_BY_ME = "FOLDERS_SHARE_BY_ME";
    public static final String TYPE_FOLDERS_SHARE_WITH_ME = "FOLDERS_SHRE_WITH_ME";
    public static final String TYPE_SONG_FAVORITES = "SONG_FAVORITES";
    public static final String TYPE_VIDEO_SHARE_BY_ME = "VIDEO_SHARE_BY_ME";
    public static final String TYPE_VIDEO_SHARE_WITH_ME = "VIDEO_SHRE_WITH_ME";
    public static final String TYPE_VIDEO_FAVORITES = "VIDEO_FAVORITES";
    public static final String TYPE_PICTURE_SHARE_BY_ME = "PICTURE_SHARE_BY_ME";
    public static final String TYPE_PICTURE_SHARE_WITH_ME = "PICTURE_SHRE_WITH_ME";
    public static final String TYPE_PICTURE_ALBUMS_SHARE_BY_ME = "PICTURE_ALBUMS_SHARE_BY_ME";
    public static final String TYPE_PICTURE_ALBUMS_SHARE_WITH_ME = "PICTURE_ALBUMS_SHRE_WITH_ME";
    public static final String TYPE_DOCUMENT_SHARE_BY_ME = "DOCUMENT_SHARE_BY_ME";
    public static final String TYPE_DOCUMENT_SHARE_WITH_ME = "DOCUMENT_SHRE_WITH_ME";
    public static final String TYPE_DOCUMENT_FAVORITES = "DOCUMENT_FAVORITES";
    public static final String TYPE_NOT_SUPPORTED_SHARE_BY_ME = "NOT_SUPPORTED_SHARE_BY_ME";
    public static final String TYPE_NOT_SUPPORTED_SHARE_WITH_ME = "NOT_SUPPORTED_SHRE_WITH_ME";

    /**
     * Of this group only TYPE_GALLERY_ALBUMS_SELECTED is matched by a suffix helper, because its
     * value ends in "SELECTED".
     */
    public static final String TYPE_GALLERY_WITH_SPECIFIC_ALBUM = "GALLERY_WITH_SPECIFIC_ALBUM";
    public static final String TYPE_GALLERY_FLASHBACKS = "GALLERY_FLASHBACKS";
    public static final String TYPE_GALLERY_FAVORITES = "GALLERY_FAVORITES";
    public static final String TYPE_GALLERY_ALBUMS = "GALLERY_ALBUMS";
    public static final String TYPE_GALLERY_ALBUMS_SELECTED = "GALLERY_ALBUMS_SELECTED";

    /**
     * Several values differ from their constant names. TYPE_ONLY_FILES is "RECENT",
     * TYPE_MONTH_TIMELINE_PICTURES ends in "IMAGES", TYPE_BROWSE_FOLDER and TYPE_NOT_SUPPORTED
     * contain a space, and TYPE_GALLERY_WITH_SPECIFIC_STORY keeps a "TYPE_" prefix. Compare
     * against the constants rather than retyping a name.
     */
    public static final String TYPE_ALBUMS = "ALBUMS";
    public static final String TYPE_ALBUM_WITH_SPECIFIC_ARTIST = "ALBUM_WITH_SPECIFIC_ARTIST";
    public static final String TYPE_ALL = "ALL";
    public static final String TYPE_ARTISTS = "ARTISTS";
    public static final String TYPE_BROWSE_FOLDER = "BROWSE FOLDER";
    public static final String TYPE_CALL_LOGS = "CALL_LOGS";
    public static final String TYPE_COLLECTIONS = "COLLECTIONS";
    public static final String TYPE_CONTACTS = "CONTACTS";
    public static final String TYPE_CONTACTS_SHARE_BY_ME = "CONTACTS_SHARE_BY_ME";
    public static final String TYPE_CONTACTS_SHARE_WITH_ME = "CONTACTS_SHRE_WITH_ME";
    public static final String TYPE_DOCUMENT = "DOCUMENT";
    public static final String TYPE_DOCUMENT_SELECTED = "DOCUMENT_SELECTED";
    public static final String TYPE_FAVORITES = "FAVORITES";
    public static final String TYPE_FILE_WITH_SPECIFIC_FOLDER_SELECTED = "FILE_WITH_SPECIFIC_FOLDER_SELECTED";
    public static final String TYPE_FOLDER = "FOLDER";
    public static final String TYPE_FOLDERS_SELECTED = "FOLDERS_SELECTED";
    public static final String TYPE_GALLERY = "GALLERY";
    public static final String TYPE_GALLERY_SELECTED = "GALLERY_SELECTED";
    public static final String TYPE_GALLERY_STORIES = "GALLERY_STORIES";
    public static final String TYPE_GALLERY_WITH_SPECIFIC_STORY = "TYPE_GALLERY_WITH_SPECIFIC_STORY";
    public static final String TYPE_GALLERY_WITH_SPECIFIC_TIMELINE = "GALLERY_WITH_SPECIFIC_TIMELINE";
    public static final String TYPE_GENRES = "GENRES";
    public static final String TYPE_LAST_DOWNLOAD = "LAST_DOWNLOAD";
    public static final String TYPE_LAST_UPLOAD = "LAST_UPLOAD";
    public static final String TYPE_MESSAGES = "MESSAGES";
    public static final String TYPE_MONTH_TIMELINE_GALLERY = "MONTH_TIMELINE_GALLERY";
    public static final String TYPE_MONTH_TIMELINE_PICTURES = "MONTH_TIMELINE_IMAGES";
    public static final String TYPE_MONTH_TIMELINE_VIDEOS = "MONTH_TIMELINE_VIDEOS";
    public static final String TYPE_MOVIE = "MOVIE";
    public static final String TYPE_MOVIES_WITH_SPECIFIC_COLLECTION = "MOVIES_WITH_SPECIFIC_COLLECTION";
    public static final String TYPE_MOVIES_WITH_SPECIFIC_TIMELINE = "MOVIES_WITH_SPECIFIC_TIMELINE";
    public static final String TYPE_NOT_SUPPORTED = "NOT SUPPORTED";
    public static final String TYPE_NOT_SUPPORTED_SELECTED = "NOT_SUPPORTED_SELECTED";
    public static final String TYPE_ONLY_FILES = "RECENT";
    public static final String TYPE_PICTURE = "PICTURE";
    public static final String TYPE_PICTURES_WITH_SPECIFIC_ALBUM = "PICTURES_WITH_SPECIFIC_ALBUM";
    public static final String TYPE_PICTURES_WITH_SPECIFIC_TIMELINE = "PICTURES_WITH_SPECIFIC_TIMELINE";
    public static final String TYPE_PICTURE_ALBUMS = "PICTURE_ALBUMS";
    public static final String TYPE_PICTURE_ITEM = "PICTURE_ITEM";
    public static final String TYPE_PICTURE_ITEM_FROM_PLAYLIST = "PICTURE_ITEM_FROM_PLAYLIST";
    public static final String TYPE_PICTURE_SELECTED = "PICTURE_SELECTED";
    public static final String TYPE_PLAYLISTS = "PLAYLISTS";
    public static final String TYPE_PLAY_NOW_ITEM = "PLAY_NOW_ITEM";
    public static final String TYPE_REPOSITORY = "REPOSITORY";
    public static final String TYPE_SONG = "SONG";
    public static final String TYPE_SONG_ALBUM_ART = "SONG_ALBUM_ART";
    public static final String TYPE_SONG_GROUP = "SONG_GROUP";
    public static final String TYPE_SONG_PLAYLIST_SELECTED = "SONG_PLAYLIST_SELECTED";
    public static final String TYPE_SONG_SELECTED = "SONG_SELECTED";
    public static final String TYPE_SONG_WITH_SPECIFIC_ALBUM = "SONG_WITH_SPECIFIC_ALBUM";
    public static final String TYPE_SONG_WITH_SPECIFIC_ARTIST = "SONG_WITH_SPECIFIC_ARTIST";
    public static final String TYPE_SONG_WITH_SPECIFIC_GENRE = "SONG_WITH_SPECIFIC_GENRE";
    public static final String TYPE_SONG_WITH_SPECIFIC_PLAYLIST = "SONG_WITH_SPECIFIC_PLAYLIST";
    public static final String TYPE_SONG_WITH_SPECIFIC_PLAYLIST_SELECTED = "SONG_WITH_SPECIFIC_PLAYLIST_SELECTED";
    public static final String TYPE_STORY_WITH_SPECIFIC_SAVED_STORIES = "TYPE_STORY_WITH_SPECIFIC_SAVED_STORIES";
    public static final String TYPE_STORY_WITH_SPECIFIC_SCENES = "TYPE_STORY_WITH_SPECIFIC_SCENES";
    public static final String TYPE_VIDEO_PLAYLIST_SELECTED = "VIDEO_PLAYLIST_SELECTED";
    public static final String TYPE_VIDEO_PLAYLIST_SHARE_BY_ME = "VIDEO_PLAYLIST_SHARE_BY_ME";
    public static final String TYPE_VIDEO_PLAYLIST_SHARE_WITH_ME = "VIDEO_PLAYLIST_SHRE_WITH_ME";
    public static final String TYPE_VIDEO_SELECTED = "VIDEO_SELECTED";
    public static final String TYPE_VIDEO_WITH_SPECIFIC_PLAYLIST_SELECTED = "VIDEO_WITH_SPECIFIC_PLAYLIST_SELECTED";
    public static final String TYPE_VIDEO_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME = "VIDEO_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME";
    public static final String TYPE_VIDEO_WITH_SPECIFIC_PLAYLIST_SHARE_WITH_ME =
            "VIDEO_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME";

    /**
     * These six strings are the only state read by equals, getContents and hashCode. Any may be
     * null, and null renders as an empty segment.
     */
    private String mTypeOfItem;
    private String mAlbumName;
    private String mArtistName;
    private String mCollectionName;
    private String mGenreName;
    private String title;
    /**
     * The identifier and the three flags below are outside equals and hashCode. Two queries
     * differing only here are equal and hash alike, and their setters leave needsRehash untouched.
     */
    private String smartAlbumIdentifier;
    private boolean savedStories;
    private boolean videosFilter;
    private boolean isStoriesSearch;

    public String getSmartAlbumIdentifier() {
        return smartAlbumIdentifier;
    }

    public void setSmartAlbumIdentifier(String smartAlbumIdentifier) {
        this.smartAlbumIdentifier = smartAlbumIdentifier;
    }

    /**
     * The same suffix rule applies. For example, TYPE_FILES_WITH_SPECIFIC_FOLDER_SHARE_WITH_ME
     * ends in "SHRE_WITH_ME", so isShareWithMeRelatedQuery accepts it.
     */
    public static final String TYPE_FILES_WITH_SPECIFIC_FOLDER_SHARE_BY_ME = "FILES_WITH_SPECIFIC_FOLDER_SHARE_BY_ME";
    public static final String TYPE_FILES_WITH_SPECIFIC_FOLDER_SHARE_WITH_ME =
            "FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME";
    public static final String TYPE_GROUPS_SHARE_BY_ME = "GROUPS_SHARE_BY_ME";
    public static final String TYPE_GROUPS_SHARE_WITH_ME = "GROUPS_SHRE_WITH_ME";

    public static final String TYPE_PICTURE_FAVORITES = "PICTURE_FAVORITES";

    public static final String TYPE_SONG_PLAYLIST_SHARE_BY_ME = "SONG_PLAYLIST_SHARE_BY_ME";
    public static final String TYPE_SONG_PLAYLIST_SHARE_WITH_ME = "SONG_PLAYLIST_SHRE_WITH_ME";
    public static final String TYPE_SONG_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME =
            "SONG_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME";
    public static final String TYPE_SONG_WITH_SPECIFIC_PLAYLIST_SHARE_WITH_ME =
            "SONG_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME";
    public static final String TYPE_SONG_SHARE_BY_ME = "SONG_SHARE_BY_ME";
    public static final String TYPE_SONG_SHARE_WITH_ME = "SONG_SHRE_WITH_ME";
    public static final String TYPE_PICTURE_ALBUMS_SELECTED = "PICTURE_ALBUMS_SELECTED";

    /**
     * Appending this suffix to a type moves its ending. For example, "SONG_SHARE_BY_ME" +
     * "_PREVIEW" no longer ends in "SHARE_BY_ME", so isShareByMeRelatedQuery returns false for it.
     */
    public static final String TYPE_SUFFIX_PREVIEW = "_PREVIEW";

    /**
     * Returns -1 until a value is set. The limit plays no part in equality or hashing.
     */
    public int getMaxAllowedConcurrentQueries() {
        return mMaxAllowedConcurrentQueries;
    }

    public void setMaxAllowedConcurrentQueries(int maxAllowedConcurrentQueries) {
        mMaxAllowedConcurrentQueries = maxAllowedConcurrentQueries;
    }

    private int mMaxAllowedConcurrentQueries = -1;

    public boolean getAllowedCancelQuery() {
        return mAllowedCancelQuery;
    }

    public void setAllowedCancelQuery(boolean allowedCancelQuery) {
        mAllowedCancelQuery = allowedCancelQuery;
    }

    /**
     * Both flags default to false and, like the limit above, are not compared by equals.
     */
    private boolean mAllowedCancelQuery;
    private boolean mQuietQuery;

    public String getAlbumName() {
        return mAlbumName;
    }

    public void setAlbumName(String albumName) {
        mAlbumName = albumName;

        // Marks the cached hash stale. Without this, a query already used as a hash key would keep
        // its old hash after the album changes.
        needsRehash.set(true);
    }


    public String getTypeOfItem() {
        return mTypeOfItem;
    }

    public void setTypeOfItem(String mTypeOfItem) {
        // The parameter shadows the field, so "this." is needed for the assignment to reach the
        // field.
        this.mTypeOfItem = mTypeOfItem;

        // Raised for the same reason as in setAlbumName, since the type is the last keyed segment.
        needsRehash.set(true);
    }

    public String getCollectionName() {
        return mCollectionName;
    }

    public void setCollectionName(String collectionName) {
        mCollectionName = collectionName;

        needsRehash.set(true);
    }

    public String getGenreName() {
        return mGenreName;
    }

    public void setGenreName(String genreName) {
        mGenreName = genreName;

        needsRehash.set(true);
    }

    public String getArtistName() {
        return mArtistName;
    }

    public void setArtistName(String artistName) {
        mArtistName = artistName;

        needsRehash.set(true);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;

        needsRehash.set(true);
    }

    public boolean isQuietQuery() {
        return mQuietQuery;
    }

    public void setQuietQuery(boolean quietQuery) {
        // No rehash is needed, because this flag is not part of equals or hashCode.
        mQuietQuery = quietQuery;
    }

    /**
     * Each comparison uses TextUtils.equals, which accepts null on either side. null matches null,
     * but null does not match "". So a query with a null album differs from one with album "" even
     * though both render the same toString.
     */
    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        if (o instanceof QueryDto) {
            QueryDto _q = (QueryDto) o;
            ret = TextUtils.equals(this.mAlbumName, _q.mAlbumName)
                    && TextUtils.equals(this.mArtistName, _q.mArtistName) && TextUtils.equals(this.title, _q.title)
                    && TextUtils.equals(this.mCollectionName, _q.mCollectionName)
                    && TextUtils.equals(this.mGenreName, _q.mGenreName)
                    && TextUtils.equals(this.mTypeOfItem, _q.mTypeOfItem);
        } else {
            // Object.equals is reference identity. Since o is not a QueryDto, this branch returns
            // false, including when o is null.
            ret = super.equals(o);
        }

        return ret;
    }

    @Override
    public String toString() {
        // 64 is only the builder's starting capacity. Longer contents grow it as needed.
        return getContents(64).toString();
    }

    /**
     * Builds six segments, each opened by '#', in this order: album, artist, title, collection,
     * genre, type. Protected so subclasses can reuse it. For example, album "A" and type "SONG"
     * with all else null gives "#A#####SONG".
     */
    protected StringBuilder getContents(int initialCapacity) {

        StringBuilder sb = new StringBuilder(initialCapacity);

        // The '#' is written even for an empty value, so every field keeps a fixed position.
        // Without it, album "X" and artist "X" would produce the same text.
        sb.append('#');
        if (!TextUtils.isEmpty(mAlbumName)) {
            sb.append(mAlbumName);
        }

        sb.append('#');
        if (!TextUtils.isEmpty(mArtistName)) {
            sb.append(mArtistName);
        }

        sb.append('#');
        if (!TextUtils.isEmpty(title)) {
            sb.append(title);
        }

        sb.append('#');
        if (!TextUtils.isEmpty(mCollectionName)) {
            sb.append(mCollectionName);
        }

        sb.append('#');
        if (!TextUtils.isEmpty(mGenreName)) {
            sb.append(mGenreName);
        }

        sb.append('#');
        if (!TextUtils.isEmpty(mTypeOfItem)) {
            sb.append(mTypeOfItem);
        }

        return sb;

    }

    /**
     * Recomputes only when needsRehash is set, then serves the cached value. Synchronization keeps
     * two callers from computing at once. Because the hash comes from the same six fields equals
     * compares, equal queries hash alike.
     */
    @Override
    public synchronized int hashCode() {

        // The flag is cleared before the fields are read. If a setter runs on another thread
        // during the computation, it raises the flag again and the next call recomputes instead of
        // keeping a stale value.
        if (needsRehash.compareAndSet(true, false)) {
            hashCode = toString().hashCode();
        }

        return hashCode;

    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Restores all non-transient fields, leaving the transient hashCode at 0.
        in.defaultReadObject();
        // Forces the next hashCode call to rebuild the value instead of returning the 0 left by
        // deserialization.
        needsRehash.set(true);
    }

    /**
     * Tells if this query type corresponds to a received share resource.
     *
     * @param queryType the type of query to test to find out if this is a query related to received shared resources
     *            or not.
     * @return true if this query corresponds to a received shared resource, false otherwise.
     */
    public static boolean isShareWithMeRelatedQuery(String queryType) {
        // For example, "SHRE_WITH_ME" and "DOCUMENT_SHRE_WITH_ME" return true, "SHARE_BY_ME"
        // returns false, and null returns false without throwing.
        return queryType != null && queryType.endsWith("SHRE_WITH_ME");
    }

    /**
     * Tells if this query type corresponds to a sent share resource.
     *
     * @param queryType the type of query to test to find out if this is a query related to sent shared resources or
     *            not.
     * @return true if this query corresponds to a sent shared resource, false otherwise.
     */
    public static boolean isShareByMeRelatedQuery(String queryType) {
        // For example, "VIDEO_PLAYLIST_SHARE_BY_ME" returns true. "SHARE" and any value carrying
        // TYPE_SUFFIX_PREVIEW return false.
        return queryType != null && queryType.endsWith("SHARE_BY_ME");
    }

    /**
     * Tells if this query type corresponds to a selected resource.
     *
     * @param queryType the type of query to test to find out if this is a query related to selected resources or
     *            not.
     * @return true if this query corresponds to a selected resource, false otherwise.
     */
    public static boolean isShareSelectedRelatedQuery(String queryType) {
        // The test is any value ending in "SELECTED", not only share types. For example,
        // "SONG_SELECTED" and "PICTURE_WITH_SPECIFIC_ALBUM_SELECTED" both return true.
        return queryType != null && queryType.endsWith("SELECTED");
    }

    /**
     * This flag and the two below are plain state outside equality, so changing them never
     * invalidates the cached hash.
     */
    public boolean isSavedStoriesFilter() {
        return savedStories;
    }

    public void setSavedStoriesFilter(boolean savedStories) {
        this.savedStories = savedStories;
    }

    public boolean isVideosFilter() {
        return videosFilter;
    }

    public void setVideosFilter(boolean videosFilter) {
        this.videosFilter = videosFilter;
    }

    public boolean isStoriesSearch() {
        return isStoriesSearch;
    }

    public void setIsStoriesSearch(boolean isStoriesSearch) {
        this.isStoriesSearch = isStoriesSearch;
    }
}
