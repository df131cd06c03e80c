/*
 * Gives typed access to three tables behind one content provider authority: dataclass names,
 * per-dataclass sync statistics, and per-dataclass sync settings. Each nested class holds its
 * table's URI, projection and MIME types, and the column names live in the small interfaces at the
 * end. The static lookups build a selection, query through a ContentResolver, copy the first
 * matching row into a new instance, and always close the cursor. The statistics lookups read
 * columns through the shared safeGet helpers, which turn a missing column into -1 or null instead
 * of failing. The statistics class can also ask the provider to refresh and notify an observer.
 */
package com.torsavio.android.sync.provider;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;

public final class Dataclasses {

    /**
     * Exposes the dataclass list table; instances have no factory here, so fId and fName keep
     * their defaults.
     */
    public static final class Dataclass implements BaseColumns,DataclassColumns {
        private Dataclass() {
        }
        public static final String CONTENT_DIRECTORY = "dataclasses";

        /**
         * Shares its authority with the statistics and settings URIs and differs only in the
         * trailing path.
         */
        public static Uri CONTENT_URI = Uri.parse("content://com.torsavio.android.sync.provider.chdataclasses/dataclasses");

        
        public static final String[] PROJECTION=new String[] {_ID, NAME };
        
        // Supported dataclasses
        public static final String DATACLASS_CONTACTS = "contacts";

        public static final String CONTENT_TYPE =
                "vnd.torsavio.cursor.dir/dataclasses";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.torsavio.cursor.item/dataclasses";

        private long fId;

        private String fName;

        public final String getName() {
            return fName;
        }


    }

    /**
     * Reads sync statistics for one dataclass; the constructor is private, so instances come only
     * from the getByDataclassName lookups.
     */
    public static final class DataclassStatistics implements BaseColumns,DataclassStatisticsColumns{

        // This class cannot be instantiated
        private DataclassStatistics() {
        }

        public static final String CONTENT_DIRECTORY = "dataclass_stats";

        public static Uri CONTENT_URI = Uri.parse("content://com.torsavio.android.sync.provider.chdataclasses/stats");

        /**
         * Query parameter key that scheduleRefresh appends with the value "true" to mark a query
         * as a refresh request.
         */
        public static final String REFRESH_DATA = "refresh_data";
        
        /**
         * The getByDataclassName lookups pass this projection, so only the columns listed here can
         * be read back.
         */
        public static final String[] PROJECTION=new String[] {_ID,
            DATACLASS_NAME,
            LAST_SYNC_TIME,
            LAST_SYNC_STATUS,
            LAST_SUCCESS_SYNC_TIME,
            TOTAL_ITEMS_COUNT,
            SYNCED_ITEMS_COUNT,
            PENDING_ITEMS_COUNT,
            SYNCED_ITEMS_COUNT,
            LAST_UPDATE_TIME,
            ACCOUNT_NAME
        };

        public static final String CONTENT_TYPE =
                "vnd.torsavio.cursor.dir/dataclass_stats";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.torsavio.cursor.item/dataclass_stats";

        private long fId;

        private String fDataclassName;

        private int fTotalItemCount;

        private int fLastSyncStatus;

        private long fLastSuccessSyncTime;

        private int fPendingItemsCount;

        private int fSyncedItemsCount;

        /**
         * Schedules refresh of stats using provided ContentResolver instance
         *
         * @param resolver ContentResolver instance
         * @param observerListener ContentObserver instance notification of which will be sent
         * after refresh
         */
        public static void scheduleRefresh(ContentResolver resolver,ContentObserver observerListener) {
            // The observer is registered before the query is sent, so a change notification raised
            // while the query runs is not missed. The observer stays registered after this method
            // returns.
            resolver.registerContentObserver(CONTENT_URI,true,observerListener);
            // Produces CONTENT_URI with "?refresh_data=true" appended.
            Uri uri = CONTENT_URI.buildUpon().appendQueryParameter(REFRESH_DATA,"true").build();
            // The returned rows are never read; only the query call itself matters, and the cursor
            // is closed at once.
            Cursor cursor = resolver.query(uri,null,null,null,null);
            if (cursor != null) {
                closeCursor(cursor);
            }
        }
        
