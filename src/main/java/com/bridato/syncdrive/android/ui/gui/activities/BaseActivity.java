package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bridato.syncdrive.android.model.gui.description.GroupDescriptionItemManager;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.share.ShareStateManager;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.PackageNameHelper;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.cast.CastInteractionManager;
import com.bridato.syncdrive.android.ui.gui.dialogs.NetworkSwitchingDialogs;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.bridato.syncdrive.android.ui.gui.fragments.NavigationDrawerFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.OnAppModeChangedListener;
import com.bridato.syncdrive.android.ui.gui.fragments.StorageMeterFragment;
import com.bridato.syncdrive.android.ui.gui.widget.CustomDrawerLayout;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.util.ActivityStateHandler;
import com.bridato.syncdrive.android.ui.util.MenuInflaterWrapper;
import com.minonia.android.analytics.Analytics;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Base of the cloud app's screens with an action bar: the navigation drawer and the storage meter
 * bar around the screen's own content, the action bar title, the analytics session, the network
 * switching dialogs while the screen is started, and the new shares count broadcast for screens
 * that show it.
 */
public abstract class BaseActivity extends RootActivity {

    private static final String LOG_TAG = "BaseActivity";

    private static final int STORAGE_METER_CONTAINER_ID = View.generateViewId();

    private static final int DRAWER_CONTAINER_ID = View.generateViewId();

    @Inject
    protected Analytics analytics;

    @Inject
    protected BaseActivityUtils mBaseActivityUtils;

    @Inject
    protected OfflineModeManager mOfflineModeManager;

    @Inject
    protected ActivityStateHandler mActivityStateHandler;

    @Inject
    protected AuthenticationStorage mAuthenticationStorage;

    @Inject
    protected ShareStateManager mShareStateManager;

    @Inject
    protected GroupDescriptionItemManager mGroupDescriptionItemManager;

    @Inject
    protected PermissionManager mPermissionManager;

    @Inject
    public CastInteractionManager castInteractionManager;

    @Inject
    protected ActivityLauncher mActivityLauncher;

    @Inject
    ActivityRuntimeState mActivityRuntimeState;

    @Inject
    NetworkSwitchingDialogs mNetworkSwitchingDialogs;

    @Inject
    WarningFactory mWarningFactory;

    @Inject
    PackageNameHelper mPackageNameHelper;

    /**
     * Wifi and mobile connection state (the entry screens check it before they authenticate).
     */
    @Inject
    protected WifiStatusProvider mWifiStatusProvider;

    /**
     * Set by a screen once its views are built for the authenticated state.
     */
    protected boolean mUIInitialised;

    /**
     * Whether the drawer waits for the configuration; launcher screens narrow it to whether
     * authentication is still pending.
     */
    protected boolean mNeedsWaitForConfig = true;

    /**
     * The drawer and the storage meter of this screen, told when the app goes online or read-only.
     */
    protected final List<OnAppModeChangedListener> mOnAppModeChangedListeners = new ArrayList<>();

    protected boolean mIsStandAloneVersion;

    /**
     * Whether this screen shows the wifi / mobile switching dialogs while it is started.
     */
    protected boolean mIsListenToWifiInBase = true;

    private boolean needDrawerMenu = true;

    private DrawerLayout drawerLayout;

    private ActionBarDrawerToggle drawerToggle;

    private NavigationDrawerFragment navigationDrawerFragment;

    private int drawerContainerId;

    private int storageMeterContainerId;

    private ActionMode actionMode;

