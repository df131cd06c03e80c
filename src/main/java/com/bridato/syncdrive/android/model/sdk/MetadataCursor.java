/*
 * Wraps a metadata cursor and presents the provider's projection columns plus two extra columns
 * holding thumbnail URLs. Column lookups use an in-memory name list rather than the wrapped
 * cursor. getString computes the extra columns on demand from the row's checksum, content token
 * and _id through ThumbnailBuilder, and caches each URL by _id.
 */
package com.bridato.syncdrive.android.model.sdk;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.util.SparseArray;

import com.bridato.syncdrive.android.model.util.sync.dv.provider.VaultProvider;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Cursor wrapper that adds two virtual columns holding square and aspect
 * thumbnail URLs for each row.
 */
public class MetadataCursor extends CursorWrapper {

    protected static final String VIRTUAL_COLUMN_SQUARE_THUMBNAIL = "square_thumbnail";
    protected static final String VIRTUAL_COLUMN_ASPECT_THUMBNAIL = "aspect_thumbnail";

    SparseArray<String> thumbnailCache = new SparseArray<String>();
    private SparseArray<String> aspectThumbnailCache = new SparseArray<String>();
    private ArrayList<String> columnNames;
    int squareThumbnailIndex;
    int aspectThumbnailIndex;

    ThumbnailBuilder thumbnailBuilder;

    public MetadataCursor(Cursor cursor, ThumbnailBuilder thumbnailBuilder) {
        super(cursor);
        // The wrapped cursor's columns must follow PROJECTION_COLUMNS order, because indices from
        // getColumnIndex are passed unchanged to it. With N projection columns, the square column
        // gets index N and the aspect column N+1.
        columnNames = new ArrayList<String>(Arrays.asList(VaultProvider.PROJECTION_COLUMNS));
        squareThumbnailIndex = columnNames.size();
        columnNames.add(VIRTUAL_COLUMN_SQUARE_THUMBNAIL);
        aspectThumbnailIndex = columnNames.size();
        columnNames.add(VIRTUAL_COLUMN_ASPECT_THUMBNAIL);
        this.thumbnailBuilder = thumbnailBuilder;
    }

    @Override
    public int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public int getColumnIndex(String columnName) {
        // Returns -1 for an unknown name, as the Cursor contract expects.
        return columnNames.indexOf(columnName);
    }

    @Override
    public String getColumnName(int index) {
        return columnNames.get(index);
    }

    @Override
    public String[] getColumnNames() {
        return columnNames.toArray(new String[columnNames.size()]);
    }

    @Override
    public String getString(int columnIndex) {
        String value;
        if (columnIndex == squareThumbnailIndex || columnIndex == aspectThumbnailIndex) {
            // These calls re-enter getString with real column indices, so they fall through to the
            // wrapped cursor and go no deeper.
            String checksum = getString(getColumnIndex("checksum"));
            String contentToken = getString(getColumnIndex("contentToken"));
            int id = getInt(getColumnIndex("_id"));
            // Separate caches keep the square and aspect URLs of the same _id apart. A null URL is
            // stored as null and is therefore rebuilt on every read.
            SparseArray<String> cache = (columnIndex == squareThumbnailIndex) ? thumbnailCache : aspectThumbnailCache;
            value = cache.get(id);
            if (value == null) {
                // The last argument is true for the aspect column and false for the square one.
                value = thumbnailBuilder.buildThumbnailUrl(checksum, contentToken, 1,
                        (columnIndex != squareThumbnailIndex));
                cache.put(id, value);
            }
        } else {
            value = super.getString(columnIndex);
        }
        return value;
    }
}
