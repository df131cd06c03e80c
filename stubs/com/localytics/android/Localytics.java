/* Stand-in for the Localytics analytics SDK (not served by Maven Central): the app's analytics reporting. */
package com.localytics.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps what the app reports in memory, the way the SDK holds it until it uploads: the app key,
 * the session, the tagged screens and events, the profile attributes per scope, the customer id
 * and custom dimensions. upload() hands the tagged screens and events on (here: drops them, there
 * is no analytics service); nothing leaves the device.
 */
public final class Localytics {

    public enum ProfileScope { APPLICATION, ORGANIZATION }

    private static String appKey;
    private static boolean sessionOpen;
    private static String customerId;
    private static String pushRegistrationId;
    private static final Map<String, String> customDimensions = new HashMap<>();
    private static final Map<ProfileScope, Map<String, Object>> profile = new HashMap<>();
    private static final List<String> pending = new ArrayList<>();

    private Localytics() {
    }

    public static synchronized void integrate(Context context, String key) {
        appKey = key;
    }

    public static synchronized void openSession() {
        sessionOpen = true;
    }

    public static synchronized void closeSession() {
        sessionOpen = false;
    }

    public static synchronized void upload() {
        pending.clear();
    }

    public static synchronized void tagScreen(String screen) {
        pending.add("screen:" + screen);
    }

    public static synchronized void tagEvent(String event, Map<String, String> attributes) {
        pending.add("event:" + event + (attributes == null ? "" : new LinkedHashMap<>(attributes).toString()));
    }

    public static synchronized void setProfileAttribute(String attribute, String value, ProfileScope scope) {
        scope(scope).put(attribute, value);
    }

    public static synchronized void setProfileAttribute(String attribute, long value, ProfileScope scope) {
        scope(scope).put(attribute, value);
    }

    public static synchronized void incrementProfileAttribute(String attribute, long value, ProfileScope scope) {
        Object old = scope(scope).get(attribute);
        long current = old instanceof Long ? (Long) old : 0L;
        scope(scope).put(attribute, current + value);
    }

    public static synchronized void decrementProfileAttribute(String attribute, long value, ProfileScope scope) {
        incrementProfileAttribute(attribute, -value, scope);
    }

    private static Map<String, Object> scope(ProfileScope scope) {
        Map<String, Object> values = profile.get(scope);
        if (values == null) {
            values = new HashMap<>();
            profile.put(scope, values);
        }
        return values;
    }

    public static synchronized void setCustomerId(String id) {
        customerId = id;
    }

    public static synchronized void setCustomDimension(int dimension, String value) {
        customDimensions.put(String.valueOf(dimension), value);
    }

    public static synchronized void setPushRegistrationId(String registrationId) {
        pushRegistrationId = registrationId;
    }

    public static void handlePushNotificationReceived(Bundle data) {
        // a push message of the analytics service: none is sent here
    }

    public static void handlePushNotificationOpened(Intent intent) {
        // a push message of the analytics service: none is sent here
    }

    public static void handleTestMode(Intent intent) {
        // the SDK's test mode is opened by its own links: none here
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        handleTestMode(intent);
    }
}
