package com.bridato.syncdrive.android.model.nab;

/**
 * Type of an asynchronous operation running in the service.
 */
public interface SyncServiceOperationType {

    /**
     * These codes are compared as plain ints and are not contiguous: 6, 7, 10 and 24 are
     * unassigned. A new code must not reuse an existing number.
     */
    int GET_LAST_SYNC_STATUS = 1;
    int GET_ACCOUNT_SUMMARY = 2;
    int UPDATE_ACCOUNT = 3;
    int APPLY_SETTINGS = 4;
    int RESET_APP = 5;
    int CREATE_ACCOUNT = 8;
    int GET_TOKENS = 9;
    int SYNC_NOW = 11;
    int GET_CLOUD_CONTACTS = 12;
    int ADD_GROUPS = 13;
    int ADD_GROUP_CONTACT = 14;
    int DELETE_GROUP_CONTACT = 15;
    int DELETE_GROUPS = 16;
    int MODIFY_CLOUD_CONTACT = 17;
    int GET_GROUPS = 18;
    int DOWNLOAD_SHARE_CONTACT = 19;
    int GET_SHARED_CONTACT_OR_GROUP = 20;
    int EVENT_TERMS_OF_SERVICE_UPDATE = 21;
    int DEVICE_ELIGIBILITY_CHECK = 22;
    int REGISTER_DEVICE_GCM = 23;

    /**
     * Get user account info from NAB.
     */
    int GET_ACCOUNT_INFO = 25;
    
    /**
     * Linking of service accounts.
     */
    int LINK_ACCOUNTS = 26;

    /**
     * Get account properties from NAB.
     */
    int GET_ACCOUNT_PROPERTIES = 27;

    /**
     * Modify endpoints through NAB.
     */
    int MODIFY_ENDPOINTS = 28;
}
