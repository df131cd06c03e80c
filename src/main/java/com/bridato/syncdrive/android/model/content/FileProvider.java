/*
 * Serves local files read-only to other apps through a content provider. getType maps the
 * extension of the URI's last path segment to a MIME type. query reports the display name and size
 * of the file at the URI's path. openFile opens that file for reading. Each entry point first
 * calls ensureInjected, so dependencies are injected once, on first use, rather than in onCreate;
 * insert, delete and update throw UnsupportedOperationException.
 */
package com.bridato.syncdrive.android.model.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;
import com.minonia.android.di.InjectedContentProvider;
import com.minonia.mockable.android.database.MatrixCursorFactory;
import com.minonia.mockable.android.os.ParcelFileDescriptorFactory;
import com.minonia.mockable.java.io.FileFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

import javax.inject.Inject;

public class FileProvider extends InjectedContentProvider {
    /**
     * Used by query when the caller passes a null projection; its order fixes the column order of
     * the returned row.
     */
    static final String[] DEFAULT_PROJECTION = new String[] {
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE
    };

    @Inject
    TypeRecognized typeRecognizer;

    @Inject
    FileProviderContract fileProviderContract;

    @Inject
    ParcelFileDescriptorFactory parcelFileDescriptorFactory;

    @Inject
    MatrixCursorFactory matrixCursorFactory;

    /**
     * Set only after inject() returns, so an inject that throws is retried on the next call.
     */
    private boolean injected;

    @Override
    @Nullable
    public String getType(Uri uri) {
        ensureInjected();
        String name = uri.getLastPathSegment();
        // lastIndexOf means "report.tar.gz" yields "gz"; a name with no dot skips the lookup and
        // falls through to the generic type.
        int extSep = name.lastIndexOf('.');
        if (extSep >= 0) {
            String ext = name.substring(extSep + 1);
            String type = typeRecognizer.getMimeTypeForExtension(ext);
            if (type != null) {
                return type;
            }
        }
        // Returned when there is no extension or the recognizer has no type for it.
        return "application/octet-stream";
    }

    @Override
    @Nullable
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ensureInjected();
        // Only read mode is supported
        if (!"r".equals(mode)) {
            throw new IllegalArgumentException();
        }

        // The URI path is used as the filesystem path, so a URI with path /a/b.txt opens the
        // absolute file /a/b.txt.
        File file = FileFactory.createFile(uri.getPath());
        // Checked before existence, so a directory gives IllegalArgumentException while a missing
        // path gives FileNotFoundException.
        if (file.isDirectory()) {
            throw new IllegalArgumentException();
        }
        if (!file.exists()) {
            throw new FileNotFoundException();
        }
        int accessMode = ParcelFileDescriptor.MODE_READ_ONLY;
        return ParcelFileDescriptorFactory.openFile(file, accessMode);
    }

    /**
     * Synchronized on the provider instance, so concurrent calls from binder threads inject only
     * once.
     */
    private synchronized void ensureInjected() {
        if (!injected) {
            inject();
            injected = true;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    @Nullable
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        ensureInjected();
        File file = FileFactory.createFile(uri.getPath());
        if (projection == null) {
            projection = DEFAULT_PROJECTION;
        }

        // Build up a row similar to our stated default projection
        String[] cols = new String[projection.length];
        Object[] values = new Object[projection.length];
        // Counts recognized columns; unknown names are skipped, so projection {"_data", SIZE}
        // yields one column, SIZE, at index 0.
        int i = 0;
        for (String col : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                cols[i] = OpenableColumns.DISPLAY_NAME;
                values[i++] = file.getName();
            } else if (OpenableColumns.SIZE.equals(col)) {
                cols[i] = OpenableColumns.SIZE;
                // File.length() returns 0 for a file that does not exist, so query still returns a
                // row for a missing path.
                values[i++] = file.length();
            }
        }
        // Trim projection to what was actually supported
        cols = Arrays.copyOf(cols, i);
        values = Arrays.copyOf(values, i);
        // Build and return the cursor
        MatrixCursor cursor = MatrixCursorFactory.createMatrixCursor(cols, 1);
        // The cursor always holds exactly one row, which is empty when no requested column was
        // recognized.
        cursor.addRow(values);
        return cursor;
    }

    @Override
    @Nullable
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
