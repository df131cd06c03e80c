/*
 * Keeps message states as rows of client_id and server_id in a message_state SQLite table reached
 * through a database helper. Writes use the writable database and reads use the readable one, with
 * each row's ContentValues taken from an injected provider. Most methods are synchronized on the
 * instance, but findAllExcept, queryClientIds and close are not. Failure handling differs by
 * method. insert reports failure as false, insertAll and clear log or print and then swallow it,
 * delete rethrows it, and the lookups let it propagate while still closing their cursors.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;

public class MessageStateStoreImpl implements MessageStateStore {

    private final MessageStateDatabaseHelper databaseHelper;

    private final Provider<ContentValues> valuesProvider;

    private final Log log;

    private int batchSize;

    @Inject
    public MessageStateStoreImpl(Log log, MessageStateDatabaseHelper helper, ApiConfigManager apiConfigManager,
                                 Provider<ContentValues> valuesProvider) {
        this.log = log;
        this.databaseHelper = helper;
        this.batchSize = 100;
        this.valuesProvider = valuesProvider;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final synchronized boolean insert(final MessageState state) {
        long rowId;
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            ContentValues values = valuesProvider.get();

            values.put("client_id", state.getClientId());
            values.put("server_id", state.getServerId());

            // SQLiteDatabase.insert returns the new row id, or -1 on error.
            rowId = db.insert("message_state", null, values);

        } catch (Exception e) {
            e.printStackTrace();
            // An exception is turned into the same -1, so the method returns false instead of
            // throwing.
            rowId = -1L;
        }
        return -1L != rowId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final synchronized void insertAll(final ArrayList<MessageState> states) {
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            // All rows of the call share one transaction. setTransactionSuccessful is reached only
            // after the loop ends, so an exception partway through makes endTransaction roll back
            // every row. A row that db.insert merely reports as -1 is not checked and does not
            // stop the batch.
            db.beginTransaction();
            try {
                for (int i = 0; i < states.size(); i++) {
                    MessageState state = states.get(i);
                    ContentValues values = valuesProvider.get();
                    values.put("client_id", state.getClientId());
                    values.put("server_id", state.getServerId());
                    db.insert("message_state", null, values);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            // The failure is only logged verbosely, and the caller gets no return value or
            // exception to detect it.
            log.verboseWithThrowable("MessageStateStoreImpl", "Exception during bulk insert to messages state database", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final synchronized void delete(final MessageState state) {
        try {
            String[] args = null;
            String where;
            String serverId = state.getServerId();
            String clientId = state.getClientId();

            // SQL '=' never matches NULL, so a null id is matched with IS NULL instead of a bound
            // argument. For example, client id c1 with no server id deletes rows where
            // client_id='c1' and server_id IS NULL.
            if (serverId == null && clientId != null) {
                where = "client_id=? and server_id IS NULL";
                args = new String[] { clientId };
            } else if (serverId != null && clientId == null) {
                where = "client_id IS NULL and server_id=?";
                args = new String[] { serverId };
            } else if (serverId != null && clientId != null) {
                where = "client_id=? and server_id=?";
                args = new String[] { clientId, serverId };
            } else {
                where = "client_id IS NULL and server_id IS NULL";
            }
            // args stays null in the both-null case because that where clause has no placeholders.
            databaseHelper.getWritableDatabase().delete("message_state", where, args);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final synchronized MessageState findByServerId(final String serverId) {
        Cursor c = null;
        try {
            SQLiteDatabase db = databaseHelper.getReadableDatabase();
            String sSelection = "server_id=?";
            String[] selectionArgs = new String[] { serverId };

            // Only client_id is read back, because the server id is already known from the
            // argument.
            c = db.query("message_state",
                    new String[] { "client_id" }, sSelection, selectionArgs, null, null, null);
            // If several rows share the server id, only the first is used. No match returns null.
            if (c.moveToFirst()) {
                return new MessageState(c.getString(0), serverId);
            }

            return null;
        } finally {
            closeQuietly(c);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final synchronized MessageState findByClientId(final String clientId) {
        Cursor c = null;
        try {
            SQLiteDatabase db = databaseHelper.getReadableDatabase();
            String sSelection = "client_id=?";
            String[] selectionArgs = new String[] { clientId };

            // Only server_id is projected, and the client id is reused from the argument.
            c = db.query("message_state", new String[] { "server_id" },
                    sSelection, selectionArgs, null, null, null);
            if (c.moveToFirst()) {
                // server_id can be NULL for rows stored without one, so it is read through
                // getStringOrNull.
                return new MessageState(clientId, getStringOrNull(c, 0));
            }
            return null;
        } finally {
            closeQuietly(c);
        }
    }

    /**
     * Checks isNull first so that an SQL NULL column becomes Java null rather than a cursor
     * conversion.
     */
    private static String getStringOrNull(final Cursor c, final int pos) {
        return c.isNull(pos) ? null : c.getString(pos);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final synchronized void clear() {
        log.verboseFormat("MessageStateStoreImpl", "clear() : %s", databaseHelper.getDbName());
        try {
            // A null where clause removes every row. Errors are printed and swallowed rather than
            // thrown.
            databaseHelper.getWritableDatabase().delete("message_state", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final List<MessageState> findAllExcept(final String clientIds) {
        List<MessageState> result = new ArrayList<MessageState>();
        Cursor c = null;
        try {
            SQLiteDatabase db = databaseHelper.getReadableDatabase();
            String sSelection = null;
            // clientIds is appended as an already formatted SQL list
            if (clientIds != null && clientIds.length() > 0) {
                // For an argument of ('a','b') the selection becomes client_id NOT IN ('a','b').
                // Rows whose client_id is NULL then drop out, because NULL NOT IN a list is never
                // true.
                sSelection = "client_id NOT IN " + clientIds;
            }
            c = db.query("message_state", new String[]{"client_id", "server_id"},
                    sSelection, null, null, null, null);
            // A null cursor only logs a warning, and the caller receives an empty list.
            if (c != null) {
                while (c.moveToNext()) {
                    result.add(new MessageState(getStringOrNull(c, 0), getStringOrNull(c, 1)));
                }
            } else {
                log.warn("MessageStateStoreImpl", "Error occurred checking for message");
            }
        } finally {
            closeQuietly(c);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Cursor queryClientIds() {
        // Returns an open cursor that the caller must close. It is not synchronized with the other
        // methods.
        String[] projection = new String [] { "client_id" };
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        return db.query("message_state", projection, null, null, null, null, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void close() {
        // Gets the database through the helper and closes it if one is returned.
        SQLiteDatabase sqLiteDatabase = databaseHelper.getReadableDatabase();
        if (sqLiteDatabase != null) {
            sqLiteDatabase.close();
        }
    }

    /**
     * Null-safe so that finally blocks can call it when the query threw before the cursor was
     * assigned.
     */
    private static void closeQuietly(final Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }
}
