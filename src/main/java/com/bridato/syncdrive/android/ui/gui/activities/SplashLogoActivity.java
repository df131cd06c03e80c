/*
 * Entry-point splash activity. onCreate marks the app as alive, sets the application state to
 * STARTING, and reads whether the user is logged in. If the user is logged in, it starts
 * SplashConnectingActivity at once and finishes. Otherwise it posts a one-shot runnable on the
 * injected Handler, 2000 ms later. That runnable shows an exiting warning screen when there is no
 * Wi-Fi or mobile connection, and otherwise starts SplashConnectingActivity. onDestroy removes any
 * pending runnable. The orientation seen at the first creation is kept in a static field and used
 * to lock orientation on configuration changes. Most base-class hooks are overridden to do
 * nothing.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;

import javax.inject.Inject;

/**
 * Simple splash screen that starts the connecting activity.
 */
public class SplashLogoActivity extends MainActivity
{

    @Inject
    Handler mHandler;

    @Inject
    PreferenceManager mPreferenceManager;

    @Inject
    Appenrich mAppenrich;

    /**
     * Delay in milliseconds before the not-logged-in path runs; copied into displayLength in
     * onCreate.
     */
    private final int displayDelayMs = 2000;

    private int displayLength;

    /**
     * "True" if the user has already logged in
     */
    boolean userLoggedIn;
    /**
     * Read from the launch intent's is_get_content_intent extra, defaulting to false, and
     * forwarded unchanged to SplashConnectingActivity on both paths.
     */
    boolean isGetContentIntent;

    /**
     * One-Shot Runnable to start the connecting activity after the splash screen's
     * display length
     */
    private Runnable connectingRunnable;

    /**
     * Static, so it survives activity recreation within the same process. -1 means not captured
     * yet; onCreate fills it only once per process.
     */
    private static int savedOrientation = -1;

    @Override
    @SuppressLint("MissingSuperCall")
    public void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before setContentView, which is called further down.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Put on the launch intent before initActivity runs, so the extra is already present
        // during that call.
        getIntent().putExtra("is_app_entry_activity", true);
        // super.onCreate is not called directly; initActivity is called in its place, which is why
        // the method suppresses the MissingSuperCall lint check.
        initActivity(savedInstanceState, true);
        mLog.debug("gui.activities.SplashLogoActivity", "onCreate()");
        mApiConfigManager.setAppExiting(false);

        if (!mDataStorage.appAlive)
        {
            mLog.debug("gui.activities.SplashLogoActivity", "\tisAppAlive -> true");
            mDataStorage.appAlive = true;
        }

        mIsListenToWifiInBase = false;

        // Once the app is exiting, the method stops here, before the application state is set to
        // STARTING and before any connecting activity is scheduled.
        if (getExited())
        {
            return;
        }

        mApiConfigManager.setApplicationState(ApplicationState.STARTING);
        ((SyncDrive) getApplication()).prepareForStart();

        isGetContentIntent = getIntent().getBooleanExtra("is_get_content_intent", false);
        setContentView(R.layout.cl);

        displayLength = displayDelayMs;
        userLoggedIn = mPreferenceManager.isUserLoggedIn();

        mLog.debug("gui.activities.SplashLogoActivity", "Saved getInstance state %s, userLogin: %b, mDisplayLength: %dms", savedInstanceState, userLoggedIn, displayLength);
        // Only the first creation records the orientation; later recreations keep that first
        // value.
        if (-1 == savedOrientation)
        {
            savedOrientation = getResources().getConfiguration().orientation;
        }

        mApiConfigManager.refreshApiConfig();
        String action = null;
        if (getIntent() != null) {
            action = getIntent().getAction();
        }
        // True when the launch action matches any of the six section actions (no messages action is routed), compared ignoring
        // case. A null action leaves it false.
        boolean isVideoSwitchAction = false;
        if (action != null) {
            isVideoSwitchAction = action.equalsIgnoreCase(mIntentActivityManager.getPicturesActionName())
                    || action.equalsIgnoreCase(mIntentActivityManager.getVideosActionName())
                    || action.equalsIgnoreCase(mIntentActivityManager.getMusicActionName())
                    || action.equalsIgnoreCase(mIntentActivityManager.getDocumentsActionName())
                    || action.equalsIgnoreCase(mIntentActivityManager.getContactsActionName())
                    || action.equalsIgnoreCase(mIntentActivityManager.getSettingsActionName());
        }
        // The event is recorded only when one of the section actions matched; other or absent
        // actions record nothing.
        if (isVideoSwitchAction) {
            mAppenrich.trackEvent("CLOUD_APP_INTERACTIONS");
        }


        // Fixed at 2000 ms and used below as the postDelayed delay.
        final int lastUsedDisplayLength = displayLength;
        mApiConfigManager.registerActivity(this);

