package com.bridato.syncdrive.android.model.nab.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.nab.model.Feature;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.UnitValuePair;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.minonia.android.util.Log;
import com.torsavio.android.dsp.SimpleDb.Treasure;
import com.torsavio.android.dsp.session.SessionManager;
import com.torsavio.android.dsp.session.SessionManagerImpl;
import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.android.wsgModel.accountProperties.AccountProperties;
import com.torsavio.android.wsgModel.accountProperties.Attributes;
import com.torsavio.syncml.sdk.utils.Encryption;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The contacts account's state as the app keeps it: the "ch_prefs" preferences the contacts engine
 * and the app share, the engine's session and settings provider, and the account properties the
 * engine stores ("Account_props").
 */
@Singleton
public class NabUtil implements NabConstants {

    private static final String TAG = NabUtil.class.getSimpleName();
    private static final String CLOUD_ACCOUNT_TYPE = "com.brinotix.mediamanager.account";
    private static final long DAY_MILLIS = 24L * 3600L * 1000L;

    private final Context context;
    private final Log log;
    private final Encryption encryption;

    @Inject
    public NabUtil(Context context, Log log, Encryption encryption) {
        this.context = context;
        this.log = log;
        this.encryption = encryption;
    }

    public SharedPreferences getNabPreferences() {
        return context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
    }

    /**
     * The app's user agent: the name the string resource gives, the app's version, the Android
     * release and the device, e.g. "Cloud/1.2 (Android 9; Acme X1)".
     */
    public String generateUserAgent(int nameResId) {
        String version = "0";
        try {
            android.content.pm.PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null) {
                version = info.versionName;
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            log.verboseFormat(TAG, "no package info: %s", e.getMessage());
        }
        return String.format("%s/%s (Android %s; %s %s)", context.getString(nameResId), version,
                android.os.Build.VERSION.RELEASE, android.os.Build.MANUFACTURER, android.os.Build.MODEL);
    }

    /**
     * Keeps the app's user agent in the contacts engine's session (key "userAgent").
     */
    public void setUserAgentString(int nameResId) {
        getSessionManagerInstance(context).putString("userAgent", generateUserAgent(nameResId));
    }

    /**
     * Keeps whether the user cancelled the running backup from the status screen (nab preferences,
     * key "cancelled_by_user").
     */
    public void setCancelledByUser(boolean cancelled) {
        getNabPreferences().edit().putBoolean("cancelled_by_user", cancelled).apply();
    }

    public SessionManager getSessionManagerInstance(Context context) {
        return new SessionManagerImpl(context);
    }

    private SharedPreferences getHuxPreferences() {
        return context.getSharedPreferences("hux_prefs", Context.MODE_PRIVATE);
    }

    private int getAppState() {
        Integer state = Settings.SettingsTable.getIntSetting(context.getContentResolver(), "app.state");
        return state == null ? 0 : state.intValue();
    }

    public boolean isStateProvisioned() {
        return 1 == getAppState();
    }

    public boolean isStateProvisioningInProgress() {
        return 2 == getAppState();
    }

    public boolean isStateProvisioningError() {
        return 3 == getAppState();
    }

    /**
     * 1 when the contacts dataclass is switched on in the engine's settings, else 0.
     */
    public int getContactsSyncStatsFromDatabase() {
        Integer value = Settings.SettingsTable.getIntSetting(context.getContentResolver(), "contacts.sync");
        return value == null ? 0 : value.intValue();
    }

