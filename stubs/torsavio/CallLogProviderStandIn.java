/*
 * Stand-in for the device's call-log provider (authority call_log, content://call_log/calls, the uri
 * the app binds as "calls"), which Robolectric does not have: the calls table in an in-memory SQLite
 * database with the columns the app's call store reads and writes (number, date, duration, type: 1
 * incoming, 2 outgoing, 3 missed; new). content://call_log/calls/{id} names one row. Its cursors hear
 * of changes, and each change is notified to the calls uri, as the platform's provider does.
 */
package torsavio;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class CallLogProviderStandIn extends ContentProvider {

    public static final String AUTHORITY = "call_log";

    private static final Uri CALLS = Uri.parse("content://" + AUTHORITY + "/calls");

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                        + " date INTEGER, duration INTEGER, type INTEGER, new INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int o, int n) {
            }
        }.getWritableDatabase();
        return true;
    }

    /** The selection, narrowed to the row a content://call_log/calls/{id} names. */
    private static String where(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        if (last == null || !last.matches("\\d+")) {
            return selection;
        }
        return DatabaseUtils.concatenateWhere(selection, "_id=" + Long.parseLong(last));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        Cursor c = db.query("calls", projection, where(uri, selection), args, null, null, sort);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert("calls", null, values);
        if (id < 0) {
            return null;
        }
        changed();
        return ContentUris.withAppendedId(CALLS, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int count = db.delete("calls", where(uri, selection), args);
        if (count > 0) {
            changed();
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int count = db.update("calls", values, where(uri, selection), args);
        if (count > 0) {
            changed();
        }
        return count;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(CALLS, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
