/*
 * Hosts a tabbed, swipeable set of data pages for one content kind, chosen by the adapter_type
 * intent extra: a photos-and-videos gallery, documents, or shares. onCreate reads the launch
 * extras and builds the page params list for that kind. It wraps the list in MyFragmentAdapter,
 * links the TabLayout and pager, and picks the start page from extras or the page saved in
 * preferences. MyFragmentAdapter builds each page fragment through GridListFragmentBuilder. In
 * setPrimaryItem it tracks the visible fragment, refreshes it and records the selected position,
 * which the activity uses to route refreshes, searches and activity results to that page. The
 * visible page is saved under a per-type preference key when the primary page changes and on
 * destroy.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.AbstractDescriptionItemAdapter;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment.FragmentRefreshRequest;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.FragmentStatusListener;
import com.bridato.syncdrive.android.ui.gui.fragments.util.GridListFragmentBuilder;
import com.bridato.syncdrive.android.ui.gui.fragments.util.GridListViewFragmanetParams;
import com.bridato.syncdrive.android.ui.gui.widget.AutoScrollViewPager;
import com.bridato.syncdrive.android.ui.gui.widget.TabViewUtils;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class GridListViewPager extends AbstractLauncherActivity implements TabLayout.OnTabSelectedListener, Constants, PagingActivity, RecycledViewPoolProvider, FragmentStatusListener {

    /**
     * Maps a page's fragment item type byte to the label sent through analytics.trackException;
     * only pages whose type is a key here produce that event, in onPageSelected and at startup.
     */
    static final Map<Byte, String> photosAndVideosTitles = new HashMap<>();
    protected AutoScrollViewPager viewPager;
    protected MyFragmentAdapter pagerAdapter;
    protected TabLayout tabLayout;
    /**
     * Extra fragment added to container ds when the layout has that view; refreshViews,
     * reloadFragment and refreshAdapterData use it alongside the visible page.
     */
    public DataViewFragment dataFragment;

    @Inject
    GridListFragmentBuilder fragmentBuilder;

    /**
     * Shared by reference with MyFragmentAdapter, which reads titles and types and stores refresh
     * results in it; onCreate may replace the list object, but only before the adapter is built,
     * so the adapter holds the final one.
     */
    protected ArrayList<GridListViewFragmanetParams> fragmentParams = new ArrayList<GridListViewFragmanetParams>();
    protected String adapterType;
    protected boolean storiesEnabled;
    protected boolean flashbackEnabled;
    public String deepLinkUrl;
    protected boolean isPicker;
    protected boolean isPickerForSharing;
    protected boolean isPickerForGetContent;
    protected boolean isActionModeActivated;
    protected String navigationFrom;
    private TextView shareCountView;
    private int resumeCount;

    /**
     * Position of the page last made primary by the pager adapter; -1 until the first
     * setPrimaryItem, so the first primary page always counts as newly selected and is both
     * refreshed and saved.
     */
    private int selectedPosition = -1;

    @Inject
    PreferencesEndPoint mPreferencesEndPoint;

    @Inject
    SearchManager mSearchManager;

    @Inject
    TabViewUtils mTabViewUtils;

    @Inject
    FontUtil mFontUtil;

    @Inject
    NotificationManager mNotificationManager;

    @Inject
    NabUtil mNabUtils;

    /**
     * Created only for the SHARE type, so getRecycledViewPool returns null for every other type;
     * cleared and dropped in onDestroy.
     */
    private RecyclerView.RecycledViewPool recycledViewPool;

    static {
        photosAndVideosTitles.put((byte) 13, "Photos And Videos All");
        photosAndVideosTitles.put((byte) 14, "Photos And Videos Timeline");
        photosAndVideosTitles.put((byte) 15, "Photos And Videos Albums");
        photosAndVideosTitles.put((byte) 17, "Photos And Videos Favorites");
        photosAndVideosTitles.put((byte) 16, "Photos And Videos Stories");
        photosAndVideosTitles.put((byte) 18, "Photos And Videos Flashbacks");
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the superclass reports the activity has exited, setup stops before the layout is
        // inflated, which leaves viewPager and pagerAdapter null.
        if (getExited()) {
            return;
        }
        setContentView(R.layout.cI);

        int notificationId = 0;
        adapterType = getIntent().getStringExtra("adapter_type");

        /*
         * if Launched through picker, isPicker is set true
         */
        isPicker = getIntent().getBooleanExtra("is_picker", false);

        isPickerForSharing = getIntent().getBooleanExtra("is_picker_for_sharing", false);

        isPickerForGetContent = getIntent().getBooleanExtra("is_picker_for_get_content", false);

        // -1 when no filter_by extra is given; passed to every non-share page through getFilterBy.
        selectedFilterId = getIntent().getIntExtra("filter_by", -1);

        isActionModeActivated = getIntent().getBooleanExtra("is_action_mode_activated", false);

        storiesEnabled = getIntent().getBooleanExtra("stories_enable", false);

        flashbackEnabled = getIntent().getBooleanExtra("flashback_enable", false);
        deepLinkUrl = getIntent().getStringExtra("deepLinkUrl");
        boolean flashbackNotification = getIntent().getBooleanExtra("flashback_notification_tag", false);
        if(storiesEnabled){
            // stories are shown in portrait only
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // A launch from the flashback notification records two events: the button press, and a
        // flashback tab opening with Notification as its source.
        if(flashbackNotification){
            Map<String,String> buttonClickEvents = new HashMap();
            buttonClickEvents.put("Button Pressed", "Opened");
            analytics.trackEventWithParams("Flashback Notification Interactions",buttonClickEvents);
            Map<String,String> flashbackOpenEvent = new HashMap();
            flashbackOpenEvent.put("Source", "Notification");
            analytics.trackEventWithParams("Flashback Tab Opened",flashbackOpenEvent);
            
        }

        notificationId = getIntent().getIntExtra("notifid", 0);
        navigationFrom = getIntent().getStringExtra("navigation_from");

        // adapter_type must be present, since a switch on a null String throws
        // NullPointerException; an unknown type leaves fragmentParams empty, so the pager gets no
        // pages and the tab strip is hidden.
        switch (adapterType) {
            case "PICTURE":
            case "MOVIE":
            case "GALLERY":
            case "GALLERY_FLASHBACKS":
                // The four gallery-like types share one page set from the builder, which replaces
                // the list object outright.
                fragmentParams.clear();
                fragmentParams = fragmentBuilder.buildParamsList();
                setActionBarTitle(R.string.mz);
                removeActionbarUnderLine(false);
                enableNavigationDrawer(R.string.hb);

                hideActionBarElevation();
                break;
            case "DOCUMENT":
                fragmentParams.clear();
                // Documents get a single page, so the tab strip is hidden further down and
                // onActionModeChanged leaves swiping alone.
                fragmentParams.add(GridListFragmentBuilder.createParams(getString(R.string.gq), "DOCUMENT", (byte) 9, (byte) 0, R.menu.k, true));
                setActionBarTitle(R.string.my);
                enableNavigationDrawer(R.string.ha);
                break;
            case "SHARE":
                analytics.trackException("Share Screen");
                fragmentParams.clear();
                // With sharing restricted and shared-with-me off, only the shared-by-me page is
                // built and isInterestedInShareInfoUpdates also returns false; otherwise two
                // pages, shared-with-me first.
                if (mApiConfigManager.isShareRestricted() && !mApiConfigManager.isShareWithMeEnabled()) {
                    fragmentParams.add(GridListFragmentBuilder.createParams(getString(R.string.nF), "SHARE_BY_ME", (byte) 12, (byte) 0, -1, false));
                    setActionBarTitle(R.string.nG);
                } else {
                    fragmentParams.add(GridListFragmentBuilder.createParams(getString(R.string.ox), "SHRE_WITH_ME", (byte) 11, (byte) 0, -1, false));
                    fragmentParams.add(GridListFragmentBuilder.createParams(getString(R.string.nF), "SHARE_BY_ME", (byte) 12, (byte) 0, -1, false));

                    setActionBarTitle(R.string.mY);
                }
                enableNavigationDrawer(R.string.hg);
                // Only the share pages get a shared view pool, handed to them through
                // getRecycledViewPool.
                recycledViewPool = new RecyclerView.RecycledViewPool();

                break;
            default:
                mLog.verboseFormat("GridListViewPager", "not supported adapterType: %s", adapterType);
                break;
        }

        // Built after the switch, so it holds the final params list.
        pagerAdapter = new MyFragmentAdapter(getSupportFragmentManager(), fragmentParams, fragmentBuilder, this, mLog);

        // A matching notification id is cancelled on launch; only the first of the two ids also
        // records an interaction event.
        if(notificationId == 42733){
            Map<String,String> buttonClickEvents = new HashMap();
            buttonClickEvents.put("Button Pressed", "Opened");
            analytics.trackEventWithParams("Story Notification Interactions",buttonClickEvents);
            mNotificationManager.cancel(42733);
        }else if(notificationId == 42750){
            mNotificationManager.cancel(42750);
        }
        final View actionModelayout = findViewById(R.id.ds);
        if (actionModelayout != null) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            dataFragment = fragmentBuilder
                    .createFavoritesFragment(this, this, isPickerForGetContent, adapterType, selectedFilterId);
            fragmentTransaction.add(R.id.ds, dataFragment);
            fragmentTransaction.commit();
        }
        // Share-state updates start here only for the share type;
        // isStartingShareInfoUpdatesOnResume reports false until resumeCount is above 0.
        if (isInterestedInShareInfoUpdates()) {
            mShareStateManager.startShareStateUpdate();
        }

        viewPager = (AutoScrollViewPager) findViewById(R.id.fN);
        viewPager.setAdapter(pagerAdapter);
        // A limit of count minus one keeps every page attached; for example, 2 share pages give a
        // limit of 1.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
        tabLayout = (TabLayout) findViewById(R.id.ee);
        TabViewUtils.populateTabs(getLayoutInflater(), mFontUtil, tabLayout, pagerAdapter, R.layout.cu, "Roboto-Medium.ttf");
        tabLayout.setOnTabSelectedListener(this);
        // This stock listener moves the tab indicator as the pager scrolls, and onTabSelected
        // moves the pager when a tab is tapped, so the two stay in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // State 0 is the idle scroll state, so orientation is reapplied only once a swipe
                // settles, not during the drag.
                if (state == 0) {
                    applyOrientationForPage(viewPager.getCurrentItem());
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The label is sent only for gallery-like types whose page type is a key in
                // photosAndVideosTitles; a page titled with string gA also records a Media Gallery
                // Open event.
                if (("GALLERY".equals(adapterType) || "MOVIE".equals(adapterType) || "PICTURE".equals(adapterType) || "GALLERY_FLASHBACKS"
                        .equals(adapterType))
                        && (fragmentParams != null && !fragmentParams.isEmpty()) &&
                        photosAndVideosTitles.containsKey(fragmentParams.get(position).getFragmentItemType())) {
                    boolean flashbackSelected = fragmentParams.get(position).getTitle().equals(getString(R.string.gA));
                    String analyticsText = photosAndVideosTitles.get(fragmentParams.get(position).getFragmentItemType());
                    if(flashbackSelected){
                        Map<String,String> FlashbackViewedEvent = new HashMap();
                        FlashbackViewedEvent.put("Page", "Flashbacks");
                        analytics.trackEventWithParams("Media Gallery Open",FlashbackViewedEvent);
                    }
                    analytics.trackException(analyticsText);
                }
                // Counts a move to the gA-titled page as a tab opening, except the first selection
                // after a flashback launch; the source is Deep Link only when deepLinkUrl contains
                // flashbacks.
                if(fragmentParams.get(position).getTitle().equals(getString(R.string.gA)) && !flashbackEnabled){
                    Map<String,String> flashbackOpenEvent = new HashMap();
                    if(deepLinkUrl != null && deepLinkUrl.contains("flashbacks")){
                        flashbackOpenEvent.put("Source", "Deep Link");
                    }else{
                        flashbackOpenEvent.put("Source", "P & V Tab");
                    }
                    analytics.trackEventWithParams("Flashback Tab Opened",flashbackOpenEvent);
                }
                // Cleared after every selection, so only the first one is skipped; onCreate reads
                // the flag for the start page before setCurrentItem can trigger this callback.
                flashbackEnabled = false;
            }
        });

        // With fewer than two pages, as in document mode or restricted sharing, there is nothing
        // to switch between, so the tab strip is hidden.
        if (2 > pagerAdapter.getCount()) {
            tabLayout.setVisibility(View.GONE);
        }

        final Intent intent = getIntent();
        // Per-type preference key, for example glvp_SHARE_1 for shares; saveCurrentPage writes to
        // the same key.
        final String useShare = String.format("glvp_%s_1", adapterType);
        // Without a saved page, documents and shares open on page 0 and the other types on page 1.
        final int defaultTab = ((isDocumentMode() || "SHARE".equals(adapterType)) ? 0 : 1);
        int defaultPosition = 0;
        // Start page priority: a stories or realtimes launch opens page 3 with the extended tab
        // set and page 2 without it; a flashback launch opens page 2; otherwise the saved page is
        // used. Removing the extra also removes tab_name, so the tab_name jump below is skipped
        // for these launches.
        if ((storiesEnabled && mApiConfigManager.isExtendedTabSet()) ||(navigationFrom != null && navigationFrom.equals("realtimes"))) {
            defaultPosition = 3;
            clearIntentExtra("stories_enable");
        } else {
            if (storiesEnabled || (navigationFrom != null && navigationFrom.equals("realtimes"))) {
                defaultPosition = 2;
                clearIntentExtra("stories_enable");
            } else {
                if (flashbackEnabled) {
                    defaultPosition = 2;
                    clearIntentExtra("flashback_enable");
                }else{
                    defaultPosition = mPreferencesEndPoint.getInt(useShare, defaultTab);
                    // Only the saved-page case sets orientation right away; a stories launch keeps
                    // the portrait lock set above.
                    applyOrientationForPage(defaultPosition);
                }
            }
        }

        // An explicit page_index extra overrides every start page chosen above.
        final int initialPageIdx = intent.getIntExtra("page_index", defaultPosition);
        viewPager.setCurrentItem(initialPageIdx, true);
        mUIInitialised = true;

        // tab_name maps to a fixed index: 100 or 101 to 1, 102 to 0, 103 to 3 (2 with the reduced
        // tab set), 104 or 105 to 2. Any other positive value leaves the page as chosen, and
        // values of 0 or below, including the default -1, skip this step.
        final int tabName = getIntent().getIntExtra("tab_name", -1);
        if (tabName > 0) {
            int indexInAdapter = -1;
            switch (tabName) {
                case 100:
                case 101:
                    indexInAdapter = 1;
                    break;
                case 102:
                    indexInAdapter = 0;
                    break;
                case 103:
                    indexInAdapter = 3;
                    if(mApiConfigManager.isReducedTabSet()){
                        indexInAdapter = 2;
                    }
                    break;
                case 104:
                case 105:
                    indexInAdapter = 2;
                default:
                    break;
            }
            if (viewPager != null && indexInAdapter >= 0) {
                viewPager.setCurrentItem(indexInAdapter);
            }
        }
        // Sends the label for a start on page 0; unlike onPageSelected, GALLERY_FLASHBACKS is not
        // among the types checked here.
        if (initialPageIdx == 0 && ("GALLERY".equals(adapterType) || "MOVIE".equals(adapterType) || "PICTURE".equals(adapterType))
                && (fragmentParams != null && !fragmentParams.isEmpty()) &&
                photosAndVideosTitles.containsKey(fragmentParams.get(initialPageIdx).getFragmentItemType())) {
            analytics.trackException(photosAndVideosTitles.get(fragmentParams.get(initialPageIdx).getFragmentItemType()));
        }
    }

    /**
     * Forwards the dismissed dialog's list position to the visible page only; nothing happens
     * before a page has become primary.
     */
    @Override
    public void onShareLocationDialogDismissed(final int listPosition) {
        if (pagerAdapter != null && pagerAdapter.getCurrentFragment() != null) {
            pagerAdapter.getCurrentFragment().onActionClick(listPosition);
        }
    }

    /**
     * Refreshes the extra data fragment's list and points the visible page's adapter at that
     * fragment. It does nothing unless both fragments and both adapters exist, and hasChanged only
     * decides whether the visible page redraws.
     */
    public final void refreshAdapterData(boolean hasChanged) {

        if (pagerAdapter != null && pagerAdapter.getCurrentFragment() != null && dataFragment != null) {
            AbstractDescriptionItemAdapter tempAdapter = dataFragment.getAdapter();
            if (tempAdapter != null && pagerAdapter.getCurrentFragment().getAdapter() != null) {
                tempAdapter.refreshList();
                pagerAdapter.getCurrentFragment().getAdapter().setDataViewFragment(dataFragment);
                if (hasChanged) {
                    pagerAdapter.getCurrentFragment().getAdapter().notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds pages on demand from the shared params list, and as the pager's primary item changes
     * it refreshes the newly visible page and reports the selection back to the activity. As a
     * FragmentStatePagerAdapter it may destroy and recreate page fragments, while each page's
     * refresh result lives in its params entry, which outlasts the fragment.
     */
    public static class MyFragmentAdapter extends FragmentStatePagerAdapter {
        /**
         * Last page the pager made primary; null until the first setPrimaryItem, which is why
         * every caller checks it.
         */
        protected AbstractDataFragment<AbstractDescriptionItem> currentFragment;
        private final ArrayList<GridListViewFragmanetParams> params;
        private GridListViewPager pagerActivity;
        private final GridListFragmentBuilder fragmentBuilder;
        private final Log mLog;

        public final AbstractDataFragment<AbstractDescriptionItem> getCurrentFragment() {
            return currentFragment;
        }

        /**
         * params is stored as the activity's own list, not a copy, so both sides see the same
         * entries.
         */
        public MyFragmentAdapter(final FragmentManager fm, final ArrayList<GridListViewFragmanetParams> params,
                                 final GridListFragmentBuilder fragmentBuilder, final GridListViewPager pagerAcitivity, final Log log) {
            super(fm);
            this.params = params;
            this.fragmentBuilder = fragmentBuilder;
            pagerActivity = pagerAcitivity;
            mLog = log;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            return params.get(position).getTitle();
        }

        @Override
        public int getCount() {
            return params.size();
        }

        /**
         * Item types 11 and 12 mark the two share pages, which are built without a navigation
         * source or filter; every other page gets the activity's navigationFrom and filter_by
         * values.
         */
        @Override
        public Fragment getItem(int position) {
            GridListViewFragmanetParams param = params.get(position);
            boolean isShareTab = (byte) 12 == param.getFragmentItemType()||(byte) 11 == param.getFragmentItemType()? true:false;
            if (isShareTab) {
                return fragmentBuilder
                        .createFragment(position, this.params, pagerActivity, pagerActivity, pagerActivity.isPicker(),
                                pagerActivity.isPickerForSharing(), pagerActivity.isPickerForGetContent(), pagerActivity.isActionModeActivated());
            } else {
                return fragmentBuilder
                        .createFragmentWithFilter(position, this.params, pagerActivity, pagerActivity, pagerActivity.isPicker(),
                                pagerActivity.isPickerForSharing(), pagerActivity.isPickerForGetContent(), pagerActivity.isActionModeActivated(), pagerActivity.getNavigationFrom(),pagerActivity.getFilterBy());
            }
        }

        /**
         * The refresh block runs only for a new position, or when the page's stored result is
         * still NOT_INITIALISED, so repeated calls for the same settled page don't reload it.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {

            if (object instanceof AbstractDataFragment) {
                currentFragment = ((AbstractDataFragment) object);
                currentFragment.setStatusListener(pagerActivity);
                currentFragment.setPagingActivity(pagerActivity);
                if(!(pagerActivity.isActionModeActivated())){
                    ((AbstractDataFragment) object).selectionEnabled = false;
                }
                if (pagerActivity.getSelectedPosition() != position || AbstractDataFragment.FragmentRefreshResult.NOT_INITIALISED == params.get(position).getRefreshResult()) {
                    // While authentication is pending, the page is only given a progress dialog;
                    // since the position is still recorded below, a later call refreshes it only
                    // if its stored result is still NOT_INITIALISED.
                    if (pagerActivity.isWaitingForAuth()) {
                        pagerActivity.displayProgressDialog();
                    } else {
                        // The pager attaches a new page in finishUpdate, after this call: attached first, it can refresh.
                        finishUpdate(container);
                        // Stored on the params entry, so the result survives the adapter
                        // destroying and rebuilding the fragment.
                        params.get(position).setRefreshResult(
                                currentFragment.refreshFragment(FragmentRefreshRequest.RELOAD_IF_REQUIRED));
                        // Only a page whose isVisible flag is false and whose result is TO_REFRESH
                        // can start the network error activity, and then only in warning state.
                        if (!params.get(position).isVisible() && AbstractDataFragment.FragmentRefreshResult.TO_REFRESH == params.get(position)
                                .getRefreshResult()) {
                            if (pagerActivity.isAppInWarningState()) {
                                mLog.verboseFormat("GridListViewPager", "setPrimaryItem - triggerNetworkErrorWarningActivity");
                                pagerActivity.triggerNetworkErrorWarningActivity();
                            }
                        }
                    }
                }
            }

            super.setPrimaryItem(container, position, object);
            // Since selectedPosition starts at -1, the first primary page is always saved; the
            // saved value is the pager's current item, read before the new position is stored.
            if (pagerActivity.getSelectedPosition() != position) {
                pagerActivity.saveCurrentPage();
                pagerActivity.setSelectedPosition(position);
            }
        }
    }

    public final void finishHost() {
        this.finish();
    }

    /**
     * Returns null: this activity supplies no previous tag, query or search query to its pages.
     */
    public final String getPreviousTag() {
        return null;
    }

    @Override
    public final QueryDto getQueryDto(String tag) {
        return null;
    }

    @Override
    public final Activity getActivity() {
        return this;
    }

    public final void onPlaceholderAction() {
    }

    public final String getSearchQuery() {
        return null;
    }

    /**
     * manual is ignored; only the extra data fragment reloads, and only if needed, not the visible
     * page.
     */
    public final void reloadFragment(boolean manual) {
        if (dataFragment != null) {
            dataFragment.refreshFragment(FragmentRefreshRequest.RELOAD_IF_REQUIRED);
        }
    }

    /**
     * Starts the system search UI for the visible page, returning false when there is no page yet
     * or the search menu item is hidden. A launch from a search intent reuses that intent's app
     * data with first_search false; any other launch copies the intent extras with first_search
     * true. Month timeline types are mapped back to their base type, for example
     * MONTH_TIMELINE_VIDEOS to MOVIE, before being stored as search_query_type.
     */
    @Override
    public boolean onSearchRequested() {
        if (null == pagerAdapter)
            return false;
        final AbstractDataFragment<AbstractDescriptionItem> currFrag = pagerAdapter.getCurrentFragment();

        if (null == currFrag || !isShowSearchMenuItem())
            return false;

        mBaseActivityUtils.setSearchActive(true);
        String searchQueryType;
        Bundle appData = null;

        Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            appData = new Bundle(intent.getBundleExtra(SearchManager.APP_DATA));
            appData.putBoolean("first_search", false);
        } else {
            if (getIntent().getExtras() != null) {
                appData = new Bundle(getIntent().getExtras());
            } else {
                appData = new Bundle();
            }
            appData.putBoolean("first_search", true);
        }

        searchQueryType = currFrag.getItemType();
        switch (searchQueryType) {
            case "MONTH_TIMELINE_IMAGES":
                searchQueryType = "PICTURE";
                break;
            case "MONTH_TIMELINE_VIDEOS":
                searchQueryType = "MOVIE";
                break;
            case "MONTH_TIMELINE_GALLERY":
                searchQueryType = "GALLERY";
                break;
            default:
                break;
        }
        appData.putString("search_query_type", searchQueryType);

        // Clear the search state when the search UI is cancelled
        mSearchManager.setOnCancelListener(new SearchManager.OnCancelListener() {
            @Override
            public void onCancel() {
                mBaseActivityUtils.setSearchActive(false);
            }
        });
        // globalSearch is false, so the search stays within this application.
        startSearch(null, false, appData, false);
        return true;
    }

    /**
     * Compares with the position last reported by setPrimaryItem, not with the pager's current
     * item.
     */
    @Override
    public final boolean isCurrentFragment(int position) {
        return selectedPosition == position;
    }

    public final boolean isNavigationEnabled() {
        return true;
    }

    /**
     * resumeCount goes from 0 to 1 before the document check, so All Documents is sent only on the
     * first resume; the visible page reloads if needed whenever auth is not pending.
     */
    @Override
    protected void onResume() {
        super.onResume();

        supportInvalidateOptionsMenu();
        analyticsSessionStart();

        resumeCount ++;

        Bundle info;
        if (isInterestedInShareInfoUpdates()) {
            info = mShareStateManager.getCachedBundle();
            mLog.verboseFormat("GridListViewPager", "getCachedNewSharesCount(%s)",
                    info == null ? null : info.get("new_shares_count"));
            // -1 when the cache has no count; showNewSharesCount shows the counter only for counts
            // above 0, so -1 hides it.
            int count = -1;
            if (info != null && info.containsKey("new_shares_count")) {
                count = info.getInt("new_shares_count", -1);
            }
            showNewSharesCount(count);
        }
        if (isDocumentMode() && 2 > resumeCount) {
            analytics.trackException("All Documents");
        }
        if (pagerAdapter != null) {
            if (!mWaitForAuth) {
                AbstractDataFragment<AbstractDescriptionItem> currFrag = pagerAdapter.getCurrentFragment();
                if (currFrag != null) {
                    currFrag.refreshFragment(FragmentRefreshRequest.RELOAD_IF_REQUIRED);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        analyticsSessionStop();
    }

    /**
     * Always drops tab_name as well, so a jump forced by stories, realtimes or flashback is not
     * then overridden by the tab_name switch in onCreate.
     */
    private void clearIntentExtra(String intentExtra) {
        getIntent().removeExtra(intentExtra);
        getIntent().removeExtra("tab_name");
    }

    /**
     * Writes the pager's current item under the key onCreate reads; the null checks cover an
     * activity that exited early in onCreate, before its views were set up.
     */
    private void saveCurrentPage() {
        final String useShare = String.format("glvp_%s_1", adapterType);
        if (mPreferencesEndPoint != null && viewPager != null) {
            mPreferencesEndPoint.setInt(useShare, viewPager.getCurrentItem());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 2 is forwarded only with result 10; requests 4, 5, 12 and 13 are forwarded with
        // any result; 7 (the gallery picker) only when it picked.
        if (2 == requestCode) {
            switch (resultCode) {
                case 10:
                    AbstractDataFragment<AbstractDescriptionItem> currFrag =
                            pagerAdapter.getCurrentFragment();
                    if (currFrag != null) {
                        currFrag.onActivityResult(2, resultCode, data);
                    }
                    break;
            }
        } else if (4 == requestCode || 5 == requestCode
                || 12 == requestCode || 13 == requestCode) {
            final AbstractDataFragment<AbstractDescriptionItem> currFrag = pagerAdapter.getCurrentFragment();
            if (currFrag != null) {
                currFrag.onActivityResult(requestCode, resultCode, data);
            }
        } else if (7 == requestCode && RESULT_OK == resultCode) {
            // the gallery picker's items (repos_path) go to the page that opened it, as request 8, as GridActivity passes them
            final AbstractDataFragment<AbstractDescriptionItem> currFrag = pagerAdapter.getCurrentFragment();
            if (currFrag != null) {
                currFrag.onActivityResult(8, resultCode, data);
            }
        }
    }

    /**
     * The page is saved before super.onDestroy; pages are then destroyed from the last index down
     * to 0, after the view pool is released.
     */
    @Override
    protected void onDestroy() {
        saveCurrentPage();
        super.onDestroy();

        if (recycledViewPool != null) {
            recycledViewPool.clear();
            recycledViewPool = null;
        }

        if (pagerAdapter != null) {
            final int itemCount = pagerAdapter.getCount();
            for (int i = itemCount - 1; i >=0; i--) {
                pagerAdapter.destroyItem(viewPager, i, pagerAdapter.getItem(i));
            }
        }
    }

    /**
     * While selection or action mode disables swiping, tapping a tab does not move the pager.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (!viewPager.getSwipeDisabled()) {
            viewPager.setCurrentItem(tab.getPosition());
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Hides the tabs and locks swiping so the page cannot change during selection;
     * exitSelectionMode undoes both.
     */
    public final void enterSelectionMode() {
        viewPager.setSwipeDisabled(true);
        tabLayout.setVisibility(View.GONE);
    }

    public final void exitSelectionMode() {
        viewPager.setSwipeDisabled(false);
        tabLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns an empty tag for a get-content picker, and the superclass tag for a search intent or
     * an unlisted type such as GALLERY_FLASHBACKS; otherwise it returns the action name for the
     * type.
     */
    @Override
    public String getActionTag() {
        if (isPickerForGetContent) {
            return "";
        }

        String intentAction = getIntent().getAction();
        if (!Intent.ACTION_SEARCH.equals(intentAction)) {
            switch (adapterType) {

                case "DOCUMENT":
                    return mIntentActivityManager.getDocumentsActionName();

                case "MOVIE":
                    return mIntentActivityManager.getVideosActionName();

                case "PICTURE":
                    return mIntentActivityManager.getPicturesActionName();

                case "GALLERY":
                    return mIntentActivityManager.getGalleryActionName();

                case "SHARE":
                    return mIntentActivityManager.getShareActionName();

                default:
                    return super.getActionTag();
            }
        }
        return super.getActionTag();
    }

    public final boolean isWaitingForAuth() {
        return mWaitForAuth;
    }

    /**
     * Document mode has a single page, so tabs and swiping are left alone there; ending action
     * mode always clears isActionModeActivated, which setPrimaryItem then uses to turn selection
     * off on pages.
     */
    @Override
    public final void onActionModeChanged(boolean isVisible) {
        if (!isDocumentMode()) {
            viewPager.setSwipeDisabled(isVisible);
            if (isVisible) {
                tabLayout.setVisibility(View.GONE);
                removeActionbarUnderLine(true);
            } else {
                tabLayout.setVisibility(View.VISIBLE);
                removeActionbarUnderLine(false);
            }
        }
        if (!isVisible) {
            isActionModeActivated = false;
        }
    }

    private boolean isDocumentMode() {
        return "DOCUMENT".equals(adapterType);
    }

    public final void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    /**
     * Once the UI is built and auth fully passes, the visible page refreshes its existing data;
     * otherwise an authentic data source triggers a reload, and setting mOfflineModeRefreshed
     * stops that branch from running again unless the flag is reset.
     */
    @Override
    protected void setUpViews(AuthResponseStage status, boolean isAuthenticDataSource) {
        if (mUIInitialised && AuthResponseStage.ALL_PASS == status) {
            requestRefresh(FragmentRefreshRequest.REFRESH_EXISTING);

        } else if (isAuthenticDataSource && !mOfflineModeRefreshed) {
            mOfflineModeRefreshed = true;
            requestRefresh(FragmentRefreshRequest.RELOAD_IF_REQUIRED);
        }
    }

    @Override
    protected void refreshViews() {
        if (dataFragment != null) {
            dataFragment.refreshFragment(FragmentRefreshRequest.RELOAD_IF_REQUIRED);
        }
        requestRefresh(FragmentRefreshRequest.RELOAD_IF_REQUIRED);
    }

    /**
     * No-op until the pager has made a page primary.
     */
    private void requestRefresh(FragmentRefreshRequest request) {
        if (pagerAdapter == null || pagerAdapter.currentFragment == null) {
            return;
        }
        pagerAdapter.currentFragment.refreshFragment(request);
    }

    /**
     * resumeCount is incremented after super.onResume, so during the first resume's super call
     * this returns false; onCreate starts the updates for that first launch instead.
     */
    @Override
    protected boolean isStartingShareInfoUpdatesOnResume() {
        return isInterestedInShareInfoUpdates() && resumeCount > 0;
    }

    /**
     * Reads adapter_type from the intent rather than the field, so it gives the same answer even
     * before onCreate assigns the field.
     */
    @Override
    protected boolean isInterestedInShareInfoUpdates() {
        String adapterType = getIntent().getStringExtra("adapter_type");
        if ("SHARE".equals(adapterType) && mApiConfigManager.isShareRestricted()  && !mApiConfigManager.isShareWithMeEnabled()) {
            return false;
        }

        return "SHARE".equals(adapterType);
    }

    /**
     * Returns true only when the bundle carried a count and the counter was updated.
     */
    @Override
    protected boolean onShareInfoUpdated(Bundle info) {
        mLog.verboseFormat("GridListViewPager", "onShareInfoUpdated(%s)", info == null ? null : info.get("new_shares_count"));
        if (info != null && info.containsKey("new_shares_count")) {
            int count = info.getInt("new_shares_count", -1);
            showNewSharesCount(count);
            return true;
        }

        return false;
    }

    /**
     * Ignores positions past the last page; with three pages, position 3 changes nothing. Portrait
     * is forced only for the page titled with string gB, compared case-insensitively, and never
     * with the reduced tab set. Every other page unlocks orientation, which can undo the portrait
     * lock from a stories launch.
     */
    public final void applyOrientationForPage(int defaultPosition) {
        if(defaultPosition < pagerAdapter.getCount()) {
            CharSequence pageTitle = pagerAdapter.getPageTitle(defaultPosition);

            if (pageTitle != null) {
                if (mApiConfigManager.isReducedTabSet() ||
                        !getString(R.string.gB).equalsIgnoreCase(pageTitle.toString())) {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                } else {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        }
    }

    /**
     * The custom view is inflated once and reused; its text always takes the count, but it is
     * shown only for counts above 0, so 0 and -1 hide it. The gravity given to the constructor is
     * replaced by the left-aligned value on the next line.
     */
    private void showNewSharesCount(final int count) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (shareCountView == null) {
                ActionBar.LayoutParams layoutParams =
                        new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                                Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

                View shareCountItem = getLayoutInflater().inflate(R.layout.aP, null);
                shareCountView = (TextView) shareCountItem.findViewById(R.id.fw);
                bar.setCustomView(shareCountItem, layoutParams);
            }

            if (shareCountView != null) {
                shareCountView.setText(String.valueOf(count));
            }
            if (count > 0) {
                bar.setDisplayShowCustomEnabled(true);

            } else {
                bar.setDisplayShowCustomEnabled(false);
            }
        }
    }

    /**
     * A get-content picker launch skips the superclass check, is accepted in any application state
     * and sets mResetAppStateToRunning.
     */
    @Override
    protected boolean isApplicationStateValidForActivity(ApplicationState state) {
        Intent intent = getIntent();
        if (intent.getBooleanExtra("is_picker_for_get_content", false)) {
            mResetAppStateToRunning = true;
            return true;
        } else {
            return super.isApplicationStateValidForActivity(state);
        }
    }


    @Override
    public final RecyclerView.RecycledViewPool getRecycledViewPool() {
        return recycledViewPool;
    }

    public final String getNavigationFrom() {
        return navigationFrom;
    }

    public final boolean isPicker() {
        return isPicker;
    }

    public final boolean isPickerForSharing() {
        return isPickerForSharing;
    }

    public final boolean isPickerForGetContent() {
        return isPickerForGetContent;
    }

    public final boolean isActionModeActivated() {
        return isActionModeActivated;
    }

    public final int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * -1 means no filter; onCreate sets it from filter_by.
     */
    protected int selectedFilterId=-1;

    public final int getFilterBy() {
        return this.selectedFilterId;
    }

    /**
     * A data fragment's list stopped paging; the pager keeps no paging state of its own.
     */
    @Override
    public final void setPagingActive(boolean pagingActive) {
    }
}
