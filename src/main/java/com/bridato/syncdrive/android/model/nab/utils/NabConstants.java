/*
 * Holds shared compile-time constants for the contacts and account code: string keys, intent
 * action and extra names, and small int codes. As interface fields they are implicitly public,
 * static and final, and extending Constants makes that interface's members reachable through this
 * one too. Each value is a constant expression, so the compiler copies it into every class that
 * uses it, and a changed value only takes effect in classes that are recompiled. Other files in
 * this package read some of these, for example USE_DEFAULT_RESULT_HANDLER in SyncContactsTask.
 */
package com.bridato.syncdrive.android.model.nab.utils;

import com.bridato.syncdrive.android.model.Constants;

public interface NabConstants extends Constants {

     /**
      * AUTH_TYPE is an int, unlike the string keys around it. Its value 3 is also the value of
      * ON_CONTACTLIST_REFRESH and EXIT_APP_ON_NAB_CALL_FAIL, so an int compared against one of
      * these also matches the others.
      */
     int AUTH_TYPE = 3;
    
    String ACCOUNT_TYPE = "account-type";

    String ACCOUNT_NAME = "accountName";

    String REMOTE_CONNECTION_FAILURE = "Could not connect to NAB Service.";

    String CLIENT_STATUS_CODE = "client_status_code";

    String ALLOW_FEATURE_CHANGE = "allow_feature_change";

    String ACCOUNT_PROPERTIES = "Account_props";

     String VZT_ACCOUNT_AUTH_TYPE = "VZT";

     String VZW_ACCOUNT_AUTH_TYPE = "VZW";

     String PREPAID = "PREPAID";

    String LOGIN_USERNAME = "loginUsername";

     String EMAIL_ADDRESS = "email";

    String CLIENT_CONTACTS_DEDUPE = "clientContactsDedupe";

    String CONTACTS_DELETE_NOTIFICATION_THRESHOLD = "contactsDeleteNotificationThreshold";

    /**
     * SyncContactsTask.launchWifiActivity puts this key with the value true as an extra on the
     * wifi login intent, so the receiving screen must read it under this exact string.
     */
    String USE_DEFAULT_RESULT_HANDLER = "use_def_res_handler";
    
    String ACCOUNT_INFO = "account_info";
    
    String BA_INTENT_EXTRAS_SYNC_ACCOUNT_NAME =
            "com.minonia.android.sync.extra.ACCOUNT_NAME";

    String DEACTIVATE_CLOUD_TYPE = "deactivateCloudType";

    String NEED_PROVISION = "needProvision";

    String DEACTIVATE_AUTH_TYPE = "deactivateacctype";

    String DO_NOT_SHOW_CONTACTS_POPUP = "DO_NOT_SHOW_CONTACTS_POPUP";

    String USER_EVENTS = "user_events";
    
    String TABLET_DEVICE_PHONE_NUMBER = "tabletNumber";
    
    String DEVICE_PHONE_NUMBER = "phoneNumber";

    String PARAM_NEW_MDN = "newMdn";

    String PARAM_TOS_VERSION = "termsandconditionsversion";

    String PARAM_TOS_ACCEPTED = "termsandconditionsaccepted";

    String PARAM_TOS = "termsandconditions";

    String VZ_SELECT = "vzwselects";

    String VZ_SELECTS_CONTACTS_ONLY_ENABLED = "contactsOnlyEnabled";

    String PARAM_TOS_VIEWED = "passive_tos_update_viewed";

    String PARAM_TOS_DATE = "termsandconditionsdate";

    String LOGOUT = "logout";

    String LOGOUT_ON_DV_BLOCK = "logout_on_DV_block";

    String VZT_WIFI_LOGIN= "vzt_wifi_login";

    String SYNC_RECEIVER = "SYNC_RECEIVER";

    String ADD_ACCOUNT_ACTION = "com.minonia.intent.action.ADD_ACCOUNT";

    int ON_CONTACTLIST_REFRESH = 3;

