/*
 * Keeps the most recent activity state in a one-row SQLite table so it can be read back later.
 * storeState serializes an ActivityState on a background AsyncTask and writes it into the row with
 * id 1. getLatestState reads that row back on the calling thread, but only if it was written under
 * the same app version hash, and clearStates empties the table. Each of these database accesses
 * takes the class-wide lock, opens the database through the shared OpenHelper and closes it again
 * in a finally block, so no connection is held between calls.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.ObjectInputStream;
import com.bridato.syncdrive.android.model.util.ObjectInputStreamFactory;
import com.bridato.syncdrive.android.model.util.ObjectOutputStream;
import com.bridato.syncdrive.android.model.util.ObjectOutputStreamFactory;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ActivityStateHandler {
    /**
     * This is static and created lazily in openDatabase, so the first instance to open the
     * database builds it with its own context and every later instance reuses it.
     */
    private static OpenHelper openHelper;
    private final Context context;
    /**
     * The hash of "versionName:versionCode" is written with each stored state and must match on
     * read, so a state saved under another app version is ignored.
     */
    private final int appVersionHash;
    private final Log log;
    private final ObjectInputStreamFactory objectInputStreamFactory;
    private final ObjectOutputStreamFactory objectOutputStreamFactory;
    /**
     * The lock is static, so reads, writes and deletes from any instance run one at a time against
     * the shared helper.
     */
    private static final Object lock = new Object();
    private SQLiteDatabase database;
    private LooperUtils looperUtils;

    @Inject
    public ActivityStateHandler(final Context context, final Log log, final LooperUtils looperUtils,
            final ObjectOutputStreamFactory objectOutputStreamFactory, ObjectInputStreamFactory objectInputStreamFactory) {
        this.context = context;
        this.log = log;
        this.objectOutputStreamFactory  = objectOutputStreamFactory;
        this.objectInputStreamFactory = objectInputStreamFactory;
        appVersionHash = computeAppVersionHash(context);
        this.looperUtils = looperUtils;
    }

    /**
     * Returns true only when it actually opened a connection. If a connection is already open, it
     * is reused and false is returned; a failure is logged, also gives false, and leaves the
     * database field as it was.
     */
    private boolean openDatabase() {
        log.verboseFormat("ActivityStateHandler", "openDatabase");

        if (database != null && database.isOpen()) {
            log.verboseFormat("ActivityStateHandler", "openDatabase: Database is still open");
            return false;
        }
        log.verboseFormat("ActivityStateHandler", "openDatabase: Needed to open the database!");
        try {
            if (openHelper == null) {
                openHelper = new OpenHelper(context);
            }
            database = openHelper.getWritableDatabase();
            return true;
        } catch (Exception e) {
            log.verboseWithThrowable("ActivityStateHandler", "openDatabase()", e);
            return false;
        }
    }

    private void closeDatabase() {
        log.verboseFormat("ActivityStateHandler", "closeDatabase");
        // There is nothing to do when the database was never opened or is already closed, so the
        // finally blocks can call this whether or not openDatabase succeeded.
        if (database == null || !database.isOpen()) {
            log.verboseFormat("ActivityStateHandler", "closeDatabase: Database is already closed.");
            return;
        }
        database.close();
        database = null;
    }

    /**
     * Holds the most recent store task, so that a newer storeState call can cancel it.
     */
    private AsyncTask<ActivityState, Void, Void> stateTask;

    /**
     * storeState stores state and saves the ActivityState in the database.
     * A store task that is still pending is cancelled before the new one is started.
     */
    public final void storeState(final String actionName, final Bundle activityData) {

        // A null or empty action name stores nothing and leaves any pending task running.
        if (!TextUtils.isEmpty(actionName)) {
            if (null != stateTask) {
                stateTask.cancel(true);
                stateTask = null;
            }

            stateTask = new AsyncTask<ActivityState, Void,Void>(log, looperUtils) {
                @Override
                protected Void doInBackground(ActivityState... params) {
                    ActivityState state = params[0];
                    // Runs under the shared lock so it cannot interleave with a read or clear on
                    // another thread.
                    synchronized (lock) {
                        try {
                            openDatabase();
                            ContentValues cv = new ContentValues();
                            try {
                                // setup the action data
                                ByteArrayOutputStream os = new ByteArrayOutputStream();
                                // The whole ActivityState is written as one serialized object, and
                                // its bytes become the actionData blob.
                                ObjectOutputStream oos = objectOutputStreamFactory.createObjectOutputStream(os);
                                oos.writeObject(state);
                                oos.flush();
                                oos.close();
                                // The id is always 1, so the table holds at most one state and
                                // each store replaces the previous one.
                                final int itemId = 1;
                                // set the data
                                cv.put("id", Integer.valueOf(itemId));
                                cv.put("actionName", state.getActionName());
                                cv.put("appVersionHash", Integer.valueOf(appVersionHash));

                                cv.put("actionData", os.toByteArray());
                                os.close();

                                // check the row exists
                                String whereClause = String.format("%s = %d", "id", Integer.valueOf(itemId));
                                Cursor c = database.query("ActivityState", new String[] {
                                    "id"
                                }, whereClause, null, null, null, null);
                                // Updates when the row exists and inserts otherwise, so the
                                // primary key 1 is never inserted twice.
                                boolean rowExists = c.getCount() > 0;
                                c.close();

                                if (rowExists) {
                                    // update existing row
                                    database.update("ActivityState", cv, whereClause, null);
                                } else {
                                    // insert new row
                                    database.insert("ActivityState", null, cv);

                                }

                            } catch (Exception e) {
                                // Serialization and database errors are only logged; the caller is
                                // not told that the state was not saved.
                                log.warn("ActivityStateHandler", "storeState(%s) %s", state, e);
                            }
                        } finally {
                            closeDatabase();
                        }
                    }
                    return null;
                }
            };

            // The state object is built on the calling thread and handed to the background task as
            // its single parameter.
            stateTask.execute(new ActivityState(actionName, activityData));
        }
    }

    /**
     * getLatestState reads the latest state from the database.
     * @return The latest ActivityState, or null if no state was found.
     */
    public final ActivityState getLatestState() {
        synchronized (lock) {
            try {
                openDatabase();
                // Matching appVersionHash as well as id means a row written by another app version
                // reads as no state at all.
                String where = String.format("%s = %d AND %s = %d", "id", Integer.valueOf(1), "appVersionHash", Integer
                                .valueOf(appVersionHash));
                Cursor cursor = database.query("ActivityState", new String[] {
                        "id", "actionName","appVersionHash", "actionData"
                    }, where, null, null, null, null);
                // A null cursor and an empty result both give null; the finally block still closes
                // the database.
                if (cursor == null) {
                    return null;
                }
                if (cursor.getCount() <= 0) {
                    cursor.close();
                    return null;
                }
                cursor.moveToFirst();
                ActivityState state = readStateFromCursor(cursor);
                cursor.close();
                return state;
            } catch (Exception e) {
                log.verboseWithThrowable("ActivityStateHandler", "getLatestState()", e);
                return null;
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * Deserializes the actionData blob of the cursor's current row. It gives null when the stored
     * object is not an ActivityState, and also when reading throws, in which case the exception is
     * logged.
     */
    private ActivityState readStateFromCursor(Cursor cursor) {
        ActivityState state = null;
        try {
            int columnIndex = cursor.getColumnIndex("actionData");
            byte[] blob = cursor.getBlob(columnIndex);
            ByteArrayInputStream bis = new ByteArrayInputStream(blob);
            if (bis != null) {
                ObjectInputStream ois = objectInputStreamFactory.createObjectInputStream(bis);
                if (ois != null) {
                    try {
                        Object obj = ois.readObject();
                        if (obj instanceof ActivityState) {
                            state = (ActivityState) obj;
                        } else {
                            state = null;
                        }
                    } catch (IllegalStateException e) {
                        log.verboseWithThrowable("ActivityStateHandler", "deserialize()", e);
                    }
                    ois.close();
                }
                bis.close();
            }
        } catch (Exception e) {
            log.verboseWithThrowable("ActivityStateHandler", "getItemFromCursor()", e);
        }
        return state;
    }

    /**
     * clearStates removes all ActivityStates from the database
     */
    public final void clearStates() {
        synchronized (lock) {
            try {
                openDatabase();
                // A null where clause deletes every row, whatever its version hash. Exceptions are
                // not caught here and reach the caller after the database is closed.
                int numRows = database.delete("ActivityState", null, null);
                log.verboseFormat("ActivityStateHandler", "deleted: %d", Integer.valueOf(numRows));
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * Hashes "versionName:versionCode" with String.hashCode; for example, versionName "2.3" with
     * versionCode 45 gives the key "2.3:45". If the package lookup fails, the fixed key "1.0.0:0"
     * is hashed instead.
     */
    private static int computeAppVersionHash(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String versionKey = "1.0.0:0";

        if (packageInfo != null) {
            versionKey = String.format("%s:%s", packageInfo.versionName, Integer.valueOf(packageInfo.versionCode));
        }
        return versionKey.hashCode();
    }

    /** OpenHelper creates and manages the SQLite database */
    private class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            super(context, "state.db", null, 2);
        }

        /**
         * Creates the single ActivityState table with columns for the integer primary key id, the
         * action name, the version hash and the serialized state blob.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            String cmd = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s STRING, %s INTEGER, %s BLOB)",
                    "ActivityState", "id", "actionName", "appVersionHash","actionData");
            db.execSQL(cmd);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            log.error("ActivityStateHandler", "Upgrading database, this will drop tables and recreate.");
            String cmd = String.format("DROP TABLE IF EXISTS %s", "ActivityState");
            db.execSQL(cmd);
            onCreate(db);
        }
    }
}
