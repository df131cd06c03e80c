/*
 * Reads the photo bytes of one raw contact from the contacts data table, or returns null when
 * there is no photo row, the blob is null or the query fails.
 */
package com.torsavio.android.sync.glue.dao.contacts;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;

final class ContactPhotoHandler {

    private ContactPhotoHandler() {
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static byte[] getRawContactPhoto(String rawContactID, ContentResolver resolver) {
        byte[] result = null;

        // Selects only photo mime type rows of the given raw contact; the raw contact id is passed
        // as a bound argument.
        final Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                new String[] {
                    ContactsContract.CommonDataKinds.Photo.PHOTO
                },
                ContactsContract.Data.RAW_CONTACT_ID + "=?" + " AND "
                        + ContactsContract.Data.MIMETYPE + "='"
                        + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'",
                new String[] {
                    String.valueOf(rawContactID)
                }, null);

        if (cursor != null) {
            try {
                // Only the first matching row is read.
                if (cursor.moveToFirst()) {
                    byte[] data = cursor.getBlob(0);
                    if (data != null) {
                        result = data;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The cursor is closed in every case, including after an exception.
                cursor.close();
            }
        }
        return result;
    }

}
