/*
 * Opens the SQLite file queueprogress.db at schema version 1 and creates its one progress table,
 * which keys a data blob by queue id, data type and data id. ON CONFLICT REPLACE makes a second
 * insert with the same three keys overwrite the first row. The two indexes serve lookups by queue
 * id alone or by queue id with data type.
 */
package com.bridato.syncdrive.android.model.transport.queueprogress;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class ProgressDb extends SQLiteOpenHelper {

    public interface ProgressColumns {
        String[] columns = {"queue_id", "data_type", "data_id", "data"};
    }

	public ProgressDb(Context context) {
		
		super(context, "queueprogress.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE progress ("
				+ "queue_id INTEGER, "
				+ "data_type INTEGER, "
				+ "data_id INTEGER, "
				+ "data BLOB, "
				+ "PRIMARY KEY (queue_id, data_type, data_id)"
				+ " ON CONFLICT REPLACE)"
		);
		
		db.execSQL("CREATE INDEX IDX_1 ON progress (queue_id)");
		db.execSQL("CREATE INDEX IDX_2 ON progress (queue_id, data_type)");
		
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		
	}
}
