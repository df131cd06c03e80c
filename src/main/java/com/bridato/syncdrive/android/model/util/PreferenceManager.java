/*
 * Stores app settings in Android SharedPreferences files, reopening the named file through the
 * Context on every call and writing with apply(). apply() updates memory at once and saves to disk
 * in the background. Most general values live in "GeneralPref", tokens and the account-deactivated
 * flag in "ContextTokenPref", and alarm and counter values in "ch_prefs", while upload and
 * download details each get their own file. Some GeneralPref values are saved as strings and
 * parsed on read, while others use native boolean or long types, so each key must be read with the
 * getter that matches how it was written. checkVersionChange compares stored app version data with
 * PackageNameHelper to raise the what's-new flag.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreferenceManager {

    private static final String TAG = "PreferenceManager";

    private final PackageNameHelper packageNameHelper;

    private final Log log;

    private final Context context;
    
    @Inject
    public PreferenceManager(Log log, PackageNameHelper packageNameHelper, Context context) {
        this.log = log;
        this.packageNameHelper = packageNameHelper;
        this.context = context;
    }

    /**
     * Writes to GeneralPref; read the value back with getString, because getBoolean on the same
     * key would throw ClassCastException.
     */
    public final void putString(String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences("GeneralPref",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(key, value);
        edit.apply();
    }

    /**
     * Stores a native boolean in GeneralPref, so only getBoolean can read the key; getString on it
     * throws ClassCastException.
     */
    public final void  putBoolean(String key, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences("GeneralPref",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(key, value);
        edit.apply();
    }

    /**
     * Versions are stored as strings and parsed on read. Writing them with putInt would make
     * getString throw ClassCastException.
     */
    public final void setLocalVersion(int localVersion) {
        String localVersionStr = Integer.toString(localVersion);
        // Example: 42 is saved as "42", which getLocalVersion reads back through parseInt.
        putString("snc_local_version_key", localVersionStr);
    }

    public final void setGlobalVersion(int globalVersion) {
        String globalVersionStr = Integer.toString(globalVersion);
        // Stored as text like setLocalVersion; getGlobalVersion parses it back and returns 0 when
        // the key is absent.
        putString("snc_global_version_key", globalVersionStr);
    }

    public final void setAuthStatus(boolean nabAuthStatus) {
        String nabAuthStatusStr =  String.valueOf(nabAuthStatus);
        // Saved as the text "true" or "false", which isNabAuthenticated parses with
        // Boolean.valueOf.
        putString("nab_auth_status_key", nabAuthStatusStr);
    }

    public final String getString(String _key, String _defValue) {
        SharedPreferences preferences = context.getSharedPreferences("GeneralPref",
                Context.MODE_PRIVATE);
        return preferences.getString(_key, _defValue);
    }

    public final boolean getBoolean(String _key, boolean _defValue) {
        SharedPreferences preferences = context.getSharedPreferences("GeneralPref",
                Context.MODE_PRIVATE);
        return preferences.getBoolean(_key, _defValue);
    }

    public final String getOpcoKey() {
        // Returns "default" when the key has never been written.
        return getString("opcokey", "default");
    }

    public final int getLocalVersion() {

        String localVersionStr = getString("snc_local_version_key", "0");
        // A missing or zero local version falls back to snc_client_version_key, which itself
        // defaults to "0". Any stored text that is not a number makes parseInt throw
        // NumberFormatException.
        if ("0".equals(localVersionStr)) {
            localVersionStr = getString("snc_client_version_key", "0");
        }
        int localVersion = Integer.parseInt(localVersionStr);

        return localVersion;
    }

    public final int getGlobalVersion() {
        String globalVersionStr = getString("snc_global_version_key", "0");
        int globalVersion = Integer.parseInt(globalVersionStr);

        return globalVersion;
    }

    public final boolean isUserLoggedIn() {
        // Boolean.valueOf treats only "true", ignoring case, as true, so a missing key or any
        // other text reads as false.
        String userLoginStatusStr = getString("user_login_status_key", "false");
        boolean userLoggedStatus = Boolean.valueOf(userLoginStatusStr);

        return userLoggedStatus;
    }

    public final boolean isNabAuthenticated() {
        String nabAuthStatusStr = getString("nab_auth_status_key", "false");
        boolean nabAuthStatus = Boolean.valueOf(nabAuthStatusStr);
        return nabAuthStatus;
    }

    public final void setContextToken(String token) {

        // Tokens are kept in ContextTokenPref, apart from the general settings; setAccessToken and
        // the deactivation flag share this file.
        SharedPreferences preferences = context.getSharedPreferences("ContextTokenPref",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("ContextToken", token);
        edit.apply();
    }

    public final String getContextToken() {
        SharedPreferences preferences = context.getSharedPreferences("ContextTokenPref",
                Context.MODE_PRIVATE);

        String contextToken = preferences.getString("ContextToken", "");
        // Logs only whether a token exists, never its value. An unset token comes back as an empty
        // string, not null.
        log.verboseFormat(TAG, "readContextToken, present: %b", contextToken != null && !contextToken.isEmpty());
        return contextToken;
    }

    public final void setAccessToken(String token) {

        SharedPreferences preferences = context.getSharedPreferences("ContextTokenPref",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("AccessToken", token);
        edit.apply();
    }

    public final String getAccessToken() {
        SharedPreferences preferences = context.getSharedPreferences("ContextTokenPref",
                Context.MODE_PRIVATE);

        String accessToken = preferences.getString("AccessToken", "");
        log.verboseFormat(TAG, "readAccessToken, present: %b", accessToken != null && !accessToken.isEmpty());
        return accessToken;
    }

    
    /**
     * The upload date, the upload file count and the download date each use their own preferences
     * file with a single key.
     */
    public final void setLastUploadDate(String date) {
        log.verboseFormat(TAG, "saveLastUploadDate(%s)", date);
        SharedPreferences preferences = context.getSharedPreferences(
                "last_upload_date_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("last_upload_date", date);
        edit.apply();
    }

    public final void setLastUploadedFileCount(int count) {
        log.verboseFormat(TAG, "saveLastUploadedFileCount(%d)", count);
        SharedPreferences preferences = context.getSharedPreferences(
                "lastupload_file_count_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        // Stored as a native int in its own file, so this class's getInt, which reads ch_prefs,
        // does not see it.
        edit.putInt("lastupload_file_count", count);
        edit.apply();
    }
    
    public final void setInitialSyncFinished(boolean status){
        log.verboseFormat(TAG, "saveInitialSyncFinished(%b)", status);
        SharedPreferences preferences = context.getSharedPreferences(
                        "GeneralPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        // Native boolean in GeneralPref, read by isInitialSyncFinished with default false.
        edit.putBoolean("initial_sync_finished", status);
        edit.apply();
    }
    
    public final void setPartiallySyncStarted(boolean status){
        log.verboseFormat(TAG, "savePartiallySyncStatus(%b)", status);
        SharedPreferences preferences = context.getSharedPreferences(
                        "GeneralPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        // Read by isPartiallySyncStarted, which also defaults to false.
        edit.putBoolean("partially_sync_started", status);
        edit.apply();   
    }
    
    public final void setLastDownloadDate(String date) {
        log.verboseFormat(TAG, "saveLastDownloadDate(%s)", date);
        SharedPreferences preferences = context.getSharedPreferences(
                "last_download_date_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("last_download_date", date);
        edit.apply();
    }   
    
    public final boolean isInitialSyncFinished() {
        SharedPreferences preferences = context.getSharedPreferences(
                "GeneralPref", Context.MODE_PRIVATE);
        boolean readInitialSyncStatus = preferences.getBoolean(
                "initial_sync_finished", false);
        log.verboseFormat(TAG, "readInitialSyncStatus(): %b", readInitialSyncStatus);
        return readInitialSyncStatus;

    }
    
    public final boolean isPartiallySyncStarted() {
        SharedPreferences preferences = context.getSharedPreferences(
                "GeneralPref", Context.MODE_PRIVATE);
        boolean readPartiallySyncStatus = preferences.getBoolean(
                "partially_sync_started", false);
        log.verboseFormat(TAG, "readPartiallySyncStatus(): %b", readPartiallySyncStatus);
        return readPartiallySyncStatus;
    }
    
    /**
     * App version code stored at the last version check.
     */
    public final int getClientConfigAppVersion() {
        String ret = getString("client_config_app_version", "0");

        // Parses the version code saved by checkVersionChange. It is 0 when none has been saved
        // yet, which checkVersionChange treats as a first run.
        return Integer.valueOf(ret);
    }

    public final void checkVersionChange() {

        // The stored values must be read before the puts below overwrite them with the installed
        // version code and name.
        int cachedAppVersion = getClientConfigAppVersion();
        int realAppVersion = packageNameHelper.getVersionCode();
        putString("client_config_app_version", String.valueOf(realAppVersion));


        // Compare the version names
        String cachedAppVersionName = packageNameHelper.getVersionName();
        String savedAppVersionName = getString("previous_app_version_name", "");
        // Shows what's new in three cases: no version code was stored; the code rose and no name
        // was saved; or the saved name differs, ignoring case, and the code rose. Example: stored
        // 10 and "2.1" with installed 11 and "2.2" sets the flag, while installed 11 and "2.1"
        // leaves it unchanged. This method only ever sets the flag to true, never false.
        if (cachedAppVersion == 0 || (cachedAppVersion > 0 && realAppVersion > cachedAppVersion
                && savedAppVersionName.isEmpty())
                || (!savedAppVersionName.isEmpty() && !savedAppVersionName.equalsIgnoreCase(cachedAppVersionName)
                && realAppVersion > cachedAppVersion)) {
            setDisplayWhatsNew(true);
        }
        // Saved on every call, so the next run compares against the current name.
        putString("previous_app_version_name", cachedAppVersionName);
    }

    public final boolean isDvAccountDeactivated() {
        SharedPreferences preferences = context.getSharedPreferences("ContextTokenPref",
                Context.MODE_PRIVATE);

        // Native boolean in ContextTokenPref, written by setDvAccountDeactivated; false when
        // unset.
        final boolean dvAccoutDeactivated = preferences.getBoolean("dv_account_deactivated", false);
        log.verboseFormat(TAG, "readDvAccountDeactivated = %b", dvAccoutDeactivated);
        return dvAccoutDeactivated;
    }

    public final void setDvAccountDeactivated(boolean dvAccountDeactivated) {

        SharedPreferences preferences = context.getSharedPreferences("ContextTokenPref",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("dv_account_deactivated", dvAccountDeactivated);
        edit.apply();
    }

    public final boolean isInDebugMode() {
        SharedPreferences preferences = context.getSharedPreferences("GeneralPref",
                Context.MODE_PRIVATE);
        // Defaults to true when the key has never been written.
        final boolean inDebugMode = preferences.getBoolean("in_debug_mode", true);
        log.verboseFormat(TAG, "inDebugMode = %b", inDebugMode);
        return inDebugMode;
    }

    public final boolean isMctDisabled() {
        // String-stored flag: only "true", ignoring case, reads as true.
        String isMctDisabledStr = getString("mct_disabled_data", "false");
        boolean isMctDisabled = Boolean.valueOf(isMctDisabledStr);

        return isMctDisabled;
    }
    
    /**
     * Initializes the app installation time; will not recalculate it on consecutive calls;
     */
    public final void initAppInstalledTime() {
        SharedPreferences preferences = context.getSharedPreferences("GeneralPref",
                Context.MODE_PRIVATE);
        // A value of 0 marks "not yet recorded". The first call stores the current time in
        // milliseconds, and later calls keep that value.
        long installed = preferences.getLong("app_installed_time", 0L);
        //calculates this only when the prefs field is populated with default 0 value;
        if (0L == installed) {
            SharedPreferences.Editor edit = preferences.edit();
            edit.putLong("app_installed_time", System.currentTimeMillis());
            edit.apply();
        }
    }
    
    /**
     * Returns the timestamp of the application installation time
     * 
     * @return a long timestamp 
     */
    public final Long getAppInstalledTime() {
       SharedPreferences preferences = context.getSharedPreferences("GeneralPref",
                Context.MODE_PRIVATE);
       // Returns 0 until initAppInstalledTime has run.
       return preferences.getLong("app_installed_time", 0L);
    }

    /**
     * endFlashbackTime is boxed, so passing null throws NullPointerException when it is unboxed
     * for putLong. Both timestamps go through one editor and are applied together.
     */
    public final void setFlashBackWeek(long startFlashBackTime, Long endFlashbackTime) {

        SharedPreferences preferences = context.getSharedPreferences(
                "GeneralPref", Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong("flash_back_week_start_timestamp", startFlashBackTime);
        edit.putLong("flash_back_week_end_timestamp", endFlashbackTime);
        edit.apply();
    }

    /**
     * This method consumes reset flag.
     * @return true if reset flag was set (and clears preference entry), false otherwise
     */
    public final boolean consumeResetPending() {
        boolean resetPending = false;
        SharedPreferences preferences = context.getSharedPreferences("GeneralPref",
                Context.MODE_PRIVATE);
        if (preferences.getBoolean("resetPending", false)) {
            // Read-and-clear: the entry is removed once seen, so a second call returns false until
            // the flag is set again.
            preferences.edit().remove("resetPending").apply();
            resetPending = true;
        }
        return resetPending;
    }

    /**
     * Reads the native long written by setFlashBackWeek; returns 0 when unset.
     */
    public final long getFlashBackWeekStart() {
        return context.getSharedPreferences("GeneralPref", Context.MODE_PRIVATE).getLong("flash_back_week_start_timestamp", 0L);
    }

    public final long getFlashBackWeekEnd() {
        return context.getSharedPreferences("GeneralPref", Context.MODE_PRIVATE).getLong("flash_back_week_end_timestamp", 0L);
    }

    public final long getSaveFlashBackAlarmTime() {
        // Reads ch_prefs, not GeneralPref where the flash-back week timestamps live; returns 0
        // when unset.
        return context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).getLong("save_flash_back_alarm_time", 0L);
    }

    public final void setDisplayWhatsNew(boolean display) {
        String displayStr = String.valueOf(display);
        putString("display_whats_new", displayStr);
    }

    public final boolean isDisplayWhatsNew() {
        // Defaults to "true", so this reports true until setDisplayWhatsNew(false) stores "false".
        String displayStr = getString("display_whats_new", "true");
        boolean display = Boolean.valueOf(displayStr);
        return display;
    }

    /**
     * Puts into shared preferences
     */
    public final void putInt(String key, int value) {
        // Writes "ch_prefs", while putString and putBoolean write GeneralPref. Read these values
        // back with getInt.
        SharedPreferences.Editor editor = context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Loads preference values from shared preferences
     */
    public final int getInt(String key, int defValue) {
        // Reads ch_prefs to match putInt; a key stored there with a type other than int throws
        // ClassCastException.
        SharedPreferences sharedPrefs = context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
        return sharedPrefs.getInt(key, defValue);
    }

    /**
     * Exposes the ch_prefs file directly, so callers can read or edit keys that this class has no
     * method for.
     */
    public final SharedPreferences getChPreferences() {
        return context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Same write as putChPrefFlag: a native boolean in ch_prefs.
     */
    public final void putChPrefBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * False until a true value is stored under this key in ch_prefs.
     */
    public final boolean isUpgradeForStoriesAlarmRegistered() {
        return context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE)
                .getBoolean("upgrade_for_stories_alarm_registration", false);
    }

    public final void putChPrefFlag(String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public final boolean isUpgradeForPremiumStorageAlarmRegistered() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("upgrade_for_premium_storage_alarm_registration", false);
    }
    
    public final void putLong(String key, long value) {
        SharedPreferences preferences = context.getSharedPreferences("GeneralPref",
                Context.MODE_PRIVATE);
        
        SharedPreferences.Editor edit = preferences.edit();
        // The long is stored as a string in GeneralPref. Reading it with SharedPreferences.getLong
        // would throw ClassCastException, so use PreferenceManager.getLong.
        edit.putString(key, String.valueOf(value));
        edit.apply();
    }

    public final long getLong(String key, long defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences("GeneralPref",
                Context.MODE_PRIVATE);
        // Parses the string written by putLong. The default is passed as text, so a missing key
        // gives defaultValue back. Example: putLong("k", 42) stores "42", which is read back as
        // 42. Keys stored as native longs in GeneralPref, such as app_installed_time, throw
        // ClassCastException here.
        return Long.valueOf(preferences.getString(key, String.valueOf(defaultValue)));
    }
}
