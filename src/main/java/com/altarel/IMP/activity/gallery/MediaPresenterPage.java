/*
 * Provides the shared base for one page of a swipeable media viewer. It inflates the page and its
 * header and footer overlays, binds a media entity with its share and group context, and forwards
 * overlay, menu, key, cast and transfer events to overridable hooks. A page is instantiated first,
 * then bound, then given or denied primary focus as paging moves, then reset and finally
 * destroyed; bindPageToMediaEntity writes to header views that only instantiate creates. Only a
 * primary page holds the pager overlay and the Chromecast listener registration. A nested transfer
 * observer watches state changes for the bound entity and drives the upload state, posting work to
 * the UI thread through the activity.
 */
package com.altarel.IMP.activity.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altarel.IMP.chromecast.ChromeController;
import com.altarel.IMP.chromecast.ChromecastEvent;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.action.ActionSet;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.IMP.ui.chromecast.CCButtonOrigin;
import com.altarel.IMP.ui.chromecast.ChromeDevicePickerButton;
import com.altarel.IMP.ui.menu.Menu;
import com.altarel.IMP.ui.menu.MenuController;
import com.altarel.IMP.ui.menu.MenuItem;
import com.altarel.IMP.ui.viewcontroller.DeviceHelper;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.MediaTransferObserver;
import com.altarel.IMP.ui.viewcontroller.QuickShareUploadViewController;
import com.altarel.IMP.ui.viewcontroller.sharing.ShareDialog;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.AppEnvironment;
import com.altarel.util.IMPUtil;
import com.altarel.util.TagLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Suppresses the lint warning for inflating with a null parent, which createHeaderOverlayLayout
 * does because the header is handed to the pager overlay through viewProviderGetHeaderView rather
 * than attached here.
 */
