/*
 * Records the time of the last backup in the "backup" table of the database helper, holding the
 * helper's monitor for each access. SetBackupDate keeps a single row by inserting when the table
 * is empty and updating every row otherwise.
 */
package com.jalrorio.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Properties;

public class DBBackupStatus {

	private HubDBHelper helper;
	private static final String TABLE_NAME="backup";

	public DBBackupStatus(Context context)
	{
		helper=HubDBHelper.GetInstance(context);
	}
	
	public boolean fistBackup()
	{
		synchronized(helper)
		{
			try
			{
				// Returns true whether the table is empty, holds a row, or the query throws; the
				// date column is located but never read.
				SQLiteDatabase db=helper.getReadableDatabase();

				String [] cols=new String []{"date"};

				Cursor cursor=db.query(TABLE_NAME, cols, null, null, null, null,  null);
				if (cursor.getCount()!=0)
				{
					if (cursor.moveToFirst())
					{
						if (cursor.getColumnIndex("date")!=-1)
						{
						}
						cursor.close();
						db.close();
						return true;
					}				
				}
				cursor.close();
				db.close();
				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return true;
		}
	}

	public void SetBackupDate()
	{
		synchronized(helper)
		{
			try
			{
		        // Milliseconds since the epoch.
		        long date=System.currentTimeMillis();

				ContentValues values=new ContentValues();
				values.put("date", date);

				SQLiteDatabase db=helper.getWritableDatabase();

				String [] cols=new String []{"date"};
				Cursor cursor=db.query(TABLE_NAME, cols, null, null, null, null,  null);

				// A null where clause in update changes all rows.
				if (cursor.getCount()==0)
					db.insert(TABLE_NAME, null, values);
				else
					db.update(TABLE_NAME, values, null, null);
				cursor.close();
				db.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public class MachineList extends ArrayList<Properties> {
		private static final long serialVersionUID = 1L;
	}
}
