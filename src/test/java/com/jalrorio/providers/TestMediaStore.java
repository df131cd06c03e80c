package com.jalrorio.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** The media store of the tests: one SQLite table per media collection of "external". */
public class TestMediaStore extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, mime_type TEXT,"
				+ " _size INTEGER, title TEXT, datetaken INTEGER, description TEXT, latitude REAL, longitude REAL,"
				+ " orientation INTEGER, bucket_display_name TEXT)");
		return true;
	}

	private static String table(Uri uri) {
		return uri.getPath().startsWith("/external/images/media") ? "images" : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String table = table(uri);
		if (table == null) {
			return null;
		}
		if (uri.getPathSegments().size() == 4) {
			return db.query(table, projection, "_id=?", new String[] { uri.getLastPathSegment() }, null, null, sortOrder);
		}
		return db.query(table, projection, selection, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
	}

	@Override
	public String getType(Uri uri) {
		return uri.getPathSegments().size() == 4 ? "vnd.android.cursor.item/image" : "vnd.android.cursor.dir/image";
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return table(uri) == null ? 0 : db.delete(table(uri), "_id=?", new String[] { uri.getLastPathSegment() });
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
