package com.norritix;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The media store of the tests ("media" authority): one SQLite table per collection path
 * (images, audio, video, ...), empty until the test inserts; a column the app asks for and no row
 * holds reads as null.
 */
public class TestMedia extends ContentProvider {
	private SQLiteDatabase db;
	private final Set<String> tables = new HashSet<>();

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		return true;
	}

	/** "external/images/media" and "external/images/media/3" both give "images_media". */
	private static String table(Uri uri) {
		List<String> seg = uri.getPathSegments();
		StringBuilder b = new StringBuilder();
		for (int i = 1; i < seg.size(); i++) {
			if (seg.get(i).matches("\\d+")) {
				break;
			}
			b.append(b.length() > 0 ? "_" : "").append(seg.get(i));
		}
		return b.toString();
	}

	private static boolean single(Uri uri) {
		return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+");
	}

	private void ensure(String table, Iterable<String> columns) {
		if (tables.add(table)) {
			db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
		}
		Set<String> have = new HashSet<>();
		try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
			while (c.moveToNext()) {
				have.add(c.getString(1));
			}
		}
		for (String col : columns) {
			String name = col.trim();
			if (name.matches("[A-Za-z_][A-Za-z0-9_]*") && !have.contains(name)) {
				db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + name);
				have.add(name);
			}
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String table = table(uri);
		ensure(table, projection != null ? java.util.Arrays.asList(projection) : new HashSet<String>());
		for (int attempt = 0; ; attempt++) {
			try {
				if (single(uri)) {
					return db.query(table, projection, "_id=?", new String[] { uri.getLastPathSegment() }, null, null, null);
				}
				return db.query(table, projection, selection, args, null, null, sortOrder);
			} catch (SQLiteException e) {
				// a column only the selection names: it holds nothing yet
				Matcher m = Pattern.compile("no such column: (\\w+)").matcher(String.valueOf(e.getMessage()));
				if (attempt > 8 || !m.find()) {
					throw e;
				}
				ensure(table, Collections.singletonList(m.group(1)));
			}
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		ensure(table, values.keySet());
		return ContentUris.withAppendedId(uri, db.insert(table, null, values));
	}

	@Override
	public String getType(Uri uri) {
		return single(uri) ? "vnd.android.cursor.item/media" : "vnd.android.cursor.dir/media";
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		String table = table(uri);
		if (!tables.contains(table)) {
			return 0;
		}
		return single(uri) ? db.delete(table, "_id=?", new String[] { uri.getLastPathSegment() })
				: db.delete(table, selection, args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		String table = table(uri);
		if (!tables.contains(table)) {
			return 0;
		}
		ensure(table, values.keySet());
		return single(uri) ? db.update(table, values, "_id=?", new String[] { uri.getLastPathSegment() })
				: db.update(table, values, selection, args);
	}
}
