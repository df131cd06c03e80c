package com.bridato.syncdrive.android.model.nab.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.minonia.android.analytics.Analytics;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Checks Contact information of client and report via analytics
 *
 */
@Singleton
public class ContactAnalyticHandler {
    private final Analytics analytics;
    private final Context context;
    private final AccountManager accountManager;

    @Inject
    public ContactAnalyticHandler(Context context, Analytics analytics, AccountManager accountManager) {
        this.context = context;
        this.analytics = analytics;
        this.accountManager = accountManager;
    }

    /**
     * This method will return list of all accounts available on device
     * @return array of accounts
     */
    @SuppressLint("MissingPermission")
    private Account[] getAccounts() {
        return accountManager.getAccounts();
    }

    /**
     * Report Contact Analytics, one event per Account Type
     */

    public void trackContactDetails() {
        Account[] accounts = getAccounts();
        // Produces one entry per account type, which becomes one analytics event below.
        Map<String, ContactAnalyticsInfo> contactInfoMaps = getContactDetailsFromAccounts(accounts);
        if (contactInfoMaps != null && !contactInfoMaps.isEmpty()) {
            for (Map.Entry<String, ContactAnalyticsInfo> entry : contactInfoMaps.entrySet()) {
                Map<String, String> analyticsMap = new HashMap<>();
                ContactAnalyticsInfo contactAnalyticsInfo = entry.getValue();
                analyticsMap.put("Account Type", contactAnalyticsInfo.accountType);
                analyticsMap.put("Account Count", String.valueOf(contactAnalyticsInfo.accountCount));
                analyticsMap.put("Contact Count", String.valueOf(contactAnalyticsInfo.contactCount));
                analyticsMap.put("Contacts With Pictures", String.valueOf(contactAnalyticsInfo.contactsWithPictures));
                analytics.trackEventWithParams("Contact Count Analysis", analyticsMap);
            }
        }
    }

    /**
     * This method will take Array of all Accounts and create a Map of <strong>ContactAnalyticsInfo</strong>
     * Created Map's key is the Account Type and Value is the ContactAnalytics fetch Information
     * @param accounts accounts available on the device
     * @return map of Account Type to its contact information
     */
    private Map<String, ContactAnalyticsInfo> getContactDetailsFromAccounts(Account[] accounts) {
        Map<String, ContactAnalyticsInfo> contactInfoMap = new HashMap<>();
        for (Account account : accounts) {
            if (contactInfoMap.containsKey(account.type)) {
                ContactAnalyticsInfo contactDetailMap = getUpdatedContactInfo(account, contactInfoMap.get(account.type));
                contactInfoMap.put(account.type, contactDetailMap);
            } else {
                ContactAnalyticsInfo contactDetailMap = constructContactInfo(account);
                contactInfoMap.put(account.type, contactDetailMap);
            }
        }
        return contactInfoMap;
    }

    /**
     * First account of a type, so accountCount starts at 1.
     */
    private ContactAnalyticsInfo constructContactInfo(Account account) {
        int[] contactInfo = getContactsInfomation(account);
        ContactAnalyticsInfo newContactAnalyticsInfo = new ContactAnalyticsInfo();
        newContactAnalyticsInfo.accountCount = 1;
        newContactAnalyticsInfo.accountType = account.type;
        newContactAnalyticsInfo.contactCount = contactInfo[0];
        newContactAnalyticsInfo.contactsWithPictures = contactInfo[1];
        return newContactAnalyticsInfo;
    }

    /**
     * Returns a new object instead of mutating the stored one; the caller replaces the map entry.
     */
    private ContactAnalyticsInfo getUpdatedContactInfo(Account account, ContactAnalyticsInfo contactAnalyticsInfo) {
        int[] contactInfo = getContactsInfomation(account);
        int contactCount = contactInfo[0] + contactAnalyticsInfo.contactCount;
        int contactWithPictures = contactInfo[1] + contactAnalyticsInfo.contactsWithPictures;
        int accountCount = contactAnalyticsInfo.accountCount + 1;
        ContactAnalyticsInfo contactdetailsInfo = new ContactAnalyticsInfo(account.type, accountCount, contactCount,
                contactWithPictures);
        return contactdetailsInfo;
    }

    /**
     * Fetching number of Contact with Pictures for given Account
     * @param account account whose raw contacts are counted
     * @return array of integer response which hold Contact information and Contacts with pictures
     */
    public int[] getContactsInfomation(Account account) {
        int contactCount = 0;
        int contactsWithPictures = 0;
        Cursor cursor = null;

        try {

            String[] projections = {
                    RawContacts._ID
            };
            String selection = "account_type=? and account_name=? and "
                    + RawContacts.CONTACT_ID + " is not null";
            String[] selectionArgs = {account.type, account.name};

            cursor = context.getContentResolver().query(
                    RawContacts.CONTENT_URI, projections, selection, selectionArgs,
                    null);

            if (cursor != null) {
                // The count is taken before the loop, so a failure during the photo checks still
                // reports it. Each row costs one more query.
                contactCount = cursor.getCount();
                while (cursor.moveToNext()) {
                    // Get the RawContact's ID
                    String rawContactId = cursor.getString(cursor.getColumnIndex(RawContacts._ID));
                    if (photoExistsForContact(rawContactId)) {
                        contactsWithPictures++;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        int[] contactInfo = {contactCount, contactsWithPictures};
        return contactInfo;
    }

    /**
     * Check if the contact with the given rawContactID has a photo associated
     * with it.
     *
     * @param rawContactId
     *            Raw Contact ID
     * @return True if the Raw Contact has a photo.
     */
    private boolean photoExistsForContact(String rawContactId) {

        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    null,
                    ContactsContract.Data.RAW_CONTACT_ID + "="
                            + rawContactId + " AND " + ContactsContract.Data.MIMETYPE + "='"
                            + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'",
                    null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Per-account-type totals. The handler reads and fills these fields directly.
     */
    private static class ContactAnalyticsInfo {
        String accountType;
        int accountCount;
        int contactCount;
        int contactsWithPictures;

        private ContactAnalyticsInfo(String accountType, int accountCount, int contactCount, int contactsWithPictures) {
            this.accountType = accountType;
            this.accountCount = accountCount;
            this.contactCount = contactCount;
            this.contactsWithPictures = contactsWithPictures;
        }

        public ContactAnalyticsInfo() {
        }
    }

}
