/*
 * Walks one MediaStore table, newest first, and feeds each row to a subclass that builds library
 * entries into the scan session owning the file's path. A subclass picks the media type, which
 * selects the content uri, and may extend readColumnIndices and onCursorClosed. Column indices are
 * cached in fields once per cursor and used by importCursorRow, so readColumnIndices must run
 * before any row is imported. Lookups for sessions, groups, ids and dates, and abort checks, are
 * delegated to the owning scanner. Bulk scans go through scan, single files through scanFile.
 */
package com.altarel.IMP.scanner;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.util.TagLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

/**
 * Base class for scanning one media type of the Android MediaStore. Enumerates the items
 * of that type and hands each row to the subclass, which adds it to its scan session.
 *
 */


abstract class MediaTypeScanner {
    private MediaScanner scanner;

    /**
     * Highest DATE_ADDED among rows imported by the latest bulk scan. It is reset to zero only
     * when the query returns at least one row, so an empty table leaves the previous value.
     */
    private long lastDateAdded;
    private int dataColumn;
    private int dateAddedColumn;
    
    public MediaTypeScanner(MediaScanner scanner) {
        this.scanner = scanner;
    }
    
    /**
     * The batch size also serves as the row cap, so at most batchSize rows are imported
     * successfully, and no progress is reported.
     */
    public int scan2(int batchSize, long newItemsBack, boolean importNewGroups)
            throws AbortedException {
        return scan(batchSize, batchSize, newItemsBack, importNewGroups,
                null);
    }
    
    /**
     * Never creates new groups. The listener hears once per batchSize imported rows, plus once
     * more for any remainder.
     */
    public int scanWithListener(int batchSize, int maxCount, long newItemsBack,
            ProgressListener2 listener) throws AbortedException {
        return scan(batchSize, maxCount, newItemsBack, false, listener);
    }
    
    private int scan(int batchSize, int maxCount, long newItemsBack,
            boolean importNewGroups, ProgressListener2 listener)
            throws AbortedException {
        Uri uri = getContentUri();
        logDebug("scan("+uri+", "+batchSize+", "+maxCount+", "+newItemsBack
                +", "+importNewGroups+") [BEGIN]");
        
        Cursor cur = null;
        checkAborted();
        
        // Sorting newest first lets the cutoff below end the walk at the first row older than
        // newItemsBack, because every later row is older too.
        cur = getResolver().query(uri, null, null, null, MediaStore.MediaColumns.DATE_ADDED+" DESC");
        
        int count = 0;
        int batch = 0;
        
        try {
            if (cur.moveToFirst()) {
                readColumnIndices(cur);
                lastDateAdded = 0L;
                
                do {
                    // Abort is checked only when count is even; count grows only on successful
                    // imports.
                    if ((count % 2) == 0) {
                        checkAborted();
                    }
                    long dateAdded = getLongColumn(cur, dateAddedColumn, 0L);
                    // A cutoff of zero disables the limit. Example: with newItemsBack 1000, rows
                    // dated 1500 and 1200 are imported and the walk stops at the first row dated
                    // 999.
                    if (newItemsBack != 0L && dateAdded < newItemsBack) {
                        break;
                    }
                    
                    try {
                        importCursorRow(cur, importNewGroups);
                        
                        lastDateAdded = Math.max(lastDateAdded, dateAdded);
                        count++;
                        batch++;
                    } catch (Exception ex) {
                        // A bad row is logged and skipped. It advances neither count nor batch, so
                        // it does not use up maxCount.
                        logError("scan failed to import, ignoring the item", ex);
                    }
                    
                    // Example: batchSize 10 and 25 imports give reports of 10 and 10 here, then 5
                    // after the loop.
                    if (batch == batchSize && listener != null) {
                        listener.onProgress(this, batch);
                        batch = 0;
                    }
                    
                    if ((count % 256) == 0) {
                        // let other threads run every 256 items
                        Thread.yield();
                    }
                } while (count < maxCount && cur.moveToNext());
                
                if (batch > 0 && listener != null) {
                    listener.onProgress(this, batch);
                }
                
                return count;
            } else { // nothing
                return 0;
            }
        } finally {
            // The hook runs while the cursor is still open, whether the walk returned normally or
            // threw.
            onCursorClosed(cur);
            cur.close();
            logDebug("scan("+uri+") [END]");
        }
    }

    /**
     * Imports one file by an exact DATA match, trying the path as given first and then the file's
     * canonical path. Returns false when neither matches. Returns true once the row reaches
     * importCursorRow, which may still skip it for having no session, zero size or a duplicate
     * path.
     */
    public boolean scanFile(String canonicalPath) throws IOException, AbortedException {
        Uri uri = getContentUri();
        ContentResolver cr = getResolver();
        
        File f = new File(canonicalPath);
        // Existence is checked first, so a relative path to a missing file throws
        // FileNotFoundException rather than IllegalArgumentException.
        if (!f.exists()) {
            throw new FileNotFoundException(canonicalPath);
        } else if (!f.isAbsolute()) {
            throw new IllegalArgumentException(canonicalPath);
        }
        
        checkAborted();
        
        Cursor cur = null;
        try {
            cur = cr.query(uri, null, MediaStore.MediaColumns.DATA+" = ?",
                    new String[] { canonicalPath }, null);
            if (!cur.moveToFirst()) {
                cur.close();
                
                String realPath = f.getCanonicalPath();
                cur = cr.query(uri, null, MediaStore.MediaColumns.DATA+" = ?",
                        new String[] { realPath }, null);
                if (!cur.moveToFirst()) {
                    cur.close();
                    return false;
                }
            }

            checkAborted();
            
            // This overwrites any column indices cached by an earlier scan.
            readColumnIndices(cur);
            
            importCursorRow(cur, false);
            
            return true;
        } finally {
            if (cur != null) {
                onCursorClosed(cur);
                cur.close();
            }
        }
    }
    
