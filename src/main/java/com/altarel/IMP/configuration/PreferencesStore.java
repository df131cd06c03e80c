/*
 * Every method opens the same private preferences file through the application context from
 * AppContext, so AppContext must be set up before any call. Scalar values are stored directly;
 * objects are Java-serialized and stored as Base64 strings; a string list is spread over a size
 * key plus one key per index. The two instance methods at the end only show cloud sync error
 * alerts and touch no preferences.
 */
package com.altarel.IMP.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Base64;

import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.NotificationCenter;
import com.altarel.util.TagLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers over one private SharedPreferences file named
 * "com.altarel.RealTimesSDK_preferences". Every write commits with apply() and then posts
 * "prefsDidChange".
 */
public class PreferencesStore {

    /**
     * Ignores the context and returns a fixed base name. Each caller appends "_preferences" to
     * form the file name, so changing either side moves all stored values to a different file.
     */
    public static String getPreferencesName(Context context) {
        return "com.altarel.RealTimesSDK";
    }

    public static void putObject(String key, Object value) {
        Context context = AppContext.getInstance()
                .getApplicationContext();

        SharedPreferences prefs = context.getSharedPreferences(
                getPreferencesName(context) + "_preferences",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        // Stays null when value is null or serialization fails. Writing a null string through
        // putString removes the key, so in either case any earlier value for the key is erased,
        // and the change notification is still posted.
        String serializedValue = null;
        if (value != null) {
            try {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                ObjectOutputStream os = new ObjectOutputStream(bo);
                os.writeObject(value);
                os.close();

                // NO_WRAP keeps the Base64 text on one line; getObject decodes with the same flag.
                serializedValue = Base64.encodeToString(bo.toByteArray(),
                        Base64.NO_WRAP);
            } catch (Exception e) {
                TagLogger.error("RP-Application",
                        "Could not serialize object",
                        e);
            }
        }

        editor.putString(key, serializedValue);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after this sees the new value.
        editor.apply();

        notifyPrefsChanged();
    }

    public static void putString(String key, String value) {
        Context context = AppContext.getInstance()
                .getApplicationContext();

        SharedPreferences prefs = context.getSharedPreferences(
                getPreferencesName(context) + "_preferences",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();

        notifyPrefsChanged();
    }

    public static long getLong(String key, long defaultValue) {
        Context context = AppContext.getInstance()
                .getApplicationContext();

        SharedPreferences prefs = context.getSharedPreferences(
                getPreferencesName(context) + "_preferences",
                Context.MODE_PRIVATE);

        return prefs.getLong(key, defaultValue);
    }

    public static void putLong(String key, long value) {
        Context context = AppContext.getInstance()
                .getApplicationContext();

        SharedPreferences prefs = context.getSharedPreferences(
                getPreferencesName(context) + "_preferences",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();

        notifyPrefsChanged();
    }

    public static void putBoolean(String key, boolean value) {
        Context context = AppContext.getInstance()
                .getApplicationContext();

        SharedPreferences prefs = context.getSharedPreferences(
                getPreferencesName(context) + "_preferences",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();

        notifyPrefsChanged();
    }

    public static void putStringList(String key, List<String> values) {
        Context context = AppContext.getInstance()
                .getApplicationContext();

        SharedPreferences prefs = context.getSharedPreferences(
                getPreferencesName(context) + "_preferences",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        // For key "recent" and the list ["a", "b"], this writes recent_size=2, recent_0="a" and
        // recent_1="b". A null list throws NullPointerException. If a shorter list is written
        // later, the old higher-index entries stay in the file; getStringList ignores them because
        // it reads only up to the stored size.
        editor.putInt(key + "_size", values.size());

        for (int i = 0; i < values.size(); i++) {
            // A null element is written as a null string, which removes that index key, so
            // getStringList returns "" in its place.
            editor.putString(key + "_" + i, values.get(i));
        }

        editor.apply();

        notifyPrefsChanged();
    }

    public static Object getObject(String key, Object defaultValue) {

        Context context = AppContext.getInstance()
                .getApplicationContext();

        SharedPreferences prefs = context.getSharedPreferences(
                getPreferencesName(context) + "_preferences",
                Context.MODE_PRIVATE);

        String objectStr = prefs.getString(key, null);

        // A missing key and an empty string both return defaultValue without any attempt to
        // decode.
        if (objectStr == null || objectStr.length() == 0) {
            return defaultValue;
        }

        try {
            byte[] data = Base64.decode(objectStr, Base64.NO_WRAP);
            ByteArrayInputStream bi = new ByteArrayInputStream(data);
            ObjectInputStream oi = new ObjectInputStream(bi);

            // Returns whatever type was serialized, and the caller must cast it. A corrupt value,
            // or one whose class no longer matches, is logged and treated as absent.
            return oi.readObject();
        } catch (Exception e) {
            TagLogger.error("RP-Application",
                    "Could not deserialize object",
                    e);
            return defaultValue;
        }
    }

    public static void removeStringList(String key) {
        Context context = AppContext.getInstance()
                .getApplicationContext();

        SharedPreferences prefs = context.getSharedPreferences(
                getPreferencesName(context) + "_preferences",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        // The size is read from the stored preferences, and all index keys and the size key are
        // removed in one apply. A list that was never stored removes nothing but still posts a
        // notification.
        int size = prefs.getInt(key + "_size", 0);

        for (int i = 0; i < size; i++) {
            editor.remove(key + "_" + i);
        }

        editor.remove(key + "_size");
        editor.apply();

        notifyPrefsChanged();
    }

    public static List<String> getStringList(String key) {
        Context context = AppContext.getInstance()
                .getApplicationContext();

        SharedPreferences prefs = context.getSharedPreferences(
                getPreferencesName(context) + "_preferences",
                Context.MODE_PRIVATE);

        List<String> results = new ArrayList<String>();

        // A key that was never written gives an empty list, and an index key missing within the
        // size gives "".
        int size = prefs.getInt(key + "_size", 0);

        for (int i = 0; i < size; i++) {
            results.add(prefs.getString(key + "_" + i, ""));
        }

        return results;
    }

    public static boolean getBoolean(String key,
            boolean defaultValue) {
        Context context = AppContext.getInstance()
                .getApplicationContext();

        SharedPreferences prefs = context.getSharedPreferences(
                getPreferencesName(context) + "_preferences",
                Context.MODE_PRIVATE);

        return prefs.getBoolean(key, defaultValue);
    }

    public static String getString(String key,
            String defaultValue) {
        Context context = AppContext.getInstance()
                .getApplicationContext();

        SharedPreferences prefs = context.getSharedPreferences(
                getPreferencesName(context) + "_preferences",
                Context.MODE_PRIVATE);

        return prefs.getString(key, defaultValue);
    }

    public static void remove(String key) {
        Context context = AppContext.getInstance()
                .getApplicationContext();

        SharedPreferences prefs = context.getSharedPreferences(
                getPreferencesName(context) + "_preferences",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();

        notifyPrefsChanged();
    }

    public static void notifyPrefsChanged() {
        NotificationCenter notificationCenter = NotificationCenter
                .getInstance();

        // Posts only when a NotificationCenter instance exists, so writes made before one is
        // available notify nobody.
        if (notificationCenter != null) {
            notificationCenter.postNotification("prefsDidChange",
                    null,
                    null);
        }
    }

    /**
     * Unlike the storage helpers, these are instance methods, and they read strings from the
     * passed context rather than from AppContext. The completion handler is passed to the confirm
     * alert unchanged.
     */
    public void showSyncError(Context context,
            final ViewController.PresentationCompletionHandler completionHandler) {

        Resources resources = context.getResources();
        AlertDialogController
                .showConfirmAlert(
                        resources.getString(R.string.cloud_err_sync),
                        resources.getString(R.string.cant_connect_to_cloud),
                        resources.getString(R.string.ok),
                        completionHandler);
    }

    public void showSyncErrorWithCallback(Context context,
            final PurchaseViewController.PurchaseViewListener listener) {

        Resources resources = context.getResources();
        AlertDialogController
                .showConfirmAlert(resources.getString(R.string.cloud_err_sync),
                        resources.getString(R.string.cant_connect_to_cloud),
                        resources.getString(R.string.ok),
                        new ViewController.PresentationCompletionHandler() {
                            @Override
                            public void viewControllerDidFinishPresentation(
                                    ViewController controller, int action) {
                                // Whatever action the alert reports, the listener always receives
                                // 2; a null listener is skipped.
                                if (listener != null) {
                                    listener.purchaseViewDidFinish(2);
                                }
                            }
                        });

    }
}
