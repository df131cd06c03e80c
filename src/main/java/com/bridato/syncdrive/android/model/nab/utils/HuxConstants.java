/*
 * Constants grouped as interface fields, which are implicitly public static final. They cover a
 * preferences file name, JSON field names and element ids, retry counts and intervals, intent
 * action and extra strings, language prefixes, file names, property keys and integer error-state
 * codes. Values are matched by exact string or number, so changing one breaks every place that
 * writes or reads it.
 */
package com.bridato.syncdrive.android.model.nab.utils;

public interface HuxConstants {

    String HUX_PREPAID_SUFFIX = "_pp";

    String FEATURE_CODE = "FEATURE_CODE";

    /**
     * Preference
     */
    String PREF_FILENAME = "hux_prefs";



    /**
     * JSON field names. The JSON_ELEMENT_ID_* strings below are id values rather than field names;
     * "contacts.sync" is the same key LogoutUtil passes to isSettingEnabled.
     */
    String JSON_COMPONENTS = "components";

    String JSON_ELEMENTS = "elements";

    String JSON_ELEMENT_ID = "id";

    String JSON_ELEMENT_ID_CONTACTS = "contacts.sync";

    String JSON_ELEMENT_ID_PHOTOS = "photos.sync";

    String JSON_ELEMENT_ID_VIDEOS = "videos.sync";

    String JSON_ELEMENT_ID_DOCS = "document.sync";

    String JSON_ELEMENT_ID_CALLS = "calllogs.sync";

    String JSON_ELEMENT_ID_MESSAGES = "messages.sync";

    String JSON_ELEMENT_ID_MUSIC = "music.sync";

    String JSON_ELEMENT_VALUE = "value";

    int MAX_NB_RETRY = 9;

    /**
     * Computed in int arithmetic before widening to long: 24*60*60*1000 = 86,400,000, which fits
     * in an int.
     */
    long MILLIS_IN_DAY = 24 * 60 * 60 * 1000;
    int NB_RETRY_PER_DAY = 3;
    /**
     * 360000 ms is 6 minutes between retries.
     */
    long INTERVAL_BETWEEN_RETRY_MS = 360000L;

    //Recovered devices handling

    int NB_RETRY_PER_DAY_RECOVERED_DEVICE = 4;
    /**
     * 14400000 ms is 4 hours between retries for recovered devices.
     */
    long INTERVAL_BETWEEN_RETRY_RECOVERED_DEVICE_MS = 14400000L;

    String PROVISION_INITIATED_FROM_HYBRID_HUX = "provision_initiated_from_hybrid_hux";

    /**
     * Intent action strings must match the sender and receiver character for character, including
     * their differing package prefixes.
     */
    String DO_PROVISION = "com.minonia.hh.DO_PROVISION";
    String START_SETUP = "com.brinotix.mediamanager.START_CLOUD";
    String END_SETUP = "com.brinotix.mediamanager.END_SETUP";
    String INITIATE_PROVISIONING = "com.minonia.hh.INITIATE_PROVISIONING";

    String START_SETUP_TO_UI = "com.minonia.hh.START_SETUP";

    String END_SETUP_TO_UI = "com.minonia.hh.END_SETUP";

    /**
     * UI request intents
     */
    String ACTION_SEND_UI = "com.brinotix.mediamanager.ReceiverUIRequest.ACTION_SEND_UI";
    String ACTION_GET_UI = "com.brinotix.mediamanager.ReceiverUIRequest.ACTION_GET_UI";

    /**
     * Selection intents
     */
    String PARAM_HUX_OBJECTS = "SEND_SELECTIONS";

    String SEND_SELECTIONS = "com.brinotix.mediamanager.ReceiverSelections.SEND_SELECTIONS";
    String SELECTIONS_OBJECT = "com.brinotix.mediamanager.ReceiverSelections.SELECTIONS_OBJECT";
    String GET_UI = "com.minonia.hh.GET_UI";

    String EXTRA_UI = "com.brinotix.mediamanager.ReceiverUIRequest.EXTRA_UI";

    /**
     * Languages supported by Hybrid Hux
     */
    String ESPAGNOL_PREFIX = "es_";
    String ENGLISH_PREFIX = "en_";

    /**
     * HUX files
     */
    String HUX_FILE_EXTENSION = ".json";
    String HUX_USERFLOW_FILE = "hux_userflow.json";
    String HUX_USERFLOW_NO_GCONTACT_FILE = "hux_userflow_no_google_contact";
    String HUX_PROVISIONNED_FILE = "hux_provisionned.json";
    String HUX_ERROR_FILE = "hux_error.json";


    /**
     * Hybrid HUX properties
     */
    String HYBRIDHUX_PROVISION_INITIATED = "provision_from_hybrid_hux";
    String HYBRIDHUX_PROVISION_SUCCESS = "provision_hybrid_hux";
    String HYBRIDHUX_PROVISION_RETRY_COUNT = "reprovision_retry_count";
    String HYBRIDHUX_PROVISION_ERROR_STATE = "hybrid_hux_provisioning_error";
    String HYBRIDHUX_PROVISION_ELIGIBILITY_ERROR = "hybrid_hux_provision_eligibility_error";

    /**
     * Distinct int codes 0 to 3 for the hybrid provisioning error state; they are compared by
     * value, so they must stay unique.
     */
    int HYBRIDHUX_NO_ERROR = 0;
    int HYBRIDHUX_ERROR_OCCURRED = 1;
    int HYBRIDHUX_RETRY_REGISTERED = 2;
    int HYBRIDHUX_RETRY_AND_NOTIFICATION_SHOWN = 3;

    /**
     * Android replaces a posted notification that reuses this id instead of adding a second one.
     */
    int HYBRIDHUX_CONTACTS_NOTIFICATION_ID = 32235;
}
