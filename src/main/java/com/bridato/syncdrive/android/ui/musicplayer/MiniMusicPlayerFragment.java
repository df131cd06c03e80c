/*
 * Shows a compact player whose visibility is driven by an int preference stored under the key
 * "MiniMusicPlayerFragment". Only the value 2 shows it, and only in portrait, because landscape
 * hides it. Clicking kz writes 1, and an empty play-now list on resume writes 0. The fragment
 * listens for changes to that preference from onAttach to onDestroy and re-applies visibility when
 * they happen. Each visibility change also calls scheduleForegroundUpdate on the music service,
 * passing true where the player is hidden and false where it is shown. lastOrientation lets
 * onResume animate only after a rotation, and cast load states toggle the album art view.
 */
package com.bridato.syncdrive.android.ui.musicplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.musicplayer.MusicPlayerListener;
import com.bridato.syncdrive.android.model.util.PlayNowHandler;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.PlayNowActivity;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * A compact music player fragment.
 */
public class MiniMusicPlayerFragment extends MusicPlayerFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    
    /**
     * Orientation of the fragment at the time its visibility was last updated.
     */
    protected int lastOrientation = Configuration.ORIENTATION_UNDEFINED;
    
    /**
     * Loaded on the first setViewVisibility and reused; its listener sets the whole root view GONE
     * when the animation ends.
     */
    private Animation hideAnimation;
    
    /**
     * Loaded on the first setViewVisibility and reused for every animated show.
     */
    private Animation showAnimation;

    /**
     * A PlayNowHandler is fetched from this provider on each onResume instead of being kept in a
     * field.
     */
    @Inject
    Provider<PlayNowHandler> mPlayNowHandlerProvider;

    @Inject
    PreferencesEndPoint mPreferences;

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records the current orientation so the first onResume compares against it and does not
        // animate.
        lastOrientation = updateAlbumArtPlaceholder();
    }
   
    /**
     * 
     * {@inheritDoc}}
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Paired with the unregister in onDestroy, so preference changes reach this fragment only
        // between those two calls.
        mPreferences.getPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * 
     * {@inheritDoc}}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mPreferences.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final int getLayoutId() {
        return R.layout.aF;
    }
        
    /**
     * {@inheritDoc}}
     */
    @Override
    protected final int getAlbumArtSize() {
        return getResources().getDimensionPixelSize(R.dimen.u);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final boolean showControls() {
        return false;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected final void updateMiniPlayerPreference() {
    }
    
    /**
     * Returns true only in landscape. If getResources throws IllegalStateException, it returns
     * false, so callers then take the portrait branch.
     */
    private boolean updateSeekBarEnabled() {
        boolean seekBarEnabled = false;
        
        try {
            seekBarEnabled = Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation;
        }
        catch (IllegalStateException e) {
            // Resources are unavailable; fall back to not landscape
            mLog.verboseWithThrowable("MiniMusicPlayerFragment", "isInLandscapeOrientation()", e);
        }
        
        return seekBarEnabled;
    }
    
    /**
     * Returns the current orientation constant, or ORIENTATION_UNDEFINED when resources are
     * unavailable. An undefined value never equals a real orientation, so onResume then animates.
     */
    private int updateAlbumArtPlaceholder() {
        int orientation = Configuration.ORIENTATION_UNDEFINED;
        
        try {
            orientation = getResources().getConfiguration().orientation;
        }
        catch (IllegalStateException e) {
            mLog.verboseWithThrowable("MiniMusicPlayerFragment", "getOrientation()", e);
        }
        
        return orientation;
    }
    
    /**
     * 
     * {@inheritDoc}
     */
    @Override
    protected final void stopServiceUpdates() {
        // With any preference value other than 2 the service gets true. With 2 in portrait it gets
        // false. With 2 in landscape no call is made.
        if (musicService != null) {
            if (2 != mPreferences.getInt("MiniMusicPlayerFragment", 0)) {
                musicService.scheduleForegroundUpdate(true);
            } else if (!updateSeekBarEnabled()) {
                musicService.scheduleForegroundUpdate(false);
            }
        }
    }
    
    /**
     * 
     * {@inheritDoc}}
     */
    @Override
    public void onResume() {
        boolean refreshNeeded = false;
        
        // Any value other than 2 hides the player at once, with no animation and no orientation
        // check.
        if (2 != mPreferences.getInt("MiniMusicPlayerFragment", 0)) {
            setViewVisibility(View.GONE, false);
        } else {
            PlayNowHandler playNowHandler = mPlayNowHandlerProvider.get();
            if (playNowHandler.isEmpty()) {
                mLog.verboseFormat("MiniMusicPlayerFragment",
                        "onResume: Hiding fragment, as play now list is empty");
                // Resets the preference to 0, so later resumes take the hidden branch above until
                // something writes 2 again.
                mPreferences.setInt("MiniMusicPlayerFragment",
                        0);
                setViewVisibility(View.GONE, false);
            } else {
                // Animate only when the orientation changed since the last visibility update.
                refreshNeeded = (lastOrientation != updateAlbumArtPlaceholder());
                // For example, if visibility was last applied in portrait and the device is now in
                // landscape, refreshNeeded is true and the player hides with an animation.
                updateForOrientation(refreshNeeded);
            }
        }

        if (musicService != null) {
            // Re-applies the album art visibility from the service's current cast state, because
            // state changes may have come while the fragment was paused.
            updateCastProgress(musicService.getCastLoadState());
        }
        // The superclass resume runs last, after visibility and cast progress are settled.
        super.onResume();
    }
     
    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public final void resetServiceState() {
        // The superclass reset runs only in portrait and only when the preference is not 1. For
        // example, landscape or a value of 1 skips it entirely.
        if (!updateSeekBarEnabled()) {
            if (1 != mPreferences.getInt("MiniMusicPlayerFragment",
                    0)) {
                super.resetServiceState();
            }
        }
    }
    
    /**
     * 
     * {@inheritDoc}}
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Always animated, since a configuration change means the orientation may differ from the
        // one last applied.
        updateForOrientation(true);
    }  
    
    /**
     * Landscape hides regardless of the preference. Portrait shows only when the preference is 2,
     * and a show is always animated, so animate affects only the hide path.
     */
    private void updateForOrientation(boolean animate) {
        if (updateSeekBarEnabled()) {
            setViewVisibility(View.GONE, animate);
            
            if (musicService != null) {
                musicService.scheduleForegroundUpdate(true);
            }
        } else {
            if (2 == mPreferences.getInt(
                    "MiniMusicPlayerFragment", 0)) {
                setViewVisibility(View.VISIBLE, true);
                
                if (musicService != null) {
                    musicService.scheduleForegroundUpdate(false);
                }
            }
        }
    }
        
    /**
     * 
     * {@inheritDoc}}
     */
    @Override
    public void onClick(View v) {
        // Only kz writes the value 1, and this branch does not pass the click to the superclass.
        if (v.getId() == R.id.kz) {
            // Minimize the mini player and remember that it was minimized
            setViewVisibility(View.GONE, true);
            mPreferences.setInt("MiniMusicPlayerFragment",
                    1);

            if (musicService != null) {
                musicService.scheduleForegroundUpdate(true);
            }
        } else {
            // Open the full screen music player
            if (v.getId() == R.id.iK) {
                // Any click other than kz reaches super.onClick below, including iK after it
                // starts PlayNowActivity.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.startActivity(
                            new Intent(activity, PlayNowActivity.class));
                }
            }
            
            super.onClick(v);
        }
    }
    
    private void setViewVisibility(final int visibility, boolean animate) {
        // Two targets are updated. The iK child is set on the UI thread through runOnUiThread,
        // while the root view below is changed on the calling thread.
        final View view = getView();
        if (view != null) {
            // Views may only be updated from the main thread
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            if (getView() != null) {
                                View listSpace = getView()
                                        .findViewById(R.id.iK);
                                if (listSpace != null) {
                                    listSpace.setVisibility(visibility);
                                }
                            }
                        }
                    }
                });
            }
            // Both animations need an activity, so they are created only once the view and
            // activity exist.
            if (showAnimation == null) {
                showAnimation = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.i);
            }
            if (hideAnimation == null) {
                hideAnimation = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.d);

                // Hide the view once the hide animation has finished
                hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        View currentView = getView();
                        if (currentView != null) {
                            currentView.setVisibility(View.GONE);
                        }
                    }
                });
            }
            // An animated hide leaves the view as it is until the hide listener sets it GONE, so
            // an animated INVISIBLE request still ends as GONE.
            if (animate) {
                if (visibility == View.VISIBLE) {
                    // The show animation starts only if the view is not already visible, which
                    // avoids replaying it. The view is made visible either way.
                    if (view.getVisibility() != View.VISIBLE) {
                        view.startAnimation(showAnimation);
                    }
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.startAnimation(hideAnimation);
                }
            } else {
                // Without animation the requested value is applied directly, so INVISIBLE stays
                // INVISIBLE.
                view.setVisibility(visibility);
            }
            // Remember the orientation at which the visibility was last applied.
            lastOrientation = updateAlbumArtPlaceholder();
        }
    }
    
    /**
     * 
     * {@inheritDoc}}
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // Other keys are ignored. For this key, 2 re-runs the orientation logic and any other
        // value hides with an animation.
        if ("MiniMusicPlayerFragment".equals(key)) {
            if (2 == mPreferences.getInt(
                    "MiniMusicPlayerFragment", 0)) {
                updateForOrientation(true);
            } else {
                setViewVisibility(View.INVISIBLE, true);
            }
        }
    }

    /**
     * 
     * {@inheritDoc}}
     */
    @Override
    public final void onPlayerStateChanged(MusicPlayerListener.State state) {
        // Album art visibility is updated before the superclass handles the state.
        updateCastProgress(state);
        super.onPlayerStateChanged(state);
    }

    /**
     * CastLoadStart hides albumArtView and CastLoadComplete shows it again. Every other state
     * leaves it unchanged.
     */
    private void updateCastProgress(MusicPlayerListener.State state) {
        if (MusicPlayerListener.State.CastLoadStart == state) {
            setProgressVisibility(View.GONE);
        } else if (MusicPlayerListener.State.CastLoadComplete == state) {
            setProgressVisibility(View.VISIBLE);
        }
    }

    private void setProgressVisibility(final int visibility) {
        if (albumArtView != null) {
            // Posted through the handler, so the change happens later on that handler's thread,
            // not during this call.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    albumArtView.setVisibility(visibility);
                }
            });
        }
    }
}
