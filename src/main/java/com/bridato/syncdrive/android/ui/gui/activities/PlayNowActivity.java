/*
 * Now-playing screen: a pager shows the music player on page 0 and the recently played queue on
 * page 1. On a landscape tablet it shrinks to one page, and the queue goes into a separate
 * container. The shown page is stored under the "pna" preference whenever it changes and on
 * destroy, and is read back at creation. The intent's share uid and public-share flag go to the
 * player fragment; a share uid also locks swiping, and both narrow the options menu. Menu
 * visibility, the back key and swipe locking all follow the fragment the adapter last reported as
 * primary.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.PlayNowDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.cast.CastManager;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.FragmentStatusListener;
import com.bridato.syncdrive.android.ui.gui.fragments.OnSwitchViewListener;
import com.bridato.syncdrive.android.ui.gui.widget.AutoScrollViewPager;
import com.bridato.syncdrive.android.ui.musicplayer.MusicPlayerFragment;
import com.bridato.syncdrive.android.ui.musicplayer.RecentlyPlayedSongsFragment;
import com.bridato.syncdrive.android.ui.util.FragmentMenuHelper;

import javax.inject.Inject;

/**
 * Hosts a MusicPlayerFragment, creates the fragment and sets the
 * proper arguments to that fragment.
 */
public class PlayNowActivity extends AbstractLauncherActivity implements Constants, PagingActivity, FragmentStatusListener, OnSwitchViewListener {
    /**
     * Used to post the delayed switch to the queue page from onOptionsItemSelected.
     */
    protected final Handler handler = new Handler();

    @Inject FragmentMenuHelper mFragmentMenuHelper;
    @Inject PreferencesEndPoint mPreferencesEndPoint;
    @Inject CastManager castManager;

    protected MyFragmentAdapter fragmentAdapter;
    protected AutoScrollViewPager viewPager;
    protected boolean isPublicShare;
    protected String shareUid;

    /**
     * True only on a tablet that is in landscape at creation; the adapter then has a single page
     * and the queue gets its own container.
     */
    private boolean useLandscapeLayout;

