/*
 * Counts raw contacts in the device contacts provider whose account type is one of the read
 * accounts listed in the parsed DB mapping. getContactCount asks the parser for the mapping and
 * has buildSelection turn it into an OR-joined where clause with one bound argument per account
 * type. It then queries only the row id column and returns the cursor's row count.
 */
package com.bridato.syncdrive.android.model.nab.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;

import com.minonia.mockable.android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NabContactsUtilImpl implements NabContactsUtil {

    private static final String selectionStr = "account_type=?";
    /**
     * Only the row id is projected because the rows are counted, not read.
     */
    private static final String[] projection = {ContactsContract.RawContacts._ID};

    private final Context context;
    private final DBMappingXmlParser dbMappingXmlParser;
    private final TextUtils textUtils;

    @Inject
    public NabContactsUtilImpl(Context context, DBMappingXmlParser dbMappingXmlParser, TextUtils textUtils) {
        this.context = context;
        this.dbMappingXmlParser = dbMappingXmlParser;
        this.textUtils = textUtils;
    }

    @Override
    public int getContactCount() {
        ArrayList<String> selectionArgs = new ArrayList<>();

        String selectionString = buildSelection(selectionArgs,
                dbMappingXmlParser.parseDBMapping());

        Cursor noOfContacts = context.getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI,
                projection,
                selectionString,
                selectionArgs.toArray(new String[selectionArgs.size()]),
                null);
        // A result of -1 means the query gave no cursor, which keeps that case apart from a real
        // count of 0.
        int contactCount = -1;
        if (noOfContacts != null) {
            contactCount = noOfContacts.getCount();
        }
        if (noOfContacts != null) {
            noOfContacts.close();
        }
        return contactCount;
    }

    /**
     * Fills selectionArgs in the same order as the placeholders it appends. For read accounts of
     * types A and B, it returns "account_type=? OR account_type=?" with args [A, B]. An account
     * that is not a ReadAccount, or that has an empty type, adds neither text nor argument, so
     * when none qualify both the string and the args stay empty.
     */
    @NonNull
    private String buildSelection(ArrayList<String> selectionArgs, Map<String, Object> available) {
        StringBuilder selectionString = new StringBuilder();
        boolean firstAccount;
        for (Map.Entry<String, Object> entry : available.entrySet()) {
            String key = entry.getKey();
            if (key.equals("accounts")) {
                List<DBMappingXmlParser.Account> accounts = (List<DBMappingXmlParser.Account>) entry.getValue();
                firstAccount = true;
                for (DBMappingXmlParser.Account account : accounts) {
                    if (account instanceof DBMappingXmlParser.ReadAccount) {
                        String androidResourceName = account.type;

                        if (!TextUtils.isEmpty(androidResourceName)) {
                            selectionArgs.add(androidResourceName);

                            if (!firstAccount) {
                                selectionString.append(" OR ");
                            }

                            selectionString.append(selectionStr);
                            firstAccount = false;
                        }
                    }
                }
            }
        }
        return selectionString.toString();
    }
}
