/*
 * SQLite helper for a single message_state table that pairs client ids with server ids. The table
 * is indexed on server_id for lookups by server id, and the schema version is fixed at 1.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import javax.inject.Inject;

public class MessageStateDatabaseHelper extends SQLiteOpenHelper {

    private final String databaseName;

    @Inject
    public MessageStateDatabaseHelper(Context context, String name) {
        super(context, name, null, 1);
        databaseName = name;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE message_state (" + "_id INTEGER PRIMARY KEY," + "client_id TEXT," + "server_id TEXT" + ");");

        db.execSQL("CREATE INDEX message_state_index_server_id ON message_state (server_id);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //Reset everything:
        String query = "DROP TABLE IF EXISTS message_state";
        db.execSQL(query);
        db.execSQL("DROP INDEX IF EXISTS " + "message_state_index_server_id");
        onCreate(db);
    }

    public final String getDbName() {
        return databaseName;
    }

}
