/*
 * A support-library fragment that fills the navigation drawer's RecyclerView with menu entries,
 * decides which of them are shown and enabled, and launches the matching activity when one is
 * tapped. onViewCreated registers every entry with NavigationDrawerAdapter, which calls back into
 * isVisible, isEnabled, isSelected and hasCountSupport to filter and mark rows. onItemClick builds
 * an intent and extras Bundle for the tapped id, starts it, then calls returnToMainMenu to back
 * out of or finish the current host. Logout first asks for confirmation, may sync pending contacts
 * or wait for a running backup's local broadcast, then clears tokens in shared preferences and
 * runs a logout task. A ContentObserver on the file URI and onAppModeChanged keep counts and
 * visible rows current.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsavio.android.sync.provider.Dataclasses;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.nab.SyncManagerClientHelperFactory;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.nab.utils.SyncContactsTask;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.model.util.sync.dv.provider.VaultContract;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.RecyclerViewClickHelper;
import com.bridato.syncdrive.android.ui.gui.activities.BackupActionActivity;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.activities.CloudContactsViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.GridListViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.HelpActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ListActivity;
import com.bridato.syncdrive.android.ui.gui.activities.MainMenuActivity;
import com.bridato.syncdrive.android.ui.gui.activities.MusicViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.StandAloneMainMenuActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ToolsActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.fragments.util.NavigationDrawerMenuItemVisibilityHelper;
import com.bridato.syncdrive.android.ui.nab.NabSettingsActivity;
import com.bridato.syncdrive.android.ui.nab.model.DataClass;
import com.bridato.syncdrive.android.ui.nab.model.DataClassUtils;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.printshop.PrintServiceInfo;
import com.bridato.syncdrive.android.ui.util.AppsUsingCloudHelper;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.bridato.syncdrive.android.ui.util.LogOutTaskFactory;
import com.bridato.syncdrive.android.ui.util.PrintServiceUtil;
import com.minonia.android.di.Injector;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.BundleFactory;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

public class NavigationDrawerFragment extends Fragment
        implements Constants, RecyclerViewClickHelper.OnItemClickListener,
        NavigationDrawerAdapter.FloatingMenuItemInterface, OnAppModeChangedListener {

    /**
     * Ids that stay visible when the host was launched as a content picker; in that mode isVisible
     * hides every id not in this set.
     */
    private static final Set<Integer> pickerAllowedItemIds = new HashSet<>();

    static {
        pickerAllowedItemIds.add(R.string.hb);
        pickerAllowedItemIds.add(R.string.he);
        pickerAllowedItemIds.add(R.string.ha);
    }

    /***
     * This handler allow callback usage in several ways, use
     * {@link Handler#post(Runnable)} to run, {@link Handler#postDelayed(Runnable, long)} to run
     * delayed after a period of time, {@link Handler#removeCallbacks(Runnable)} to stop runnable
     */
    @Inject
    Handler mHandler;
    /**
     * Source of the login state and feature flags that decide which rows appear, which are enabled
     * and whether counts are shown.
     */
    @Inject
    ApiConfigManager mApiConfigManager;
    @Inject
    Log mLog;
    @Inject
    DialogFactory mDialogFactory;
    @Inject
    LogOutTaskFactory mLogOutTaskFactory;
    @Inject
    BaseActivityUtils mBaseActivityUtils;
    @Inject
    NabUtil mNabUtil;
    @Inject
    OfflineModeManager mOfflineModeManager;
    @Inject
    NabUiUtils mNabUiUtils;
    @Inject
    Appenrich mAppenrich;
    @Inject
    PreferencesEndPoint mPreferencesEndPoint;
    @Inject
    LooperUtils mLooperUtils;
    @Inject
    FontUtil mFontUtil;
    @Inject
    SyncManagerClientHelperFactory mSyncManagerClientHelperFactory;
    @Inject
    BundleFactory mBundleFactory;
    @Inject
    IntentFactory mIntentFactory;

    /**
     * Supplies the data class array whose selected entries become the selected_dataclasses value
     * written at logout.
     */
    @Inject DataClassUtils mDataClassUtils;

    /**
     * Backs every string and boolean lookup in this class, through getStringResource and
     * getBooleanResource.
     */
    @Inject Resources resources;

    /**
     * Supplies the URI watched by countsObserver, and is also handed to the adapter.
     */
    @Inject VaultContract.File file;

    @Inject PrintServiceUtil mPrintServiceUtil;

    @Inject PermissionManager mPermissionManager;

    @Inject SyncConfigurationPrefHelper mSyncConfigurationPrefHelper;

    @Inject AuthenticationStorage mAuthenticationStorage;

    @Inject AppsUsingCloudHelper appsUsingCloudHelper;

    /**
     * The recycler that displays the navigation drawer.
     */
    protected RecyclerView recyclerView;
    /**
     * Assigned in onViewCreated and null before it, which onResume and updateCounts check for.
     */
    protected NavigationDrawerAdapter adapter;
    private BackupStatusFragment backupStatusFragment;
    /**
     * new Handler() binds to the looper of the thread that constructs the fragment, so onChange
     * calls are delivered there; registered in onViewCreated and unregistered in onDestroyView.
     */
    private final CountsObserver countsObserver = new CountsObserver(new Handler());
    /**
     * Taken from the host intent extra is_picker_for_get_content in onCreate. When true, only
     * pickerAllowedItemIds are visible, launched intents get FLAG_ACTIVITY_FORWARD_RESULT, and the
     * host's extras are copied into navigation bundles.
     */
    private boolean isPickerForGetContent;
    /**
     * Id treated as the current entry; tapping it only closes the drawer. Starts at hc until
     * setSelectedItemId changes it.
     */
    private int selectedItemId = R.string.hc;
    private boolean isStandAloneVersion;
    /**
     * While true and not stand-alone, isVisible hides every row. onAppModeChanged clears it once
     * the client config has loaded and rebuilds the list.
     */
    private boolean waitForConfig = true;
    /**
     * Receives the contacts sync success and failure broadcasts during logout; it is registered
     * only in syncContactsThenNavigate.
     */
    private BroadcastReceiver contactSyncReceiver;

    // interruption flag for activity stop
    boolean wasStopped;
    private boolean needsRefresh;
    /**
     * Progress dialog shown while contacts sync before logout; the receiver dismisses it when
     * either broadcast arrives.
     */
    Dialog syncDialog;

    /**
     * The arguments stored here are read back in onCreate. Passing aNeedsConfig true makes the
     * fragment wait only if OfflineModeManager also reports that it needs to wait for auth.
     */
    public static NavigationDrawerFragment newInstance(boolean aIsStandAloneVersion, boolean aNeedsConfig) {
        Bundle lBundle = new Bundle();
        lBundle.putBoolean("is_stand_alone_version", aIsStandAloneVersion);
        lBundle.putBoolean("wait_for_config", aNeedsConfig);
        NavigationDrawerFragment navigationDrawerFragment = new NavigationDrawerFragment();
        navigationDrawerFragment.setArguments(lBundle);
        // This receiver is replaced by the one onCreate creates, before any registration can
        // happen.
        navigationDrawerFragment.contactSyncReceiver = new ContactSyncUpdateReceiverFactory(
                navigationDrawerFragment).createReceiver();
        return navigationDrawerFragment;
    }

    @Override
    public void onAttach(Activity pActivity) {
        // Injection runs on attach, before onCreate uses mOfflineModeManager and mLog. The cast
        // requires the application to implement Injector; otherwise a ClassCastException is
        // thrown.
        super.onAttach(pActivity);
        ((Injector) pActivity.getApplication()).inject(this);
    }

    /**
     * Dispatches on the adapter's item id, which is the R.string id passed to addMenuItem. Each
     * branch builds extras (usually including is_stand_alone_version), starts the activity, then
     * calls returnToMainMenu. Ids matched by no branch, such as hi, do nothing when tapped.
     */
    @Override
    public void onItemClick(RecyclerView parent, View view, int position, long pId) {

        final Activity lActivity = getActivity();
        // A click can arrive after detachment, and without an activity no intent can be built.
        if (lActivity == null) {
            return;
        }

        Intent lIntent;
        Bundle lBundle;
        // The long id is cast to int below, matching the int ids stored by addMenuItem.
        long lMenuId = recyclerView.getAdapter().getItemId(position);
        // Tapping the current entry only closes the drawer, and only when the host is a
        // BaseActivity.
        if (isSelected((int) lMenuId)) {
            if (lActivity instanceof BaseActivity) {
                ((BaseActivity) lActivity).closeDrawerMenu();
            }
            return;
        }
        
        if (lMenuId == R.string.hc) {

            if (isStandAloneVersion) {
                lIntent = IntentFactory.createIntentForClass(lActivity, StandAloneMainMenuActivity.class);
            } else {
                lIntent = IntentFactory.createIntentForClass(lActivity, MainMenuActivity.class);
            }
            // In this branch, returnToMainMenu with aPopBack true sends a back press from the
            // current activity before the main menu activity starts.
            returnToMainMenu(lActivity, true);
            startActivity(lIntent);
            mAppenrich.trackEvent("HOMESCREEN_LAUNCH");
        } else if (lMenuId == R.string.hb) {

            if (isStandAloneVersion) {
                // In stand-alone mode this opens BackupActionActivity only when
                // isDvAccountLoggedOut returns true; otherwise the click returns without starting
                // anything or closing the drawer.
                if (!mApiConfigManager.isDvAccountLoggedOut()) {
                    return;
                }
                // buildNavigationBundle copies host extras only in picker mode, so the
                // adapter_type and is_stand_alone_version values put afterwards override any
                // copied values with the same keys.
                Bundle lArguments = buildNavigationBundle(lActivity);
                lArguments.putString("adapter_type", "GALLERY");
                lArguments.putBoolean("is_stand_alone_version", isStandAloneVersion);
                lIntent = IntentFactory.createIntentForClass(lActivity, BackupActionActivity.class);
                lIntent.putExtras(lArguments);
            } else {
                Bundle lArguments = buildNavigationBundle(lActivity);
                lArguments.putString("adapter_type", "GALLERY");
                lArguments.putBoolean("is_stand_alone_version", isStandAloneVersion);
                lIntent = IntentFactory.createIntentForClass(lActivity, GridListViewPager.class);
                lIntent.putExtras(lArguments);
            }
            // FLAG_ACTIVITY_FORWARD_RESULT hands the picker's pending result request to the
            // started activity, so its result goes back to the original caller. setFlags replaces
            // any flags already on the intent.
            if (isPickerForGetContent) {
                lIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            }
            startActivity(lIntent);
            // Here the new activity starts first, and the current one is then backed out of or
            // finished, the reverse of the order used for hc.
            returnToMainMenu(lActivity, false);

        } else if (lMenuId == R.string.he) {

            if (isStandAloneVersion) {
                if (!mApiConfigManager.isDvAccountLoggedOut()) {
                    return;
                }
                Bundle lArguments = buildNavigationBundle(lActivity);
                lArguments.putString("adapter_type", "SONG");
                lArguments.putBoolean("is_stand_alone_version", isStandAloneVersion);
                lIntent = IntentFactory.createIntentForClass(lActivity, BackupActionActivity.class);
                lIntent.putExtras(lArguments);
            } else {
                // The non-stand-alone branch passes only what buildNavigationBundle returns, with
                // no adapter_type or is_stand_alone_version.
                lIntent = IntentFactory.createIntentForClass(lActivity, MusicViewPager.class);
                lIntent.putExtras(buildNavigationBundle(lActivity));
            }
            if (isPickerForGetContent) {
                lIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            }
            startActivity(lIntent);
            returnToMainMenu(lActivity, false);

        } else if (lMenuId == R.string.ha) {
            if (isStandAloneVersion) {
                if (!mApiConfigManager.isDvAccountLoggedOut()) {
                    return;
                }
                Bundle lArguments = buildNavigationBundle(lActivity);
                lArguments.putString("adapter_type", "DOCUMENT");
                lArguments.putBoolean("is_stand_alone_version", isStandAloneVersion);
                lIntent = IntentFactory.createIntentForClass(lActivity, BackupActionActivity.class);
                lIntent.putExtras(lArguments);
            } else {
                Bundle lArguments = buildNavigationBundle(lActivity);
                lArguments.putString("adapter_type", "DOCUMENT");
                // The list is requested sorted by versionCreated in descending order, with its own
                // title and options menu resource.
                lArguments.putString("field", "versionCreated");
                lArguments.putString("direction", "desc");
                lArguments.putBoolean("is_stand_alone_version", isStandAloneVersion);
                lArguments.putString("name", getStringResource(R.string.my));
                lArguments.putInt("options_menu_res_id", R.menu.k);
                lIntent = IntentFactory.createIntentForClass(lActivity, GridListViewPager.class);
                lIntent.putExtras(lArguments);
            }
            if (isPickerForGetContent) {
                lIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            }
            startActivity(lIntent);
            returnToMainMenu(lActivity, false);

        } else if (lMenuId == R.string.gU) {

            // This item, gX and gV do nothing in stand-alone mode.
            if (!isStandAloneVersion) {
                lBundle = BundleFactory.createBundle();
                lBundle.putString("adapter_type", "REPOSITORY");
                lBundle.putString("name", getStringResource(R.string.mu));
                lBundle.putBoolean("is_stand_alone_version", isStandAloneVersion);
                lBundle.putInt("options_menu_res_id", R.menu.ai);
                lIntent = IntentFactory.createIntentForClass(lActivity, ListActivity.class);
                lIntent.putExtras(lBundle);
                startActivity(lIntent);
                returnToMainMenu(lActivity, false);
            }
        } else if (lMenuId == R.string.gW) {
            // launchPrintShop reports whether it handled the request; only then does the host
            // receive a back press.
            boolean handled = mPrintServiceUtil.launchPrintShop(new PrintServiceInfo.Builder()
                    .setActivity(getActivity())
                    .setLaunchSource("Hamburger PrintShop")
                    .build());
            if (handled) {
                lActivity.onBackPressed();
            }
        } else if (lMenuId == R.string.gY || lMenuId == R.string.gZ) {

            lIntent = IntentFactory.createIntentForClass(lActivity, CloudContactsViewPager.class);
            lBundle = BundleFactory.createBundle();
            lBundle.putBoolean("is_stand_alone_version", isStandAloneVersion);
            lIntent.putExtras(lBundle);
            startActivity(lIntent);
            returnToMainMenu(lActivity, false);

        } else if (lMenuId == R.string.hf) {

            lIntent = IntentFactory.createIntentForClass(lActivity, NabSettingsActivity.class);
            lBundle = BundleFactory.createBundle();
            lBundle.putBoolean("is_stand_alone_version", isStandAloneVersion);
            lIntent.putExtras(lBundle);
            startActivity(lIntent);
            returnToMainMenu(lActivity, false);

        } else if (lMenuId == R.string.hh) {

            lIntent = IntentFactory.createIntentForClass(lActivity, ToolsActivity.class);
            lBundle = BundleFactory.createBundle();
            lBundle.putBoolean("is_stand_alone_version", isStandAloneVersion);
            lIntent.putExtras(lBundle);
            startActivity(lIntent);
            returnToMainMenu(lActivity, false);

        } else if (lMenuId == R.string.hd) {
            // Logout confirmation: the positive button continues with logout, and the negative
            // button only closes the dialog.
            AlertDialog alertDialog = DialogFactory.createAlertDialog(
                    createWarningDetails(lActivity,
                            getStringResource(R.string.hd),
                            getStringResource(R.string.id),
                            getStringResource(R.string.tY),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    // When boolean resource f is false, confirming does nothing
                                    // beyond closing the dialog.
                                    if (getBooleanResource(R.bool.f)) {
                                        String lSelectedDataClassTypes = getSelectedDataClassTypes();

                                        // Contacts are synced before logout when a backup is
                                        // already running, or when the selected types contain
                                        // contacts.sync and the contacts statistics report pending
                                        // items. For example, with contacts.sync selected and 3
                                        // pending, the sync path runs; with 0 pending and no
                                        // backup running, logOut runs at once.
                                        if (isContactsBackupInProgress()
                                                || (lSelectedDataClassTypes.contains("contacts.sync")
                                                && getPendingContactsCount() > 0)) {

                                            syncContactsThenNavigate(lActivity, lSelectedDataClassTypes);

                                        } else {
                                            logOut(lActivity, lSelectedDataClassTypes);
                                        }
                                    }
                                }

                            }, getStringResource(R.string.ju)));
            alertDialog.setOwnerActivity(lActivity);
            alertDialog.show();
        } else if (lMenuId == R.string.hg) {

            lIntent = IntentFactory.createIntentForClass(lActivity, GridListViewPager.class);
            lBundle = BundleFactory.createBundle();
            lBundle.putString("adapter_type", "SHARE");
            lBundle.putBoolean("is_stand_alone_version", isStandAloneVersion);
            lIntent.putExtras(lBundle);
            startActivity(lIntent);
            returnToMainMenu(lActivity, false);

        } else if (lMenuId == R.string.gS) {

            lIntent = IntentFactory.createIntentForClass(lActivity, HelpActivity.class);
            lBundle = BundleFactory.createBundle();
            lBundle.putBoolean("is_stand_alone_version", isStandAloneVersion);
            lIntent.putExtras(lBundle);
            startActivity(lIntent);
            returnToMainMenu(lActivity, false);
        } else if (lMenuId == R.string.gX) {

            if (!isStandAloneVersion) {
                // The helper supplies the whole intent, so no is_stand_alone_version extra is
                // added here or for gV.
                lIntent = appsUsingCloudHelper.getAvailableAppsIntent(getActivity());
                startActivity(lIntent);
                returnToMainMenu(getActivity(), false);
            }
        } else if (lMenuId == R.string.gV) {

            if (!isStandAloneVersion) {
                lIntent = appsUsingCloudHelper.getConnectedAppsIntent(getActivity());
                startActivity(lIntent);
                returnToMainMenu(getActivity(), false);
            }
        }
    }

    /**
     * Changes the id that isSelected matches. The adapter is not notified, so the highlight
     * changes on the next rebind, such as the one in onResume.
     */
    public final void setSelectedItemId(int aId) {
        selectedItemId = aId;
    }


    @Override
    public void onStop() {
        super.onStop();
        // Records that the fragment stopped, so the next onResume scrolls the selected row back
        // into view.
        wasStopped = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            // Rebinds every row, picking up selection and enabled state that may have changed
            // while paused.
            adapter.notifyDataSetChanged();
        }
        if (wasStopped) {
            wasStopped = false;
            if (adapter != null && recyclerView != null) {
                // The scroll happens only on the first resume after a stop, not on every resume.
                recyclerView.scrollToPosition(adapter.getSelectedPosition());
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Matches the registration in onViewCreated. Removing the observer here stops onChange
        // from reaching an adapter whose view is gone.
        ContentResolver lContentResolver = getActivity().getContentResolver();
        lContentResolver.unregisterContentObserver(countsObserver);
    }

    @Override
    public void onDestroy() {
        // Releases the receiver in case a logout sync is still waiting for its broadcast.
        unregisterContactSyncReceiver();
        super.onDestroy();
    }

    /**
     * The result always equals boolean resource a. When it is true, the restriction check cannot
     * return false; when it is false, both paths return false.
     */
    public final boolean isDrawerEnabled() {
        boolean drawerEnabledFlag = getBooleanResource(R.bool.a);
        if (mBaseActivityUtils.isDrawerRestricted() && !drawerEnabledFlag) {
            return false;
        }
        return drawerEnabledFlag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle lArguments = getArguments();
        if (lArguments != null) {
            // Missing arguments leave stand-alone off and turn the config wait off.
            isStandAloneVersion = lArguments.getBoolean("is_stand_alone_version", false);
            waitForConfig = lArguments.getBoolean("wait_for_config", false);
            // Waiting needs both the argument and needsToWaitForAuth. For example, argument true
            // and needsToWaitForAuth false gives false.
            waitForConfig &= mOfflineModeManager.needsToWaitForAuth();

            // Picker mode is read from the host activity's intent rather than the fragment
            // arguments, and only when arguments exist.
            isPickerForGetContent = getActivity().getIntent().getBooleanExtra(
                    "is_picker_for_get_content", false);
        } else {
            waitForConfig = false;
        }

        mLog.verboseFormat("NavigationDrawerFragment", "onCreate.called, mNeedsWaitConfig: %b",
                waitForConfig);

        // Also created here, so an instance the framework re-creates without newInstance still has
        // a receiver before syncContactsThenNavigate can register it.
        contactSyncReceiver = new ContactSyncUpdateReceiverFactory(this).createReceiver();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // set up backup data
        backupStatusFragment = new BackupStatusFragment();
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(backupStatusFragment, "status");
        ft.commit();

        recyclerView = (RecyclerView) view.findViewById(R.id.gW);

        LinearLayoutManager linearLayout = new LinearLayoutManager(getActivity());

        // A fixed size lets RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayout);
        recyclerView.addItemDecoration(new NavItemDecorator(getResources()));

        ContentResolver lContentResolver = getActivity().getContentResolver();
        // notifyForDescendants is false, so only changes reported on exactly this URI trigger a
        // count reload.
        lContentResolver.registerContentObserver(file.getFileUri(), false, countsObserver);

        RecyclerView lRecyclerView = recyclerView;

        // The adapter calls back into this fragment through FloatingMenuItemInterface for
        // visibility, enabled state, selection and count support.
        adapter = new NavigationDrawerAdapter(mFontUtil, this, getActivity(), file, getLoaderManager(), mPermissionManager,
                mSyncConfigurationPrefHelper);
        adapter.setHeaderFragment(backupStatusFragment, isPickerForGetContent);
        // Entries are added in drawer order, and each id serves as both the menu id and the
        // title's string id; rebuildVisibleItems later filters this full list.
        adapter.addMenuItem(R.string.hc, getStringResource(R.string.hc), R.drawable.dg, this);
        adapter.addMenuItem(R.string.hg, getStringResource(R.string.hg), R.drawable.dl, this);
        adapter.addMenuItem(R.string.hb, getStringResource(R.string.hb), R.drawable.df, this);
        adapter.addMenuItem(R.string.he, getStringResource(R.string.he), R.drawable.di, this);
        adapter.addMenuItem(R.string.ha, getStringResource(R.string.ha), R.drawable.de, this);

        // Only one of gZ and gY is added, depending on isResourceFlagJ.
        if (mApiConfigManager.isResourceFlagJ()) {
            adapter.addMenuItem(R.string.gZ, getStringResource(R.string.gZ), R.drawable.dd, this);
        } else {
            adapter.addMenuItem(R.string.gY, getStringResource(R.string.gY), R.drawable.dc, this);
        }
        if (mApiConfigManager.isFujiPrintServiceEnabled()) {
            adapter.addMenuItem(R.string.gW, getStringResource(R.string.gW), R.drawable.dj, this);
        }
        adapter.addMenuItem(R.string.gX, getStringResource(R.string.gX), 0, this);
        adapter.addMenuItem(R.string.gV, getStringResource(R.string.gV), 0, this);
        adapter.addMenuItem(R.string.gU, getStringResource(R.string.gU), 0, this);

        adapter.addMenuItem(R.string.hi, getStringResource(R.string.hi), 0, this);
        adapter.addMenuItem(R.string.hh, getStringResource(R.string.hh), 0, this);
        adapter.addMenuItem(R.string.hf, getStringResource(R.string.hf), 0, this);
        adapter.addMenuItem(R.string.gS, getStringResource(R.string.gS), 0, this);
        adapter.addMenuItem(R.string.hd, getStringResource(R.string.hd), 0, this);
        // Applies isVisible to the full list before the adapter is attached to the RecyclerView.
        adapter.rebuildVisibleItems();

        lRecyclerView.setAdapter(adapter);
        // A freshly created view has no pending scroll to restore.
        wasStopped = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reapplies visibility once the host activity has been created. recyclerView was set in
        // onViewCreated, which runs before this callback.
        NavigationDrawerAdapter lAdapter = (NavigationDrawerAdapter) recyclerView.getAdapter();
        if (lAdapter != null) {
            lAdapter.rebuildVisibleItems();
        }
    }

    @Override
    public View onCreateView(LayoutInflater lInflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root element's layout_ attributes from the XML are not
        // applied.
        return lInflater.inflate(R.layout.cd, null);
    }

    public final void scrollToTop() {
        // Scrolls to the top only when the host is a main menu activity and the list exists.
        if (isMainMenuActivity(getActivity()) && recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    private static boolean isMainMenuActivity(final Activity aActivity) {
        return (aActivity instanceof MainMenuActivity || aActivity instanceof StandAloneMainMenuActivity);
    }

    /**
     * On a main menu host, aPopBack true sends a back press at once; otherwise ActivityRunnable
     * posts one on mHandler 100 ms later. Any other host finishes immediately. For example,
     * tapping he from a ListActivity host starts the new activity, then finishes the list.
     */
    private void returnToMainMenu(final Activity aActivity, final boolean aPopBack) {
        if (isMainMenuActivity(aActivity)) {
            if (aPopBack) {
                aActivity.onBackPressed();
            } else {
                ActivityRunnable activityRunnable = new ActivityRunnable();
                activityRunnable.activity = aActivity;
                mHandler.postDelayed(activityRunnable, 100);
            }
        } else {
            aActivity.finish();
        }
    }

    /**
     * Builds WARNING details with positive and negative buttons and no neutral button; both logout
     * dialogs use it.
     */
    private static DialogDetails createWarningDetails(final Activity aActivity,
                                                      final String aTitle, final String aMessage, final String aPosButton,
                                                      final DialogInterface.OnClickListener aListener, final String aNegButton) {

        return new DialogDetails(aActivity, DialogDetails.MessageType.WARNING, aTitle, aMessage,
                aPosButton, aListener, aNegButton, /*aNeutralText*/null);
    }


    /**
     * Check if contacts sync is running on background.
     *
     * @return <code>true</code> if contacts sync thread is running otherwise <code>false</code>
     */
    final boolean isContactsBackupInProgress() {
        // A stored status of 1 means a contacts backup is running; a missing key reads as 0.
        return (1 == mPreferencesEndPoint.getPreferences().getInt("contacts_backup_status",
                    0));
    }

    /**
     * Get the pending contacts count
     *
     * @return pending contacts count
     */
    final int getPendingContactsCount() {
        int pendingItemsCount = 0;
        // Statistics are looked up by the data class name "contacts" through the content resolver.
        // If no row exists, the pending count stays 0.
        Dataclasses.DataclassStatistics dataclassStatistics = Dataclasses.DataclassStatistics
                .getByDataclassName(getActivity().getContentResolver(),
                        "contacts");
        if (dataclassStatistics != null) {
            pendingItemsCount = dataclassStatistics.getPendingItemsCount();
        }
        return pendingItemsCount;
    }

    final void syncContactsThenNavigate(final Activity pActivity,
            final String pSelectedDataClassTypes) {
        // The dialog is created before the branch because both paths use it: it is shown here
        // while waiting, or passed to SyncContactsTask.
        syncDialog = mDialogFactory.createPlainProgressDialog(pActivity, true,
                                                                getStringResource(R.string.cI), null);
        if (isContactsBackupInProgress()) {
            // Already some backup is in progress, wait till the completion to let the backup finish
            mLog.verboseFormat("NavigationDrawerFragment", " Contact Sync Receiver - registered");
            // The receiver stays registered until logOut or showContactSyncFailureDialog
            // unregisters it.
            syncDialog.show();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.sync.contacts.success");
            filter.addAction("com.sync.contacts.failure");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(contactSyncReceiver,
                                                                                filter);

        } else {
            // With no backup running, a manual sync starts now. On success it logs out; on failure
            // it shows a warning whose positive button still logs out.
            new SyncContactsTask(mLog, mLooperUtils, pActivity, mNabUtil, mSyncManagerClientHelperFactory, new SyncUtils.ContactsSyncCallback() {

                @Override
                public void onSyncSucceeded() {
                    logOut(pActivity, pSelectedDataClassTypes);
                }

                @Override
                public void onSyncFailed(int pReason) {
                    showContactSyncFailureDialog(pActivity, pSelectedDataClassTypes);
                }
            }, syncDialog, mApiConfigManager, SyncContactsTask.SyncInitiatorType.MANUAL).execute();
        }
    }

    private void unregisterContactSyncReceiver() {
        mLog.verboseFormat("NavigationDrawerFragment", " Contact Sync Receiver - Unregistered");
        // Called by logOut, by the failure dialog path and in onDestroy. Because each outcome
        // unregisters before acting, one registration results in at most one logout or failure
        // dialog.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(contactSyncReceiver);
    }

    /**
     * A static nested class holding an explicit fragment reference; the receiver reads syncDialog
     * and calls back into the fragment through it.
     */
    static class ContactSyncUpdateReceiverFactory {

        private final NavigationDrawerFragment fragment;

        ContactSyncUpdateReceiverFactory(final NavigationDrawerFragment fragment) {
            this.fragment = fragment;
        }

        public final BroadcastReceiver createReceiver() {
            return new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The progress dialog is dismissed for either outcome, before any action is
                    // taken.
                    if (fragment.syncDialog != null && fragment.syncDialog.isShowing()) {
                        fragment.syncDialog.dismiss();
                    }
                    // The selected types are recomputed when the broadcast arrives, not taken from
                    // when the sync started.
                    FragmentActivity currentActivity = fragment.getActivity();
                    // A broadcast with any other action only dismisses the dialog.
                    if (intent.getAction().equals("com.sync.contacts.success")) {
                        fragment.logOut(currentActivity, fragment.getSelectedDataClassTypes());
                    } else if (intent.getAction().equals("com.sync.contacts.failure")) {
                        fragment.showContactSyncFailureDialog(currentActivity,
                                fragment.getSelectedDataClassTypes());
                    }
                }
            };
        }
    }

    /**
     * Runs after a failed sync. The positive button logs out anyway, and the negative button
     * leaves the account logged in.
     */
    final void showContactSyncFailureDialog(final Activity pActivity,
            final String pSelectedDataClassTypes) {
        unregisterContactSyncReceiver();

        AlertDialog syncContactsFailedDialog = DialogFactory.createAlertDialog(createWarningDetails(pActivity,
                        getStringResource(R.string.hd),
                        getStringResource(R.string.ie),
                        getStringResource(R.string.tY),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                logOut(pActivity, pSelectedDataClassTypes);
                            }
                    }, getStringResource(R.string.ju)));
        syncContactsFailedDialog.setOwnerActivity(getActivity());
        syncContactsFailedDialog.show();
    }

    /**
     * Clears both tokens, sets the logout flag and records the selected data class types in
     * ch_prefs, removes the cloud account, then runs the logout task. apply updates the in-memory
     * preferences at once and writes to disk asynchronously, so readers in this process see the
     * new values before the task runs.
     */
    final void logOut(final Activity pActivity, final String pSelectedDataClassTypes) {
        unregisterContactSyncReceiver();

        SharedPreferences pref = pActivity.getSharedPreferences("ch_prefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor lEditor = pref.edit();
        lEditor.putString("sl_token", null);
        lEditor.putString("refresh_token", null);
        lEditor.putBoolean("logout", true);
        lEditor.putString("selected_dataclasses", pSelectedDataClassTypes);

        lEditor.apply();
        mNabUiUtils.removeCloudAccount();
        mLogOutTaskFactory.create(pActivity, false,null,false).execute();
    }

    final  String getSelectedDataClassTypes() {
        // Joins the type of each selected data class with commas, in array order. For example,
        // with a, b and c where a and c are selected, the result is "a,c". No selection, or an
        // empty array, gives an empty string.
        DataClass[] lDataClasses = mDataClassUtils.getDataClasses();
        StringBuilder lSelectedDataClassTypes = new StringBuilder();
        for (int i = 0; i < lDataClasses.length; i++) {
            if (lDataClasses[i].selected) {
                if (lSelectedDataClassTypes.length() > 0 && i < lDataClasses.length) {
                    lSelectedDataClassTypes.append(",");
                }
                lSelectedDataClassTypes.append(lDataClasses[i].type);
            }
        }
        return lSelectedDataClassTypes.toString();
    }

    /**
     * Outside picker mode the bundle starts empty. In picker mode it starts with all of the host
     * intent's extras except show_drawer_menu and disable_drawer_menu, which are not forwarded.
     */
    private Bundle buildNavigationBundle(final Activity aActivity) {
        Bundle lArguments = BundleFactory.createBundle();
        if (isPickerForGetContent) {
            Bundle lExtras = aActivity.getIntent().getExtras();
            if (lExtras != null) {
                lArguments.putAll(lExtras);
            }
            lArguments.remove("show_drawer_menu");
            lArguments.remove("disable_drawer_menu");
        }
        return lArguments;
    }

    /**
     * Interface methods of {@link com.bridato.syncdrive.android.ui.gui.fragments.NavigationDrawerAdapter.FloatingMenuItemInterface}
     */

    @Override
    public final boolean isVisible(final int aId) {
        // A new helper is built for each call. Stand-alone mode asks isMenuItemVisible; otherwise
        // every row is hidden while waitForConfig is set, and after that isItemEnabled decides.
        // Picker mode also hides ids outside pickerAllowedItemIds; for example, hg is hidden there
        // even when the helper enables it.
        NavigationDrawerMenuItemVisibilityHelper visibilityHelper = new NavigationDrawerMenuItemVisibilityHelper(mApiConfigManager,
                this,
                mAuthenticationStorage);
        boolean aIsmenuItemAllowedForPicker = true;
        boolean isItemEnabled;
        if (isStandAloneVersion) {
            isItemEnabled = visibilityHelper.isMenuItemVisible(aId);
        } else if (waitForConfig) {
            isItemEnabled = false;
        } else {
            isItemEnabled = visibilityHelper.isItemEnabled(aId);
        }

        if (isPickerForGetContent && !pickerAllowedItemIds.contains(aId)) {
            aIsmenuItemAllowedForPicker = false;
        }

        return isItemEnabled && aIsmenuItemAllowedForPicker;
    }

    /**
     * Used by the adapter to highlight the current row, and by onItemClick to treat a tap on it as
     * a drawer close.
     */
    @Override
    public final boolean isSelected(final int aId) {
        return aId == selectedItemId;
    }

    @Override
    public final void onAppModeChanged(AuthResponseStage authReponseStage, boolean clientConfigLoaded) {
        // mLog is null until onAttach injects it, so logging is skipped if this callback arrives
        // earlier.
        if (mLog != null) {
            mLog.verboseFormat("NavigationDrawerFragment", "onAppModeChanged, authReponseStage: %s, " +
                            "clientConfigLoaded: %b",
                    authReponseStage, clientConfigLoaded);
        }
        if (clientConfigLoaded && waitForConfig) {
            waitForConfig = false;
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshAdapter();
                    }
                });
            }
        }
    }

    /**
     * While isDvAccountLoggedOut is true, only the ten listed ids are enabled. Otherwise
     * stand-alone mode enables only hc, gY, hh, hf, hd, gZ and gS, and the non-stand-alone app
     * enables every id. For example, in stand-alone mode hb is disabled when not logged out and
     * enabled when logged out.
     */
    @Override
    public final boolean isEnabled(final int aId) {
        boolean isEnabled;
        if (mApiConfigManager.isDvAccountLoggedOut()) {
            if (aId == R.string.hc || aId == R.string.gY
                    || aId == R.string.hh ||
                    aId == R.string.hf
                    || aId == R.string.hd || aId == R.string.gZ
                    || aId == R.string.gS || aId == R.string.hb ||
                    aId == R.string.he || aId == R.string.ha) {
                isEnabled = true;
            } else {
                isEnabled = false;
            }
        } else if (isStandAloneVersion &&
                (aId != R.string.hc &&
                        (aId != R.string.gY &&
                                (aId != R.string.hh &&
                                        (aId != R.string.hf &&
                                                (aId != R.string.hd &&
                                                        (aId != R.string.gZ &&
                                                                aId != R.string.gS))))))) {
            isEnabled = false;
        } else {
            isEnabled = true;
        }
        return isEnabled;
    }

    /**
     * Counts are supported only while isDvAccountLoggedOut returns true.
     */
    @Override
    public final boolean hasCountSupport() {
        return mApiConfigManager.isDvAccountLoggedOut();
    }

    public final void setNeedsRefresh(boolean aRefresh) {
        this.needsRefresh = aRefresh;
    }

    /**
     * recyclerView is dereferenced directly, so this must run after onViewCreated.
     */
    public final void refreshAdapter() {
        NavigationDrawerAdapter lAdapter = (NavigationDrawerAdapter) recyclerView.getAdapter();
        if (lAdapter != null) {
            lAdapter.rebuildVisibleItems();
        }
    }

    /**
     * Does nothing until onViewCreated has assigned the adapter.
     */
    public final void updateCounts() {
        if (adapter != null) {
            adapter.reloadCounts();
        }
    }

    /**
     * Reloads row counts whenever the observed file URI reports a change. The one-argument
     * onChange forwards to the two-argument form, so both framework entry points do the same work.
     */
    private class CountsObserver extends ContentObserver {

        CountsObserver(Handler pHandler) {
            super(pHandler);
        }

        /**
         * (non-Javadoc)
         *
         * @see android.database.ContentObserver#onChange(boolean)
         */
        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        /**
         * (non-Javadoc) Reloads the menu item counts when the observed content changes.
         *
         * @see android.database.ContentObserver#onChange(boolean, android.net.Uri)
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            NavigationDrawerFragment.this.adapter.reloadCounts();
        }
    }

    /**
     * Holds the activity for the delayed back press and clears the reference after the first run,
     * so any later run does nothing.
     */
    static class ActivityRunnable implements Runnable {

        public Activity activity;

        @Override
        public void run() {
            if (activity != null) {
                activity.onBackPressed();
                activity = null;
            }
        }
    }
    /**
     * Reads a boolean from the injected Resources; an unknown id throws
     * Resources.NotFoundException.
     */
    public final boolean getBooleanResource(int id){
        return resources.getBoolean(id);
    }

    /**
     * Reads a string from the injected Resources; an unknown id throws
     * Resources.NotFoundException.
     */
    private String getStringResource(int id){
        return resources.getString(id);
    }

}
