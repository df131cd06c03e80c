/*
 * Shows a tabbed music browser: a ViewPager of five DataViewFragment pages, plus a separately
 * added favorites fragment when the layout has a favorites container. onCreate builds one
 * FragmentParams per page and wires the pager and TabLayout to each other. It also restores the
 * last visited page from preferences. The inner adapter's setPrimaryItem refreshes whichever page
 * becomes current and records its index, which is later saved back to preferences. Lifecycle, auth
 * and activity-result callbacks send refreshes and results either to the adapter's current
 * fragment or to the favorites fragment. FragmentParams entries hold per-page state, including the
 * last refresh result, and onCreate and the adapter share them.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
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
 * Every fragment created here receives this activity as both its paging activity and its status
 * listener, so fragment callbacks such as isCurrentFragment and onActionModeChanged come back to
 * this class.
 */
public class MusicViewPager extends AbstractLauncherActivity
        implements TabLayout.OnTabSelectedListener, Constants, PagingActivity, FragmentStatusListener {

    /**
     * FragmentPagerAdapter keeps created fragments in the FragmentManager, so getItem runs only
     * for a page whose fragment does not exist yet. Per-page state therefore lives in
     * FragmentParams and not in the fragments.
     */
    public class MusicFragmentsAdapter extends FragmentPagerAdapter {

        /**
         * Null until setPrimaryItem first receives a DataViewFragment; every caller in this class
         * checks for null before using it.
         */
        private DataViewFragment currentFragment;
        /**
         * The same array as the activity's fragmentParams, so refreshResult written here is the
         * state onCreate created.
         */
        private FragmentParams[] fragmentParams;

        public MusicFragmentsAdapter(final FragmentManager fm, final FragmentParams[] fragmentParams) {
            super(fm);
            this.fragmentParams = fragmentParams;
        }

        @Override
        public int getCount() {
            // With five entries, onCreate's offscreen limit of getCount() - 1 = 4 keeps every page
            // alive at once.
            return fragmentParams.length;
        }

        public final DataViewFragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public Fragment getItem(final int position) {
            Bundle bundle = new Bundle();

            bundle.putBoolean("is_picker_for_get_content", isPickerForGetContent);
            bundle.putString("adapter_type", fragmentParams[position].getAdapterType());
            bundle.putByte("fragment_item_type", (byte) fragmentParams[position].getItemType());
            bundle.putString("playlist_name", null);
            bundle.putString("collection_name", "");

            // Example: the ALBUMS page on the tablet UI gives true and view mode 2; SONG and
            // SONG_FAVORITES always give 0, as does every page when showTabletUI() is false.
            boolean isFragmentForAlbum =
                    showTabletUI() && !"SONG".equals(fragmentParams[position].getAdapterType())
                            && !"SONG_FAVORITES".equals(fragmentParams[position].getAdapterType());
            bundle.putByte("adapter_view_mode",
                    isFragmentForAlbum ? (byte) 2 : (byte) 0);
            bundle.putBoolean("show_header_view", false);
            bundle.putInt("options_menu_res_id", fragmentParams[position].getMenuResId());

            // Pager pages do not load on creation; setPrimaryItem issues their first refresh while
            // refreshResult is still NOT_INITIALISED.
            bundle.putBoolean("auto_init_data_on_create", false);
            bundle.putInt("sort_by", -1);
            DataViewFragment fragment = new DataViewFragment();
            // Every page watches the delete and favorite timestamps; the playlists page also
            // watches the album timestamp, and the others watch the upload timestamp instead.
            if ("PLAYLISTS".equals(fragmentParams[position].getAdapterType())) {
                String[] dataChangeTypeKey = {"data_change_type_album_timestamp",
                        "data_change_type_delete_timestamp", "data_change_type_favorite_timestamp"};
                bundle.putStringArray("data_change_type_key", dataChangeTypeKey);
            } else {
                String[] dataChangeTypeKey = {"data_change_type_delete_timestamp",
                        "data_change_type_upload_timestamp", "data_change_type_favorite_timestamp"};
                bundle.putStringArray("data_change_type_key", dataChangeTypeKey);
            }

            fragment.setPagingActivity(MusicViewPager.this);
            fragment.setStatusListener(MusicViewPager.this);
            fragment.setArguments(bundle);
            return fragment;
        }

        /**
         * setPrimaryItem can be called repeatedly for the same position, so the refresh is gated:
         * it runs only when the page differs from currentPage or its params still hold
         * NOT_INITIALISED. Example: the first call for position 1 sees currentPage -1 and
         * refreshes, and later calls for position 1 skip. While mWaitForAuth is set, only the
         * progress dialog is shown and refreshResult stays NOT_INITIALISED, so the next call
         * retries.
         */
        @Override
        public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
            if (object instanceof DataViewFragment) {
                currentFragment = (DataViewFragment) object;
                // A fragment the FragmentManager restores did not pass through getItem, so its
                // paging activity is set again here.
                currentFragment.setPagingActivity(MusicViewPager.this);
                if (currentPage != position || FragmentRefreshResult.NOT_INITIALISED == fragmentParams[position].refreshResult) {
                    if (mWaitForAuth) {
                        displayProgressDialog();
                    } else {
                        // The pager attaches a new page in finishUpdate, after this call: attached first, it can refresh.
                        finishUpdate(container);
                        // The result is stored so that later calls for this page skip the refresh
                        // unless the page changes.
                        fragmentParams[position].refreshResult = currentFragment.refreshFragment(FragmentRefreshRequest.RELOAD_IF_REQUIRED);
                        // Only pages constructed with isVisible false trigger this, which is only
                        // the playlists page. It fires when the refresh reports TO_REFRESH while
                        // the app is in the warning state.
                        if (!fragmentParams[position].isVisible
                                && FragmentRefreshResult.TO_REFRESH == fragmentParams[position].refreshResult
                                && isAppInWarningState()) {
                            mLog.d("MusicViewPager", "setPrimaryItem - triggerNetworkErrorWarningActivity", new Object[0]);
                            triggerNetworkErrorWarningActivity();
                        }
                    }
                }
            }
            // currentPage is updated only after the refresh check above, which depends on its
            // previous value; saveLastVisitedPage stores the pager's current item, not this
            // position.
            super.setPrimaryItem(container, position, object);
            if (currentPage != position) {
                saveLastVisitedPage();
                currentPage = position;
            }
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            return fragmentParams[position].title;
        }
    }

    /**
     * A non-static inner class, because its constructor resolves the title through the activity's
     * getString, so instances can only be built once resources are available, as in onCreate.
     */
    protected class FragmentParams {

        private String analyticsName;

        private String adapterType;

        private int itemType;

        private String title;

        /**
         * Only setPrimaryItem overwrites this, with the result of the page's refresh.
         */
        private FragmentRefreshResult refreshResult = FragmentRefreshResult.NOT_INITIALISED;

        private int menuResId = -1;

        /**
         * Read only by setPrimaryItem's network-warning check.
         */
        private boolean isVisible;

        public FragmentParams(final int titleId, final String adapterType, final int itemType, final int menuResId, boolean isVisible,
                String analyticsName) {
            title = getString(titleId);
            this.adapterType = adapterType;
            this.itemType = itemType;
            this.menuResId = menuResId;
            this.isVisible = isVisible;
            this.analyticsName = analyticsName;
        }

        public final String getAnalyticsName() {
            return analyticsName;
        }

        public final String getAdapterType() {
            return adapterType;
        }

        public final int getItemType() {
            return itemType;
        }

        @Override
        public String toString() {
            return title;
        }

        public final int getMenuResId() {
            return menuResId;
        }
    }

    @Inject
    PreferencesEndPoint mPreferencesEndPoint;

    @Inject
    SearchManager mSearchManager;

    @Inject
    FontUtil mFontUtil;

    @Inject
    TabViewUtils mTabViewUtils;

    protected boolean isPicker;

    protected boolean isPickerForSharing;

    protected boolean isPickerForGetContent;

    protected AutoScrollViewPager viewPager;

    protected MusicFragmentsAdapter fragmentsAdapter;

    private TabLayout tabLayout;

    /**
     * Starts at -1 so the first setPrimaryItem always counts as a page change and refreshes.
     */
    private int currentPage = -1;

    private FragmentParams[] fragmentParams;

    /**
     * The favorites fragment. It stays null when the layout has no favorites_container, which is
     * why refreshDataView, reloadFragment and refreshViews check it.
     */
    public DataViewFragment dataFragment;

    /**
     * Not part of the pager array, so the adapter never reads or updates it.
     */
    FragmentParams favoritesParams;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the base class reports an exit, setup is skipped and the adapter, pager and tabs
        // stay null; onResume and the other callers guard against that.
        if (!getExited()) {

            setContentView(R.layout.music_view_pager);
            enableNavigationDrawer(R.string.music_navigation_title);
            removeActionbarUnderLine(false);
            hideActionBarElevation();

            favoritesParams = new FragmentParams(R.string.music_favorites, "SONG_FAVORITES", 4,
                    R.menu.music_favorites, true, "Music Favorites");

            isPicker = getIntent().getBooleanExtra("is_picker", false);
            isPickerForSharing = getIntent().getBooleanExtra("is_picker_for_sharing", false);
            isPickerForGetContent = getIntent().getBooleanExtra("is_picker_for_get_content", false);

            FragmentParams songsParams = new FragmentParams(R.string.music_songs, "SONG", -1, R.menu.music_songs, true,
                    "Music Songs");
            FragmentParams albumsParams = new FragmentParams(R.string.music_albums, "ALBUMS", 0,
                    R.menu.music_albums, true, "Music Albums");
            FragmentParams artistsParams = new FragmentParams(R.string.music_artists, "ARTISTS",
                    1, R.menu.music_artists, true, "Music Artists");
            FragmentParams genresParams = new FragmentParams(R.string.music_genres, "GENRES",
                    2, R.menu.music_genres, true, "Music Genres");
            FragmentParams playlistsParams = new FragmentParams(R.string.music_playlists, "PLAYLISTS",
                    3, R.menu.music_playlists, false, "Music Playlists");

            setActionBarTitle(R.string.music_title);

            // This order fixes the page indices: 0 artists, 1 albums, 2 songs, 3 genres, 4
            // playlists. The lastVisitedPage default and the tab_name mapping below rely on it.
            fragmentParams = new FragmentParams[] {
                    artistsParams, albumsParams, songsParams, genresParams, playlistsParams
            };

            fragmentsAdapter = new MusicFragmentsAdapter(getSupportFragmentManager(), fragmentParams);

            if (findViewById(R.id.favorites_container) != null) {
                // Flushes pending transactions before a new one adds the favorites fragment.
                getSupportFragmentManager().executePendingTransactions();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

                int fragmentContainerId = R.id.favorites_container;
                Bundle mDtoBundle = new Bundle();

                mDtoBundle.putBoolean("is_picker_for_get_content", isPickerForGetContent);
                mDtoBundle.putString("adapter_type", favoritesParams.getAdapterType());
                mDtoBundle.putByte("fragment_item_type", (byte) favoritesParams.getItemType());
                mDtoBundle.putString("playlist_name", null);
                mDtoBundle.putString("collection_name", "");

                // With adapter type SONG_FAVORITES this is always false, so the favorites fragment
                // uses view mode 0 on every device.
                boolean isFragmentForAlbum = showTabletUI()
                        && !"SONG".equals(favoritesParams.getAdapterType())
                        && !"SONG_FAVORITES".equals(favoritesParams.getAdapterType());
                mDtoBundle.putByte("adapter_view_mode",
                        isFragmentForAlbum ? (byte) 2 : (byte) 0);

                mDtoBundle.putBoolean("show_header_view", false);
                mDtoBundle.putInt("options_menu_res_id", -1);

                // Unlike the pager pages, this fragment gets no setPrimaryItem refresh, so it
                // loads on creation.
                mDtoBundle.putBoolean("auto_init_data_on_create", true);

                mDtoBundle.putBoolean("is_Fav_type", true);

                mDtoBundle.putInt("sort_by", -1);
                dataFragment = new DataViewFragment();
                if ("PLAYLISTS".equals(favoritesParams.getAdapterType())) {
                    String[] dataChangeTypeKey = {"data_change_type_album_timestamp",
                            "data_change_type_delete_timestamp", "data_change_type_favorite_timestamp"};
                    mDtoBundle.putStringArray("data_change_type_key", dataChangeTypeKey);
                } else {
                    String[] dataChangeTypeKey = {"data_change_type_delete_timestamp",
                            "data_change_type_upload_timestamp", "data_change_type_favorite_timestamp"};
                    mDtoBundle.putStringArray("data_change_type_key", dataChangeTypeKey);
                }

                dataFragment.setPagingActivity(MusicViewPager.this);
                dataFragment.setStatusListener(MusicViewPager.this);
                dataFragment.setArguments(mDtoBundle);

                fragmentTransaction.add(fragmentContainerId, dataFragment);
                fragmentTransaction.commit();
            }

            viewPager = (AutoScrollViewPager) findViewById(R.id.view_pager);
            viewPager.setAdapter(fragmentsAdapter);
            // Example: 5 pages give a limit of 4, so neighbouring and distant pages are all kept.
            viewPager.setOffscreenPageLimit(fragmentsAdapter.getCount() - 1);

            tabLayout = (TabLayout) findViewById(R.id.tab_layout);

            TabViewUtils.populateTabs(getLayoutInflater(), mFontUtil, tabLayout, fragmentsAdapter, R.layout.tab_item,
                    "Roboto-Medium.ttf");

            // Together with the next line this keeps the views in step both ways: swipes select
            // tabs, and tab selection moves the pager through onTabSelected.
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            tabLayout.setOnTabSelectedListener(this);

            // Defaults to 1, so the albums page opens when no page has been saved yet.
            int visiblePageNumber = mPreferencesEndPoint.getInt("lastVisitedPage", 1);
            viewPager.setCurrentItem(visiblePageNumber, true);

            // Set only after the pager is wired; setUpViews checks it before asking the current
            // page to refresh existing data.
            mUIInitialised = true;
            if (visiblePageNumber == 0) {
                // Screen tracking otherwise happens in onTabSelected; page 0 is tracked directly
                // here.
                analytics.trackScreen(fragmentParams[0].getAnalyticsName());
            }

            int tabName = getIntent().getIntExtra("tab_name", -1);

            // Values of 0 or below skip the mapping, leaving the restored page. Example: 203 gives
            // page 1 (albums), 202 gives page 0 (artists), and an unmapped 150 gives -1, so no
            // move.
            if (tabName > 0) {
                // maps the requested tab code to a page index of the pager
                int pageIndex = -1;
                switch (tabName) {
                    case 200:
                    case 203:
                        pageIndex = 1;
                        break;
                    case 201:
                        pageIndex = 2;
                        break;
                    case 202:
                        pageIndex = 0;
                        break;
                    case 204:
                        pageIndex = 4;
                        break;
                    case 205:
                        pageIndex = 3;
                        break;
                    default:
                        pageIndex = -1;
                }

                if (viewPager != null && pageIndex >= 0) {
                    viewPager.setCurrentItem(pageIndex);
                }
            }

        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reselects the tab of the pager's current page so tab and page agree after the
        // configuration change.
        tabLayout.getTabAt(viewPager.getCurrentItem()).select();
    }

    @Override
    protected void onResume() {
        super.onResume();
        supportInvalidateOptionsMenu();
        analyticsSessionStart();
        // Skipped while waiting for auth, because setUpViews requests the refresh once auth
        // completes.
        if (fragmentsAdapter != null && !mWaitForAuth) {
            DataViewFragment fragment = fragmentsAdapter.getCurrentFragment();
            if (fragment != null) {
                fragment.refreshFragment(FragmentRefreshRequest.RELOAD_IF_REQUIRED);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        analyticsSessionStop();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for request codes 2 and 3 reach the current page only with result code 10;
        // results for codes 4 and 5 are forwarded whatever the result code. The favorites fragment
        // never receives them.
        if (3 == requestCode
                || 2 == requestCode) {
            switch (resultCode) {
                case 10:
                    DataViewFragment fragmentForContextItem = fragmentsAdapter.getCurrentFragment();
                    if (fragmentForContextItem != null) {
                        fragmentForContextItem.onActivityResult(requestCode, resultCode, data);
                    }
                    break;
                default:
                    break;
            }
        } else if (4 == requestCode
                || 5 == requestCode) {
            DataViewFragment fragmentForContextItem = fragmentsAdapter.getCurrentFragment();
            if (fragmentForContextItem != null) {
                fragmentForContextItem.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saved only when setup ran; saveLastVisitedPage also guards against a null pager or
        // preferences.
        if (!getExited()) {
            saveLastVisitedPage();
        }
    }

    /**
     * Stores the pager's current index, which onCreate reads back on the next launch.
     */
    private void saveLastVisitedPage() {

        if (mPreferencesEndPoint != null && viewPager != null) {
            mPreferencesEndPoint.setInt("lastVisitedPage", viewPager.getCurrentItem());
        }
    }

    /**
     * Acts only if the current pager page and the favorites fragment both have adapters; otherwise
     * it does nothing. It resets the favorites adapter and hands the favorites fragment to the
     * current page's adapter, notifying that adapter only when notify is true.
     */
    public final void refreshDataView(final boolean notify) {
        if ((fragmentsAdapter != null)
                && fragmentsAdapter.getCurrentFragment() != null
                && fragmentsAdapter.getCurrentFragment().getAdapter() != null
                && (dataFragment != null)
                && (dataFragment.getAdapter() != null)) {
            dataFragment.getAdapter().reset();
            fragmentsAdapter.getCurrentFragment().getAdapter().setDataViewFragment(dataFragment);

            if (notify) {
                fragmentsAdapter.getCurrentFragment().getAdapter().notifyDataSetChanged();
            }
        }
    }

    public final void closeActivity() {

        this.finish();
    }

    public final String getActivityTitle() {
        return null;
    }

    @Override
    public final Activity getActivity() {
        return this;
    }

    @Override
    public final void setPagingActive(boolean pagingActive) {

    }

    public final String getSubtitle() {
        return null;
    }

    /**
     * Refreshes only the favorites fragment; pager pages are refreshed through requestRefresh.
     */
    public final void reloadFragment(final boolean showProgressDialog) {
        if (dataFragment != null) {
            dataFragment.refreshFragment(FragmentRefreshRequest.RELOAD_IF_REQUIRED);
        }
    }

    /**
     * Returns true only when a current page exists and the search menu item is shown; in every
     * other case no search starts.
     */
    @Override
    public boolean onSearchRequested() {

        boolean res = false;
        if (fragmentsAdapter != null) {
            DataViewFragment fragment = fragmentsAdapter.getCurrentFragment();
            if (fragment != null) {

                if (isShowSearchMenuItem()) {
                    mBaseActivityUtils.setSearchActive(true);

                    Bundle appData = null;
                    Intent currentContext = getIntent();
                    // When the activity was itself opened by a search, that search's APP_DATA is
                    // reused and first_search is false; otherwise all intent extras are copied and
                    // first_search is true.
                    if (Intent.ACTION_SEARCH.equals(currentContext.getAction())) {
                        appData = new Bundle(currentContext.getBundleExtra(SearchManager.APP_DATA));
                        appData.putBoolean("first_search", false);
                    } else {
                        if (getIntent().getExtras() != null) {
                            appData = new Bundle(getIntent().getExtras());
                        } else {
                            appData = new Bundle();
                        }
                        appData.putBoolean("first_search", true);
                    }
                    appData.putString("search_query_type", fragment.getListType());

                    // Clears the search-active flag set above when the user cancels the search.
                    mSearchManager.setOnCancelListener(new SearchManager.OnCancelListener() {

                        @Override
                        public void onCancel() {
                            mBaseActivityUtils.setSearchActive(false);
                        }
                    });

                    // Starts a local search with no initial query and nothing preselected,
                    // carrying appData with the current page's list type.
                    startSearch(null, false, appData, false);
                    res = true;
                }

            }
        }

        return res;
    }

    @Override
    public final QueryDto getQueryDto(final String folderId) {
        return null;
    }

    public final boolean isPagingEnabled() {
        return true;
    }

    /**
     * Targets only the pager's current page; it does nothing before the first setPrimaryItem has
     * set one.
     */
    private void requestRefresh(final FragmentRefreshRequest fragmentRefreshRequest) {
        if (fragmentsAdapter != null && fragmentsAdapter.currentFragment != null) {
            fragmentsAdapter.currentFragment.refreshFragment(fragmentRefreshRequest);
        }
    }

    /**
     * After a full auth pass with the UI ready, the current page refreshes its existing data.
     * Otherwise, on start, a reload runs once; mOfflineModeRefreshed then blocks repeats. Example:
     * a first call with toStart true and a failed stage reloads, and a second identical call does
     * nothing.
     */
    @Override
    protected void setUpViews(final AuthResponseStage authResponseStage, final boolean toStart) {
        if (mUIInitialised && AuthResponseStage.ALL_PASS == authResponseStage) {
            requestRefresh(FragmentRefreshRequest.REFRESH_EXISTING);
        } else if (toStart && !mOfflineModeRefreshed) {
            mOfflineModeRefreshed = true;
            requestRefresh(FragmentRefreshRequest.RELOAD_IF_REQUIRED);
        }
    }

    @Override
    public String getActionTag() {
        return mIntentActivityManager.getMusicActionName();
    }

    @Override
    public final boolean isCurrentFragment(final int position) {
        // currentPage is updated by setPrimaryItem after it refreshes the new page.
        return currentPage == position;
    }

    @Override
    public final void onActionModeChanged(final boolean hidden) {

        // While hidden is true, swiping and tabs are disabled, so the page cannot change during
        // the mode.
        viewPager.setSwipeDisabled(hidden);

        if (hidden) {
            tabLayout.setVisibility(View.GONE);
            removeActionbarUnderLine(true);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
            removeActionbarUnderLine(false);
        }
    }

    /**
     * Refreshes both the favorites fragment and the current pager page.
     */
    @Override
    protected void refreshViews() {
        if (dataFragment != null) {
            dataFragment.refreshFragment(FragmentRefreshRequest.RELOAD_IF_REQUIRED);
        }
        requestRefresh(FragmentRefreshRequest.RELOAD_IF_REQUIRED);
    }

    @Override
    public void onTabSelected(final TabLayout.Tab tab) {
        // Tab positions must match fragmentParams indices, since the same position picks both the
        // page and the analytics name.
        viewPager.setCurrentItem(tab.getPosition());
        analytics.trackScreen(fragmentParams[tab.getPosition()].getAnalyticsName());
    }

    @Override
    public void onTabUnselected(final TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(final TabLayout.Tab tab) {
    }

}
