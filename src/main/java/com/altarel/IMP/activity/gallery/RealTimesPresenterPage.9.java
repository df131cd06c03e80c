package com.altarel.IMP.activity.gallery;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.Choreographer;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.altarel.IMP.chromecast.ChromecastEvent;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.device.PlayerInvocationManager;
import com.altarel.IMP.device.User;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.purchase.GooglePlayPurchaseFlow;
import com.altarel.IMP.purchase.Offer;
import com.altarel.IMP.purchase.PurchaseFlow;
import com.altarel.IMP.realtimes.MediaItemResolver;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.engine.ErrorListener2;
import com.altarel.IMP.realtimes.engine.LastFrameListener;
import com.altarel.IMP.realtimes.engine.PlaybackListener;
import com.altarel.IMP.realtimes.engine.PreparedListener;
import com.altarel.IMP.realtimes.engine.InfoListener;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController.AlertListItem;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.IMP.ui.viewcontroller.DeviceHelper;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.NetworkMonitor2;
import com.altarel.util.NotificationObserver;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@TargetApi(18)
public final class RealTimesPresenterPage extends MediaPresenterPage implements Choreographer.FrameCallback, SurfaceHolder.Callback, View.OnClickListener, RealTimesConfigurationController.OnConfigChangeListener, RealTimesPlayerControlsView.ControlsVisibilityController, RealTimesPlayerControlsView.PlayerControlsHandler, RealTimesSurfaceView.SurfaceViewOnDoubleTapListener, RealTimesGroup.ProgressHandler, PurchaseFlow.PurchaseListener, ErrorListener2, LastFrameListener, PlaybackListener, PreparedListener, InfoListener, CoachMarkPopover.CompletionHandler, NotificationObserver {

    private View mCancelUpsellHeaderOverlayButton;
    private int mFooterTotalHeight;
    private int mSurfaceHeight;
    private int mSurfaceWidth;
    private ViewGroup mUpsellHeaderOverlay;
    private Button mUpsellHeaderOverlayButton;
    private ImageView mWatermarkOverlay;


    /****************************************************/
    /*                      Events                      */
    /****************************************************/

    // chromecast controller events
    @Override
    public final void onEvent(ChromecastEvent event) {
        // Only device selection acts. All other cast events are ignored.
        switch (event) {
            case CASTING_DEVICE_SELECTED:
                switchToChromeCastPresentation();
                break;
            default:
                break;
        }
    }


    /****************************************************/
    /*                     Compositions                 */
    /****************************************************/

    private boolean shouldDisplayEnforcePurchaseDialog() {
        RealTimesGroup g = (RealTimesGroup) getBoundMediaEntity();
        // All three must hold: a free account, a group without the premium flag, and non-free
        // options set on the group.
        return (DeviceHelper.getAccountType() == User.AccountType.FREE) && !g.getPremiumFlag() && g.hasNonFreeOptionsSet();
    }

    /**
     * A result of 0 asks the config to show the presenter. If that shows nothing, the runnable
     * runs now. Otherwise it waits in mPostPurchaseRunnable for
     * showPurchasedStorySavedDialogIfNeeded. Any other result runs the runnable at once.
     */
    private void handleStorySettingChangedWithPurchase(int purchaseResult, final Runnable runAfterResolve) {
        if (purchaseResult == 0) {
            mPostPurchaseRunnable = runAfterResolve;
            RealTimesGroup originalG = (RealTimesGroup) getBoundMediaEntity();
            mIsPurchaseExecuted = ConfigManager.getConfig().showPresenterForGroup(originalG, this /*purchaseListener*/);
            if (!mIsPurchaseExecuted) {
                if (mPostPurchaseRunnable != null) {
                    mPostPurchaseRunnable.run();
                }
            }
        }
        else if (runAfterResolve != null) {
            runAfterResolve.run();
        }
    }

    private Runnable mPostPurchaseRunnable;