        public static void scheduleRefresh(ContentResolver resolver,ContentObserver observerListener, String accountName) {
            resolver.registerContentObserver(CONTENT_URI,true,observerListener);
            Uri uri = CONTENT_URI.buildUpon().appendQueryParameter(REFRESH_DATA,"true").build();
            // Same refresh request as above, narrowed with "account_name =?" bound to accountName.
            Cursor cursor = resolver.query(uri,null,Dataclasses.DataclassStatistics.ACCOUNT_NAME + " =?",new String[]{accountName},null);
            if (cursor != null) {
                closeCursor(cursor);
            }
        }

        /**
         * Obtains statistics for the dataclass with specified name
         *
         * @param resolver ContentResolver instance through which query will be sent
         * @param dataclassName name of the dataclass for which statistics will be returned
         *
         * @return DatclassStatistics instance or null if no dataclass with name specified was found
         */
        public static DataclassStatistics getByDataclassName(ContentResolver resolver,
                                                             String dataclassName) {
            DataclassStatistics stats = null;
            String selection = DATACLASS_NAME + "=?";
            String[] selectionArgs = new String[]{dataclassName};

            Cursor cursor = resolver.query(CONTENT_URI,PROJECTION,
                    selection,
                    selectionArgs,null);
            try {
                // Only the first matching row is used; with no match, or a null cursor, the method
                // returns null.
                if (cursor != null && cursor.moveToFirst()) {

                    stats = new DataclassStatistics();
                    stats.fId = safeGetLong(cursor,_ID);
                    stats.fDataclassName = safeGetString(cursor,DATACLASS_NAME);
                    // A column absent from the cursor yields -1 for numbers and null for strings,
                    // through the helpers below.
                    stats.fLastSyncStatus = safeGetInt(cursor,LAST_SYNC_STATUS);
                    stats.fLastSuccessSyncTime = safeGetLong(cursor,LAST_SUCCESS_SYNC_TIME);
                    // fTotalItemCount is not set by this overload and stays 0.
                    stats.fPendingItemsCount = safeGetInt(cursor,PENDING_ITEMS_COUNT);
                }
            } finally {
                // Runs even when reading throws; closeCursor accepts a null cursor.
                closeCursor(cursor);
            }

            return stats;
        }

        /**
         * Null-tolerant close shared by every query in this class.
         */
        private static void closeCursor(Cursor cursor) {
            if (cursor != null) {
                cursor.close();
            }
        }

        public final int getTotalItemCount() {
            return fTotalItemCount;
        }

        public final int getLastSyncStatus() {
            return fLastSyncStatus;
        }

        public final long getLastSuccessSyncTime() {
            return fLastSuccessSyncTime;
        }

        public final int getPendingItemsCount() {
            return fPendingItemsCount;
        }
        
        /**
         * Like the two-argument lookup, but can narrow by account and also fills the total item
         * count.
         */
        public static DataclassStatistics getByDataclassName(ContentResolver resolver,
        String dataclassName,
        String accountName) {
            DataclassStatistics stats = null;
            String selection = DATACLASS_NAME + "=? ";
            String[] selectionArgs = new String[]{dataclassName};
            // With accountName "a" the selection becomes "dataclass_name=? and account_name=?"
            // with args {dataclassName, "a"}; with null it filters by dataclass name alone, taking
            // the first match across accounts.
            if(accountName != null)
            {
                selection = selection +  "and account_name=?";
                selectionArgs = new String[]{dataclassName,accountName};
            }
            
            Cursor cursor = resolver.query(CONTENT_URI,PROJECTION,
                    selection,
                    selectionArgs,null);
            try {
                if (cursor != null && cursor.moveToFirst()) {

                    stats = new DataclassStatistics();
                    stats.fId = safeGetLong(cursor,_ID);
                    stats.fDataclassName = safeGetString(cursor,DATACLASS_NAME);
                    stats.fLastSyncStatus = safeGetInt(cursor,LAST_SYNC_STATUS);
                    stats.fLastSuccessSyncTime = safeGetLong(cursor,LAST_SUCCESS_SYNC_TIME);
                    stats.fPendingItemsCount = safeGetInt(cursor,PENDING_ITEMS_COUNT);
                    
                    // The total comes from a second query on the raw contacts table, not from the
                    // statistics row, and does not depend on dataclassName or accountName.
                    stats.fTotalItemCount = getCloudContactsCount(resolver);
                }
            } finally {
                closeCursor(cursor);
            }

            return stats;
        }

