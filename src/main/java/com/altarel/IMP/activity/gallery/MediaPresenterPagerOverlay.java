/*
 * Overlay drawn over a full-screen media pager, holding a sliding header root (main, alternate and
 * upsell frames), an optional footer, a social stripe for shared items and a media transfer bar. A
 * ViewProvider fills the header and footer frames, sets whether auto-hide is on, and may supply a
 * MediaTransferObserver that is bound to the transfer bar. Show and hide slide the header and
 * footer with an AnimatorSet. The mIsVisible and mIsAnimationInProgress flags stop two transitions
 * from overlapping, the listener can veto a transition before it starts, and at the end the
 * NavigationBarVisibilityController is set to match. A Handler posts an optional auto-hide, and
 * onNavBarDidShow brings the overlay back when the system bars reappear.
 */
package com.altarel.IMP.activity.gallery;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.altarel.IMP.chromecast.ChromeController;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.User;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.MediaTransferProgressView;
import com.altarel.IMP.ui.viewcontroller.MediaTransferObserver;
import com.altarel.IMP.ui.viewcontroller.SharingUtils;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.TagLogger;

import java.util.ArrayList;
import java.util.List;

/** View that overlays full screen media viewer. Can display header or footer views fetched from a view provider. */

public final class MediaPresenterPagerOverlay extends FrameLayout implements
    NavigationBarVisibilityController.NavigationBarVisibilityChangeListener
{
    private static final String            MARK                     = "MediaPresenterPagerOverlay ";
    /**
     * Used for both show and hide. Non-animated calls set a duration of 0 instead, so the end
     * callbacks still run and the flags are still updated.
     */
    private static final long              ANIMATION_DURATION       = 250L;

    /**
     * Sentinel for "no auto-hide". Only timeouts strictly greater than this are scheduled, so -1
     * never hides and 0 posts an immediate hide.
     */
    private static final long              OVERLAY_TIMEOUT_INFINITE = -1L;

    /**
     * Milliseconds used by the no-argument showOverlay and as the starting value of
     * mCurrentOverlayTimeOut.
     */
    private static final int               OVERLAY_TIMEOUT          = 6000;

    /**
     * Starts true in init because the inflated layout is on screen. It is flipped only in the
     * animation end callbacks, never when an animation starts.
     */
    private boolean                        mIsVisible;
    /**
     * Set from the provider in setOverlayProvider or by setIsTimeoutModeEnabled. It is checked
     * both when a hide is scheduled and again when the delayed runnable fires.
     */
    private boolean                        mIsTimeoutModeEnabled;
    /**
     * True from the start of a show or hide until it ends or is cancelled. While it is set, both
     * showOverlay's animation block and hideOverlay do nothing.
     */
    private boolean                        mIsAnimationInProgress;
    /**
     * Last timeout passed to showOverlay, reported by getOverlayTimeOut whether or not a hide was
     * actually scheduled.
     */
    private int                            mCurrentOverlayTimeOut   = OVERLAY_TIMEOUT;

    private ViewGroup                      mAlternateHeaderOverlayFrame;
    private ViewGroup                      mUpsellHeaderOverlayFrame;
    private ViewGroup                      mFooterOverlayFrame, mHeaderOverlayFrame, mHeaderOverlayRoot;
    private ViewGroup                      mOverlayFrame;
    /**
     * Created lazily in showOverlay and holds at most one pending auto-hide, because each schedule
     * first clears earlier posts.
     */
    private Handler                        mDelayedHandler;
    /**
     * Carries the delayed re-show posted by onNavBarDidShow. hideOverlay clears it so that a
     * pending re-show does not follow a hide that has just been requested.
     */
    private Handler                        mNavVisiblityHandler;
    private MediaTransferProgressView      mMediaTransferBar;
    /**
     * Comes from the current provider and is bound to mMediaTransferBar through setDisplay. It is
     * unbound when the provider is replaced and in doCleanUp.
     */
    private MediaTransferObserver          mMediaTransferObserver;

    private OnVisibilityChangeListener     mVisibilityChangeListener;
    private NavigationBarVisibilityController mNavBarVisibilityController;

    // Social top view.
    private ViewGroup                      mTopSocialView;
    private ImageView                      mTopSocialViewAvatarImage;
    private TextView                       mTopSocialViewName;

    // Share support.
    private MediaEntity                    mMediaEntity;
    /**
     * Compared with mMediaEntity by reference in setShare to decide whether the social stripe
     * needs rebinding.
     */
    private ShareEvent                     mShareEvent;

    /** Callback interface for visibility change events */
    public interface OnVisibilityChangeListener
    {
        /**
         * Returning false aborts showOverlay entirely, before any animation or timeout scheduling.
         */
        public boolean pagerOverlayWillShow();

        /**
         * Called after the show animation ends and mIsVisible is true, just before the navigation
         * bar is shown.
         */
        public void pagerOverlayDidShow();

        /**
         * Returning false cancels the hide. Any pending navigation-bar re-show has already been
         * removed by then.
         */
        public boolean pagerOverlayWillHide();

        /**
         * Called after the hide animation ends, just before the navigation bar is hidden.
         */
        public void pagerOverlayDidHide();

    }

    /** Provider interface for views that wants to provide header and footer views to the overlay */
    public interface ViewProvider
    {
        public View viewProviderGetHeaderView();

        public View viewProviderGetFooterView();

        /**
         * Read once in setOverlayProvider. Later changes in the provider are not picked up unless
         * setIsTimeoutModeEnabled is called.
         */
        public boolean viewProviderIsOverlayTimeOutEnabled();

        /**
         * May return null, in which case the transfer bar stays unbound and hidden.
         */
        public MediaTransferObserver viewProviderGetMediaTransferObserver();
    }

    public MediaPresenterPagerOverlay(Context context)
    {
        super(context);
        init(context);
    }

    public MediaPresenterPagerOverlay(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public MediaPresenterPagerOverlay(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Shared by all three constructors. It inflates the layout into this view and then looks up
     * the frames. mTopSocialView must be found before its children, and before
     * updateSocialViewPadding, which sets its padding.
     */
    private void init(Context context)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.media_presenter_pager_overlay, this);

        mHeaderOverlayRoot = (ViewGroup) findViewById(R.id.header_overlay);

        // Social view portion.
        mTopSocialView = (ViewGroup) findViewById(R.id.top_social_view);
        mTopSocialViewAvatarImage = (ImageView) mTopSocialView.findViewById(R.id.top_social_view_avatar_icon);
        mTopSocialViewName = (TextView) mTopSocialView.findViewById(R.id.top_social_view_name);

        // Social views are only turned on in share scenarios. We start out in the off state and
        // shut it on when we bind to an appropriate entity.
        mTopSocialView.setVisibility(View.GONE);
        // Avatar border is set once here. Share binding only changes the image.
        mTopSocialViewAvatarImage.setBorderWidthDips(2);

        mMediaTransferBar = (MediaTransferProgressView) findViewById(R.id.player_transfer_bar);
        mMediaTransferBar.setTransferDisplayOptions(1);
        mMediaTransferBar.setVisibility(View.GONE);

        mOverlayFrame = (ViewGroup) findViewById(R.id.overlay_frame);

        mHeaderOverlayFrame = (ViewGroup) findViewById(R.id.header_overlay_frame);
        mAlternateHeaderOverlayFrame = (ViewGroup) findViewById(R.id.alternate_header_overlay_frame);
        mFooterOverlayFrame = (ViewGroup) findViewById(R.id.footer_overlay_frame);
        mUpsellHeaderOverlayFrame = (ViewGroup) findViewById(R.id.upsell_header_layout_frame);

        // The alternate and upsell frames stay hidden until a view is supplied through their
        // setters.
        mAlternateHeaderOverlayFrame.setVisibility(View.GONE);

        mUpsellHeaderOverlayFrame.setVisibility(View.GONE);

        mIsVisible = true;
        mNavVisiblityHandler = new Handler();

        // Applies the padding for the current orientation. onConfigurationChanged repeats this for
        // later rotations.
        updateSocialViewPadding(getResources().getConfiguration());

    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener)
    {
        mVisibilityChangeListener = listener;
    }

    public OnVisibilityChangeListener getOnVisibilityChangeListener()
    {
        return mVisibilityChangeListener;
    }

    /**
     * Cancels every pending post on both handlers and drops them. It also empties the provider
     * frames and unbinds the transfer observer from the bar.
     */
    public void doCleanUp()
    {
        if (mNavVisiblityHandler != null)
        {
            mNavVisiblityHandler.removeCallbacksAndMessages(null);
            mNavVisiblityHandler = null;
        }

        if (mDelayedHandler != null)
        {
            mDelayedHandler.removeCallbacksAndMessages(null);
            mDelayedHandler = null;
        }

        mHeaderOverlayFrame.removeAllViews();
        mFooterOverlayFrame.removeAllViews();
        mHeaderOverlayRoot = null;

        if (mMediaTransferObserver != null)
        {
            mMediaTransferObserver.setDisplay(null);
            mMediaTransferObserver = null;
        }

        mMediaTransferBar = null;
    }

    /** Set view provider. All views in the current provider is removed and the new provided
     * views is added instead.
     *
     * @param viewProvider The new view provider */
    public void setOverlayProvider(ViewProvider viewProvider)
    {
        TagLogger.debug("RP-Gallery", MARK + "setOverlayProvider");

        // The old views are removed before new ones are added, so a provider that returns the same
        // View instance again can re-add it without it still having a parent.
        mHeaderOverlayFrame.removeAllViews();
        mFooterOverlayFrame.removeAllViews();

        // Remove previous media transfer observer from display.
        if (mMediaTransferObserver != null)
        {
            // The old observer is detached and the bar hidden before a new observer is bound, so
            // two observers never drive the bar.
            mMediaTransferObserver.setDisplay(null);
            mMediaTransferBar.setVisibility(View.GONE);
            mMediaTransferObserver = null;
        }

        // Set initial status
        if (viewProvider != null)
            mIsTimeoutModeEnabled = viewProvider.viewProviderIsOverlayTimeOutEnabled();

        // With a null provider both frames stay empty and the timeout mode keeps its previous
        // value.
        if (viewProvider != null)
        {
            View providedView = viewProvider.viewProviderGetHeaderView();
            if (providedView != null)
            {
                mHeaderOverlayFrame.addView(providedView);
            }

            providedView = viewProvider.viewProviderGetFooterView();
            if (providedView != null)
            {
                mFooterOverlayFrame.addView(providedView);
            }
            // providedView has been reused for the footer, so this logs only whether a footer was
            // added.
            TagLogger.debug("RP-Gallery", MARK + "setOverlayProvider " + (providedView != null));

            mMediaTransferObserver = viewProvider.viewProviderGetMediaTransferObserver();

            // Set option to use transfer bar.
            if (mMediaTransferObserver != null)
            {
                mMediaTransferObserver.setDisplay(mMediaTransferBar);
            }
        }

    }

    public void setNavBarVisibilityController(NavigationBarVisibilityController controller)
    {
        mNavBarVisibilityController = controller;
    }

    /**
     * Disabling cancels any pending auto-hide right away. Enabling schedules nothing until the
     * next showOverlay call.
     */
    public void setIsTimeoutModeEnabled(boolean isTimeoutModeEnabled)
    {
        mIsTimeoutModeEnabled = isTimeoutModeEnabled;

        if (!mIsTimeoutModeEnabled && mDelayedHandler != null)
        {
            mDelayedHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Swaps the main overlay frame for the alternate one. A non-null view shows only the alternate
     * frame, and null restores the main frame. The frame is emptied first in both cases.
     */
    public void setAlternateHeaderOverlay(View providedView)
    {
        if (mAlternateHeaderOverlayFrame != null)
        {
            mAlternateHeaderOverlayFrame.removeAllViews();
            if (providedView != null)
            {
                mAlternateHeaderOverlayFrame.addView(providedView);
                mAlternateHeaderOverlayFrame.setVisibility(View.VISIBLE);
                mOverlayFrame.setVisibility(View.GONE);
            }
            else
            {
                mOverlayFrame.setVisibility(View.VISIBLE);
                mAlternateHeaderOverlayFrame.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Works independently of the main and alternate frames. A non-null view is shown, and null
     * hides the frame after emptying it.
     */
    public void setUpsellHeaderOverlay(View providedView)
    {
        if (mUpsellHeaderOverlayFrame != null)
        {
            mUpsellHeaderOverlayFrame.removeAllViews();
            if (providedView != null)
            {
                mUpsellHeaderOverlayFrame.addView(providedView);
                mUpsellHeaderOverlayFrame.setVisibility(View.VISIBLE);
            }
            else
            {
                mUpsellHeaderOverlayFrame.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebinds only when the entity or the event differs by reference. Both must be non-null to
     * show the stripe; otherwise it is cleared. A layout is requested because the stripe's
     * visibility changes.
     */
    public void setShare(MediaEntity mediaEntity, ShareEvent shareEvent)
    {
        if ((mMediaEntity != mediaEntity) || (mShareEvent != shareEvent))
        {
            mMediaEntity = mediaEntity;
            mShareEvent = shareEvent;

            if ((mMediaEntity != null) && (mShareEvent != null))
            {
                onBindToShare(mMediaEntity, mShareEvent);
            }
            else
            {
                onBindToNullShare();
            }

            requestLayout();
        }
    }

    /** Binds to an item that is part of a share. Configures the share. */
    private void onBindToShare(MediaEntity mediaEntity,
                               ShareEvent shareEvent)
    {
        // Fills the avatar and the HTML label from the share event. participant is dereferenced
        // for the name in both branches, so the event must have a first participant.
        Resources res = getResources();

        // Configure social view.
        ShareParticipant participant = shareEvent.getFirstParticipant();
        String shareNote = shareEvent.getShareNote();
        boolean isShareNoteValid = IMPUtil.isNonEmpty(shareNote);

        // Fix up the avatar.
        if (shareEvent.isShareTo())
        {
            // For a share sent by this user, the avatar is that of the user of the first device
            // DeviceManager returns for flags 8. With no such device or user, the URL is null and
            // the placeholder set just before is shown.
            Device cloudDevice = DeviceManager.getInstance().getFirstDeviceWithFlags(8);
            User cloudUser = (cloudDevice != null) ? cloudDevice.getUser() : null;
            mTopSocialViewAvatarImage.setPlaceholderImage(SharingUtils.getAvatarPlaceholder());
            mTopSocialViewAvatarImage.setImageURL((cloudUser != null) ? cloudUser.getAvatarUrl() : null);
        }
        else
        {
            // For a received share, the avatar comes from the first participant's image URL.
            mTopSocialViewAvatarImage.setImageURL(participant.getImageUrl());
        }

        // Fill the name.
        String displayName = participant.getDisplayNameWithHonorific();

        // On phones the note is prefixed with a line break so it wraps below the name. The label
        // is then picked by share direction, then photo, RealTimes video or other video, then
        // whether a note exists. For example, a sent photo with the note "Nice" on a phone uses
        // player_shared_by_me_photo_with_note(displayName, "<br/>Nice"), and a received plain
        // video without a note uses player_shared_to_me_video(displayName).
        String lineBreak = "";
        if (DeviceClassifier.getInstance().isPhone())
            lineBreak = "<br/>";

        // @formatter:off
        String labelText = shareEvent.isShareTo() ?
        // Share to label.
            mediaEntity.isPhoto() ? 
            isShareNoteValid ? res.getString(R.string.player_shared_by_me_photo_with_note, displayName,  lineBreak+shareNote) : res.getString(R.string.player_shared_by_me_photo, displayName)
            : mediaEntity.isRealTimesVideo() ? (isShareNoteValid) ? res.getString(R.string.player_shared_by_me_story_with_note, displayName, lineBreak+shareNote) : res.getString(R.string.player_shared_by_me_story, displayName) : isShareNoteValid ? res.getString(R.string.player_shared_by_me_video_with_note, displayName, lineBreak+shareNote) :res.getString(R.string.player_shared_by_me_video, displayName) 
            : 
            mediaEntity.isPhoto() ? 
            isShareNoteValid ? res.getString(R.string.player_shared_to_me_photo_with_note, displayName, lineBreak+shareNote) : res.getString(R.string.player_shared_to_me_photo, displayName)
            : mediaEntity.isRealTimesVideo() ? (isShareNoteValid) ? res.getString(R.string.player_shared_to_me_story_with_note, displayName, lineBreak+shareNote) : res.getString(R.string.player_shared_to_me_story, displayName) : isShareNoteValid ? res.getString(R.string.player_shared_to_me_video_with_note, displayName, lineBreak+shareNote) :res.getString(R.string.player_shared_to_me_video, displayName);
        // @formatter:on
        mTopSocialViewName.setText(Html.fromHtml(labelText));

        // Show the social view.
        mTopSocialView.setVisibility(View.VISIBLE);
    }

    /** Binds to an item that is not part of a share. Shuts off the share stripe. */
    private void onBindToNullShare()
    {
        // Make sure we're not downloading anything anymore.
        mTopSocialViewAvatarImage.cancelRequest();
        // The pending download is cancelled before the URL is cleared, so a late response cannot
        // repaint the avatar of an item that is no longer shared.
        mTopSocialViewAvatarImage.setImageURL(null);

        // Reset the name.
        mTopSocialViewName.setText("");

        // Hide the social view.
        mTopSocialView.setVisibility(View.GONE);
    }

    /**
     * Decides only on mIsVisible. During a transition the guards in show and hide decide what
     * actually happens.
     */
    public void toggleOverlay()
    {
        if (mIsVisible)
        {
            hideOverlay();
        }
        else
        {
            showOverlay();
        }
    }

    public void showOverlay()
    {
        showOverlay(OVERLAY_TIMEOUT, true);
    }

    public void showOverlay(int timeOut)
    {
        showOverlay(timeOut, true);
    }

    /**
     * The animation block runs only when the overlay is hidden and idle. The timeout part below
     * always runs, so calling this while already visible restarts or cancels the auto-hide timer.
     */
    public void showOverlay(final int timeOut, final boolean isAnimated)
    {
        TagLogger.debug("RP-Gallery", MARK + "showOverlay: " + timeOut + "   " + isAnimated);

        if (!mIsVisible && !mIsAnimationInProgress)
        {
            if (mVisibilityChangeListener != null)
            {
                if (!mVisibilityChangeListener.pagerOverlayWillShow())
                {
                    return;
                }
            }

            // Set before the animator starts, so a second call made before the end callback skips
            // the animation block.
            mIsAnimationInProgress = true;

            List<Animator> animationList = new ArrayList<Animator>();
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(isAnimated ? ANIMATION_DURATION : 0);

            animatorSet.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator arg0)
                {
                }

                @Override
                public void onAnimationRepeat(Animator arg0)
                {
                }

                @Override
                public void onAnimationEnd(Animator arg0)
                {
                    mIsVisible = true;
                    mIsAnimationInProgress = false;
                    TagLogger.debug("RP-Gallery", MARK + "showOverlay end");

                    if (mVisibilityChangeListener != null)
                    {
                        mVisibilityChangeListener.pagerOverlayDidShow();
                        // The navigation-bar update sits inside the listener check, so with no
                        // listener it is left untouched.
                        if (mNavBarVisibilityController != null)
                            mNavBarVisibilityController.setNavBarVisibility(getContext(), true);
                    }

                }

                @Override
                public void onAnimationCancel(Animator arg0)
                {
                    // Only the busy flag is cleared, so mIsVisible keeps its value from before the
                    // transition.
                    mIsAnimationInProgress = false;
                }
            });

            // Create animation for header and footer
            animationList.add(ObjectAnimator.ofFloat(mHeaderOverlayRoot, "TranslationY", -mHeaderOverlayRoot.getHeight(),
                0));
            // The header root always slides from minus its height to 0, for example from -120 to 0
            // px for a 120 px header. The footer is added only if a provider supplied one, rising
            // from its height to 0.
            if (mFooterOverlayFrame.getChildCount() != 0)
            {
                animationList.add(ObjectAnimator.ofFloat(mFooterOverlayFrame, "TranslationY",
                    mFooterOverlayFrame.getHeight(), 0));
            }

            animatorSet.playTogether(animationList);
            animatorSet.start();

        }

        // Setup time out if enabled and interval is defined.
        mCurrentOverlayTimeOut = timeOut;

        // With mode on, showOverlay(3000) posts a hide after 3 s, showOverlay(0) posts one at
        // once, and showOverlay(-1) falls to the else branch.
        if (mIsTimeoutModeEnabled && (timeOut > OVERLAY_TIMEOUT_INFINITE))
        {
            if (mDelayedHandler == null)
            {
                mDelayedHandler = new Handler();
            }

            // Clears the earlier auto-hide so that only the newest timeout is pending.
            mDelayedHandler.removeCallbacksAndMessages(null);
            mDelayedHandler.postDelayed(new Runnable()
            {

                @Override
                public void run()
                {
                    // Checked again at fire time because the mode may have been switched off after
                    // the post.
                    if (mIsTimeoutModeEnabled)
                    {
                        hideOverlay(isAnimated);
                    }
                }
            }, timeOut);

        }
        else
        {
            // Cancels any earlier auto-hide, so an infinite timeout or a disabled mode keeps the
            // overlay up.
            if (mDelayedHandler != null)
            {
                mDelayedHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    public void hideOverlay()
    {
        hideOverlay(true);
    }

    /**
     * Does nothing when already hidden, mid-transition, or while casting is available. A timed-out
     * hide that lands in those states is not retried.
     */
    public void hideOverlay(final boolean isAnimated)
    {
        TagLogger.debug("RP-Gallery", MARK + "hideOverlay: " + isAnimated);

        // If casting, don't hide overlay
        if (!mIsVisible || mIsAnimationInProgress || ChromeController.isCastAvailable())
        {
            return;
        }

        if (mVisibilityChangeListener != null)
        {
            // Clears any pending re-show from onNavBarDidShow before the listener is asked, so a
            // veto still leaves no re-show pending.
            if (mNavVisiblityHandler != null)
                mNavVisiblityHandler.removeCallbacksAndMessages(null);

            if (!mVisibilityChangeListener.pagerOverlayWillHide())
            {
                return;
            }
        }

        mIsAnimationInProgress = true;

        List<Animator> animationList = new ArrayList<Animator>();
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(isAnimated ? ANIMATION_DURATION : 0);

        animatorSet.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator arg0)
            {
            }

            @Override
            public void onAnimationRepeat(Animator arg0)
            {
            }

            @Override
            public void onAnimationEnd(Animator arg0)
            {
                // The overlay counts as hidden only now. Then the listener is told and, if a
                // controller is set, the navigation bar is hidden.
                mIsVisible = false;
                mIsAnimationInProgress = false;
                TagLogger.debug("RP-Gallery", MARK + "hideOverlay end");

                if (mVisibilityChangeListener != null)
                {
                    mVisibilityChangeListener.pagerOverlayDidHide();
                    if (mNavBarVisibilityController != null)
                        mNavBarVisibilityController.setNavBarVisibility(getContext(), false);
                }

            }

            @Override
            public void onAnimationCancel(Animator arg0)
            {
                mIsAnimationInProgress = false;
            }
        });

        // Create animation for header and footer
        animationList.add(ObjectAnimator.ofFloat(mHeaderOverlayRoot, "TranslationY", 0, -mHeaderOverlayRoot.getHeight()));
        // The header moves from 0 to minus its height, the reverse of the show path. The footer
        // moves only when it has content.
        if (mFooterOverlayFrame.getChildCount() != 0)
        {
            animationList.add(ObjectAnimator.ofFloat(mFooterOverlayFrame, "TranslationY", 0,
                mFooterOverlayFrame.getHeight()));
        }
        animatorSet.playTogether(animationList);
        animatorSet.start();

    }

    public int getOverlayTimeOut()
    {
        return mCurrentOverlayTimeOut;
    }

    /** Overlay is shown and completely visible. Returns false if currently animating or hidden. */
    public boolean isOverlayShown()
    {
        return mIsVisible && !mIsAnimationInProgress;
    }

    // --------------------------------------------------------------------------------

    @Override
    public void onNavBarDidShow()
    {
        // When the system bars reappear while the overlay is hidden or animating, a showOverlay is
        // posted 100 ms later. Earlier posts are removed, so a burst of callbacks yields a single
        // show.
        if (!isOverlayShown())
        {
            mNavVisiblityHandler.removeCallbacksAndMessages(null);
            mNavVisiblityHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {

                    showOverlay();
                }
            }, 100);
        }

    }

    /**
     * Intentionally empty: hiding the system bars does not hide the overlay.
     */
    @Override
    public void onNavBarDidHide()
    {
    }

    // --------------------------------------------------------------------------------

    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        // getDimensionPixelSize returns pixels. It is re-read here because the resource may differ
        // between orientations.
        int heightDip = getResources().getDimensionPixelSize(R.dimen.app_bar_height);

        updateSocialViewPadding(newConfig);

        // Both header frames get the same height, so swapping them with setAlternateHeaderOverlay
        // does not shift the layout.
        mOverlayFrame.getLayoutParams().height = heightDip;
        mAlternateHeaderOverlayFrame.getLayoutParams().height = heightDip;

        requestLayout();
    }

    /**
     * Chooses landscape or other left and right paddings from config and keeps the current top and
     * bottom padding.
     */
    private void updateSocialViewPadding(Configuration config)
    {
        Resources res = getResources();
        int paddingLeft;
        int paddingRight;
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            paddingLeft = res.getDimensionPixelSize(R.dimen.player_social_view_land_left_padding);
            paddingRight = res.getDimensionPixelSize(R.dimen.player_social_view_land_right_padding);
        }
        else
        {
            paddingLeft = res.getDimensionPixelSize(R.dimen.player_social_view_left_padding);
            paddingRight = res.getDimensionPixelSize(R.dimen.player_social_view_right_padding);
        }

        mTopSocialView.setPadding(paddingLeft, mTopSocialView.getPaddingTop(), paddingRight,
            mTopSocialView.getPaddingBottom());

        requestLayout();
    }

}
