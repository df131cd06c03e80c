/*
 * Pairs a settings-screen row id with its title, and defines the row id values plus the key string
 * "index". The ids are not one contiguous range: they cover 0 to 9 and a separate group from 101
 * to 103.
 */
package com.bridato.syncdrive.android.ui.nab.model;

public class SettingsRow {

    public String title;

    public int _id;

    public SettingsRow(int id, String title) {
        super();
        this._id = id;
        this.title = title;
    }

    public static final String INDEX = "index";

    public static final int DATACLASSES_IDX = 0;

    public static final int MERGE_ACCOUNT_IDX = 4;

    public static final int EMAIL_IDX = 3;

    public static final int INTERVAL_IDX = 2;

    public static final int NETWORK_IDX = 1;

    public static final int SEND_LOG_IDX = 8;

    public static final int ABOUT_IDX = 7;

    public static final int VZT_LOGIN_IDX = 5;

    public static final int INVALIDATE_TOKENS_IDX = 9;

    public static final int TERMS_OF_SERVICE_IDX = 101;

    public static final int PRIVACY_POLICY_IDX = 102;

    public static final int APP_VERSION_IDX = 103;
    
    public static final int APP_CONFIGURATION_SETTING = 6;

}
