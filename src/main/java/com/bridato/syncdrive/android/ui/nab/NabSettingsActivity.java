/*
 * Settings screen that lays out one or two panes depending on a boolean resource, places a
 * SettingsFragment in the matching container and, on phones, may open the what's-new screen.
 * onCreate keeps the saved state, which displaySettingsFragment uses to choose between creating a
 * new fragment and reusing a restored one; setUpViews can build the fragment later when the app is
 * offline. The lifecycle callbacks start and stop the analytics session and keep a crash flag in
 * preferences. Permission results, activity results and the back key are passed on to the
 * permission manager, the fragment and an optional listener.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractLauncherActivity;
import com.bridato.syncdrive.android.ui.gui.activities.WhatsNewActivity;
import com.bridato.syncdrive.android.ui.gui.listeners.BackKeyListener;
import com.bridato.syncdrive.android.ui.nab.fragments.SettingsFragment;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;

import java.util.HashMap;

import javax.inject.Inject;

public class NabSettingsActivity extends AbstractLauncherActivity implements Constants{

    /**
     * Null until displaySettingsFragment creates or recovers it; after a restore it stays null if
     * the container holds a different fragment type.
     */
    private SettingsFragment mSettingsFragment;

    /**
     * Assigned only in two-pane mode, together with the two widths below, which are pixel values
     * truncated from dimension resources.
     */
    private FrameLayout leftPane;
    private int leftPanelWidthPort;
    private int leftPanelWidthLand;
    protected BackKeyListener backKeyListener;
    @Inject
    protected Log mLog;
    @Inject
    protected Analytics mClientAnalytics;
    /**
     * Filled from the "google_accounts" extra in onActivityResult.
     */
    HashMap<String,Boolean> mGoogleAccountList;

    private static final String LOG_TAG = "NabSettingsActivity";

    @Inject
    PermissionManager  mPermissionManager;
    @Inject
    PreferencesEndPoint         mPreferencesEndPoint;
    @Inject
    PreferenceManager           mPreferenceManager;

    private Bundle mSavedInstanceState;
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // super.onCreate and setContentView; the spinner is then hidden until it is needed.
        getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        superOnCreateNabSettingsActivity(savedInstanceState);
        setSupportProgressBarIndeterminateVisibility(false);
        
        mSavedInstanceState = savedInstanceState;

        if (isTwoPane()) {
            
            setContentView(R.layout.h);

            leftPane= (FrameLayout) findViewById(R.id.hL);
            leftPanelWidthPort=(int)getResources().getDimension(R.dimen.n);
            leftPanelWidthLand=(int)getResources().getDimension(R.dimen.m);
            
        } else {
            setContentView(R.layout.S);
        }

        /*
         * Reset the display what's new flag to false if the app was upgraded within the same
         * Major.Minor version level
         */
        if (mPreferencesEndPoint.getBoolean("app_upgraded_from_same_level")) {
            mLog.verbose(LOG_TAG, "onCreate : App upgraded from same Major.Minor version level, setting DisplayWhatsNew to false.");
            mPreferenceManager.setDisplayWhatsNew(false);
    		}
     
        // Only on phone layouts, and only if the what's-new flag is still set after the reset
        // above.
        if (isShowingPhoneUI() && mPreferenceManager.isDisplayWhatsNew()) {
    			startActivity(new Intent(this, WhatsNewActivity.class));         
    		}
          
        enableNabNavigationDrawer();
        setActionBarTitle(R.string.mE);
        displaySettingsFragment();
        // mWaitForAuth comes from the superclass; when it is set, a progress dialog is shown over
        // the fragment that was just placed.
        if(mWaitForAuth){
            displayProgressDialog();
        }

        // The view may be missing from the chosen layout, so it is hidden only when it is found.
        if (findViewById(R.id.r) != null) {
            findViewById(R.id.r).setVisibility(View.GONE);
        }
    }

    /**
     * Kept as a separate protected method so a subclass can override it and replace the superclass
     * onCreate call; onResume and onPause use the same pattern below.
     */
    protected void superOnCreateNabSettingsActivity(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void enableNabNavigationDrawer() {
        enableNavigationDrawer(R.string.hf);
    }

    protected boolean isShowingPhoneUI() {
         // mBaseActivityUtils comes from the superclass; any device that is not a tablet counts as
         // phone UI.
         return !mBaseActivityUtils.isTablet();
    }

    @Override
    protected void dismissProgressDialog(){
        super.dismissProgressDialog();
    }

    @Override 
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // leftPane and the widths are assigned only in onCreate's two-pane branch, so this relies
        // on the same resource check; the width follows the new orientation and the height fills
        // the parent.
        if (isTwoPane()) {

            LinearLayout.LayoutParams params = null;
            if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation) {

                params = new LinearLayout.LayoutParams(leftPanelWidthLand , LinearLayout.LayoutParams.MATCH_PARENT);

            } else if (Configuration.ORIENTATION_PORTRAIT == newConfig.orientation) {

                params = new LinearLayout.LayoutParams(leftPanelWidthPort , LinearLayout.LayoutParams.MATCH_PARENT);
            }
            leftPane.setLayoutParams(params);
        }
    }
    
    protected void  superOnResumeNabSetting() {
        super.onResume();
    }

    @Override
    protected void onResume() {
        superOnResumeNabSetting();
        this.analyticsSessionStart();
        // Reports "Settings" through trackException on every resume, after the analytics session
        // has started.
        mClientAnalytics.trackException("Settings");
    }

    protected void superOnPauseNabSetting() {
        super.onPause();
    }

    @Override
    protected void onPause() {
        // The flag is set on every pause and cleared only in onDestroy, so a process that ends
        // between the two leaves applicationCrashed set to true.
        superOnPauseNabSetting();
        analyticsSessionStop();
        // marked as crashed until onDestroy clears the flag
        mPreferencesEndPoint.setBoolean("applicationCrashed",true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // app NOT crashed
        mPreferencesEndPoint.setBoolean("applicationCrashed",false);
    }
    
    protected void displaySettingsFragment(){
        // Marked as initialised before the fragment work, so setUpViews treats the UI as already
        // built.
        mUIInitialised = true;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction;
        int idToReplace;
        // The container id must match the layout chosen in onCreate: the left pane in two-pane
        // mode, otherwise the single content frame.
        if(isTwoPane()){
            idToReplace = R.id.hL;
            } else {
                idToReplace = R.id.dI;
            }
            // On a fresh start a fragment is created only when the container holds none; after
            // recreation the fragment manager has already restored the fragment, so it is only
            // looked up here.
            if (mSavedInstanceState == null) {
                Fragment fragment = fm.findFragmentById(idToReplace);
                if (fragment == null) {                    
                    mSettingsFragment = new SettingsFragment();
                    transaction = fm.beginTransaction();
                    transaction.replace(idToReplace, mSettingsFragment).commit();
                }
            } else {
                Fragment fragment = getSupportFragmentManager().findFragmentById(idToReplace);
                if(fragment instanceof SettingsFragment){
                    mSettingsFragment = (SettingsFragment) fragment;
                } 
            }
    }
    
    public SettingsFragment getSettingsFragment(){
		return mSettingsFragment;
	}

    public boolean isTwoPane(){
        // Read from a boolean resource, so the result can differ by device configuration;
        // onCreate, displaySettingsFragment and onConfigurationChanged all depend on it.
        return getResources().getBoolean(R.bool.l);
    }

    @Override
    protected void setUpViews(final AuthResponseStage authPassed, final boolean isOffline) {
        mLog.verbose("NabSettingsActivity", "+setUpViews");
        // With the UI built and ALL_PASS, only the log runs. Otherwise, when offline with no UI
        // yet, the fragment is built; when offline with the UI already built, only
        // mOfflineModeRefreshed is set; when online with a failed stage, it only logs.
        if (mUIInitialised && AuthResponseStage.ALL_PASS == authPassed) {
            mLog.verbose("NabSettingsActivity", "-setUpViews");
        } else {
            if (isOffline) {
                if (mUIInitialised) {
                    if (!mOfflineModeRefreshed) {
                        mOfflineModeRefreshed = true;
                    }
                } else {
                    displaySettingsFragment();
                    mLog.verbose("NabSettingsActivity", "-setUpViews");
                    return;
                }
            }
            mLog.verbose("NabSettingsActivity", "-setUpViews");
        }
    }
    
    @Override
    protected void refreshViews() {
    }
    
    @Override
    public String getActionTag() {
        // mIntentActivityManager comes from the superclass and supplies the settings action name.
        return mIntentActivityManager.getSettingsActionName();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null data intent keeps the previous account list; the extra is cast to a HashMap
        // without a check.
        if(data!=null) {
            mGoogleAccountList = (HashMap<String, Boolean>)data.getSerializableExtra("google_accounts");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        mLog.verbose("NabSettingsActivity", "onRequestPermissionsResult called");
        // The permission manager receives the raw results first; the fragment then learns only
        // whether every requested permission was granted, which requires mSettingsFragment to be
        // set.
        mPermissionManager.onRequestPermissionsResult(requestCode, grantResults);
        mSettingsFragment.handlePermissionResults(requestCode, PermissionManager.allGranted(grantResults));
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event){
        boolean isKeyPressed = false;
        // The back key goes to the listener only when the configuration enables it and a listener
        // is registered, and the listener's return value becomes the result; every other key and
        // case uses the default handling.
        if(mApiConfigManager.isBackKeyEnabled() && backKeyListener != null && KeyEvent.KEYCODE_BACK == keyCode){
            isKeyPressed = backKeyListener.onBackPressed();
        }else{
            isKeyPressed = super.onKeyDown(keyCode, event);
        }
        return isKeyPressed;
    }

    public void setBackKeyCallBack(final BackKeyListener listener){
        // Passing null hands the back key back to the default handling in onKeyDown.
        backKeyListener = listener;
    }

}
