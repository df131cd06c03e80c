package com.altarel.IMP.analytics;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.queue.h;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.viewcontroller.AccountManager2;

import java.io.IOException;

public class AnalyticsTracker {

  private static AnalyticsTracker instance = null;
  /**
   * Builds the single instance on first use. Every call, not only the first, pushes the current
   * user label again, so callers always get the account that is signed in now.
   */
  public static synchronized AnalyticsTracker getInstance() {
    if (instance == null) {
      instance = new AnalyticsTracker();
    }

    instance.updateUser();
    return instance;
  }

  /**
   * The next getInstance() call builds a new instance, which repeats setup and the advertising ID
   * lookup.
   */
  public static synchronized void clearInstance() {
    if (instance != null) {
      instance = null;
    }
  }

  private h tracker;

  private AnalyticsTracker() {
    h.a(AppContext.getInstance().getApplicationContext(), "YOUR_APP_ID",
            "YOUR_APP_KEY");
    tracker = h.a();
    tracker.a(new TrackerCallback());

    // Runs last, after tracker is assigned, because the background thread reads tracker.
    fetchAdvertisingId();
  }

  public void updateUser() {
    tracker.c(AccountManager2.getCurrentUserLabel());
  }

  public void enableTracking() {
    tracker.b(true);
    tracker.a(true);
  }

  public void disableTracking() {
    tracker.b(false);
    tracker.a(false);
  }

  public void startSession(Activity activity) {
    tracker.a(activity);
    tracker.c();
  }

  public void trackRegistration() {
    tracker.a("registration");
  }

  public void trackOpen() {
    tracker.a("open");
  }

    public void trackPurchase(double revenue, String transactionId) {
        tracker.a("purchase", revenue, transactionId);
    }

  public void trackAuidLink() {
    tracker.a("auid_link");
  }

  /**
   * For a one-time event, the event name is also the preference key. Once that key is true the
   * event is never sent again. The flag is written before the event is sent.
   */
  public void trackEvent(String event, boolean oneTime) {
    if (oneTime) {
      SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getApplicationContext());
      if (!mPrefs.getBoolean(event, false)) {
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putBoolean(event, true);
        ed.apply();
        tracker.a(event);
      }
    } else {
      tracker.a(event);
    }
  }

  /**
   * A missing flag counts as false. The flag is never cleared here, so each call sends the event
   * again while it stays true.
   */
  public void trackEventIfFlagSet(String event, String flag) {
    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getApplicationContext());
    boolean trigger = mPrefs.getBoolean(flag, false);

    if (trigger) {
      tracker.a(event);
    }
  }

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
          tracker.a(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | NullPointerException e) {
          // Any failure of the lookup, including a NullPointerException, falls back to ANDROID_ID,
          // which goes to a different tracker method.
          tracker.b(Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID));
        }
      }
    }).start();
  }
}
