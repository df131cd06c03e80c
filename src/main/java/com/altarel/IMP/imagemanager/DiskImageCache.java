/*
 * Stores image files in a cache directory, records each one's key, pixel size, orientation, bucket
 * id, file name, byte size and flags in the SQLite table ZCACHE, and mirrors the table in a map
 * from key to a linked chain of entries, one per stored width and height. open() must run before
 * any lookup or store: it opens the database and rebuilds the map from the table. putBitmap and
 * putStream write a file under a fresh random name, then addEntry measures it, records it in the
 * map and the table, and evicts least recently used entries once the summed file size passes
 * maxSize. getImage picks the closest-sized entry and decodes it on request.
 */
package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.altarel.IMP.configuration.ConfigManager2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.UUID;

final class DiskImageCache {
	private static final class Entry {
		public String key;
		public Entry next;
		public int width;
		public int height;
		public int orientation;
		public String fileName;
		public long fileSize;
		public long lastUsed;
		public int flags;
		public int bucketId;
		
		@Override
		public final String toString() {
			StringBuilder sb = new StringBuilder();
			// Size is shown in whole KB with grouping, so 1,536,000 bytes prints as "1,500 KB".
			sb.append("   Image(");					
			sb.append("\"");
			sb.append(key);
			sb.append("\", w: ");
			sb.append(width);
			sb.append(", h: ");
			sb.append(height);
			sb.append(", o: ");
			sb.append(orientation);
			sb.append(", filename: ");
			sb.append(fileName);
			sb.append(", flags: ");
			sb.append(flags);
			sb.append(", bid: ");
			sb.append(bucketId);
			sb.append(", size: ");
			sb.append(String.format("%,d KB", fileSize / 1024));
			sb.append(")\n");

			return sb.toString();
		}
	}
	
	/**
	 * getImage, putBitmap, putStream and computeTotalSize hold this monitor; addEntry runs under
	 * it only when reached through putBitmap or putStream.
	 */
	public final Object lock = new Object();

	private DatabaseHelper helper;
	private SQLiteDatabase database;
	
	private File directory;
	private final Context context;
	private long maxSize;
	/**
	 * Running sum of fileSize, raised by loadEntries and addEntry; removeEntry never lowers it, so
	 * addEntry recomputes it before deciding to evict.
	 */
	private long totalSize;
	
	/**
	 * Each value is the head of a chain linked through Entry.next, newest first, because entries
	 * are always pushed at the head.
	 */
	private HashMap<String, Entry> entries;
	
	public DiskImageCache(Context context) {
		this.context = context;
		// 256 MiB, that is 268,435,456 bytes.
		this.maxSize = 256 * (1024 * 1024);
		this.directory = ConfigManager2.getConfig().getCacheDirectory(this.context.getApplicationContext(), true);
		this.helper = new DatabaseHelper(this.context.getApplicationContext());
	}
	public final long getMaxSize() {
		synchronized (lock) {
			return maxSize;
		}
	}
	/**
	 * Walks every chain in the map, so it reflects removals that totalSize does not.
	 */
	public final long computeTotalSize() {
		long size = 0;
		synchronized (lock) {
			for (Entry entry : entries.values()) {
				while (entry != null) {
					size += entry.fileSize;
					entry = entry.next;
				}
			}
		}
		return size;
	}
	
