/*
 * Loads the list of data classes in the background. When contact account permissions are held, it
 * sets the count of each "contacts.sync" entry to the number of non-deleted raw contacts whose
 * account type belongs to a readable account in the DB mapping. The result is cached in mData,
 * delivered again on start, and reloaded when content changed or nothing is cached yet. An
 * instance is normally built through its Dagger inject adapter.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.nab.utils.DBMappingXmlParser;
import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.ui.nab.model.DataClass;
import com.bridato.syncdrive.android.ui.nab.model.DataClassUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class DataClassesLoader extends AsyncTaskLoader<DataClass[]> {
    private final DBMappingXmlParser dbMappingXmlParser;
    private final DataClassUtils dataClassUtils;
    private static final String[] projection;
    /**
     * Repeated once per readable account and joined with OR. Since AND binds tighter than OR, each
     * account type stays its own term.
     */
    private static final String selectionStr = "account_type=? AND deleted=0";
    PermissionManager mPermissionManager;
    private final Context context;
    private DataClass[] mData;
    private ContentObserver mObserver;

    static {
        // Only _id is fetched because only the row count is used.
        projection = new String[]{"_id"};
    }

    @Override
    public DataClass[] loadInBackground() {
        DataClass[] dataArray = this.dataClassUtils.getDataClasses();
        // Without the permission, every entry keeps the count that getDataClasses gave it.
        if (mPermissionManager.hasPermissions(context, PermissionConstant.contactsAccountPermissionsCopy)) {
            for (DataClass dc : dataArray) {
                if (dc.type.equals("contacts.sync")) {
                    StringBuilder sb = new StringBuilder();
                    ArrayList<String> selectionArgs = new ArrayList<String>();
                    // Reset first, so the count stays 0 when the mapping is null, no account
                    // qualifies, or the query returns null.
                    dc.count = 0;
                    int i = 0;
                    Map<String, Object> map = dbMappingXmlParser.parseDBMapping();
                    if (map != null) {
                        for (Map.Entry<String, Object> entry : map
                                .entrySet()) {
                            if (entry.getKey().equals("accounts")) {
                                for (DBMappingXmlParser.Account account : (List<DBMappingXmlParser.Account>) entry
                                        .getValue()) {
                                    // Example: read accounts of types a and b give "account_type=?
                                    // AND deleted=0 OR account_type=? AND deleted=0" with the
                                    // arguments [a, b].
                                    if (account instanceof DBMappingXmlParser.ReadAccount
                                            && !TextUtils.isEmpty(account.type)) {
                                        selectionArgs.add(account.type);
                                        if (i > 0) {
                                            sb.append(" OR ");
                                        }
                                        sb.append(selectionStr);
                                        i++;
                                    }
                                }
                            }
                        }
                        // With no qualifying account there is no selection to run, so the query is
                        // skipped.
                        Cursor c = i == 0 ? null : this.context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, DataClassesLoader.projection, sb.toString(),
                                selectionArgs.toArray(new String[selectionArgs.size()]), null);
                        if (c != null) {
                            dc.count = c.getCount();
                            c.close();
                        }
                    }
                }
            }
        }
        return dataArray;
    }

    @Inject
    public DataClassesLoader(Context context, DBMappingXmlParser dbMappingXmlParser, DataClassUtils dataClassUtils,
                            PermissionManager permissionManager) {
        super(context);
        this.context = context;
        this.dbMappingXmlParser = dbMappingXmlParser;
        this.dataClassUtils = dataClassUtils;
        this.mPermissionManager = permissionManager;
    }

    @Override
    public void deliverResult(DataClass[] dataArray) {
        // A result that arrives after a reset is dropped, not cached.
        if (this.isReset()) {
            // A result came in after the loader was reset
            return;
        }
        this.mData = dataArray;

        // The result is cached even while stopped, so onStartLoading can deliver it later.
        if (this.isStarted()) {
            super.deliverResult(dataArray);
        }
    }

    @Override
    protected void onStartLoading() {
        if (this.mData != null) {
            this.deliverResult(mData);
        }

        // Loads when a content change was flagged or when there is no cached result yet.
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        this.cancelLoad();
    }

    @Override
    protected void onReset() {
        // Cancels any load in progress and drops the cached data, so the next start queries again.
        onStopLoading();

        if (mData != null) {
            mData = null;
        }
        if (mObserver != null) {
            mObserver = null;
        }
    }

    @Override
    public void onCanceled(DataClass[] dataClasses) {
        super.onCanceled(dataClasses);
    }
}
