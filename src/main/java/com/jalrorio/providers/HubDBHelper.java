/*
 * Manages a SQLite database with credentials, backup and backupqueue tables through one instance
 * that is created lazily and then shared. The constructor opens the database and creates any table
 * it does not find in sqlite_master, so table creation does not depend on onCreate. When
 * DATABASE_VERSION rises, onUpgrade drops and recreates all three tables, which discards their
 * rows.
 */
package com.jalrorio.providers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class HubDBHelper extends SQLiteOpenHelper
{
	// Database constants
	public static final String DATABASE_NAME = "hubapp.db";
	/**
	 * Raising this value makes the next open run onUpgrade, which empties all three tables.
	 */
	public static final int DATABASE_VERSION = 2;
	public static final String LOGIN_TABLE_NAME = "credentials";
	public static final String BACKUP_TABLE_NAME = "backup";
	public static final String BACKUP_QUEUE_TABLE_NAME = "backupqueue";
	
	private static final String LOGIN_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + LOGIN_TABLE_NAME + " " +
			"(node TEXT, user TEXT, password TEXT);";
	private static final String BACKUP_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + BACKUP_TABLE_NAME + " " +
			"(date long);";
	private static final String BACKUP_QUEUE_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + BACKUP_QUEUE_TABLE_NAME + " " +
			"(id INTEGER primary key autoincrement, path TEXT, user TEXT, type TEXT, source  TEXT, status TEXT, checksum TEXT);";
	
	private static HubDBHelper signetone = null;
	
	/**
	 * The first caller's context builds the instance; contexts passed on later calls are ignored.
	 */
	public static HubDBHelper GetInstance(Context context)
	{
		if (signetone == null)
		{
			signetone = new HubDBHelper(context);
		}
		
		return signetone;
	}

	protected HubDBHelper(Context context)
	{
		// The super constructor only records these settings; the file is opened, and onCreate or
		// onUpgrade run, on the first getWritableDatabase call inside CreateIfNotExists.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Ensure required tables exist
		CreateIfNotExists(LOGIN_TABLE_NAME);
		CreateIfNotExists(BACKUP_TABLE_NAME);
		CreateIfNotExists(BACKUP_QUEUE_TABLE_NAME);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Tables are checked for and created in the class constructor
		return;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// NOTE: This is only called by the Android DB helper itself,
		//		 table creation is managed within this class
		Log.d("Jalrorio", "HubDBHelper Upgrading Database");
		synchronized(this)
		{
			db.execSQL("DROP TABLE IF EXISTS " + LOGIN_TABLE_NAME);
			db.execSQL(LOGIN_TABLE_CREATE);
			db.execSQL("DROP TABLE IF EXISTS " + BACKUP_TABLE_NAME);
			db.execSQL(BACKUP_TABLE_CREATE);
			db.execSQL("DROP TABLE IF EXISTS " + BACKUP_QUEUE_TABLE_NAME);
			db.execSQL(BACKUP_QUEUE_TABLE_CREATE);
		}
		
		return;
	}

	private void CreateIfNotExists(String tableName)
	{
		synchronized(tableName)
		{
			SQLiteDatabase db = this.getWritableDatabase();
			if(db != null)
			{
				// First lets make sure the table exists
				String query = "SELECT DISTINCT TBL_NAME FROM SQLITE_MASTER WHERE TBL_NAME ='" + tableName + "'";
				// A row in sqlite_master with this table name means the table exists.
				Cursor dbCursor = db.rawQuery(query, null);
				if (dbCursor != null && dbCursor.getCount() > 0)
				{
					// Table is existing, nothing to do here really
				    dbCursor.close();
				    // The database is closed after each check, so each of the three constructor
				    // calls opens it again.
				    db.close();              
				}
				else
				{    
					// Table is not existing, create it now
					Log.d("Jalrorio", "HubDBHelper Creating Database Table " + tableName);
					// Names are compared case-insensitively; any other name creates no table.
					if(tableName.equalsIgnoreCase(BACKUP_TABLE_NAME))
					{
						db.execSQL(BACKUP_TABLE_CREATE);
					}
					else if(tableName.equalsIgnoreCase(LOGIN_TABLE_NAME))
					{
						db.execSQL(LOGIN_TABLE_CREATE);
					}
					else if(tableName.equalsIgnoreCase(BACKUP_QUEUE_TABLE_NAME))
					{
						db.execSQL(BACKUP_QUEUE_TABLE_CREATE);
					}
					
					dbCursor.close();
					db.close();        
				}
			}
		}
	}
}
