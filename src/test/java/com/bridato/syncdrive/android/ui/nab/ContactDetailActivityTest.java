package com.bridato.syncdrive.android.ui.nab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.bridato.syncdrive.android.ui.nab.adapters.CloudContactsAdapterContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import torsavio.ContactsProviderStandIn;

/**
 * A contact's details from the device's contacts: its numbers, addresses and e-mails under the
 * labels of their types (a custom label where the type has none; an e-mail labelled "personal"
 * shows as Home), sorted by label; the address put together from its parts.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailActivityTest {

    private Application app;

    /**
     * Inserts one data row for the raw contact. Columns come as name/value pairs, and every value
     * is stored as its string, so Phone.TYPE_WORK goes in as its digits. A trailing name with no
     * value is skipped by the i + 1 bound.
     */
    private void data(long rawContactId, String mimetype, Object... columns) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE, mimetype);
        for (int i = 0; i + 1 < columns.length; i += 2) {
            values.put((String) columns[i], String.valueOf(columns[i + 1]));
        }
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    @Test
    public void theDetailsShowUnderTheirLabels() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.GET_ACCOUNTS);
        ContentValues rawValues = new ContentValues();
        rawValues.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "local");
        Uri raw = app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, rawValues);
        // The raw contact's id, parsed from the returned URI, is used for every data row and as
        // both ids of the Contact below.
        long id = ContentUris.parseId(raw);
        data(id, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+15550100", Phone.TYPE, Phone.TYPE_WORK);
        data(id, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+15550199", Phone.TYPE, Phone.TYPE_MOBILE);
        data(id, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+15550142", Phone.TYPE, Phone.TYPE_CUSTOM,
                Phone.LABEL, "Boat");
        data(id, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "ann@example.com", Email.TYPE, Email.TYPE_CUSTOM,
                Email.LABEL, "personal");
        data(id, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET, "1 Main St",
                StructuredPostal.CITY, "Springfield", StructuredPostal.POSTCODE, "12345",
                StructuredPostal.TYPE, StructuredPostal.TYPE_HOME);

        CloudContactsAdapterContract.Contact contact = new CloudContactsAdapterContract.Contact();
        contact.setId(id);
        contact.setContactId(id);
        contact.setDisplayName("Ann");
        ContactDetailActivity activity = Robolectric.buildActivity(ContactDetailActivity.class,
                new Intent(app, ContactDetailActivity.class).putExtra("contact", contact)).setup().get();
        // Idles the main looper so work posted during setup finishes before the lists are read.
        shadowOf(Looper.getMainLooper()).idle();

        // Sorted by label (Boat, Mobile, Work), not in the insertion order Work, Mobile, Boat.
        assertEquals(Arrays.asList("Boat:+15550142", "Mobile:+15550199", "Work:+15550100"), activity.phoneList);
        assertEquals(Arrays.asList("Home:ann@example.com"), activity.emailList);
        // Street, city and postcode are joined with ", ", and the home type gives the Home label.
        assertEquals(Arrays.asList("Home:1 Main St, Springfield, 12345"), activity.addressList);
    }
}
