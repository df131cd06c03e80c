/*
 * Runs read-only queries on the vault's "file" table, mostly projecting
 * MediaItemBuilder.mediaColumns so MediaItemBuilder can read rows by position. Each call opens a
 * readable database. Except for countItemsInStory, each method hands the cursor to the caller, who
 * must close it.
 */
package com.bridato.syncdrive.android.model.stories;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridato.syncdrive.android.model.util.sync.dv.VaultCache;
import com.bridato.syncdrive.android.model.util.sync.dv.provider.VaultDatabase;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VaultCursorBuilder {

    private final VaultDatabase vaultDatabase;

    @Inject
    public VaultCursorBuilder(VaultDatabase vaultDatabase) {
        this.vaultDatabase = vaultDatabase;
    }

    /**
     * The arguments 1 and 3 are the raw media type values MediaItemBuilder maps to photo and
     * video; rows come oldest first by timelineDate.
     */
    public final Cursor queryFileColumns(String[] mediaColumns) {
        Cursor cursor = null;
        SQLiteDatabase sQLiteDatabase = vaultDatabase.getReadableDatabase();
        cursor = sQLiteDatabase.query("file", mediaColumns,
                "mediaType not null AND mediaType=? OR mediaType=? ", new String[] {
                "1", "3"
        }, null, null, "timelineDate ASC");

        return cursor;

    }

    /**
     * Both bounds are inclusive and compared against timelineDate; only photo and video rows are
     * returned, oldest first.
     */
    public final Cursor queryByTimelineRange(Long startDate, Long endDate) {
        Cursor cursor = null;
        SQLiteDatabase sQLiteDatabase = vaultDatabase.getReadableDatabase();
        final String[] args = new String[] {
                String.valueOf(startDate), String.valueOf(endDate),
                "1", "3",
        };

        cursor = sQLiteDatabase.query("file", MediaItemBuilder.mediaColumns,
                "mediaType not null AND timelineDate >=?  AND timelineDate <=?  AND (mediaType=?  OR mediaType=? ) ",
                args, null, null, "timelineDate ASC");

        return cursor;

    }

    /**
     * The condition ends in AND 0, which matches no row, so the cursor carries the column layout
     * with no data.
     */
    public final Cursor queryMediaProbe() {
        Cursor cursor = null;
        SQLiteDatabase sQLiteDatabase = vaultDatabase.getReadableDatabase();
        cursor = sQLiteDatabase.query("file", MediaItemBuilder.mediaColumns,
                "mediaType not null AND 0 LIMIT 1", null, null, null, null);

        return cursor;

    }

    /**
     * Takes one photo row whose extension ends in jpg, jpeg or png. With no ORDER BY, SQLite
     * decides which matching row comes back.
     */
    public final Cursor queryFirstImage() {
        Cursor cursor = null;
        SQLiteDatabase sQLiteDatabase = vaultDatabase.getReadableDatabase();
        cursor = sQLiteDatabase.query("file", MediaItemBuilder.mediaColumns,
                "mediaType not null AND mediaType= '1' AND (extension LIKE '%jpg' OR extension LIKE '%jpeg' OR extension LIKE '%png') LIMIT 1",
                null, null, null, null);

        return cursor;

    }

    /**
     * Returns 0 when the cursor is null; otherwise the cursor is closed once the count is read,
     * even if reading throws.
     */
    public final int countItemsInStory(String said) {
        Cursor cursor;
        SQLiteDatabase db = vaultDatabase.getReadableDatabase();
        cursor = db.rawQuery("SELECT Count(*) FROM file where said = ?",
                new String[] {
                    said
                });

        int count = 0;
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            } finally {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Projects VaultCache.fileColumns rather than mediaColumns over every row, unfiltered and
     * unordered, so CursorIndexes positions do not apply.
     */
    public final Cursor queryVaultCache() {
        Cursor cursor = vaultDatabase.getReadableDatabase().query("file",
                VaultCache.fileColumns, null, null, null, null, null);

        return cursor;
    }
}