    /**
     * The line number of this device, digits only; null when the device does not tell it.
     */
    public String getDeviceMdn() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String number = telephonyManager == null ? null : telephonyManager.getLine1Number();
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        String digits = number.replaceAll("[^0-9]", "");
        // a leading country code 1 of an eleven digit number is not part of the MDN
        if (11 == digits.length() && digits.startsWith("1")) {
            digits = digits.substring(1);
        }
        return digits.isEmpty() ? null : digits;
    }

    /**
     * The account the contacts engine signed in with (kept by its token handler as "user_name").
     */
    public String getProvisionedMdnFromPreferences() {
        return getNabPreferences().getString("user_name", null);
    }

    /**
     * The provisioned account: the signed-in account, else the session's phone number.
     */
    public String getProvisionedMDN() {
        String mdn = getProvisionedMdnFromPreferences();
        if (TextUtils.isEmpty(mdn)) {
            mdn = getSessionManagerInstance(context).getString("phoneNumber", null);
        }
        return mdn;
    }

    /**
     * (555) 000-1234 for a ten digit number; any other number as it is.
     */
    public String getDisplayMdn(String mdn) {
        if (mdn != null && 10 == mdn.length() && TextUtils.isDigitsOnly(mdn)) {
            return "(" + mdn.substring(0, 3) + ") " + mdn.substring(3, 6) + "-" + mdn.substring(6);
        }
        return mdn;
    }

    public String getEmailAddress() {
        return Settings.SettingsTable.getStringSetting(context.getContentResolver(), "email.address");
    }

    public String getDecryptedValue(String value) {
        return value == null ? null : encryption.decrypt(value);
    }

    public boolean isAuthorizationTypeVZT() {
        return VZT_ACCOUNT_AUTH_TYPE.equalsIgnoreCase(getNabPreferences().getString("authtype", null));
    }

    public boolean isPrepaidAccount() {
        return PREPAID.equalsIgnoreCase(getNabPreferences().getString(ACCOUNT_TYPE, null));
    }

    public boolean isVZTLoginFromTools() {
        return getNabPreferences().getBoolean(VZT_SIGN_IN_FROM_TOOLS, false);
    }

    public boolean isMDNChangeDetected() {
        return getNabPreferences().getBoolean("MDN_CHANGED_RESET_APP", false);
    }

    /**
     * True when this device's line number is no longer the provisioned account's (an MDN
     * authorized account only): marks the app for a reset and, when asked, shows the error dialog.
     */
    public boolean checkMDNChange(boolean showDialog) {
        boolean changed = isMDNChangeDetected();
        if (!changed && isStateProvisioned() && !isAuthorizationTypeVZT()) {
            String deviceMdn = getDeviceMdn();
            String provisionedMdn = getProvisionedMdnFromPreferences();
            changed = deviceMdn != null && !TextUtils.isEmpty(provisionedMdn) && !deviceMdn.equals(provisionedMdn);
            if (changed) {
                log.info(TAG, "MDN changed from %s to %s", provisionedMdn, deviceMdn);
                getNabPreferences().edit().putBoolean("MDN_CHANGED_RESET_APP", true).apply();
            }
        }
        if (changed && showDialog) {
            startErrorDialog(1);
        }
        return changed;
    }

    /**
     * Shows the account suspended dialog when the account was marked suspended.
     */
    public boolean displayAccountSuspendedError() {
        boolean suspended = getNabPreferences().getBoolean("NAB_RESET_ACCOUNT_SUSPENDED", false);
        if (suspended) {
            startErrorDialog(4);
        }
        return suspended;
    }

    private void startErrorDialog(int resetCode) {
        Intent intent = new Intent(INTENT_ACTION_ERROR_DIALOG_ACTIVITY);
        intent.setPackage(context.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("nab_reset_code", resetCode);
        context.startActivity(intent);
    }

    /**
     * Drops the cloud account from the device and the provisioned state, and keeps the reason
     * under resetKey.
     */
    public void removeCloudAccountReset(String resetKey) {
        AccountManager accountManager = AccountManager.get(context);
        for (Account account : accountManager.getAccountsByType(CLOUD_ACCOUNT_TYPE)) {
            accountManager.removeAccountExplicitly(account);
        }
        ContentProviderUtils.createOrUpdateSetting(context.getContentResolver(), "app.state", 0);
        getNabPreferences().edit().putBoolean(resetKey, true).apply();
    }

    public void setLoggedOutFalse() {
        getNabPreferences().edit().putBoolean(LOGOUT, false).remove(LOGOUT_ON_DV_BLOCK).apply();
    }

    /**
     * Clears the app's contacts preferences; the account's authentication state goes with them.
     */
    public void wipePreferenceFile(AuthenticationStorage authenticationStorage) {
        getNabPreferences().edit().clear().apply();
        authenticationStorage.setLoggedIn(false);
    }

    public AccountProperties getAccountProperties() {
        return Treasure.open(context, ACCOUNT_PROPERTIES).getObject("account_properties", AccountProperties.class);
    }

    public void saveAccountProperties(AccountProperties accountProperties) {
        Treasure.open(context, ACCOUNT_PROPERTIES).putObject("account_properties", accountProperties);
        // listeners of newAccountPropertiesObservable hear of the change through this key
        getNabPreferences().edit().putLong("account_properties", System.currentTimeMillis()).apply();
    }

    public Attributes getAttributes() {
        AccountProperties accountProperties = getAccountProperties();
        return accountProperties == null ? null : accountProperties.getAttributes();
    }

    public AccountPropertiesObservable newAccountPropertiesObservable() {
        return new AccountPropertiesObservableImpl(getNabPreferences());
    }

    /**
     * The account properties' "mandatory" config value (1: a mandatory update), as the engine's
     * parser keeps it in the stored properties (their config's domain); 0 when none is set.
     */
    public int getUpdateCheckValueFromTreasure() {
        AccountProperties accountProperties = getAccountProperties();
        String mandatory = accountProperties == null || accountProperties.getConfig() == null ? null
                : accountProperties.getConfig().getDomain();
        try {
            return mandatory == null ? 0 : Integer.parseInt(mandatory.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Hours between two scheduled contacts syncs (the engine's "sync.interval.seconds" setting);
     * 0 when none is set.
     */
    public int getNabSyncInterval() {
        Integer seconds = Settings.SettingsTable.getIntSetting(context.getContentResolver(), "sync.interval.seconds");
        return seconds == null ? 0 : seconds.intValue() / 3600;
    }

    /**
     * True when the device's contacts have changes the last sync did not take (or no sync ran yet).
     */
    public boolean getContactPendingCount() {
        String account = isAuthorizationTypeVZT() ? getProvisionedMdnFromPreferences() : getDeviceMdn();
        if (account == null) {
            account = getProvisionedMdnFromPreferences();
        }
        com.torsavio.android.sync.provider.Dataclasses.DataclassStatistics stats =
                com.torsavio.android.sync.provider.Dataclasses.DataclassStatistics.getByDataclassName(
                        context.getContentResolver(), CONTACTS, account);
        return stats == null || 0 < stats.getPendingItemsCount() || 0 >= stats.getLastSuccessSyncTime();
    }

    public int getContactsCount(Context context) {
        Cursor cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] {ContactsContract.RawContacts._ID}, ContactsContract.RawContacts.DELETED + "=0", null, null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    public long getUpgradeFirstSyncRandomizeTime() {
        return getNabPreferences().getLong("upgrade_first_sync_randomize_time", 0L);
    }

    public void setUpgradeFirstSyncRandomizeTime(long time) {
        getNabPreferences().edit().putLong("upgrade_first_sync_randomize_time", time).apply();
    }

    public int getCalculatedRandomizationConfigDays() {
        return getNabPreferences().getInt(RANDOMIZATION_BASE_CONFIG_DAYS, 0);
    }

    public void setCalculatedRandomizationConfigDays(int days) {
        getNabPreferences().edit().putInt(RANDOMIZATION_BASE_CONFIG_DAYS, days).apply();
    }

    /**
     * A time drawn at random within the configured number of days from now, so that the devices
     * that upgrade together do not all run their first sync at once.
     */
    public long calculateFirstSyncTimeOnUpgrade() {
        int days = Math.max(1, getCalculatedRandomizationConfigDays());
        return System.currentTimeMillis() + (long) (new Random().nextDouble() * days * DAY_MILLIS);
    }

    public boolean isSyncTriggerAfterUpgrade() {
        return 0L != getUpgradeFirstSyncRandomizeTime();
    }

    /**
     * Forgets the first-sync-after-upgrade state.
     */
    public void resetAppUpgradeValue() {
        getNabPreferences().edit().remove("upgrade_first_sync_randomize_time").apply();
        getSessionManagerInstance(context).remove("upgrade_needed");
    }

    /**
     * The account properties' "vzw.selects.client.enabled" config (the engine's parser keeps it as
     * the config's debug flag).
     */
    public boolean isVzselectsOldFlowEnabled() {
        AccountProperties accountProperties = getAccountProperties();
        return accountProperties != null && accountProperties.getConfig() != null
                && accountProperties.getConfig().getDebug();
    }

    public void setAsGovtAccForVzSelects() {
        getNabPreferences().edit().putBoolean(GOVT_ACCOUNT_FEATURE_ENABLED, true).apply();
    }

    public void removeAsGovtAccForVzSelects() {
        getNabPreferences().edit().remove(GOVT_ACCOUNT_FEATURE_ENABLED).apply();
    }

    public void setGovtAccFeatureFlag() {
        getNabPreferences().edit().putBoolean(GOVT_ACCOUNT_HUX_STATUS, true).apply();
    }

    public void setContactOnlyEnabledVZSelects() {
        getNabPreferences().edit().putBoolean(VZ_SELECTS_CONTACTS_ONLY_ENABLED, true).apply();
    }

    public void settingUpVobsFeature() {
        getNabPreferences().edit().putBoolean(VOBS_FEATURE_SUPPORT, true).apply();
    }

    public boolean isGoogleContactEnabled() {
        return !getGoogleAccount().isEmpty();
    }

    public List<String> getGoogleAccount() {
        List<String> names = new ArrayList<>();
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            names.add(account.name);
        }
        return names;
    }

    /**
     * True when another contacts backup client is installed: another package that takes the sync
     * engine's sync requests.
     */
    public boolean checkPackagesIfBaClientInstalled() {
        Intent syncRequest = new Intent("com.minonia.android.sync.notifications.ACTION_SYNC_PENDING");
        for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(syncRequest, 0)) {
            if (receiver.activityInfo != null && !context.getPackageName().equals(receiver.activityInfo.packageName)) {
                return true;
            }
        }
        return false;
    }

    public boolean showTabletUI() {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private boolean isGranted(String[] permissions) {
        for (String permission : permissions) {
            if (PackageManager.PERMISSION_GRANTED != context.checkCallingOrSelfPermission(permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when a permission a phone cannot run without is still denied: storage, and the phone
     * state where the device has telephony (PermissionManager's required set, which
     * PermissionActivity asks for).
     */
    public boolean checkMandatorySelfPermissionsForMobile() {
        return !isGranted(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                ? PermissionConstant.storageAndPhonePermissions : PermissionConstant.storagePermissions);
    }

    /**
     * True when a permission a tablet cannot run without (storage) is still denied.
     */
    public boolean checkMandatorySelfPermissionsForTablet() {
        return !isGranted(PermissionConstant.storagePermissions);
    }

    /**
     * True when a tablet holds every permission it needs.
     */
    public boolean checkPermissionsForTablet() {
        return !checkMandatorySelfPermissionsForTablet();
    }

    public boolean getLocationServiceStatus() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    private SharedPreferences getStoryPreferences() {
        return context.getSharedPreferences("story_preference", Context.MODE_PRIVATE);
    }

    /**
     * True once the user followed the stories location reminder's link (its dismiss count).
     */
    public boolean locationReminderNotificationTapCount() {
        return 0 < getStoryPreferences().getInt("NOTIFICATION_DISMISS_COUNT", 0);
    }

    /**
     * True when the stories location reminder was never dismissed, or last dismissed more than
     * fifteen days ago.
     */
    public boolean checkIf15DaysLimitCrossed() {
        long dismissed = getStoryPreferences().getLong("NOTIFICATION_DISMISS_TIME", 0L);
        return 0L == dismissed || System.currentTimeMillis() - dismissed > 15L * DAY_MILLIS;
    }

    /**
     * Error 53 (the login page cannot be shown) when the system WebView is missing or disabled, 0
     * otherwise.
     */
    public int checkSystemWebViewUpgradeRequired() {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.google.android.webview", 0);
            return info.enabled ? 0 : 53;
        } catch (PackageManager.NameNotFoundException e) {
            return 53;
        }
    }

    public String getAppNameFromPackage(Activity activity) {
        String referrer = activity.getCallingPackage();
        if (referrer == null) {
            return null;
        }
        PackageManager packageManager = activity.getPackageManager();
        try {
            return String.valueOf(packageManager.getApplicationLabel(packageManager.getApplicationInfo(referrer, 0)));
        } catch (PackageManager.NameNotFoundException e) {
            return referrer;
        }
    }

    /**
     * The storage of the account's current plan, as the feature names it.
     */
    public String getAvailableStorageValue(SignUpObject signUpObject) {
        Feature feature = signUpObject == null ? null : signUpObject.getExistingFeature();
        if (feature == null) {
            return null;
        }
        UnitValuePair storage = UnitValuePair.fromBytes(Math.round(feature.quota * 1024.0 * 1024.0));
        storage.setRounded(true);
        return String.valueOf(storage);
    }

    public SignUpObject getSignupObjectOnPostAccountSummary(Map<String, Object> response) {
        return response == null ? null : SignUpObject.parseSignUpGetAccountSummaryResponse(context, response);
    }

    /**
     * Keeps the storage account's status from an account summary answer for the media screens.
     */
    public void checkAndUpdateDVAccountStatus(Map<String, Object> response,
            SyncConfigurationPrefHelper syncConfigurationPrefHelper, AuthenticationStorage authenticationStorage) {
        if (response == null) {
            return;
        }
        SharedPreferences.Editor editor = getNabPreferences().edit();
        Object status = response.get(DV_ACCOUNT_STATUS_CODE);
        if (status instanceof Integer) {
            editor.putInt(DV_ACCOUNT_STATUS_CODE, (Integer) status);
        } else {
            editor.remove(DV_ACCOUNT_STATUS_CODE);
        }
        if (response.containsKey(DATE_TO_REACTIVATE_DV)) {
            editor.putString(DATE_TO_REACTIVATE_DV, (String) response.get(DATE_TO_REACTIVATE_DV));
        }
        editor.apply();
    }

    /**
     * Starts the wifi login screen (the action is the package name plus ".wifilogin").
     */
    public void launchWifiActivity(Context context) {
        Intent intent = new Intent(context.getPackageName() + ".wifilogin");
        intent.setPackage(context.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(USE_DEFAULT_RESULT_HANDLER, true);
        context.startActivity(intent);
    }

    /**
     * Opens the terms of service screen (the ui's, named as the eligibility service names its
     * screens) for the mandatory update, on the handler's thread.
     */
    public void launchTermsOfServiceUpdate(final Context context, Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClassName(context, "com.bridato.syncdrive.android.ui.nab.TermsOfService");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("terms_of_service_update", true);
                context.startActivity(intent);
            }
        });
    }

    /** Opens the app store's page of the named package (ErrorDisplayer: the app that signs the user in). */
    public final void launchPlaystore(String packageName, android.app.Activity activity) { activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=" + packageName))); }
}
