/*
 * Static factories for contacts-provider operations of the kind BOBuilder.executeBatch applies:
 * insert, update and delete of group rows, and insert and update of raw contact rows. Each
 * operation takes ContentValues, a row id or both, and update and delete select a single row by
 * "_id".
 */
package com.torsavio.android.sync.glue.dao;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;

public final class OpsBuilder {
    private OpsBuilder() {
    }

    public static ContentProviderOperation buildAddOpForGroups(ContentValues groupContentValues) {
        ContentProviderOperation.Builder operationBuilder = ContentProviderOperation.newInsert(ContactsContract.Groups.CONTENT_URI);
        operationBuilder.withValues(groupContentValues);
        return operationBuilder.build();
    }

    public static ContentProviderOperation buildUpdateOpForGroups(ContentValues groupContentValues, String id) {
        // The update URI is the contacts authority plus "groups", and it targets one row by _id.
        return ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "groups")).withSelection("_id=?", new String[]{id}).withValues(groupContentValues).build();
    }

    public static ContentProviderOperation buildDeleteOpForGroups(String id) {
        // With caller_is_syncadapter set to true, the contacts provider removes the group row
        // instead of only marking it deleted.
        ContentProviderOperation.Builder operationBuilder = ContentProviderOperation.newDelete(ContactsContract.Groups.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", Boolean.TRUE.toString()).build());
        operationBuilder.withSelection("_id = ? ", new String[]{id});
        return operationBuilder.build();
    }

    public static ContentProviderOperation buildAddOpForContacts(ContentValues contactsContentValues) {
        ContentProviderOperation.Builder operationBuilder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
        operationBuilder.withValues(contactsContentValues);
        return operationBuilder.build();
    }

    public static ContentProviderOperation buildUpdateOpForContacts(ContentValues contactsContentValues, String id, String path) {
        // The caller's path is appended to the contacts authority, so the same method updates a
        // row by _id in whichever table the path names.
        return ContentProviderOperation.newUpdate(Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, path)).withSelection("_id=?", new String[]{id}).withValues(contactsContentValues).build();
    }
}
