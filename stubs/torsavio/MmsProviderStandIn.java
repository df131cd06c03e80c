/*
 * Stand-in for the device's MMS provider (authority mms), which Robolectric does not have: messages
 * by id (a message stored under content://mms/inbox keeps its box, "/inbox"), their addresses
 * (content://mms/{id}/addr) and parts (content://mms/{id}/part), each with its message's id, as far
 * as the app's receivers, its transaction and its message store use them; a query with an argument
 * finds the messages of that content location (the push receiver's check for a notification already
 * stored). Its cursors hear of changes, and each change is notified to the authority, as the
 * platform's provider does. The conversations' thread ids are MmsSmsThreadsStandIn's (mms-sms).
 */
package torsavio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.List;

public class MmsProviderStandIn extends ContentProvider {

    public static final String AUTHORITY = "mms";

    /** Messages, a removed one as null so the ids stay positions + 1. */
    private final List<ContentValues> rows = new ArrayList<>();
    private final List<ContentValues> addresses = new ArrayList<>();
    private final List<ContentValues> parts = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String path = uri.getPath();
        Uri inserted;
        if (path.endsWith("/addr")) {
            ContentValues address = new ContentValues(values);
            address.put("msg_id", Long.parseLong(uri.getPathSegments().get(0)));
            addresses.add(address);
            inserted = Uri.withAppendedPath(uri, String.valueOf(addresses.size()));
        } else if (path.endsWith("/part")) {
            ContentValues part = new ContentValues(values);
            part.put("mid", Long.parseLong(uri.getPathSegments().get(0)));
            parts.add(part);
            inserted = Uri.parse("content://" + AUTHORITY + "/part/" + parts.size());
        } else {
            ContentValues row = new ContentValues(values);
            row.put("_id", rows.size() + 1);
            row.put("box", path);
            rows.add(row);
            inserted = Uri.parse("content://" + AUTHORITY + "/" + rows.size());
        }
        changed();
        return inserted;
    }

    /** The stored messages (the removed left out). */
    public synchronized List<ContentValues> messages() {
        List<ContentValues> messages = new ArrayList<>();
        for (ContentValues row : rows) {
            if (row != null) {
                messages.add(row);
            }
        }
        return messages;
    }

    /** The stored addresses, in the order they came, each with its message's id ("msg_id"). */
    public synchronized List<ContentValues> addresses() {
        return new ArrayList<>(addresses);
    }

    /** The stored parts, in the order they came, each with its message's id ("mid"). */
    public synchronized List<ContentValues> parts() {
        return new ArrayList<>(parts);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> segments = uri.getPathSegments();
        MatrixCursor cursor;
        if (segments.size() == 2 && "addr".equals(segments.get(1))) {
            cursor = new MatrixCursor(new String[] {"address"});
            for (ContentValues address : addresses) {
                if (!segments.get(0).equals(address.getAsString("msg_id"))) {
                    continue;
                }
                cursor.addRow(new Object[] {address.getAsString(Telephony.Mms.Addr.ADDRESS)});
            }
        } else if (segments.size() == 2 && "part".equals(segments.get(1))) {
            String[] columns = projection != null ? projection : new String[] {"_id", "mid", "ct", "text"};
            cursor = new MatrixCursor(columns);
            for (int p = 0; p < parts.size(); p++) {
                ContentValues part = parts.get(p);
                if (!segments.get(0).equals(part.getAsString("mid"))) {
                    continue;
                }
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = "_id".equals(columns[i]) ? (Object) (p + 1) : part.get(columns[i]);
                }
                cursor.addRow(values);
            }
        } else {
            String[] columns = projection != null ? projection : new String[] {"_id"};
            cursor = new MatrixCursor(columns);
            for (ContentValues row : rows) {
                boolean one = segments.size() == 1 && segments.get(0).matches("\\d+");
                if (row == null || (one && !segments.get(0).equals(row.getAsString("_id")))
                        || (args != null && !args[0].equals(row.getAsString(Telephony.BaseMmsColumns.CONTENT_LOCATION)))) {
                    continue;
                }
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = row.get(columns[i]);
                }
                cursor.addRow(values);
            }
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        String last = uri.getLastPathSegment();
        if (last == null || !last.matches("\\d+")) {
            return 0;
        }
        rows.set(Integer.parseInt(last) - 1, null);
        changed();
        return 1;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(Uri.parse("content://" + AUTHORITY), null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
