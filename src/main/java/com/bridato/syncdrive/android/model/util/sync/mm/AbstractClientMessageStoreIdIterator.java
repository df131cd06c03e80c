/*
 * Walks a cursor of message rows and gives out each row's id as a full URI string, the base URI
 * plus "/" plus its _id. Call moveToNext before each id. Close is idempotent.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.NoSuchElementException;

class AbstractClientMessageStoreIdIterator implements ClientMessageStore.MessageIdIterator {

    private Cursor cursor;
    private Uri uri;
    private int idCol;
    private boolean prevSuccess;
    private String currId;

    AbstractClientMessageStoreIdIterator(Cursor cursor, Uri uri) {
        this.cursor = cursor;
        this.uri = uri;
        // The column index is looked up once, not for every row.
        this.idCol = cursor.getColumnIndex(BaseColumns._ID);
        this.prevSuccess = false;
    }

    public boolean moveToNext() {
        // Records whether the move succeeded, so id can reject calls after the end.
        if (prevSuccess = cursor.moveToNext()) {
            currId = cursor.getString(idCol);
        }
        return prevSuccess;
    }

    public String id() {
        if (!prevSuccess) {
            // Thrown before the first successful move and once the cursor is exhausted.
            throw new NoSuchElementException();
        }
        return uri.toString() + "/" + currId;
    }

    public void close() {
        if (null != cursor) {
            cursor.close();
            // Clearing the field makes a second close do nothing.
            cursor = null;
        }
    }

}
