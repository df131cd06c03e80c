/*
 * Collects shared constants: event names, session and preference keys, content URIs, intent
 * actions, connection kinds and numeric codes. As interface fields they are all implicitly public,
 * static and final.
 */
package com.torsavio.android.sync.utils;

public interface SyncServiceConstants {

    String LOB_INDICATOR = "lobIndicator";
    String HHUX = "HHUX";

    int REQUEST_FROM_HH = 1;
    /**
     * These follow the same sp/action/ naming as the event names the handlers compare against.
     */
    String ACTION_APPLY_URL_CHANGES = "sp/action/applyUrlChanges";
    String ACTION_APPLY_SETTINGS_TABLE_CHANGES = "sp/action/applyTableSettingsChanges";

    /**
     * Connection kinds as small ints: 0 for no network, 1 for Wi-Fi, 2 for LTE.
     */
    int NO_NETWORK = 0;
    int CONNECTION_WIFI = 1;
    int CONNECTION_LTE = 2;

    String MDN = "MDN";
    String NAB_TOKEN = "nab_token";
    /**
     * Same key string the provisioning handler copies from the session into ch_prefs.
     */
    String LCID = "lcid";
    String LOCATION_URI = "location.uri";
    String PREV_SNC_LOCATION_URI = "prev_location.uri";

    String SPC_DOMAIN_HEADER = "vzw.devices.sso.domain";
    String VLC_AUTHORITY = "com.pelvatix.loginclient";
    String VLC_AUTHORITY_SVS = "com.pelvatix.services.loginclient";
    /**
     * Built by concatenation from constants, so each URI is itself a compile-time constant ending
     * in /token/silent.
     */
    String VLC_CONTENT_URI_SILENT = "content://" + VLC_AUTHORITY + "/token/silent";
    String VLC_CONTENT_URI_SVCS_SILENT = "content://" + VLC_AUTHORITY_SVS + "/token/silent";

    int DV_ACCOUNT_SUSPENDED_HEADER = 10050;
    String VLC_TOKEN = "token";
    String VLC_SERVICE_MVS = "com.pelvatix.mips.services";
    String VLC_SERVICE_SSO_DOWNLOADABLE = "com.motricity.verizon.ssodownloadable";
    String VLC_SERVICE_SSO_ENGINE = "com.motricity.verizon.ssoengine";

    String VLC_ESTABLISH_TOKEN_INTENT_ACTION = "com.motricity.verizon.ssoengine.Establish_Token";
    String DEVICE_SSO_CLIENT = "device_sso_client";

    /**
     * These numeric codes are grouped here without further meaning shown; they are distinct values
     * in the 10018 to 10023 range.
     */
    int INVALID_TOKEN = 10019;
    int INVALID_SUBSCRIBER = 10020;
    int MISSING_CREDENTIALS = 10021;
    int TOKEN_EXPIRED = 10023;
    int USER_SUSPENDED = 10022;
    int SYSTEM_BUSY = 10018;

    String PREVIOUS_LOGIN_NAME = "previous_login_name";
    String USER_NAME = "user_name";
    String REFRESH_TOKEN = "refresh_token";
    String SL_TOKEN = "sl_token";

    String AUTH_TYPE = "authtype";

    String SYNC_ACCOUNT_NAME = "com.minonia.android.sync.extra.ACCOUNT_NAME";
    int RETRY_COUNT = 1;

    String ALARM_ACTION = "com.minonia.android.sync.service.impl.handler.ALARM_RECEIVED";

    /**
     * Matches the Android connectivity-change broadcast action string.
     */
    String NETWORK_CHANGE_INTENT = "android.net.conn.CONNECTIVITY_CHANGE";

    String EMULATE_SSO_TOKEN = "f1.emulate.sso_token";
}
