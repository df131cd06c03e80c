/*
 * Named arrays of Android manifest permission strings, shared as interface constants by anything
 * that implements or references PermissionConstant. PermissionManager implements it and sorts a
 * permission into one of four categories by membership in contactsAccountPermissionsCopy,
 * smsPermissions, storageOnlyPermissions and phonePermissions; several other arrays are picked by
 * request kind or by a boolean flag. The fields are implicitly public static final, but their
 * elements can still be changed, and every user shares the same array instances.
 */
package com.bridato.syncdrive.android.model.permission;

import android.Manifest;
import android.annotation.SuppressLint;

public interface PermissionConstant {
    /**
     * InlinedApi is suppressed because these permission constants are compiled into the app, even
     * where they are newer than the minimum platform level. getRequiredPermissions returns this
     * set when a phone permission is needed and the device has telephony.
     */
    @SuppressLint("InlinedApi")
    String[] storageAndPhonePermissions = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_PHONE_STATE
    };
    /**
     * Returned by getRequiredPermissions when a phone permission is needed but the device has no
     * telephony feature.
     */
    @SuppressLint("InlinedApi")
    String[] storagePermissions = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    /**
     * Chosen by requestPermissionGroup for kind 10.
     */
    @SuppressLint("InlinedApi")
    String[] storageContactsPhonePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS
    };
    /**
     * Chosen by requestPermissionGroup for kind 11.
     */
    @SuppressLint("InlinedApi")
    String[] storageContactsPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS
    };
    /**
     * Chosen by requestPermissionGroup for any kind other than 6, 10 and 11.
     */
    @SuppressLint("InlinedApi")
    String[] allPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_MMS,
            Manifest.permission.RECEIVE_SMS
    };
    /**
     * Returned by getRequiredPermissions(false); unlike phonePermissions it also carries the
     * call-log pair.
     */
    @SuppressLint("InlinedApi")
    String[] storageCallLogPermissions = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG
    };
    /**
     * Chosen by requestPermissionGroup for kind 6 and returned by getSyncPermissions(false).
     */
    @SuppressLint("InlinedApi")
    String[] contactsSmsPermissions = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_MMS,
            Manifest.permission.RECEIVE_SMS
    };
    /**
     * Returned by getSyncPermissions(true). Its contents equal contactsAccountPermissionsCopy, but
     * it is a separate array.
     */
    @SuppressLint("InlinedApi")
    String[] contactsAccountPermissions = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS
    };
    /**
     * PermissionManager's contacts category: membership selects the "checked_contacts_deny" flag
     * and the contacts dialog strings, and the whole array is the grant check for contacts sync.
     */
    @SuppressLint("InlinedApi")
    String[] contactsAccountPermissionsCopy = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS
    };
    /**
     * The SMS category: it maps to "checked_messages_deny" and is the grant check for messages
     * sync.
     */
    @SuppressLint("InlinedApi")
    String[] smsPermissions = {
            Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_MMS,
            Manifest.permission.RECEIVE_SMS
    };

    /**
     * Four rows, one per category. Here the phone row also holds the call-log permissions, which
     * phonePermissions does not.
     */
    @SuppressLint("InlinedApi")
    String[][] permissionGroupsAll = {
            {Manifest.permission.READ_PHONE_STATE,
             Manifest.permission.READ_CALL_LOG,
             Manifest.permission.WRITE_CALL_LOG},
            {Manifest.permission.READ_EXTERNAL_STORAGE,
             Manifest.permission.WRITE_EXTERNAL_STORAGE},
            {Manifest.permission.READ_CONTACTS,
             Manifest.permission.WRITE_CONTACTS,
             Manifest.permission.GET_ACCOUNTS},
            {Manifest.permission.READ_SMS,
             Manifest.permission.SEND_SMS,
             Manifest.permission.RECEIVE_MMS,
             Manifest.permission.RECEIVE_SMS}
    };

    /**
     * Three rows; the phone row holds only READ_PHONE_STATE.
     */
    @SuppressLint("InlinedApi")
    String[][] phoneStorageContactsGroups = {
            {Manifest.permission.READ_PHONE_STATE},
            {Manifest.permission.READ_EXTERNAL_STORAGE,
             Manifest.permission.WRITE_EXTERNAL_STORAGE},
            {Manifest.permission.READ_CONTACTS,
             Manifest.permission.WRITE_CONTACTS,
             Manifest.permission.GET_ACCOUNTS},
    };

    @SuppressLint("InlinedApi")
    String[][] storageContactsGroups = {
            {Manifest.permission.READ_EXTERNAL_STORAGE,
             Manifest.permission.WRITE_EXTERNAL_STORAGE},
            {Manifest.permission.READ_CONTACTS,
             Manifest.permission.WRITE_CONTACTS,
             Manifest.permission.GET_ACCOUNTS},
    };

    /**
     * The storage category ("checked_storage_deny"). It is a separate array from
     * storagePermissions with the same two entries, so the category check does not depend on that
     * array.
     */
    @SuppressLint("InlinedApi")
    String[] storageOnlyPermissions = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * The phone category ("checked_phone_deny"). It holds only READ_PHONE_STATE, so call-log
     * permissions fall into no category and get no deny flag or dialog.
     */
    @SuppressLint("InlinedApi")
    String[] phonePermissions = {
            android.Manifest.permission.READ_PHONE_STATE
    };
}
