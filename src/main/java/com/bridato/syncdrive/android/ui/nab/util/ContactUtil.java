/*
 * Turns contacts-provider rows into display text. Six static maps give a label for each listed
 * type or IM protocol code, and the two builders read the current row of a Cursor positioned on a
 * postal or organization data row. The builders join the row's non-empty columns through append,
 * which string feeds with null for any column the cursor lacks.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The labels the contact details screen shows for the contacts provider's data types (a type
 * without one shows the row's own LABEL), and a postal address or an organization put together
 * from the provider's columns.
 */
public final class ContactUtil {

    /**
     * The maps are public, mutable HashMaps filled once in the static block. get returns null for
     * any code not listed, such as a custom type.
     */
    public static final Map<Integer, String> phoneMapping = new HashMap<>();
    public static final Map<Integer, String> emailMapping = new HashMap<>();
    public static final Map<Integer, String> addressMapping = new HashMap<>();
    public static final Map<Integer, String> imMapping = new HashMap<>();
    public static final Map<Integer, String> websiteMapping = new HashMap<>();
    public static final Map<Integer, String> eventsMapping = new HashMap<>();

    static {
        phoneMapping.put(Phone.TYPE_HOME, "Home");
        phoneMapping.put(Phone.TYPE_MOBILE, "Mobile");
        phoneMapping.put(Phone.TYPE_WORK, "Work");
        phoneMapping.put(Phone.TYPE_FAX_WORK, "Work fax");
        phoneMapping.put(Phone.TYPE_FAX_HOME, "Home fax");
        phoneMapping.put(Phone.TYPE_PAGER, "Pager");
        phoneMapping.put(Phone.TYPE_OTHER, "Other");
        phoneMapping.put(Phone.TYPE_MAIN, "Main");
        phoneMapping.put(Phone.TYPE_WORK_MOBILE, "Work mobile");

        emailMapping.put(Email.TYPE_HOME, "Home");
        emailMapping.put(Email.TYPE_WORK, "Work");
        emailMapping.put(Email.TYPE_OTHER, "Other");
        emailMapping.put(Email.TYPE_MOBILE, "Mobile");

        addressMapping.put(StructuredPostal.TYPE_HOME, "Home");
        addressMapping.put(StructuredPostal.TYPE_WORK, "Work");
        addressMapping.put(StructuredPostal.TYPE_OTHER, "Other");

        // Keyed by the Im.PROTOCOL_* codes rather than a TYPE_* code, so the lookup takes the
        // row's PROTOCOL value.
        imMapping.put(Im.PROTOCOL_AIM, "AIM");
        imMapping.put(Im.PROTOCOL_MSN, "Windows Live");
        imMapping.put(Im.PROTOCOL_YAHOO, "Yahoo");
        imMapping.put(Im.PROTOCOL_SKYPE, "Skype");
        imMapping.put(Im.PROTOCOL_QQ, "QQ");
        imMapping.put(Im.PROTOCOL_GOOGLE_TALK, "Hangouts");
        imMapping.put(Im.PROTOCOL_ICQ, "ICQ");
        imMapping.put(Im.PROTOCOL_JABBER, "Jabber");

        websiteMapping.put(Website.TYPE_HOMEPAGE, "Homepage");
        websiteMapping.put(Website.TYPE_BLOG, "Blog");
        websiteMapping.put(Website.TYPE_PROFILE, "Profile");
        websiteMapping.put(Website.TYPE_HOME, "Home");
        websiteMapping.put(Website.TYPE_WORK, "Work");
        websiteMapping.put(Website.TYPE_FTP, "FTP");
        websiteMapping.put(Website.TYPE_OTHER, "Other");

        eventsMapping.put(Event.TYPE_BIRTHDAY, "Birthday");
        eventsMapping.put(Event.TYPE_ANNIVERSARY, "Anniversary");
        eventsMapping.put(Event.TYPE_OTHER, "Other");
    }

    /**
     * Holds static members only, so it is never instantiated.
     */
    private ContactUtil() {
    }

    /** Street, city, region, postcode and country of the row, comma separated, blanks left out. */
    public static StringBuilder buildAddressFromNative(Cursor cursor) {
        // The result may be empty when the row has none of these columns filled. For example,
        // street "12 Main St " and city "Springfield" with the rest null give "12 Main St,
        // Springfield".
        StringBuilder builder = new StringBuilder();
        String formatted = string(cursor, StructuredPostal.FORMATTED_ADDRESS);
        String[] parts = {string(cursor, StructuredPostal.STREET), string(cursor, StructuredPostal.CITY),
                string(cursor, StructuredPostal.REGION), string(cursor, StructuredPostal.POSTCODE),
                string(cursor, StructuredPostal.COUNTRY)};
        for (String part : parts) {
            append(builder, part, ", ");
        }
        // The formatted address is used only when none of the five parts gave text, so it is never
        // joined with them. For example, all five null and FORMATTED_ADDRESS "PO Box 5" give "PO
        // Box 5".
        if (builder.length() == 0 && !TextUtils.isEmpty(formatted)) {
            builder.append(formatted);
        }
        return builder;
    }

    /** The company, then the title, comma separated, blanks left out. */
    public static StringBuilder buildOrgDataFromNative(Cursor cursor) {
        StringBuilder builder = new StringBuilder();
        // For example, company "Ops Group" and title "Lead" give "Ops Group, Lead". A title alone
        // gives "Lead", with no leading comma.
        append(builder, string(cursor, Organization.COMPANY), ", ");
        append(builder, string(cursor, Organization.TITLE), ", ");
        return builder;
    }

    /**
     * The separator goes in only when the builder already holds text, so it falls between parts
     * and never leads. isEmpty treats null and "" alike.
     */
    private static void append(StringBuilder builder, String part, String separator) {
        if (!TextUtils.isEmpty(part)) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(part.trim());
        }
    }

    private static String string(Cursor cursor, String column) {
        // getColumnIndex gives -1 when the column is not in the cursor's projection. Returning
        // null then lets append skip it instead of reading index -1.
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }
}
