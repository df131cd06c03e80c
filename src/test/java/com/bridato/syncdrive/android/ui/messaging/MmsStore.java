package com.bridato.syncdrive.android.ui.messaging;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Telephony;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's MMS store (authority "mms") and its threads ("mms-sms") for the messaging tests:
 * messages by id, their addresses and parts, as far as the receivers and the transaction use them.
 */
public class MmsStore extends ContentProvider {

    /** Messages, a removed one as null so the ids stay positions + 1. */
    final List<ContentValues> rows = new ArrayList<>();
    final List<ContentValues> addresses = new ArrayList<>();
    final List<ContentValues> parts = new ArrayList<>();

    /** A PDU's start: its message type, transaction id T1, version 1.2 and the sender +15550100. */
    static ByteArrayOutputStream pduStart(int messageType) throws IOException {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[] {(byte) 0x8C, (byte) messageType, (byte) 0x98});
        pdu.write("T1\0".getBytes());
        pdu.write(new byte[] {(byte) 0x8D, (byte) 0x92, (byte) 0x89});
        byte[] from = "+15550100/TYPE=PLMN\0".getBytes();
        pdu.write(from.length + 1);
        pdu.write(0x80);
        pdu.write(from);
        return pdu;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String path = uri.getPath();
        if (path.endsWith("/addr")) {
            addresses.add(new ContentValues(values));
            return Uri.withAppendedPath(uri, String.valueOf(addresses.size()));
        }
        if (path.endsWith("/part")) {
            ContentValues part = new ContentValues(values);
            part.put("mid", Long.parseLong(uri.getPathSegments().get(0)));
            parts.add(part);
            return Uri.parse("content://mms/part/" + parts.size());
        }
        ContentValues row = new ContentValues(values);
        row.put("_id", rows.size() + 1);
        row.put("box", path);
        rows.add(row);
        return Uri.parse("content://mms/" + rows.size());
    }

    /** The stored messages (the removed left out). */
    synchronized List<ContentValues> messages() {
        List<ContentValues> messages = new ArrayList<>();
        for (ContentValues row : rows) {
            if (row != null) {
                messages.add(row);
            }
        }
        return messages;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        if ("mms-sms".equals(uri.getAuthority())) {
            MatrixCursor thread = new MatrixCursor(new String[] {"_id"});
            thread.addRow(new Object[] {7L});
            return thread;
        }
        List<String> segments = uri.getPathSegments();
        if (segments.size() == 2 && "addr".equals(segments.get(1))) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"address"});
            for (ContentValues address : addresses) {
                cursor.addRow(new Object[] {address.getAsString(Telephony.Mms.Addr.ADDRESS)});
            }
            return cursor;
        }
        String[] columns = projection != null ? projection : new String[] {"_id"};
        MatrixCursor cursor = new MatrixCursor(columns);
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
        return cursor;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        int index = Integer.parseInt(uri.getLastPathSegment()) - 1;
        rows.set(index, null);
        return 1;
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
