/*
 * Shows a media gallery whose layout depends on the "adapter_type" extra. Story galleries get a
 * two-tab AutoScrollViewPager fed by MyFragmentAdapter, plus a hero image loaded through
 * GetHeroItemTask. Every other type gets one DataViewFragment built by createDataFragment and
 * placed in a container, and replaceFragment can later swap it for one built from a new bundle.
 * onCreate reads intent extras and copies them into fragment arguments; search, activity results,
 * refresh requests and key events are then routed to dataFragment when it exists. Static fields
 * (currentFragment, fragmentParams, groupDescriptionItemKey) are shared with the static pager
 * adapter, whose setPrimaryItem keeps currentFragment pointing at the visible tab used by the
 * story menu and smart-album actions.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.ArrayMap;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.flashbacks.HeroImageDownloaderUtil;
import com.bridato.syncdrive.android.model.gui.description.GroupDescriptionItemManager;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GalleryAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.description.local.StoryDescriptionItemManager;
import com.bridato.syncdrive.android.model.stories.dataStore.StoryStore;
import com.bridato.syncdrive.android.model.stories.utils.DescriptionItemHelper;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.description.visitor.util.StoryVistorUtil;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.CursorDataViewFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragment;
import com.bridato.syncdrive.android.ui.gui.widget.AutoScrollViewPager;
import com.bridato.syncdrive.android.ui.gui.widget.TabsPageViewIndicator;
import com.bridato.syncdrive.android.ui.util.AutomationConstants;
import com.bridato.syncdrive.android.ui.util.HeroImageLoader;
import com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper;
import com.altarel.realtimes.Story;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.BundleFactory;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;

/**
 * Implements PagingActivity with mostly fixed answers, and acts as its own click listener for the
 * smart-album button.
 */
public class GridActivity extends AbstractLauncherActivity implements View.OnClickListener, Constants, PagingActivity, AutomationConstants {
    
    /**
     * These four picker flags are read from the intent in onCreate and written back into tab
     * fragment arguments by addPickerFlags.
     */
    protected boolean isPicker;
    
    protected boolean isPickerForSharing;
    
    protected boolean isPickerForGetContent;
    
    protected boolean isActionModeActivated;
    
    /**
     * Non-null only in the single-fragment layout, after createDataFragment has run. Many methods
     * test it to tell that layout from the story pager.
     */
    protected AbstractDataFragment<DescriptionItem> dataFragment;
    
    /**
     * Static so the static MyFragmentAdapter can assign it in setPrimaryItem. It stays null until
     * a pager page becomes primary, so it is only set for story galleries.
     */
    @SuppressLint("StaticFieldLeak") protected static AbstractDataFragment<AbstractDescriptionItem> currentFragment;
    
    protected String adapterType;
    
    /**
     * Set in onCreate only for story galleries and read by the static getTabTitles.
     */
    protected static FragmentParams[] fragmentParams;
    
    protected AutoScrollViewPager viewPager;
    
    protected TabsPageViewIndicator tabsIndicator;
    
    @Inject SearchManager mSearchManager;
    
    @Inject BundleFactory mBundleFactory;
    
    @Inject IntentFactory mIntentFactory;

    @Inject HeroImageLoader heroImageLoader;

    @Inject HeroImageDownloaderUtil heroImageDownloaderUtil;

    @Inject TextUtils mTextUtils;

    @Inject StoryDescriptionItemManager storyManager;

    @Inject GroupDescriptionItemManager mGDIManager;

    @Inject StoryStore mStoryStore;

    @Inject BundleHelper mBundleHelper;
    
    @Inject StoryVistorUtil storyVistorUtil;
    
    @Inject DescriptionItemHelper mDescriptionItemHelper;

    @Inject NotificationManager mNotificationManager;
    
    @Inject ThreadFactory mThreadFactory;
    
    @Inject LooperUtils mLooperUtils;
    
    protected static boolean pickerForGetContentStatic;
    
    protected RelativeLayout overlayLayout;
    
    protected ImageView heroImageView, smartAlbumsView;
    
    protected ProgressBar progressBar;

    protected MyFragmentAdapter pagerAdapter;
    
    /**
     * Written by onCreate and getStoryItem, and read by MyFragmentAdapter.getItem as the
     * "smartAlbumIdentifer" argument.
     */
    protected static String groupDescriptionItemKey;

    private String title;

