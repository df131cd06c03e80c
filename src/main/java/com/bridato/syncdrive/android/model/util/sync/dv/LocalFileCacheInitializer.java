/*
 * Migrates checksums from the vault database's "file" table into LocalFileCache once, after an app
 * update. markPackageReplaced sets a flag in a private preference file, and migrate() runs the
 * migration only when that flag is set and the stored cache version is not above 0. It then sets
 * the version to 1 and clears the flag. readLegacyChecksums turns rows into
 * content-token/checksum/media-type triples, which FileIndexMigratingManager maps to cache
 * entries. Bad rows and bad entries are logged and skipped, not fatal.
 */
package com.bridato.syncdrive.android.model.util.sync.dv;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.bridato.syncdrive.android.model.thumbnails.FileIndexMigratingManager;
import com.bridato.syncdrive.android.model.thumbnails.LocalFileCache;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.util.sync.dv.provider.VaultDatabase;
import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LocalFileCacheInitializer {

    /**
     * Both keys below live in this private preference file, separate from other app preferences.
     */
    private static final String SHARED_PREF_NAME = "local_file_cache_initializer";
    private static final String LOCAL_FILE_CACHE_VERSION = "local_file_cache_version";
	private static final String PACKAGE_REPLACED = "package_replaced";
    private final Context context;
    private final VaultDatabase database;
    private final LocalFileCache localFileCache;
    private final Log log;
	private final FileIndexMigratingManager fileIndexMigratingManager;

    @Inject
	public LocalFileCacheInitializer(Context context, VaultDatabase database,
			FileIndexMigratingManager fileIndexMigratingManager,
			LocalFileCache localFileCache, Log log) {
        this.context = context;
        this.database = database;
		this.fileIndexMigratingManager = fileIndexMigratingManager;
        this.localFileCache = localFileCache;
        this.log = log;
    }

	/**
	 * Uses apply(), so the flag is written asynchronously.
	 */
	public static void markPackageReplaced(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		preferences.edit().putBoolean(PACKAGE_REPLACED, true).apply();
	}

    //migration only if app was updated and cache version is invalid
	@SuppressWarnings("ResultOfMethodCallIgnored")
	public final void migrate() {
        final long started = System.currentTimeMillis();
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREF_NAME,
				Context.MODE_PRIVATE);
        // A missing version reads as -1.
        final int version = preferences.getInt(LOCAL_FILE_CACHE_VERSION, -1);
		final boolean packageReplaced = preferences.getBoolean(PACKAGE_REPLACED, false);
		// Fresh install: the flag is false, so nothing is migrated and the version still becomes
		// 1, so later updates skip migration. Update from a build without the version: the flag is
		// true and the version is -1, so the migration runs once.
		if (packageReplaced && version <= 0) {
            final List<FileIndexMigratingManager.ContentTokenChecksumParams> checksumParamsList = readLegacyChecksums();
			final List<FileIndexMigratingManager.ChecksumValueParams> checksumValueParamsList =
					fileIndexMigratingManager
                    .getMappedChecksumValues(checksumParamsList);
			// Entries are inserted one at a time, so an entry that LocalFileCache rejects with
			// IllegalArgumentException does not stop the others.
			for (FileIndexMigratingManager.ChecksumValueParams checksumValueParams : checksumValueParamsList) {
				try {
                    localFileCache
                            .putEntry(checksumValueParams.key, checksumValueParams.contentId,
                                    checksumValueParams.cacheFilePath,
                            checksumValueParams.fileSize);
                } catch (IllegalArgumentException e) {
                    log.verboseWithThrowable("LocalFileCacheInitializer", "invalid converted item",
                                    e);
				}
			}
        }
		// Marks the cache version as 1 after the first run whether or not migration happened,
		// which prevents any later migration.
		if (version <= 0) {
		    preferences.edit().putInt(LOCAL_FILE_CACHE_VERSION, 1).apply();
        }
		// Clears the flag so the next call does nothing until markPackageReplaced runs again.
		if (packageReplaced) {
			preferences.edit().putBoolean(PACKAGE_REPLACED, false).apply();
        }
		preferences.edit().putBoolean("use_checksum", true);

		final long finished = System.currentTimeMillis();
		log.verboseFormat("LocalFileCacheInitializer",
				"migration finished. started==%dms, ended==%dms, took==%dms",
                started, finished, finished - started);
    }

	private List<FileIndexMigratingManager.ContentTokenChecksumParams> readLegacyChecksums() {
		final List<FileIndexMigratingManager.ContentTokenChecksumParams> result = new ArrayList<>();
        final SQLiteDatabase db = database.getReadableDatabase();
        // Selects rows with checksum, contentToken and mediaType all non-null and mediaType not
        // equal to 0.
        final Cursor cursor = db.query("file", new String[]{"checksum", "contentToken",
                        "mediaType"}, "checksum not null AND " +
                        "contentToken" + " not null AND " + "mediaType" + " not null AND " + 
                        "mediaType" + "!=?", new String[]{Integer.toString(0)}, null, null, null);
		// A null cursor or an empty result yields an empty list.
		for (boolean hasData = (cursor != null && cursor.moveToFirst());
                hasData; hasData = cursor.moveToNext()) {
            try {
				final ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
				final String checksum = values.getAsString("checksum");
				final String contentToken = values.getAsString("contentToken");
				final Integer vaultMediaType = values.getAsInteger("mediaType");
				// Rechecks the columns after conversion to ContentValues and turns a missing value
				// into a logged skip of that row.
				if (checksum == null || contentToken == null || vaultMediaType == null) {
					throw new IllegalArgumentException(String.format("mandatory field(s) missing: " +                                 
                                    "checksum==%s, contentToken=%s, mediaType=%d",
                            checksum, contentToken, vaultMediaType));
                }
                final ThumbnailCacheManager.MediaType mediaType;
				// Vault codes 1 to 4 map to PICTURE, SONG, VIDEO and DOC; any other code throws,
				// so that row is skipped.
				switch (vaultMediaType) {
                    case 1:
                        mediaType = ThumbnailCacheManager.MediaType.PICTURE;
                        break;
                    case 2:
                        mediaType = ThumbnailCacheManager.MediaType.SONG;
                        break;
                    case 3:
                        mediaType = ThumbnailCacheManager.MediaType.VIDEO;
                        break;
                    case 4:
                        mediaType = ThumbnailCacheManager.MediaType.DOC;
                        break;
                    default:
                        throw new IllegalArgumentException("can't map vault media type: " +
                                vaultMediaType);
				}
				result.add(new FileIndexMigratingManager
                        .ContentTokenChecksumParams(contentToken, checksum, mediaType));
            } catch (IllegalArgumentException ex) {
                log.verboseWithThrowable("LocalFileCacheInitializer", "failed to convert record",
                        ex);
            }
        }
        // The cursor is closed only after the whole loop; per-row IllegalArgumentException is
        // caught inside the loop so it cannot skip this step.
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }
}