    /**
     * This consumes mIsPurchaseExecuted, so the dialog appears at most once per executed purchase.
     * It returns true when it took over the flow.
     */
    private boolean showPurchasedStorySavedDialogIfNeeded() {
        if (mIsPurchaseExecuted) {
            mIsPurchaseExecuted = false;
            requestPause(false);

            AlertDialogController.showMessageAlert(R.string.purchased_story_saved_title,
                                    R.string.purchased_story_saved_message,
                                    R.string.ok,
                                    new ViewController.PresentationCompletionHandler() {
                                        @Override
                                        public void viewControllerDidFinishPresentation(final ViewController vc, final int result) {
                                            // The deferred runnable runs once and is cleared. If
                                            // playback cannot be requested afterwards, the engine
                                            // is reset for the changed composition.
                                            if (mPostPurchaseRunnable != null) {
                                                mPostPurchaseRunnable.run();
                                                mPostPurchaseRunnable = null;
                                                if (!requestPlaybackInternal()) {
                                                    resetEngineForCompositionChange();
                                                }
                                            }
                                        }
                                    });

            return true;
        }
        else {
            return false;
        }
    }

    private boolean mIsPurchaseExecuted;

    private void displayEnforcePurchaseDialog() {
        requestPause(false);

        ArrayList<AlertListItem> alertItems = new ArrayList<AlertListItem>();
        AlertListItem upgradeItem = new AlertListItem(R.string.upgrade, false);
        AlertListItem resetToFreeItem = new AlertListItem(R.string.reset_to_free, false);
        upgradeItem.setLines(1);
        resetToFreeItem.setLines(1);
        // Order matters: index 0 is the upgrade item and index 1 the reset item, matching the
        // cases below.
        alertItems.add(upgradeItem);
        alertItems.add(resetToFreeItem);

        Resources resources = getResources();
        AlertDialogController alertDialogController = new AlertDialogController();
        alertDialogController.setMessageText(resources.getString(ConfigManager.getConfig().getEnforcePurchaseTitleId(),
                                                                Theme.getDefaultTargetDuration() / 1000L));
        alertDialogController.setTitleText(getString(ConfigManager.getConfig().getPurchasedStoryTitleId()));
        alertDialogController.setButtonLabel(getString(R.string.dialog_button_cancel), 0);
        alertDialogController.setItems(alertItems);
        alertDialogController.setSingleSelect(true);
        alertDialogController.setChoiceMode(ListView.CHOICE_MODE_NONE);
        alertDialogController.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(final ViewController vc, final int result) {
                // A result of 0 is not treated as a list selection.
                if (result != 0) {
                    // list items report their index offset by 1000
                    switch (result - 1000) {
                        case 0:
                            showPurchaseDialog();
                            break;
                        case 1:
                            resetStoryToFreeVersion();
                            break;
                    }
                }
            }
        });
    }

    private void showPurchaseDialog() {
        ConfigManager.getConfig().applyPurchaseOffer(new PurchaseFlow.PurchaseListener() {
            @Override
            public void onPurchaseFinished(final int result) {
                // Only a result of 0 continues, and nothing is run afterwards.
                if (result == 0) {
                    handleStorySettingChangedWithPurchase(result, null);
                }
            }
        });
    }

    private void resetStoryToFreeVersion() {
        RealTimesGroup boundG = (RealTimesGroup) getBoundMediaEntity();
        // A copy is reset and bound, so the previously bound group object is not modified. The
        // watermark check and engine reset then use the new group.
        RealTimesGroup newG = new RealTimesGroup(boundG);
        newG.resetToFree();
        xSetBoundMediaEntity(newG);
        checkWatermarkVisibility(newG);
        resetEngineForCompositionChange();
    }

    private synchronized void switchToChromeCastPresentation() {
        // The group is registered as pending only when the config asks for it, and always before
        // sharing starts.
        if (ConfigManager.getConfig().keepTrackOfCastedGroup()) {
            // Hand the group to the player invocation manager as the pending one
            PlayerInvocationManager invocationManager = PlayerInvocationManager.getInstance();
            invocationManager.setPendingGroup((RealTimesGroup) getBoundMediaEntity());
        }

        ActionManager.getInstance().shareGroup((RealTimesGroup) getBoundMediaEntity());
    }


    /****************************************************/
    /*                       Coachmark                  */
    /****************************************************/

    private  boolean shouldShowCoachmarkPopover() {
        // Both the config switch and the skip key, read with a default of false, must allow it.
        return ConfigManager.getConfig().isCoachmarkEnabled() && !AppConfig.b("rtcreator.should.skip.coachmark.popup", false);
    }

    @Override
    public final void coachmarkPopupDidDismiss(final boolean userTapped) {
        // Playback resumes only when the user tapped the popover, not on other dismissals.
        if (userTapped) {
            requestPlayback();
        }
    }

    @Override
    public final void coachmarkPopupDidShow() {
    }


    /****************************************************/
    /*                   Upsell header view             */
    /****************************************************/

    private void loadStoryUpsellHeaderOverlay() {
        mUpsellHeaderOverlay = (ViewGroup) mActivity
                                                  .getLayoutInflater()
                                                  .inflate(R.layout.realtimes_presenter_page_upsell_header_overlay_layout, null, false);

        mUpsellHeaderOverlayButton = (Button) mUpsellHeaderOverlay
                                                      .findViewById(R.id.top_upsell_view_button_buy);
        // This is posted so the hit rect is read after layout. Before layout it would be empty.
        // The delegate makes the whole layout's area forward touches to the buy button.
        mUpsellHeaderOverlay.post(new Runnable() {
            @Override
            public void run() {
                LinearLayout layoutUseCloudContent = (LinearLayout) mUpsellHeaderOverlay.findViewById(R.id.top_upsell_view_linear_layout_buy);
                if (layoutUseCloudContent != null) {
                    Rect hitRect = new Rect();
                    layoutUseCloudContent.getHitRect(hitRect);

                    TouchDelegate touchDelegate = new TouchDelegate(hitRect, mUpsellHeaderOverlayButton);
                    if (View.class.isInstance(mUpsellHeaderOverlayButton.getParent())) {
                        ((View) mUpsellHeaderOverlayButton.getParent()).setTouchDelegate(touchDelegate);
                    }
                }
            }
        });
        mUpsellHeaderOverlayButton.setOnClickListener(this);

        String formatedButtonLabelString = String.format(
                                                                mActivity.getString(R.string.realtimes_upsel_header_overlay_button_text),
                                                                ConfigManager.getConfig().getPurchaseProductName()
                                                        );
        mUpsellHeaderOverlayButton.setText(formatedButtonLabelString);

        mCancelUpsellHeaderOverlayButton = mUpsellHeaderOverlay
                                                   .findViewById(R.id.top_upsell_view_button_dismiss);
        mCancelUpsellHeaderOverlayButton.setOnClickListener(this);
    }

    private void handleUpsellHeaderOverlayButtonClick() {
        if (!DeviceHelper.isCloudUserLoggedIn()) {
            ConfigManager.getConfig().presentSignIn(mActivity, new ViewController.PresentationCompletionHandler() {
                @Override
                public void viewControllerDidFinishPresentation(final ViewController vc, final int result) {
                }
            });
        } else {
            ConfigManager.getConfig().applyPurchaseOffer(this);
        }
    }

    @Override
    public final void onPurchaseFinished(final int resultCode) {

        // Every tracked outcome reports the same origination and the same monthly offer.
        Map<String, String> callBackParam= new HashMap<String, String>();
        String origination = "Player_Banner";
        callBackParam.put("Origination",origination);
        Offer offer= GooglePlayPurchaseFlow.getInstance().getStoriesPremiumMonthlyOffer();

        // Codes 2, 6, 7 and 11 share one alert and are tracked as unsuccessful. Code 3 shows an
        // alert without tracking. Codes 0, 9 and 10 hide the header. Any other code is ignored.
        switch (resultCode) {
            case 0:
                // The skip key is set and the header removed, so the banner is not offered again.
                AppConfig.a("rtcreator.should.skip.upsell.header.overlay", true);
                setUpsellHeaderView(null);
                EventTracker.getInstance().trackSuccessfulPurchase(offer, callBackParam);
                break;

            case 1:
                EventTracker.getInstance().trackCanceledPurchase(offer, callBackParam);
                break;

            case 2:
                AlertDialogController.showAlert(R.string.purchase_incomplete, R.string.cannot_complete_purchase, R.string.ok, null);
                EventTracker.getInstance().trackUnsuccessfulPurchase(offer,callBackParam);
                break;

            case 3:
                AlertDialogController.showAlert(R.string.purchase_incomplete, R.string.cannot_deliver_purchase, R.string.ok, null);
                break;

            case 4:
                AlertDialogController.showTwoButtonAlert(R.string.offer_expired, R.string.offer_not_available, R.string.update, R.string.cancel_uppercase,
                        null, new ViewController.PresentationCompletionHandler() {
                            @Override
                            public void viewControllerDidFinishPresentation(final ViewController vc, final int result) {
                                // Only result 1 from the two-button alert opens the store.
                                if (result == 1) {
                                    gotoPlaystore();
                                }
                            }
                        });
                break;

            case 6:
                AlertDialogController.showAlert(R.string.purchase_incomplete, R.string.cannot_complete_purchase, R.string.ok, null);
                EventTracker.getInstance().trackUnsuccessfulPurchase(offer,callBackParam);
                break;

            case 7:
                AlertDialogController.showAlert(R.string.purchase_incomplete, R.string.cannot_complete_purchase, R.string.ok, null);
                EventTracker.getInstance().trackUnsuccessfulPurchase(offer,callBackParam);
                break;

            case 11:
                AlertDialogController.showAlert(R.string.purchase_incomplete, R.string.cannot_complete_purchase, R.string.ok, null);
                EventTracker.getInstance().trackUnsuccessfulPurchase(offer,callBackParam);
                break;

            case 9:
                AppConfig.a("rtcreator.should.skip.upsell.header.overlay", true);
                setUpsellHeaderView(null);
                AlertDialogController.showAlertWithDefaultButton(R.string.verizon_billing_already_purchased, R.string.verizon_billing_this_story_is_already_purchased, null);
                break;

            case 10:
                AppConfig.a("rtcreator.should.skip.upsell.header.overlay", true);
                setUpsellHeaderView(null);
                AlertDialogController.showMessageAlert(R.string.verizon_billing_your_account_is_already_paid, R.string.verizon_billing_you_already_have_paid_account, R.string.ok, null);
                break;

            default:
                break;
        }
    }

    private void handleCancelUpsellHeaderOverlayButtonClick() {
        AppConfig.a("rtcreator.should.skip.upsell.header.overlay", true);
        setUpsellHeaderView(null);
    }



    /****************************************************/
    /*                         Watermark                */
    /****************************************************/

    private class UpdateWatermarkPositionRunnable implements Runnable {

        private boolean mHasNavBar;
        private int mControlsOffset;

        private int mNavBarVerticalOffset;
        private int mNavBarHorizontalOffset;
        private int mHeightOffset;
        private int mWidthOffset;

        private Point mDisplayPosition;


        public UpdateWatermarkPositionRunnable() {
            // Whether there is a soft navigation bar is read once, here. initDisplay(false) only
            // measures and does not move the watermark.
            mHasNavBar = DeviceHelper.hasSoftNavigationBar(mActivity);
            initDisplay(false);
        }

        public void initDisplay(boolean refresh) {
            Display display = mActivity.getWindowManager().getDefaultDisplay();

            mDisplayPosition = new Point();
            // getRealSize includes the area covered by the system bars, which is why the
            // navigation bar offsets are subtracted separately below.
            display.getRealSize(mDisplayPosition);

            if (mHasNavBar) {
                // get the navigation bar dimension
                Point p = DeviceHelper.getNavigationBarSize(mActivity);
                // A bar wider than it is tall lies along the bottom and takes vertical space. A
                // taller one lies along the side and takes horizontal space.
                if (p.x > p.y) {
                    // portrait
                    mNavBarVerticalOffset = p.y;
                    mNavBarHorizontalOffset = 0;
                }
                else {
                    // landscape
                    mNavBarVerticalOffset = 0;
                    mNavBarHorizontalOffset = p.x;
                }
            }

            // This is a snapshot taken at init time. A later change to mFooterTotalHeight is
            // picked up only by calling initDisplay again.
            mControlsOffset = mFooterTotalHeight;

            if (refresh) {
                updatePosition();
            }
        }

        @Override
        public void run() {
            updatePosition();
        }

        /**
         * This writes the page's surface size fields but does not reposition anything. run() or
         * initDisplay(true) must follow.
         */
        public void setSurfacePosition(int width, int height) {
            mSurfaceWidth = width;
            mSurfaceHeight = height;
        }

        private void updatePosition() {
            if (mWatermarkOverlay == null || mActivity == null) {
                return;
            }

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mWatermarkOverlay.getLayoutParams();

            // Before the overlay has been laid out, both sizes read 0, and the caps then reach the
            // display edge.
            mWidthOffset = mWatermarkOverlay.getWidth();
            mHeightOffset = mWatermarkOverlay.getHeight();

            int rightMargin = (int) getResources().getDimension(R.dimen.player_watermark_right_margin);
            // The surface is taken as vertically centred, so this is the band above it. With a
            // 1920 px display and a 1080 px surface, topMargin is (1920 - 1080) / 2 = 420.
            int topMargin = (mDisplayPosition.y -  mSurfaceHeight) / 2;

            // These caps keep the watermark inside the surface's bottom edge. With the 420 band
            // and a 60 px watermark, the top cap is 1920 - 420 - 60 = 1440.
            int maxTopMargin = mDisplayPosition.y - topMargin - mHeightOffset;
            int maxLeftMargin = mDisplayPosition.x - mWidthOffset;

            int topMarginAdjust;
            int leftMarginAdjust;

            // The watermark is lifted above the footer and the navigation bar only while the
            // overlay is shown. Otherwise it only has to clear its own size.
            if (isOverlayShown()) {
                if (mHasNavBar) {
                    topMarginAdjust = mDisplayPosition.y - mControlsOffset - mNavBarVerticalOffset - mHeightOffset;
                    leftMarginAdjust = mDisplayPosition.x - mNavBarHorizontalOffset - mWidthOffset;
                }
                else {
                    topMarginAdjust = mDisplayPosition.y - mControlsOffset - mHeightOffset;
                    leftMarginAdjust = mDisplayPosition.x - mWidthOffset;
                }
            }
            else {
                topMarginAdjust = mDisplayPosition.y - mHeightOffset;
                leftMarginAdjust = mDisplayPosition.x - mWidthOffset;

            }

            // Taking the minimum lets the controls push the watermark up only when they reach
            // above the surface's bottom. With 200 px of controls, 1920 - 200 - 60 = 1660 loses to
            // the cap of 1440, so the watermark stays at 1440.
            int topMarginNew = Math.min(topMarginAdjust, maxTopMargin);
            int leftMarginNew = Math.min(leftMarginAdjust, maxLeftMargin);

            lp.topMargin = topMarginNew;
            // The right margin is taken off the left margin, so the watermark's right edge sits
            // that far in from the capped edge.
            lp.leftMargin = leftMarginNew - rightMargin;

            mWatermarkOverlay.setLayoutParams(lp);
        }

    }


    /****************************************************/
    /*                      Common                      */
    /****************************************************/

    private void gotoPlaystore() {
        if (mActivity != null) {
            try {
                // The market URI is tried first and the web URI is the fallback. A failure on the
                // fallback is not caught.
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, IMPUtil.PLAY_STORE_MARKET_URI));
            }
            catch (ActivityNotFoundException e) {
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, IMPUtil.PLAY_STORE_WEB_URI));
            }
        }
    }

    private void shareIfUserAllowedRTSharing() {
        PlayerInvocationManager.getInstance().presentShareConfirmation(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController vc, int resultCode) {
                // Sharing happens only when the confirmation returns 1.
                if (resultCode == 1) {
                    performShareAction();
                }
            }
        });
    }


    /****************************************************/
    /*                Asynchronous utilities            */
    /****************************************************/

    private final class CheckIfRealTimesAudioTrackExistsAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private String mAudioAssetGpid;

        public CheckIfRealTimesAudioTrackExistsAsyncTask(String audioAssetGpid) {
            super();
            mAudioAssetGpid = audioAssetGpid;
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            Boolean success;

            try {
                // Validate that the audio asset still exists.
                boolean shouldLookForVideoItem = mAudioAssetGpid.startsWith("ext");
                if (shouldLookForVideoItem) {
                    RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
                    if (group == null) {
                        // Without a bound group the track counts as missing, so a replacement is
                        // chosen in onPostExecute.
                        return false; // pick new music below if we think it doesn't exist anymore at all
                    }
                    List<MediaItem> items = group.getItems();
                    for (MediaItem item : items) {
                        if (item.isVideo() && item.getGlobalPersistentID().equals(mAudioAssetGpid)) {
                            return true;
                        }
                    }
                }
                // Not found among the story's videos: look the asset up in the media library
                MediaEntity audioAsset = null;
                // This is a blocking query, so it must stay off the UI thread. Only the first
                // match is used.
                List<MediaEntity> audioAssetList = MediaLibrary.getInstance().executeBlockingQuery(MediaQuery.forPersistentId(mAudioAssetGpid));
                if (audioAssetList != null && audioAssetList.size() > 0) {
                    audioAsset = audioAssetList.get(0);
                }
                if (audioAsset != null && audioAsset.isVideo()) {
                    success = true;
                } else {
                    // Check the audio track against the lists of selected tracks
                    List<String> selectedBundledTracks = AppConfig.e("selected_bundled_tracks_gpids");
                    List<String> selectedFeaturedTracks = AppConfig.e("selected_featured_tracks_gpids");
                    List<String> selectedLocalTracks = AppConfig.e("selected_local_tracks_gpids");
                    // When the asset is gone from the library, its id is removed from every
                    // selected list that holds it, and each changed list is written back under its
                    // key.
                    if (audioAsset == null) {
                        // Remove selected asset from the list
                        if (selectedBundledTracks != null && selectedBundledTracks.contains(mAudioAssetGpid)) {
                            selectedBundledTracks.remove(mAudioAssetGpid);
                            AppConfig.a("selected_bundled_tracks_gpids", selectedBundledTracks);
                        }
                        if (selectedFeaturedTracks != null && selectedFeaturedTracks.contains(mAudioAssetGpid)) {
                            selectedFeaturedTracks.remove(mAudioAssetGpid);
                            AppConfig.a("selected_featured_tracks_gpids", selectedFeaturedTracks);
                        }
                        if (selectedLocalTracks != null && selectedLocalTracks.contains(mAudioAssetGpid)) {
                            selectedLocalTracks.remove(mAudioAssetGpid);
                            AppConfig.a("selected_local_tracks_gpids", selectedLocalTracks);
                        }

                        // Set flag to false so that a new track is picked
                        success = false;
                    } else {
                        // Check to see if the track is still in the list of selected tracks
                        if ((selectedBundledTracks == null || selectedBundledTracks.contains(mAudioAssetGpid)) ||
                                (selectedFeaturedTracks == null || selectedFeaturedTracks.contains(mAudioAssetGpid)) ||
                                (selectedLocalTracks == null || selectedLocalTracks.contains(mAudioAssetGpid))) {
                            success = true;
                        } else {
                            success = false;
                        }
                    }
                }

            } catch (Exception e) {
                success = false;
            }

            return success;
        }

        @Override
        protected final void onPostExecute(Boolean audioTrackExists) {
            // Reset the engine if the audio track no longer exists
            if (!audioTrackExists) {
                try {
                    Theme theme = getTheme();

                    // Narration is cleared only if the resolver also cannot find it. Audio taken
                    // from a video is cleared outright. Any other id, including null, gets a
                    // random bundled track.
                    if (mAudioAssetGpid != null && mAudioAssetGpid.equals(theme.getVoiceNarrationGpid())) {
                        // Verify that the narration still exists
                        if (!MediaItemResolver.narrationExists(mAudioAssetGpid)) {
                            theme.clearVoiceNarration();
                        }
                    } else if (mAudioAssetGpid != null && mAudioAssetGpid.equals(theme.getAudioFromVideoGpid())) {
                        theme.clearAudioFromVideo();
                    } else {
                        theme.setAudioTrack(Theme.pickRandomTrackGpid(), Theme.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK);
                    }
                    // Settings are saved before the engine reset so the reset starts from the new
                    // audio choice.
                    saveThemeSettings();
                    resetEngineForCleanStart(true);
                } catch (Exception e) {
                }
            }

            // Composition initialization runs whether or not the audio was replaced, and even if
            // the replacement threw.
            startCompositionInitialization();
        }
    }

    private final class CompositionAvailabilityValidatorAsyncTask extends AsyncTask<RealTimesGroup, Void, Boolean> {
        public CompositionAvailabilityValidatorAsyncTask() {
            super();
        }

        @Override
        protected final Boolean doInBackground(RealTimesGroup... params) {
            // Exactly one group must be passed. When online, the task always proceeds. When
            // offline, it proceeds only if the group can play offline.
            RealTimesGroup g = params[0];
            Boolean shouldProceedToResolveComposition = true;
            if (!NetworkMonitor2.getInstance().isConnected2()) {
                // Check if composition is playable in offline mode
                shouldProceedToResolveComposition = g.isPlayableInOfflineMode();
            }

            return shouldProceedToResolveComposition;
        }

        @Override
        protected final void onPostExecute(final Boolean shouldProceedToResolveComposition) {
            if (shouldProceedToResolveComposition) {
                requestResolvePlayableComposition();
            }
            else {
                // Show alert
                showNotConnectedAlertForCompositionPrepare();
            }
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown is what lets GestureDetector deliver the tap and
            // double-tap events that follow.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A confirmed single tap fires only once a double tap has been ruled out, so the two
            // handlers never both run for one gesture.
            handleSingleTap(e);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            handleDoubleTap(e);
            return true;
        }
    }

    /**
     * The first runnable runs on a background thread, and the second on the UI thread after it
     * finishes. Both must be non-null.
     */
    private final class HelperAsyncTask extends AsyncTask<Void, Void, Void> {

        private Runnable mBackgroundRunnable;
        private Runnable mUiRunnable;

        public HelperAsyncTask(Runnable runner, Runnable completion) {
            mBackgroundRunnable = runner;
            mUiRunnable = completion;
        }

        @Override
        protected final Void doInBackground(Void... params) {
            mBackgroundRunnable.run();
            return null;
        }

        @Override
        protected final void onPostExecute(Void result) {
            mUiRunnable.run();
        }
    }


    protected enum PlayerMode {PLAYING, VOICE_RECORDING}
}
