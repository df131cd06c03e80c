/*
 * Shared constants for the sync glue code: positions of group columns in a query cursor, account
 * type and name strings used to match accounts, the operation words replace, add and delete, and a
 * tag for the native address book.
 */
package com.torsavio.android.sync.glue.utils;

public interface AccountConstants {
    
    /**
     * The four group cursor indexes, 0 to 3, must match the column order of whatever projection
     * the group query uses.
     */
    public static final int  GROUP_VERSION_INDEX_IN_CURSOR = 1;
    
    public static final String GOOGLE_ACCOUNT_TYPE     = "google";
    public static final String YAHOO_ACCOUNT_TYPE      = "yahoo";
    public static final String CLOUD_ACCOUNT_TYPE      = "com.brinotix.mediamanager.account";
    
    public static final String CLOUD_ACCOUNT_NAME      = "Cloud";
    public static final String GOOGLE_ACCOUNT_NAME_EXTN= "@gmail.com";

    public static final String REPLACE                 = "replace";
    public static final String ADD                     = "add";
    public static final String DELETE                  = "delete";

    public static final String F1_NAB_FOR_NATIVE       = "F1-NAB";
    public static final int GROUP_ID_INDEX_IN_CURSOR = 0;
    public static final int GROUP_TITLE_INDEX_IN_CURSOR = 2;
    public static final int GROUP_ACCOUNT_NAME_INDEX_IN_CURSOR = 3;



}
