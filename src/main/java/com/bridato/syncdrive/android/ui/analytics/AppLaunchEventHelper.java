package com.bridato.syncdrive.android.ui.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.minonia.android.analytics.Analytics;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reports each launch of the app (SyncDrive registers it for the activities' lifecycle): the app is
 * launched when its first screen starts while none was started, from a notification when that
 * screen's intent says so ("analytics_from_notification"), else from the launcher.
 */
@Singleton
public class AppLaunchEventHelper implements Application.ActivityLifecycleCallbacks {

    private final Analytics analytics;
    private int startedActivities;

    @Inject
    public AppLaunchEventHelper(Analytics analytics) {
        this.analytics = analytics;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (0 == startedActivities++) {
            Intent intent = activity.getIntent();
            boolean fromNotification = intent != null
                    && intent.getBooleanExtra("analytics_from_notification", false);
            Map<String, String> params = new HashMap<>();
            params.put("Source", fromNotification ? "Notification" : "Launcher");
            analytics.trackEventWithParams("App Launch", params);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities > 0) {
            startedActivities--;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