    public long getLastDateAdded() {
        return lastDateAdded;
    }
    
    public abstract int getMediaType();
    
    protected void readColumnIndices(Cursor cursor) {
        dateAddedColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED);
        dataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
    }
    
    /**
     * Finds the session whose root contains the file, and hands the row to importRow only when
     * that session is not stopped and the file exists. A null DATA value becomes an empty path.
     * Rows with no owning session are ignored.
     */
    protected final void importCursorRow(Cursor cursor, boolean importNewGroups)
            throws IOException {
        // retrieve the file info
        String localUrl = getStringColumn(cursor, dataColumn, "");
        File f = new File(localUrl);
        String canonicalUrl = f.getCanonicalPath();
        
        ScanSession session = getSession(canonicalUrl);
        if (session != null && !session.stopped) {
            if (!f.exists()) {
                // queried file is gone; if the session's root is gone too, mark the session
                // as stopped so any subsequent call can skip it.
                File scannable = new File(session.canonicalRoot);
                if (!scannable.exists()) {
                    session.stopped = true;
                }
            } else {
                long fileSize = f.length();
                // Zero-length files are skipped, and so are repeats: itemsByPath is keyed by
                // canonical path, so two rows resolving to one file are imported once.
                if (fileSize == 0L || session.itemsByPath.containsKey(canonicalUrl)) {
                    return;
                }
                
                importRow(cursor, session, localUrl, canonicalUrl, fileSize, importNewGroups);
            }
            
        }
    }
    
    protected abstract void importRow(Cursor cursor, ScanSession session,
            String localUrl, String canonicalUrl, long fileSize, boolean importNewGroups)
            throws IOException;
    
    protected void onCursorClosed(Cursor cursor) {}
    
    /**
     * Media types other than 1, 2 and 4 give a null uri.
     */
    protected Uri getContentUri() {
        switch (getMediaType()) {
        case 1:
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        case 2:
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        case 4:
            return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        default:
            return null;
        }
    }
    
    protected final ContentResolver getResolver() {
        return scanner.getContentResolver();
    }
    
    protected final void checkAborted() throws AbortedException {
        scanner.checkAborted();
    }
    
    protected final ScanSession getSession(String localUrl) {
        return scanner.findScanOwner(localUrl);
    }
    
    protected final String getPersistentId(String localUrl) {
        return scanner.toSandboxPath(localUrl);
    }
    
    protected final int getItemType(MediaItem item) {
        return scanner.isRecording(item);
    }
    
    protected final MediaItemGroup getGroup(String name, boolean importNewGroups,
            ScanSession session) {
        return scanner.getOrCreateGroup(name, importNewGroups, session);
    }
    
    protected final Date getFileDate(String localUrl) {
        return scanner.getFileDate(localUrl);
    }
    
    protected final int getIntColumn(Cursor cursor, int columnIndex, int defaultValue) {
        return cursor.isNull(columnIndex) ? defaultValue : cursor.getInt(columnIndex);
    }
    
    protected final long getLongColumn(Cursor cursor, int columnIndex, long defaultValue) {
        return cursor.isNull(columnIndex) ? defaultValue : cursor.getLong(columnIndex);
    }
    
    protected final double getDoubleColumn(Cursor cursor, int columnIndex, double defaultValue) {
        return cursor.isNull(columnIndex) ? defaultValue : cursor.getDouble(columnIndex);
    }

    /**
     * Null, empty and the literal "<unknown>" all give the default.
     */
    protected final String getStringColumn(Cursor cursor, int columIndex, String defaultValue) {
        if (!cursor.isNull(columIndex)) {
            String s = cursor.getString(columIndex);
            if ((s != null) && !"".equals(s) && !"<unknown>".equals(s)) {
                return s;
            }
        }
        return defaultValue;
    }
    
    /**
     * The stored value is used as milliseconds since the epoch, the unit java.util.Date takes.
     */
    protected final Date getDateColumn(Cursor cursor, int columnIndex, Date defaultValue) {
        if (!cursor.isNull(columnIndex)) {
            long ts = cursor.getLong(columnIndex);
            return new Date(ts);
        }
        return defaultValue;
    }

    protected final void logDebug(String format) {
        TagLogger.debug("RP-MediaScanner", format);
    }
    
    protected final void logError(String msg, Throwable t) {
        TagLogger.error("RP-MediaScanner", msg, t);
    }
    
    /**
     * advanceBy is the number of rows imported since the last report. An AbortedException thrown
     * here leaves scan after its finally block closes the cursor.
     */
    public interface ProgressListener2 {
        public void onProgress(MediaTypeScanner scanner, int advanceBy)
                throws AbortedException;
    }
}
