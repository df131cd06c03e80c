/*
 * Enumerates the contact groups of the accounts chosen for reading and turns each group into an
 * aggregated sync item holding one group record. The constructor builds two SQL selections from
 * those accounts. One matches their groups; the other matches only deleted-flagged rows in
 * accounts set to clear deleted contacts. init closes any previous cursor, can purge those flagged
 * rows first, then queries groups in _ID order. getNextDatabaseItem reads one row per call, and
 * the private helpers read columns of that same current row.
 */
package com.torsavio.android.sync.glue.dao.groups;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;

import com.torsavio.android.LangUtils.LangUtils;
import com.torsavio.android.sync.glue.dao.AccountToSync;
import com.torsavio.android.sync.glue.dao.mapping.MappingProcessor;
import com.torsavio.android.sync.glue.database.AndroidAggregatedDBItem;
import com.torsavio.android.sync.glue.utils.AccountConstants;
import com.torsavio.android.sync.glue.utils.Utils;
import com.torsavio.android.wsg.Params;
import com.torsavio.syncml.sdk.database.AggregatedDBItem;
import com.torsavio.syncml.sdk.database.DBItem;
import com.torsavio.syncml.sdk.database.DataBaseField;
import com.torsavio.syncml.sdk.database.DataBaseFieldImpl;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseItemImpl;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class ContactGroupsCursor implements AccountConstants, Params {

    /**
     * Columns are _ID, VERSION, TITLE and ACCOUNT_NAME at indexes 0 to 3, as set by
     * createGroupCursor.
     */
    private Cursor fGroupCursor;
    private int fGroupCount;

    /**
     * Selection of the groups to read; with no accounts it is only the _id check.
     */
    private String fGroupsWhereStatement;
    private ContentResolver fContentResolver;

    //groups account based 
    private String fGroupWhereStatementPlusDeleted;

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public ContactGroupsCursor(MappingProcessor processor, ContentResolver contentResolver) {

        fContentResolver = contentResolver;

        StringBuilder sb = new StringBuilder(128);
        StringBuilder account_plus_deleted = new StringBuilder(64);

        AccountToSync[] accounts = processor.getReadAccounts();

        boolean isOneAccountHasClearOnSync = false;
        
        // Each account becomes one clause, joined with or. For example, account a of type t
        // flagged to clear and account b with no type give ((account_type='t' and
        // account_name='a') or account_name='b') and _id is not null, and ((account_type='t' and
        // account_name='a')) and deleted=1.
        if (accounts != null && accounts.length > 0) {
            sb.append('(');
            account_plus_deleted.append('(');
            for (int index = 0; index < accounts.length; ++index) {

                if (index > 0) {
                    sb.append(" or ");
                }
                appendAccountToSelection(accounts[index], sb);

                if (accounts[index].isClearDeletedContacts() != false) {
                    
                    // The flag is set only after the first flagged account, so or goes between
                    // clauses and never before the first one.
                    if(isOneAccountHasClearOnSync) {
                        account_plus_deleted.append(" or ");
                    }
                    
                    isOneAccountHasClearOnSync = true;
                    appendAccountToSelection(accounts[index], account_plus_deleted);
                }
            }
            sb.append(')');
            account_plus_deleted.append(')');

        }

        // Without a flagged account the deletion selection stays null, and init never deletes.
        if (isOneAccountHasClearOnSync) {
            account_plus_deleted.append(" and "+ Groups.DELETED +"=1");
            fGroupWhereStatementPlusDeleted = account_plus_deleted.toString();
        }

        if (sb.length() > 0) {
            sb.append(" and ");
        }
        sb.append("_id is not null");
        fGroupsWhereStatement = sb.toString();

    }

    /**
     * Lazily opens the cursor with deletion skipped, so asking for the count never removes rows.
     */
    public int getTotalItems() {
        if (isInitialized() == false) {
            init(true);
        }
        return fGroupCount;
    }

    public boolean isInitialized() {
        return fGroupCursor != null;
    }

    public void init(boolean skipDeletedRows) {
        // Closes any open cursor first, so repeated init calls reuse nothing stale.
        invalidate();

        if (!skipDeletedRows && fGroupWhereStatementPlusDeleted != null) {
            // delete deleted ROWS on account -groups
            deleteRowsWithDeletedFlag();
        }

        fGroupCursor = createGroupCursor();

        fGroupCount = fGroupCursor.getCount();
    }

    private Cursor createGroupCursor() {

        String[] projection = new String[] { Groups._ID, Groups.VERSION, Groups.TITLE, Groups.ACCOUNT_NAME };

        return fContentResolver.query(Groups.CONTENT_URI, projection, fGroupsWhereStatement, null, Groups._ID);
    }

    public void invalidate() {
        if (fGroupCursor != null) {
            fGroupCursor.close();
            fGroupCursor = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private void deleteRowsWithDeletedFlag() {
        Uri uri = Groups.CONTENT_URI;
        // Marking the call as coming from a sync adapter lets the provider remove the flagged
        // group rows outright instead of only flagging them as deleted.
        uri = uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, Boolean.TRUE.toString()).build();
        fContentResolver.delete(uri, fGroupWhereStatementPlusDeleted, null);
    }

    public AggregatedDBItem getNextDatabaseItem() throws DatabaseException {

        AggregatedDBItem item = null;

        // Returns null once the cursor is exhausted or when no cursor is open.
        if (fGroupCursor != null && fGroupCursor.moveToNext()) {
            item = new AndroidAggregatedDBItem();
            item.setContentType("text/x-f1-mobilecontactgroup");

            String groupId =  String.valueOf(fGroupCursor.getInt(0));
            // The LUID carries a g prefix while the id stays the bare number, e.g. group 12 gives
            // LUID g12 and id 12.
            item.setLUID("g" + groupId);
            
            item.setId(groupId);
            item.addToDataBaseItemList(getDataBaseItem(groupId));
        }

        return item;
    }

    private DBItem getDataBaseItem(String id) {

        DBItem dbItem = null;

        dbItem = new DatabaseItemImpl();
        // Reads from the row that getNextDatabaseItem just moved to, so this must run before the
        // cursor moves again.
        int version = fGroupCursor.getInt(1);
        String accountName = fGroupCursor.getString(3);

        dbItem.setId(id);
        dbItem.setVersion(version);
        dbItem.setSourceAccountName(accountName);

        dbItem.setFields(getDataBaseFields());

        return dbItem;
    }

    private List<DataBaseField> getDataBaseFields() {

        List<DataBaseField> dbFields = new ArrayList<DataBaseField>();

        //get title
        String title = fGroupCursor.getString(2);
        // An empty title is stored as null, the same as a missing one.
        if (LangUtils.isNullOrEmpty(title)) {
        	title = null;
        } 

        DataBaseFieldImpl dbField = new DataBaseFieldImpl(503, title);
        dbFields.add(dbField);

        // append default name
        Utils.appendDefaultNameIfNeeded(dbFields);

        return dbFields;
    }

    /**
     * Builds one clause per account from whichever of name and type are set; with neither set, it
     * matches rows whose account type and name are both null.
     */
    private void appendAccountToSelection(final AccountToSync account, StringBuilder selection) {

        if (account.getName() != null) {
            if (account.getType() != null) {
                selection.append("(account_type='").append(escapeQuotes(account.getType())).append("' and account_name='").append(escapeQuotes(account.getName()))
                        .append("')");
            } else {
                selection.append("account_name='").append(escapeQuotes(account.getName())).append('\'');
            }
        } else {
            if (account.getType() != null) {
                selection.append("account_type='").append(escapeQuotes(account.getType())).append('\'');
            } else {
                selection.append("(account_type is null and account_name is null)");
            }
        }

    }

    /**
     * Doubles single quotes so values can sit inside SQL string literals, e.g. a'b becomes a''b.
     */
    private static String escapeQuotes(String value) {
        return value.replace("'", "''");
    }

    // --- getters and setters
    public String getAccountsWhereStatement() {
        // Returns the group selection built by the constructor, including the _id check.
        return fGroupsWhereStatement;
    }
}
