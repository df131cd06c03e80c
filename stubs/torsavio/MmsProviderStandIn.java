/*
 * Stand-in for the device's MMS provider (authority mms), which Robolectric does not have: the
 * messages (pdu), their addresses (addr: address, type, charset) and parts (part: seq, ct, name,
 * chset, cd, fn, cid, cl, ctt_s, ctt_t, _data, text) in an in-memory SQLite database, with the
 * columns the app's receivers, its transaction and its message store read and write. A message
 * stored under a box (content://mms/inbox, .../sent) gets that box's msg_box; content://mms or a
 * box names the messages (of that box), content://mms/{id} one, content://mms/{id}/addr and
 * .../part its addresses and parts, content://mms/part/{id} one part; projection, selection,
 * arguments and sort go to the database. A part that is not text/plain or application/smil gets a
 * file (_data, in the app's "parts" folder) that content://mms/part/{id} opens for writing and
 * reading. Deleting messages deletes their addresses and parts. Its cursors hear of changes, and
 * each change is notified to the authority, as the platform's provider does. The conversations'
 * thread ids are MmsSmsThreadsStandIn's (mms-sms).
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
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MmsProviderStandIn extends ContentProvider {

    public static final String AUTHORITY = "mms";

    /** The boxes by the msg_box the platform gives their messages. */
    private static final List<String> BOXES = Arrays.asList("all", "inbox", "sent", "drafts", "outbox");

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
                        + " date_sent INTEGER, msg_box INTEGER, read INTEGER, m_id TEXT, sub TEXT, sub_cs INTEGER,"
                        + " ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER, m_size INTEGER,"
                        + " pri INTEGER, rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st INTEGER, tr_id TEXT,"
                        + " retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER,"
                        + " resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER, locked INTEGER, seen INTEGER, text_only INTEGER)");
                d.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, contact_id INTEGER,"
                        + " address TEXT, type INTEGER, charset INTEGER)");
                d.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER, ct TEXT,"
                        + " name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT,"
                        + " _data TEXT, text TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int o, int n) {
            }
        }.getWritableDatabase();
        return true;
    }

    /** The table a uri names and the selection narrowed to its message, part or box. */
    private static String[] target(Uri uri, String selection) {
        List<String> s = uri.getPathSegments();
        if (s.size() == 2 && "addr".equals(s.get(1))) {
            return new String[] {"addr", DatabaseUtils.concatenateWhere(selection, "msg_id=" + Long.parseLong(s.get(0)))};
        }
        if (s.size() == 2 && "part".equals(s.get(1))) {
            return new String[] {"part", DatabaseUtils.concatenateWhere(selection, "mid=" + Long.parseLong(s.get(0)))};
        }
        if (!s.isEmpty() && "part".equals(s.get(0))) {
            return new String[] {"part", s.size() < 2 ? selection
                    : DatabaseUtils.concatenateWhere(selection, "_id=" + Long.parseLong(s.get(1)))};
        }
        if (s.size() == 1 && s.get(0).matches("\\d+")) {
            return new String[] {"pdu", DatabaseUtils.concatenateWhere(selection, "_id=" + Long.parseLong(s.get(0)))};
        }
        int box = s.isEmpty() ? 0 : BOXES.indexOf(s.get(0));
        return new String[] {"pdu", box > 0 ? DatabaseUtils.concatenateWhere(selection, "msg_box=" + box) : selection};
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String[] target = target(uri, selection);
        Cursor c = db.query(target[0], projection, target[1], args, null, null, sort);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> s = uri.getPathSegments();
        ContentValues row = new ContentValues(values);
        String table = "pdu";
        if (s.size() == 2 && "addr".equals(s.get(1))) {
            table = "addr";
            row.put("msg_id", Long.parseLong(s.get(0)));
        } else if (s.size() == 2 && "part".equals(s.get(1))) {
            table = "part";
            row.put("mid", Long.parseLong(s.get(0)));
            String ct = row.getAsString("ct");
            if (!"text/plain".equals(ct) && !"application/smil".equals(ct)) {
                try {
                    row.put("_data", File.createTempFile("PART_", null, getContext().getDir("parts", 0)).getPath());
                } catch (IOException e) {
                    return null;
                }
            }
        } else if (!s.isEmpty() && BOXES.indexOf(s.get(0)) > 0) {
            row.put("msg_box", BOXES.indexOf(s.get(0)));
        }
        long id = db.insert(table, null, row);
        if (id < 0) {
            return null;
        }
        changed();
        Uri mms = Uri.parse("content://" + AUTHORITY);
        return ContentUris.withAppendedId("pdu".equals(table) ? mms : Uri.withAppendedPath(mms, table), id);
    }

    /** A part's file (content://mms/part/{id}), to write or read. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String[] target = target(uri, null);
        try (Cursor c = db.query(target[0], new String[] {"_data"}, target[1], null, null, null, null)) {
            if (!"part".equals(target[0]) || !c.moveToFirst() || c.isNull(0)) {
                throw new FileNotFoundException(uri + " has no file");
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String[] target = target(uri, selection);
        int count = db.delete(target[0], target[1], args);
        db.delete("addr", "msg_id NOT IN (SELECT _id FROM pdu)", null);
        db.delete("part", "mid NOT IN (SELECT _id FROM pdu)", null);
        if (count > 0) {
            changed();
        }
        return count;
    }

    /** The stored messages by id, each with the box it is in ("box", as "/inbox"). */
    public List<ContentValues> messages() {
        List<ContentValues> messages = rows("pdu");
        for (ContentValues message : messages) {
            Integer box = message.getAsInteger("msg_box");
            message.put("box", box != null && box > 0 && box < BOXES.size() ? "/" + BOXES.get(box) : "");
        }
        return messages;
    }

    /** The stored addresses by id, each with its message's id ("msg_id"). */
    public List<ContentValues> addresses() {
        return rows("addr");
    }

    /** The stored parts by id, each with its message's id ("mid"). */
    public List<ContentValues> parts() {
        return rows("part");
    }

    private List<ContentValues> rows(String table) {
        List<ContentValues> rows = new ArrayList<>();
        try (Cursor c = db.query(table, null, null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, row);
                rows.add(row);
            }
        }
        return rows;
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
