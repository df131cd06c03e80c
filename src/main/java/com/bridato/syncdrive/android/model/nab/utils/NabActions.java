package com.bridato.syncdrive.android.model.nab.utils;

/**
 * Action codes are plain ints, so each value must be unique. Codes 8 and 11 are not used, and
 * 25–27 are declared out of numeric order, with MODIFY_ENDPOINTS = 27 listed before 25 and 26.
 * Check every existing value before adding a code, since the compiler will not report duplicates.
 */
public interface NabActions {
	   /**
	    * Initial Setup step
	    */
	   int INITIAL_SETUP = 1;
	   /**
	    * To get account summary.
	    */
	   int GET_ACCOUNT_SUMMARY = 2;
	   /**
	    * To create an Account.
	    */
	   int CREATE_ACCOUNT = 3;
	   /**
	    * To update an Account.
	    */
	   int UPDATEACCOUNT = 4;
	   /**
	    * To get Wifi Login.
	    */
	   int WIFI_LOGIN = 5;
	   /**
	    * To get App Tokens.
	    */
	   int GET_APP_TOKENS = 6;
	   /**
	    * To synchronize.
	    */
	   int SYNCHRONIZE = 7;
	   /**
	    * To reset.
	    */
	   int RESET_APP = 9;
	   /**
	    * To notify.
	    */
	   int NOTIFY_DEVICE_GCM = 10;
	   
	   /**
	    * Gets the contact count from server.
	    */
	   int GET_CONTACT_COUNT = 12;
	   
	   /**
	    * Fetches cloud contacts.
	    */
	   int GET_CLOUD_CONTACTS = 13;
	   
	   /**
	    * Add groups
	    */
	   int ADD_GROUPS = 14;
	   
	   /**
	    * Add contact to a group
	    */
	   int ADD_GROUP_CONTACT = 15;
	   
	   /**
	    * Delete contact from a group
	    */
	   int DELETE_GROUP_CONTACT = 16;
	   
	   /**
	    * Delete group
	    */
	   int DELETE_GROUPS = 17;
	   
	   /**
	    * Modify an existing contact
	    */
	   int MODIFY_CLOUD_CONTACT = 18;
	   
	   /**
	    * Get groups
	    */
	   int GET_GROUPS = 19;
	   
	   /**
	    * Download shared contacts
	    */
	   int DOWNLOAD_SHARED_CONTACTS = 20;
	   
	   /**
	    * Get shared contacts and groups
	    */
	   int GET_SHARED_CONTACT_OR_GROUP = 21;

	/**
	 * User event tos acceptance
	 */
	int USER_EVENT_TOS_UPDATE = 22;

	/**
	 * To check if a device is supported.
	 */
	int DEVICE_ELIGIBILITY_CHECK = 23;

	/**
	 * To get account info
	 */
	int GET_ACCOUNT_INFO = 24;

	/**
	 * To modify endpoint information
	 */
	int MODIFY_ENDPOINTS = 27;

	/**
	 * To link accounts
	 */
	int LINK_ACCOUNTS = 25;
	
	/**
	 * To get account properties
	 */
	int GET_ACCOUNT_PROPERTIES = 26;

}
