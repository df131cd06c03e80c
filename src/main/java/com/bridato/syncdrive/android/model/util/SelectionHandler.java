/*
 * Keeps the user's current selection of description items in a temporary SQLite table and answers
 * count, list and paging queries over it. Each item is serialized through the injected
 * object-stream factories into a BLOB row keyed by its URI, along with an item-type code taken
 * from its class and a rising order number; reads deserialize the BLOBs back. Every public method
 * holds the static lock and calls openDatabase first, which opens the shared connection and
 * creates the temporary table when the connection was closed. The selection therefore lasts only
 * as long as that connection, and closeDatabase discards it. Adds, removals and closing notify a
 * selection content URI so observers can re-query.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.NotSupportedDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.share.ContactsDescriptionItem;
import com.bridato.syncdrive.android.model.share.GroupsDescriptionItem;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.net.UriUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Shared state lives in static fields guarded by the static lock, so any instance sees the same
 * connection and the same selection table.
 */
@Singleton
public class SelectionHandler implements Constants {
    private final Log log;
    private final Context context;

    private final Converter converter;
    private final ObjectOutputStreamFactory outputStreamFactory;
    private final ObjectInputStreamFactory inputStreamFactory;
    private final UriUtils uriUtils;
    /**
     * Both URIs are built lazily on the first notification and cached for later ones.
     */
    private Uri baseUri;
    private Uri selectionUri;

    /**
     * Static, so the helper and the open connection are shared by all instances; they are read and
     * written only while the lock is held, apart from notifySelectionChanged, which uses neither.
     */
    private static OpenHelper openHelper;
    private static SQLiteDatabase database;

    /**
     * Every method that touches the database synchronizes on this object, so reads, inserts,
     * deletes and the temporary-table setup never interleave.
     */
    private static Object lock = new Object();

    @Inject
    public SelectionHandler(Context context, Log log, Converter converter,
            ObjectOutputStreamFactory outputStreamFactory, ObjectInputStreamFactory inputStreamFactory,
            UriUtils uriUtils) {
        this.context = context;
        this.log = log;
        this.converter = converter;
        this.outputStreamFactory = outputStreamFactory;
        this.inputStreamFactory = inputStreamFactory;
        this.uriUtils = uriUtils;
    }

    /**
     * Holds one counter per item type, filled by getSelectionMetaData; a type with no selected
     * rows keeps its default 0.
     */
    public static class SelectionMetaData {
        public int pictures;
        public int pictureAlbums;
        public int movies;
        public int songs;
        public int documents;
        public int folders;
        public int contacts;
        public int groups;
        public int songPlaylists;
        public int videoPlaylists;
        public int notSupported;
    }

