/*
 * Creates and versions the SQLite database behind the dataclasses provider through one
 * process-wide helper. onCreate builds three tables whose settings and statistics rows refer to a
 * dataclass by name. Any version change runs a single step that fills account_name on the contacts
 * rows, taken from the device's phone number or from a saved session value.
 */
package com.torsavio.android.sync.provider.dataclasses;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torsavio.android.dsp.sysinfo.AndroidSystemInfo;
import com.minonia.android.util.Log;

/**
 * Package-private with a private constructor, so every user goes through getInstance and shares
 * one helper.
 */
class DataclassesDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade the next time an older database is
     * opened.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "dataclasses.db";

    /**
     * Keeps the first Context passed to getInstance for the life of the process; later calls with
     * another context or log get this same instance.
     */
    @SuppressLint("StaticFieldLeak")
    private static DataclassesDatabaseHelper instance;
    /**
     * Kept for insertAccountName, which needs it for system info and shared preferences.
     */
    private Context context;
    private static final String tag = DataclassesDatabaseHelper.class.getSimpleName();

    protected Log log;

    /**
     * The factory and version arguments are not used: super always gets a null factory and
     * DATABASE_VERSION.
     */
    private DataclassesDatabaseHelper(Context context, Log log, String name, SQLiteDatabase.CursorFactory factory,
                                      int version) {
        super(context, name, null, DATABASE_VERSION);
        this.context = context;
        this.log = log;
        log.verboseFormat(tag, "DataclassesDatabaseHelper constructor called");
    }

    public static synchronized DataclassesDatabaseHelper getInstance(Context context, Log log) {
        if (null == instance) {
            instance = new DataclassesDatabaseHelper(context, log, DATABASE_NAME, null, DATABASE_VERSION);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        log.verboseFormat(tag, "Dataclasses DatabaseHelper onCreate called");
        // Inserting a name that already exists replaces the old row because of ON CONFLICT
        // REPLACE, and the replacement gets a new _id.
        String sql = "CREATE TABLE dataclasses ("
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + "'name' TEXT NOT NULL UNIQUE ON CONFLICT REPLACE"
                + ");";
        db.execSQL(sql);

        // dirty defaults to 1, so a new settings row starts out marked dirty.
        sql = "CREATE TABLE dataclass_settings ("
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + "dataclass_name TEXT NOT NULL,"
                + "'account_name' TEXT,"
                + "'sync_schedule_rule' TEXT,"
                + "'sync_url' TEXT,"
                + "sync_auto INTEGER,"
                + "enabled INTEGER,"
                + "dirty INTEGER NOT NULL DEFAULT 1"
                + ", FOREIGN KEY(dataclass_name) REFERENCES "
                + "dataclasses(name)"
                + ");";
        db.execSQL(sql);

        sql = "CREATE TABLE dataclass_stats ("
                + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + "dataclass_name TEXT NOT NULL,"
                + "'account_name' TEXT,"
                + "last_sync_time INTEGER,"
                + "last_sync_status INTEGER,"
                + "last_success_sync_time INTEGER,"
                + "total_items_count INTEGER,"
                + "synced_items_count INTEGER,"
                + "pending_items_count INTEGER,"
                + "last_update_time INTEGER"
                + ",FOREIGN KEY(dataclass_name) REFERENCES "
                + "dataclasses(name)"
                + ");";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        log.verboseFormat(tag, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        log.verboseFormat(tag, " Altering the Table to add AccountName");
        insertAccountName(db);
    }

    private void insertAccountName(SQLiteDatabase db) {
        log.debug(tag, "Inside the insertAccountName method");
        String accountName = null;
        String accountQuery = null;

        // get the user's phone number
        AndroidSystemInfo androidSI = new AndroidSystemInfo(context);
        accountName = androidSI.getPhoneNumber();
        // An empty result from system info counts as missing, so the saved phoneNumber preference
        // is tried next; it may be null too.
        if ((accountName == null) || (accountName.isEmpty())) {
            SharedPreferences sp = context.getSharedPreferences("system_session", Context.MODE_PRIVATE);
            accountName = sp.getString("phoneNumber", null);
        }

        // A ten-character value not starting with 1 gets a leading 1, so 2345678901 becomes
        // 12345678901; other lengths and values already starting with 1 are kept as they are.
        if ((accountName != null) && !(accountName.startsWith("1")) && (10 == accountName.length())) {
            accountName = "1" + accountName;
        }
        // With no account name nothing is written. Only rows whose dataclass_name is contacts are
        // touched, and the name is bound as an argument rather than spliced into the SQL.
        if (accountName != null) {
            // set the account name on the existing contacts records of the dataclass settings and stats tables
            accountQuery = "update dataclass_stats set account_name =? where dataclass_name ='contacts' ";
            String accountQueryNew = "update dataclass_settings set account_name =? where dataclass_name ='contacts' ";
            db.execSQL(accountQueryNew, new Object[]{accountName});
            db.execSQL(accountQuery, new Object[]{accountName});
        }
    }
}
