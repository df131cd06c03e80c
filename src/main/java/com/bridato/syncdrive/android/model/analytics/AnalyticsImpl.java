/*
 * Implements the Analytics interface by forwarding each call to the static Localytics API, logging
 * most of them at verbose level. Profile attribute setters check the "analytics" SharedPreferences
 * and skip sending a value equal to the last one stored for that key. A session is started by
 * integrating Localytics with the app key that ApiConfigManager resolves for the injected config
 * name. Debug page events and isReady both depend on a test key being set, or on the app key being
 * the literal placeholder. setUserId hashes the id before setting it as the customer id.
 */
package com.bridato.syncdrive.android.model.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.localytics.android.Localytics;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.Security;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.analytics.AnalyticsConstants;
import com.minonia.android.util.Log;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class AnalyticsImpl implements Analytics, AnalyticsConstants {

    private final ApiConfigManager apiConfigManager;

    /**
     * Config name passed to ApiConfigManager.getAnalyticsKey to pick the Localytics app key.
     */
    protected final String analyticsConfig;

    private final Security security;

    private final Context context;

    private final Log log;

    /**
     * Holds the last value sent for each deduplicated profile attribute, keyed by attribute name.
     */
    private final SharedPreferences preferences;

    @Inject
    public AnalyticsImpl(@Named("analytics") final SharedPreferences preferences,
                         @Named("analytics_config") final String analyticsConfig,
                         final ApiConfigManager apiConfigManager,
                         final Security security,
                         final Context context, final Log log) {
        this.preferences = preferences;
        this.apiConfigManager = apiConfigManager;
        this.analyticsConfig = analyticsConfig;
        this.security = security;
        this.context = context;
        this.log = log;
    }

    @Override
    public final void trackActivityIntent(final Activity activity, final Intent intent) {
        Localytics.onNewIntent(activity, intent);
    }

    @Override
    public final void trackScreen(final String registrationId) {
        // Despite the method name, the value is handed to Localytics as the push registration id.
        Localytics.setPushRegistrationId(registrationId);
    }

    @Override
    public final void trackBundle(final Bundle bundle) {
        // Hands the bundle to Localytics as a received push notification.
        Localytics.handlePushNotificationReceived(bundle);
    }

    @Override
    public final void startSession() {
        Localytics.integrate(context, apiConfigManager.getAnalyticsKey(analyticsConfig));
    }

    @Override
    public final void endSession() {
        // Closes first and then uploads, so the just-closed session is included in the upload.
        Localytics.closeSession();
        Localytics.upload();
    }

    @Override
    public final void trackIntent(final Intent intent) {
        // Opens a session, uploads pending data, then lets Localytics check the intent for test
        // mode.
        Localytics.openSession();
        Localytics.upload();
        Localytics.handleTestMode(intent);
    }
    
    @Override
    public final void flush() {
        Localytics.upload();
    }

    @Override
    public final void trackException(String pageName) {
        log.verboseFormat("ClientAnalytics", "tagScreen : pageName = %s", pageName);
        Localytics.tagScreen(pageName);
    }
    
    @Override
    public final void trackEventWithParams(String eventName, Map<String, String> params) {
        log.verboseFormat("ClientAnalytics", "tagEvent : eventName = %s, params %s", eventName, params);
        Localytics.tagEvent(eventName, params);
    }

    @Override
    public final void trackEventWithLabel(String eventName, String label, String value) {
        // Wraps the single label/value pair in a one-entry attribute map.
        ArrayMap<String, String> attributes = new ArrayMap<String, String>();
        attributes.put(label, value);
        log.verboseFormat("ClientAnalytics", "tagEvent : eventName = %s, params %s", eventName, attributes);
        Localytics.tagEvent(eventName, attributes);
    }

    // Only sent when a test key is configured
    @Override
    public final void trackPageWithParams(String eventName, Map<String, String> params) {
        final String testkey = apiConfigManager.getAnalyticsTestKey();
        // Also sends when the configured app key equals the placeholder, compared without regard
        // to case. The event name is prefixed, so "Home" is sent as "Debug Home".
        if (!TextUtils.isEmpty(testkey) || "YOUR_LOCALYTICS_APP_KEY".equalsIgnoreCase(apiConfigManager.getAnalyticsKey(analyticsConfig))) {
            trackEventWithParams("Debug " + eventName, params);
        }
    }

    @Override
    public final void trackSocialEvent(String key, String value, String scope) {
        // Always deduplicates against the stored value.
        trackEventFlagged(key, value, scope, true);
    }

    // When flag is set, the attribute is only sent if it differs from the stored value
    @Override
    public final void trackEventFlagged(String key, String value, String scope, boolean flag) {
        if (flag) {
            final String old = preferences.getString(key, null);
            // A null stored value means this key was never sent. The preference is written only
            // after sending, so an equal later value is skipped.
            if (old == null || !old.equals(value)) {
                sendProfileAttribute(key, value, scope);
                preferences.edit().putString(key, value).apply();
            }
        } else {
            sendProfileAttribute(key, value, scope);
        }
    }

    private void sendProfileAttribute(String key, String value, String scope) {
        log.verboseFormat("ClientAnalytics",
                "setProfileAttribute attribute : " + key + " value :" + value + " scope :" + scope);
        // The scope "APP" maps to application scope and any other string to organization scope.
        // The scope must not be null because equals is called on it.
        Localytics.setProfileAttribute(key, value,
                scope.equals("APP") ? Localytics.ProfileScope.APPLICATION
                        : Localytics.ProfileScope.ORGANIZATION);
    }

    @Override
    public final void trackEventWithValue(String key, int value, String scope) {
        // -1 stands for "nothing stored". For example, with 3 stored, value 3 is skipped, while
        // value 5 is sent and 5 is stored.
        final int old = preferences.getInt(key, -1);
        if (-1 == old || old != value) {
            log.verboseFormat("ClientAnalytics",
                    "setProfileAttribute attribute : " + key + " value :" + value + " scope :" + scope);
            Localytics.setProfileAttribute(key, value,
                    scope.equals("APP") ? Localytics.ProfileScope.APPLICATION
                            : Localytics.ProfileScope.ORGANIZATION);
            preferences.edit().putInt(key, value).apply();
        }
    }
    
    @Override
    public final void trackTiming(String attribute, long value) {
        // Adds value to the application-scoped attribute; it does not replace it.
        log.verboseFormat("ClientAnalytics", "incrementProfileAttribute attribute : %s value :%d", attribute, value);
        Localytics.incrementProfileAttribute(attribute, value, Localytics.ProfileScope.APPLICATION);
    }

    @Override
    public final void trackElapsed(String attribute, long value) {
        // Subtracts value from the application-scoped attribute.
        log.verboseFormat("ClientAnalytics", "decrementProfileAttribute attribute : %s value :%d", attribute, value);
        Localytics.decrementProfileAttribute(attribute, value, Localytics.ProfileScope.APPLICATION);
    }

    @Override
    public final void setUserId(String id) {
        if (!TextUtils.isEmpty(id)) {
            // Null or empty ids are ignored. Only the hash of the id's bytes (default charset)
            // leaves the device.
            final String profileId = security.hashBytes(id.getBytes());
            Localytics.setCustomerId(profileId);
            log.verboseFormat("CustomerId", profileId);
        }
    }

    @Override
    public final void trackCode(final int key, final String value) {
        // The int key is the Localytics custom dimension index, as used by AnalyticsProfileExtras
        // with 0 and 1.
        Localytics.setCustomDimension(key, value);
    }

    @Override
    public final void trackReferrer(final Intent in) {
        // Hands the intent to Localytics as an opened push notification.
        Localytics.handlePushNotificationOpened(in);
    }

    @Override
    public final void trackEvent(final String title, final String message) {
        final Map<String, String> params = new HashMap<String, String>();
        // Blank parts are replaced by defaults. For example, a null title with message "Oops"
        // sends Message = "Title : Oops" under "App Error".
        final String safeTitle = title == null || title.isEmpty()? "Title" : title;
        final String safeMessage = message == null || message.isEmpty()? "Message" : message;
        log.info("ClientAnalytics", "tagErrorDialogTitleAndMessage");
        params.put("Message", safeTitle + " : " + safeMessage);
        trackEventWithParams("App Error", params);
    }

    @Override
    public final boolean isReady() {
        final String testkey = apiConfigManager.getAnalyticsTestKey();
        // Uses the same condition as trackPageWithParams.
        return !TextUtils.isEmpty(testkey) || "YOUR_LOCALYTICS_APP_KEY".equalsIgnoreCase(apiConfigManager.getAnalyticsKey(analyticsConfig));
    }

}
