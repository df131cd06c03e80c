/*
 * Checks that NabContactsUtilImpl counts only the raw contacts whose account type the
 * DBMappingXmlParser mapping reads. Robolectric registers a provider under the contacts authority,
 * so rows inserted through the app's resolver are the ones the count sees.
 */
package com.bridato.syncdrive.android.model.nab.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.ContactsContract;

import com.minonia.mockable.android.text.TextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import torsavio.ContactsProviderStandIn;

/**
 * The number of device contacts the contacts backup covers: those of the accounts the contacts
 * engine's db mapping reads (the device's own "Phone" account), over the device's contacts provider.
 */
@RunWith(RobolectricTestRunner.class)
public class NabContactsUtilTest {

    /**
     * Inserts one raw contact row. Every row gets the same account name, so rows differ only by
     * account type.
     */
    private static void rawContact(ContentResolver resolver, String accountType) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType);
        values.put(ContactsContract.RawContacts.ACCOUNT_NAME, "someone");
        resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values);
    }

    @Test
    public void countsTheContactsOfTheMappedAccountsOnly() {
        // Registered before the util is built and before any insert, so the first count and the
        // inserts below reach the same provider.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        NabContactsUtil contacts = new NabContactsUtilImpl(app, new DBMappingXmlParser(app), new TextUtils());
        // An empty provider gives zero, the baseline for the count below.
        assertEquals(0, contacts.getContactCount());

        ContentResolver resolver = app.getContentResolver();
        rawContact(resolver, "com.android.localphone");
        rawContact(resolver, "com.android.localphone");
        rawContact(resolver, "com.example.mail"); // another account: not backed up
        // Three rows were inserted and two are counted: the one whose account type the mapping
        // does not read is left out.
        assertEquals(2, contacts.getContactCount());
    }
}
