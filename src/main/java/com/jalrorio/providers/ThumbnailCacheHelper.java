package com.jalrorio.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database behind MemoryCache: table "thumbs" maps an image's cache key (uri) to the JPEG
 * file it was stored in under the cache folder. The last one created is the process's singleton.
 */
public class ThumbnailCacheHelper extends SQLiteOpenHelper
{
	public static final String DATABASE_NAME = "thumbcache.db";
	public static final int DATABASE_VERSION = 1;
	public static final String TABLE_NAME = "thumbs";

	private static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
			+ " (uri TEXT, filepath TEXT);";

	public static ThumbnailCacheHelper singleton = null;

	private final Context context;

	public ThumbnailCacheHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		singleton = this;
	}

	public Context getContext()
	{
		return context;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		db.execSQL(TABLE_CREATE);
	}
}