    String RECEIVER_ACTION = "com.minonia.android.sync.contentHub.service.ReceiverAction";

    int CONTACTS_TYPE = 0;

     /**
      * The DV_ group uses 0, 1, 2 and 4, and no member of the group has the value 3.
      */
     int DV_USAGE = 0;

     int DV_CREATION_TIME = 1;

     int DV_LAST_ACCESS_TIME = 2;

     int DV_TOTAL_SIZE = 4;
    
    String FULL_SYNC = "FULL_SYNC";   
    
    String LAST_SCHEDULE_SYNC_START_TIME = "last_schedule_sync_start_time";
    
    String LAST_SCHEDULE_SYNC_FAILURE_TIME = "last_schedule_sync_failure_time";
    
    /**
     * The value's spelling matches the name, and lookups match on the exact text, so changing the
     * value changes which key callers use.
     */
    String LAST_SCHEDULE_SYNC_SUCESS_TIME = "last_schedule_sync_sucess_time";

    String FIRST_ACCOUNT_DETAIL ="firstAccountDetail";

    String PARAM_SAM_DOMAIN_HEADER = "SAM_DOMAIN_HEADER";

    String PARAM_GET_TOKEN_FROM_WIFI_SCREEN = "PARAM_GET_TOKEN_FROM_WIFI_SCREEN";

    String GET_TOKENS_FOR_NEW_ACC = "getokens";

    String MERGE_LOGIN_ACC_ID = "merge_login_acc_id";

    String PROVISIONED_ACC_ID = "provisioned_acc_id";

    String GOVT_ACCOUNT_FEATURE_ENABLED = "govt_account_feature_enabled";

    String FREQUENCY_ANNUAL = "ANNUAL";

     int MERGE_CONFIRMATION_DIALOG = 1;

     int SHOW_CHOICE_SCREEN = 2;

     int MERGE_BUSINESS_CONFIRMATION_DIALOG = 3;

     /**
      * MERGE_RESIDENTIAL_CONFIRMATION_DIALOG shares the value 2 with SHOW_CHOICE_SCREEN, so a
      * switch cannot carry case labels for both, and an int holding 2 matches either one.
      */
     int MERGE_RESIDENTIAL_CONFIRMATION_DIALOG = 2;

    String RESET_PENDING_WITH_STATUS_CODE = "resetPendingWithStatusCode";

     int FIRST_CLIENT_MERGE_STATUS_CODE = 0;

    String PERCENTAGE_REDUCED = "percentage_reduced";

    String PREVIOUS_PLAN = "previous_plan";

    String PREVIOUS_PERCENTAGE = "previous_percentage";

    String SNCR0 = "SNCR0";
    
    String CONTACTS = "contacts";

    String SERVICE_CALL = "service_call";

     /**
      * The merge status codes are plain ints: 0 for the first client merge, 102 for pending and
      * 103 for completed, and no two of them share a value.
      */
     int MERGE_PENDING_STATUS_CODE = 102;

     int MERGE_COMPLETED_STATUS_CODE = 103;

     int NAB_TOKEN_EXPIRY_CODE_SERVER = 10006;
     
     int NAB_DEACTIVATED_CODE_SERVER = 10007;
    
    /**
     * This constant is declared long, unlike the other numeric constants, so arithmetic with it is
     * done in long.
     */
    long MAX_WAIT_FOR_SERVICE = 60000;

    int HACK_CREATE_ACCOUNT_AFTER_PROVISION = 17903;

     int DEACTIVATE_CLOUD_TYPE_KEY = 0;

     int EXIT_APP_ON_NAB_CALL_FAIL = 3;

    int CONTACT_SNAPSHOT_NOTIFICATION_ID = 17900;

     int PROVISION_ERROR_NOTIFICATION_ID = 17325;
    
    String CONTACTS_SYNC_SUCCESS_INTENT = "com.sync.contacts.success";
    
    String CONTACTS_SYNC_FAILURE_INTENT = "com.sync.contacts.failure";
    