        // The logged-in path skips both the delay and the connectivity check.
        if (userLoggedIn)
        {
            Intent runConnecting = new Intent(SplashLogoActivity.this, SplashConnectingActivity.class);
            // An Intent built from a class has no action, so this is null and the
            // splash-connecting action is always set. As on the delayed path,
            // is_get_content_intent is passed on.
            action = runConnecting.getAction();
            runConnecting.putExtra("user_login_already", userLoggedIn);
            runConnecting.putExtra("is_get_content_intent", isGetContentIntent);
            runConnecting.setAction(Intent.ACTION_MAIN.equals(action)||(TextUtils.isEmpty(action))? mIntentActivityManager.getMainActionName():action);
            startActivity(runConnecting);
            // Finishing removes the splash screen, so it does not stay in the back stack behind
            // the connecting activity.
            finish();
        } else
        {
            // Created only on the not-logged-in path, so connectingRunnable stays null when the
            // user is logged in.
            connectingRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    mLog.debug("gui.activities.SplashLogoActivity", "startConnecting().runActivity.run(): %b", getExited());
                    // Checked again because the app may have begun exiting during the 2000 ms
                    // wait.
                    if (getExited())
                    {
                        return;
                    }
                    // With no Wi-Fi or mobile connection, a warning screen is opened with DO_EXIT
                    // set to true in a new task, and the splash is finished.
                    if (!mWifiStatusProvider.isWifiOrMobileConnected())
                    {
                        Bundle bundle = new Bundle();
                        bundle.putInt("TITLE", R.string.aR);
                        bundle.putInt("HEAD", R.string.rW);
                        bundle.putBoolean("DO_EXIT", true);
                        Intent warning = new Intent(SplashLogoActivity.this, WarningActivity.class);
                        warning.putExtras(bundle);
                        warning.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(warning);
                        finish();
                    } else
                    {
                        String action;
                        Intent runConnecting = new Intent(SplashLogoActivity.this, SplashConnectingActivity.class);
                        // As on the logged-in path, a class-based Intent has no action, so the
                        // main action name from mIntentActivityManager is set.
                        action = runConnecting.getAction();
                        runConnecting.putExtra("user_login_already", userLoggedIn);
                        runConnecting.putExtra("is_get_content_intent", isGetContentIntent);
                        runConnecting.setAction(Intent.ACTION_MAIN.equals(action)||(TextUtils.isEmpty(action))? mIntentActivityManager.getMainActionName():action);
                        // Unlike the warning branch, this branch does not call finish() on the
                        // splash screen.
                        startActivity(runConnecting);

                        overridePendingTransition(0, 0); // No animation to connecting activity
                        mLog.debug("gui.activities.SplashLogoActivity", "Connecting activity set to start");
                    }
                }
            };

            mHandler.removeCallbacks(connectingRunnable);
            // Runs the runnable on the Handler's thread 2000 ms after onCreate, unless onDestroy
            // removes it first.
            mHandler.postDelayed(connectingRunnable, lastUsedDisplayLength);
            mLog.debug("gui.activities.SplashLogoActivity", "Posted delayed Connecting activity");
        }
    }


    @Override
    protected boolean isApplicationStateValidForActivity(ApplicationState state)
    {
        // Any application state is accepted, including states that other activities reject.
        return true;
    }


    @Override
    protected void setUpViews(Constants.AuthResponseStage stage, boolean success)
    {
        // Nothing
    }


    @Override
    protected void refreshViews()
    {

    }


    @Override
    public boolean onSearchRequested()
    {
        // Returning false means the search request is not handled, so no search UI is started.
        return false;
    }


    @Override
    protected void doAuthOnResume()
    {
        // Do Nothing in case of SplashLogoActivity
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Starts an analytics session on each resume; onPause stops it, so the two calls stay
        // paired.
        analyticsSessionStart();
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        analyticsSessionStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        mLog.debug("gui.activities.SplashLogoActivity", "onConfigurationChanged()");
        // Locks orientation to the one captured at first launch. A saved value of portrait locks
        // portrait; any other saved value, including landscape or undefined, locks landscape.
        if (Configuration.ORIENTATION_PORTRAIT == savedOrientation)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onDestroy()
    {
        mLog.debug("gui.activities.SplashLogoActivity", "onDestroy");
        if (connectingRunnable != null)
        {
            // Removes the delayed start so that no warning or connecting activity is launched
            // after this activity is destroyed. The field is null on the logged-in path.
            mHandler.removeCallbacks(connectingRunnable);
        }
        super.onDestroy();
    }


    @Override
    public final void finishAllActivities()
    {
        super.finishAllActivities();
        mLog.debug("gui.activities.SplashLogoActivity", "finishAllActivities()");
        // No enter animation is used, and R.anim.j plays as the exit animation when all activities
        // are finished.
        overridePendingTransition(0, R.anim.j);
    }
}
