package com.bridato.syncdrive.android.model.nab;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract;

import wsg.WsgServer;

/** The set-up the nab tests share: the wsg stand-in and the device's contacts. */
public final class NabTestSupport {

    private NabTestSupport() {
    }

    /** Starts the wsg stand-in with the account 15550001 and points the app at it. */
    public static WsgServer startWsg() throws Exception {
        WsgServer wsg = WsgServer.start();
        wsg.putAccount("15550001", "tok-1", "alice@example.org", true);
        System.setProperty("wsg_connection_url", wsg.baseUrl());
        return wsg;
    }

    public static void stopWsg(WsgServer wsg) {
        System.clearProperty("wsg_connection_url");
        wsg.stop();
    }

    /** Inserts a contact of the phone's own account with a name and a mobile number. */
    public static void addDeviceContact(Context app, String family, String given, String mobile) {
        ContentResolver resolver = app.getContentResolver();
        ContentValues raw = new ContentValues();
        raw.put("account_name", "Phone");
        raw.put("account_type", "com.android.localphone");
        long rawId = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, raw));
        ContentValues name = new ContentValues();
        name.put("raw_contact_id", rawId);
        name.put("mimetype", "vnd.android.cursor.item/name");
        name.put("data2", given);
        name.put("data3", family);
        resolver.insert(ContactsContract.Data.CONTENT_URI, name);
        ContentValues phone = new ContentValues();
        phone.put("raw_contact_id", rawId);
        phone.put("mimetype", "vnd.android.cursor.item/phone_v2");
        phone.put("data1", mobile);
        phone.put("data2", "2");
        resolver.insert(ContactsContract.Data.CONTENT_URI, phone);
    }
}
