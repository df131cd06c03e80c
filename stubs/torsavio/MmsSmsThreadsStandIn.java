/*
 * Stand-in for the device's MMS-SMS threads provider (authority mms-sms), which Robolectric does not
 * have: Telephony.Threads.getOrCreateThreadId asks content://mms-sms/threadID?recipient=…(&recipient=…)
 * for the conversation of a set of addresses; the first ask of a set allocates the next thread id,
 * a later ask of the same set (in any order) answers that id. Only the threadID query.
 */
package torsavio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class MmsSmsThreadsStandIn extends ContentProvider {

    public static final String AUTHORITY = "mms-sms";

    /** Thread ids by their sorted set of addresses. */
    private final Map<String, Long> threads = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        if (!"threadID".equals(uri.getLastPathSegment())) {
            return null;
        }
        String recipients = new TreeSet<>(uri.getQueryParameters("recipient")).toString();
        Long id = threads.get(recipients);
        if (id == null) {
            id = threads.size() + 1L;
            threads.put(recipients, id);
        }
        MatrixCursor thread = new MatrixCursor(new String[] {"_id"});
        thread.addRow(new Object[] {id});
        return thread;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