    /**
     * Opens the connection if it is null or closed and creates the temporary selection table on
     * it, returning true only when it had to open. Callers must hold the lock, since it reads and
     * replaces the static fields.
     */
    private boolean openDatabase() {
        boolean databaseWasClosed = false;
        log.verboseFormat(TAG, "openDatabase");
        // A temporary table exists only on the connection that created it, so it has to be created
        // again each time a new connection is opened.
        if (database == null || !database.isOpen()) {
            log.verboseFormat(TAG, "openDatabase: Needed to open the database!");
            // The helper is created once and reused; only the connection is reopened after
            // closeDatabase.
            if (openHelper == null) {
                openHelper = new OpenHelper(context);
            }
            database = openHelper.getWritableDatabase();

            // Creation errors, such as the table already existing, are printed and ignored, so the
            // method still reports the database as freshly opened.
            try {
                String s;
                // Selection temp Table
                s = String.format(
                        "CREATE TEMPORARY TABLE %s (%s TEXT PRIMARY KEY, %s INTEGER, %s INTEGER, %s BLOB)", SELECTION4,
                        COLUMN_URI, COLUMN_ORDER_NUMBER, COLUMN_ITEM_TYPE, COLUMN_ITEM);
                database.execSQL(s);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set even when the CREATE failed, because it reports only that the connection was
            // reopened.
            databaseWasClosed = true;
        } else {
            log.verboseFormat(TAG, "openDatabase: Database is still open");
        }
        return databaseWasClosed;
    }

    /**
     * Returns the number of selected items per item type, or null if nothing is selected.
     */
    public final SelectionMetaData getSelectionMetaData() {
        // Opening inside the lock makes sure the temporary table exists before it is queried.
        synchronized (lock) {
            openDatabase();
            try {
                // Returns one row per distinct item type with the number of rows of that type; for
                // example, three pictures and one folder give the rows (1, 3) and (5, 1).
                String s = String.format("SELECT %s, COUNT(%s) AS %s FROM %s GROUP BY %s ORDER BY %s DESC",
                        COLUMN_ITEM_TYPE, COLUMN_ITEM_TYPE, "itemTypeCount", SELECTION4, COLUMN_ITEM_TYPE,
                        "itemTypeCount");

                Cursor cursor = database.rawQuery(s, null);
                if (cursor != null) {
                    try {
                        // An empty table yields no groups, so the method falls through to the
                        // final null instead of returning all-zero counts.
                        if (cursor.getCount() > 0) {
                            SelectionMetaData itemMeta = new SelectionMetaData();
                            while (cursor.moveToNext()) {
                                int itemTypeIndex = cursor.getColumnIndex(COLUMN_ITEM_TYPE);
                                int itemType = cursor.getInt(itemTypeIndex);
                                // Types without a case here, such as
                                // TYPE_GALLERY, TYPE_GALLERY_ALBUM and TYPE_UNKNOWN, are only
                                // logged, so their counts stay 0. The ORDER BY has no effect on
                                // the result, since each type fills its own field.
                                switch (itemType) {
                                case SelectionHandler.TYPE_PICTURE:
                                    itemMeta.pictures = cursor.getInt(cursor.getColumnIndex("itemTypeCount"));
                                    break;
                                case SelectionHandler.TYPE_VIDEO:
                                    itemMeta.movies = cursor.getInt(cursor.getColumnIndex("itemTypeCount"));
                                    break;
                                case SelectionHandler.TYPE_SONG:
                                    itemMeta.songs = cursor.getInt(cursor.getColumnIndex("itemTypeCount"));
                                    break;
                                case SelectionHandler.TYPE_DOCUMENT:
                                    itemMeta.documents = cursor.getInt(cursor.getColumnIndex("itemTypeCount"));
                                    break;
                                case SelectionHandler.TYPE_FOLDER:
                                    itemMeta.folders = cursor.getInt(cursor.getColumnIndex("itemTypeCount"));
                                    break;
                                case SelectionHandler.TYPE_CONTACTS:
                                    itemMeta.contacts = cursor.getInt(cursor.getColumnIndex("itemTypeCount"));
                                    break;
                                case SelectionHandler.TYPE_GROUPS:
                                    itemMeta.groups = cursor.getInt(cursor.getColumnIndex("itemTypeCount"));
                                    break;
                                case SelectionHandler.TYPE_PICTURE_ALBUM:
                                    itemMeta.pictureAlbums = cursor.getInt(cursor.getColumnIndex("itemTypeCount"));
                                    break;
                                case SelectionHandler.TYPE_VIDEO_PLAYLIST:
                                    itemMeta.videoPlaylists = cursor.getInt(cursor.getColumnIndex("itemTypeCount"));
                                    break;
                                case SelectionHandler.TYPE_SONG_PLAYLIST:
                                    itemMeta.songPlaylists = cursor.getInt(cursor.getColumnIndex("itemTypeCount"));
                                    break;
                                case SelectionHandler.TYPE_NOT_SUPPORTED:
                                    itemMeta.notSupported = cursor.getInt(cursor.getColumnIndex("itemTypeCount"));
                                    break;
                                default:
                                    log.verboseFormat(TAG, "not supported type: %d", itemType);
                                    break;
                                }
                            }
                            // The finally block below closes the cursor before this value is
                            // handed back.
                            return itemMeta;
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            } catch (Exception e) {
                log.verboseFormat(TAG, "getSelectionMetaData, exc: %s", new Object[] { e });
            }
        }
        // Reached when the table is empty, the cursor is null or the query threw.
        return null;

    }

    /**
     * Tells content observers that the selection changed; it does nothing without a context. The
     * URI is the base URI with the path segment "selection" appended.
     */
    private void notifySelectionChanged() {
        if (context != null) {
            ContentResolver cr = context.getContentResolver();
            // Built on first use and then reused, so parsing happens once per instance.
            if (selectionUri == null) {
                if (baseUri == null) {
                    baseUri = UriUtils.parseUri(BASE_URI);
                }
                selectionUri = baseUri.buildUpon().appendPath("selection").build();
            }
            // A null observer argument means no observer is excluded from the change notice.
            cr.notifyChange(selectionUri, null);
        }
    }

    /**
     * Non-static so it can use the outer instance's log; it names the database file and version,
     * while the table itself is created by openDatabase.
     */
    private class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            // Version 1; raising this number makes SQLiteOpenHelper call onUpgrade on the next
            // open.
            super(context, "selection.db", null, 1);
        }

        /**
         * Left empty because the only table is temporary and is created by openDatabase on every
         * new connection, not stored in the file.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drop the old table and recreate it
            log.error("SelectionHandler", "Upgrading database, this will drop tables and recreate.");
            // Uses the same table name as the temporary table; onCreate then creates nothing.
            String s = String.format("DROP TABLE IF EXISTS %s", SELECTION4);
            db.execSQL(s);
            onCreate(db);
        }
    }

    /**
     * Deserializes the BLOB in the item column of the cursor's current row into a DescriptionItem.
     * It returns null when the column is missing, the blob cannot be read or an exception is
     * thrown; an IllegalStateException from readObject is logged and also leaves the result null.
     */
    private DescriptionItem getItemFromCursor(Cursor cursor) {
        DescriptionItem descriptionItem = null;
        ByteArrayInputStream stream;
        ObjectInputStream stream2;
        try {
            // The cursor must have been queried with the item column, as the callers do; a missing
            // column makes getBlob fail and the method return null.
            int columnIndex = cursor.getColumnIndex(COLUMN_ITEM);
            stream = new ByteArrayInputStream(cursor.getBlob(columnIndex));
            // The stream type comes from the injected factory, which may return null; then nothing
            // is read and null is returned after closing the byte stream.
            stream2 = inputStreamFactory.createObjectInputStream(stream);
            if (stream2 != null) {
                try {
                    descriptionItem = (DescriptionItem) stream2.readObject();
                } catch (IllegalStateException e) {
                    log.verboseWithThrowable(TAG, "deserialize()", e);
                }
            }
        } catch (Exception e) {
            log.verboseWithThrowable(TAG, "getItemFromCursor()", e);
            return null;
        }
        // A failure while closing keeps the item that was already read
        try {
            if (stream2 != null) {
                stream2.close();
            }
            stream.close();
        } catch (Exception e) {
            log.verboseWithThrowable(TAG, "getItemFromCursor()", e);
        }
        return descriptionItem;
    }

    /**
     * Table and column names are used only on the temporary table, so they must match across
     * openDatabase, the queries and the inserts.
     */
    private static final String TAG = "SelectionHandler";
    private static final String SELECTION4 = "SelectionTable";
    private static final String BASE_URI = "content://com.minonia.cscontentprovider";

    /**
     * The uri column is the table's primary key, so each item URI can appear in the selection at
     * most once.
     */
    private static final String COLUMN_URI = "uri";
    private static final String COLUMN_ORDER_NUMBER = "orderNumber";
    private static final String COLUMN_ITEM_TYPE = "itemType";
    private static final String COLUMN_ITEM = "item";

    /**
     * These codes are written into the itemType column by addItems and read back by
     * getSelectionMetaData and getPlayNowList, so all three must use the same mapping.
     * TYPE_UNKNOWN also means "no type filter" in getPlayNowList.
     */
    private static final int TYPE_UNKNOWN = 0;
    private static final int TYPE_PICTURE = 1;
    private static final int TYPE_VIDEO = 2;
    private static final int TYPE_SONG = 3;
    private static final int TYPE_DOCUMENT = 4;
    private static final int TYPE_FOLDER = 5;
    private static final int TYPE_PICTURE_ALBUM = 6;
    private static final int TYPE_VIDEO_PLAYLIST = 7;
    private static final int TYPE_SONG_PLAYLIST = 8;
    private static final int TYPE_CONTACTS = 9;
    private static final int TYPE_GROUPS = 10;
    private static final int TYPE_NOT_SUPPORTED = 11;
    private static final int TYPE_GALLERY = 12;
    private static final int TYPE_GALLERY_ALBUM = 13;

    /**
     * Query type names that getPlayNowList compares with ListQueryDto.getTypeOfItem to pick the
     * item-type filter.
     */
    private static final String PICTURE_SELECTED = "PICTURE_SELECTED";
    private static final String PICTURE_ALBUMS_SELECTED = "PICTURE_ALBUMS_SELECTED";
    private static final String VIDEO_SELECTED = "VIDEO_SELECTED";
    private static final String VIDEO_PLAYLIST_SELECTED = "VIDEO_PLAYLIST_SELECTED";
    private static final String GALLERY_SELECTED = "GALLERY_SELECTED";
    private static final String GALLERY_ALBUMS_SELECTED = "GALLERY_ALBUMS_SELECTED";
    private static final String SONG_SELECTED = "SONG_SELECTED";
    private static final String SONG_PLAYLIST_SELECTED = "SONG_PLAYLIST_SELECTED";
    private static final String DOCUMENT_SELECTED = "DOCUMENT_SELECTED";
    private static final String FOLDERS_SELECTED = "FOLDERS_SELECTED";
    private static final String NOT_SUPPORTED = "NOT SUPPORTED";

    /**
     * Serializes each item and inserts it with a type code and the next order number, all inside
     * one transaction. An item that fails to serialize or insert is logged and skipped without
     * rolling back the others, and the transaction is still marked successful.
     */
    public final void addItems(List<DescriptionItem> items4) {
        synchronized (lock) {
            openDatabase();
            // Order numbers continue after the current maximum; MAX over an empty table returns a
            // single NULL row, which leaves max at 0 here, so the first item gets 1.
            int max = 0;
            String s = String.format("SELECT MAX(%s) FROM %s", COLUMN_ORDER_NUMBER, SELECTION4);
            Cursor c = database.rawQuery(s, null);
            if (c != null) {
                while (c.moveToNext()) {
                    max = c.getInt(0);
                }
                c.close();
            }

            // One transaction for the whole batch, so a list of many items is written in a single
            // commit.
            database.beginTransaction();
            try {
                for (DescriptionItem item : items4) {
                    try {
                        ContentValues values = new ContentValues();
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        // The object stream is flushed and closed before toByteArray is read
                        // below, so the buffer holds the complete serialized item.
                        ObjectOutputStream objectOutputStream = outputStreamFactory
                                .createObjectOutputStream(outputStream);
                        objectOutputStream.writeObject(item);
                        objectOutputStream.flush();
                        objectOutputStream.close();

                        // The URI comes from the item with the injected converter and becomes the
                        // primary key; an item whose URI is already selected is not added again,
                        // because insert fails on the key.
                        values.put(COLUMN_URI, item.getUri(converter));
                        // The first matching class wins, so the order of these checks decides the
                        // code of an item that matches more than one of them; an item matching
                        // none is stored as TYPE_UNKNOWN.
                        int cloudType = TYPE_UNKNOWN;
                        if (item instanceof PictureDescriptionItem) {
                            cloudType = TYPE_PICTURE;
                        } else if (item instanceof MovieDescriptionItem) {
                            cloudType = TYPE_VIDEO;
                        } else if (item instanceof SongDescriptionItem) {
                            cloudType = TYPE_SONG;
                        } else if (item instanceof DocumentDescriptionItem) {
                            cloudType = TYPE_DOCUMENT;
                        } else if (item instanceof FolderDescriptionItem) {
                            cloudType = TYPE_FOLDER;
                        } else if (item instanceof ContactsDescriptionItem) {
                            cloudType = TYPE_CONTACTS;
                        } else if (item instanceof GroupsDescriptionItem) {
                            cloudType = TYPE_GROUPS;
                        } else if (item instanceof GroupDescriptionItem) {
                            // Group items are typed by their group kind; a kind not listed here
                            // leaves the code TYPE_UNKNOWN.
                            GroupDescriptionItem groupDescriptionItem = (GroupDescriptionItem) item;
                            if (GroupDescriptionItem.GroupDescriptionItemType.PICTURE_ALBUM
                                    == groupDescriptionItem.getGroupDescriptionItemType()) {
                                cloudType = TYPE_PICTURE_ALBUM;
                            } else if (GroupDescriptionItem.GroupDescriptionItemType.VIDEO_PLAYLIST
                                    == groupDescriptionItem.getGroupDescriptionItemType()) {
                                cloudType = TYPE_VIDEO_PLAYLIST;
                            } else if (GroupDescriptionItem.GroupDescriptionItemType.GALLERY_ALBUM
                                    == groupDescriptionItem.getGroupDescriptionItemType()) {
                                cloudType = TYPE_GALLERY_ALBUM;
                            } else if (GroupDescriptionItem.GroupDescriptionItemType.MUSIC_PLAYLIST
                                    == groupDescriptionItem.getGroupDescriptionItemType()) {
                                cloudType = TYPE_SONG_PLAYLIST;
                            }
                        } else if (item instanceof NotSupportedDescriptionItem) {
                            cloudType = TYPE_NOT_SUPPORTED;
                        }

                        // For example, with max 4 before the call, a picture and a folder are
                        // stored as (type 1, order 5) and (type 5, order 6).
                        values.put(COLUMN_ITEM_TYPE, cloudType);
                        values.put(COLUMN_ITEM, outputStream.toByteArray());
                        values.put(COLUMN_ORDER_NUMBER, max + 1);
                        outputStream.close();
                        // SQLiteDatabase.insert reports a failed insert, such as a duplicate URI,
                        // by returning -1 rather than throwing, so max is still advanced and the
                        // order numbers can have a gap.
                        database.insert(SELECTION4, null, values);
                        max++;
                    } catch (Exception e) {
                        log.warn(TAG, "addItems(%s) %s", item, e);
                    }
                }
                // The notification is sent inside the transaction, before endTransaction commits
                // it.
                database.setTransactionSuccessful();
                notifySelectionChanged();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Returns all selected items.
     */
    public final List<DescriptionItem> getItems() {
        // The list is created outside the lock and is returned empty when the cursor is null or no
        // row can be read.
        List<DescriptionItem> items = new ArrayList<DescriptionItem>();
        synchronized (lock) {
            openDatabase();
            // No ORDER BY is given, so rows come back in whatever order SQLite returns them, not
            // necessarily by order number.
            Cursor cursor = database.query(SELECTION4, new String[] {
                 COLUMN_ITEM }, null, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    try {
                        DescriptionItem item = getItemFromCursor(cursor);
                        if (item != null) {
                            items.add(item);
                        }
                    } catch (Exception e) {
                        log.verboseWithThrowable(TAG, "getItems()", e);
                    }
                }
                cursor.close();
            }
        }

        return items;
    }

    /**
     * Deletes the selection row whose URI matches each given item and returns the total number of
     * rows deleted. No transaction is used, so if an item throws part way through, the earlier
     * deletions stay and the count so far is returned.
     */
    public final int removeItems(List<DescriptionItem> items5) {
        int removedCount = 0;
        synchronized (lock) {
            try {
                openDatabase();
                for (DescriptionItem item : items5) {
                    String whereClause = String.format("%s = ?", COLUMN_URI);
                    String[] whereArgs = { item.getUri(converter) };
                    // An item that is not selected deletes 0 rows and simply adds nothing to the
                    // count.
                    removedCount += database.delete(SELECTION4, whereClause, whereArgs);
                }
                // Observers are notified only when something was actually deleted.
                if (removedCount != 0) {
                    notifySelectionChanged();
                }
            } catch (Exception e) {
                log.warn(TAG, "removeItems(%s) %s", new ObjectArray(items5), e);
            }
        }
        return removedCount;
    }

    /**
     * Returns one page of selected items, filtered by the query's type name, together with the
     * total count for that filter. startItem is compared with the stored order number, not with a
     * row position, so gaps left by removals shift what a page holds.
     */
    public final DescriptionContainer<DescriptionItem> getPlayNowList(ListQueryDto query, int startItem,
            int numberOfItems) {
        DescriptionContainer<DescriptionItem> searchResult = new DescriptionContainer<DescriptionItem>();
        List<DescriptionItem> metaList = new ArrayList<DescriptionItem>();

        // An unmatched or null type name leaves TYPE_UNKNOWN, which selects items of every type.
        int type = TYPE_UNKNOWN;
        if (PICTURE_SELECTED.equals(query.getTypeOfItem())) {
            type = TYPE_PICTURE;
        } else if (PICTURE_ALBUMS_SELECTED.equals(query.getTypeOfItem())) {
            type = TYPE_PICTURE_ALBUM;
        } else if (VIDEO_SELECTED.equals(query.getTypeOfItem())) {
            type = TYPE_VIDEO;
        } else if (VIDEO_PLAYLIST_SELECTED.equals(query.getTypeOfItem())) {
            type = TYPE_VIDEO_PLAYLIST;
        }
        // This chain starts with a new if, so an earlier match above keeps its type unless one of
        // these names also matches.
        if (GALLERY_SELECTED.equals(query.getTypeOfItem())) {
            type = TYPE_GALLERY;
        } else if (GALLERY_ALBUMS_SELECTED.equals(query.getTypeOfItem())) {
            type = TYPE_GALLERY_ALBUM;
        } else if (SONG_SELECTED.equals(query.getTypeOfItem())) {
            type = TYPE_SONG;
        } else if (SONG_PLAYLIST_SELECTED.equals(query.getTypeOfItem())) {
            type = TYPE_SONG_PLAYLIST;
        } else if (DOCUMENT_SELECTED.equals(query.getTypeOfItem())) {
            type = TYPE_DOCUMENT;
        } else if (FOLDERS_SELECTED.equals(query.getTypeOfItem())) {
            type = TYPE_FOLDER;
        } else if (NOT_SUPPORTED.equals(query.getTypeOfItem())) {
            type = TYPE_NOT_SUPPORTED;
        }

        synchronized (lock) {
            openDatabase();
            String s = null;
            // The total count uses the same type filter as the page query but ignores startItem
            // and numberOfItems.
            if (type == TYPE_UNKNOWN) {
                s = String.format("SELECT Count(*) FROM %s", SELECTION4);
            } else {
                s = String.format("SELECT Count(*) FROM %s WHERE %s == %d", SELECTION4, COLUMN_ITEM_TYPE, type);
            }
            Cursor cursor = database.rawQuery(s, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    searchResult.setTotalCount(cursor.getInt(0));
                }
                cursor.close();
            }
            // For example, startItem 3 and numberOfItems 2 with song rows numbered 1, 3, 4 and 7
            // return the songs numbered 3 and 4.
            if (type == TYPE_UNKNOWN) {
                s = String.format("SELECT * FROM %s WHERE %s >= %d order by %s LIMIT %d", SELECTION4,
                        COLUMN_ORDER_NUMBER, startItem, COLUMN_ORDER_NUMBER, numberOfItems);
            } else {
                s = String.format("SELECT * FROM %s WHERE %s == %d AND %s >= %d order by %s LIMIT %d", SELECTION4,
                        COLUMN_ITEM_TYPE, type, COLUMN_ORDER_NUMBER, startItem, COLUMN_ORDER_NUMBER, numberOfItems);
            }
            cursor = database.rawQuery(s, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    try {
                        // getItemFromCursor returns null on a read failure, so unlike getItems
                        // this result list can hold null entries.
                        metaList.add(getItemFromCursor(cursor));
                    } catch (Exception e) {
                        log.verboseWithThrowable(TAG, "getPlayNowList()", e);
                    }
                }
                cursor.close();
            }
        }
        searchResult.setResultList(metaList);
        searchResult.setStartItem(startItem);
        return searchResult;
    }

    /**
     * Closing the connection drops its temporary table, so the whole selection is cleared; the
     * next call to openDatabase starts with an empty table.
     */
    public final void closeDatabase() {
        synchronized (lock) {
            log.verboseFormat(TAG, "closeDatabase");
            // The reference is cleared so openDatabase opens a fresh connection next time.
            if (database != null && database.isOpen()) {
                database.close();
                database = null;
            } else {
                log.verboseFormat(TAG, "closeDatabase: Database is already closed.");
            }
        }
        // Sent outside the lock, and also when the database was already closed.
        notifySelectionChanged();
    }

    /**
     * Finds the selected group item whose collection name and group UID both equal the arguments,
     * sets its element count and repository paths from reposPaths and writes it back under the
     * same URI, type and order number. It returns true only when the update changed a row; if no
     * row matched or anything failed, it returns false.
     */
    public final boolean updateGroupItem(List<String> reposPaths, final String userNameOrCollectionName,
            final String groupUid) {
        synchronized (lock) {
            openDatabase();
            // search and update GroupDescriptionItem, based on userNameOrCollectionName and GroupUID
            Cursor cursor = database.query(SELECTION4, null, null, null, null, null, null);
            // All columns are read here, since the URI, type and order number of the matching row
            // are written back unchanged.
            if (cursor != null) {
                // These stay -1 and null until a matching row is found; the loop stops at the
                // first match.
                int type = -1;
                int order = -1;
                GroupDescriptionItem descriptionItem = null;
                String uri = null;
                while (cursor.moveToNext()) {
                    try {
                        DescriptionItem item = getItemFromCursor(cursor);
                        // Rows that are not group items, or that cannot be deserialized and come
                        // back null, fail this check and are skipped.
                        if (item instanceof GroupDescriptionItem) {
                            descriptionItem = (GroupDescriptionItem) item;
                            if (TextUtils.equals(descriptionItem.getCollectionName(), userNameOrCollectionName)
                                    && TextUtils.equals(descriptionItem.getGroupUID(), groupUid)) {
                                descriptionItem.setNumberOfElements(reposPaths.size());
                                descriptionItem.setReposPath(reposPaths);

                                // The cursor still points at the matching row after the break,
                                // which the column reads here depend on.
                                uri = cursor.getString(cursor.getColumnIndex(COLUMN_URI));
                                type = cursor.getInt(cursor.getColumnIndex(COLUMN_ITEM_TYPE));
                                order = cursor.getInt(cursor.getColumnIndex(COLUMN_ORDER_NUMBER));
                                break;
                            }
                        }
                    } catch (Exception e) {
                        log.verboseWithThrowable(TAG, "getItems()", e);
                    }
                }
                cursor.close();
                try {
                    // The item is serialized again with its new paths and count, and this BLOB
                    // replaces the old one in the row that has the same URI.
                    if (descriptionItem != null) {
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        ObjectOutputStream objectOutputStream = outputStreamFactory
                                .createObjectOutputStream(outputStream);
                        objectOutputStream.writeObject(descriptionItem);
                        objectOutputStream.flush();
                        objectOutputStream.close();

                        ContentValues values = new ContentValues();
                        values.put(COLUMN_URI, uri);
                        values.put(COLUMN_ITEM_TYPE, type);
                        values.put(COLUMN_ITEM, outputStream.toByteArray());
                        values.put(COLUMN_ORDER_NUMBER, order);

                        outputStream.close();

                        String whereClause = String.format("%s = ?", COLUMN_URI);
                        // The URI is both the key in the WHERE clause and the unchanged value
                        // written back, so the row keeps its place in the selection order.
                        int rowsAffected = database.update(SELECTION4, values, whereClause, new String[] { uri });
                        if (rowsAffected > 0) {
                            return true;
                        }
                    }
                } catch (Exception e) {
                    log.verboseWithThrowable(TAG, "updateGroupDescriptionItem, e: %s", e);
                }
            }
        }
        // Also reached when the cursor is null.
        return false;
    }

}
