/*
 * Reads contact details from the Android contacts provider into an FFUserInfo. getContactInfo runs
 * four separate queries for one contact ID (postal address, phone, email and structured name),
 * while getProfileInfo reads the device owner's profile in a single query and sorts its rows by
 * MIME type. Every field starts as an empty string and keeps it when a query returns null or no
 * matching row, and each cursor is closed after use.
 */
package com.elsadex.libs.spa.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.elsadex.libs.spa.models.FFUserInfo;

/**
 * The type Spa adress helper.
 */
public class SPAAdressHelper {

    /**
     * Column order matters because getProfileInfo reads these columns by position: 0 display name,
     * 2 family name, 3 given name, 4 phone number, 6 to 9 street, city, region and postcode, and
     * 10 the MIME type.
     */
    public interface ProfileQueryHelper {
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.IS_PRIMARY,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
                ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                ContactsContract.Data.MIMETYPE};

    }

    /**
     * Gets contact info.
     *
     * @param contactID the contact id
     * @param c         the c
     * @return the contact info
     */
    public static FFUserInfo getContactInfo(String contactID, Context c) {
        ContentResolver cr = c.getContentResolver();

        String street = "";
        String city = "";
        String state = "";
        String zip = "";
        String phone = "";
        String email = "";
        String firstName = "";
        String lastName = "";

        String[] address_p = new String[]{contactID};
        // The contact ID is bound as a selection argument rather than joined into the SQL text.
        String where_p = ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?";

        Cursor cur = cr.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null, where_p, address_p, null);

        if (cur != null) {
            // Only the first postal row is used; any further addresses of the contact are ignored.
            if (cur.moveToFirst()) {
                city = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                state = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                street = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                zip = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
            }

            cur.close();
        }

        // Phone and email follow the same pattern: the first matching row, or the empty default.
        Cursor phoneCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactID}, null);

        if (phoneCur != null) {
            if (phoneCur.moveToFirst()) {
                phone = phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            }
            phoneCur.close();
        }

        Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = ?", new String[]{contactID}, null);

        if (emailCur != null) {
            if (emailCur.moveToFirst()) {
                email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            }
            emailCur.close();
        }

        // Name rows are filtered by MIME type and contact, and sorted by DATA2, the given-name
        // column.
        String selection = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?";
        String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, contactID};
        String sortOrder = ContactsContract.Data.DATA2;
        Cursor nameCur = c.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, selection, selectionArgs, sortOrder);
        if (nameCur != null) {

            // Every row overwrites the previous one, so the name pair comes from the last row in
            // sort order; rows with given names "A" then "B" yield "B".
            while (nameCur.moveToNext()) {
                firstName = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA2));
                lastName = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA3));
            }

            nameCur.close();
        }

        // The argument order is email, street, city, state, zip, phone, first name, last name.
        return new FFUserInfo(email, street, city, state, zip, phone, firstName, lastName);
    }

    /**
     * Gets profile info.
     *
     * @param c the c
     * @return the profile info
     */
    public static FFUserInfo getProfileInfo(Context c) {

        String street = "";
        String city = "";
        String state = "";
        String zip = "";
        String phone = "";
        String email = "";
        String firstName = "";
        String lastName = "";

        ContentResolver cr = c.getContentResolver();

        // Targets the Data rows of the owner's profile contact rather than those of a regular
        // contact.
        Uri profileUri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
        // The selection accepts email, structured name, phone and postal rows, and all four
        // placeholders compare the same mimetype column. Rows come back with primary entries
        // first.
        Cursor phoneCursor = cr.query(profileUri, ProfileQueryHelper.projection
                ,
                ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + "=? OR " +
                        ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + "=? OR " +
                        ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=? OR " +
                        ContactsContract.CommonDataKinds.StructuredPostal.MIMETYPE + "=?",
                new String[]{
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
                }, ContactsContract.CommonDataKinds.Phone.IS_PRIMARY + " DESC");

        if (phoneCursor != null) {
            // Later rows of the same kind overwrite earlier ones, so each field ends with the
            // values of the last row of its kind.
            while (phoneCursor.moveToNext()) {
                // Column 10 is Data.MIMETYPE, the last projection entry, and it decides how the
                // row's other columns are read.
                String mime_type = phoneCursor.getString(10);

                if (mime_type.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                    // Column 0 is the generic DATA1 column, which holds the address on an email
                    // row.
                    email = phoneCursor.getString(0);
                } else if (mime_type.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                    // The given name sits at index 3 and the family name at index 2, matching the
                    // projection order.
                    firstName = phoneCursor.getString(3);
                    lastName = phoneCursor.getString(2);
                } else if (mime_type.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
                    street = phoneCursor.getString(6);
                    city = phoneCursor.getString(7);
                    state = phoneCursor.getString(8);
                    zip = phoneCursor.getString(9);
                } else if (mime_type.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                    // Index 4 is the phone number column.
                    phone = phoneCursor.getString(4);
                }

            }
            phoneCursor.close();
        }

        return new FFUserInfo(email, street, city, state, zip, phone, firstName, lastName);
    }
}
