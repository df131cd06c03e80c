/*
 * Caches bitmaps on disk: put writes a JPEG into the app cache directory and records its path
 * under a key in the thumbs table of ThumbnailCacheHelper, and get decodes the recorded file back.
 * Both methods are synchronized on the class, so a put and a get never interleave.
 * ThumbnailCacheHelper.singleton must be set before either is called.
 */
package com.jalrorio.providers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MemoryCache {

	public enum ImageType {
			THUMBNAIL, ORIGINAL
		}	
	
	public static synchronized void put(String cacheKey, Bitmap bmp){
		
		if (bmp==null)
			return;

		String title = String.valueOf(System.currentTimeMillis());
		FileOutputStream os = null;
		File f = null;
		try {
			// createTempFile reserves a unique name whose prefix is the current time; the file is
			// then deleted and recreated by the stream.
			f = File.createTempFile(title, ".jpg", ThumbnailCacheHelper.singleton.getContext().getCacheDir());

			f.delete();
			os = new FileOutputStream(f);
			// JPEG quality is 75; if compression fails, no row is written for the key.
			if (bmp.compress(Bitmap.CompressFormat.JPEG,75, os))
			{
				String storedfilepath = f.getAbsolutePath();
				ContentValues values = new ContentValues();
				values.put("uri",cacheKey);
				values.put("filepath",storedfilepath);
				SQLiteDatabase database = ThumbnailCacheHelper.singleton.getWritableDatabase();
				
				// must delete existing
				Cursor old = database.query("thumbs", new String[]{"filepath"}, "uri=?", new String[]{String.valueOf(cacheKey)}, null, null, null);
				// Files named by earlier rows for the key are removed before those rows, so a
				// replaced entry leaves no stale file behind.
				while (old.moveToNext())
					new File(old.getString(0)).delete();
				old.close();
				database.delete("thumbs", "uri=?", new String[]{String.valueOf(cacheKey)});
				
				// insert new
				database.insert("thumbs", null, values);
				database.close();
			}  
			if (os!=null)
				os.close();
		} catch (java.io.FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}	
	
	/**
	 * Returns null when the key is missing, decoding fails or runs out of memory, or any other
	 * exception occurs.
	 */
	public static synchronized Bitmap get(String cacheKey)
	{
		try {
			SQLiteDatabase database = ThumbnailCacheHelper.singleton.getReadableDatabase();
			String[] projection = new String[]{"uri", "filepath" };
			Cursor cursor = database.query("thumbs", projection, "uri=?", new String[]{String.valueOf(cacheKey)}, null, null, null);
			int ncol;
			if ( cursor.moveToNext())
			{
				ncol = cursor.getColumnIndex("filepath");
				if (ncol!=-1)
				{
					String fpath = cursor.getString(ncol);
					Bitmap b = null;
					try
					{
						b = BitmapFactory.decodeFile(fpath);
					}
					catch (OutOfMemoryError e)
					{
						e.printStackTrace();
					}
					cursor.close();
					database.close();
					return b;
				}
			}
			cursor.close();
			database.close();
		}
		catch (Exception e) { }

		return null;
	}
}