@SuppressLint("InflateParams")
abstract class MediaPresenterPage implements MediaPresenterPagerOverlay.OnVisibilityChangeListener,
        MediaPresenterPagerOverlay.ViewProvider,
        ChromeController.ChromecastListener,
        ChromeController.Presenter,
        MenuController.CompletionListener,
        MediaActionViewController.Listener {
    // region Constants

    protected static final int NO_OVERLAY_TIMEOUT = -1;

    // endregion

    // region Types

    protected enum UploadingStates {
        WaitForUpload,  // Wait for Upload
        Uploading,      // Uploading
        UploadDone      // Upload Done
    }

    protected interface MediaItemRefreshCompletionHandler {
        public void onMediaItemRefreshCompleted(boolean completed);
    }

    /**
     * Implemented by the pager host and attached through setPageController; every call site in
     * this class checks for null first, so a page without a controller ignores paging and finish
     * requests.
     */
    public interface PageController {
        void pageControllerFinishPresentation();

        void pageControllerRestartPresentation(MediaPresentationInfo restartInfo, Activity caller);

        void pageControllerSetIsPagingEnabled(boolean isPagingEnabled);

        MediaPresentationInfo pageControllerGetPresentationInfo();
    }

    /**
     * Reacts only to state-change notifications whose transfer belongs to the bound entity.
     * Transfers with source device type 8 map their state to the upload handlers: 2 to started, 4
     * to completed, 5 or 6 to failed, any other state ignored; transfers from other sources react
     * only to state 4.
     */
    private class CustomMediaTransferObserver extends MediaTransferObserver {
        @Override
        public void handleNotification(String type, Object source, Object data) {
            if (type.equals("transfer.state.change")) {
                Transfer transfer = (Transfer) data;
                // The entity is matched by global persistent ID, so a transfer for a different
                // item, or one with a null ID, is dropped here.
                if (MediaPresenterPage.this.isPageBoundToMediaEntity(transfer.getMediaItem())) {
                    if (transfer.getSourceDeviceType() == 8) {
                        switch (transfer.getState()) {
                            case 2:
                                onCloudUploadStarted();
                                break;
                            case 4:
                                onCloudUploadCompleted();
                                break;
                            case 5:
                            case 6:
                                onCloudUploadFailed();
                                break;
                            default:
                                break;
                        }
                    } else if (transfer.getState() == 4) {
                        onTransferCompleted();
                    }
                }
            }

            // Runs after the page-specific handling, so the base observer still receives every
            // notification, matching or not.
            super.handleNotification(type, source, data);
        }
    }

    // endregion

    // region Member Variables

    protected Activity mActivity;
    /**
     * Set by bindPageToMediaEntity; presenterDidReceivePrimaryFocus passes its own position to the
     * hook and does not update this field.
     */
    protected int mPagePosition;
    protected PageController mPageController;

    private View mRootView;
    private View mHeaderOverlay;
    private View mFooterOverlay;
    private TextView mTitleView;
    private ImageButton mMenuButton;
    private ImageButton mShareButton;
    private ImageButton mEditButton;
    private MenuController mMenuController;
    private MediaActionViewController mActionMenuController;
    private ChromeDevicePickerButton mChromeCastButton;

    /**
     * Set only at the end of destroy and never cleared, so a destroyed page stays marked for its
     * lifetime.
     */
    private boolean mIsPageDestroyed;
    /**
     * Moved by the cloud upload handlers on the UI thread and returned to WaitForUpload by
     * resetPage.
     */
    private UploadingStates mUploadingState = UploadingStates.WaitForUpload;
    /**
     * Holds the share event exactly as passed to bindPageToMediaEntity, possibly null;
     * mSocialContext holds the same value or, when it is null, the entity's conversation event.
     */
    private ShareEvent mOriginalSocialContext;
    private ShareEvent mSocialContext;
    private MediaItemGroup mGroupContext;
    private CustomMediaTransferObserver mMediaTransferObserver;

    private MediaEntity mMediaEntity;
    /**
     * Non-null only while this page is primary; every overlay helper below checks for null, so
     * overlay calls on a non-primary page do nothing.
     */
    private MediaPresenterPagerOverlay mPagerOverlay;
    private boolean mAutoStartModeEnabled;
    /**
     * True between presenterDidReceivePrimaryFocus and either presenterLostPrimaryFocus or
     * resetPage.
     */
    private boolean mIsPrimaryPage;

    // endregion

    // region Construcion

    public MediaPresenterPage(Activity activity) {
        mActivity = activity;
        mIsPageDestroyed = false;
    }

    // endregion

    // region Public Methods

    public final synchronized View instantiate() {
        LayoutInflater inflater = mActivity.getLayoutInflater();

        // ensure that mMediaTransferObserver is instantiated before interior views are created
        mMediaTransferObserver = new CustomMediaTransferObserver();

        // create views
        mRootView = createPageLayout(inflater);
        // The header has to be built here because bindPageToMediaEntity writes to the title view
        // and edit button it creates. Header and footer are kept for the pager overlay, which
        // fetches them through the view provider getters, and only the root is returned.
        mHeaderOverlay = createHeaderOverlayLayout(inflater);
        mFooterOverlay = createFooterOverlayLayout(inflater);

        return mRootView;
    }

    /**
     * Tears down in a fixed order: the cast presenter binding is dropped, resetPage unbinds the
     * entity and listeners, doDestroy lets subclasses release their parts, and only then are
     * views, controllers and the activity released. After this, runOnUiThread drops work and
     * getResources cannot be used.
     */
    public final synchronized void destroy() {
        // unbind this page as cast presenter
        if (ConfigManager2.getConfig().isChromecastEnabled() && isPageContentCastable()) {
            ChromeController.getInstance().setPresenter(null);
        }

        // reset the page to its initial state
        resetPage();

        // allow derived classes to tear down first
        doDestroy();

        // intermediate members
        if (mPagerOverlay != null) {
            mPagerOverlay.doCleanUp();
            mPagerOverlay = null;
        }

        // page view elements
        mHeaderOverlay = null;
        mFooterOverlay = null;
        mTitleView = null;
        mMenuButton = null;
        mRootView = null;
        mShareButton = null;
        mEditButton = null;
        mMenuController = null;
        mActionMenuController = null;
        mMediaTransferObserver = null;
        mPageController = null;
        mChromeCastButton = null;

        // page model elements
        mOriginalSocialContext = null;
        mSocialContext = null;
        mGroupContext = null;
        mActivity = null;

        mIsPageDestroyed = true;
    }

    public final synchronized View getRootView() {
        return mRootView;
    }

    public ShareEvent getSocialContext() {
        return mSocialContext;
    }

    public final synchronized boolean isPageDestroyed() {
        return mIsPageDestroyed;
    }

    /**
     * Rebinds the entity without the context, header and overlay updates that
     * bindPageToMediaEntity performs; only the transfer observer is pointed at the new entity.
     */
    protected final synchronized void xSetBoundMediaEntity(MediaEntity mediaEntity) {
        mMediaEntity = mediaEntity;

        this.updateMediaTransferObserver();
    }

    public final synchronized MediaEntity getBoundMediaEntity() {
        return mMediaEntity;
    }

    /**
     * Returns null when nothing is bound or when the bound entity is not a MediaItem.
     */
    public synchronized MediaItem getBoundMediaItem() {
        return mMediaEntity instanceof MediaItem ? (MediaItem) mMediaEntity : null;
    }

    /**
     * Two entities count as the same when their global persistent IDs are equal: a bound ID "a1"
     * against an item with ID "a1" gives true, while a null argument, no bound entity or a null
     * bound ID each give false.
     */
    public boolean isPageBoundToMediaEntity(MediaEntity mediaItem) {
        boolean isBound = false;
        if (mMediaEntity != null && mediaItem != null) {
            String mediaItemGPID = mMediaEntity.getGlobalPersistentID();
            if (mediaItemGPID != null)
                isBound = mediaItemGPID.equals(mediaItem.getGlobalPersistentID());
        }

        return isBound;
    }

    /**
     * Needs instantiate to have run, since the title view is written unconditionally and the edit
     * button whenever editing is enabled in config. Steps run in order: contexts, entity and
     * position, header, transfer observer, overlay share, the subclass binding hook, and last URL
     * resolving, so the hook sees a fully bound page before resolving starts.
     */
    public synchronized void bindPageToMediaEntity(MediaEntity mediaEntity, ShareEvent socialContext,
                                                   MediaItemGroup groupContext, boolean startInAutoStartMode, int pagePosition) {
        mOriginalSocialContext = socialContext;
        mSocialContext = mOriginalSocialContext;
        mGroupContext = groupContext;

        // Without an explicit share event the entity's conversation event is used, while
        // mOriginalSocialContext keeps the null that was passed.
        if (mSocialContext == null) {
            mSocialContext = mediaEntity.getConversationEvent();
        }

        mMediaEntity = mediaEntity;
        mPagePosition = pagePosition;

        boolean headerTitleVisible = isHeaderTitleVisible();
        mTitleView.setVisibility(headerTitleVisible ? View.VISIBLE : View.GONE);

        // enable/disable edit button based on conditions
        if (ConfigManager2.getConfig().isEditEnabled()) {
            mEditButton.setVisibility(isEditable() ? View.VISIBLE : View.GONE);
        }

        if (headerTitleVisible)
            setHeaderTitle(getHeaderTitle());

        this.updateMediaTransferObserver();

        // Only a primary page has an overlay; a page bound while not primary gets its share pushed
        // later in presenterDidReceivePrimaryFocus.
        if (mPagerOverlay != null)
            mPagerOverlay.setShare(mMediaEntity, mSocialContext);

        mAutoStartModeEnabled = startInAutoStartMode;

        doBindPageToMediaEntity(mMediaEntity);
        startMediaUrlResolving(mMediaEntity, mAutoStartModeEnabled);
    }

    /**
     * The default reports completion to the adapter synchronously, inside this call.
     */
    public void startResolvingArtwork(MediaPresenterAdapter adapter) {
        // call adapter.mediaPresenterPageDidResolveArtwork(this) to notify the presenter of the result

        adapter.mediaPresenterPageDidResolveArtwork(this);
    }

    public void cancelResolvingArtwork() {
        // by default, do nothing
    }

    /**
     * Only the first down event of the Menu key is handled here, because the repeat count must be
     * 0: TVs show the overlay, other devices toggle the page menu, and both consume the key. Every
     * other event, including Menu key-up and repeats, goes to handleOnKeyEvent, which returns
     * false by default and so leaves the key unconsumed.
     */
    public final boolean onKeyEvent(int keyCode, KeyEvent event) {
        boolean consumed = true;
        boolean onKeyDown = (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getRepeatCount() == 0);
        DeviceClassifier dc = DeviceClassifier.getInstance();
        boolean isTV = dc.isTv();

        // generic key handling
        if (keyCode == KeyEvent.KEYCODE_MENU && onKeyDown) {
            if (isTV) {
                showOverlay();
            } else {
                // consume the menu key for the mobile device cases
                handleMenuButton();
            }

        } else {
            consumed = handleOnKeyEvent(keyCode, event);
        }

        return consumed;
    }

    // region Presentation (Cast) Support

    @Override
    public final MediaItem getPresentedItem() {
        // The cast is unchecked, so a bound entity that is not a MediaItem throws
        // ClassCastException, while no binding returns null.
        return (MediaItem) getBoundMediaEntity();
    }

    public void pausePresentation() {
        // override
    }

    public void suspendPresentation() {
        // override
    }

    public void resumePresentationAfterPause() {
        // override
    }

    public void resumePresentationAfterSuspend() {
        // override
    }

    @Override
    public void closePresenter() {
        // override
    }

    // endregion

    // endregion

    // region Protected Methods

    protected final void setPageController(PageController pageController) {
        // Attaching a controller turns paging on at once; passing null only detaches, with no call
        // made.
        mPageController = pageController;

        if (mPageController != null)
            mPageController.pageControllerSetIsPagingEnabled(true);
    }

    protected final synchronized UploadingStates getUploadingState() {
        return mUploadingState;
    }

    protected final synchronized void setUploadingState(UploadingStates uploadingState) {
        mUploadingState = uploadingState;
    }

    protected final synchronized boolean isAutoStartModeEnabled() {
        return mAutoStartModeEnabled;
    }

    protected final synchronized boolean isPrimaryPage() {
        return mIsPrimaryPage;
    }

    protected final int getPagePosition() {
        return mPagePosition;
    }

    protected final MediaPresenterPagerOverlay getPagerOverlay() {
        return mPagerOverlay;
    }

    protected final void toggleOverlay() {
        if (mPagerOverlay != null)
            mPagerOverlay.toggleOverlay();
    }

    protected final void setIsTimeoutModeEnabled(boolean isTimeoutModeEnabled) {
        if (mPagerOverlay != null) {
            mPagerOverlay.setIsTimeoutModeEnabled(isTimeoutModeEnabled);
        }
    }

    protected final void showOverlay() {
        if (mPagerOverlay != null)
            mPagerOverlay.showOverlay();
    }

    protected final boolean isOverlayShown() {
        return ((mPagerOverlay != null) && mPagerOverlay.isOverlayShown());
    }

    protected final void showOverlay(int milliseconds) {
        if (mPagerOverlay != null)
            mPagerOverlay.showOverlay(milliseconds);
    }

    protected final void showOverlay(int milliseconds, boolean makeTransient) {
        if (mPagerOverlay != null)
            mPagerOverlay.showOverlay(milliseconds, makeTransient);
    }

    /**
     * Also dismisses an open page menu and drops its controller, so the next menu press builds a
     * fresh menu.
     */
    protected final void hideOverlay(boolean animated) {
        if (mPagerOverlay != null) {
            mPagerOverlay.hideOverlay(animated);
        }

        if (mMenuController != null) {
            mMenuController.dismiss();
            mMenuController = null;
        }
    }

    protected final void hideOverlay() {
        hideOverlay(true);
    }

    /**
     * Returns -1, the same value as NO_OVERLAY_TIMEOUT, when the page has no overlay.
     */
    protected final int getOverlayTimeOut() {
        return mPagerOverlay != null ? mPagerOverlay.getOverlayTimeOut() : -1;
    }

    protected final void setAlternateHeaderView(View overlay) {
        if (mPagerOverlay != null)
            mPagerOverlay.setAlternateHeaderOverlay(overlay);
    }

    protected final void setUpsellHeaderView(View overlay) {
        if (mPagerOverlay != null)
            mPagerOverlay.setUpsellHeaderOverlay(overlay);
    }

    protected final void setIsPagingEnabled(boolean isPagingEnabled) {
        if (mPageController != null)
            mPageController.pageControllerSetIsPagingEnabled(isPagingEnabled);
    }

    protected final void finishPresentation() {
        if (mPageController != null)
            mPageController.pageControllerFinishPresentation();
    }

    /**
     * The button is enabled only when both the caller and the config allow it; for example enabled
     * true with the menu disabled in config leaves it disabled. A null button, before instantiate
     * or after destroy, is ignored.
     */
    protected final void setMenuButtonEnabled(boolean enabled) {
        if (mMenuButton != null)
            mMenuButton.setEnabled(enabled && ConfigManager2.getConfig().isMenuEnabled());
    }

    protected final void setShareButtonEnabled(boolean enabled) {
        if (mShareButton != null)
            mShareButton.setEnabled(enabled && ConfigManager2.getConfig().isShareEnabled());
    }

    protected final void setChromeCastButtonEnabled(boolean enabled) {
        if (mChromeCastButton != null)
            mChromeCastButton.setEnabled(enabled);
    }

    /**
     * Returns false for share dialogs and quick-share upload controllers and true for any other
     * object, including null, since instanceof is false for null.
     */
    protected boolean doRestartPlaybackAfterDialogDeactivated(Object dialog) {
        if (dialog instanceof ShareDialog || dialog instanceof QuickShareUploadViewController) {
            // do not restart
        } else {
            // all other dialogs, by default return true
            return true;
        }
        return false;
    }

    // endregion

    // region Private Methods

    public final void resetPage() {
        // first allow derived classes to handle the reset
        doResetPage();

        // remove listener AFTER derived page instance has had a chance to cleanup
        // allows presenter to send deactivate messages if casting were to be ended before removing listener
        if (ConfigManager2.getConfig().isChromecastEnabled())
            ChromeController.getInstance().removeListener(this);

        // clean up the media entity and display bindings
        if (mMediaTransferObserver != null) {
            // Clearing both bindings stops the observer tracking the old entity; the observer
            // object itself stays for the next bind.
            mMediaTransferObserver.setMediaEntity(null);
            mMediaTransferObserver.setDisplay(null);
        }

        // unbind entities

        setUploadingState(UploadingStates.WaitForUpload);

        // Dropping the overlay and the primary flag means a reset page must receive primary focus
        // again before any overlay call has an effect.
        mOriginalSocialContext = null;
        mSocialContext = null;
        mGroupContext = null;
        mMediaEntity = null;
        mPagerOverlay = null;
        mAutoStartModeEnabled = false;
        mIsPrimaryPage = false;
    }

    /**
     * Drops the overlay and the Chromecast listener before calling the subclass hook, so the hook
     * runs with the page already non-primary. The cast presenter binding set on focus is left in
     * place here; destroy clears it.
     */
    public final void presenterLostPrimaryFocus() {
        mPagerOverlay = null;

        // remove chromecast listeners
        mIsPrimaryPage = false;
        if (ConfigManager2.getConfig().isChromecastEnabled())
            ChromeController.getInstance().removeListener(this);

        onPresenterPrimaryFocusLost();
    }

    /**
     * Moves the visibility listener from any previous overlay to the new one, so the old overlay
     * stops calling this page. The page becomes cast presenter only when isPageContentCastable is
     * true, but always listens for cast events while Chromecast is enabled. The share reaches the
     * overlay before the subclass hook runs.
     */
    public final void presenterDidReceivePrimaryFocus(int pagePosition, MediaPresenterPagerOverlay pagerOverlay) {
        if (mPagerOverlay != null)
            mPagerOverlay.setOnVisibilityChangeListener(null);

        mPagerOverlay = pagerOverlay;

        if (mPagerOverlay != null)
            mPagerOverlay.setOnVisibilityChangeListener(this);

        mIsPrimaryPage = true;

        // add chromecast listeners
        if (ConfigManager2.getConfig().isChromecastEnabled()) {
            // only set this presenter as being used by chromecast if its content can be cast
            if (isPageContentCastable())
                ChromeController.getInstance().setPresenter(this);

            ChromeController.getInstance().addListener(this);
        }

        if (mPagerOverlay != null)
            mPagerOverlay.setShare(mMediaEntity, mSocialContext);

        onPresenterPrimaryFocusReceived(pagePosition);
    }

    /**
     * A null selectedItem skips the action in onMenuItemChoice but still restores the overlay;
     * clearing the controller afterwards lets the next menu press build a new menu.
     */
    @Override
    public final void menuControllerDidComplete(MenuController menuController, MenuItem selectedItem, int position) {
        // respond to the selected item
        onMenuItemChoice(selectedItem);

        mMenuController = null;
    }

    /**
     * A subclass returning true from onMenuItemSelected takes over the item and the action
     * controller is skipped; otherwise the controller built by getMenuForMediaEntity performs it.
     * The overlay is then shown with its current timeout, replacing the untimed display set when
     * the menu opened.
     */
    protected void onMenuItemChoice(MenuItem selectedItem) {
        if (selectedItem != null) {
            boolean encouragementPurchase = onMenuItemSelected(selectedItem);
            if (!encouragementPurchase) {
                mActionMenuController.performMenuItem(selectedItem);
            }
        }

        // restore the overlay upon returning from the selection
        this.showOverlay(getOverlayTimeOut());
    }

    /**
     * Each of the three action callbacks is reposted to the UI thread, so the hooks always run
     * there, and is dropped once destroy has released the activity.
     */
    @Override
    public final void mediaActionViewControllerWillPerformAction(final MediaActionViewController sender, final int action) {
        // call on UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onMediaActionViewControllerWillPerformAction(sender, action);
            }
        });
    }

    @Override
    public final void mediaActionViewControllerPresentationDidComplete(final MediaActionViewController sender, final int action, final boolean canceled) {
        // call on UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onMediaActionViewControllerPresentationDidComplete(sender, action, canceled);
            }
        });
    }

    @Override
    public final void mediaActionViewControllerActionDidComplete(final MediaActionViewController sender, final int action, final Object result) {
        // call on UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onMediaActionViewControllerActionDidComplete(sender, action, result);
            }
        });
    }

    /**
     * The overlay visibility callbacks pass straight to the overridable hooks; the will-show and
     * will-hide results go back to the overlay and both default to true.
     */
    @Override
    public final boolean pagerOverlayWillShow() {
        return onPagerOverlayWillShow();
    }

    @Override
    public final void pagerOverlayDidShow() {
        onPagerOverlayDidShow();
    }

    @Override
    public final boolean pagerOverlayWillHide() {
        return onPagerOverlayWillHide();
    }

    @Override
    public final void pagerOverlayDidHide() {
        onPagerOverlayDidHide();
    }

    /**
     * These return the views built in instantiate; the footer is null unless a subclass overrides
     * createFooterOverlayLayout.
     */
    @Override
    public final View viewProviderGetHeaderView() {
        return mHeaderOverlay;
    }

    @Override
    public final View viewProviderGetFooterView() {
        return mFooterOverlay;
    }

    @Override
    public final MediaTransferObserver viewProviderGetMediaTransferObserver() {
        return mMediaTransferObserver;
    }

    @Override
    public boolean viewProviderIsOverlayTimeOutEnabled() {
        return false;
    }

    // endregion

    // region Internal Methods

    protected final void updateMediaTransferObserver() {
        // Does nothing before instantiate or after destroy, when no observer exists.
        if (mMediaTransferObserver != null) {
            mMediaTransferObserver.setMediaEntity(mMediaEntity);
        }
    }

    /**
     * Called while the header is built inside instantiate, so subclasses must answer before any
     * entity is bound.
     */
    protected abstract CCButtonOrigin getChromecastButtonOrigin();

    public abstract int viewCountIncrease(String sourceID);

    // endregion

    // region Private Methods

    private View createHeaderOverlayLayout(LayoutInflater inflater) {
        // create the header from media_presenter_header.
        View header = inflater.inflate(R.layout.media_presenter_header, null, false);

        // initialize the page context members
        mTitleView = (TextView) header.findViewById(R.id.title_view);

        // Edit button find and set clickholder
        mEditButton = (ImageButton) header.findViewById(R.id.edit_button);
        // Each header button forwards to a handler; the menu button toggles the menu the same way
        // the Menu key does on non-TV devices.
        mEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onEdit();
            }
        });

        mMenuButton = (ImageButton) header.findViewById(R.id.menu_button);
        mMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleMenuButton();
            }
        });

        // ChromeCast stuff
        mChromeCastButton = (ChromeDevicePickerButton) header.findViewById(R.id.chrome_device_picker_button);
        // The button shows only when Chromecast is enabled in config and the controller reports an
        // available route at the moment the header is created.
        mChromeCastButton.setOriginLocation(getChromecastButtonOrigin());
        if (ConfigManager2.getConfig().isChromecastEnabled() && ChromeController.getInstance().isRouteAvailable())
            mChromeCastButton.setVisibility(View.VISIBLE);
        else
            mChromeCastButton.setVisibility(View.GONE);

        mShareButton = (ImageButton) header.findViewById(R.id.share_button);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleShareButton();
            }
        });

        // Called last, after all buttons are found and wired, so subclasses can adjust them.
        onHeaderOverlayLayoutCreated(header);

        return header;
    }

    /**
     * A null title is shown as empty text; nothing happens before the header exists or after
     * destroy.
     */
    protected final void setHeaderTitle(String title) {
        if (mTitleView != null)
            mTitleView.setText(title == null ? "" : title);
    }

    /**
     * True when the bound entity has flag bit 0x40000 set; false when nothing is bound.
     */
    protected final boolean isTransientLocalItem() {
        MediaEntity mediaEntity = getBoundMediaEntity();
        return (mediaEntity != null && (mediaEntity.getFlags() & 0x40000) != 0);
    }

    /**
     * Toggles the page menu. With none open it builds one, lets subclasses add items, and shows it
     * only when it has items, keeping the overlay up with no timeout and not transient while it is
     * open. With one open it dismisses it and shows the overlay with its normal timing.
     */
    private void handleMenuButton() {
        if (mMenuController == null) {
            Menu menu = getMenu();
            doAttachMenuItems(menu);

            // A null or empty menu opens nothing and leaves the overlay timing unchanged.
            boolean hasMenu = (menu != null && menu.getItemCount() != 0);

            if (hasMenu) {
                // keep the overlay visible without timeout while the menu is shown
                showOverlay(NO_OVERLAY_TIMEOUT, false);
                mMenuController = new MenuController(menu);
                mMenuController.show(mMenuButton, this);
            }
        } else {
            mMenuController.dismiss();
            showOverlay();
        }
    }

    /**
     * Needs a bound entity, since getMenuForMediaEntity reads it without a null check.
     */
    protected Menu getMenu() {
        return getMenuForMediaEntity(getBoundMediaEntity());
    }

    /**
     * Builds a fresh action controller on every call, replacing the one onMenuItemChoice uses,
     * from the entity's share state, a selection of the entity, the group context and the
     * connected devices matching the entity's device type mask. Registering this page as listener
     * routes action progress to the three UI-thread callbacks.
     */
    protected Menu getMenuForMediaEntity(MediaEntity entity) {
        Menu menu = Menu.createDark();

        // create the action manager and configure it
        int shareState = entity.getShareState();
        Selection selection = new Selection(entity);

        mActionMenuController = new MediaActionViewController(null, mGroupContext, selection,
                createAllowedActionSet(shareState));

        // add device types
        ArrayList<Device> devices = DeviceManager.getInstance().getConnectedDevices(
                entity.getDeviceTypeMask());
        mActionMenuController.setDevices(devices);
        mActionMenuController.setListener(this);

        // build the menu
        mActionMenuController.buildMenu(menu);

        return menu;
    }

    // endregion

    // region <Management Methods>

    private void onTransferCompleted() {
        // override
    }

    /**
     * Failure resets the state to WaitForUpload on the UI thread, then calls the subclass hook.
     */
    private void onCloudUploadFailed() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MediaPresenterPage.this.setUploadingState(UploadingStates.WaitForUpload);
                handleOnCloudUploadFailed();
            }
        });
    }

    /**
     * Completion moves the state to UploadDone on the UI thread.
     */
    private void onCloudUploadCompleted() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MediaPresenterPage.this.setUploadingState(UploadingStates.UploadDone);
            }
        });
    }

    /**
     * A start moves the state to Uploading on the UI thread before calling the subclass hook, so
     * the hook already sees the new state.
     */
    private void onCloudUploadStarted() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MediaPresenterPage.this.setUploadingState(UploadingStates.Uploading);
                handleOnUploadStarted();
            }
        });
    }

    protected boolean isEditable() {
        return false;
    }

    protected void onEdit() {
        // override
    }

    // endregion

    // region <Share Methods>

    protected void handleShareButton() {
        // Shares through a fresh action controller on which this page is not set as listener, so
        // share progress does not reach this page's action callbacks.
        MediaEntity mediaEntity = getBoundMediaEntity();
        ActionManager.getInstance().shareEntity(mediaEntity, new MediaActionViewController());
    }

    /**
     * Returns an empty string when nothing is bound.
     */
    protected String getHeaderTitle() {
        return mMediaEntity != null ? mMediaEntity.getTitle() : "";
    }

    protected void onMediaTitleDidChange(String newTitle) {
        // override
    }

    protected boolean isHeaderTitleVisible() {
        return false;
    }

    protected boolean isScrollableHorizontally() {
        return false;
    }

    protected boolean isScrollableVertically() {
        return false;
    }

    protected boolean canScrollHorizontally(MotionEvent e, float dX, float dY) {
        return false;
    }

    protected boolean canScrollVertically(MotionEvent e, float dX, float dY) {
        return false;
    }

    protected void onPageScrollingStarted() {
        // override
    }

    protected void onPageScrollingCompleted() {
        // override
    }

    /**
     * A hidden overlay stays hidden; only one already visible is shown again.
     */
    protected void onPageScrolled(int selectedPage, int previousPage,
                                  MediaPresenterAdapter.ScrollingDirection scrollingDirection) {
        if (isOverlayShown()) {
            // reset the overlay timeout
            showOverlay();
        }
    }

    protected boolean onBackKeyPressed() {
        return false;
    }

    protected boolean handleOnKeyEvent(int keyCode, KeyEvent event) {
        return false;
    }

    protected void startMediaUrlResolving(MediaEntity media, boolean startMediaInAutoStartMode) {
        // override to obtain a media URL
    }

    protected boolean shouldReceiveDialogActivationCallbacks(Object dialog) {
        return false;
    }

    protected void dialogDidDeactivated(Object dialog, boolean shouldRestartMediaIfAppropriate) {
        // listener for when a dialog is closed or cancelled
    }

    protected void dialogDidActivated(Object dialog) {
        // override
    }

    /**
     * Reads through the activity, so it works only between construction and destroy.
     */
    protected Resources getResources() {
        return mActivity.getResources();
    }

    protected String getString(int resId) {
        return getResources().getString(resId);
    }

    /**
     * Posts through the activity; once destroy has nulled it, the runnable is dropped without
     * running.
     */
    protected final void runOnUiThread(Runnable runnable) {
        if (mActivity != null) {
            mActivity.runOnUiThread(runnable);
        }
    }

    /**
     * Requires a bound entity. All four tests must pass: the AppEnvironment version check, a
     * logged-in cloud user (the only thing cloudOrTV holds), isRealTimesVideo returning false, and
     * a device type match against mask 33291.
     */
    protected final boolean canDisplayRtOptions() {
        boolean cloudOrTV = DeviceHelper.isCloudUserLoggedIn();

        return AppEnvironment.isJellyBeanMr2OrLater() && cloudOrTV &&
                !mMediaEntity.isRealTimesVideo() &&
                IMPUtil.matchesDeviceType(mMediaEntity, 33291);
    }

    /**
     * True only when Chromecast is enabled in config and the controller reports an active device.
     */
    protected final boolean isChromeSessionActive() {
        return ConfigManager2.getConfig().isChromecastEnabled() && ChromeController.getInstance().hasActiveDevice();
    }

    // endregion

    // region Chromecast Implementation Methods

    @Override
    public void onEvent(ChromecastEvent event) {
        // Both session events are ignored by default; subclasses override to react.
        switch (event) {
            case SESSION_CONNECTED:
            case SESSION_DISCONNECTED:
                break;
        }
    }

    @Override
    public void onThumbnailLoaded() {

    }

    @Override
    public void onMediaStatusUpdated(MediaItem mediaItem, String status, int code) {
        // override to handle notifications

    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // Override to handle overlay changes
    }

    // region Chrome Presentation (Cast) Default Implementation

    protected boolean isPageContentCastable() {
        // With this default false, focus changes and destroy never register or clear the page as
        // cast presenter, though it still listens for cast events.
        return false;
    }

    /**
     * Default set of allowed actions
     *
     * @param shareState share state of the bound entity
     * @return {@link com.altarel.IMP.ui.action.ActionSet}
     */
    protected ActionSet createAllowedActionSet(int shareState) {
        // The shareState argument is ignored here; the set always holds the single action 13.
        ActionSet actions = new ActionSet();
        actions.add(13);
        return actions;
    }

    /**
     * Only entities the action manager reports as cloud-available are marked, through
     * markAsShared, and the call returns before completion. The callback ignores the done, failed
     * and cancelled lists and logs each caught exception.
     */
    protected void markMediaEntityAsWatched() {
        // must use assigned entity
        MediaEntity entity = getBoundMediaEntity();

        if (entity != null) {
            ActionManager mgr = ActionManager.getInstance();

            if (mgr.isCloudAvailable(entity)) {
                // mark cloud items as viewed
                mgr.markAsShared(entity, new ActionManager.ActionCompletionCallback() {
                    @Override
                    public void actionManagerDidCompleteAction(ActionManager manager, int action, String operationText, List<MediaEntity> doneEntities, List<MediaEntity> failedEntities, List<MediaEntity> cancelledEntities, List<Exception> caughtExceptions) {
                        if (caughtExceptions != null && caughtExceptions.size() != 0) {
                            for (Exception ex : caughtExceptions) {
                                TagLogger.error("RP-Share", ex.getMessage(), ex);
                            }
                        }
                    }
                });
            }
        }
    }

    // endregion

    // endregion

    // region Event Handling

    protected void handleOnItemRefreshed() { /* override */ }

    protected void handleOnCloudUploadFailed() { /* override */ }

    protected void handleOnCloudUploadCompleted() { /* override */ }

    protected void handleOnUploadStarted() { /* override */ }

    // endregion

    // region Protected (Overridables) Methods

    protected void doAttachMenuItems(Menu menu) {
        // override
    }

    /**
     * Returning true takes over the item, and onMenuItemChoice then skips the action controller.
     */
    protected boolean onMenuItemSelected(MenuItem menuItem) {
        return false;
    }

    protected void onMediaActionViewControllerPresentationDidComplete(MediaActionViewController sender, int action, boolean canceled) {
        // override
    }

    protected void onMediaActionViewControllerWillPerformAction(MediaActionViewController sender, int action) {
        // override this to receive notification for the earliest possible client/server-bound operation
    }

    protected void onMediaActionViewControllerActionDidComplete(MediaActionViewController sender, int action, Object result) {
        // override
    }

    protected void onPagerOverlayDidShow() {
        // override to handle overlay show completion
    }

    protected boolean onPagerOverlayWillShow() {
        // override to customize visibility
        return true;
    }

    protected boolean onPagerOverlayWillHide() {
        // override to customize visibility
        return true;
    }

    protected void onPagerOverlayDidHide() {
        // override to handle overlay hide completion
    }

    // endregion

    // region Creation Methods

    protected View createContentOverlayLayout(LayoutInflater inflater) {
        return null;
    }

    protected View createFooterOverlayLayout(LayoutInflater inflater) {
        return null;

    }

    /**
     * Supplies the root returned by instantiate; with this null default, getRootView stays null
     * unless a subclass builds a layout.
     */
    protected View createPageLayout(LayoutInflater inflater) {
        return null;
    }

    protected void onHeaderOverlayLayoutCreated(View header) {
        // override
    }

    // endregion

    // region Binding Methods

    protected void doDestroy() {
        // override
    }

    /**
     * Called near the end of bindPageToMediaEntity, after the header, observer and overlay share
     * are updated and before URL resolving starts.
     */
    protected void doBindPageToMediaEntity(MediaEntity mediaEntity) {
        // override
    }

    // endregion

    // region Reset/Primary Focus Methods

    protected void doResetPage() {
        // override
    }

    /**
     * Runs after the overlay, cast registration and overlay share are in place.
     */
    protected void onPresenterPrimaryFocusReceived(int pagePosition) {
        // override
    }

    /**
     * Runs after the overlay and the cast listener have been dropped.
     */
    protected void onPresenterPrimaryFocusLost() {
        // override
    }

    // endregion

    // endregion
}
