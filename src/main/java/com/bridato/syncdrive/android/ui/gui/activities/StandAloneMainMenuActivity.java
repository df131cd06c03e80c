/*
 * Home-screen activity for the standalone mode. onCreate marks the account as authenticated once
 * and wires SyncAllNowMenuHelper to this activity as its dialog. It builds a NAB callback and
 * service handler, creates or restores the home-screen fragment, refreshes sync settings, and runs
 * the first-use check. When a NAB logout flag is set, onCreate clears it and runs the first-use
 * check a second time. onResume refreshes the slides and registers a local broadcast receiver that
 * finishes the activity; onDestroy unregisters it along with the helper's listeners. WifiLogin is
 * started with request code 37, either from a failed NAB call with error code 37 or from
 * hideProgress(). When WifiLogin returns RESULT_OK, the service call id it returns is re-issued
 * through the handler.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.StandAloneSlidesHomeScreenFragment;
import com.bridato.syncdrive.android.ui.gui.listeners.BackUpStatusMenuIconListner;
import com.bridato.syncdrive.android.ui.nab.WifiLogin;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper;

import java.util.Map;

import javax.inject.Inject;

public class StandAloneMainMenuActivity extends BaseActivity implements Constants, BackUpStatusMenuIconListner,
        SyncAllNowMenuHelper.ShowDialog
{

    @Inject
    PreferencesEndPoint mPreferencesEndPoint;
    @Inject
    SyncUtils mSyncUtils;
    @Inject
    SyncConfigurationPrefHelper mSyncConfigurationPrefHelper;
    @Inject
    NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;
    @Inject
    SyncAllNowMenuHelper mSyncAllNowMenuHelper;

    @Inject
    NabUiUtils nabUiUtils;
    private Bundle savedState;

    private StandAloneSlidesHomeScreenFragment homeScreenFragment;
    @Inject
    PreferenceManager preferenceManager;
    private NabCallback nabCallback;
    private NabSyncServiceHandler nabSyncServiceHandler;
    /**
     * Sent to WifiLogin as the service_call extra whenever that activity is started with request
     * code 37.
     */
    int serviceCall;

    @Override
    protected boolean isApplicationStateValidForActivity(ApplicationState state)
    {
        // Sets mResetAppStateToRunning as a side effect every time it is called. The state is
        // rejected only when it is CRASHED.
        mResetAppStateToRunning = true;
        return ApplicationState.CRASHED != state;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mLog.debug("gui.activities.StandAloneMainMenuActivity", "onCreate start");
        // When the app is exiting, the method stops here, so none of the fields below are set up.
        if (getExited())
        {
            return;
        }
        mIsStandAloneVersion = true;
        this.savedState = savedInstanceState;
        // Stored as true on every creation that gets past the exit check.
        mPreferencesEndPoint.setBoolean("authenticated_once", true);
        mSyncAllNowMenuHelper.setDialog(this);
        // Paired with unregisterPreferenceListeners in onDestroy.
        mSyncAllNowMenuHelper.registerPreferenceListeners();
        setContentView(R.layout.aC);

        setActionBarTitle(R.string.mA);
        enableNavigationDrawer(R.string.hc);

        nabCallback = new NabCallback() {
            @Override
            public void onNabCallSuccess(int serviceCallId, Map<String, Object> responseMap) {

            }

            @Override
            public void onNabCallFail(NabException exception) {
                showProgress();
                StandAloneMainMenuActivity activity = StandAloneMainMenuActivity.this;
                if(activity != null) {
                    // Only error code 37 leads to WifiLogin; failures with any other code start
                    // nothing.
                    boolean NICK_NAME_VALIDATION_FAILED = (37 == exception.getErrorCode());
                    if (NICK_NAME_VALIDATION_FAILED) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                showProgress();
                            }
                        });
                        Intent intent = new Intent(activity, WifiLogin.class);
                        intent.putExtra("service_call", serviceCall);
                        // Request code 37 is matched in onActivityResult to retry the call.
                        startActivityForResult(intent, 37);
                    }
                }
            }
        };
        // The handler is tied to nabCallback, so failures from calls made through it come back to
        // onNabCallFail.
        nabSyncServiceHandler = mNabSyncServiceHandlerFactory.create(nabCallback);

        // Create the home screen fragment, or reuse the restored one.
        if (findViewById(R.id.dI) != null)
        {
            // On a fresh start a new fragment is added. After recreation, the FragmentManager has
            // already restored the old one, so that fragment is reused instead of adding a second
            // one.
            if (this.savedState == null)
            {
                homeScreenFragment = new StandAloneSlidesHomeScreenFragment();
                Bundle args = new Bundle();

                homeScreenFragment.setArguments(args);
                homeScreenFragment.setHasOptionsMenu(true);
                getSupportFragmentManager().beginTransaction().replace(R.id.dI, homeScreenFragment).commit();

            } else
            {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.dI);
                // If the container holds some other fragment, homeScreenFragment stays null and
                // onResume skips the slide refresh.
                if (fragment instanceof StandAloneSlidesHomeScreenFragment)
                {
                    homeScreenFragment = (StandAloneSlidesHomeScreenFragment) fragment;
                    mLog.debug("gui.activities.StandAloneMainMenuActivity", "fragment: %s", homeScreenFragment);
                }
            }
        }
        mSyncConfigurationPrefHelper.refreshSettingsAndTimer();
        markHomeScreenFirstUse();
        // True only when NAB is supported and the NAB preference "logout" is set. The flag is then
        // cleared, and the first-use check runs again.
        boolean isLogOut=(mBaseActivityUtils.isNabSupported()) && mNabUtil.getNabPreferences().getBoolean("logout", false);
        if(isLogOut){
            mNabUtil.setLoggedOutFalse();
            markHomeScreenFirstUse();
        }
        // Cleared once the fragment decision is made, so the saved state bundle is not kept alive
        // by this field.
        savedState = null;
        mLog.debug("gui.activities.StandAloneMainMenuActivity",
                "onCreate :setting DisplayWhatsNew to false in case of SFO block and Govt account.");
        // Runs on every creation that gets past the exit check, whatever the account type.
        preferenceManager.setDisplayWhatsNew(false);


    }

    @Override
    public void onResume()
    {
        super.onResume();
        analyticsSessionStart();
        if (homeScreenFragment != null)
            homeScreenFragment.refreshAllSlides();
        // Unregistering first keeps a single registration across repeated resumes.
        // LocalBroadcastManager ignores the removal of a receiver that is not registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(finishReceiver, new IntentFilter("com.brinotix.mediamanager.SendFinishAction"));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        analyticsSessionStop();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getSupportMenuInflater().inflate(R.menu.at, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        // The search item calls onSearchRequested, which returns false here. Every other item is
        // handled by the superclass.
        if (item.getItemId() == R.id.ht)
        {
            onSearchRequested();
        } else
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Marks the home screen as shown on its first use and, if needed,
     * flags a full sync and sends a sync event.
     */
    private void markHomeScreenFirstUse()
    {
        // On first use, home_screen_ever_shown is set. If the initial sync has already finished,
        // FULL_SYNC is also set and a backup is requested with flag 8. Otherwise only the shown
        // flag is written.
        boolean val = nabUiUtils.isHomeScrFirstUse();
        if (val)
        {
            mNabUtil.getNabPreferences().edit().putBoolean("home_screen_ever_shown", true).apply();
            if (preferenceManager.isInitialSyncFinished())
            {
                mNabUtil.getNabPreferences().edit().putBoolean("FULL_SYNC", true).apply();
                mSyncUtils.requestBackupWithFlags(this, 8);
            }
        }

    }

    @Override
    public void onDestroy()
    {
        mSyncAllNowMenuHelper.unregisterPreferenceListeners();
        // The receiver is removed here because onResume registers it again on each resume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        mLog.debug("gui.activities.StandAloneMainMenuActivity", "onDestroy.called");
        super.onDestroy();
    }

    @Override
    public boolean onSearchRequested()
    {
        return false;
    }

    private BroadcastReceiver finishReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The intent filter admits only this action, so the check matches for every broadcast
            // that reaches this receiver.
            if (intent.getAction().equals("com.brinotix.mediamanager.SendFinishAction"))
            {
                finish();
            }
        }
    };

    /*
     * (non-Javadoc)
     * @see com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper.ShowDialog#showProgress()
     */
    @Override
    public final void showProgress() {

    }

    /*
     * (non-Javadoc)
     * @see com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper.ShowDialog#hideProgress()
     */
    @Override
    public final void hideProgress() {

        // Like the NAB failure path, this opens WifiLogin with request code 37, so a successful
        // login re-issues the service call.
        runOnUiThread(new Runnable() {
            public void run() {
                showProgress();
            }
        });
        Intent intent = new Intent(this, WifiLogin.class);
        intent.putExtra("service_call", serviceCall);
        startActivityForResult(intent, 37);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLog.debug("gui.activities.StandAloneMainMenuActivity", " requestCode :: %d resultCode :: %d", requestCode,
                resultCode);
        // On success, the service call id comes from the returned intent's service_call extra,
        // defaulting to 0, and is sent again with no extra parameters.
        if ((37 == requestCode) && (Activity.RESULT_OK == resultCode)) {
            int serviceCall = data.getIntExtra("service_call", 0);
            nabSyncServiceHandler.makeServiceCall(serviceCall, null);
        }
        // Only request code 17 is passed on to the superclass; request code 37 and all other codes
        // stop here.
        if (17 == requestCode) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onBackUpStatusIconClick() {
        // Tapping the backup status icon opens the navigation drawer.
        showDrawerMenuForStatusIcon();
    }


}
