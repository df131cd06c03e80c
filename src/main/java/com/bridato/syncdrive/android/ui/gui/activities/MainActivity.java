package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;

import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.ui.application.SyncDrive;

import javax.inject.Inject;

/**
 * Base of the app's entry screens: the splash screens, the main menu and the roaming question.
 * A splash screen has neither drawer nor storage meter and shows no wifi switching dialogs.
 * finishAllActivities2 closes every screen of the app.
 */
public abstract class MainActivity extends AbstractLauncherActivity {

    @Inject
    protected DataStorage mDataStorage;

    private boolean splashScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initActivity(savedInstanceState, false);
    }

    protected void initActivity(Bundle savedInstanceState, boolean isSplashScreen) {
        splashScreen = isSplashScreen;
        if (isSplashScreen) {
            setNeedDrawerMenu(false);
            mIsListenToWifiInBase = false;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void addStorageMeterBar() {
        if (!splashScreen) {
            super.addStorageMeterBar();
        }
    }

    /**
     * The entry screen is closing for a logout: it counts as exiting and its progress dialog goes.
     */
    public void prepareLogout() {
        setExiting(true);
        dismissProgressDialog();
    }

    /**
     * Every screen of the app, this one included, finishes on the application exit broadcast.
     */
    public void finishAllActivities2() {
        mLog.verboseFormat("MainActivity", "finishAllActivities2(), %s", getClass().getName());
        SyncDrive.broadcastApplicationExit(this);
        finish();
    }
}
