/*
 * Shows an artist's content as two swipeable tabs, albums and the artist's songs, each a
 * DataViewFragment configured by one FragmentParams entry. onCreate reads the artist name and the
 * picker flag from the launching Intent, builds the params array, links the ViewPager and
 * TabLayout to each other, and restores the last selected tab from preferences. MyFragmentAdapter
 * builds each page's argument bundle in getItem. In setPrimaryItem it refreshes a page when the
 * page becomes current or has never been refreshed, unless the activity is still waiting for
 * authentication. Lifecycle, authentication, search and activity-result callbacks are forwarded to
 * whichever fragment the adapter last marked as current.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.manager.ListCacheManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment.FragmentRefreshRequest;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment.FragmentRefreshResult;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.FragmentStatusListener;
import com.bridato.syncdrive.android.ui.gui.widget.AutoScrollViewPager;
import com.bridato.syncdrive.android.ui.gui.widget.TabViewUtils;
import com.bridato.syncdrive.android.ui.util.FontUtil;

import javax.inject.Inject;

/**
 * Each DataViewFragment calls back into this activity through PagingActivity and
 * FragmentStatusListener; several of those callbacks here return null or true, or do nothing.
 */
public class ArtistViewPager extends AbstractLauncherActivity
        implements TabLayout.OnTabSelectedListener, Constants, PagingActivity, FragmentStatusListener {

    /**
     * These fields are filled by ArtistViewPager$$InjectAdapter.injectMembers and are null until
     * then, which is why saveSelectedTab checks mPreferencesEndPoint for null.
     */
    @Inject
    PreferencesEndPoint mPreferencesEndPoint;
    @Inject
    ListCacheManager mListCacheManager;
    @Inject
    SearchManager mSearchManager;
    @Inject
    TabViewUtils mTabViewUtils;
    @Inject
    FontUtil mFontUtil;


    /**
     * Configuration of one fragment page
     *
     */
    protected class FragmentParams {
        /**
         * Title of the page
         */
        private String title;

        /**
         * Type of adapter displayed on the paging
         */
        private String adapterType;

        /**
         * Fragment item type of the page
         */
        private int viewMode;

        /**
         * Message indicates wether or not the refresh of the page was done
         */
        private FragmentRefreshResult refreshResult = FragmentRefreshResult.NOT_INITIALISED;

        /**
         * Analytics Name
         */
        private String analyticsName;

        /**
         * Menu displayed for the page
         */
        private int menuResId = -1;

        /**
         * Only the songs page sets this, to showTabletUI(); the albums page keeps the default
         * false.
         */
        private boolean headerShown;

        /**
         * Constructor
         *
         * @param title
         * @param adapterType
         * @param viewMode
         * @param menuResId
         * @param analyticsName
         */
        public FragmentParams(int title, String adapterType, int viewMode, int menuResId, String analyticsName) {
            // The title arrives as a string resource id and is resolved at once through the
            // enclosing activity's getString, so instances must be built once the activity is
            // created, as onCreate does.
            this.title = getString(title);
            this.adapterType = adapterType;
            this.viewMode = viewMode;
            this.menuResId = menuResId;
            this.analyticsName = analyticsName;
        }

        /**
         * Get the analytics name
         *
         * @return Analytics name
         */
        public final String getAnalyticsName() {
            return analyticsName;
        }

        /**
         * Display or hide the header view on datafragment
         *
         * @param headerShown : display header view only on tablet
         */
        public final void setHeaderShown(boolean headerShown) {
            this.headerShown = headerShown;
        }

        /**
         * Is the header view shown
         *
         * @return true if shown, false if hidden
         */
        public final boolean isHeaderShown() {
            return headerShown;
        }

        /**
         * Adapter type
         *
         * @return adapter type of the page
         */
        public final String getAdapterType() {
            return adapterType;
        }

        /**
         * Fragment item type of the page
         *
         * @return fragment item type
         */
        public final int getViewMode() {
            return viewMode;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            // Returns the already-resolved title; getPageTitle reads the same field directly.
            return title;
        }

        /**
         * Get the menu resource id for the page
         *
         * @return
         */
        public final int getMenuResId() {
            return menuResId;
        }

    }

    /**
     * Holds one FragmentParams per page in tab order and remembers which DataViewFragment is
     * primary, so the activity can forward refreshes, results and search to it.
     */
    public class MyFragmentAdapter extends FragmentPagerAdapter {

        private FragmentParams[] params;
        /**
         * Assigned only in setPrimaryItem; it is null until the pager first makes a page primary.
         */
        private DataViewFragment currentFragment;

        public MyFragmentAdapter(FragmentManager fm, FragmentParams[] params) {
            super(fm);
            this.params = params;
        }

        public final DataViewFragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public int getCount() {
            // The page count follows the params array, which onCreate sets to two entries.
            return params.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return params[position].title;
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a new fragment whose arguments carry the page's adapter type, view
            // mode, menu and artist name.
            final Bundle bundle = new Bundle();
            bundle.putString("adapter_type", params[position].getAdapterType());
            bundle.putByte("fragment_item_type", (byte) params[position].getViewMode());
            bundle.putString("playlist_name", null);
            bundle.putString("collection_name", "");
            // pickerMode is set in onCreate before the adapter is attached, so every page sees the
            // launching Intent's value.
            bundle.putBoolean("is_picker_for_get_content", pickerMode);
            // Only the albums page under tablet UI gets view mode 2; every other combination gets
            // 0.
            if (showTabletUI()) {
                if ("ALBUMS".equals(params[position].getAdapterType())) {
                    bundle.putByte("adapter_view_mode", (byte) 2);
                } else {
                    bundle.putByte("adapter_view_mode", (byte) 0);
                }
            } else {
                bundle.putByte("adapter_view_mode", (byte) 0);
            }
            bundle.putBoolean("show_header_view", params[position].isHeaderShown());
            bundle.putInt("options_menu_res_id", params[position].getMenuResId());
            bundle.putString("artist_name", artistName);
            // Data is not loaded when the fragment is created; loading starts from the
            // refreshFragment call in setPrimaryItem once the page becomes current.
            bundle.putBoolean("auto_init_data_on_create", false);
            bundle.putBoolean("show_header_view", params[position].isHeaderShown());
            bundle.putInt("sort_by", -1);

            DataViewFragment fragment = new DataViewFragment();
            // A PLAYLISTS page watches album, delete and favorite change timestamps; every other
            // type, including both pages built in onCreate, watches delete, upload and favorite.
            if ("PLAYLISTS".equals(params[position].getAdapterType())) {
                bundle.putStringArray("data_change_type_key", new String[]{"data_change_type_album_timestamp",
                        "data_change_type_delete_timestamp", "data_change_type_favorite_timestamp"});
            } else {
                String dataChangeType[] = new String[]{"data_change_type_delete_timestamp",
                        "data_change_type_upload_timestamp", "data_change_type_favorite_timestamp"};
                bundle.putStringArray("data_change_type_key", dataChangeType);
            }
            // The fragment gets this activity as both its paging activity and its status listener.
            fragment.setPagingActivity(ArtistViewPager.this);
            fragment.setStatusListener(ArtistViewPager.this);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (object instanceof DataViewFragment) {
                currentFragment = (DataViewFragment) object;
                currentFragment.setPagingActivity(ArtistViewPager.this);
                // A refresh happens only when the page changes or this page's stored result is
                // still NOT_INITIALISED; on the first call currentPosition is -1, so position 0 or
                // 1 always differs and a refresh runs.
                if (currentPosition != position
                        || FragmentRefreshResult.NOT_INITIALISED == params[position].refreshResult) {
                    // While authentication is pending, only a progress dialog is shown and
                    // refreshResult stays unchanged, so a still-uninitialised page retries on its
                    // next primary call.
                    if (mWaitForAuth) {
                        displayProgressDialog();
                    } else {
                        // The pager attaches a new page in finishUpdate, after this call: attached first, it can refresh.
                        finishUpdate(container);
                        // The result is stored per page, so a later call at the same position
                        // refreshes again only if this result is NOT_INITIALISED.
                        params[position].refreshResult =
                                (((DataViewFragment) object).refreshFragment(FragmentRefreshRequest.RELOAD_IF_REQUIRED));
                    }

                }
            }
            super.setPrimaryItem(container, position, object);
            // currentPosition is updated only after the comparison above, and the pager's current
            // item is saved every time a page becomes primary.
            currentPosition = position;
            saveSelectedTab();
        }
    };

    /**
     * Read from the launching Intent's is_picker_for_get_content extra, defaulting to false, and
     * copied into every page's arguments.
     */
    private boolean pickerMode;

    /**
     * Current position
     */
    protected int currentPosition = -1;

    /**
     * Artist name
     */
    protected String artistName;

    /**
     * Page parameters
     */
    private FragmentParams[] tabParams;

    /**
     * Adapter
     */
    protected MyFragmentAdapter pagerAdapter;

    /**
     * View pager
     */
    protected AutoScrollViewPager viewPager;

    /**
     * Tab layout
     */
    protected TabLayout tabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup is skipped entirely when getExited() is true, which leaves pagerAdapter and
        // viewPager null; saveSelectedTab, onResume, refreshFragment and onSearchRequested each
        // check for that.
        if (!getExited()) {
            setContentView(R.layout.artist_view_pager);
            this.artistName = getIntent().getStringExtra("artist_name");
            this.pickerMode = getIntent().getBooleanExtra("is_picker_for_get_content", false);
            setActionBarTitle(artistName);
            // The songs page uses view mode -1, which stays -1 after the byte cast in getItem; the
            // albums page uses 0.
            FragmentParams details = new FragmentParams(R.string.artist_songs, "SONG_WITH_SPECIFIC_ARTIST",
                    -1, R.menu.artist_songs, "Music Artists Songs");
            FragmentParams albums = new FragmentParams(R.string.artist_album, "ALBUMS",
                    0, R.menu.artist_albums, "Music Artists Albums");
            details.setHeaderShown(showTabletUI());
            // Albums come first, so position 0 is albums and position 1 is songs; getItem,
            // setPrimaryItem and onTabSelected all index this array by pager position.
            this.tabParams = new FragmentParams[] {albums, details};

            viewPager = (AutoScrollViewPager) findViewById(R.id.view_pager);
            pagerAdapter = new MyFragmentAdapter(getSupportFragmentManager(), tabParams);
            viewPager.setAdapter(pagerAdapter);

            tabLayout = (TabLayout) findViewById(R.id.tab_layout);
            tabLayout.setOnTabSelectedListener(this);
            // Tabs are built from the adapter's page titles, using the tab_item layout and the
            // Roboto-Medium font.
            TabViewUtils.populateTabs(getLayoutInflater(), mFontUtil, tabLayout, pagerAdapter, R.layout.tab_item,
                    "Roboto-Medium.ttf");

            // Swipes move the tab indicator through this listener, and tab taps move the pager in
            // onTabSelected, so the two stay in step in both directions.
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

            // Restores the position that saveSelectedTab stored under avp_1; with nothing saved it
            // defaults to 1, the songs page.
            int currentItem = mPreferencesEndPoint.getInt("avp_1", 1);
            viewPager.setCurrentItem(currentItem, true);
            // setUpViews checks this flag before it refreshes existing data after authentication.
            mUIInitialised = true;
        }
    }

    /**
     * Called each time a page becomes primary and again in onDestroy; it does nothing if injection
     * or onCreate setup has not happened.
     */
    private void saveSelectedTab() {
        if ((mPreferencesEndPoint != null) && (viewPager != null)) {
            mPreferencesEndPoint.setInt("avp_1", viewPager.getCurrentItem());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        analyticsSessionStart();
        // The refresh is skipped while authentication is pending or before any page has become
        // primary.
        if (pagerAdapter != null && !mWaitForAuth && pagerAdapter.currentFragment != null) {
            pagerAdapter.currentFragment
                    .refreshFragment(FragmentRefreshRequest.RELOAD_IF_REQUIRED);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the analytics session that onResume starts.
        analyticsSessionStop();
    }

    @Override
    protected void onDestroy() {
        // The tab is saved before super.onDestroy runs.
        saveSelectedTab();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 4 and 5 go to the current fragment whatever the result; codes 2 and 3 go
        // only when resultCode is 10; all other codes are handled by the superclass call alone.
        switch (requestCode) {
            case 4:
            case 5:
                DataViewFragment currentFragment = pagerAdapter.getCurrentFragment();
                if (currentFragment != null) {
                    currentFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
            case 2:
            case 3:
                switch (resultCode) {
                    case 10:
                        DataViewFragment dataViewFragment = pagerAdapter.getCurrentFragment();
                        if (dataViewFragment != null) {
                            dataViewFragment.onActivityResult(requestCode, resultCode, data);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Does nothing when there is no adapter or no primary page yet.
     */
    private void refreshFragment(FragmentRefreshRequest refreshRequest) {
        if (pagerAdapter != null && pagerAdapter.currentFragment != null) {
            pagerAdapter.currentFragment.refreshFragment(refreshRequest);
        }
    }

    @Override
    protected void setUpViews(AuthResponseStage authState, boolean offlineMode) {
        // Once onCreate has finished the UI and authentication has fully passed, the current page
        // refreshes its existing data; otherwise offline mode triggers one reload, and
        // mOfflineModeRefreshed makes later offline calls skip it.
        if (mUIInitialised && AuthResponseStage.ALL_PASS == authState) {
            refreshFragment(FragmentRefreshRequest.REFRESH_EXISTING);
        } else {
            if (offlineMode && !mOfflineModeRefreshed) {
                mOfflineModeRefreshed = true;
                refreshFragment(FragmentRefreshRequest.RELOAD_IF_REQUIRED);
            }
        }
    }

    public final void onProgressChanged(boolean isRefreshing) {
    }

    /**
     * This activity supplies no query type or search query; getQueryDto likewise returns null.
     */
    public final String getQueryType() {
        return null;
    }

    public final String getSearchQuery() {
        return null;
    }

    @Override
    public final Activity getActivity() {
        return this;
    }

    /**
     * Offline use is always reported as supported.
     */
    public final boolean isOfflineSupported() {
        return true;
    }

    @Override
    public final QueryDto getQueryDto(String searchQuery) {
        return null;
    }

    public final void finishActivity() {
        finish();
    }

    @Override
    public boolean onSearchRequested() {
        if (pagerAdapter == null) {
            return false;
        }

        final DataViewFragment fragment = pagerAdapter.getCurrentFragment();
        // Search starts only when a page is primary and the search menu item is allowed.
        if (fragment != null && isShowSearchMenuItem()) {
            mBaseActivityUtils.setSearchActive(true);
            final Intent intent = getIntent();
            final Bundle bundle;
            // If this activity was itself opened by a search, that search's app-data bundle is
            // copied and first_search is false; otherwise the launching extras are copied, or an
            // empty bundle is used, and first_search is true.
            if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                bundle = new Bundle(intent.getBundleExtra(SearchManager.APP_DATA));
                bundle.putBoolean("first_search", false);
            } else {
                bundle = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras())
                        : new Bundle();
                bundle.putBoolean("first_search", true);
            }
            // The search is scoped to the item type of the page currently shown.
            bundle.putString("search_query_type", fragment.getItemType());
            // Cancelling the search clears the search-active flag that was set above.
            mSearchManager.setOnCancelListener(new SearchManager.OnCancelListener() {
                @Override
                public void onCancel() {
                    mBaseActivityUtils.setSearchActive(false);
                }
            });
            // Passes the bundle as app data and returns true to mark the request as handled.
            startSearch(null, false, bundle, false);
            return true;
        }
        return false;
    }

    public final void clearState() {
    }

    @Override
    public final boolean isCurrentFragment(int position) {
        return currentPosition == position;
    }

    @Override
    public final void onActionModeChanged(boolean value) {
        // While action mode is on, swiping is disabled and the tabs are hidden, which keeps the
        // user on one page; the action bar elevation is 10 then and returns to 0 when action mode
        // ends.
        viewPager.setSwipeDisabled(value);
        tabLayout.setVisibility(value ? View.GONE : View.VISIBLE);
        if (value) {
            getSupportActionBar().setElevation(10.0F);
        } else {
            getSupportActionBar().setElevation(0);
        }
    }

    @Override
    protected void refreshViews() {
        // Reloads the current page only if it needs it, through the null-checked helper.
        refreshFragment(FragmentRefreshRequest.RELOAD_IF_REQUIRED);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // no implementation.
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // no implementation.
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The tab position indexes tabParams in the same order as the pager, so the tracked
        // analytics name matches the page that gets selected.
        int position = tab.getPosition();
        analytics.trackScreen(tabParams[position].getAnalyticsName());
        viewPager.setCurrentItem(position);
    }

    /**
     * A data fragment's list stopped paging; the pager keeps no paging state of its own.
     */
    @Override
    public final void setPagingActive(boolean pagingActive) {
    }
}