    private BroadcastReceiver shareInfoReceiver;

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    /**
     * withFrame false: the layout alone, without drawer and storage meter (splash screens).
     */
    public void setContentView(int layoutResID, boolean withFrame) {
        if (withFrame) {
            setContentView(layoutResID);
        } else {
            super.setContentView(getLayoutInflater().inflate(layoutResID, null),
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The screen's content goes under a storage meter bar, both inside a drawer layout whose
     * drawer is filled by enableNavigationDrawer.
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        final LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        final FrameLayout meter = new FrameLayout(this);
        storageMeterContainerId = STORAGE_METER_CONTAINER_ID;
        meter.setId(storageMeterContainerId);
        main.addView(meter, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        main.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        drawerLayout = new CustomDrawerLayout(this);
        drawerLayout.addView(main, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        final FrameLayout drawer = new FrameLayout(this);
        drawerContainerId = DRAWER_CONTAINER_ID;
        drawer.setId(drawerContainerId);
        drawerLayout.addView(drawer, new DrawerLayout.LayoutParams(
                getResources().getDisplayMetrics().widthPixels * 4 / 5,
                ViewGroup.LayoutParams.MATCH_PARENT, GravityCompat.START));
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        super.setContentView(drawerLayout, params);
        addStorageMeterBar();
    }

    /**
     * Shows the storage meter above the screen's content; screens without it override this.
     */
    protected void addStorageMeterBar() {
        if (storageMeterContainerId != 0 && !isFinishing()
                && getSupportFragmentManager().findFragmentById(storageMeterContainerId) == null) {
            final StorageMeterFragment fragment = new StorageMeterFragment();
            final Bundle args = new Bundle();
            args.putBoolean("wait_for_config", mNeedsWaitForConfig);
            fragment.setArguments(args);
            mOnAppModeChangedListeners.add(fragment);
            getSupportFragmentManager().beginTransaction().replace(storageMeterContainerId, fragment)
                    .commitAllowingStateLoss();
        }
    }

    public final void setNeedDrawerMenu(boolean needDrawerMenu) {
        this.needDrawerMenu = needDrawerMenu;
    }

    /**
     * Puts the navigation drawer on this screen with the given item selected (-1: none). Nothing
     * happens when the screen does not want a drawer, or when it was started with
     * "disable_drawer_menu".
     */
    protected void enableNavigationDrawer(int selectedItemId) {
        if (!needDrawerMenu || drawerLayout == null
                || getIntent().getBooleanExtra("disable_drawer_menu", false)) {
            return;
        }
        navigationDrawerFragment = NavigationDrawerFragment.newInstance(mIsStandAloneVersion, mNeedsWaitForConfig);
        navigationDrawerFragment.setSelectedItemId(selectedItemId);
        mOnAppModeChangedListeners.add(navigationDrawerFragment);
        getSupportFragmentManager().beginTransaction().replace(drawerContainerId, navigationDrawerFragment)
                .commitAllowingStateLoss();
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.ui_drawer_open, R.string.ui_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        if (hasActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        drawerToggle.syncState();
    }

    public final void closeDrawerMenu() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * The backup status icon opens the drawer, where the backup status is shown.
     */
    public final void showDrawerMenuForStatusIcon() {
        if (drawerLayout != null && navigationDrawerFragment != null) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    public final void refreshNavigationAdapterCount() {
        if (navigationDrawerFragment != null && navigationDrawerFragment.isAdded()) {
            navigationDrawerFragment.updateCounts();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // a list's search item: its onSearchRequested starts the search with the list's data
        if (R.id.ht == item.getItemId() && onSearchRequested()) {
            return true;
        }
        if (R.id.aC == item.getItemId() && castInteractionManager != null) {
            castInteractionManager.showCastDialog(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** A screen whose menu has the cast item shows it as the TV search found (CastInteractionManager). */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (castInteractionManager != null && CastInteractionManager.hasCastMenuItem(menu)) {
            castInteractionManager.prepareCastMenu(this, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    public final boolean hasActionBar() {
        return getSupportActionBar() != null;
    }

    /**
     * The screen's content is the fragment alone, in container hM, with the up arrow; after a
     * restart the fragment manager brings back the fragment it held.
     */
    protected final void showFragmentScreen(Bundle savedInstanceState, Fragment fragment) {
        final FrameLayout container = new FrameLayout(this);
        container.setId(R.id.hM);
        setContentView(container);
        if (hasActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.hM, fragment, getClass().getName()).commit();
        }
    }

    public void setActionBarTitle(int titleId) {
        setActionBarTitle(getString(titleId));
    }

    public void setActionBarTitle(String title) {
        if (hasActionBar()) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(title);
        }
        setTitle(title);
    }

    public final boolean hasActionBarTitle() {
        return hasActionBar() && !TextUtils.isEmpty(getSupportActionBar().getTitle());
    }

    /**
     * Screens with tabs under the action bar take its shadow away; the others keep it.
     */
    public final void removeActionbarUnderLine(boolean remove) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(remove ? 0f : 4f * getResources().getDisplayMetrics().density);
        }
    }

    public final void hideActionBarElevation() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0f);
        }
    }

    public final boolean showTabletUI() {
        return mBaseActivityUtils.isTablet();
    }

    public MenuInflater getSupportMenuInflater() {
        return new MenuInflaterWrapper(getApplicationContext(), getMenuInflater());
    }

    /**
     * The create-slideshow item stays only while a TV is connected.
     */
    public final void disallowCreateSlideShowIfNeeded(Menu menu) {
        if (castInteractionManager != null) {
            castInteractionManager.hideCastItem(menu);
        }
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        actionMode = mode;
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        if (actionMode == mode) {
            actionMode = null;
        }
    }

    public final void destroyActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * The tag under which this screen's state is stored for the next start; null: none.
     */
    public String getActionTag() {
        return null;
    }

    /**
     * The app is in its warning state while it works offline.
     */
    public final boolean isAppInWarningState() {
        return mOfflineModeManager.isOfflineState();
    }

    /**
     * A page that needs the network could not load: the warning screen, unless this screen does
     * not allow connectivity warnings. WarningFactory keeps connection errors silent, so it is
     * its general warning.
     */
    public final void triggerNetworkErrorWarningActivity() {
        if (!isFinishing() && mActivityRuntimeState.isConnectivityWarningAllowed()) {
            mWarningFactory.showWarning(this, "err_generic");
        }
    }

    public void analyticsSessionStart() {
        mLog.verboseFormat(LOG_TAG, "analyticsSessionStart(), class name: %s", getClass().getName());
        analytics.trackIntent(getIntent());
    }

    public void analyticsSessionStop() {
        mLog.verboseFormat(LOG_TAG, "analyticsSessionStop(), class name: %s", getClass().getName());
        analytics.endSession();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        analytics.trackActivityIntent(this, intent);
    }

    protected boolean getAllowConnectivityWarnings() {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!getExited()) {
            mNetworkSwitchingDialogs.onActivityStarted(this, mIsListenToWifiInBase);
        }
    }

    @Override
    protected void onStop() {
        if (!getExited()) {
            mNetworkSwitchingDialogs.onActivityStopped(this);
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getExited()) {
            return;
        }
        mActivityRuntimeState.setConnectivityWarningsAllowed(this, getAllowConnectivityWarnings());
        if (castInteractionManager != null) {
            castInteractionManager.startCastSearch(this);
        }
        if (isInterestedInShareInfoUpdates()) {
            registerShareInfoReceiver();
            if (isStartingShareInfoUpdatesOnResume()) {
                mShareStateManager.startShareStateUpdate();
            }
        }
    }

    @Override
    protected void onPause() {
        if (shareInfoReceiver != null) {
            unregisterReceiver(shareInfoReceiver);
            shareInfoReceiver = null;
        }
        if (!getExited()) {
            mActivityRuntimeState.setConnectivityWarningsAllowed(this, false);
        }
        if (castInteractionManager != null) {
            castInteractionManager.stopCastSearch();
        }
        super.onPause();
    }

    /**
     * Whether this screen shows the new shares count.
     */
    protected boolean isInterestedInShareInfoUpdates() {
        return false;
    }

    /**
     * Whether the count is fetched again each time the screen is resumed.
     */
    protected boolean isStartingShareInfoUpdatesOnResume() {
        return isInterestedInShareInfoUpdates();
    }

    /**
     * Gets the share info of the update broadcast; returns true when it was used, which ends the
     * broadcast here.
     */
    protected boolean onShareInfoUpdated(Bundle info) {
        return false;
    }

    private void registerShareInfoReceiver() {
        if (shareInfoReceiver == null) {
            shareInfoReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (onShareInfoUpdated(intent.getExtras()) && isOrderedBroadcast()) {
                        abortBroadcast();
                    }
                }
            };
            registerReceiver(shareInfoReceiver,
                    new IntentFilter(mPackageNameHelper.getPackageName() + ".SHARE_INFO_UPDATED"));
        }
    }
}
