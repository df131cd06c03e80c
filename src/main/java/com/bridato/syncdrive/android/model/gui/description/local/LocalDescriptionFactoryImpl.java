/*
 * Builds MediaStore queries for pictures, videos, songs, albums, playlists, artists, genres and
 * month timelines, runs each against two content URIs (the external volume and one supplied by
 * Storage), and combines the two result sets. Both public query methods fill a fresh QueryHelper
 * through one apply*Query method, which sets URIs, projection, selection and a bare sort column
 * that applySorting then finishes with a direction. The private queryCursor picks one of four
 * paths: a single query, a join on a column, a MergeCursor, or a SortedCursorWrapper;
 * queryLatestContainer instead keeps the cursors apart, each paired with its URI. createItem maps
 * a row to an item-builder call by item type and query density, while resolvePendingState and
 * isInPendingDb check rows against last-session ids and the path hashtable.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Video;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto.QueryDensity;
import com.bridato.syncdrive.android.model.gui.description.dto.query.SearchQueryDto;
import com.bridato.syncdrive.android.model.util.FilePathHashtableHandler;
import com.bridato.syncdrive.android.model.util.SortedCursorWrapper;
import com.bridato.syncdrive.android.model.util.SortedCursorWrapper.SortingColumnType;
import com.minonia.android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

// The production implementation of LocalDescriptionFactory, wrapped as a Singleton
@Singleton
public class LocalDescriptionFactoryImpl implements LocalDescriptionFactory {
    private static final String TAG = "LocalDescriptionFactoryImpl";

    private final Log log;
    private final Context context;
    /**
     * Used only by resolvePendingState and isInPendingDb, which look up an item that carries
     * nothing but a local file path.
     */
    private final FilePathHashtableHandler pathHashtableHandler;
    private final LocalDescriptionHelper descriptionHelper;
    /**
     * Supplies the second content URI for each MediaStore class and is handed to the item builders
     * that need it.
     */
    private final Storage storage;
    private final DescriptionItemBuilder itemBuilder;

    /**
     * The injected Context is the one used by the album, genre and playlist URI lookups in the
     * apply methods; the query methods run their ContentResolver calls on the Context passed to
     * them instead.
     */
    @Inject
    public LocalDescriptionFactoryImpl(Context context, FilePathHashtableHandler pathHashtableHandler,
                                       LocalDescriptionHelper helper, Log log,
                                       Storage storage, DescriptionItemBuilder itemBuilder) {
        this.context = context;
        this.pathHashtableHandler = pathHashtableHandler;
        this.descriptionHelper = helper;
        this.log = log;
        this.storage = storage;
        this.itemBuilder = itemBuilder;
    }

    /**
     * Query the content store
     */
    @Override
    public final synchronized Cursor queryCursor(Context context,
            ListQueryDto iListQueryDto) throws ModelException {

        // A new QueryHelper per call means no query state survives between calls. Order matters:
        // the movie types are tested before the song and picture helpers, and an unsupported type
        // throws before any query runs.
        QueryHelper queryHelper = new QueryHelper();
        // determine type of call
        if ("MOVIE".equals(iListQueryDto.getTypeOfItem()) || "MOVIES_WITH_SPECIFIC_TIMELINE".equals(iListQueryDto.getTypeOfItem())) {
            applyVideoQuery(iListQueryDto, queryHelper);
        } else if (LocalDescriptionHelper.isSongType(iListQueryDto)) {
            applyAudioQuery(iListQueryDto, queryHelper);
        } else if (MediaStoreProjectionHelper.isPictureType(iListQueryDto)) {
            applyImageQuery(iListQueryDto, queryHelper);
        } else if ("MONTH_TIMELINE_IMAGES".equals(iListQueryDto.getTypeOfItem())) {
            applyImageMonthQuery(iListQueryDto, queryHelper);
        } else if ("MONTH_TIMELINE_VIDEOS".equals(iListQueryDto.getTypeOfItem())) {
            applyVideoMonthQuery(iListQueryDto, queryHelper);
        } else if ("ALBUMS".equals(iListQueryDto.getTypeOfItem()) || "ALBUM_WITH_SPECIFIC_ARTIST".equals(iListQueryDto.getTypeOfItem())) {
            applyAlbumQuery(iListQueryDto, queryHelper);
        } else if ("PLAYLISTS".equals(iListQueryDto.getTypeOfItem())) {
            applyPlaylistQuery(iListQueryDto, queryHelper);
        } else if ("ARTISTS".equals(iListQueryDto.getTypeOfItem())) {
            applyArtistQuery(iListQueryDto, queryHelper);
        } else if ("GENRES".equals(iListQueryDto.getTypeOfItem())) {
            applyGenreQuery(iListQueryDto, queryHelper);
        } else {
            // invalid type of item
            throw new ModelException("wrong type of file in " + this.getClass().getCanonicalName());
        }
        // Both URIs stay null when the apply method did not handle the DTO's density (for example
        // a null density), and the method then returns null instead of querying.
        Cursor ret = null;
        if (queryHelper.phoneUri != null || queryHelper.externalUri != null) {
            ret = queryCursor(context, queryHelper);
        }
        return ret;
    }

    /**
     * SLIM and FULL differ only in projection; both filter by search text or by month and take a
     * sort column from the request. ID_QUERY skips applySorting, so it always yields the fixed
     * newest-first "_id desc" order whatever the request asks.
     */
    private void applyImageQuery(ListQueryDto iListQueryDto,
            QueryHelper queryHelper) {
        if (QueryDensity.SLIM_QUERY == iListQueryDto.getQueryDensity()) {
            queryHelper.externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            queryHelper.phoneUri = this.storage.getContentUri(MediaStore.Images.Media.class);
            queryHelper.projection = MediaStoreProjectionHelper.getFileProjection();
            // In SQLite, substr with start 0 and length 11 returns the first ten characters, so a
            // millisecond DATE_TAKEN such as 1600000000123 becomes 1600000000, the seconds value
            // that the 'unixepoch' modifier in the month filter expects.
            applyCollectionDateFilter(iListQueryDto, queryHelper, Media.DATA, "substr(" + Media.DATE_TAKEN + ", 0, 11)");

            // resolveSortColumn can return an empty string for an unrecognised sort field;
            // applySorting then leaves it empty and the provider's default order applies.
            queryHelper.sortOrder = resolveSortColumn(iListQueryDto, Media.TITLE, Media.DATE_TAKEN, Media._ID);

            applySorting(iListQueryDto, queryHelper);
        } else if (QueryDensity.FULL_QUERY == iListQueryDto.getQueryDensity()) {
            queryHelper.externalUri =  MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            queryHelper.phoneUri = this.storage.getContentUri(MediaStore.Images.Media.class);
            queryHelper.projection = MediaStoreProjectionHelper.getImageProjection();
            applyCollectionDateFilter(iListQueryDto, queryHelper, Media.DATA,
                    "substr(" + Media.DATE_TAKEN + ", 0, 11)");

            queryHelper.sortOrder = resolveSortColumn(iListQueryDto, Media.TITLE, Media.DATE_TAKEN, Media._ID);

            applySorting(iListQueryDto, queryHelper);
        } else if (QueryDensity.ID_QUERY == iListQueryDto.getQueryDensity()) {
            queryHelper.externalUri =  MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            queryHelper.phoneUri = this.storage.getContentUri(MediaStore.Images.Media.class);
            queryHelper.projection = MediaStoreProjectionHelper.getIdSizeDateProjection();
            // The space before "desc" is what extractSortField and extractSortFieldType split on
            // later.
            queryHelper.sortOrder = Media._ID;
            queryHelper.sortOrder += " desc";
        }
    }

    /**
     * SLIM and FULL apply the same filter and sort mapping; FULL also redirects the URIs to a
     * genre's or playlist's member list for those two item types. ID_QUERY uses a fixed descending
     * _id order and no filter.
     */
    private void applyAudioQuery(ListQueryDto iListQueryDto,
            QueryHelper queryHelper) {
        if (QueryDensity.SLIM_QUERY == iListQueryDto.getQueryDensity()) {
            queryHelper.externalUri = Audio.Media.EXTERNAL_CONTENT_URI;
            queryHelper.phoneUri = this.storage.getContentUri(Audio.Media.class);
            queryHelper.projection = MediaStoreProjectionHelper.getDocumentProjection();
            applySearchOrCollectionFilter(iListQueryDto, queryHelper);
            // "versionCreated" maps to DATE_ADDED, "_id" to the id column, and every other field,
            // including "name" or null, to TITLE.
            String sortField = iListQueryDto.getSorting().getField();
            if ("versionCreated".equals(sortField)) {
                queryHelper.sortOrder = Audio.AudioColumns.DATE_ADDED;
            } else if ("_id".equals(sortField)) {
                queryHelper.sortOrder = Audio.Media._ID;
            } else {
                queryHelper.sortOrder = Audio.Media.TITLE;
            }
            applySorting(iListQueryDto, queryHelper);
        } else if (QueryDensity.FULL_QUERY == iListQueryDto.getQueryDensity()) {
            // The helper resolves the genre name to member URIs for both sources; either may come
            // back null, which queryCursor handles as a single-source query.
            if ("SONG_WITH_SPECIFIC_GENRE".equals(iListQueryDto.getTypeOfItem())) {
                queryHelper.externalUri = descriptionHelper
                        .getMembersUriForGenreName(context, iListQueryDto.getGenreName());
                queryHelper.phoneUri = descriptionHelper
                        .getMembersUriForGenreNameInStorage(context, iListQueryDto.getGenreName());
            } else if ("SONG_WITH_SPECIFIC_PLAYLIST".equals(iListQueryDto.getTypeOfItem())) {
                // For playlist songs the collection name is passed as the playlist id, not as a
                // text filter.
                queryHelper.externalUri = LocalDescriptionHelper.getMembersUriForPlaylistId(iListQueryDto.getCollectionName());
                queryHelper.phoneUri = descriptionHelper
                        .getMembersUriForPlaylistIdInStorage(iListQueryDto.getCollectionName());
            } else {
                queryHelper.externalUri = Audio.Media.EXTERNAL_CONTENT_URI;
                queryHelper.phoneUri = this.storage.getContentUri(Audio.Media.class);
            }
            queryHelper.projection = MediaStoreProjectionHelper.getAudioProjection();
            applySearchOrCollectionFilter(iListQueryDto, queryHelper);
            String sortField = iListQueryDto.getSorting().getField();
            if ("versionCreated".equals(sortField)) {
                queryHelper.sortOrder = Audio.AudioColumns.DATE_ADDED;
            } else if ("_id".equals(sortField)) {
                queryHelper.sortOrder = Audio.Media._ID;
            } else {
                queryHelper.sortOrder = Audio.Media.TITLE;
            }
            applySorting(iListQueryDto, queryHelper);
        } else if (QueryDensity.ID_QUERY == iListQueryDto.getQueryDensity()) {
            queryHelper.externalUri = Audio.Media.EXTERNAL_CONTENT_URI;
            queryHelper.phoneUri = this.storage.getContentUri(Audio.Media.class);
            // The ID projection is a separate variant from the image one, so createItem's ID
            // builders must read the columns it provides.
            queryHelper.projection = MediaStoreProjectionHelper.getIdSizeDateAltProjection();
            queryHelper.sortOrder = Audio.Media._ID;
            queryHelper.sortOrder += " desc";
        }
    }

    /**
     * Same three densities as the image query; the search filter here matches on the video TITLE
     * column and the month filter on the seconds part of the video DATE_TAKEN.
     */
    private void applyVideoQuery(ListQueryDto iListQueryDto,
            QueryHelper queryHelper) {
        if (QueryDensity.SLIM_QUERY == iListQueryDto.getQueryDensity()) {
            queryHelper.externalUri = Video.Media.EXTERNAL_CONTENT_URI;
            queryHelper.phoneUri = this.storage.getContentUri(Video.Media.class);
            queryHelper.projection = new String[] {
                    MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE
            };
            applyCollectionDateFilter(iListQueryDto, queryHelper, Video.Media.TITLE,
                    "substr(" + Video.Media.DATE_TAKEN + ", 0, 11)");

            queryHelper.sortOrder = resolveSortColumn(iListQueryDto, Video.Media.TITLE, Video.Media.DATE_TAKEN, Video.Media._ID);

            applySorting(iListQueryDto, queryHelper);
        } else if (QueryDensity.FULL_QUERY == iListQueryDto.getQueryDensity()) {
            queryHelper.externalUri = Video.Media.EXTERNAL_CONTENT_URI;
            queryHelper.phoneUri = this.storage.getContentUri(Video.Media.class);
            queryHelper.projection = MediaStoreProjectionHelper.getPictureDetailProjection();
            applyCollectionDateFilter(iListQueryDto, queryHelper, Video.Media.TITLE,
                    "substr(" + Video.Media.DATE_TAKEN + ", 0, 11)");

            queryHelper.sortOrder = resolveSortColumn(iListQueryDto, Video.Media.TITLE, Video.Media.DATE_TAKEN, Video.Media._ID);

            applySorting(iListQueryDto, queryHelper);
        } else if (QueryDensity.ID_QUERY == iListQueryDto.getQueryDensity()) {
            queryHelper.externalUri = Video.Media.EXTERNAL_CONTENT_URI;
            queryHelper.phoneUri = this.storage.getContentUri(Video.Media.class);
            // id, size and date added only, which is what the newest-first ID pass needs.
            queryHelper.projection = new String[] {
                    Video.VideoColumns._ID, Video.VideoColumns.SIZE, Video.VideoColumns.DATE_ADDED
            };
            queryHelper.sortOrder = Video.VideoColumns._ID;
            queryHelper.sortOrder += " desc";
        }
    }

    /**
     * Chooses how to combine the two sources: a single query when one URI is null, queryWithJoin
     * when a join column is set, and otherwise two identical queries that are merged or
     * interleaved by sort key.
     */
    private Cursor queryCursor(Context context, QueryHelper queryHelper) throws ModelException {
        Cursor ret;
        try {
            final ContentResolver contentResolver = context.getContentResolver();
            if (queryHelper.phoneUri == null) {
                ret = contentResolver.query(queryHelper.externalUri, queryHelper.projection,
                        queryHelper.selection, queryHelper.selectionArgs, queryHelper.sortOrder);
            } else if (queryHelper.externalUri == null) {
                ret = contentResolver
                        .query(queryHelper.phoneUri, queryHelper.projection, queryHelper.selection,
                            queryHelper.selectionArgs, queryHelper.sortOrder);
            } else if (queryHelper.joinColumn != null) {
                ret = queryWithJoin(contentResolver, queryHelper);
            } else {
                // Both sources get the same projection, selection and sort order, which the sorted
                // wrapper relies on to interleave rows by one column.
                Cursor cursorA = contentResolver
                        .query(queryHelper.phoneUri, queryHelper.projection, queryHelper.selection,
                            queryHelper.selectionArgs, queryHelper.sortOrder);
                Cursor cursorB = contentResolver.query(queryHelper.externalUri,
                                            queryHelper.projection, queryHelper.selection,
                                            queryHelper.selectionArgs, queryHelper.sortOrder);
                log.verboseFormat(TAG, "cursorA: %s, phoneUri: %s, cursorB: %s, externalUri: %s",
                            cursorA, queryHelper.phoneUri, cursorB, queryHelper.externalUri);
                // With one side empty there is nothing to interleave, so a MergeCursor simply
                // appends phone rows then external rows, leaving the non-empty side in its own
                // provider order.
                if ((cursorA != null) && (cursorB != null)) {
                    if (cursorA.getCount() == 0 || cursorB.getCount() == 0) {
                        log.verboseFormat(TAG, "mergedCursor, cursorA.count: %d, "
                                               + "cursorB.count: %d",
                                                cursorA.getCount(), cursorB.getCount());
                        final Cursor[] cursors = new Cursor[] {
                            cursorA, cursorB
                        };
                        ret = new MergeCursor(cursors);
                    } else {
                        // The field comes from the finished sortOrder, e.g. "upper(title) asc"
                        // gives "title" and "_id desc" gives "_id", and is the column the wrapper
                        // compares across both cursors.
                        String sortField = extractSortField(queryHelper);
                        String columnTypeField = extractSortField(queryHelper);
                        // The column compares as a long only if it is a date column and not a text
                        // column, otherwise as a string; the boolean is true when the word after
                        // the field is "desc", e.g. "upper(date_added) desc".
                        ret = new SortedCursorWrapper(log, cursorA, cursorB,
                        sortField,
                        !(MediaStoreProjectionHelper.isTextColumn(columnTypeField))
                        && MediaStoreProjectionHelper.isDateColumn(columnTypeField) ?
                            SortingColumnType.FIELD_TYPE_LONG : SortingColumnType.FIELD_TYPE_STRING,
                        "desc".equalsIgnoreCase(extractSortFieldType(queryHelper)));
                    }
                } else {
                    // Reached when either query returned null, so the array handed to MergeCursor
                    // may contain null entries.
                    final Cursor[] cursors = new Cursor[] {
                            cursorA, cursorB
                    };
                    ret = new MergeCursor(cursors);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ModelException m = new ModelException("err_generic", e.getMessage());
            throw m;
        }
        return ret;
    }

    /**
     * Follows the same URI and join choice as queryCursor, but hands the cursors to a
     * LatestItemsContainer together with the URI each came from, rather than merging them into one
     * cursor.
     */
    private LatestItemsContainer queryLatestContainer(Context context, QueryHelper queryHelper) throws ModelException {
        LatestItemsContainer ret;
        try {
            final ContentResolver contentResolver = context.getContentResolver();
            if (queryHelper.phoneUri == null) {
                ret = new LatestItemsContainer(log,
                        new Cursor[] {
                            contentResolver.query(queryHelper.externalUri, queryHelper.projection,
                                    queryHelper.selection, queryHelper.selectionArgs, queryHelper.sortOrder)
                        }, new Uri[] {queryHelper.externalUri}
                        );
            } else if (queryHelper.externalUri == null) {
                ret = new LatestItemsContainer(log,
                        new Cursor[] {
                                contentResolver.query(queryHelper.phoneUri, queryHelper.projection,
                                        queryHelper.selection, queryHelper.selectionArgs,
                                        queryHelper.sortOrder)
                        }, new Uri[] {queryHelper.phoneUri}
                );
            } else if (queryHelper.joinColumn != null) {
                // The join path yields one combined cursor, so the single Uri here is built from
                // the join column name, not from either source URI.
                ret = new LatestItemsContainer(log,
                        new Cursor[] {
                            queryWithJoin(contentResolver, queryHelper)
                        },
                        new Uri[] { Uri.parse(queryHelper.joinColumn) }
                );
            } else {
                Cursor cursorA = contentResolver
                        .query(queryHelper.phoneUri, queryHelper.projection, queryHelper.selection,
                                queryHelper.selectionArgs, queryHelper.sortOrder);
                Cursor cursorB = contentResolver.query(queryHelper.externalUri,
                                            queryHelper.projection, queryHelper.selection,
                                            queryHelper.selectionArgs, queryHelper.sortOrder);
                log.verboseFormat(TAG, "cursorA: %s, phoneUri: %s, cursorB: %s, externalUri: %s",
                            cursorA, queryHelper.phoneUri, cursorB, queryHelper.externalUri);
                if ((cursorA != null) && (cursorB != null)) {
                    if (cursorA.getCount() == 0 || cursorB.getCount() == 0) {
                        log.verboseFormat(TAG, "mergedCursor, cursorA.count: %d, "
                                               + "cursorB.count: %d",
                                cursorA.getCount(), cursorB.getCount());
                        // The empty side is dropped and closed. For example, phone 0 rows and
                        // external 5 keeps external; phone 3 and external 0 keeps phone; when both
                        // are empty the external cursor is kept and the phone one closed.
                        ret = cursorA.getCount() == 0 ?
                                new LatestItemsContainer(log, new Cursor[]{cursorB},
                                        new Uri[]{queryHelper.externalUri}) :
                                new LatestItemsContainer(log, new Cursor[]{cursorA},
                                        new Uri[]{queryHelper.phoneUri});
                        if (cursorA.getCount() == 0) {
                            cursorA.close();
                        } else {
                            cursorB.close();
                        }
                    } else {
                        // Cursor and Uri arrays are parallel, phone first and external second, so
                        // index i of one belongs to index i of the other.
                        ret = new LatestItemsContainer(log, new Cursor[]{cursorA, cursorB},
                                        new Uri[]{queryHelper.phoneUri, queryHelper.externalUri});
                    }
                } else {
                    // With one query returning null the other is used alone, preferring external;
                    // if both are null the method returns null.
                    ret = (cursorB != null) ? new LatestItemsContainer(log, new Cursor[]{cursorB},
                            new Uri[]{queryHelper.externalUri}) : (cursorA != null) ?
                            new LatestItemsContainer(log, new Cursor[]{cursorA},
                                    new Uri[]{queryHelper.phoneUri}) : null;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw new ModelException("err_generic", e.getMessage());
        }
        return ret;
    }


    /**
     * Mutable per-call bag of query parts shared by the apply methods and the query runners.
     * Either URI may be null, and a non-null joinColumn switches both runners to the join path.
     */
    private static class QueryHelper {
        private Uri externalUri;
        private Uri phoneUri;
        private String[] projection;
        private String selection;
        private String[] selectionArgs;
        private String sortOrder;
        private String joinColumn;
    }

    /**
     * Joins external (left) and phone (right) rows on joinColumn so that a name present in both
     * appears once. Both queries use the same ascending variant of the sort order.
     */
    private Cursor queryWithJoin(ContentResolver contentResolver, QueryHelper queryHelper) {
        Cursor ret;
        // Example: "upper(artist) desc" is cut at its last space and becomes "upper(artist) asc".
        // The substring is reached only when descending is true, which already implies sortOrder
        // is non-null.
        final boolean descending = "desc".equalsIgnoreCase(extractSortFieldType(queryHelper));
        final String joinSortOrder = descending
                ? queryHelper.sortOrder.substring(0, queryHelper.sortOrder.lastIndexOf(' ')) + " asc"
                : queryHelper.sortOrder;
        Cursor cursorOne = contentResolver.query(
                                queryHelper.externalUri, queryHelper.projection,
                                queryHelper.selection, queryHelper.selectionArgs,
                                joinSortOrder);
        Cursor cursorTwo = contentResolver.query(
                                queryHelper.phoneUri, queryHelper.projection,
                                queryHelper.selection, queryHelper.selectionArgs,
                                joinSortOrder);
        // With one side null there is nothing to join, and the other cursor is returned in the
        // requested order but may contain any duplicates. If both are null the result is null.
        if (cursorOne != null) {
            if (cursorTwo == null) {
                ret = descending ? reverseRows(cursorOne) : cursorOne;
            } else {
                // CursorJoiner expects both cursors sorted ascending on the join column by the
                // same comparison. A descending sortOrder is therefore queried ascending here and
                // the rows are reversed after the join.
                CursorJoiner joiner = new CursorJoiner(
                        cursorOne, new String[] {
                                queryHelper.joinColumn
                        },
                        cursorTwo, new String[] {
                                queryHelper.joinColumn

                        });
                // The join copies every row into a MatrixCursor, so the source cursors can be
                // closed right after it.
                MatrixCursor mc = joinCursors(queryHelper, cursorOne, cursorTwo, joiner);
                cursorOne.close();
                cursorTwo.close();
                ret = descending ? reverseRows(mc) : mc;
            }
        } else {
            ret = (descending && cursorTwo != null) ? reverseRows(cursorTwo) : cursorTwo;
        }
        return ret;
    }

    /**
     * Copies rows last to first into a MatrixCursor, so positions 2, 1, 0 of a three-row cursor
     * become rows 0, 1, 2. Every value is read through getString, so numeric columns come back as
     * their text form. The input cursor is closed here and the caller owns the result.
     */
    private static MatrixCursor reverseRows(Cursor cursor) {
        MatrixCursor reversed = new MatrixCursor(cursor.getColumnNames());
        final int columnCount = cursor.getColumnCount();
        for (int pos = cursor.getCount() - 1; pos >= 0; pos--) {
            cursor.moveToPosition(pos);
            String[] row = new String[columnCount];
            for (int i = 0; i < columnCount; i++) {
                row[i] = cursor.getString(i);
            }
            reversed.addRow(row);
        }
        cursor.close();
        return reversed;
    }

    /**
     * For each joiner step, LEFT and BOTH copy the external row and RIGHT copies the phone row, so
     * a shared key keeps the external values. Example: external keys A, C and phone keys B, C give
     * rows A, B, C. Columns are read by projection name in projection order.
     */
    private static MatrixCursor joinCursors(QueryHelper queryHelper, Cursor cursorOne,
                                            Cursor cursorTwo, CursorJoiner joiner) {
        MatrixCursor mc = new MatrixCursor(cursorOne.getColumnNames());
        final int projectionLength = queryHelper.projection.length;
        // One row buffer is refilled on every step; each branch overwrites all projection slots
        // before addRow.
        String[] row = new String[projectionLength];
        for (CursorJoiner.Result joinerResult : joiner) {
            switch (joinerResult) {
            case LEFT:
            case BOTH:
                for (int i = 0; i < projectionLength; i++) {
                    row[i] = cursorOne.getString(
                           cursorOne.getColumnIndex(queryHelper.projection[i]));
                }
                break;
            case RIGHT:
                for (int i = 0; i < projectionLength; i++) {
                    row[i] = cursorTwo.getString(
                           cursorTwo.getColumnIndex(queryHelper.projection[i]));
                }
                break;
            default:
                break;
            }

            mc.addRow(row);
        }
        return mc;
    }

    /**
     * Takes the first comma-separated part of the sort type as the direction. Example: with
     * "desc", "title" becomes "upper(title) desc", which sorts case-insensitively; an _id sort
     * stays numeric as "_id desc". A null or empty sortOrder is left untouched.
     */
    private void applySorting(ListQueryDto iListQueryDto, QueryHelper queryHelper) {
        // sortDirection
        final String sortDirection = iListQueryDto.getSorting().getSortType().split(",")[0];
        if (queryHelper.sortOrder != null && !queryHelper.sortOrder.isEmpty()) {
            if (isSortedById(iListQueryDto)) {
                queryHelper.sortOrder += " " + sortDirection;
            } else {
                queryHelper.sortOrder = "upper(" + queryHelper.sortOrder + ") " + sortDirection;
            }
        }
    }

    /**
     * Recovers the column from a finished sortOrder: the text between the first parentheses, or
     * else the text before the first space. Examples: "upper(title) asc" gives "title" and "_id
     * desc" gives "_id"; a bare "title" with no space, a null or a blank order gives null.
     */
    private String extractSortField(QueryHelper queryHelper) {
        String sortField = null;
        if (queryHelper.sortOrder != null && !queryHelper.sortOrder.trim().isEmpty()) {
            int index = queryHelper.sortOrder.indexOf('(');
            if (-1 != index) {
                final int end = queryHelper.sortOrder.indexOf(')');
                if (end > index) {
                    sortField = queryHelper.sortOrder.substring(index + 1, end).trim();
                }
            } else {
                index = queryHelper.sortOrder.indexOf(' ');
                if (-1 != index) {
                    sortField= queryHelper.sortOrder.substring(0, index);
                }
            }
        }
        log.verboseFormat(TAG, "sortField: %s", sortField);
        return sortField;
    }

    /**
     * Returns the trimmed text after the first ')' or, if there is none, after the first space.
     * Examples: "upper(title) desc" gives "desc", "_id asc" gives "asc", and a bare column name
     * gives null.
     */
    private String extractSortFieldType(QueryHelper queryHelper) {
        String type = null;
        if (queryHelper.sortOrder != null && !queryHelper.sortOrder.trim().isEmpty()) {
            int index = queryHelper.sortOrder.indexOf(')');
            if (-1 != index) {
                type = queryHelper.sortOrder.substring(index + 1).trim();
            } else {
                index = queryHelper.sortOrder.indexOf(' ');
                if (-1 != index) {
                    type = queryHelper.sortOrder.substring(index + 1).trim();
                }
            }
        }
        log.verboseFormat(TAG, "sortType: %s", type);
        return type;
    }


    /**
     * Artists from both sources are joined on the artist name, so an artist known to both appears
     * once; no selection is applied.
     */
    private void applyArtistQuery(ListQueryDto iListQueryDto,
            QueryHelper queryHelper) {
        queryHelper.externalUri = Audio.Artists.EXTERNAL_CONTENT_URI;
        queryHelper.phoneUri = this.storage.getContentUri(Audio.Artists.class);
        queryHelper.projection = MediaStoreProjectionHelper.getArtistProjection();
        queryHelper.selectionArgs = null;
        queryHelper.selection = null;
        queryHelper.sortOrder = Audio.ArtistColumns.ARTIST;
        queryHelper.joinColumn =  Audio.ArtistColumns.ARTIST;
        applySorting(iListQueryDto, queryHelper);
    }

    /**
     * Genres are joined on the genre name column; the sort column is the playlist NAME constant,
     * which in MediaStore names the same "name" column.
     */
    private void applyGenreQuery(ListQueryDto iListQueryDto,
            QueryHelper queryHelper) {
        queryHelper.externalUri = Audio.Genres.EXTERNAL_CONTENT_URI;
        queryHelper.phoneUri = this.storage.getContentUri(Audio.Genres.class);
        queryHelper.projection = MediaStoreProjectionHelper.getPlaylistProjection();
        queryHelper.selectionArgs = null;
        queryHelper.selection = null;
        queryHelper.sortOrder = Audio.PlaylistsColumns.NAME;
        queryHelper.joinColumn = Audio.GenresColumns.NAME;
        applySorting(iListQueryDto, queryHelper);
    }

    /**
     * No join column is set here, so the two playlist sources go through the merge or
     * sorted-wrapper path in queryCursor.
     */
    private void applyPlaylistQuery(ListQueryDto iListQueryDto,
            QueryHelper queryHelper) {
        queryHelper.externalUri = Audio.Playlists.EXTERNAL_CONTENT_URI;
        queryHelper.phoneUri = this.storage.getContentUri(Audio.Playlists.class);
        queryHelper.projection = MediaStoreProjectionHelper.getNameDateProjection();
        queryHelper.selectionArgs = null;
        queryHelper.selection = null;
        queryHelper.sortOrder = Audio.Playlists.NAME;
        applySorting(iListQueryDto, queryHelper);
    }

    /**
     * For an artist-specific request both URIs come from the helper using the injected Context;
     * otherwise the plain album tables are used. All albums are returned, with no selection.
     */
    private void applyAlbumQuery(ListQueryDto iListQueryDto,
            QueryHelper queryHelper) {
        queryHelper.projection = MediaStoreProjectionHelper.getAlbumProjection();
        if ("ALBUM_WITH_SPECIFIC_ARTIST".equals(iListQueryDto.getTypeOfItem())) {
            queryHelper.externalUri = descriptionHelper.getAlbumsUriForArtistName(
                                                context,
                                                iListQueryDto.getArtistName());
            queryHelper.phoneUri = descriptionHelper
                    .getAlbumsUriForArtistNameInStorage(context, iListQueryDto.getArtistName());
        } else {
            queryHelper.externalUri = Audio.Albums.EXTERNAL_CONTENT_URI;
            queryHelper.phoneUri = this.storage.getContentUri(Audio.Albums.class);
        }
        queryHelper.selection = null;
        queryHelper.selectionArgs = null;
        queryHelper.sortOrder = Audio.AlbumColumns.ALBUM;
        applySorting(iListQueryDto, queryHelper);
    }

    private void applyVideoMonthQuery(ListQueryDto iListQueryDto,
            QueryHelper queryHelper) {
        queryHelper.externalUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        queryHelper.phoneUri = this.storage.getContentUri(Video.Media.class);
        queryHelper.projection = MediaStoreProjectionHelper.getPictureMonthProjection();
        // closes the provider's WHERE clause early so that a GROUP BY per month can be appended
        queryHelper.selection = "1=1" + ")" + " GROUP BY strftime(\"%m, %Y\", substr("
                + Video.Media.DATE_TAKEN
                + ", 0, 11), 'unixepoch', 'localtime'";
        // applySorting turns this into "upper(datetaken) asc" or "... desc", since only an _id
        // sort escapes the upper() wrapper.
        queryHelper.sortOrder = Video.Media.DATE_TAKEN;
        applySorting(iListQueryDto, queryHelper);
    }

    private void applyImageMonthQuery(ListQueryDto iListQueryDto,
            QueryHelper queryHelper) {
        queryHelper.externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        queryHelper.phoneUri = this.storage.getContentUri(Images.Media.class);
        queryHelper.projection = MediaStoreProjectionHelper.getPictureSummaryProjection();
        // Same early-close trick as the video month query: grouping by the "MM, YYYY" string of
        // each row's seconds timestamp yields one row per month per source.
        queryHelper.selection = "1=1" + ")" + " GROUP BY strftime(\"%m, %Y\", substr("
                + Images.Media.DATE_TAKEN
                + ", 0, 11), 'unixepoch', 'localtime'";
        queryHelper.sortOrder = Images.Media.DATE_TAKEN;
        applySorting(iListQueryDto, queryHelper);
    }

    /**
     * Only the exact field "_id" counts; applySorting and resolveSortColumn both rely on this
     * test.
     */
    private static boolean isSortedById(ListQueryDto iListQueryDto) {
        return ("_id".equals(iListQueryDto.getSorting().getField()));
    }

    /**
     * A search DTO with a non-null query name takes priority; its text is wrapped in % wildcards,
     * so "abc" matches any title (and, for album or artist songs, any album or artist) containing
     * "abc". Other song types get no selection under search and return all rows.
     */
    private static void applySearchOrCollectionFilter(ListQueryDto iListQueryDto,
            QueryHelper queryHelper) {
        // apply filter for search or collection name
        if (iListQueryDto instanceof SearchQueryDto && ((SearchQueryDto) iListQueryDto).getQueryName() != null) {
            if ("SONG".equals(iListQueryDto.getTypeOfItem())) {
                queryHelper.selection = Audio.Media.TITLE + " LIKE ? ";
                queryHelper.selectionArgs = new String[] {
                    "%" + ((SearchQueryDto) iListQueryDto).getQueryName() + "%"
                };
            } else if ("SONG_WITH_SPECIFIC_ALBUM".equals(iListQueryDto.getTypeOfItem())) {
                queryHelper.selection = Audio.Media.TITLE + " LIKE ? OR "
                        + Audio.Media.ALBUM + " LIKE ? ";
                queryHelper.selectionArgs = new String[] {
                        "%" + ((SearchQueryDto) iListQueryDto).getQueryName() + "%",
                        "%" + ((SearchQueryDto) iListQueryDto).getQueryName() + "%"
                };
            } else if ("SONG_WITH_SPECIFIC_ARTIST".equals(iListQueryDto.getTypeOfItem())) {
                queryHelper.selection = Audio.Media.TITLE + " LIKE ? OR "
                        + Audio.Media.ARTIST + " LIKE ? ";
                queryHelper.selectionArgs = new String[] {
                        "%" + ((SearchQueryDto) iListQueryDto).getQueryName() + "%",
                        "%" + ((SearchQueryDto) iListQueryDto).getQueryName() + "%"
                };
            }
        } else {
            // Without a search, the collection name is matched with LIKE and no wildcards, so it
            // must equal the whole album or artist value; for other item types the selection stays
            // null.
            final String collectionName = iListQueryDto.getCollectionName();
            if (collectionName != null && collectionName != null && !collectionName.isEmpty()) {
                if ("SONG_WITH_SPECIFIC_ALBUM".equals(iListQueryDto.getTypeOfItem())) {
                    queryHelper.selectionArgs = new String[] {
                        collectionName
                    };
                    queryHelper.selection = Audio.Media.ALBUM + " LIKE ?";
                } else if ("SONG_WITH_SPECIFIC_ARTIST".equals(iListQueryDto.getTypeOfItem())) {
                    queryHelper.selection = Audio.Media.ARTIST + " LIKE ?";
                    queryHelper.selectionArgs = new String[] {
                        collectionName
                    };
                }
            }
        }
    }

    /**
     * "name" keeps the default column; the date-like fields pick the date column and "_id" picks
     * the id column. Any other field, including null, gives an empty string, which applySorting
     * then leaves unsorted.
     */
    private String resolveSortColumn(ListQueryDto iListQueryDto,
                                     String defaultColumn, String dateColumn, String idColumn) {
        String sortOrder = defaultColumn;
        if (!"name".equals(iListQueryDto.getSorting().getField())) {
            final boolean dateSort = ("versionCreated".equals(iListQueryDto.getSorting().getField())
                        || "captureDate".equals(iListQueryDto.getSorting().getField())
                        || "date_added".equals(iListQueryDto.getSorting().getField())
                        || "date_modified".equals(iListQueryDto.getSorting().getField()));
            if (dateSort) {
                sortOrder = dateColumn;
            } else if (isSortedById(iListQueryDto)) {
                sortOrder = idColumn;
            } else {
                sortOrder = "";
            }
        }
        return sortOrder;
    }

    /**
     * Any SearchQueryDto filters on titleField with % wildcards around the query name. Otherwise a
     * non-empty collection name filters rows whose local-time date formats as "MM, YYYY", e.g.
     * "03, 2021", and equals the converted collection name; with neither, the selection is left as
     * it was.
     */
    private static void applyCollectionDateFilter(ListQueryDto iListQueryDto,
            QueryHelper queryHelper, String titleField, String dateField) {
        if (iListQueryDto instanceof SearchQueryDto) {
            queryHelper.selection = titleField + " LIKE ? ";
            queryHelper.selectionArgs = new String[] {
                "%" + ((SearchQueryDto) iListQueryDto).getQueryName() + "%"
            };
        } else if (iListQueryDto.getCollectionName() != null && !iListQueryDto.getCollectionName().isEmpty()) {
            queryHelper.selection = "strftime(\"%m, %Y\",datetime( " + dateField
                    + ", 'unixepoch', 'localtime')) = ?";
            queryHelper.selectionArgs = new String[] {
                MediaStoreDateUtil.convertMonthName(iListQueryDto.getCollectionName())
            };
        }
    }

    /**
     * Picks a builder by item type, then by density. A combination not matched falls through and
     * returns null, and every caught exception is logged and also returns null, so callers cannot
     * tell a failed row from an unsupported one.
     */
    @Override
    public final DescriptionItem createItem(Cursor iCursor,
            ListQueryDto iListQueryDto, Context iContext, boolean collectAdditionalInfo) {
        try {

            // MONTH_TIMELINE_VIDEOS rows are built as movies here, even though queryCursor runs
            // the month query for them.
            if ("MOVIE".equals(iListQueryDto.getTypeOfItem()) || "MONTH_TIMELINE_VIDEOS".equals(iListQueryDto.getTypeOfItem()) || "MOVIES_WITH_SPECIFIC_TIMELINE".equals(iListQueryDto.getTypeOfItem())) {
                if (QueryDensity.SLIM_QUERY == iListQueryDto.getQueryDensity()) {
                    return itemBuilder.buildMovie(iCursor);
                }
                if (QueryDensity.FULL_QUERY == iListQueryDto.getQueryDensity()) {
                    return itemBuilder.buildMovieWithThumbnail(iCursor, false, this.storage);
                }
                if (QueryDensity.ID_QUERY == iListQueryDto.getQueryDensity()) {
                    return itemBuilder.buildMovieWithId(iCursor);
                }
            }
            if (LocalDescriptionHelper.isSongType(iListQueryDto)) {
                if (QueryDensity.SLIM_QUERY == iListQueryDto.getQueryDensity()) {
                    return itemBuilder.buildSong(iCursor);
                }
                if (QueryDensity.FULL_QUERY == iListQueryDto.getQueryDensity()) {
                    return itemBuilder.buildSongItem(iCursor, iContext, this.storage, descriptionHelper);
                }
                if (QueryDensity.ID_QUERY == iListQueryDto.getQueryDensity()) {
                    return itemBuilder.buildSongWithId(iCursor);
                }
            }
            if ("PICTURE".equals(iListQueryDto.getTypeOfItem()) || "MONTH_TIMELINE_IMAGES".equals(iListQueryDto.getTypeOfItem()) || "PICTURE_ITEM".equals(iListQueryDto.getTypeOfItem())) {
                if (QueryDensity.SLIM_QUERY == iListQueryDto.getQueryDensity()) {
                    return itemBuilder.buildPicture(iCursor);
                }
                // Full picture items also carry the requested sort info and the cursor position as
                // their content number, so the position must be read before the caller moves the
                // cursor.
                if (QueryDensity.FULL_QUERY == iListQueryDto.getQueryDensity()) {
                    PictureDescriptionItem pictureItem = (PictureDescriptionItem) itemBuilder
                            .buildPictureWithThumbnail(
                                    iCursor, false, this.storage);
                    pictureItem.setSortInfo(iListQueryDto.getSorting());
                    pictureItem.setContentNumber(iCursor.getPosition());
                    return pictureItem;
                }
                if (QueryDensity.ID_QUERY == iListQueryDto.getQueryDensity()) {
                    return itemBuilder.buildPictureWithId(iCursor);
                }
            } else if ("PICTURES_WITH_SPECIFIC_TIMELINE".equals(iListQueryDto.getTypeOfItem())) {
                DescriptionItem description = itemBuilder.buildPictureWithThumbnail(iCursor, false, this.storage);
                description.setSortInfo(iListQueryDto.getSorting());
                description.setContentNumber(iCursor.getPosition());
                return description;
            } else if ("ALBUMS".equals(iListQueryDto.getTypeOfItem()) || "ALBUM_WITH_SPECIFIC_ARTIST".equals(iListQueryDto.getTypeOfItem())) {
                return itemBuilder.buildAlbumItem(iCursor, iContext, this.storage, descriptionHelper);
            }
            if ("PLAYLISTS".equals(iListQueryDto.getTypeOfItem())) {
                return DescriptionItemBuilder.buildPlaylistItem(iCursor, iContext, descriptionHelper);
            }
            if ("GENRES".equals(iListQueryDto.getTypeOfItem())) {
                return itemBuilder.buildGenre(iCursor, iContext, descriptionHelper);
            }
            if ("ARTISTS".equals(iListQueryDto.getTypeOfItem())) {
                return itemBuilder.buildArtistItem(iCursor, iContext, descriptionHelper);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            log.warnWithThrowable(TAG, "e: %s", e);
        } catch (NoSuchMethodException | NoSuchFieldException | IllegalAccessException |
                InvocationTargetException | IOException | ClassNotFoundException e ) {
            log.warnWithThrowable(TAG, "e: %s", e);
        } catch (Exception e) {
            log.verboseWithThrowable(TAG, "unknow exception: %s", e);
        }
        return null;
    }

    /**
     * Checks run in this order: no _id column gives UNKNOWN; an id in the last-session list gives
     * CONTAINED_IN_LAST_ID_ARRAY; an id at or below oldestSessionId gives
     * OLDER_THAN_LAST_SESSION_OLDEST; then the date check; finally a pending-database lookup by
     * file path.
     */
    public final LatestMediaLoader.ItemPendingState resolvePendingState (Cursor iCursor,
                List<Long> lastSessionIds, long oldestSessionId, long appLiveSessionTimestamp) {
        LatestMediaLoader.ItemPendingState ret;
        int colIndex = iCursor.getColumnIndex(Media._ID);
        if (colIndex >= 0) {
            final long id = iCursor.getLong(colIndex);
            if (!lastSessionIds.contains(id)) {
                if (id <= oldestSessionId) {
                    log.verboseFormat(TAG, "meet last sessions oldest id, return true");
                    ret = LatestMediaLoader.ItemPendingState.OLDER_THAN_LAST_SESSION_OLDEST;
                } else {
                    final int dateAddedIndex = iCursor.getColumnIndex(Media.DATE_ADDED);
                    if (dateAddedIndex >= 0) {
                        // DATE_ADDED is in seconds and the app timestamp in milliseconds, so
                        // 1600000000 becomes 1600000000000 before the comparison.
                        final long dateAdded = iCursor.getLong(dateAddedIndex) * 1000L;
                        if (dateAdded < appLiveSessionTimestamp) {
                            log.verboseFormat(TAG, "dateAdded: %d, appLiveSessionTimestamp: %d", dateAdded, appLiveSessionTimestamp);
                            return LatestMediaLoader.ItemPendingState.OLDER_THAN_APP_LIVE_SESSION;
                        }
                    }

                    // The lookup needs only a path, so a throwaway picture item carries it for
                    // every media type.
                    final PictureDescriptionItem dummy = new PictureDescriptionItem();
                    dummy.setLocalFilePath(getColumnString(iCursor, iCursor.getColumnIndex(Media.DATA)));
                    ret = pathHashtableHandler.containsItem(dummy)
                            ? LatestMediaLoader.ItemPendingState.ALREAY_IN_PENDING_DB
                            : LatestMediaLoader.ItemPendingState.UNKNOWN;
                }
            } else {
                ret = LatestMediaLoader.ItemPendingState.CONTAINED_IN_LAST_ID_ARRAY;
            }
        } else {
            ret = LatestMediaLoader.ItemPendingState.UNKNOWN;
        }
        return ret;
    }

    /**
     * The item class follows the media type so the hashtable lookup sees the right kind; all three
     * read the same data-path column. An unhandled type, or a cursor without that column, gives
     * false.
     */
    public final boolean isInPendingDb(Cursor iCursor, LatestMediaLoader.MediaType mediaType) {
        boolean ret = false;
        int colIndex;
        DescriptionItem description = null;
        if (LatestMediaLoader.MediaType.PICTURE == mediaType) {
            colIndex = iCursor.getColumnIndex(Media.DATA);
            description = new PictureDescriptionItem();
        } else if (LatestMediaLoader.MediaType.AUDIO == mediaType) {
            colIndex = iCursor.getColumnIndex(Media.DATA);
            description = new SongDescriptionItem();
        } else if (LatestMediaLoader.MediaType.VIDEO == mediaType) {
            colIndex = iCursor.getColumnIndex(Media.DATA);
            description = new MovieDescriptionItem();
        } else {
            return ret;
        }
        if (colIndex >= 0) {
            description.setLocalFilePath(getColumnString(iCursor, colIndex));
            ret = pathHashtableHandler.containsItem(description);
        }
        return ret;
    }

    /**
     * Returns null when the cursor is null or the column is absent (index -1), so callers can pass
     * getColumnIndex results straight through.
     */
    private synchronized String getColumnString(Cursor iCursor, int iColumnIndex) {
        String columnString = null;
        if (iCursor != null && iColumnIndex >= 0) {
            columnString = iCursor.getString(iColumnIndex);
        }
        return columnString;
    }

    /**
     * Runs the same type dispatch as queryCursor, so a new item type has to be added to both
     * chains. It returns null when no URI was set, or when both source queries returned null.
     */
    @Override
    public final synchronized LatestItemsContainer queryLatestItems(Context context,
            ListQueryDto iListQueryDto) throws ModelException {
        QueryHelper queryHelper = new QueryHelper();
        // determine type of call
        if ("MOVIE".equals(iListQueryDto.getTypeOfItem()) || "MOVIES_WITH_SPECIFIC_TIMELINE".equals(iListQueryDto.getTypeOfItem())) {
            applyVideoQuery(iListQueryDto, queryHelper);
        } else if (LocalDescriptionHelper.isSongType(iListQueryDto)) {
            applyAudioQuery(iListQueryDto, queryHelper);
        } else if (MediaStoreProjectionHelper.isPictureType(iListQueryDto)) {
            applyImageQuery(iListQueryDto, queryHelper);
        } else if ("MONTH_TIMELINE_IMAGES".equals(iListQueryDto.getTypeOfItem())) {
            applyImageMonthQuery(iListQueryDto, queryHelper);
        } else if ("MONTH_TIMELINE_VIDEOS".equals(iListQueryDto.getTypeOfItem())) {
            applyVideoMonthQuery(iListQueryDto, queryHelper);
        } else if ("ALBUMS".equals(iListQueryDto.getTypeOfItem()) || "ALBUM_WITH_SPECIFIC_ARTIST".equals(iListQueryDto.getTypeOfItem())) {
            applyAlbumQuery(iListQueryDto, queryHelper);
        } else if ("PLAYLISTS".equals(iListQueryDto.getTypeOfItem())) {
            applyPlaylistQuery(iListQueryDto, queryHelper);
        } else if ("ARTISTS".equals(iListQueryDto.getTypeOfItem())) {
            applyArtistQuery(iListQueryDto, queryHelper);
        } else if ("GENRES".equals(iListQueryDto.getTypeOfItem())) {
            applyGenreQuery(iListQueryDto, queryHelper);
        } else {
            // invalid type of item
            throw new ModelException("wrong type of file in " + this.getClass().getCanonicalName());
        }
        LatestItemsContainer ret = null;
        if (queryHelper.phoneUri != null || queryHelper.externalUri != null) {
            ret = queryLatestContainer(context, queryHelper);
        }
        return ret;
    }

}
