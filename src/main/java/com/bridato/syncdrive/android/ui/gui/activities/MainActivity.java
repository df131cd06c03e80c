package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.fragments.StoriesLocationReminderFragment;

import javax.inject.Inject;

/**
 * Base of the app's entry screens: the splash screens, the main menu and the roaming question.
 * A splash screen has neither drawer nor storage meter and shows no wifi switching dialogs.
 * finishAllActivities closes every screen of the app.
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
     * The stories' location reminder above the home screen (container iW), while location is on,
     * no photo was taken for 15 days and the reminder was never tapped; otherwise it goes.
     */
    void addLocationReminderBar() {
        if (findViewById(R.id.iW) == null) {
            return;
        }
        final Fragment reminder = getSupportFragmentManager().findFragmentByTag("StoriesLocationReminderFragment");
        if (mNabUtil.getLocationServiceStatus() && mNabUtil.checkIf15DaysLimitCrossed()
                && !mNabUtil.locationReminderNotificationTapCount()) {
            if (reminder == null) {
                getSupportFragmentManager().beginTransaction().replace(R.id.iW,
                        StoriesLocationReminderFragment.newInstance(), "StoriesLocationReminderFragment")
                        .commitAllowingStateLoss();
            }
        } else if (reminder != null) {
            getSupportFragmentManager().beginTransaction().remove(reminder).commitAllowingStateLoss();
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
    public void finishAllActivities() {
        mLog.verboseFormat("MainActivity", "finishAllActivities(), %s", getClass().getName());
        SyncDrive.broadcastApplicationExit(this);
        finish();
    }
}
