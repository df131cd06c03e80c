/*
 * Stand-in for the device's SMS provider (authority sms), which Robolectric does not have: one table
 * of text messages in an in-memory SQLite database, with the columns the app's SMS store and its
 * receivers read and write. A message stored under a box (content://sms/inbox, .../queued) gets that
 * box's type, and one given no thread the thread of its address (MmsSmsThreadsStandIn's); a query,
 * update or delete under content://sms or a box reaches the whole table, content://sms/{id} the one
 * row and content://sms/conversations/{thread} that thread's rows. Its cursors hear of changes, and
 * each change is notified to the authority, as the platform's provider does.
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
import android.provider.Telephony;

import java.util.Arrays;
import java.util.List;

public class SmsProviderStandIn extends ContentProvider {

    public static final String AUTHORITY = "sms";

    /** The boxes by the message type the platform gives their rows. */
    private static final List<String> BOXES = Arrays.asList("all", "inbox", "sent", "draft", "outbox", "failed", "queued");

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                        + " address TEXT, date INTEGER, date_sent INTEGER, subject TEXT, body TEXT, type INTEGER,"
                        + " protocol INTEGER, read INTEGER, status INTEGER, reply_path_present INTEGER,"
                        + " service_center TEXT, locked INTEGER, error_code INTEGER, seen INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int o, int n) {
            }
        }.getWritableDatabase();
        return true;
    }

    /** The selection, narrowed to the row a content://sms/{id} names or the thread of .../conversations/{id}. */
    private static String where(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        if (last == null || !last.matches("\\d+")) {
            return selection;
        }
        String column = "conversations".equals(uri.getPathSegments().get(0)) ? "thread_id=" : "_id=";
        return DatabaseUtils.concatenateWhere(selection, column + Long.parseLong(last));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        Cursor c = db.query("sms", projection, where(uri, selection), args, null, null, sort);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        int box = BOXES.indexOf(uri.getLastPathSegment());
        if (box > 0) {
            row.put("type", box);
        }
        Long thread = row.getAsLong("thread_id");
        if ((thread == null || thread == 0) && row.getAsString("address") != null) {
            row.put("thread_id", Telephony.Threads.getOrCreateThreadId(getContext(), row.getAsString("address")));
        }
        long id = db.insert("sms", null, row);
        if (id < 0) {
            return null;
        }
        changed();
        return ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY), id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int count = db.delete("sms", where(uri, selection), args);
        if (count > 0) {
            changed();
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int count = db.update("sms", values, where(uri, selection), args);
        if (count > 0) {
            changed();
        }
        return count;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(Uri.parse("content://" + AUTHORITY), null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
