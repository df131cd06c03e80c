/*
 * Hosts the cloud contacts screen: a tabbed pager that always has a Contacts page and, unless the
 * app runs stand-alone without forced backup, Call logs and Messages pages when server
 * configuration enables them. onCreate builds the ordered FragmentParams array and then builds the
 * pager at once or, while authentication is pending, later through setUpViews. The inner
 * ConnectionsFragmentAdapter uses that array to title each page and to give it either a data
 * fragment or a BackupActionFragment, depending on sync settings and runtime permissions. The
 * adapter keeps references to the contacts and backup fragments, and the search view, sort dialog,
 * activity results and permission results act on them. The menu listeners and tab selection share
 * search state through isSearching, ignoreQueryChange and currentTab.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.analytics.AnalyticsConnections;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog;
import com.bridato.syncdrive.android.ui.gui.fragments.BackupActionFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.FragmentStatusListener;
import com.bridato.syncdrive.android.ui.gui.fragments.ItemBackupScreenFragment;
import com.bridato.syncdrive.android.ui.gui.widget.AutoScrollViewPager;
import com.bridato.syncdrive.android.ui.gui.widget.TabViewUtils;
import com.bridato.syncdrive.android.ui.nab.fragments.ContactListFragment;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.BundleFactory;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

public class CloudContactsViewPager extends AbstractLauncherActivity implements TabLayout.OnTabSelectedListener, Constants, PagingActivity, FragmentStatusListener {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = "CloudContactsViewPager";

    /**
     * Preference key for the pager position stored by saveLastVisitedTab and read in initViews
     * when the intent names no tab.
     */
    public static final String KEY_LAST_VISITED = "ccvp_last_visited";

    /**
     * Bundle key under which each page fragment receives its adapter type string.
     */
    protected static final String ADAPTER_TYPE = "adapter_type";

    public static final String SHOW_HISTORY_VIEW = "show_history_view";

    /**
     * Intent extra naming the tab to open first: "CONTACTS", "CALL_LOGS" or "MESSAGES"; any other
     * value opens position 0.
     */
    private static final String INTENT_EXTRA_NAVIGATION_FROM = "navigation_from";

    @Inject
    NabUtil mNabUtil;

    /**
     * Null until initViews runs, so code that reads contactsFragment through it assumes the pager
     * is already built.
     */
    protected ConnectionsFragmentAdapter fragmentAdapter;

    @Inject
    NabUiUtils nabUiUtils;

    @Inject
    SyncAllNowMenuHelper mSyncAllNowMenuHelper;

    @Inject
    SyncUtils mSyncUtils;

    @Inject
    SearchManager mSearchManager;

    @Inject
    InputMethodManager mInputMethodManager;

    @Inject
    FontUtil mFontUtil;

    @Inject
    TabViewUtils mTabViewUtils;

    @Inject
    SyncConfigurationPrefHelper mSyncConfigurationPrefHelper;

    @Inject
    PermissionManager mPermissionManager;

    @Inject
    BundleFactory mBundleFactory;

    @Inject
    IntentFactory mIntentFactory;

    @Inject
    AnalyticsConnections mAnalyticsConnections;

    /**
     * True while the search action view is expanded; the expand and collapse listeners set and
     * clear it, and an empty query also clears it.
     */
    public boolean isSearching;

    protected AutoScrollViewPager viewPager;

    protected TabLayout tabLayout;

    /**
     * Set only in onTabSelected; search text filters the contacts list only while this is 0.
     */
    int currentTab;

    /**
     * Set to true each time the menu is created and cleared by the next query-text change.
     */
    protected boolean ignoreQueryChange;

    /**
     * Index i of this array is pager position i, giving the order Contacts, Call logs, Messages
     * for the pages present.
     */
    protected FragmentParams[] fragmentParams;

    MenuItem searchMenuItem;

    SearchView searchView;

    /**
     * Read from the "is_stand_alone_version" extra; when true and backup is not forced, only the
     * Contacts page is built.
     */
    protected boolean isStandAloneVersion;

    /**
     * Stays null when the intent has no extras or lacks the extra, and initViews then falls back
     * to the last visited tab.
     */
    private String navigationFrom;

    /**
     * Saves the index of the currently shown tab. The tab with that index is
     * shown again on the next start when no tab is requested by the intent.
     */
    protected final void saveLastVisitedTab() {
        if (viewPager != null) {
            mPreferencesEndPoint.setInt(KEY_LAST_VISITED, viewPager.getCurrentItem());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the superclass has already chosen to exit, only pending fragment transactions are
        // flushed, and no layout, tabs or listeners are set up.
        if (getExited()) {
            getSupportFragmentManager().executePendingTransactions();
            return;
        }
        setContentView(R.layout.cI);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            navigationFrom = extras.getString(INTENT_EXTRA_NAVIGATION_FROM);
            isStandAloneVersion = extras.getBoolean("is_stand_alone_version", false);
        }

        // LinkedHashMap keeps insertion order, so values() yields Contacts, Call logs, Messages in
        // that order; the keys 1, 3 and 4 only label the entries.
        Map<Integer, FragmentParams> fragmentMap = new LinkedHashMap<>();

        FragmentParams contactsFragment = createFragmentParams(getString(R.string.cx),
                "CONTACTS", "Contacts");
        mSyncConfigurationPrefHelper.isSettingEnabled("contacts.sync");
        fragmentMap.put(1, contactsFragment);

        // Forced backup overrides stand-alone mode and also forces each optional page to appear,
        // whatever the calls and messages flags say.
        if (!isStandAloneVersion || mApiConfigManager.isBackupActionForced()) {
            if (mApiConfigManager.isCallsEnabled() || mApiConfigManager.isBackupActionForced()) {
                FragmentParams callLogs = createFragmentParams(getString(R.string.dg),
                        "CALL_LOGS", "CallLogs");
                mSyncConfigurationPrefHelper.isSettingEnabled("calllogs.sync");
                fragmentMap.put(3, callLogs);
            }


            if (mApiConfigManager.isMessagesEnabled() || mApiConfigManager.isBackupActionForced()) {
                FragmentParams messages = createFragmentParams(getString(R.string.dk),
                        "MESSAGES", "Messages");
                mSyncConfigurationPrefHelper.isSettingEnabled("messages.sync");
                fragmentMap.put(4, messages);
            }
        }
        Collection<FragmentParams> values = fragmentMap.values();
        // Example: not stand-alone, calls enabled, messages disabled, backup not forced gives keys
        // 1 and 3, so the array is [Contacts, Call logs] and the pager has two pages.
        fragmentParams = values.toArray(new FragmentParams[values.size()]);

        if (mApiConfigManager.isTabLayoutHidden()) {
            setActionBarTitle(R.string.dh);
            enableNavigationDrawer(R.string.gZ);
        } else {
            setActionBarTitle(R.string.gY);
            enableNavigationDrawer(R.string.gY);
        }

        if (mApiConfigManager.isTabLayoutHidden()) {
            removeActionbarUnderLine(true);
        } else {
            removeActionbarUnderLine(false);
        }

        // ViewPagerAdapter
        if (mWaitForAuth) {
            displayProgressDialog();
        } else {
            initViews();
        }

        // Paired with the unregister call in onDestroy.
        mSyncAllNowMenuHelper.registerPreferenceListeners();

        // The default backup starts once, on first home-screen use; the flag written right after
        // makes later onCreate calls skip it.
        if (nabUiUtils.isHomeScrFirstUse() && !mNabUtil.getNabPreferences().getBoolean("is_contact_first_sync", false)) {
            mSyncUtils.startDefaultBackup(true, true);
            mNabUtil.getNabPreferences().edit().putBoolean("is_contact_first_sync", true).apply();
        }
    }

    private void initViews() {
        int currentItem;
        // Example: with pages [Contacts, Call logs] and navigationFrom "CALL_LOGS", currentItem is
        // 1, the Call logs page.
        if (navigationFrom != null) {
            if ("CONTACTS".equals(navigationFrom)) {
                currentItem = 0;
            } else if ("CALL_LOGS".equals(navigationFrom)) {
                currentItem = 1;
            } else if ("MESSAGES".equals(navigationFrom)) {
                currentItem = 2;
            } else {
                currentItem = 0;
            }
        } else {
            // Defaults to 0, the Contacts page, when no position was ever saved.
            currentItem = mPreferencesEndPoint.getInt(CloudContactsViewPager.KEY_LAST_VISITED, 0);
        }
        // Marked before the build so that setUpViews, which checks this flag, does not build the
        // pager a second time.
        mUIInitialised = true;
        viewPager = (AutoScrollViewPager) findViewById(R.id.fN);
        getSupportFragmentManager().executePendingTransactions();
        fragmentAdapter = new ConnectionsFragmentAdapter(getSupportFragmentManager());
        viewPager.setAdapter(fragmentAdapter);

        tabLayout = (TabLayout) findViewById(R.id.ee);
        // Tab views are inflated from the adapter's page titles, one per page, using the
        // Roboto-Medium font.
        TabViewUtils.populateTabs(getLayoutInflater(), mFontUtil, tabLayout,
                fragmentAdapter, R.layout.cu, "Roboto-Medium.ttf");
        // Swipes move the tab indicator through this listener, and taps on tabs reach
        // onTabSelected, which moves the pager, so each follows the other.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(this);

        if (mApiConfigManager.isTabLayoutHidden()) {
            tabLayout.setVisibility(View.GONE);
        }

        // At most three pages are ever built, so a limit of 4 keeps every page created rather than
        // destroyed when it goes off screen.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setCurrentItem(currentItem);
        // Only position 0 is tracked here; other start positions are expected to be tracked
        // through onTabSelected once the tab layout follows the page change.
        if (currentItem == 0) {
            trackTabAnalytics(currentItem);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with analyticsSessionStop in onPause, so each visible period counts as one
        // session.
        analyticsSessionStart();
        if (ApiConfigManager.shouldExecutePendingTransactions()) {
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        analyticsSessionStop();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getSupportMenuInflater().inflate(R.menu.f, menu);
        // When the menu is rebuilt during a search, the sort and other items stay hidden.
        if (isSearching) {
            setSearchMenuItemsVisible(menu, false);
        }

        // Associate searchable configuration with the SearchView
        searchMenuItem = menu.findItem(R.id.ht);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        // The search view takes its searchable configuration from this activity's component.
        searchView.setSearchableInfo(mSearchManager.getSearchableInfo(getComponentName()));


        updateSearchViewWidth();
        // The first query change after the menu is created is ignored and only hides the tabs
        ignoreQueryChange = true;
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(
                    String s) {
                // Submitting restores the hidden menu items, hides the keyboard and drops focus;
                // returning true marks the submit as handled by this listener.
                setSearchMenuItemsVisible(menu, true);
                if (null != mInputMethodManager) {
                    mInputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                }
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String searchQuery) {

                if (ignoreQueryChange) {
                    ignoreQueryChange = false;
                    tabLayout.setVisibility(View.GONE);
                } else {

                    setSearchMenuItemsVisible(menu, false);

                    // An empty query while searching ends the search, shows the tabs again and, on
                    // the Contacts tab, reloads the list without a filter.
                    if (TextUtils.isEmpty(searchQuery)) {
                        if (isSearching) {
                            isSearching = false;
                            tabLayout.setVisibility(View.VISIBLE);
                            if (currentTab == 0 && null != fragmentAdapter.contactsFragment) {
                                fragmentAdapter.contactsFragment.setSearchConstraint(searchQuery);
                                fragmentAdapter.contactsFragment.refresh();
                            }
                        }
                    } else {
                        // A non-empty query filters the contacts list only while searching on tab
                        // 0; on other tabs the text has no effect.
                        if (isSearching && currentTab == 0 && null != fragmentAdapter.contactsFragment) {
                            fragmentAdapter.contactsFragment.setSearchConstraint(searchQuery);
                            fragmentAdapter.contactsFragment.refresh();
                        }
                    }
                }
                return true;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Expanding the search view hides the other menu items for as long as it stays
                // open.
                isSearching = true;
                setSearchMenuItemsVisible(menu, false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                isSearching = false;
                setSearchMenuItemsVisible(menu, true);
                // Collapsing shows the tabs again, whatever visibility the query listener left
                // them in.
                tabLayout.setVisibility(View.VISIBLE);
                if (null == fragmentAdapter.contactsFragment) {
                    return true;
                }
                // A null constraint removes the filter before the list is reloaded.
                fragmentAdapter.contactsFragment.setSearchConstraint(null);

                // This is the same permission check that getItem uses to pick
                // ContactListFragment; the loader is restarted only when it returns true.
                if (mPermissionManager.hasPermissions(CloudContactsViewPager.this, PermissionManager.contactsAccountPermissionsCopy)) {
                    fragmentAdapter.contactsFragment.restartLoader();
                }

                return true;
            }
        });

        int isLoading = mNabUtil.getContactsSyncStatsFromDatabase();
        if (1 == isLoading) {
            if (isSyncMenuEnabled()) {
                menu.findItem(R.id.iM).setVisible(true);
            }
        } else {
            if (isSyncMenuEnabled()) {
                menu.findItem(R.id.iM).setVisible(true);
            }
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // searchView is null until onCreateOptionsMenu has run, so a configuration change that
        // comes first skips the resize.
        if(null != searchView){
            updateSearchViewWidth();
        }
    }

    private void updateSearchViewWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The search view may stretch across the whole screen width, for example 1080 pixels in
        // portrait; onConfigurationChanged calls this again after rotation so the limit follows
        // the new width.
        searchView.setMaxWidth(metrics.widthPixels);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.hB).setVisible(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        // The sort item opens a single-choice dialog preselected with the stored sort value.
        if (item.getItemId() == R.id.iM) {

            SelectionDialog.OnItemSelectionListener selectionListener = new SelectionDialog.OnItemSelectionListener() {
                @Override
                public final void onItemSelected(int position, SelectionDialog sender) {
                    SharedPreferences sp = mNabUtil.getNabPreferences();
                    SharedPreferences.Editor editor = sp.edit();
                    // The chosen position, 0 or 1 to match resIds, is stored in the NAB
                    // preferences as "sort_value".
                    editor.putInt("sort_value", position);
                    editor.apply();
                    // The contacts fragment is absent when the Contacts page shows a
                    // BackupActionFragment, and then only the preference is updated.
                    if (null != fragmentAdapter && null != fragmentAdapter.contactsFragment) {
                        fragmentAdapter.contactsFragment.notifySortChanged(position);
                    }

                }
                @Override
                public final void onDismissed() {
                }
            };

            String[] strList = getResources().getStringArray(R.array.e);
            int[] resIds = {0, 1};
            SelectionDialog sorDialog = new SelectionDialog(this);
            sorDialog.setTitle(R.string.oU);
            SharedPreferences sp = mNabUtil.getNabPreferences();
            // Defaults to position 0 when no sort has been chosen yet.
            int itemSelected = sp.getInt("sort_value", 0);
            sorDialog.setItems(strList, resIds, itemSelected);
            sorDialog.setAdapterPosition(itemSelected);
            sorDialog.setOwnerActivity(this);
            sorDialog.setSelectionListener(selectionListener);
            sorDialog.show();

            // The item is also passed to the superclass after the dialog is shown, and its result
            // is returned.
            result = super.onOptionsItemSelected(item);
        } else {
            result =  super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request code 3 is handled here: the contacts list drops its
        // cache and reloads; any other result goes to the superclass.
        if (AbstractLauncherActivity.RESULT_OK == resultCode
                && 3 == requestCode) {
            fragmentAdapter.contactsFragment.clearCache();
            fragmentAdapter.contactsFragment.refresh();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void refreshViews() {
    }

    @Override
    public void onDestroy() {
        // Listeners registered in onCreate are removed before the superclass tears the activity
        // down.
        mSyncAllNowMenuHelper.unregisterPreferenceListeners();
        super.onDestroy();
    }


    public class ConnectionsFragmentAdapter extends FragmentPagerAdapter {
        /**
         * Fields hold the most recent fragments of each kind, set both when getItem creates them
         * and when setPrimaryItem shows them.
         */
        ContactListFragment contactsFragment;
        BackupActionFragment backupFragment;

        public ConnectionsFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title comes from the FragmentParams at the same index, as passed to
            // createFragmentParams in onCreate.
            return fragmentParams[position].title;
        }

        @Override
        public int getCount() {
            return fragmentParams.length;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            Bundle bundle = new Bundle();
            // Each fragment reads its page type from this argument; the type-specific extras below
            // are added to the same bundle.
            bundle.putString(ADAPTER_TYPE, fragmentParams[position].adapterType);

            String adapterType = fragmentParams[position].adapterType;
            // A contacts list is built only when contact sync is enabled and the contacts
            // permissions are granted.
            if ("CONTACTS".equals(adapterType) || "FAVORITES".equals(adapterType)) {
                if (mSyncConfigurationPrefHelper.isSettingEnabled("contacts.sync")
                        && mPermissionManager.hasPermissions(CloudContactsViewPager.this, PermissionManager.contactsAccountPermissionsCopy)) {
                    fragment = new ContactListFragment();
                    contactsFragment = (ContactListFragment) fragment;
                } else {
                    // When the permission is missing, the setting is turned off too, so
                    // isTabDisabled then reports this tab as disabled.
                    mSyncConfigurationPrefHelper.setSettingEnabled("contacts.sync", false);
                    fragment = new BackupActionFragment();
                }
            } else if ("MESSAGES".equals(adapterType)) {
                if (!mSyncConfigurationPrefHelper.isSettingEnabled("messages.sync") ||
                        !mPermissionManager.hasPermissions(CloudContactsViewPager.this, PermissionManager.smsPermissions)) {
                    mSyncConfigurationPrefHelper.setSettingEnabled("messages.sync", false);
                    fragment = new BackupActionFragment();
                } else {
                    // With forced backup the messages page always shows the backup action, and the
                    // setting is turned off even if the permission is granted.
                    if (mApiConfigManager.isBackupActionForced()) {
                        mSyncConfigurationPrefHelper.setSettingEnabled("messages.sync", false);
                        fragment = new BackupActionFragment();
                    } else {
                        fragment = new ItemBackupScreenFragment();
                    }
                }
            } else if ("CALL_LOGS".equals(adapterType)) {
                // Unlike the other pages, the call logs page never writes its sync setting here.
                if (!mSyncConfigurationPrefHelper.isSettingEnabled("calllogs.sync") ||
                        mApiConfigManager.isBackupActionForced()) {
                    fragment = new BackupActionFragment();
                } else {
                    fragment = new ItemBackupScreenFragment();
                }
            }

            // Call logs and messages pages get their last sync time (0 when none is stored), their
            // backed-up count and whether their sync is enabled.
            if (adapterType.equals("CALL_LOGS")) {
                bundle.putLong("calls_items_timestamp",
                        mPreferencesEndPoint.getLong("call_logs_last_sync_key", 0L));
                bundle.putInt("calls_items_backedup_count",
                        mPreferencesEndPoint.getInt("call_logs_sync_count"));
                bundle.putBoolean("call_logs_enabled",
                        mSyncConfigurationPrefHelper.isSettingEnabled("calllogs.sync"));
            } else if (adapterType.equals("MESSAGES")) {
                bundle.putLong("mms_items_timestamp",
                        mPreferencesEndPoint.getLong("message_last_sync_key", 0L));
                bundle.putInt("mms_items_backedup_count",
                        mPreferencesEndPoint.getInt("messages_sync_count"));
                bundle.putBoolean("message_data_class_enabled",
                        mSyncConfigurationPrefHelper.isSettingEnabled("messages.sync"));
            }
            // The second page, of whatever type, is asked to show its history view.
            if (1 == position) {
                bundle.putBoolean(CloudContactsViewPager.SHOW_HISTORY_VIEW, true);
            }
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position,
                                   Object object) {
            super.setPrimaryItem(container, position, object);
            // FragmentPagerAdapter reuses an existing fragment found by tag without calling
            // getItem, for example after recreation, so the references are refreshed here as well.
            if (object instanceof ContactListFragment) {
                contactsFragment = (ContactListFragment) object;
            } else if (object instanceof BackupActionFragment) {
                backupFragment = (BackupActionFragment) object;
            }
            // This runs on every primary-item update, so the stored tab follows each page change.
            saveLastVisitedTab();
        }

        public final boolean isTabDisabled(int position) {
            // Example: the type "MESSAGES" gives disabled exactly when "messages.sync" is off; a
            // type not listed counts as disabled.
            String adapter = fragmentParams[position].adapterType;
            boolean contactSyncEnabled;
            switch (adapter) {
                case "CONTACTS":
                case "FAVORITES":
                    contactSyncEnabled = mSyncConfigurationPrefHelper.isSettingEnabled("contacts.sync");
                    break;
                case "CALL_LOGS":
                    contactSyncEnabled = mSyncConfigurationPrefHelper.isSettingEnabled("calllogs.sync");
                    break;
                case "MESSAGES":
                    contactSyncEnabled = mSyncConfigurationPrefHelper.isSettingEnabled("messages.sync");
                    break;
                default:
                    contactSyncEnabled = false;
                    break;
            }
            return !contactSyncEnabled;
        }
    }

    public static class FragmentParams {
        private String title;

        protected String adapterType;

        private String analyticsName;

        public FragmentParams(String title, String adapterType, String analyticsName) {
            super();
            this.title = title;
            this.adapterType = adapterType;
            this.analyticsName = analyticsName;
        }
    }

    @Override
    public String getActionTag() {
        return mIntentActivityManager.getContactsActionName();
    }

    private boolean isSyncMenuEnabled() {
        return getResources().getBoolean(R.bool.k);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // currentTab is updated before the pager moves, so query listeners already see the new
        // tab.
        currentTab = tab.getPosition();
        viewPager.setCurrentItem(tab.getPosition());
        trackTabAnalytics(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    private void trackTabAnalytics(int position) {
        // Analytics record the page type string and whether that page's sync is on.
        if (fragmentAdapter.isTabDisabled(position)) {
            mAnalyticsConnections.trackDisabledTab(fragmentParams[position].adapterType);
        } else {
            mAnalyticsConnections.trackEnabledTab(fragmentParams[position].adapterType);
        }
    }

    @Override
    public final void onActionModeChanged(boolean hideKeyBoard) {
        // The keyboard is hidden only when the contacts list is in multi-selection mode.
        if (hideKeyBoard) {
            ConnectionsFragmentAdapter connectionsFragmentAdapter = fragmentAdapter;
            if(null != connectionsFragmentAdapter.contactsFragment && null != connectionsFragmentAdapter.contactsFragment.getAdapter()
                    && connectionsFragmentAdapter.contactsFragment.getAdapter().getMultiSelection()){
                if (null != mInputMethodManager) {
                    mInputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                }
                if(null != searchView){
                    searchView.clearFocus();
                }
            }
        }
    }

    /**
     * No tab is ever reported hidden, even when the tab layout itself is gone.
     */
    public final boolean isTabHidden(int tabPosition) {
        return false;
    }

    public final void onDataRefresh() {

    }

    public final void finishActivity() {
        finish();
    }

    /**
     * This screen supplies no title or filter text through these methods.
     */
    public final String getScreenTitle() {
        return null;
    }

    @Override public final Activity getActivity() {
        return this;
    }

    public final String getFilterText() {
        return null;
    }

    /**
     * No query object is supplied for any string.
     */
    @Override public final QueryDto getQueryDto(String s) {
        return null;
    }

    public final boolean isSearchEnabled() {
        return true;
    }

    public final void onSearchVisibilityChanged(boolean visible) {
    }

    @Override public void onRequestPermissionsResult(int requestCode,
                                                     String[] permissions, int[] grantResults) {
        mLog.verboseFormat(LOG_TAG, "onRequestPermissionsResult called");
        // The permission manager is told of the result first; then the sync setting follows
        // whether every requested permission was granted.
        mPermissionManager.onRequestPermissionsResult(requestCode, grantResults);
        boolean granted = PermissionManager.allGranted(grantResults);
        BackupActionFragment backupActionFragment = fragmentAdapter.backupFragment;
        switch (requestCode) {
            // Request code 2 sets contact sync to the grant; when granted, a Google account may
            // still be requested, and when denied the backup page's checkbox is unchecked.
            case 2:
                mSyncConfigurationPrefHelper.setSettingEnabled("contacts.sync", granted);
                if (granted) {
                    boolean needToShowDialog = nabUiUtils.checkGoogleDialogNeedToShow(this);
                    if (needToShowDialog) {
                        backupActionFragment.requestGoogleAccount();
                    }
                } else {
                    backupActionFragment.resetCheckBox(false);
                }
                break;
            // Request code 4 sets message sync to the grant and unchecks the checkbox only when
            // denied.
            case 4:
                mSyncConfigurationPrefHelper.setSettingEnabled("messages.sync", granted);
                if(!granted) {
                    backupActionFragment.resetCheckBox(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * R.id.hB and R.id.iM are assumed present in the menu; R.id.hC may be absent, so it alone is
     * checked for null.
     */
    public static void setSearchMenuItemsVisible(Menu menu, boolean visible) {
        menu.findItem(R.id.hB).setVisible(visible);
        menu.findItem(R.id.iM).setVisible(visible);
        MenuItem refreshMenu = menu.findItem(R.id.hC);
        if (null != refreshMenu) {
            refreshMenu.setVisible(visible);
        }
    }

    @Override
    protected void setUpViews(Constants.AuthResponseStage stage, boolean initUIOnly) {
        // Builds the pager once, when the screen waited for auth; changes nothing when it is built.
        if(!mUIInitialised) {
            initViews();
            if (initUIOnly) {
                if (!mUIInitialised) {
                    return;
                }
                if (!mOfflineModeRefreshed) {
                    mOfflineModeRefreshed = true;
                }
            }
            // After the first build the adapter is told its data changed, so the pager asks again
            // for its page count and items.
            fragmentAdapter.notifyDataSetChanged();
        }
    }

    private static FragmentParams createFragmentParams(String title, String adapterType, String analyticsName) {
        return new FragmentParams(title, adapterType, analyticsName);
    }

    /**
     * A data fragment's list stopped paging; the pager keeps no paging state of its own.
     */
    @Override
    public final void setPagingActive(boolean pagingActive) {
    }

    /**
     * The fragment at that position is the page the pager shows.
     */
    @Override
    public final boolean isCurrentFragment(int fragmentPosition) {
        // Before initViews runs there is no pager, so no position counts as current.
        return viewPager != null && viewPager.getCurrentItem() == fragmentPosition;
    }
}
