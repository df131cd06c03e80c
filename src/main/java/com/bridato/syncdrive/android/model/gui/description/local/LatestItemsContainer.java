/*
 * Holds cursors and URIs that pair up by index, and picks the cursor whose next row has the most
 * recent DATE_ADDED value. getLatestCursor stores its pick in latestIndex, which getLatestUri then
 * reads, so the two are called in that order. getTotalCount sums the rows of the non-null cursors.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.bridato.syncdrive.android.model.util.ObjectArray;
import com.minonia.android.util.Log;

public class LatestItemsContainer {
    private final Log log;
    private final Cursor[] cursors;
    private final Uri[] uris;
    private int latestIndex;

    public LatestItemsContainer(Log log, Cursor[] cursors, Uri[] uris){
        this.log = log;
        this.cursors = cursors;
        this.uris = uris;
    }

    public final int getTotalCount(){
        int totalCount = 0;
        for (Cursor c : cursors){
            if (c != null) {
                totalCount += c.getCount();
            }
        }
        return totalCount;
    }

    /**
     * Peeks at the next row of each non-null cursor, reads DATE_ADDED and steps back, so cursor
     * positions are left unchanged. The largest strictly positive value wins and the first cursor
     * wins a tie, e.g. {100, 250, 250} gives index 1. If every value is 0, because a cursor is
     * exhausted, null or lacks the column, the index stays -1 and the method returns null. A
     * single cursor is returned without peeking.
     */
    public final Cursor getLatestCursor(){
        Cursor ret = null;
        //reset to unknown state
        latestIndex = -1;

        if (0 == cursors.length){
            ret = null;
        } else if (1 == cursors.length){
            latestIndex = 0;
            ret = cursors[latestIndex];
        } else {
            long[] dateAdded = new long[cursors.length];
            final String TAG = "LatestItemsContainer";
            int index = 0;
            for (Cursor c: cursors){
                if (c != null && c.moveToNext()) {
                    int columnIndex = c.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED);
                    if (columnIndex >= 0) {
                        dateAdded[index] = c.getLong(columnIndex);
                    } else {
                        log.verboseFormat(TAG, "can't find DATE_ADDED column");
                    }
                    c.moveToPrevious();
                }
                index++;
            }
            long max = 0;
            index = 0;
            latestIndex = -1;
            for (long i : dateAdded) {
                if (i > max) {
                    latestIndex = index;
                    max = i;
                }
                index++;
            }
            if (latestIndex >= 0){
                log.verboseFormat(TAG, "latestIndex: %d", latestIndex);
                ret = cursors[latestIndex];
            } else {
                log.error(TAG, "can't find latest cursor, dateAdded: %s",
                        new ObjectArray<>(dateAdded));
            }
        }
        return ret;
    }

    /**
     * A -1 index is logged and gives null. Before the first getLatestCursor call the field holds
     * its default of 0, so this returns uris[0].
     */
    public final Uri getLatestUri(){
        Uri ret = null;
        if (latestIndex >= 0){
            ret = uris[latestIndex];
        } else {
            log.error("LatestItemsContainer", "mLatestIndex: %d is not valid", latestIndex);
        }
        return ret;
    }

    public final Cursor[] getCursors(){
        return this.cursors;
    }
}
