/*
 * Shared constants for querying contacts. They include a projection over the platform Contacts
 * table with its column names and positions, and index constants for another result layout. They
 * also include a raw-contacts selection and an aggregate projection.
 */
package com.bridato.syncdrive.android.model.nab.utils;

import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

public interface ContactsInterface {

    public static final String[] NATIVE_CONTACTS_PROJECTION = {
            Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_THUMBNAIL_URI
    };

    public static final String NATIVE_ID = Contacts._ID;
    public static final String NATIVE_NAME = Contacts.DISPLAY_NAME;
    public static final String NATIVE_PHOTO = Contacts.PHOTO_THUMBNAIL_URI;

    /**
     * Positions into NATIVE_CONTACTS_PROJECTION; reordering that array means updating these too.
     */
    public static final int NATIVE_CONTACT_ID = 0;
    public static final int NATIVE_CONTACT_NAME = 1;
    public static final int NATIVE_PHOTO_URI = 2;

    /**
     * These indices are independent of NATIVE_CONTACTS_PROJECTION and reuse the values 0 and 1, so
     * keep the two sets apart.
     */
    public static final int SYNCED_ITEM_IDX = 0;
    public static final int PENDING_ITEM_IDX = 1;

    public static final int DISPLAY_NAME_IDX = 2;
    public static final int FAVORITE_IDX = 3;
    public static final int PHOTO_URI = 4;
    public static final int TELEPHONE_IDX = 5;
    public static final int EMAIL_IDX = 6;

    public static final String CONTACT_EMAIL = "EMAIL";
    public static final String CONTACT_PHONE = "PHONE";

    // Selection Strings.
    public static final String RAW_CONTACTS_SELECTION =
            RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.ACCOUNT_NAME + "=? AND "
                    + RawContacts.DELETED + "=?";
    /**
     * Each entry sums one column across every matching row. The query therefore yields one row,
     * with the synced total at SYNCED_ITEM_IDX and the pending total at PENDING_ITEM_IDX.
     */
    public static final String[] DATACLASS_PROJECTION =
            {" Sum(dataclass_stats.synced_items_count)",
                    "Sum(dataclass_stats.pending_items_count)"};

    public static final int SORT_BY_FIRST_NAME = 0;
    public static final int SORT_BY_LAST_NAME = 1;

}