	/**
	 * Does nothing if a database is already open; after close() it reopens and rebuilds the map
	 * from scratch.
	 */
	public final void open() {
		if (database == null) {
			database = helper.getWritableDatabase();
			entries = new HashMap<String, Entry>();
			totalSize = 0;
			loadEntries();
		}
	}
	/**
	 * lastUsed is not a table column, so every loaded entry starts at 0 and sorts before anything
	 * touched since open in evictOldest.
	 */
	private void loadEntries() {
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT * FROM ZCACHE", null);
			if (cursor.moveToFirst()) {
				final int keyId = cursor.getColumnIndex("KEY");
				final int widthId = cursor.getColumnIndex("WIDTH");
				final int heightId = cursor.getColumnIndex("HEIGHT");
				final int orientationId = cursor.getColumnIndex("ORIENTATION");
				final int bucketIdId = cursor.getColumnIndex("BUCKETID");
				final int fileNameId = cursor.getColumnIndex("FILENAME");
				final int fileSizeId = cursor.getColumnIndex("FILESIZE");
				final int flagsId = cursor.getColumnIndex("FLAGS");
				
				do {
					final String key = cursor.getString(keyId);
					
					Entry entry = new Entry();
					entry.key = key;
					entry.width = cursor.getInt(widthId);
					entry.height = cursor.getInt(heightId);
					entry.orientation = cursor.getInt(orientationId);
					entry.bucketId = cursor.getInt(bucketIdId);
					entry.fileName = cursor.getString(fileNameId);
					entry.fileSize = cursor.getLong(fileSizeId);
					entry.flags = cursor.getInt(flagsId);

					// Rows sharing a key are chained with the later row at the head, matching how
					// addEntry links new entries.
					final Entry head = entries.get(key);
					entries.put(key, entry);
					entry.next = head;
					
					totalSize += entry.fileSize;
				} while (cursor.moveToNext());
			}
		}
		catch (Exception exception) {
			// Any failure while reading the table deletes every file in the cache directory.
			clearDirectory();
		}
		finally {
	    	if (cursor != null) {
	    		cursor.close();
	    	}
		}
	}
	/**
	 * Only the database handle is dropped; the map stays until the next open() replaces it.
	 */
	public final void close() {
		helper.close();
		database = null;
	}
	
	public final Image getImage(String key, int width, int height, BitmapFactory.Options opts, int flags) {
		synchronized (lock) {
			Image image = null;
			Bitmap bitmap = null;

			// Mode 0 gives the nearest stored size; a negative width or height instead takes the
			// first entry in the chain whose flags have bit 1 set.
			Entry entry = findEntry(key, width, height, 0);
			if (entry != null) {
				if (flags == 1) {			// if we're filling data in we'll need the bitmap
					bitmap = decodeBitmap(entry.fileName, opts);
					// A file that no longer decodes is removed from disk, table and chain, and
					// null is returned.
					if (bitmap == null) {
						removeEntry(entry);
						return image;
					}
				}
				
				// Only a decode request counts as a use for eviction order.
				if (flags == 1) {
					entry.lastUsed = System.currentTimeMillis();
				}

				if (bitmap != null) {
					image = new Image(bitmap, entry.orientation, (entry.flags & 1) != 0, entry.bucketId);
				} 
				else {
					// Without a decode, the Image carries only the dimensions measured when the
					// file was stored.
					image = new Image(entry.width, entry.height, entry.orientation, (entry.flags & 1) != 0, entry.bucketId);
				}
			}
			
			return image;
		}
	}
	public final Image putBitmap(String key, Bitmap bitmap, int orientation, int bucketId, int flags) throws IOException {
		Image image = null;
		
		// A null or recycled bitmap stores nothing and returns null.
		if (bitmap != null && !bitmap.isRecycled()) {
			synchronized (lock) {
				File file = null;
				FileOutputStream fos = null;
				try {
					ensureDirectory();
					
					String fileName = buildFileName(key, "png");
					if (fileName != null) {
						file = new File(directory, fileName);
						if (file.exists()) {
							file.delete();
						}
						
						fos = new FileOutputStream(file);
						
						// PNG is lossless, so Android ignores the quality argument of 90.
						bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
						fos.flush();
						
						fos.close();
						
						addEntry(key, file, orientation, bucketId, flags);
						image = new Image(bitmap, orientation, (flags & 1) != 0, bucketId);
					}
					else {
						throw new IllegalStateException();
					}
				}
				catch (IOException exception) {
					// On a write failure the partial file is deleted and the IOException is passed
					// on.
					if (fos != null) {
						try {
							fos.close();
						}
						catch (Exception e) {
							
						}
						file.delete();
					}

					throw exception;
				}
			}
		}
		
		return image;
	}
	public final Image putStream(String key, InputStream stream, String extension, int bucketId, int flags, int format, BitmapFactory.Options opts) throws IOException {
		Image image = null;
		
		if (stream != null) {
			synchronized (lock) {
				File file = null;
				FileOutputStream fos = null;
				try {
					ensureDirectory();
					
					String fileName = buildFileName(key, extension);
					if (fileName == null) {
						new IllegalStateException();
					}			
					file = new File(directory, fileName);
					if (file.exists()) {
						file.delete();
					}				
					fos = new FileOutputStream(file);
					
					// Copies the stream in 8 KiB chunks, so the file holds the exact source bytes.
					byte[] buffer = new byte[8 * 1024];
					int bytes = -1;
					while ((bytes = stream.read(buffer)) != -1) {
						fos.write(buffer, 0, bytes);
					}
					fos.close();
				
					ExifInterface exifInt = new ExifInterface(file.getAbsolutePath());
					int orientation = exifInt.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					// An EXIF orientation of 0 is stored as ORIENTATION_NORMAL.
					if (orientation == 0) {
						orientation = ExifInterface.ORIENTATION_NORMAL;
					}
					
					Entry entry = addEntry(key, file, orientation, bucketId, flags);
					Bitmap bitmap = null;
					
					// format 1 asks for a decoded bitmap; a file that fails to decode is removed
					// and reported as an IOException naming the key.
					if (format == 1) {
						bitmap = decodeBitmap(entry.fileName, opts);
						if (bitmap == null) {
							removeEntry(entry);
							throw new IOException("corrupted image: " + key);
						}
					}
					
					if (format == 1) {
						image = new Image(bitmap, orientation, (entry.flags & 1) != 0, bucketId);
					}
					else {
						// Dimensions come from the bounds addEntry measured on the written file.
						image = new Image(entry.width, entry.height, entry.orientation, (entry.flags & 1) != 0, bucketId);
					}
				}
				catch (IOException exception) {
					if (fos != null) {
						try {
							fos.close();
						} catch (Exception e) {

						}
						file.delete();
					}
					throw exception;
				}
			}
		}
		
		return image;
	}
	
	private boolean ensureDirectory() {
		// mkdir creates only the last path level.
		if (!directory.exists() && !directory.mkdir()) {
			return false;
		}
		
		return directory.isDirectory();
	}
	private void clearDirectory() {
		File[] files = directory.listFiles();
		// listFiles returns null when the directory is missing, which leaves nothing to delete.
		if (files != null) {
			for (int i = 0; i < files.length; ++i) {
				files[i].delete();
			}
		}
	}
	/**
	 * Any exception during decoding is swallowed, and callers treat the resulting null as a
	 * corrupted file.
	 */
	private Bitmap decodeBitmap(String fileName, BitmapFactory.Options opts) {
		Bitmap image = null;
		File file = new File(directory, fileName);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			image = BitmapFactory.decodeStream(fis, null, opts);
		}
		catch (Exception exception) {
			
		}
		finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) { }
		}
		
		return image;
	}
	private Entry findEntry(String key, int width, int height, int flags) {
		Entry bestEntry = null;
		
		Entry entry = entries.get(key);
		if (entry != null) {
			if (width < 0 || height < 0) {
				while (entry != null) {
					if ((entry.flags & 1) != 0) {
						bestEntry = entry;
						break;
					}
					
					entry = entry.next;
				}
			}
			else if (flags == 1) {
				while (entry != null) {
					if (entry.width == width && entry.height == height) {
						bestEntry = entry;
						break;
					}
					
					entry = entry.next;
				}				
			}
			else if (flags == 0) {
				// An entry replaces the current best only if both its width and height distances
				// are no larger. For a 100x100 request over the chain 120x90, 110x95, 95x130, the
				// first (20,10) is taken, the second (10,5) replaces it, and the third (5,30) is
				// skipped for its height. An exact match ends the walk.
				int minDw = Integer.MAX_VALUE;
				int minDh = Integer.MAX_VALUE;
				
				while (entry != null) {
					int dw = Math.abs(entry.width - width);
					int dh = Math.abs(entry.height - height);
					
					if (dw <= minDw && dh <= minDh) {
						bestEntry = entry;
						minDw = dw;
						minDh = dh;
						
						if (dw == 0 && dh == 0) {
							break;
						}
					}
					
					entry = entry.next;
				}
			}
		}
		
		return bestEntry;
	}
	
	public final Entry addEntry(String key, File file, int orientation, int bucketId, int flags) throws SQLException {
		Entry entry = null;
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// inJustDecodeBounds reads only the header, so no pixels are allocated; an undecodable
		// file gives -1 for both dimensions.
		BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		int width = opts.outWidth;
		int height = opts.outHeight;

		String fileName = file.getName();
		
		// An existing entry with the same key and the exact same size is reused, so a key holds at
		// most one entry per width and height.
		entry = findEntry(key, width, height, 1);
		if (entry != null) {
			totalSize -= entry.fileSize;
			// The replaced file is deleted unless the new file has the same name.
			if (entry.fileName != null && !entry.fileName.equals(fileName)) {
				new File(directory, entry.fileName).delete();
			}
		}
		if (entry == null) {
			entry = new Entry();
			entry.key = key;
			entry.width = width;
			entry.height = height;
			
			final Entry head = entries.get(key);
			entries.put(key, entry);
			entry.next = head;
		}
		
		entry.orientation = orientation;
		entry.fileName = fileName;
		entry.fileSize = file.length();
		entry.lastUsed = System.currentTimeMillis();
		entry.flags = flags;
		entry.bucketId = bucketId;
		
		totalSize += entry.fileSize;
		
		// The primary key is (KEY, WIDTH, HEIGHT), so INSERT OR REPLACE overwrites the row of a
		// reused entry. Key and file name go in as bound parameters; the numbers are written
		// inline.
		final String sql = 
			"INSERT OR REPLACE INTO ZCACHE (KEY, WIDTH, HEIGHT, ORIENTATION, BUCKETID, FILENAME, FILESIZE, FLAGS) VALUES (?, " + 
			entry.width + ", " + 
			entry.height + ", " + 
			entry.orientation + ", " + 
			entry.bucketId + ", " + 
			"?, " + 
			entry.fileSize + ", " + 
			entry.flags + 
			")";
		
		try {
			database.execSQL(sql, new String[] {entry.key, entry.fileName});
		}
		catch (SQLException exception) {
			// A failed insert removes the file and the chain link before the exception is
			// rethrown.
			removeEntry(entry);
			
			throw exception;
		}
		
		if (totalSize > maxSize) {
			totalSize = computeTotalSize();

			if (totalSize > maxSize) {
				// For a recomputed total of 270,000,000 bytes, at least 1,564,544 bytes are
				// evicted.
				evictOldest(totalSize - maxSize);
			}
		}
		
		return entry;
	}
	/**
	 * File and row deletion errors are ignored, and totalSize is left unchanged.
	 */
	private void removeEntry(Entry entry) {
		try {
			File file = new File(directory, entry.fileName);
			if (file.exists()) {
				file.delete();
			}
		}
		catch (Exception e) {
			
		}
		
		try {
			final String sql = "DELETE FROM ZCACHE WHERE (KEY, WIDTH, HEIGHT) = (?, " + entry.width + ", " + entry.height + ")";
			database.execSQL(sql, new String[] {entry.key});
		}
		catch (Exception e) {
			
		}
		
		// unlink the entry from the chain of entries sharing its key
		Entry link = entries.get(entry.key);
		Entry prev = null;
		while (link != null) {
			if (link == entry) {
				if (prev != null) {
					prev.next = link.next;
				}
				else {
					// Removing the last entry of a chain leaves the key mapped to null, which the
					// chain loops treat as empty.
					entries.put(entry.key, link.next);
				}
				break;
			}
			prev = link;
			link = link.next;
		}
	}
	/**
	 * Candidates are every entry of every key's chain. They are sorted by
	 * lastUsed, oldest first.
	 */
	private void evictOldest(long amount) {
		ArrayList<Entry> array = new ArrayList<Entry>(entries.size());
		for (Object object : entries.values()) {
			Entry entry = (Entry)object;
			while (entry != null) {
				array.add(entry);
				entry = entry.next;
			}
		}
		
		Collections.sort(array, new Comparator() {
			@Override
			public int compare(Object object1, Object object2) {
				Entry entry1 = (Entry)object1;
				Entry entry2 = (Entry)object2;
				return entry1.lastUsed < entry2.lastUsed ? -1 : entry1.lastUsed > entry2.lastUsed ? 1 : 0;
			}
		});
		
		// Removes oldest entries until the freed bytes reach amount. This is safe during the loop
		// because the list is a snapshot taken before any unlinking.
		long size = 0;
		for (int i = 0, count = array.size(); i < count; ++i) {
			Entry entry = array.get(i);
			size += entry.fileSize;
			removeEntry(entry);
			if (size >= amount) {
				break;
			}
		}
	}
	private String buildFileName(String key, String extension) {
		// The key plays no part; each store gets a new random name, plus the extension when one is
		// given.
		String fileName = UUID.randomUUID().toString();
		if (extension != null && extension.length() > 0) {
			fileName += "." + extension;
		}
		return fileName;
	}
	
	private final class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			// Raising or lowering the version 6 triggers onUpgrade or onDowngrade.
			super(context, "imagecache.db", null, 6);
		}
		@Override
		public final void onCreate(SQLiteDatabase database) {
			try {
				database.beginTransaction();
				database.execSQL("DROP TABLE IF EXISTS ZCACHE");
				// The primary key allows one row per key and size, matching the in-memory chains.
				database.execSQL("CREATE TABLE ZCACHE ( KEY VARCHAR NOT NULL, WIDTH INT NOT NULL, HEIGHT INT NOT NULL, ORIENTATION INT NOT NULL, BUCKETID INT NOT NULL, FILENAME VARCHAR(255) NOT NULL, FILESIZE long NOT NULL, FLAGS INT NOT NULL, PRIMARY KEY(KEY, WIDTH, HEIGHT))");
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
			
		}
		@Override
		public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			// Any version change drops and recreates an empty table. It also deletes the cached
			// files, which the new table no longer lists.
			this.onCreate(database);
			DiskImageCache.this.clearDirectory();
		}
		@Override
		public final void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			this.onUpgrade(database, oldVersion, newVersion);
		}
	}
}
