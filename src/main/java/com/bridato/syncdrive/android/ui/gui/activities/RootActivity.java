package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;

import javax.inject.Inject;

/**
 * Root of the cloud app's screens: after injection it checks the application state. A screen
 * that may not run in the current state (by default only RUNNING is accepted) exits at once, and
 * the app is started again from its launcher unless it is exiting anyway; after a crash the
 * notifications are cleared first. A screen whose check sets mResetAppStateToRunning puts the
 * state back to RUNNING. Subclasses skip their own setup when getExited() is true. Every screen
 * finishes on the application exit broadcast.
 */
public abstract class RootActivity extends AbstractActivity implements ActivityStateListener {

    /**
     * Sent by SyncDrive.broadcastApplicationExit and MainActivity.finishAllActivities.
     */
    static final String ACTION_APPLICATION_EXIT = "com.bridato.syncdrive.android.ui.ACTION_APPLICATION_EXIT";

    @Inject
    protected ApiConfigManager mApiConfigManager;

    @Inject
    protected NotificationCreator mNotificationCreator;

    /** The contacts account's state (provisioning, MDN changes); OneTouchUploadActivity and BaseActivity's screens read it. */
    @Inject
    protected NabUtil mNabUtil;

    /**
     * Set by isApplicationStateValidForActivity when the screen accepts the state and wants the
     * application to count as running from now on.
     */
    protected boolean mResetAppStateToRunning;

    private boolean exited;

    private boolean exiting;

    private boolean inForeground;

    private boolean stopped;

    private final BroadcastReceiver applicationExitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mLog.verboseFormat("RootActivity", "application exit: %s", RootActivity.this.getClass().getName());
            synchronized (RootActivity.class) {
                setExiting(true);
                mApiConfigManager.setApplicationState(ApplicationState.EXITING);
            }
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver(applicationExitReceiver, new IntentFilter(ACTION_APPLICATION_EXIT));
        exited = checkIfAppForceCloseOrCrashed();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(applicationExitReceiver);
        super.onDestroy();
    }

    /**
     * Returns true when this screen has exited because the application state does not allow it.
     */
    protected boolean checkIfAppForceCloseOrCrashed() {
        final ApplicationState state = mApiConfigManager.getApplicationState();
        if (isApplicationStateValidForActivity(state)) {
            if (mResetAppStateToRunning && ApplicationState.RUNNING != state) {
                mApiConfigManager.setApplicationState(ApplicationState.RUNNING);
            }
            return false;
        }
        mLog.debug("RootActivity", "%s refuses application state %s", getClass().getName(), state);
        if (ApplicationState.CRASHED == state) {
            mApiConfigManager.setApplicationState(ApplicationState.EXITING);
            mNotificationCreator.cancelAll();
        }
        exit();
        if (ApplicationState.EXITING != state) {
            relaunchApp();
        }
        return true;
    }

    protected boolean isApplicationStateValidForActivity(ApplicationState applicationState) {
        return ApplicationState.RUNNING == applicationState;
    }

    /**
     * Starts the app again from its launcher screen.
     */
    void relaunchApp() {
        final Intent intent = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        if (intent != null) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(intent);
        }
    }

    /**
     * Marks the screen as exited and finishes it.
     */
    public void exit() {
        setExiting(true);
        exited = true;
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * The extras the screen was opened with, or null.
     */
    public Bundle getExtras() {
        final Intent intent = getIntent();
        return intent == null ? null : intent.getExtras();
    }

    public final boolean getExited() {
        return exited;
    }

    public final boolean hasExited() {
        return exited || exiting;
    }

    public final synchronized void setExiting(boolean isExiting) {
        exiting = isExiting;
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        inForeground = true;
    }

    @Override
    protected void onPause() {
        inForeground = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        stopped = true;
        super.onStop();
    }

    @Override
    public boolean isInForeground() {
        return inForeground;
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }
}
