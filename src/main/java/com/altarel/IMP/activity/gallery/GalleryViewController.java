/*
 * Shows media entities from a MediaPresentationInfo as a full-screen modal pager, with one live
 * instance kept in sInstance under sLock. startPresentation creates and starts that instance, or
 * hands a new request to it. If its layout is not inflated yet, the request waits in mDelayedInfo
 * and onCreateContentView replays it. Adapter callbacks give the page controller and the overlay
 * to the primary page, count views and pass scroll events to a cast scroll consumer. Dialog and
 * menu notifications are tracked so the current page knows when it is covered. willDismiss undoes
 * the setup done in doStartPresentation, and doCleanUp clears sInstance so the next request builds
 * a fresh instance.
 */
package com.altarel.IMP.activity.gallery;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import com.altarel.IMP.activity.video.VeilViewController;
import com.altarel.IMP.chromecast.ChromecastEvent;
import com.altarel.IMP.chromecast.ChromeController;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.application.GalleryScanController;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.VolumeDialogController;
import com.altarel.IMP.ui.viewcontroller.DeviceHelper;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.URL;
import com.altarel.util.TagLogger;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class GalleryViewController extends ViewController implements MediaPresenterAdapter.OnMediaPresenterChangeListener, MediaPresenterPage.PageController, ChromeController.ChromecastListener, NotificationObserver {

    /**
     * Guards sInstance and mDelayedInfo, which the static entry points, the replay in
     * onCreateContentView and doCleanUp all read or reset.
     */
    private static final Object sLock						 		= new Object();
    /**
     * The single live controller; it is non-null from creation until doCleanUp, and
     * isPresentationActive reports exactly that.
     */
    private static       GalleryViewController sInstance			= null;
    /**
     * Holds at most one request that arrived before the layout existed; a later early request
     * overwrites it, so only the latest is replayed.
     */
    private static       DelayedInfo          mDelayedInfo			= null;
    private              View                 mView					= null;
    private              MediaPresenterPager  mPager				= null;
    private              MediaPresenterAdapter     mMediaPresenterAdapter			= null;
    private 			 MediaPresentationInfo mMediaPresentationInfo = null;
    private              int                  mStartingPosition		= 0;
    private MediaPresenterPagerOverlay mMediaPresenterPagerOverlay = null;
    /**
     * Captured in onCreateContentView before forcing full-sensor rotation, and restored in
     * willDismiss.
     */
    private                int              mApplicationRequestedOrientation = 0;
    /**
     * Video and photo view totals are reset when the view is created, grown in onPrimaryPageSet
     * and reported to EventTracker in willDismiss.
     */
    private int 						   mVideoCount				= 0;
    private int                            mPhotoCount				= 0;
    /**
     * Holds the senders of dialog or menu show notifications that the current page opted into; it
     * empties as they hide.
     */
    private HashSet<Object>                mActiveDialogs           = new HashSet<Object>(4);
    private MediaEntity                    mInitialItem             = null;
    private VeilViewController 			   mBackgroundVeil			= null;
    /**
     * Created lazily by whichever of onPrimaryPageSet or onPageScrollingStarted runs first.
     */
    private MediaPresenterAdapter.OnMediaPresenterChangeListener mChromeChangeListener = null;
    private NavigationBarVisibilityController 			   mNavBarVisibilityController = null;
    /**
     * The page that was current when scrolling began; scrolled and completed events go to it, not
     * to the page that becomes primary.
     */
    private MediaPresenterPage 				mScrolledMediaPresenter = null;

    /**
     * Throws on null info, then works under sLock. With no instance, it creates one and starts it;
     * a null activity means nothing was set up, so the instance is dropped and the next call can
     * retry. With an inflated layout, the existing instance swaps in a new adapter. Otherwise the
     * request is parked in mDelayedInfo until onCreateContentView replays it.
     */
    public static void startPresentation(MediaPresentationInfo info, boolean animated, PresentationCompletionHandler completion, final Activity activity) {
        if (info == null) {
            throw new IllegalArgumentException("GalleryViewController: presentation info!");
        }

        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new GalleryViewController();

                sInstance.doStartPresentation(info, completion, activity);
                if (activity == null) {
                    sInstance = null;
                }
            } else {
            	if(sInstance.isLayoutInitialized()) {
                    sInstance.updatePresentation(info, completion, activity);
            	} else {
            		mDelayedInfo = new DelayedInfo(info, completion, activity);
            	}
            }
        }
    }

    /**
     * Snapshot of one early startPresentation call, so it can be replayed once the pager exists.
     */
    private static class DelayedInfo {
        final MediaPresentationInfo mMediaPresentationInfo;
        final PresentationCompletionHandler mPresentationHandler;
        final Activity mActivity;

        public DelayedInfo(MediaPresentationInfo mediaPresentationInfo, PresentationCompletionHandler presentationHandler, Activity activity) {
            mMediaPresentationInfo = mediaPresentationInfo;
            mPresentationHandler = presentationHandler;
            mActivity = activity;
        }
    }

    /**
     * Dismisses the live instance, if any; with nothing presented this only logs.
     */
    public static void endPresentation() {
        TagLogger.debug("RP-Gallery", "endPresentation");

        synchronized (sLock) {
            if (sInstance != null) {
                sInstance.dismiss();
            }
        }
    }

    /**
     * The presentation is dismissed first, then a single-button alert shows the given message
     * string resource.
     */
    public static void endPresentationWithError(int errorStringId) {
        endPresentation();

        AlertDialogController.showSingleButtonAlertRes(
                R.string.videoplayer_title_unavailable,
                errorStringId,
                R.string.ok,
                null);
    }

    /**
     * True when the dialog that ViewController reports as active is this gallery's live instance.
     */
    public static boolean isActiveDialog() {
        return getActiveDialog() == sInstance;
    }

    public static boolean isPresentationActive() {
        synchronized (sLock) {
            return sInstance != null;
        }
    }

    /**
     * Wraps the group in a special-type presentation info and goes through startPresentation, so
     * the same create, update or delay rules apply.
     */
    public static void showPreparationSpinnerForTargetGroup(RealTimesGroup mediaGroup, PresentationCompletionHandler completion, Activity activity) {
        startPresentation(MediaPresentationInfo.getPresentationInfoWithSpecialTypeGroup(mediaGroup), true, completion, activity);
    }

    /**
     * Reuses the existing pager for new info: it rebuilds only the adapter, listeners and
     * position. Observers, prefetch, cast loading and the modal from the first start are kept.
     * Invalid info ends the whole presentation with a general error.
     */
    private void updatePresentation(final MediaPresentationInfo mediaPresentationInfo, PresentationCompletionHandler completion, Activity activity) {
        if (MediaPresentationInfo.isValidInfo(mediaPresentationInfo) == false) {
            endPresentationWithError(R.string.videoplayer_error_general);
        } else {
            mStartingPosition = mediaPresentationInfo.getInitalIndex();
            mInitialItem      = mediaPresentationInfo.getInitalItem();
            mMediaPresenterAdapter  = new MediaPresenterAdapter(mediaPresentationInfo, activity);
            mMediaPresentationInfo = mediaPresentationInfo;
            mMediaPresenterAdapter.setOnMediaPresenterChangeListener(this);
            mPager.setAdapter(mMediaPresenterAdapter);
            mPager.setOnPageChangeListener(mMediaPresenterAdapter);
            mPager.setCurrentItem(mStartingPosition);
        }
    }

    /**
     * Performs the first start: it validates the info, suspends background work, prefetches
     * artwork and registers for cast and dialog events. It then builds the adapter that
     * onCreateContentView attaches to the pager and shows the modal on the UI thread. A null
     * activity skips everything after validation.
     */
    private void doStartPresentation(final MediaPresentationInfo mediaPresentationInfo, final PresentationCompletionHandler presentationHandler, Activity activity) {
        if (MediaPresentationInfo.isValidInfo(mediaPresentationInfo) == false) {
            endPresentationWithError(R.string.videoplayer_error_general);
        } else if(activity != null) {
            TagLogger.debug("RP-Gallery", "startPresentation: " + mediaPresentationInfo.getInitalItem());

            // Inform the GalleryScanController that the gallery is entered.
            GalleryScanController.getInstance().onEnterGallery();

            // Suspend any background activities while the presentation view
            // is displayed.
            NotificationCenter.getInstance().postNotification("app.suspend.background.activity", null, this);

            // Prefetch the artwork of the items around the initial one.
            ImageManager.getInstance().prefetch(
                    getInitiallyImportantArtworkURLs(mediaPresentationInfo),
                    Integer.MAX_VALUE,
                    Integer.MAX_VALUE,
                    1);
            // Lets onEvent load the playlist when a cast session connects later; doCleanUp removes
            // the listener.
            ChromeController.getInstance().addListener(this);

            mStartingPosition = mediaPresentationInfo.getInitalIndex();
            mInitialItem      = mediaPresentationInfo.getInitalItem();
            mMediaPresenterAdapter  = new MediaPresenterAdapter(mediaPresentationInfo, activity);
            mMediaPresentationInfo = mediaPresentationInfo;
            mMediaPresenterAdapter.setOnMediaPresenterChangeListener(this);
            
            // The veil is created here and dismissed in willDismiss.
            mBackgroundVeil	= VeilViewController.createVeilController();
            
            // shouldSendPlaylist reads mMediaPresentationInfo, so it must run after that field is
            // assigned above.
            if(shouldSendPlaylist()) {
                try {
                    ChromeController.getInstance().load(mStartingPosition, mediaPresentationInfo);
                } catch (Exception e1) {
                    TagLogger.error("RP-ChromeCast", "Should properly handle this case!");
                }
            }

            // These four registrations are removed at the start of willDismiss.
            NotificationCenter.getInstance().addObserver(this, "dialog.will.show");
            NotificationCenter.getInstance().addObserver(this, "dialog.will.hide");
            // Menu controllers are tracked like dialogs as well.
            NotificationCenter.getInstance().addObserver(this, "menucontroller.will.show");
            NotificationCenter.getInstance().addObserver(this, "menucontroller.did.hide");

            // Show the modal after a short delay.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The Handler is created inside runOnUiThread so it binds to the main looper;
                    // showModal then runs 50 ms later on that thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            GalleryViewController.this.showModal(presentationHandler);
                        }
                    }, 50L);
                }
            });
        }
    }

    /**
     * Asks for indices from initial minus 2 to initial plus 2; for index 0 that is -2 through 2.
     * Only entries that come back as MediaItem with non-null artwork are kept, so the list holds
     * at most five URLs.
     */
    private List<URL> getInitiallyImportantArtworkURLs(MediaPresentationInfo mediaPresentationInfo) {
        int mediaEntityIndex = mediaPresentationInfo.getInitalIndex();
        ArrayList<URL> artworkURLArray = new ArrayList<URL>(5);

        // Total of five: current item, two before and two after.

        for (int i = mediaEntityIndex - 2; i <= mediaEntityIndex + 2; i++) {
            MediaEntity entity = mediaPresentationInfo.getItemAtIndex(i);

            if (entity instanceof MediaItem) {
                URL artworkURL = ((MediaItem) entity).getArtworkUrl();

                if (artworkURL != null) {
                    artworkURLArray.add(artworkURL);
                }
            }
        }

        return artworkURLArray;
    }

    /**
     * Reverses the setup from doStartPresentation and onCreateContentView: observers, cast
     * playlist, veil, navigation bar, orientation, prefetch and background suspension. It also
     * reports the view counts before doCleanUp releases the pager and clears sInstance.
     */
    @Override
    protected final void willDismiss(int result) {
        // Unregister whether we registered or not...
        NotificationCenter.getInstance().removeObserver(this, "dialog.will.show");
        NotificationCenter.getInstance().removeObserver(this, "dialog.will.hide");
        NotificationCenter.getInstance().removeObserver(this, "menucontroller.will.show");
        NotificationCenter.getInstance().removeObserver(this, "menucontroller.did.hide");

        // A failure to stop the cast playlist is only logged, so the rest of the teardown still
        // runs.
        try {
        	ChromeController.getInstance().stopPlaylist();
        } catch (Exception err) {
        	TagLogger.errorWithStackTrace("RP-ChromeCast", "Error when unloading playlist.", err);
        }
        
        mBackgroundVeil.dismissThySelf();
        
        if(mNavBarVisibilityController != null) {
              mNavBarVisibilityController.setNavBarVisibility(getContext(), true);
        }
        
        // Restores the orientation saved before it was forced to full sensor.
        getActivity().setRequestedOrientation(mApplicationRequestedOrientation);

        // Tracking happens only when the initial entity is a MediaItem, for example not when it is
        // a RealTimes group.
        if (mInitialItem instanceof MediaItem) {
            EventTracker.getInstance().trackGallery(mVideoCount, mPhotoCount, (MediaItem) mInitialItem);
        }

        mInitialItem = null;

        // Clear active dialog list.
        mActiveDialogs.clear();

        // The overlay is unhooked from the navigation bar controller before that controller is
        // cleaned up and dropped.
        if(mMediaPresenterPagerOverlay != null) {
            mMediaPresenterPagerOverlay.setNavBarVisibilityController(null);
        }

        if(mNavBarVisibilityController != null) {
            mNavBarVisibilityController.doCleanUp();
            mNavBarVisibilityController = null;
        }

            // Release any prefetched images.
            ImageManager.getInstance().prefetch(null, 1024, 1024, 3);

        // Resume any background activities suspended before presenting the
        // presentation view.
        NotificationCenter.getInstance().postNotification("app.resume.background.activity", null, this);
        // Inform the GalleryScanController that the gallery is left.
        GalleryScanController.getInstance().onExitGallery();
        // Clears sInstance among other things, so a later startPresentation creates a new
        // controller.
        doCleanUp();
    }
    
    @Override
    public final void showModal(PresentationCompletionHandler completionHandler) {
        super.showModal(completionHandler);
    }

    @Override
    protected final View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.gallery_layout, container, false);

        Activity parent = this.getActivity();

        mApplicationRequestedOrientation = parent.getRequestedOrientation();
        parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        mPager = (MediaPresenterPager) mView.findViewById(R.id.pager);
        mPager.setAdapter(mMediaPresenterAdapter);
        mPager.setOnPageChangeListener(mMediaPresenterAdapter);
        mPager.setCurrentItem(mStartingPosition);

        // The zoom-out transformer is installed only on KitKat and earlier.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            mPager.setPageTransformer(false, new ZoomOutPageTransformer());
        }

        mMediaPresenterPagerOverlay  = (MediaPresenterPagerOverlay) mView.findViewById(R.id.pager_overlay);

        // Replace the pager's private scroller via reflection.
        setPagerScroller();

        // The 'Back' button...
        mView.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackKeyPressed();
            }
        });
        
        // Counts start fresh for each view creation.
        mVideoCount = 0;
        mPhotoCount = 0;

        // With a soft navigation bar, the overlay fits system windows, so the framework pads it
        // for the system bars.
        if (DeviceHelper.hasSoftNavigationBar(parent)) {
            mMediaPresenterPagerOverlay.setFitsSystemWindows(true);
        }

        // The navigation bar controller is shared with the overlay and is shown right away;
        // willDismiss shows it again and cleans it up.
        mNavBarVisibilityController = new NavigationBarVisibilityController(mView, mMediaPresenterPagerOverlay);

        mMediaPresenterPagerOverlay.setNavBarVisibilityController(mNavBarVisibilityController);
        mNavBarVisibilityController.setNavBarVisibility(parent, true);

        final DelayedInfo tDelayedInfo;
        
        // The pending request is taken and cleared under the lock, so it is replayed once at most.
        synchronized(sLock) {
        	tDelayedInfo = mDelayedInfo;
        	mDelayedInfo = null;
        }
        if(tDelayedInfo != null) {
        	// Posting runs the update after this method has returned and the pager is set up. It
        	// then checks again that the instance still exists and is inflated, since it may have
        	// been cleaned up in between.
        	new Handler().post(new Runnable() {
				@Override
				public void run() {
                    if(sInstance != null && sInstance.isLayoutInitialized()) {
                        sInstance.updatePresentation(tDelayedInfo.mMediaPresentationInfo, tDelayedInfo.mPresentationHandler, tDelayedInfo.mActivity);
                    }
				}
			});
        }
        return mView;
    }

    @Override
    public final int getModalTheme() {
        return R.style.Theme_RPC_Dark_NoActionBar_Fullscreen;
    }

    @Override
    protected final void viewWillAppear() {
        // Pairs with viewDidDisappear: only the current page is suspended when the view disappears
        // and resumed when it appears.
        super.viewWillAppear();

        if (mMediaPresenterAdapter != null) {
            MediaPresenterPage presenter = mMediaPresenterAdapter.getCurrentPresenter();

            if (presenter != null) {
                presenter.resumePresentationAfterSuspend();
            }
        }
    }

    @Override
    protected final void viewDidDisappear() {
        super.viewDidDisappear();

        if (mMediaPresenterAdapter != null) {
            MediaPresenterPage presenter = mMediaPresenterAdapter.getCurrentPresenter();

            if (presenter != null) {
                presenter.suspendPresentation();
            }
        }
    }

    @Override
    public final void onPause() {
        // Pairs with onResume: only the current page is paused, and it resumes after the pause.
        super.onPause();

        if (mMediaPresenterAdapter != null) {
            MediaPresenterPage presenter = mMediaPresenterAdapter.getCurrentPresenter();

            if (presenter != null) {
                presenter.pausePresentation();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        if (mMediaPresenterAdapter != null) {
            MediaPresenterPage presenter = mMediaPresenterAdapter.getCurrentPresenter();

            if (presenter != null) {
                presenter.resumePresentationAfterPause();
            }
        }
    }

    @Override
    public final void onDetach() {
        // doCleanUp null-checks each part, so running it here after willDismiss does not release
        // anything twice.
        doCleanUp();

        super.onDetach();
    }

    @Override
    public final boolean onBackKeyPressed() {
        boolean backKeyHandled = false;

        if (mMediaPresenterAdapter != null) {
            MediaPresenterPage presenter = mMediaPresenterAdapter.getCurrentPresenter();

            if (presenter != null) {
                backKeyHandled = presenter.onBackKeyPressed();
            }
        }

        if (!backKeyHandled) {
            dismiss();

            backKeyHandled = true;
        }

        return backKeyHandled;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        if (mMediaPresenterAdapter != null) {
            MediaPresenterPage presenter = mMediaPresenterAdapter.getCurrentPresenter();

            if (presenter != null) {
                handled = presenter.onKeyEvent(keyCode, event);
            }
        }
        
        if(ChromeController.isCastAvailable()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                	VolumeDialogController.increaseVolume();
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                	VolumeDialogController.decreaseVolume();
                    return true;
            }
        }

        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;

        if (mMediaPresenterAdapter != null) {
            MediaPresenterPage presenter = mMediaPresenterAdapter.getCurrentPresenter();

            if (presenter != null) {
                handled = presenter.onKeyEvent(keyCode, event);
            }
        }

        if (!handled) {
            handled = super.onKeyUp(keyCode, event);
        }

        return handled;
    }

    /**
     * Replaces ViewPager's private mScroller through reflection with a ViewPagerScroller using a
     * linear interpolator; any exception leaves the default scroller in place.
     */
    private void setPagerScroller() {
        try {
            Field scroller = null;
            scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);

            ViewPagerScroller pagerScroller = new ViewPagerScroller(
                    mPager.getContext(),
                    new LinearInterpolator());

            scroller.set(mPager, pagerScroller);
        } catch (Exception e) {
            // In case of exception, let's not tamper with scroller.
        }
    }

    /**
     * True once onCreateContentView has assigned mView, until doCleanUp clears it.
     */
    private boolean isLayoutInitialized() {
    	return mView != null;
    }



    /**
     * Drops the pending request, detaches from cast events and releases the pager, adapter and
     * overlay, then clears sInstance under the lock. It runs from both willDismiss and onDetach.
     */
    private void doCleanUp() {
        if(mView != null) {
        	mView = null;
        }
    	
    	// Dropping the pending request stops it from being replayed into a later instance.
    	mDelayedInfo = null;
        ChromeController.getInstance().removeListener(this);

        if (mPager != null) {
            // The adapter and page listener are detached before the pager's views are removed, so
            // the pager no longer calls back into this controller.
            mPager.setAdapter(null);
            mPager.setOnPageChangeListener(null);
            mPager.removeAllViews();
            mPager = null;
        }

        if (mMediaPresenterAdapter != null) {
            mMediaPresenterAdapter.doCleanUp();
            mMediaPresenterAdapter = null;
        }

        if (mMediaPresenterPagerOverlay != null) {
            mMediaPresenterPagerOverlay.doCleanUp();
            mMediaPresenterPagerOverlay = null;
        }

        synchronized (sLock) {
            sInstance = null;
        }
    }

    @SuppressWarnings("ReferenceEquality")
    @Override
    public final void handleNotification(String name, Object data, Object sender) {
           if (((name == "dialog.will.show") && (sender != this)) ||
                   (name == "menucontroller.will.show")) {
            handleDialogWillShow(sender);
        } else if (((name == "dialog.will.hide") && (sender != this)) ||
                   (name == "menucontroller.did.hide")) {
            handleDialogWillHide(sender);
        }
    }

    /**
     * Volume dialogs are ignored, and only senders that handleDialogWillShow recorded are passed
     * on. The flag tells the page whether all are gone: with two dialogs shown, the first hide
     * passes false and the second true.
     */
    private void handleDialogWillHide(Object sender) {
        if ((sender != null) && (sender instanceof VolumeDialogController)) {
            return;
        }

        if (!mActiveDialogs.remove(sender)) {
            return;
        }

        if (mMediaPresenterAdapter != null) {
            MediaPresenterPage presenter = mMediaPresenterAdapter.getCurrentPresenter();

            if (presenter != null) {
                presenter.dialogDidDeactivated(sender, mActiveDialogs.isEmpty());
            }
        }
    }

    /**
     * The current page decides through shouldReceiveDialogActivationCallbacks whether a sender is
     * tracked; volume dialogs never are.
     */
    private void handleDialogWillShow(Object sender) {
        if ((sender != null) && (sender instanceof VolumeDialogController)) {
            return;
        }

        if (mMediaPresenterAdapter != null) {
            MediaPresenterPage presenter = mMediaPresenterAdapter.getCurrentPresenter();

            if ((presenter != null) && (presenter.shouldReceiveDialogActivationCallbacks(sender) == true)) {
                mActiveDialogs.add(sender);

                presenter.dialogDidActivated(sender);
            }
        }
    }

    @Override
    public final void pageControllerFinishPresentation() {
        dismiss();
    }

    @Override
    public final void pageControllerSetIsPagingEnabled(boolean isPagingEnabled) {
        if (mPager != null) {
            mPager.setIsPagingEnabled(isPagingEnabled);
        }
    }

    @Override
    public final void onPrimaryPageSet(int selectedPageIndex, int previousPageIndex) {
        TagLogger.verbose("RP-Gallery", "onPrimaryPageSet: " + selectedPageIndex + " (" + previousPageIndex + ")");

        if(mChromeChangeListener == null) {
        	mChromeChangeListener = new ChromecastScrollConsumer();
        }
        mChromeChangeListener.onPrimaryPageSet(selectedPageIndex, previousPageIndex);
        
        MediaPresenterPage presenter = mMediaPresenterAdapter.getPresenterAtPosition(previousPageIndex);

        if (presenter != null) {
            presenter.setPageController(null);
            presenter.presenterLostPrimaryFocus();
        }

        presenter = mMediaPresenterAdapter.getPresenterAtPosition(selectedPageIndex);

        if (presenter != null) {
            mMediaPresenterPagerOverlay.setOverlayProvider(presenter);
            presenter.setPageController(this);
            presenter.presenterDidReceivePrimaryFocus(selectedPageIndex, mMediaPresenterPagerOverlay);

            // Update view count
            mVideoCount += presenter.viewCountIncrease("Video_Count");
            mPhotoCount += presenter.viewCountIncrease("Photo_Count");
        }
    }

	@Override
	public final void onPageScrollingStarted(int currentPageIndex) {
		if(mChromeChangeListener == null) {
			mChromeChangeListener = new ChromecastScrollConsumer();
		}
		mChromeChangeListener.onPageScrollingStarted(currentPageIndex);
        mScrolledMediaPresenter = mMediaPresenterAdapter.getPresenterAtPosition(currentPageIndex);

        if (mScrolledMediaPresenter != null) {
            mScrolledMediaPresenter.onPageScrollingStarted();
        }
	}

	@Override
	public final void onPageScrollingCompleted(int currentPageIndex) {
		mChromeChangeListener.onPageScrollingCompleted(currentPageIndex);

        if(mScrolledMediaPresenter != null) {
            mScrolledMediaPresenter.onPageScrollingCompleted();
        }
	}

	@Override
    public final void onPageScrolled(int scrollPosition,int scrollOffsetPixels, MediaPresenterAdapter.ScrollingDirection direction) {
		mChromeChangeListener.onPageScrolled(scrollPosition, scrollOffsetPixels, direction);

        if(mScrolledMediaPresenter != null) {
            mScrolledMediaPresenter.onPageScrolled(scrollPosition, scrollOffsetPixels, direction);
        }
	}

	@Override
	public final void onMediaStatusUpdated(MediaItem item, String msg, int errCode) {
	}

	@Override
	public final void onVisibilityChanged(boolean visible) {
	}

	@Override
	public final void onThumbnailLoaded() {
	}

	@Override
	public final void onEvent(ChromecastEvent event) {
		switch(event) {
		case SESSION_CONNECTED: {
				TagLogger.info("RP-ChromeCast", "Session connected received, invoking send playlist from GalleryViewController.");
				try {
					if(mPager != null && shouldSendPlaylist()) {
						ChromeController.getInstance().load(mPager.getCurrentItem(), mMediaPresentationInfo);
					}
				} catch (Exception err) {
					TagLogger.errorWithStackTrace("RP-ChromeCast", "Failed to load playlist", err);
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * The playlist goes to cast only while a session is active and the presentation info passes
	 * the eligibility check.
	 */
	private boolean shouldSendPlaylist() {
		return ChromeController.getInstance().isSessionActive() && 
				isInfoPlaylistEligable();
	}

	/**
	 * Eligible when there is at least one entity, except that a lone video or RealTimes group is
	 * not sent. A lone photo is sent. The single case checks getInitalItem rather than the list
	 * entry.
	 */
	private boolean isInfoPlaylistEligable() {
	    boolean eligable = true;
	    
	    //If there is no presentation info, or the presentation info does not have a list of media entities, we shouldn't bother.
	    if(mMediaPresentationInfo == null || mMediaPresentationInfo.getMediaEntities() == null || mMediaPresentationInfo.getMediaEntities().isEmpty()) {
	        eligable = false;
        } else if(mMediaPresentationInfo.getMediaEntities().size() == 1) {
	        //A single video or RealTimes group is not sent.
	        MediaEntity ent = mMediaPresentationInfo.getInitalItem();
            if(ent.isVideo() || ent.isRealTimesGroup()) {
                eligable = false;
            }
        }
	    return eligable;
	}

	@Override
	public final MediaPresentationInfo pageControllerGetPresentationInfo() {
		return mMediaPresentationInfo;
	}

	@Override
	public final void pageControllerRestartPresentation(MediaPresentationInfo info, Activity activity) {
		startPresentation(info, true, null, activity);
	}
}
