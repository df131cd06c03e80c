/*
 * Logout helpers: one broadcasts a logout intent carrying the package's signing certificate bytes,
 * and the others write flags into the NAB preferences. nabUtil and packageSignatureHelperProvider
 * are field-injected after the constructor runs. Each public method uses one of them, so none may
 * be called before injection completes.
 */
package com.bridato.syncdrive.android.model.nab.utils;

import android.content.Context;
import android.content.Intent;

import com.bridato.syncdrive.android.model.util.PackageNameHelper;
import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class LogoutUtil {
    @Inject
    NabUtil nabUtil;
    @Inject
    Provider<PackageSignatureHelper> packageSignatureHelperProvider;
    private Context context;
    private SyncConfigurationPrefHelper syncConfigurationPrefHelper;
    private PackageNameHelper packageNameHelper;

    @Inject
    public LogoutUtil(Context context, SyncConfigurationPrefHelper syncConfigurationPrefHelper, PackageNameHelper packageNameHelper) {
        this.context = context;
        this.syncConfigurationPrefHelper = syncConfigurationPrefHelper;
        this.packageNameHelper = packageNameHelper;
    }

    public void updateContactsDataClassPref() {
        // Copies the current contacts.sync setting into the NAB preferences under
        // IS_CONTACTS_DATACLASS_SELECTED.
        final boolean isDataClassSelected = syncConfigurationPrefHelper.isSettingEnabled("contacts.sync");
        nabUtil.getNabPreferences().edit().putBoolean("IS_CONTACTS_DATACLASS_SELECTED", isDataClassSelected).apply();
    }

    /**
     * The broadcast of the logout intent
     *
     * @param extra name of a boolean extra to set to true, or null for none
     * @param swap  value of the PARAM_GET_TOKEN_FROM_WIFI_SCREEN extra
     */
    public void doLogout(String extra, boolean swap) {
        // The helper is fetched from its Provider on each logout.
        final byte[] cert_bytes = packageSignatureHelperProvider.get().getCertificateBytes();
        // The action is built from the package name, so package "a.b" gives the action
        // "a.b.LOGOUT"; receivers must register for that exact string.
        final Intent intent = new Intent(packageNameHelper.getPackageName() + ".LOGOUT");
        intent.putExtra("cert_bytes", cert_bytes);
        if (null != extra) {
            // The caller's extra name is used as given and always set to true.
            intent.putExtra(extra, true);
        }

        intent.putExtra("PARAM_GET_TOKEN_FROM_WIFI_SCREEN", swap);

        // The intent is broadcast without a permission, so it reaches every receiver registered
        // for this action.
        context.sendBroadcast(intent);
    }

    /**
     * Sets the logout_on_DV_block pref to true.
     */
    public void setLogoutOnDVBlockPref() {
        // Only ever sets the flag to true; nothing in this class clears it.
        nabUtil.getNabPreferences().edit().putBoolean("logout_on_DV_block", true).apply();
    }


}
