/*
 * Counts the raw contacts that are not deleted and belong to the supported account types, leaving
 * out the Cloud account on phones. The constructor takes the context, mapping processor and
 * supported accounts service from the bundle context, and the count method builds its selection
 * from those accounts on every call.
 */
package com.torsavio.android.sync.glue.dao.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.torsavio.android.GlobalPrefs;
import com.torsavio.android.sync.glue.dao.DAOUtil;
import com.torsavio.android.sync.glue.dao.accounts.SupportedAccountsService;
import com.torsavio.android.sync.glue.dao.mapping.MappingProcessor;
import com.torsavio.android.sync.glue.utils.CursorBuilder;
import com.torsavio.dsp.framework.BundleContext;

import java.util.HashMap;
import java.util.Map;

public class ContactsToSync {
    private SupportedAccountsService accountsManager;

    private ContentResolver contentResolver;

    Context context;

    /**
     * Services are looked up in the bundle context by class name, and the mapping processor is
     * initialized once, here.
     */
    public ContactsToSync(BundleContext context) {
        this.context = (Context) context.d(Context.class.getName());
        contentResolver = this.context.getContentResolver();
        MappingProcessor mapProcessor = (MappingProcessor) context.d(MappingProcessor.class.getName());
        DAOUtil.initializeMappingProcess(mapProcessor);
        accountsManager = (SupportedAccountsService) context.d(SupportedAccountsService.class.getName());

    }

    public int getContactNotBackedUpCount() {
        Map<String, String> supportedTypes = new HashMap<String, String>();
        // A copy is filtered, so the map held by the accounts service does not change.
        supportedTypes.putAll(accountsManager.getSupportedAccounts());
        boolean isTablet = GlobalPrefs.isTablet(context);
        // On tablets Cloud raw contacts are counted as well.
        if (!isTablet) {
            supportedTypes.remove("Cloud");
        }

        StringBuilder query = CursorBuilder.getQueryWithAllSupportedAccounts(supportedTypes);

        // One row per raw contact, so a contact with two raw contacts in supported accounts counts
        // twice.
        Cursor cursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] { ContactsContract.RawContacts.CONTACT_ID }, getSelection(query), null, null);
        int i = 0;
        try {
            // The count stays 0 when the query returns null or reading the count fails.
            if (cursor != null && cursor.getCount() > 0) {
                i = cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return i;
    }

    private String getSelection(StringBuilder supportedAccounts) {
        // Appends a filter on the deleted column to the account clause, so raw contacts marked as
        // deleted are not counted.
        return supportedAccounts + " and deleted =0";
    }

}