    String RESULT_HANDLER = "Handler";
    
    String ERROR_CODE = "errorCode";
    
    String INTENT_ACTION_ERROR_DIALOG_ACTIVITY = "com.bridato.syncdrive.intent.action.ERROR_DIALOG_ACTIVITY";

    String SKIP_UPDATE_CHECK="skipUpdateCheck";

    String INTENT_SEND_FINISH_ACTION="com.brinotix.mediamanager.SendFinishAction";
    
    String CONTACT_ONLY = "ContactOnly";

    String VZT_BUSINESS_INDICATOR = "business";

    String VZT_RESIDENTIAL_INDICATOR = "consumer";
    
    String DAYS_TO_REACTIVATE_DV="daystoreactivatedv";
    
    String DATE_TO_REACTIVATE_DV="datetoreactivatedv";
    
    String PHOTO_SERVICE_ENTRY_COUNT = "Photo_Service_Entry_Count";
    
    String STORAGE_FULL_PERCENTAGE = "storage_full_percentage";
    
    String APP_IN_FOREGROUND = "appInForeground";

    String DV_ACCOUNT_STATUS_CODE = "dvAccountStatusCode";
    
    String DV_ACCOUNT_DISABLE_DIALOG_SHOWN="isDvDisableDiaglogShown";
    
    /**
     * SncConfigTask opens its preferences with the literal "ch_prefs" instead of this constant, so
     * a change to this value must be made there as well to keep both on the same file.
     */
    String CH_PREF_FILENAME = "ch_prefs";

    String NO_OF_CONTACTS = "noOfContacts";
    
    String SELECTED_DATACLASSES = "selected_dataclasses";
    
    String AVAILABLE_FEATURE_CODE = "available_feature_codes";
    
    String EXISTING_FEATURE_CODE = "existing_feature_code";
    
    String BACK_KEY_ACTION = "back_key_action";
    
    String WIFI_CREDENTIALS_SAVED_TIME = "SAVED_TIME";

    int BACK_KEY_ACTION_EXIT_APP = 0;

    int BACK_KEY_ACTION_TO_START = 1;

    String VOBS_FEATURE_SUPPORT = "vobs_feature_support";

    String SORT_VALUE_FOR_CLOUD_CONTACT = "sort_value";

    String IS_CONTACT_FIRST_SYNC = "is_contact_first_sync";

    String SECOND_ACCOUNT_DETAIL = "secondAccountDetail";

     int VZT_LOGIN_FROM_ALERT = 0;

     int VZT_LOGIN_FROM_TOOLS = 1;

    String VZT_SIGN_IN_FROM_TOOLS = "vzt_sign_in_from_tools";

     int LOB_INDICATOR = 6;

    String IS_CONTACTS_DATACLASS_SELECTED = "IS_CONTACTS_DATACLASS_SELECTED";

     int USER_ID = 5;

    String ERP_LOGGING_ENABLED = "erpLoggingEnabled";

    String PARAM_CONTACTS_DIRECT_DOWNLOAD = "CONTACTS_DIRECT_DOWNLOAD";

    String PARAM_CONTACTS_GET_AND_DOWNLOAD = "CONTACTS_GET_AND_DOWNLOAD";

    String PARAM_GROUPS_DIRECT_DOWNLOAD = "GROUPS_DIRECT_DOWNLOAD";

    String PARAM_GROUPS_GET_AND_DOWNLOAD = "GROUPS_GET_AND_DOWNLOAD";

    String COMMA_SEPERATOR = ",";
    
    String GOVT_ACCOUNT_HUX_STATUS = "govtAccountHuxStatus";

    String RANDOMIZATION_BASE_CONFIG_DAYS = "randomizationBaseConfigDays";

    String LINK_ACCOUNT_INFO = "link_account_info";

    String LINK_ACCOUNT_MDN = "mdn";

    String LINK_ACCOUNT_USERID = "vztUserId";

    String TYPE = "type";

}