    // A listener to prevent the swipe between RecentlyPlayedSongs and MusicPlayerFragment when
    // action mode is active.
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes the touch, so the pager cannot swipe; this happens only
            // while the primary fragment has action mode active. Before the adapter exists, or
            // while no fragment is primary, touches pass through.
            final Fragment fragment = (fragmentAdapter == null) ? null : fragmentAdapter.primaryFragment;
            if (fragment instanceof AbstractDataFragment) {
                return ((AbstractDataFragment)fragment).isActionModeActive();
            }
            if (fragment instanceof RecentlyPlayedSongsFragment) {
                return ((RecentlyPlayedSongsFragment)fragment).isActionModeActive();
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes null instead of savedInstanceState, so the superclass chain receives no saved
        // state.
        super.onCreate(null);
        // All setup is skipped when getExited() is true, which leaves viewPager and
        // fragmentAdapter null.
        if (!getExited()) {
            setContentView(R.layout.aX);

            // Set NowPlaying related layout
            setActionBarTitle(getString(R.string.kz));
            enableNavigationDrawer(R.string.he);

            shareUid = getIntent().getStringExtra("share_uid");
            isPublicShare = getIntent().getBooleanExtra("is_public_share", false);

            // Orientation is read once here, and onConfigurationChanged reattaches this same
            // adapter, so the page count stays as chosen now.
            if (mBaseActivityUtils.isTablet()) {
                useLandscapeLayout = Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation;
            } else {
                useLandscapeLayout = false;
            }

            fragmentAdapter = new MyFragmentAdapter(getSupportFragmentManager(), useLandscapeLayout);

            viewPager = (AutoScrollViewPager)findViewById(R.id.fN);
            viewPager.setAdapter(fragmentAdapter);
            // All three callbacks are empty; the shown page is tracked through the adapter's
            // setPrimaryItem instead.
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            viewPager.setOnTouchListener(touchListener);

            // Without a share uid, the saved page is restored when there are two pages, defaulting
            // to 1 (the queue). With a share uid, swiping is locked and the pager stays on page 0,
            // the player.
            if (TextUtils.isEmpty(shareUid)) {
                if (1 < fragmentAdapter.getCount()) {
                    final int pageIndex = mPreferencesEndPoint.getInt("pna", 1);
                    viewPager.setCurrentItem(pageIndex, true);
                }
            } else {
                viewPager.setSwipeDisabled(true);
            }

            // In the one-page layout, the queue fragment is created here without music controls
            // and placed in the separate gS container.
            if (useLandscapeLayout) {
                final Bundle args = new Bundle();
                args.putBoolean("show_music_controls", false);

                final Fragment fragment = new RecentlyPlayedSongsFragment();
                fragment.setArguments(args);

                getSupportFragmentManager().beginTransaction().replace(R.id.gS, fragment).commit();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        analytics.trackScreen("Music Now Playing");
        supportInvalidateOptionsMenu();
        // The analytics session starts on resume and stops on pause, so it spans only the time the
        // screen is visible.
        analyticsSessionStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        analyticsSessionStop();
    }

    @Override
    protected void onDestroy() {
        // Saved before the superclass teardown, while viewPager still reports the current page.
        savePageIndex();
        super.onDestroy();
    }

    /**
     * Stores the pager's current item, not a given index. Does nothing before injection or before
     * onCreate has made the pager.
     */
    final void savePageIndex() {
        if (null != mPreferencesEndPoint && null != viewPager) {
            mPreferencesEndPoint.setInt("pna", viewPager.getCurrentItem());
        }
    }

    /**
     * We do not want to have a mini player for this activity.
     */
    protected void addMiniMusicPlayer() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean endCall = true;

        // Back on any page other than 0 ends the queue's action mode, rebuilds the menu, returns
        // to the player and consumes the key.
        if (KeyEvent.KEYCODE_BACK == keyCode && null != viewPager && 0 != viewPager.getCurrentItem()) {
            // finish action mode
            final RecentlyPlayedSongsFragment recentlyPlayedSongsFragment = fragmentAdapter.getRecentlyPlayedFragment();
            if (recentlyPlayedSongsFragment != null) {
                recentlyPlayedSongsFragment.finishActionMode();
                supportInvalidateOptionsMenu();
            }
            viewPager.setCurrentItem(0);
        } else if (!(castManager.isConnected() && castManager.supportsFeature(keyCode))) {
            endCall = super.onKeyDown(keyCode, event);
        }
        return endCall;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.af, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Items follow the primary fragment: the queue hides the song actions, and the player
        // shows them according to the current song. Nothing changes while no fragment is primary.
        if (null != fragmentAdapter) {
            final Fragment fragment = fragmentAdapter.getPrimaryFragment();
            if (fragment instanceof RecentlyPlayedSongsFragment) {
                setMenuItemVisible(menu, R.id.gl, false);
                setMenuItemVisible(menu, R.id.bz, false);
                setMenuItemVisible(menu, R.id.bu, false);
                setMenuItemVisible(menu, R.id.bB, false);
                setMenuItemVisible(menu, R.id.bJ, false);
                setMenuItemVisible(menu, R.id.bA, false);
                setMenuItemVisible(menu, R.id.bP, false);
                setMenuItemVisible(menu, R.id.bM, false);
                setMenuItemVisible(menu, R.id.bw, false);
                setMenuItemVisible(menu, R.id.by, false);
            } else if (fragment instanceof MusicPlayerFragment) {
                // During shared playback only bz and bB are shown; by is left as inflated.
                if (!TextUtils.isEmpty(shareUid)) {
                    // keep certain menu options visible when in share internals in Now playing Screen
                    setMenuItemVisible(menu, R.id.bz, true);
                    setMenuItemVisible(menu, R.id.bB, true);
                    //set hidden those options which wont be visible
                    setMenuItemVisible(menu, R.id.gl, false);
                    setMenuItemVisible(menu, R.id.bu, false);
                    setMenuItemVisible(menu, R.id.bJ, false);
                    setMenuItemVisible(menu, R.id.bA, false);
                    setMenuItemVisible(menu, R.id.bP, false);
                    setMenuItemVisible(menu, R.id.bM, false);
                    setMenuItemVisible(menu, R.id.bw, false);
                } else {
                    // by default show all options
                    if (!useLandscapeLayout) {
                        // gl switches to the queue page, so it is forced visible only in the
                        // two-page layout.
                        setMenuItemVisible(menu, R.id.gl, true);
                    }
                    setMenuItemVisible(menu, R.id.bz, true);
                    setMenuItemVisible(menu, R.id.bu, true);
                    setMenuItemVisible(menu, R.id.bB, true);
                    setMenuItemVisible(menu, R.id.bJ, true);
                    // for normal play now screen enable options according to current song
                    PlayNowDescriptionItem playNowItem = ((MusicPlayerFragment)fragment).fetchPlayNowItem();
                    // The queue list is refreshed on every menu rebuild while the player page is
                    // primary.
                    RecentlyPlayedSongsFragment recentlySongsFragment = fragmentAdapter.getRecentlyPlayedFragment();
                    if (recentlySongsFragment != null) {
                        recentlySongsFragment.refreshAdapter();
                    }
                    // A song that carries a share uid loses all its song actions.
                    if (playNowItem != null) {
                        // If song has ShareUid set, hide the song actions below
                        if (!TextUtils.isEmpty(playNowItem.getSongDescriptionItem().getShareUid())) {
                            setMenuItemVisible(menu, R.id.bu, false);
                            setMenuItemVisible(menu, R.id.bJ, false);
                            setMenuItemVisible(menu, R.id.bA, false);
                            setMenuItemVisible(menu, R.id.bP, false);
                            setMenuItemVisible(menu, R.id.bM, false);
                            setMenuItemVisible(menu, R.id.bw, false);
                        } else {
                            // bA and bP follow the favorite flag, so exactly one is visible: bA
                            // for a non-favorite and bP for a favorite.
                            setMenuItemVisible(menu, R.id.bA, !playNowItem.getSongDescriptionItem().isFavorite());
                            setMenuItemVisible(menu, R.id.bP, playNowItem.getSongDescriptionItem().isFavorite());
                            mFragmentMenuHelper.updateItemVisibility(menu, R.id.bM);
                            mFragmentMenuHelper.setItemVisibleWhenEnabled(menu, R.id.bw);
                            // If the song may not be shared, bM and bw are hidden even after the
                            // helper has set them.
                            if (!FragmentMenuHelper.isShareAllowed(playNowItem.getSongDescriptionItem())) {
                                    final MenuItem shareMenuItem = menu.findItem(R.id.bM);
                                    if (null != shareMenuItem) {
                                        shareMenuItem.setVisible(false);
                                    }

                                    final MenuItem removeShareMenuItem = menu.findItem(R.id.bw);
                                    if (null != removeShareMenuItem) {
                                        removeShareMenuItem.setVisible(false);
                                    }
                            }

                        }
                    } else {
                        // No song is playing: hide the song actions
                        setMenuItemVisible(menu, R.id.bA, false);
                        setMenuItemVisible(menu, R.id.bP, false);
                        setMenuItemVisible(menu, R.id.bM, false);
                        setMenuItemVisible(menu, R.id.bw, false);
                        setMenuItemVisible(menu, R.id.bz, false);
                        setMenuItemVisible(menu, R.id.bu, false);
                        setMenuItemVisible(menu, R.id.bB, false);
                        setMenuItemVisible(menu, R.id.bJ, false);
                        setMenuItemVisible(menu, R.id.by, false);
                    }
                }
            }
        }
        // Runs after every branch above, so a public share always ends with the default items
        // hidden.
        if (isPublicShare) {
            FragmentMenuHelper.hideDefaultMenuItems(menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        if (android.R.id.home != item.getItemId() && item.getItemId() == R.id.gl) {
            if (viewPager != null) {
                final Runnable toQueueRunnable = new Runnable() {
                    @Override
                    public void run() {
                        viewPager.setCurrentItem(1);
                    }
                };
                // The switch to page 1 runs 250 ms later on this thread's handler; the item counts
                // as handled even when viewPager is null.
                handler.postDelayed(toQueueRunnable, 250);
                analytics.trackScreen("Music Queue");
            }
            isHandled = true;
        } else {
            isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Reattaching the same adapter makes the pager repopulate for the new configuration; the
        // player fragment is then resumed by hand and the menu rebuilt.
        viewPager.setAdapter(fragmentAdapter);
        final Fragment fragment = ((MyFragmentAdapter) viewPager.getAdapter()).getMusicPlayerFragment();
        if (fragment != null) {
            fragment.onResume();
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    public final void onSwitchView() {
        RecentlyPlayedSongsFragment recentFm = fragmentAdapter.getRecentlyPlayedFragment();
        if (null != recentFm) {
            recentFm.refreshAdapter();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes 4 and 5 go to the player fragment, but only once it has been created.
        switch (requestCode) {
            case 4:
            case 5:
                final MusicPlayerFragment fragment = fragmentAdapter.getMusicPlayerFragment();
                if (null != fragment) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }

    /**
     * Creates and caches the page fragments and records which one is primary; the activity's
     * getters return these cached references.
     */
    public class MyFragmentAdapter extends FragmentPagerAdapter {
        private RecentlyPlayedSongsFragment recentlyPlayedFragment;
        private MusicPlayerFragment musicPlayerFragment;
        private boolean singlePage;

        private Fragment primaryFragment;

        public MyFragmentAdapter(FragmentManager fm, boolean singlePage) {
            super(fm);
            this.singlePage = singlePage;
        }

        public final Fragment getPrimaryFragment() {
            return primaryFragment;
        }

        @Override
        public int getCount() {
            // One page (player only) in single-page mode, otherwise two (player and queue).
            return (singlePage) ? 1 : 2;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions other than 0 and 1 return null.
            AbstractBaseFragment fragment = null;

            if (0 == position) {
                // Created once and reused, so the share arguments are read from the activity only
                // at first creation.
                if (null == musicPlayerFragment) {
                    musicPlayerFragment = new MusicPlayerFragment();
                    Bundle args = new Bundle();
                    args.putString("share_uid", shareUid);
                    args.putBoolean("is_public_share", isPublicShare);
                    musicPlayerFragment.setArguments(args);
                }
                fragment = musicPlayerFragment;
            } else if (1 == position) {
                if (null == recentlyPlayedFragment) {
                    recentlyPlayedFragment = new RecentlyPlayedSongsFragment();
                }
                // The listener is set on every call, including for a reused fragment, so the
                // activity receives the fragment's status callbacks.
                recentlyPlayedFragment.setStatusListener(PlayNowActivity.this);
                fragment = recentlyPlayedFragment;
            }

            return fragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (object instanceof Fragment) {
                primaryFragment = (Fragment)object;
            }
            super.setPrimaryItem(container, position, object);

            // lastPageIndex starts at -1, so the first call always saves. Later calls save only on
            // a change: moving from page 0 to page 1 saves the pager's current item and sets
            // lastPageIndex to 1.
            if (lastPageIndex != position) {
                savePageIndex();
                lastPageIndex = position;
            }
        }

        public final RecentlyPlayedSongsFragment getRecentlyPlayedFragment() {
            return recentlyPlayedFragment;
        }

        public final MusicPlayerFragment getMusicPlayerFragment() {
            return musicPlayerFragment;
        }
    }

    @Override
    protected boolean isApplicationStateValidForActivity(ApplicationState state)
    {
        // Every call flags the app state to be reset to running; only the CRASHED state makes this
        // activity invalid.
        mResetAppStateToRunning = true;
        return (ApplicationState.CRASHED != state);
    }

    public final void closeActivity() {
        finish();
    }

    public final boolean isNavigationEnabled() {
        return true;
    }

    public final String getSearchQuery() {
        return null;
    }

    public final String getTitleName() {
        return null;
    }

    @Override
    public final QueryDto getQueryDto(String query) {
        return null;
    }

    @Override
    public final void setPagingActive(boolean disabled) {
    }

    @Override
    public String getActionTag() {
        // The action tag is the play-now action name from the intent activity manager.
        return mIntentActivityManager.getPlayNowActionName();
    }

    @Override
    protected void refreshViews() {
    }

    @Override
    protected void setUpViews(AuthResponseStage stage, boolean isOfflineModeEnabled) {
        // Views are not rebuilt here. The only effect is to mark offline mode as refreshed, once,
        // when offline mode is on and either the UI is not initialised or auth did not fully pass.
        if(!mUIInitialised || AuthResponseStage.ALL_PASS != stage) {
            if (isOfflineModeEnabled && mOfflineModeRefreshed == false) {
                mOfflineModeRefreshed = true;
            }
        }
    }

    @Override
    public final void onActionModeChanged(boolean enabled) {
        // Swiping stays locked while action mode is on, in the same way the touch listener blocks
        // it.
        if (enabled) {
            viewPager.setSwipeDisabled(true);
        } else {
            viewPager.setSwipeDisabled(false);
        }
    }

    @Override
    public final boolean isCurrentFragment(int position) {
        // True only for the page last passed to setPrimaryItem; before any page is shown,
        // lastPageIndex is -1 and no position matches.
        return lastPageIndex == position;
    }

    private int lastPageIndex = -1;

    @Override
    public final Activity getActivity() {
        return this;
    }

    public final void onViewSwitched() {
    }

    /**
     * Missing ids are ignored, so the same calls work on menus that lack some of the items.
     */
    private static void setMenuItemVisible(final Menu menu, final int menuItemId, final boolean isVisible) {
        final MenuItem menuItem = menu.findItem(menuItemId);
        if (menuItem != null) {
            menuItem.setVisible(isVisible);
        }
    }
}
