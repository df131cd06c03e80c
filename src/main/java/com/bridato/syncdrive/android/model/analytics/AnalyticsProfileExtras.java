/*
 * Reports account profile data from the stored sign-up object to analytics. It sends the storage
 * quota and paid/free status as custom dimensions 0 and 1, a hashed user id, and storage tier and
 * a derived user type as deduplicated profile attributes. With no stored sign-up object, both
 * dimensions are set to "Unknown (Not Logged In)". It then reports the device MDN, which needs
 * READ_PHONE_STATE; without that permission a listener is registered so updateMdn runs again when
 * permissions change.
 */
package com.bridato.syncdrive.android.model.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.nab.utils.JsonStore;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.util.UnitValuePair;
import com.minonia.android.analytics.Analytics;
import com.vzp.pdi.analytics.localytics.VZLocalyticsUtil;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class AnalyticsProfileExtras {

    private final Provider<PermissionManager> permissionManagerProvider;

    private final SharedPreferences preferences;

    private final Context context;

    private final JsonStore jsonStore;

    private final NabUtil nabUtil;

    private final Analytics analytics;

    /**
     * One instance is created in the constructor, so the instance removed is the same one that was
     * added.
     */
    private PermissionManager.OnPermissionsChangedListener permissionsListener;

    @Inject
    public AnalyticsProfileExtras(@Named("analytics") final SharedPreferences preferences,
                                  final JsonStore jsonStore,
                                  final Provider<PermissionManager> permissionManagerProvider,
                                  final NabUtil nabUtil,
                                  final Context context, final Analytics analytics) {
        this.permissionManagerProvider = permissionManagerProvider;
        this.preferences = preferences;
        // Keeps the application context rather than the caller's context.
        this.context = context.getApplicationContext();
        this.jsonStore = jsonStore;
        this.nabUtil = nabUtil;
        this.analytics = analytics;
        permissionsListener = new PermissionManager.OnPermissionsChangedListener() {

            @Override
            public final void onPermissionsChanged() {
                updateMdn();
            }
        };
    }

    public final void reportProfileAttributes() {
        final SignUpObject signUp = jsonStore.getObject("sign_up_object_13_5", SignUpObject.class);
        if (signUp != null) {
            if (signUp.getExistingFeature() != null) {
                analytics.trackCode(0, formatStorageQuota(signUp));
                // A charge above zero counts as paid; a charge of 0.0 reports "Free".
                if (0d < signUp.getExistingFeature().getChargeDouble()) {
                    analytics.trackCode(1, "Paid");
                } else {
                    analytics.trackCode(1, "Free");
                }
            }
            analytics.setUserId(signUp.lcid);
            if (signUp.getExistingFeature() != null) {
                analytics.trackSocialEvent("Cloud Storage Tier", formatStorageQuota(signUp),
                        "APP");
            }
            String userType = null;
            // Defaults to 0 when the status is not stored, which matches none of the codes below.
            int accountStatus = nabUtil.getNabPreferences().getInt("dvAccountStatusCode", 0);
            // The first match wins: prepaid, then the status codes, then a positive charge. For
            // example, a prepaid account with status 4548 is reported as "Prepaid". If nothing
            // matches, no User Type is sent.
            if (nabUtil.isPrepaidAccount()) {
                userType = "Prepaid";
            }  else if(accountStatus == 4546) {
                userType = "Contacts Only Free User";
            } else if (accountStatus == 4548) {
                userType = "SFO Block";
            } else if (accountStatus == 4552) {
                userType = "Government Account";
            } else if (signUp.getExistingFeature() != null && signUp.getExistingFeature().charge != null
                    && Float.valueOf(signUp.getExistingFeature().charge) > 0) {
                userType = "Premium User";
            }
            if(userType != null) {
                analytics.trackSocialEvent("User Type", userType,
                        "APP");
            }
        } else {
            analytics.trackCode(0, "Unknown (Not Logged In)");
            analytics.trackCode(1, "Unknown (Not Logged In)");
        }
        updateMdn();
    }

    // Reports the MDN once the phone state permission is granted, otherwise waits for it
    final void updateMdn() {
        final PermissionManager permissionsManager = permissionManagerProvider.get();
        if (permissionsManager.hasPermission(context, android.Manifest.permission.READ_PHONE_STATE)) {
            final String prefMdn = preferences.getString("MDN", null);
            // The raw device MDN is compared and stored, not the formatted one, so an unchanged
            // number is not re-sent.
            if (prefMdn == null || !prefMdn.equals(nabUtil.getDeviceMdn())) {
                String mdn = VZLocalyticsUtil.formatMdn(nabUtil.getDeviceMdn());
                if (TextUtils.isEmpty(mdn)) {
                    mdn = "Unknown";
                }
                // Deduplication is already done through the "MDN" preference, so the flagged check
                // is turned off.
                analytics.trackEventFlagged("MDN", mdn, "APP", false);
                preferences.edit().putString("MDN", nabUtil.getDeviceMdn()).apply();
            }
            // Once the permission is present the listener is dropped, so later permission changes
            // do not run this again.
            permissionManagerProvider.get().removeListener(permissionsListener);
        } else {
            permissionManagerProvider.get().addListener(permissionsListener);
        }
    }

    private static String formatStorageQuota(SignUpObject signUp) {
        // Treats quota as megabytes and converts it to bytes. For example, quota 2.5 gives
        // round(2621440.0) = 2621440 bytes before rounded formatting.
        final UnitValuePair storage = UnitValuePair.fromBytes(Math.round(signUp.getExistingFeature().quota * 1024.0 * 1024.0));
        storage.setRounded(true);
        return String.valueOf(storage);
    }
}