        /**
         * Counts raw contacts whose account name and account type equal the fixed values below and
         * whose DELETED flag is 0, using the provider's "_count" projection.
         */
        private static int getCloudContactsCount(ContentResolver resolver) {
            int count = 0;
            Cursor cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[] {"_count" }, ContactsContract.RawContacts.ACCOUNT_NAME
                            + "=? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND "
                            + ContactsContract.RawContacts.DELETED + "=?", new String[] {
                            "Cloud", "com.brinotix.mediamanager.account", "0" }, null);

            try {
                // Returns 0 when the cursor is null or has no rows; otherwise the count is read
                // from column 0 of the first row.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    count = cursor.getInt(0);
                }
            } finally {
                closeCursor(cursor);
            }
            
            return count;

        }
    }

    /**
     * Unlike the other two classes, this one has a public constructor, so callers can build
     * instances directly.
     */
    public static final class DataclassSettings implements BaseColumns, DataclassSettingsColumns {
        public DataclassSettings() {

        }
        public static final String CONTENT_DIRECTORY = "dataclass_settings";

        public static Uri CONTENT_URI = Uri.parse("content://com.torsavio.android.sync.provider.chdataclasses/settings");
        
        public static final String[] PROJECTION=new String[] {_ID, 
            DATACLASS_NAME,
            SYNC_SCHEDULE_RULE,
            SYNC_URL,
            SYNC_AUTO,
            ENABLED};

        /**
         * Ascending by row id; getByDataclassName passes a null sort order and does not use it.
         */
        public static final String DEFAULT_SORT_ORDER = _ID + " ASC";

        public static final String CONTENT_TYPE =
                "vnd.torsavio.cursor.dir/dataclass_settings";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.torsavio.cursor.item/dataclass_settings";

        private long fId;
        private String fDataclassName;
        private String fSyncScheduleRule;
        private String fSyncUrl;
        private int fSyncAuto;
        private int fEnabled;
        
        /**
         * Filled from the lookup's argument rather than from a cursor column, so it is null when
         * the lookup ran without an account.
         */
        private String fAccountName;


        /**
         * Obtains settings for dataclass with specified name
         *
         * @param resolver ContentResolver instance through which query will be sent
         * @param dataclassName name of the dataclass
         *
         * @return instance of DataclassesSettings class or null if dataclass with name specified was not found
         */
        public static DataclassSettings getByDataclassName(String accountName, ContentResolver resolver, String dataclassName) {
            // Builds the selection exactly as the three-argument statistics lookup does and
            // returns the first matching row, or null.
            DataclassSettings settings = null;
            String selection = DATACLASS_NAME + "=? ";
            String[] selectionArgs = new String[]{dataclassName};
            if(accountName != null)
            {
                selection = selection +  "and account_name=?";
                selectionArgs = new String[]{dataclassName,accountName};
            }
            Cursor cursor = resolver.query(CONTENT_URI,PROJECTION,
                    selection,
                    selectionArgs,null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    settings = new DataclassSettings();
                    // Unlike the statistics lookups, this reads columns by direct index and does
                    // not map a missing column to a default.
                    settings.fId = cursor.getLong(cursor.getColumnIndex(_ID));
                    settings.fDataclassName = cursor.getString(cursor.getColumnIndex(DATACLASS_NAME));
                    settings.fSyncScheduleRule = cursor.getString(cursor.getColumnIndex(SYNC_SCHEDULE_RULE));
                    settings.fSyncUrl = cursor.getString(cursor.getColumnIndex(SYNC_URL));
                    settings.fSyncAuto = cursor.getInt(cursor.getColumnIndex(SYNC_AUTO));
                    settings.fEnabled = cursor.getInt(cursor.getColumnIndex(ENABLED));
                    // Echoes the caller's account, which may be null even when a row was found.
                    settings.fAccountName = accountName;
                }
            }finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return settings;
        }


        public final long getId() {
            return fId;
        }

        public final void setId(long id) {
            this.fId = id;
        }

    }

    /**
     * Settings and statistics both declare ACCOUNT_NAME and DATACLASS_NAME with identical values;
     * the literal "account_name" used in the selections above matches them.
     */
    public interface DataclassSettingsColumns {

        public static final String ACCOUNT_NAME = "account_name";

        public static final String DATACLASS_NAME = "dataclass_name";

        public static final String DIRTY = "dirty";

        public static final String ENABLED = "enabled";

        public static final String SYNC_AUTO = "sync_auto";

        public static final String SYNC_SCHEDULE_RULE = "sync_schedule_rule";

        public static final String SYNC_URL = "sync_url";
    }

    public interface DataclassStatisticsColumns {

        public static final String ACCOUNT_NAME = "account_name";

        public static final String DATACLASS_NAME = "dataclass_name";

        public static final String LAST_SUCCESS_SYNC_TIME = "last_success_sync_time";

        public static final String LAST_SYNC_STATUS = "last_sync_status";

        public static final String LAST_SYNC_TIME = "last_sync_time";

        public static final String LAST_UPDATE_TIME = "last_update_time";

        public static final String PENDING_ITEMS_COUNT = "pending_items_count";

        public static final String SYNCED_ITEMS_COUNT = "synced_items_count";

        public static final String TOTAL_ITEMS_COUNT = "total_items_count";
    }

    public interface DataclassColumns {

        public static final String NAME = "name";
    }

    /**
     * No public constructor. it cannot be instantiated
     */
    private Dataclasses(){
    }
    
    /**
     * Safely gets long value from cursor by column name
     *
     * @param cursor Cursor instance
     * @param columnName column name
     *
     * @return long value if field with specified name exists, -1 otherwise
     */
    private static long safeGetLong(Cursor cursor,String columnName) {
        // getColumnIndex gives -1 for an absent column, so this returns -1; a stored value of -1
        // cannot be told apart from a missing column.
        int columnIndex = cursor.getColumnIndex(columnName);
        return columnIndex == -1 ? -1 : cursor.getLong(columnIndex);
    }

    /**
     * Safely gets int value from cursor by column name
     *
     * @param cursor Cursor instance
     * @param columnName column name
     *
     * @return int value if field with specified name exists, -1 otherwise
     */
    private static int safeGetInt(Cursor cursor,String columnName) {

        // Same rule as safeGetLong: -1 means an absent column or a stored -1.
        int columnIndex = cursor.getColumnIndex(columnName);
        return columnIndex != -1 ? cursor.getInt(columnIndex) : -1;
    }

    /**
     * Safely gets String value from cursor by column name
     *
     * @param cursor Cursor instance
     * @param columnName column name
     *
     * @return String value if field with specified name exists, null instead
     */
    private static String safeGetString(Cursor cursor,String columnName) {
        // Returns null both for an absent column and for a SQL NULL value.
        int columnIndex = cursor.getColumnIndex(columnName);
        return columnIndex == -1 ? null : cursor.getString(columnIndex);
    }
    
    
}
