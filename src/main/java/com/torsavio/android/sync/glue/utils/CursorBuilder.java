package com.torsavio.android.sync.glue.utils;

import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;

import com.torsavio.android.sync.glue.dao.AccountToSync;
import com.torsavio.android.sync.glue.dao.mapping.MappingProcessor;
import com.torsavio.android.sync.provider.Dataclasses;

import java.util.Map;

/**
 * Static helpers that build ContactsContract selections and run queries; callers own and must
 * close every returned Cursor.
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
public final class CursorBuilder {

    private CursorBuilder() {

    }

    /**
     * Returns the raw contacts content uri with the sync adapter flag set to true.
     * 
     * @return Uri for raw contacts flagged as coming from a sync adapter
     */
    public static Uri rawContactDeleteUri() {
        // With caller_is_syncadapter=true, deletes through this Uri remove raw contacts outright
        // instead of only setting their deleted flag.
        return RawContacts.CONTENT_URI
                .buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, Boolean.TRUE.toString())
                .build();
    }

    /**
     * Create a cursor that can be used to query the groups database for a group
     * whose title equals the given group name
     * 
     * @return a cursor for the query
     */
    public static Cursor getGroupCursorForGroupName(ContentResolver mContentResolver, String groupName) {
        // An empty projection becomes just {"_id"}, so the cursor holds only group ids.
        String[] projection = Utils.addIDtoProjection(new String[] {});
        String where = ContactsContract.Groups.TITLE + "=?";
        String[] whereArgs = new String[] { groupName };
        Cursor cursor = mContentResolver.query(ContactsContract.Groups.CONTENT_URI, projection, where, whereArgs,
                null);
        return cursor;
    }

    /**
     * Creates an insert operation builder for the given values. The raw_contact_id is set to the
     * given id when there is one; otherwise, unless skipped, it refers back to the result of the
     * first operation in the batch.
     * 
     * @param uri
     *            : uri to insert into
     * @param contentValues
     *            : values of the new row
     * @param where
     *            : raw contact id to link to, or null
     * @param skipBackReference
     *            : true to leave the raw_contact_id unset when no id is given
     */
    public static Builder getContentProviderOperationForInsert(Uri uri, ContentValues contentValues, String where,
            boolean skipBackReference) {
        // Back reference 0 puts the id from the first operation's result into raw_contact_id, so
        // the raw contact insert must come first in the batch.
        Builder operation = ContentProviderOperation.newInsert(uri).withValues(contentValues);

        // When skipBackReference is true and where is null, raw_contact_id is left unset.
        if ((where != null) || (skipBackReference)) {
            if (where != null) {
                operation.withValue("raw_contact_id", where);
            }
        } else {
            operation.withValueBackReference("raw_contact_id", 0);
        }
        return operation;
    }

    /**
     *  Creates the where clause using account_name and account_type of the account for which the 
     *  sync is initiated.
     */
    public static String createSelectionWithAccountNameAndType(final String name, final String type){
        // Example: type "t", name "a'b" gives "(account_type='t' and account_name='a''b')".
        StringBuilder query = new StringBuilder();
        query.append("(account_type='").append(escapeQuotes(type)).append("' and account_name='")
                .append(escapeQuotes(name)).append("')");
        return query.toString();            
    }
    
    /**
     *  Creates the where clause using account_name of the account for which the 
     *  sync is initiated.
     */
    public static String createSelectionWithOnlyAccountName(final String name){
        StringBuilder query = new StringBuilder();
        query.append("account_name='").append(escapeQuotes(name)).append("'");
        return query.toString();
    }
    public static String createSelectionWithOnlyAccountType(final String type){
        StringBuilder query = new StringBuilder();
        query.append("account_type='").append(escapeQuotes(type)).append("'");
        return query.toString();            
    }

    /**
     * Doubles single quotes so the value can be used inside a quoted SQL literal.
     */
    private static String escapeQuotes(final String value) {
        // Null passes through and is appended as the text "null", so callers route null values to
        // the "is null" selections.
        return value == null ? null : value.replace("'", "''");
    }

    public static Cursor getDataCursor(String nativeContactId,MappingProcessor process,ContentResolver resolver) { 
        Cursor dataCursor = resolver.query(Data.CONTENT_URI, process.getDataProjection(),
                Data.RAW_CONTACT_ID+"=?", new String []{nativeContactId}, Data.RAW_CONTACT_ID);
        return  dataCursor;
    }

    /**
     *  Construct the StringBuilder object having query for all the accounts passed into account map.
     * @param accountMap map containing the accounts for which query should be constructed. 
     *        key=account name, value= account type.
     *        
     * @return StringBuilder query.
     */
    public static StringBuilder getQueryWithAllSupportedAccounts(final Map<String,String> accountMap){
        // A null or empty map returns an empty builder, which callers test with length() > 0.
        final StringBuilder selectionQuery = new StringBuilder(128);
        
        if(accountMap != null){
            final boolean emptyMap = accountMap.isEmpty();
            
            if(!emptyMap){
                selectionQuery.append('(');
                boolean first = true;
                // Entries are joined with " or " in the map's iteration order. Example: {a=x,
                // b=null} gives "((account_type='x' and account_name='a') or account_name='b')".
                for (final Map.Entry<String,String> entry : accountMap.entrySet()) {
                    final String accName = entry.getKey();
                    final String accType = entry.getValue();
                    if(!first){
                        selectionQuery.append(" or ");
                    }
                    final String selection = appendAccountToSelection(accName, accType);
                    selectionQuery.append(selection);
                        
                    first = false;
                }
                selectionQuery.append(')');
            }
                          
        }
        return selectionQuery;
    }
    
    public static String appendAccountToSelection(final String name, final String type){
        String selection = null;
        // A null name or type leaves that column out of the test; when both are null, only rows
        // with no account match.
        if(name == null){
            if(type == null){
                selection = "(account_type is null and account_name is null)";
            } 
            else{
                selection = createSelectionWithOnlyAccountType(type);
            }                            
        } 
        else{
            if(type == null){
                selection = createSelectionWithOnlyAccountName(name);
            } 
            else{
                selection = createSelectionWithAccountNameAndType(name, type);
            }
        }
        return selection;
    }
 
    public static Cursor createContactsCursor(ContentResolver resolver) {
        Cursor contactsCursor = null;
        String[] contactsProjection = new String[] { Contacts._ID };        
        // Rows come back in ascending contact id order.
        contactsCursor = resolver.query(Contacts.CONTENT_URI,
                contactsProjection, Contacts._ID+" is not null", null,
                Contacts._ID);/*Sort by Contacts id*/
        return contactsCursor;
    }

    public static Cursor createTempDataCursorForGroupAssociation(ContentResolver resolver) {
        Cursor cursor;
        String query = getSelection();
        String[] tempDataColumnProjection = new String[] { Data._ID, Data.DATA1};
        cursor = resolver
                .query(RawContactsEntity.CONTENT_URI, tempDataColumnProjection, query, new String[] {"com.google",GroupMembership.CONTENT_ITEM_TYPE}, Data._ID+" ASC");
        return cursor;
    }
    private static String getSelection() {
        StringBuilder selection = new StringBuilder();
        selection.append(RawContacts.ACCOUNT_TYPE).append(" =? and ").append("mimetype")
        .append(" =? and ").append(RawContacts.DELETED).append("=0");
        return selection.toString();
    }
    
    public static String getContactsWhereStatement(Map<String, String> accountsMap) {
        final StringBuilder query = CursorBuilder.getQueryWithAllSupportedAccounts(accountsMap);
        // The account part ends in ")", so "and" needs no leading space. Example:
        // "(account_name='a')and contact_id is not null"; an empty map gives only "contact_id is
        // not null".
        final boolean accountQueryExists = query.length() > 0;
        if (accountQueryExists) {
            query.append("and ");
        }
        query.append(RawContacts.CONTACT_ID).append(" is not null");
        return query.toString();
    }
    
    public static Cursor getActiveContactPageCursor(final String[] whereClause, final ContentResolver resolver) {
        // whereClause must hold exactly two values, the lowest and highest contact id of the page,
        // both inclusive; for example {"1","100"}.
        Cursor c = resolver.query(Contacts.CONTENT_URI, 
                new String[] { BaseColumns._ID }, 
                getSelectionForContactsPage(), 
                whereClause, 
                BaseColumns._ID);
        return c;

    }

    private static String getSelectionForContactsPage() {
        return new StringBuilder().append(BaseColumns._ID).append(">=? and ").append(BaseColumns._ID).append(
                "<=? ").toString();
    }
    
    public static Cursor getActiveRawContactCursor(String[] whereClause,String[] projection, ContentResolver resolver, String whereStatement) {
            // Sorting by contact id, then raw contact id, keeps all rows of one contact together.
            return resolver.query(RawContacts.CONTENT_URI, 
                projection,
                whereStatement,
                whereClause, 
                RawContacts.CONTACT_ID + " ASC, "+BaseColumns._ID+ " ASC");
    }
    
    public static Cursor getActiveDataCursor(String[] whereClause,String[] projection, ContentResolver resolver, String whereStatement) {
        return resolver.query(Data.CONTENT_URI, 
                projection, 
                whereStatement, 
                whereClause, 
                Data.CONTACT_ID+" ASC, "+Data.RAW_CONTACT_ID+" ASC" );

    }

    public static String getSelectionForRange(String whereStatement) {
        StringBuilder builder = new StringBuilder(whereStatement);
        // Adds two placeholders, so whereClause must end with the low and high contact id.
        // Example: "deleted=0" becomes "deleted=0 and contact_id>=? and contact_id<=? ".
        builder.append(" and ").append(Data.CONTACT_ID).append(">=?")
                .append(" and ").append(Data.CONTACT_ID).append("<=?")
                .append(' ');
        return builder.toString();
    }


	
	public static Cursor getContactIdsOfCloudContacts(ContentResolver resolver, String cloudAccountType) {
		 
		return resolver.query(
				RawContacts.CONTENT_URI, new String[]{RawContacts.CONTACT_ID}, RawContacts.ACCOUNT_TYPE+"=?", new String[]{cloudAccountType}, null);
	}

    public static Cursor getRawContactIdsWithCloud(ContentResolver resolver, String contactId) {
        return resolver.query(RawContacts.CONTENT_URI,new String[]{RawContacts._ID},
                RawContacts.CONTACT_ID+"=?",new String[]{contactId},null);
    }

    public static Cursor getPendingCountCursor(Context context) {
        return context.getContentResolver().query(Dataclasses.DataclassStatistics.CONTENT_URI,
                new String[] { "pending_items_count" }, null, null, null);
    }
    public static String getNativeContactsDeleteQuery(AccountToSync [] accountsToSync){
        final StringBuilder query = new StringBuilder(64);
        
        if(accountsToSync != null && accountsToSync.length > 0){
            // Example: two accounts give "((...) or (...)) and deleted=1". Every element must be
            // non-null, since its name and type are read.
            query.append('(');
            final int len = accountsToSync.length;        
            for(int i = 0;i < len;++i){
                if(i>0){
                    query.append(" or ");
                }
                final AccountToSync accountToSync = accountsToSync[i];
                final String selection = appendAccountToSelection(accountToSync.getName(), accountToSync.getType());
                query.append(selection);
            }
            query.append(')');
        }

        if(query.length() == 0){
            // No write account: null, so that no account's deleted rows are purged.
            return null;
        }
        query.append(" and ").append(RawContacts.DELETED).append("=1");
        
        return query.toString();
    }
}
