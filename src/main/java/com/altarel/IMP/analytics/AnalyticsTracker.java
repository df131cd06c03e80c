/*
 * Wraps the AdCore client in a lazily created, process-wide singleton that forwards sessions,
 * purchases and named events to it. Construction initializes AdCore, registers a TrackerCallback
 * and starts a background advertising ID lookup, so identifiers can be attached after the first
 * events go out. One-time and flag-gated events are decided from the app's default
 * SharedPreferences.
 */
package com.altarel.IMP.analytics;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.queue.AdCore;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.viewcontroller.AccountManager2;

import java.io.IOException;

public class AnalyticsTracker {

  private static AnalyticsTracker instance = null;
  /**
   * Synchronized so that concurrent first calls build only one instance. The user label is
   * refreshed on every call, including for an existing instance, so a user switch is picked up the
   * next time the tracker is fetched.
   */
  public static synchronized AnalyticsTracker getInstance() {
    if (instance == null) {
      instance = new AnalyticsTracker();
    }

    instance.updateUser();
    return instance;
  }

  /**
   * After this, the next getInstance constructs a new tracker, which runs AdCore.init again,
   * re-registers the listener and starts another advertising ID lookup.
   */
  public static synchronized void clearInstance() {
    if (instance != null) {
      instance = null;
    }
  }

  private AdCore tracker;

  private AnalyticsTracker() {
    AdCore.init(AppContext.getInstance().getApplicationContext(), "YOUR_APP_ID",
            "YOUR_APP_KEY");
    tracker = AdCore.getInstance();
    tracker.setListener(new TrackerCallback());

    fetchAdvertisingId();
  }

  public void updateUser() {
    tracker.set("label", AccountManager2.getCurrentUserLabel());
  }

  public void enableTracking() {
    tracker.setFlagged(true);
    tracker.setLogging(true);
  }

  public void disableTracking() {
    tracker.setFlagged(false);
    tracker.setLogging(false);
  }

  public void startSession(Activity activity) {
    tracker.set("activity", activity.getClass().getName());
    tracker.trackSession();
  }

  public void trackRegistration() {
    tracker.trackEvent("registration");
  }

  public void trackOpen() {
    tracker.trackEvent("open");
  }

    public void trackPurchase(double revenue, String transactionId) {
        tracker.trackEvent("purchase", revenue, transactionId);
    }

  public void trackAuidLink() {
    tracker.trackEvent("auid_link");
  }

  /**
   * With oneTime, the event name doubles as a key in the default preferences: the first call
   * stores true and sends, and later calls see true and send nothing. These keys share the store
   * that trackEventIfFlagSet reads its flags from.
   */
  public void trackEvent(String event, boolean oneTime) {
    if (oneTime) {
      SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getApplicationContext());
      if (!mPrefs.getBoolean(event, false)) {
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putBoolean(event, true);
        ed.apply();
        tracker.trackEvent(event);
      }
    } else {
      tracker.trackEvent(event);
    }
  }

  /**
   * A missing flag reads as false, so nothing is sent until some code stores true under that key.
   */
  public void trackEventIfFlagSet(String event, String flag) {
    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getApplicationContext());
    boolean trigger = mPrefs.getBoolean(flag, false);

    if (trigger) {
      tracker.trackEvent(event);
    }
  }

  /**
   * If getAdvertisingIdInfo or reading its result throws one of the caught exceptions, the
   * ANDROID_ID setting is set on the tracker instead of the advertising fields.
   */
  private void fetchAdvertisingId() {
    // Get the Advertising Id on a background thread.
    // This should help avoid blocking the UI thread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        ContentResolver resolver = AppContext.getInstance().getContentResolver();
        AdvertisingIdClient.Info adInfo;
        try {
          adInfo = AdvertisingIdClient.getAdvertisingIdInfo(AppContext.getInstance().getApplicationContext());
          tracker.set("advertising_id", adInfo.getId());
          tracker.set("limit_ad_tracking", String.valueOf(adInfo.isLimitAdTrackingEnabled()));
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | NullPointerException e) {
          tracker.set("android_id", Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID));
        }
      }
    }).start();
  }
}
