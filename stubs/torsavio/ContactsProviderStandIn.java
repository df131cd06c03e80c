/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * does not have, for the torsavio part's tests: raw contacts, their data rows, contacts (one a raw
 * contact), groups, raw contact entities and aggregation exceptions, in an in-memory SQLite
 * database. A raw contact's version rises with every change to it or its data; a delete by a
 * non-sync-adapter caller only marks the raw contact deleted. Only the tables and columns the sync
 * engine reads and writes. Its cursors hear of changes to the URI queried, and each change (a batch
 * once, at its end) is notified to the whole authority, as the platform's provider does.
 */
package torsavio;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

public class ContactsProviderStandIn extends ContentProvider {

    public static final String AUTHORITY = "com.android.contacts";

    private static final int RAW_CONTACTS = 1;
    private static final int RAW_CONTACT_ID = 2;
    private static final int DATA = 3;
    private static final int DATA_ID = 4;
    private static final int CONTACTS = 5;
    private static final int CONTACT_ID = 6;
    private static final int GROUPS = 7;
    private static final int GROUP_ID = 8;
    private static final int ENTITIES = 9;
    private static final int AGGREGATION_EXCEPTIONS = 10;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(AUTHORITY, "raw_contacts/#", RAW_CONTACT_ID);
        MATCHER.addURI(AUTHORITY, "data", DATA);
        MATCHER.addURI(AUTHORITY, "data/#", DATA_ID);
        MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(AUTHORITY, "contacts/#", CONTACT_ID);
        MATCHER.addURI(AUTHORITY, "groups", GROUPS);
        MATCHER.addURI(AUTHORITY, "groups/#", GROUP_ID);
        MATCHER.addURI(AUTHORITY, "raw_contact_entities", ENTITIES);
        MATCHER.addURI(AUTHORITY, "aggregation_exceptions", AGGREGATION_EXCEPTIONS);
    }

    private SQLiteDatabase db;
    private volatile boolean inBatch;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT, version INTEGER NOT NULL DEFAULT 1,"
                        + " dirty INTEGER NOT NULL DEFAULT 1, deleted INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0,"
                        + " send_to_voicemail INTEGER NOT NULL DEFAULT 0, aggregation_mode INTEGER NOT NULL DEFAULT 0,"
                        + " custom_ringtone TEXT, display_name TEXT, display_name_alt TEXT, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
                StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
                        + " is_super_primary INTEGER NOT NULL DEFAULT 0, data_version INTEGER NOT NULL DEFAULT 0");
                for (int i = 1; i <= 14; i++) {
                    data.append(", data").append(i).append(" TEXT");
                }
                data.append(", data15 BLOB, data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)");
                d.execSQL(data.toString());
                d.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, notes TEXT,"
                        + " account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT, system_id TEXT,"
                        + " version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 1, deleted INTEGER NOT NULL DEFAULT 0,"
                        + " group_visible INTEGER NOT NULL DEFAULT 1, should_sync INTEGER NOT NULL DEFAULT 1,"
                        + " sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
                d.execSQL("CREATE TABLE aggregation_exceptions (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER,"
                        + " raw_contact_id1 INTEGER, raw_contact_id2 INTEGER)");
                d.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id,"
                        + " raw_contacts.account_name AS account_name, raw_contacts.account_type AS account_type,"
                        + " raw_contacts.data_set AS data_set, raw_contacts.version AS version, raw_contacts.deleted AS deleted,"
                        + " raw_contacts.starred AS starred, raw_contacts.send_to_voicemail AS send_to_voicemail,"
                        + " raw_contacts.sourceid AS sourceid, raw_contacts.display_name AS display_name"
                        + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
                d.execSQL("CREATE VIEW view_entities AS SELECT raw_contacts._id AS _id, raw_contacts.contact_id AS contact_id,"
                        + " raw_contacts.account_name AS account_name, raw_contacts.account_type AS account_type,"
                        + " raw_contacts.data_set AS data_set, raw_contacts.version AS version, raw_contacts.deleted AS deleted,"
                        + " raw_contacts.starred AS starred, raw_contacts.sourceid AS sourceid, data._id AS data_id,"
                        + " data.raw_contact_id AS raw_contact_id, data.mimetype AS mimetype, data.is_primary AS is_primary,"
                        + " data.is_super_primary AS is_super_primary, data.data_version AS data_version,"
                        + " data.data1 AS data1, data.data2 AS data2, data.data3 AS data3, data.data4 AS data4, data.data5 AS data5,"
                        + " data.data6 AS data6, data.data7 AS data7, data.data8 AS data8, data.data9 AS data9, data.data10 AS data10,"
                        + " data.data11 AS data11, data.data12 AS data12, data.data13 AS data13, data.data14 AS data14,"
                        + " data.data15 AS data15 FROM raw_contacts LEFT JOIN data ON data.raw_contact_id = raw_contacts._id");
                // in_visible_group is always 1, has_phone_number always 0 and lookup is the
                // contact id in this stub, where the platform's provider works them out from
                // groups, phone rows and a lookup key.
                d.execSQL("CREATE VIEW view_contacts AS SELECT contact_id AS _id, display_name, starred, send_to_voicemail,"
                        + " custom_ringtone, contact_id AS name_raw_contact_id, 1 AS in_visible_group,"
                        + " 0 AS has_phone_number, contact_id AS lookup FROM raw_contacts WHERE deleted = 0");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    private static String table(int match) {
        switch (match) {
            case RAW_CONTACTS:
            case RAW_CONTACT_ID:
                return "raw_contacts";
            case DATA:
            case DATA_ID:
                return "view_data";
            case CONTACTS:
            case CONTACT_ID:
                return "view_contacts";
            case GROUPS:
            case GROUP_ID:
                return "groups";
            case ENTITIES:
                return "view_entities";
            case AGGREGATION_EXCEPTIONS:
                return "aggregation_exceptions";
            default:
                throw new IllegalArgumentException("unknown uri");
        }
    }

    private static String withId(int match, Uri uri, String selection) {
        if (match == RAW_CONTACT_ID || match == DATA_ID || match == CONTACT_ID || match == GROUP_ID) {
            String byId = "_id=" + ContentUris.parseId(uri);
            return selection == null || selection.isEmpty() ? byId : byId + " AND (" + selection + ")";
        }
        return selection;
    }

    private static boolean isSyncAdapter(Uri uri) {
        return "true".equals(uri.getQueryParameter("caller_is_syncadapter"));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("unknown uri " + uri);
        }
        if (projection != null) {
            // "_count" asks for the number of matching rows, as the platform's provider answers it
            projection = projection.clone();
            for (int i = 0; i < projection.length; i++) {
                if ("_count".equals(projection[i])) {
                    projection[i] = "COUNT(*) AS _count";
                }
            }
        }
        Cursor c = db.query(table(match), projection, withId(match, uri, selection), selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, where the platform's provider answers each table's MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        long id;
        switch (match) {
            case RAW_CONTACTS:
                // A new raw contact starts dirty even when a sync adapter inserts it, unlike the
                // platform's provider, which leaves a sync adapter's insert clean.
                id = db.insertOrThrow("raw_contacts", null, v);
                ContentValues contact = new ContentValues();
                contact.put("contact_id", id);
                db.update("raw_contacts", contact, "_id=" + id, null);
                return changed(ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY + "/raw_contacts"), id));
            case DATA:
                id = db.insertOrThrow("data", null, v);
                touch(v.getAsLong("raw_contact_id"));
                updateDisplayName(v.getAsLong("raw_contact_id"));
                return changed(ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY + "/data"), id));
            case GROUPS:
                id = db.insertOrThrow("groups", null, v);
                return changed(ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY + "/groups"), id));
            case AGGREGATION_EXCEPTIONS:
                id = db.insertOrThrow("aggregation_exceptions", null, v);
                return changed(ContentUris.withAppendedId(uri, id));
            default:
                throw new IllegalArgumentException("insert not supported: " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        switch (match) {
            case RAW_CONTACTS:
            case RAW_CONTACT_ID: {
                ContentValues v = new ContentValues(values);
                int n = db.update("raw_contacts", v, withId(match, uri, selection), selectionArgs);
                if (!v.containsKey("version")) {
                    db.execSQL("UPDATE raw_contacts SET version = version + 1 WHERE "
                            + inList(rawIds("raw_contacts", "_id", withId(match, uri, selection), selectionArgs)));
                }
                return changed(n);
            }
            case DATA:
            case DATA_ID: {
                String where = withId(match, uri, selection);
                String rawIds = rawIds("view_data", "raw_contact_id", where, selectionArgs);
                String ids = rawIds("view_data", "_id", where, selectionArgs);
                // data_version stays as it was, the raw contact is not marked dirty and its
                // display name is not worked out again here; the platform raises data_version and,
                // for a caller that is not a sync adapter, marks the raw contact dirty.
                int n = db.update("data", values, "_id IN (" + ids + ")", null);
                db.execSQL("UPDATE raw_contacts SET version = version + 1 WHERE " + inList(rawIds));
                return changed(n);
            }
            case GROUPS:
            case GROUP_ID:
                return changed(db.update("groups", values, withId(match, uri, selection), selectionArgs));
            case AGGREGATION_EXCEPTIONS:
                // Each update adds a new row and reports 1, ignoring the selection, even for a
                // pair already stored; the platform keeps one exception per pair of raw contacts.
                db.insert("aggregation_exceptions", null, values);
                return changed(1);
            default:
                throw new IllegalArgumentException("update not supported: " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        switch (match) {
            case RAW_CONTACTS:
            case RAW_CONTACT_ID: {
                String where = withId(match, uri, selection);
                String ids = rawIds("raw_contacts", "_id", where, selectionArgs);
                if (isSyncAdapter(uri)) {
                    db.execSQL("DELETE FROM data WHERE raw_contact_id IN (" + ids + ")");
                    return changed(db.delete("raw_contacts", "_id IN (" + ids + ")", null));
                }
                ContentValues deleted = new ContentValues();
                deleted.put("deleted", 1);
                deleted.put("dirty", 1);
                return changed(db.update("raw_contacts", deleted, "_id IN (" + ids + ")", null));
            }
            case DATA:
            case DATA_ID: {
                String where = withId(match, uri, selection);
                String rawIds = rawIds("view_data", "raw_contact_id", where, selectionArgs);
                String ids = rawIds("view_data", "_id", where, selectionArgs);
                int n = db.delete("data", "_id IN (" + ids + ")", null);
                db.execSQL("UPDATE raw_contacts SET version = version + 1 WHERE " + inList(rawIds));
                return changed(n);
            }
            case GROUPS:
            case GROUP_ID:
                if (isSyncAdapter(uri)) {
                    return changed(db.delete("groups", withId(match, uri, selection), selectionArgs));
                }
                ContentValues deleted = new ContentValues();
                deleted.put("deleted", 1);
                // Only deleted is set here; the platform's provider also marks the group dirty.
                return changed(db.update("groups", deleted, withId(match, uri, selection), selectionArgs));
            default:
                throw new IllegalArgumentException("delete not supported: " + uri);
        }
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        inBatch = true;
        try {
            // The base class applies the operations one by one with no transaction, so a failing
            // operation leaves the earlier ones applied, unlike the platform's provider, which
            // rolls the batch back.
            return super.applyBatch(operations);
        } finally {
            inBatch = false;
            changed(null);
        }
    }

    /**
     * Notifies a change as the platform's provider notifies ContactsContract.AUTHORITY_URI. A device
     * hands that to the observers of every URI under it, Robolectric's resolver only to those of the
     * URI and its ancestors, so each table's URI is notified.
     */
    private <T> T changed(T result) {
        if (!inBatch) {
            for (String table : new String[] {"contacts", "raw_contacts", "data", "groups", "raw_contact_entities",
                    "aggregation_exceptions"}) {
                getContext().getContentResolver().notifyChange(Uri.parse("content://" + AUTHORITY + "/" + table), null);
            }
        }
        return result;
    }

    /** The values of a column of the matching rows, as an SQL list ("1,2,3", or "-1" for none). */
    private String rawIds(String table, String column, String where, String[] args) {
        StringBuilder ids = new StringBuilder();
        try (Cursor c = db.query(table, new String[] {column}, where, args, null, null, null)) {
            while (c.moveToNext()) {
                if (!c.isNull(0)) {
                    ids.append(ids.length() == 0 ? "" : ",").append(c.getLong(0));
                }
            }
        }
        return ids.length() == 0 ? "-1" : ids.toString();
    }

    private static String inList(String ids) {
        return "_id IN (" + ids + ")";
    }

    private void touch(Long rawContactId) {
        if (rawContactId != null) {
            db.execSQL("UPDATE raw_contacts SET version = version + 1, dirty = 1 WHERE _id = ?", new Object[] {rawContactId});
        }
    }

    /**
     * The raw contact's display name follows its structured name (given and family name); the
     * alternative one puts the family name first ("Family, Given").
     */
    private void updateDisplayName(Long rawContactId) {
        if (rawContactId == null) {
            return;
        }
        // Only a structured-name row sets the names in this stub; the platform's provider also
        // uses other parts of the name and falls back to other rows, such as a nickname,
        // organization, phone number or email.
        try (Cursor c = db.query("data", new String[] {"data1", "data2", "data3"}, "raw_contact_id = ? AND mimetype = ?",
                new String[] {Long.toString(rawContactId), "vnd.android.cursor.item/name"}, null, null, null)) {
            if (c.moveToFirst()) {
                String given = c.getString(1) == null ? "" : c.getString(1);
                String family = c.getString(2) == null ? "" : c.getString(2);
                String name = c.getString(0);
                if (name == null) {
                    name = (given + " " + family).trim();
                }
                ContentValues v = new ContentValues();
                v.put("display_name", name);
                v.put("display_name_alt", given.isEmpty() || family.isEmpty() ? name : family + ", " + given);
                db.update("raw_contacts", v, "_id = ?", new String[] {Long.toString(rawContactId)});
            }
        }
    }
}