    /**
     * When true, back and up navigation also launch the gallery pager through
     * openGridListViewPager.
     */
    private boolean fromHomeScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When getExited() reports true after the superclass setup, none of the layout, extras or
        // fragments below are set up.
        if (!getExited()) {
            setContentView(R.layout.k);

            Intent intent = getIntent();
            String action = getIntent().getAction();
            // The intent must carry extras, since getExtras() is dereferenced here without a null
            // check.
            groupDescriptionItemKey = getIntent().getExtras().getString("group_description_item_key");
            
            // Search intents carry the original extras nested in the "app_data" bundle. That is
            // the bundle onSearchRequested passes to startSearch, so the name and adapter type are
            // read from there.
            if (Intent.ACTION_SEARCH.equals(action)) {
                title = intent.getBundleExtra("app_data").getString("name");
                adapterType = intent.getBundleExtra("app_data").getString("adapter_type");
            } else {
                title = intent.getExtras().getString("name");
                adapterType = intent.getExtras().getString("adapter_type");
            }
            
            String storyId = intent.getExtras().getString("STORY_ID");
            
            fromHomeScreen = intent.getBooleanExtra("is_from_home_screen", false);
            
            isPicker = getIntent().getBooleanExtra("is_picker", false);
            
            isPickerForSharing = getIntent().getBooleanExtra("is_picker_for_sharing", false);
            
            isPickerForGetContent = getIntent().getBooleanExtra("is_picker_for_get_content", false);
            
            isActionModeActivated = getIntent().getBooleanExtra("is_action_mode_activated", false);
            
            // Defaults to 0 when absent, so only intents that carry this exact id take the
            // notification branch below.
            final int notificationId = getIntent().getIntExtra("notifid", 0);
            
            pickerForGetContentStatic = intent.getBooleanExtra("is_picker_for_get_content", false);
            
            // Overlay, hero and progress views are looked up only for story and album galleries.
            // Other types leave them null, which turns hideOverlay and updateOverlayVisibility
            // into no-ops.
            if ("TYPE_GALLERY_WITH_SPECIFIC_STORY".equals(adapterType) || "GALLERY_WITH_SPECIFIC_ALBUM".equals(adapterType)) {
                overlayLayout = (RelativeLayout) findViewById(R.id.gf);
                heroImageView = (ImageView) findViewById(R.id.ea);
                progressBar = (ProgressBar) findViewById(R.id.gB);
                // The overlay starts visible only in portrait. Landscape leaves it in its layout
                // state until updateOverlayVisibility or onConfigurationChanged changes it.
                if (overlayLayout != null && Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) {
                    overlayLayout.setVisibility(View.VISIBLE);
                }
            }
            
            if (hasActionBar()) {
                getSupportActionBar().setElevation(10);
            }
            // Story galleries always show the smart-album button. Album galleries show it only
            // when mApiConfigManager.isFeatureFlagOn("smartAlbums") returns true.
            if ("TYPE_GALLERY_WITH_SPECIFIC_STORY".equals(adapterType) || (("GALLERY_WITH_SPECIFIC_ALBUM".equals(adapterType)) && mApiConfigManager.isFeatureFlagOn("smartAlbums"))) {
                smartAlbumsView = (ImageView) findViewById(R.id.ge);
                smartAlbumsView.setVisibility(View.VISIBLE);
                smartAlbumsView.setOnClickListener(this);
            }
            // Opening from notification 42733 records an analytics event and removes that
            // notification from the shade.
            if (notificationId == 42733) {
                Map<String, String> analyticsInfo = new HashMap<>();
                analyticsInfo.put("Button Pressed", "Opened");
                analytics.trackEventWithParams("Story Notification Interactions", analyticsInfo);
                mNotificationManager.cancel(42733);
            }
            // Only these three adapter types record a gallery-open event; any other value falls
            // through without tracking.
            switch (adapterType) {
                case "GALLERY_WITH_SPECIFIC_TIMELINE":
                    trackGalleryOpen("Timeline");
                    break;
                case "GALLERY_WITH_SPECIFIC_ALBUM":
                    trackGalleryOpen("Album");
                    break;
                case "TYPE_GALLERY_WITH_SPECIFIC_STORY":
                    trackGalleryOpen("Story");
                    break;
            }
            // When a story id is given but the store holds no media of it, this
            // redirects to the gallery pager and finishes. finish() does not stop onCreate, so the
            // setup below still runs.
            if (storyId != null && mStoryStore.getMediaItems(storyId).isEmpty()) {
                openGridListViewPager();
            }
            // In a story gallery the display title replaces the one taken from the extras, and the
            // page becomes a two-tab pager instead of a single fragment.
            if ("TYPE_GALLERY_WITH_SPECIFIC_STORY".equals(adapterType)) {
                StoryDescriptionItem item = getStoryItem();
                title = storyVistorUtil.getDisplayTitle(item);
                new GetHeroItemTask(item, heroImageView, progressBar, mLog, mLooperUtils).execute();
                viewPager = (AutoScrollViewPager) findViewById(R.id.fN);
                Bundle extras = getIntent().getExtras();
                int totalStoryItems = 0, totalVideos = 0;
                // This second lookup usually comes from storyManager, because the first call
                // cached any item it had to fetch from mStoryStore.
                StoryDescriptionItem currentItem = getStoryItem();
                if (currentItem != null) {
                    totalStoryItems = currentItem.getTotalStoryItemsCount();
                    totalVideos = currentItem.getTotalSavedVideosCount();
                }
                // The tab label depends on the saved-video count. With 0 it is the plain
                // R.string.mq text, with 1 it is "1 " plus R.string.mr, and with 3 it is "3 " plus
                // R.string.mq.
                String videosTitle = getResources().getString(R.string.mq);
                if (1 == totalVideos) {
                    videosTitle = "1 " + getResources().getString(R.string.mr);
                } else if (1 < totalVideos) {
                    videosTitle = totalVideos + " " + getResources().getString(R.string.mq);
                }
                // Tab order decides pager position: position 0 is the scenes tab (item type 18)
                // and position 1 the saved-stories tab (item type 19). The item type ends up in
                // each fragment's "fragment_item_type" argument.
                fragmentParams = new FragmentParams[] {
                        newFragmentParams(totalStoryItems + " " + getResources().getString(R.string.ms), "TYPE_STORY_WITH_SPECIFIC_SCENES",
                                (byte) 18, (byte) 2, R.menu.R),
                        newFragmentParams(videosTitle, "TYPE_STORY_WITH_SPECIFIC_SAVED_STORIES",
                                (byte) 19, (byte) 2, R.menu.P) };
                pagerAdapter = new MyFragmentAdapter(getSupportFragmentManager(), this, extras, mBundleHelper, fragmentParams, mApiConfigManager);
                viewPager.setAdapter(pagerAdapter);
                // With two tabs the limit is 1, so the off-screen tab is kept alive rather than
                // rebuilt on every swipe.
                viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
                tabsIndicator = (TabsPageViewIndicator) findViewById(R.id.ee);
                tabsIndicator.setStyled(true);
                // getTabTitles reads the static fragmentParams, so it must run after that array is
                // assigned above.
                tabsIndicator.setupPager(viewPager, getTabTitles());
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                // The single fragment is created only when the container view exists in the
                // layout. mUIInitialised is set only here, and setUpViews relies on it to choose a
                // full refresh.
                View dataFragmentLayout = findViewById(R.id.dI);
                if (dataFragmentLayout != null) {
                    Bundle intentExtras = intent.getExtras();
                    dataFragment = createDataFragment(intentExtras);

                    getSupportFragmentManager().beginTransaction().replace(R.id.dI, dataFragment).commit();
                    mUIInitialised = true;
                }
            }
            setActionBarTitle(title);
        }
    }

    /**
     * Records a "Media Gallery Open" event whose "Page" parameter names the gallery kind.
     */
    private void trackGalleryOpen(String page) {
        ArrayMap<String, String> values = new ArrayMap<>();
        values.put("Page", page);
        analytics.trackEventWithParams("Media Gallery Open", values);
    }

    /**
     * Launches the gallery pager with adapter type "GALLERY" and stories enabled. CLEAR_TOP and
     * NEW_TASK let it reuse an existing instance in the task, and this activity then finishes.
     */
    private void openGridListViewPager() {
        Bundle bundle = new Bundle();
        Intent gridListViewPagerActivity = new Intent(this, GridListViewPager.class);
        bundle.putString("adapter_type", "GALLERY");
        gridListViewPagerActivity.putExtra("stories_enable", true);
        gridListViewPagerActivity.putExtras(bundle);
        gridListViewPagerActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        gridListViewPagerActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(gridListViewPagerActivity);
        finish();
    }

    @Override
    public void onBackPressed() {
        // From a home-screen entry, back first launches the gallery pager and then still runs the
        // normal back handling.
        if (fromHomeScreen) {
            openGridListViewPager();
        }
        super.onBackPressed();
    }

    /**
     * Looks the story up in storyManager first and falls back to mStoryStore, caching a store hit
     * under its story id. It returns null when the intent has no extras or neither source knows
     * the key, and it also refreshes the static groupDescriptionItemKey as a side effect.
     */
    private StoryDescriptionItem getStoryItem() {
        StoryDescriptionItem item = null;
        if (getIntent() != null && getIntent().getExtras() != null) {
            groupDescriptionItemKey = getIntent().getExtras().getString("group_description_item_key");
            item = storyManager.getItem(groupDescriptionItemKey);
            if (item == null) {
                item = mStoryStore.getStoryDescriptionById(groupDescriptionItemKey);
                if(item!=null) {
                    storyManager.putItem(item.getStoryID(), item);
                }
            }
        }
        return item;
    }

    /**
     * Forwards the dialog's checkbox id to the visible tab. Nothing happens in the single-fragment
     * layout, where currentFragment is null.
     */
    @Override
    public void onShareLocationDialogDismissed(int resCheckBoxId) {
        if (currentFragment != null) {
            currentFragment.onActionClick(resCheckBoxId);
        }
    }

    /**
     * Requires fragmentParams to be set; the returned titles follow tab order.
     */
    private static String[] getTabTitles() {
        String[] titles = new String[fragmentParams.length];
        for (int index = 0; index < fragmentParams.length; index++) {
            titles[index] = fragmentParams[index].title;
        }
        return titles;
    }

    /**
     * Takes the views at construction so the task uses the hero views captured when onCreate
     * started it.
     */
    private class GetHeroItemTask extends AsyncTask {

        StoryDescriptionItem storyItem;

        ImageView heroImageView;

        ProgressBar progressBar;

        public GetHeroItemTask(StoryDescriptionItem storyItem, ImageView heroImage, ProgressBar progressBar, Log log, LooperUtils looperUtils) {
            super(log, looperUtils);
            this.storyItem = storyItem;
            this.heroImageView = heroImage;
            this.progressBar = progressBar;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The lookup and image load are posted back to the UI thread, so findHeroItem and
            // loadHeroImage run on the main thread, not the background thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (storyItem != null) {
                        DescriptionItem item = heroImageDownloaderUtil.findHeroItem(storyItem);
                        if (item != null) {
                            heroImageLoader.loadHeroImage(item, heroImageView, progressBar);
                        }
                    }
                }
            });
            // Produces no result; the image is loaded by the posted runnable.
            return null;
        }
    }

    /**
     * Builds arguments for a new DataViewFragment from the given extras. Search intents override
     * DATE_RANGE and field from "app_data". Optional strings are copied only when non-empty, and
     * the menu resource only when non-zero. Album galleries always get view mode 2, and other
     * types copy the mode from the bundle.
     */
    private AbstractDataFragment<DescriptionItem> createDataFragment(Bundle bundle) {
        Bundle args = BundleHelper.createEmptyBundle();

        args.putString("adapter_type", adapterType);

        args.putString("item_type", bundle.getString("item_type"));

        args.putByte("fragment_item_type",
                bundle.getByte("fragment_item_type", (byte) 0));

        if ("GALLERY_WITH_SPECIFIC_ALBUM".equals(adapterType)) {
            args.putByte("adapter_view_mode", (byte) 2);
        } else {
            args.putByte("adapter_view_mode",
                    bundle.getByte("adapter_view_mode"));
        }

        args.putString("collection_name", bundle.getString("collection_name"));
        args.putString("group_description_item_key", bundle.getString("group_description_item_key"));
        args.putBoolean("show_header_view", false);

        args.putString("query", bundle.getString("query"));
        
        String dateRange = bundle.getString("DATE_RANGE");
        String field = bundle.getString("field");
        if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            dateRange = getIntent().getBundleExtra("app_data").getString("DATE_RANGE");
            field = getIntent().getBundleExtra("app_data").getString("field");
        }
        
        if (!mTextUtils.isEmpty(dateRange)) {
            args.putString("DATE_RANGE", dateRange);
        }
        if (!mTextUtils.isEmpty(field)) {
            args.putString("field", field);
        }

        String direction = bundle.getString("direction");
        if (!mTextUtils.isEmpty(direction)) {
            args.putString("direction", direction);
        }

        String myfilesPath = bundle.getString("myfiles_path");
        if (!mTextUtils.isEmpty(myfilesPath)) {
            args.putString("myfiles_path", myfilesPath);
        }

        String repository = bundle.getString("repository");
        if (!mTextUtils.isEmpty(repository)) {
            args.putString("repository", repository);
        }
        int menuResId = bundle.getInt("options_menu_res_id", 0);
        if (menuResId != 0) {
            args.putInt("options_menu_res_id", menuResId);
        }
        // The picker flags come from the bundle, not from this activity's fields, so
        // replaceFragment's bundle decides them for a swapped fragment.
        args.putBoolean("is_picker", bundle.getBoolean("is_picker", false));

        args.putBoolean("is_picker_for_sharing", bundle.getBoolean("is_picker_for_sharing", false));

        args.putBoolean("is_picker_for_get_content", bundle.getBoolean("is_picker_for_get_content", false));

        // Lists the data-change timestamp keys the fragment is given to watch.
        args.putStringArray("data_change_type_key",
                new String[]{ "data_change_type_delete_timestamp",
                        "data_change_type_favorite_timestamp",
                        "data_change_type_upload_timestamp" });
        // Always a DataViewFragment, which is what lets openSmartAlbum cast dataFragment to
        // DataViewFragment.
        AbstractDataFragment<DescriptionItem> fragment = new DataViewFragment();
        fragment.setPagingActivity(this);
        fragment.setArguments(args);
        fragment.setMenuVisibility(true);
        return fragment;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Starts the analytics session that onPause stops.
        analyticsSessionStart();
        supportInvalidateOptionsMenu();
        // Skips the reload while authentication is still pending; setUpViews or refreshViews
        // triggers it later.
        if (dataFragment != null && !mWaitForAuth) {
            dataFragment.refreshFragment(AbstractDataFragment.FragmentRefreshRequest.RELOAD_IF_REQUIRED);
        }
        // Re-enables the smart-album button that onClick disabled before opening the album or
        // player.
        setSmartAlbumClickable(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        analyticsSessionStop();
    }

    /**
     * Starts a search only in the single-fragment layout and only when the search menu item is
     * shown; otherwise it returns false. A repeat search copies the previous "app_data" and sets
     * first_search to false. A first search copies the intent extras, or starts from an empty
     * bundle when there are none, and sets it to true.
     */
    @Override
    public boolean onSearchRequested() {
        boolean isSearchRequestHandled = false;

        if (dataFragment != null) {
            if (isShowSearchMenuItem()) {
                mBaseActivityUtils.setSearchActive(true);
                Bundle appSearchData = null;

                Intent intent = getIntent();
                if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                    appSearchData = BundleFactory.copyBundle(intent.getBundleExtra("app_data"));
                    appSearchData.putBoolean("first_search", false);
                } else if (getIntent().getExtras() != null) {
                    appSearchData = BundleFactory.copyBundle(getIntent().getExtras());
                    appSearchData.putBoolean("first_search", true);
                } else {
                    appSearchData = BundleFactory.createBundle();
                    appSearchData.putBoolean("first_search", true);
                }
                // Tells the search which item type to query and which activity class the query
                // should return to.
                appSearchData.putString("search_query_type", dataFragment.getItemType());
                appSearchData.putString("return_search_query_to_activity",
                        this.getClass().getName());
                
                String dateRange = getIntent().getStringExtra("DATE_RANGE");
                String field = getIntent().getStringExtra("field");
                
                // These are put only when present, so copied values are kept otherwise.
                if (dateRange != null) {
                    appSearchData.putString("DATE_RANGE", dateRange);
                }
                if (field != null) {
                    appSearchData.putString("field", field);
                }
                
                mSearchManager.setOnCancelListener(new SearchManager.OnCancelListener() {
                    
                    @Override
                    public void onCancel() {
                        // Undoes the mBaseActivityUtils.setSearchActive(true) call made before the search
                        // started.
                        mBaseActivityUtils.setSearchActive(false);
                    }
                });
                // Passes no initial query, no text preselection, the built app data and false for
                // global search.
                startSearch(null, false, appSearchData, false);
                isSearchRequestHandled = true;
            }
        } else {
            isSearchRequestHandled = false;
        }
        
        return isSearchRequestHandled;
    }
    
    /**
     * Request code 2 with result 10 or 11 is forwarded to the data fragment and passed on through
     * setResult. Codes 4, 5, 12 and 13 go to the data fragment, or to the current tab when there
     * is none. RESULT_OK for codes 6, 7 or 9 builds a result intent with the playlist name and
     * repository paths, then hands it to the data fragment under request code 8.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (2 == requestCode) {
            switch (resultCode) {
            case 10:
            case 11:
                if (dataFragment != null) {
                    dataFragment.onActivityResult(
                            2, resultCode, data);
                }
                setResult(resultCode);
                break;
            default:
                break;
            }
        } else if (4 == requestCode || 5 == requestCode || 12 == requestCode
                || 13 == requestCode) {
            if (dataFragment != null) {
                dataFragment.onActivityResult(requestCode, resultCode, data);
            } else if (currentFragment != null) {
                currentFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (Activity.RESULT_OK == resultCode
                && (7 == requestCode || 6 == requestCode || 9 == requestCode)) {
            Intent intent = IntentFactory.createIntent();
            intent.putExtra("playlist_name", getIntent().getExtras().getString("name"));
            // This branch dereferences data, so it expects a non-null result intent when the
            // result is RESULT_OK.
            intent.putExtra("repos_path", data.getStringArrayExtra("repos_path"));
            setResult(Activity.RESULT_OK, intent);
            if (dataFragment != null) {
                dataFragment.onActivityResult(8, resultCode, intent);
            }
        }
    }

    /**
     * The PagingActivity members below report paging as always enabled and supply no query, query
     * DTO or paging tag; the setters and reset do nothing.
     */
    public final void setPagingEnabled(boolean enable) {
    }

    public final boolean isPagingEnabled() {
        return true;
    }

    @Override
    public final QueryDto getQueryDto(String query) {
        return null;
    }

    @Override
    public final Activity getActivity() {
        return this;
    }
    
    public final void onPagingHidden() {

    }

    public final String getSearchQuery() {
        return null;
    }

    public final String getPagingTag() {
        return null;
    }

    public final void resetPaging() {

    }
    
    /**
     * mWaitForAuth is cleared only when a fragment actually received the refresh.
     */
    private void requestRefresh(AbstractDataFragment.FragmentRefreshRequest refreshRequest) {
        if (dataFragment != null) {
            dataFragment.refreshFragment(refreshRequest);
            mWaitForAuth = false;
        }
    }
    
    /**
     * Once the UI is set up and every auth stage passed, existing data is refreshed. Otherwise a
     * successful initialisation triggers at most one reload per activity, guarded by
     * mOfflineModeRefreshed.
     */
    @Override
    protected void setUpViews(AuthResponseStage authResponseStage, boolean initializationSuccess) {
        if (mUIInitialised && AuthResponseStage.ALL_PASS == authResponseStage) {
            requestRefresh(AbstractDataFragment.FragmentRefreshRequest.REFRESH_EXISTING);
        } else {
            if (initializationSuccess && !mOfflineModeRefreshed) {
                mOfflineModeRefreshed = true;
                requestRefresh(AbstractDataFragment.FragmentRefreshRequest.RELOAD_IF_REQUIRED);
            }
        }
    }
    
    /**
     * Get-content pickers return an empty tag, which replaceFragment treats as "do not store
     * state". Files and documents galleries use the action names from mIntentActivityManager.
     */
    @Override
    public String getActionTag() {
        String action;
        if (getIntent().getBooleanExtra("is_picker_for_get_content", false)) {
            action = "";
        } else if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            action = super.getActionTag();
        } else  if("REPOSITORY".equals(adapterType)||"ALL".equals(adapterType)){
            action = mIntentActivityManager.getFilesActionName();
        } else if ("DOCUMENT".equals(adapterType)) {
            action = mIntentActivityManager.getDocumentsActionName();
        } else {
            action = super.getActionTag();
        }
        return action;
    }

    @Override
    public void replaceFragment(Bundle bundle) {
        // The intent extras are replaced as well, so later reads such as getActionTag,
        // onSearchRequested and openSmartAlbum see the new bundle.
        adapterType = bundle.getString("adapter_type");

        getIntent().replaceExtras(bundle);
        dataFragment = createDataFragment(bundle);

        // An empty name becomes "", and a trailing slash is stripped before localising. For
        // example "Photos/" becomes "Photos".
        String title = bundle.getString("name");

        if (mTextUtils.isEmpty(title)) {
            title = "";
        }

        if (title != null && title.endsWith("/")) {
            title = title.substring(0, title.length() - 1);
        }
        
        setActionBarTitle(((SyncDrive) getApplication()).getLocalizedName(title));
        
        if (hasActionBar()) {
            getSupportActionBar().setElevation(10);
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The custom animations must be set before replace, because they apply only to operations
        // added after them in the transaction.
        ft.setCustomAnimations(R.anim.a, R.anim.b);
        ft.replace(R.id.dI, dataFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
        
        // Saves the new extras under the current action tag, but only when a state handler exists
        // and the tag is non-empty.
        if (mActivityStateHandler != null && (getActionTag() != null) && (!getActionTag().isEmpty())) {
            mActivityStateHandler.storeState(getActionTag(), getIntent().getExtras());
        }
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event != null) {
            // Back key releases are consumed only when the data fragment handles the back press. The story
            // pager has no dataFragment and never consumes them here.
            if ((event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                    && (dataFragment != null) && (dataFragment.handleBackPress())) {
                return true;
            }
        }

        // Every other key event, and any back release the fragment declines, goes through normal
        // dispatch.
        return super.dispatchKeyEvent(event);
    }
    
    @Override
    protected void refreshViews() {
        requestRefresh(AbstractDataFragment.FragmentRefreshRequest.RELOAD_IF_REQUIRED);
    }
    
    /**
     * A get-content picker opens in any application state and asks for the state to be reset to
     * running. Other launches defer to the superclass check.
     */
    @Override
    protected boolean isApplicationStateValidForActivity(ApplicationState applicationState) {
        if (getIntent().getBooleanExtra("is_picker_for_get_content", false)) {
            mResetAppStateToRunning = true;
            return true;
        } else {
            return super.isApplicationStateValidForActivity(applicationState);
        }
    }

    /**
     * Disables the button before opening the album so repeated taps are ignored until onResume
     * enables it again. An IOException is only printed.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ge) {
            setSmartAlbumClickable(false);
            try {
                openSmartAlbum(true);
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
    }

    private void setSmartAlbumClickable(boolean flag) {
        if (smartAlbumsView != null) {
            smartAlbumsView.setClickable(flag);
        }
    }

	/**
	 * Album galleries wrap the album item from mGDIManager in a one-item list and download it
	 * behind a progress dialog shown by the dialog factory. Story galleries use the renamed title
	 * if there is one, else the story title, and ask the visible tab to build and launch the story
	 * player. Any other adapter type does nothing.
	 */
	public final void openSmartAlbum(boolean trackAnalytics) throws IOException {
        if ("GALLERY_WITH_SPECIFIC_ALBUM".equals(adapterType)) {
            String groupDescriptionItemKey = getIntent().getExtras().getString("group_description_item_key");
            GalleryAlbumsDescriptionItem item = (GalleryAlbumsDescriptionItem) mGDIManager.getItem(groupDescriptionItemKey);
            DataViewFragment dataViewFragment = ((DataViewFragment) dataFragment);
            List<DescriptionItem> descriptionItemList = new ArrayList<DescriptionItem>();
            descriptionItemList.add(item);
            Dialog d = mDialogFactory.createProgressDialog(this, false, null, null);
            mDialogFactory.showDialog(this, d);
            dataViewFragment.downloadWithDialog(descriptionItemList, d, this);
        } else if ("TYPE_GALLERY_WITH_SPECIFIC_STORY".equals(adapterType)) {
            StoryDescriptionItem currentItem = getStoryItem();
            if (currentItem != null) {
                String title = currentItem.getRenamedTitle();
                if (title == null) {
                    title = currentItem.getStoryTitle();
                }
                Story story = currentFragment.buildStory(currentItem.getStoryID(), currentItem.getStoryType(),
                        title);
                // Needs currentFragment, which the pager sets through setPrimaryItem, so it must
                // be called after a tab has become primary.
                currentFragment.launchStoryPlayer(story, true, trackAnalytics);
            }
        }
    }
    
    // The view mode argument is ignored: every tab uses view mode 2.
    private static FragmentParams newFragmentParams(String title, String adapterType, byte itemType, byte viewMode, int menuResId) {
        return new FragmentParams(title, adapterType, itemType, (byte) 2, menuResId);
    }
    
    /**
     * Disables swiping and hides the tab strip; hideViewPager below undoes both. Both need the
     * story pager layout, where viewPager and tabsIndicator are set.
     */
    public final void showViewPager() {
        viewPager.setSwipeDisabled(true);
        tabsIndicator.setVisibility(View.GONE);
    }
    
    public final void hideOverlay() {
        if (overlayLayout != null) {
            overlayLayout.setVisibility(View.GONE);
        }
    }
    
    public final void hideViewPager() {
        viewPager.setSwipeDisabled(false);
        tabsIndicator.setVisibility(View.VISIBLE);
    }
    
    /**
     * For example, in portrait with no data fragment and a story tab already showing its own
     * overlay, none of the overrides apply and the caller's value decides.
     */
    public final void updateOverlayVisibility(boolean show) {
        if (overlayLayout != null) {
            // Landscape always hides the overlay. A data fragment neither in action mode nor showing
            // its own overlay, or a story page not showing its own, forces it visible. Otherwise the caller's
            // value decides.
            if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
                show = false;
            } else if (dataFragment != null && !dataFragment.isActionModeActive()
                    && !dataFragment.isOverlayShown()) {
                show = true;
            } else if (currentFragment != null && "TYPE_GALLERY_WITH_SPECIFIC_STORY".equals(adapterType)
                    && !currentFragment.isOverlayShown()) {
                show = true;
            }
            if (show) {
                overlayLayout.setVisibility(View.VISIBLE);
            } else {
                overlayLayout.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * The two story actions run against the visible tab and count as handled even when no story is
     * found. Up navigation from a home-screen entry opens the gallery pager and returns false
     * without calling the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean result;
        if (itemId == R.id.bL) {
            StoryDescriptionItem currentItem = getStoryItem();
            if (currentItem != null) {
                currentFragment.createAlbumFromStory(currentItem);
            }
            result = true;
        } else if (itemId == R.id.bK) {
            StoryDescriptionItem currentItem = getStoryItem();
            if (currentItem != null) {
                currentFragment.renameStory(currentItem, this);
            }
            result = true;
        } else if (fromHomeScreen && itemId == android.R.id.home) {
            openGridListViewPager();
            result = false;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Portrait re-evaluates the overlay through updateOverlayVisibility, whose overrides may
        // still show it. Landscape and get-content pickers always hide it.
        if (Configuration.ORIENTATION_PORTRAIT == newConfig.orientation && !getIntent().getBooleanExtra("is_picker_for_get_content", false)) {
            updateOverlayVisibility(false);
        } else {
            hideOverlay();
        }
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Holds one tab's settings. The private fields are still read directly by GridActivity and
     * MyFragmentAdapter because they are nested in the same top-level class.
     */
    public static class FragmentParams {
        private String title;
        
        private String adapterType;
        
        private byte itemType, viewMode;
        private int menuResId;
        
        public FragmentParams(String title, String adapterType, byte itemType, byte viewMode, int menuResId) {
            this.title = title;
            this.adapterType = adapterType;
            this.itemType = itemType;
            this.viewMode = viewMode;
            this.menuResId = menuResId;
        }
    }
    
    /**
     * Only flags that are true are written, so any existing values in the bundle stay as they are
     * for flags that are false.
     */
    public final void addPickerFlags(Bundle bundle) {
        if (isPicker) {
            bundle.putBoolean("is_picker", true);
        }
        if (isPickerForSharing) {
            bundle.putBoolean("is_picker_for_sharing", true);
        }
        if (isPickerForGetContent) {
            bundle.putBoolean("is_picker_for_get_content", true);
        }
        if (isActionModeActivated) {
            bundle.putBoolean("is_action_mode_activated", true);
        }
    }

    public final ImageView getHeroImageView() {
        return heroImageView;
    }
    
    public final ProgressBar getProgressBar() {
        return progressBar;
    }
    
    /**
     * Builds the story tabs from fragmentParams and the launch extras, and reports the primary
     * page back through the static currentFragment.
     */
    public static class MyFragmentAdapter extends FragmentPagerAdapter {

        private GridActivity activity;

        private Bundle extras;

        private ApiConfigManager apiConfigManager;

        FragmentParams[] params;

        BundleHelper bundleHelper;

        public MyFragmentAdapter(FragmentManager fm, GridActivity activity, Bundle extras, BundleHelper bundleHelper, FragmentParams[] params, ApiConfigManager apiConfigManager) {
            super(fm);
            this.activity = activity;
            this.extras = extras;
            this.bundleHelper = bundleHelper;
            this.params = params;
            this.apiConfigManager = apiConfigManager;
        }

        @Override
        public int getCount() {
            return params.length;
        }

        /**
         * The saved-stories tab gets a DataViewFragment with no picker flags. Every other tab gets
         * a CursorDataViewFragment with the picker flags, plus IS_SINGLE_STORY_NOTIFICATION when
         * launched from notification 42733 and cC() returns true.
         */
        @Override
        public Fragment getItem(int position) {
            Bundle args = BundleHelper.createEmptyBundle();

            args.putString("adapter_type", params[position].adapterType);

            args.putString("item_type", extras.getString("item_type"));

            args.putByte("fragment_item_type", params[position].itemType);

            args.putByte("adapter_view_mode", params[position].viewMode);

            args.putString("collection_name", extras.getString("collection_name"));

            args.putString("group_description_item_key", extras.getString("group_description_item_key"));

            args.putBoolean("show_header_view", false);
            
            args.putInt("options_menu_res_id", params[position].menuResId);
            
            args.putBoolean("auto_init_data_on_create", true);

            // Reads the static key last written by onCreate or getStoryItem, not the extras held
            // by this adapter.
            args.putString("smartAlbumIdentifer", groupDescriptionItemKey);
            AbstractDataFragment fragment;
            if (params[position].adapterType.equals("TYPE_STORY_WITH_SPECIFIC_SAVED_STORIES")) {
                fragment = new DataViewFragment();
            } else {
                fragment = new CursorDataViewFragment<>();
                if (extras.getInt("notifid", 0) == 42733
                        && apiConfigManager.cC()) {
                    args.putBoolean("IS_SINGLE_STORY_NOTIFICATION", true);
                }
                activity.addPickerFlags(args);
            }
            fragment.setPagingActivity(activity);
            fragment.setArguments(args);
            fragment.setMenuVisibility(true);
            return fragment;
        }

        /**
         * Runs whenever a page becomes primary, so currentFragment follows the visible tab, and
         * that tab is re-bound to the activity each time.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            currentFragment = (AbstractDataFragment<AbstractDescriptionItem>) object;
            currentFragment.setPagingActivity(activity);
            super.setPrimaryItem(container, position, object);
        }
    }
}
