package com.altarel.IMP.activity.gallery;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.res.Resources;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.device.User;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.purchase.PurchaseFlow;
import com.altarel.IMP.purchase.PurchaseFlow2;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.engine.CompositionPlayer;
import com.altarel.IMP.realtimes.engine.ErrorListener2;
import com.altarel.IMP.realtimes.engine.InfoListener;
import com.altarel.IMP.realtimes.engine.LastFrameListener;
import com.altarel.IMP.realtimes.engine.PhotoExtractor;
import com.altarel.IMP.realtimes.engine.PlaybackListener;
import com.altarel.IMP.realtimes.engine.PreparedListener;
import com.altarel.IMP.ui.viewcontroller.AccountManager2;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseViewController;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.NotificationObserver;
import com.altarel.util.TagLogger;
import java.util.ArrayList;

@TargetApi(18)
public final class RealTimesPresenterPage extends MediaPresenterPage implements Choreographer.FrameCallback, SurfaceHolder.Callback, View.OnClickListener, RealTimesConfigurationController.OnConfigChangeListener, RealTimesPlayerControlsView.ControlsVisibilityController, RealTimesPlayerControlsView.PlayerControlsHandler, RealTimesSurfaceView.SurfaceViewOnDoubleTapListener, RealTimesGroup.ProgressHandler, PurchaseFlow.PurchaseListener, ErrorListener2, LastFrameListener, PlaybackListener, PreparedListener, InfoListener, CoachMarkPopover.CompletionHandler, NotificationObserver {
    /**
     * PLAYING allows tap gestures; VOICE_RECORDING turns them off and hides the volume bar.
     */
    protected enum PlayerMode {
        PLAYING, VOICE_RECORDING
    }

    private ViewGroup mControlsFrame;
    private RealTimesPlayerControlsView mPlayerControlsView;
    private CompositionPlayer mCompositionPlayer;
    private Composition mComposition;
    private boolean mIsPlaybackReady;
    private boolean mIsPlaybackRequested;
    /**
     * Starts true, so aspect toggles are ignored until playback has begun.
     */
    private boolean mIsPlaybackStopped = true;
    /**
     * Initial scaling; afterwards it holds the mode returned by the player's toggle.
     */
    private PhotoExtractor.Scaling mScaleMode = PhotoExtractor.Scaling.aspectFit;
    private boolean mIsUserRequestedPause;
    private PlayerMode mPlayerMode = PlayerMode.PLAYING;
    private ViewGroup mPlaybackPausedOverlay;
    private ViewGroup mPlaybackCompletionOverlay;
    private ViewGroup mRecordingPausedOverlay;
    private ViewGroup mCountdownOverlay;
    private ViewGroup mRecordingCompletionOverlay;
    private StoryPreviewUpgradePopover mStoryPreviewUpgradePopover;
    private int mHeaderTotalHeight;
    private int mFooterTotalHeight;
    private boolean mUpdateLastSavedDataOnCompositionResolve = false;

    // gesture interface
    private void toggleAspectMode() {
        // Ignored until the player is ready and running. The field keeps whatever mode the player
        // reports after toggling.
        if (mCompositionPlayer != null && mIsPlaybackReady && !mIsPlaybackStopped) {
            mScaleMode = mCompositionPlayer.toggleScalingMode();
        }
    }

    private void handleSingleTap(MotionEvent e) {
        // Taps are ignored while in voice recording mode.
        if (mPlayerMode == PlayerMode.PLAYING) {
            toggleOverlay();
        }
    }

    private void handleDoubleTap(MotionEvent e) {
        if (mPlayerMode == PlayerMode.PLAYING) {
            toggleAspectMode();
        }
    }

    private void handleRealtimesSaveAsDidComplete(RealTimesGroup rtObject) {
        if (rtObject != null) {

            // Only a saved group is bound to the page, but the watermark check runs for any
            // non-null group.
            if (rtObject.isSavedRealTimesGroup()) {
                xSetBoundMediaEntity(rtObject);
            }

            checkWatermarkVisibility(rtObject);
        }
    }

    private void handleWatermarkClick() {
        int watermarkTimeOut = 0;
        if (isOverlayShown()) {
            watermarkTimeOut = getOverlayTimeOut();
            // The remaining overlay timeout is captured before the overlay is reset, so it can be
            // restored once the watermark flow finishes. It stays 0 when no overlay was shown.
            showOverlay(-1);
        }

        requestPause(false);

        // Free accounts on a non-premium group go through the purchase flow first. Other accounts
        // go straight to an alert.
        boolean isFreeAccountAndNotPremium = (AccountManager2.getAccountType() == User.AccountType.FREE && !((RealTimesGroup) getBoundMediaEntity()).getPremiumFlag() && !ConfigManager2.getConfig().areAllAccountsNonFree());
        if (isFreeAccountAndNotPremium) {
            final int finalWatermarkTimeOut = watermarkTimeOut;
            new PurchaseFlow2(6, new PurchaseViewController.PurchaseViewListener() {
                @Override
                public void purchaseViewDidFinish(final int result) {
                    // A purchase result of 2 skips the alert and only resumes playback.
                    if (result == 2) {
                        resumePlaybackAfterWatermarkCompletion(finalWatermarkTimeOut);
                    } else {
                        handleStorySettingChangedWithPurchase(result, new Runnable() {
                            @Override
                            public void run() {
                                // After the setting change, a result of 0 gets the free-user alert
                                // and any other result gets the premium alert.
                                boolean isFreeUser = (result == 0);
                                showRemoveWatermarkAlert(finalWatermarkTimeOut, isFreeUser);
                            }
                        });
                    }
                }
            }).present();
        } else {
            // A free account lands here only when the group is premium or all accounts count as
            // non-free. It is treated as free only if watermark removal is also a premium feature.
            boolean isFreeUser = AccountManager2.getAccountType() == User.AccountType.FREE && ((RealTimesGroup) getBoundMediaEntity()).getPremiumFlag() && ConfigManager2.getConfig().isWatermarkRemovalPremium();
            showRemoveWatermarkAlert(watermarkTimeOut, isFreeUser);
        }
    }

    private void showRemoveWatermarkAlert(int watermarkTimeOut, boolean isFreeUser) {
        if (isFreeUser) {
            showRemoveWatermarkAlertForFreeUser(watermarkTimeOut);
        } else {
            showRemoveWatermarkAlertForPremiumUser(watermarkTimeOut);
        }
    }

    private void showRemoveWatermarkAlertForPremiumUser(final int watermarkTimeOut) {
        final ArrayList<AlertDialogController.AlertListItem> list = new ArrayList<AlertDialogController.AlertListItem>();

        final AlertDialogController.AlertListItem thisTimeButton = new AlertDialogController.AlertListItem(R.string.this_time_only, false);
        final AlertDialogController.AlertListItem everyTimeButton = new AlertDialogController.AlertListItem(R.string.every_time, false);

        thisTimeButton.setLines(1);
        everyTimeButton.setLines(1);

        list.add(thisTimeButton);
        list.add(everyTimeButton);

        Resources resources = getResources();

        AlertDialogController alert = new AlertDialogController();
        alert.setTitleText(resources.getString(R.string.remove_watermark));
        alert.setMessageText(resources.getString(R.string.remove_wm_msg_premium_user));
        alert.setButtonLabel(resources.getString(R.string.dialog_button_cancel), 0);
        alert.setItems(list);
        alert.setSingleSelect(true);
        alert.setChoiceMode(0);

        alert.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController vc, int result) {
                // Results are read as an offset from 1000: 1001 takes case 1 and 1000 takes case
                // 0. Any other value, including the cancel button's 0, matches no case and only
                // resumes playback.
                switch (result - 1000) {
                    // Case 1 has no break, so it also runs case 0's steps. This turns the
                    // watermark off for this page as well as on the group's theme.
                    case 1:
                        RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
                        group.getTheme().setUseWatermark(false);

                        // && binds tighter than ||, so this reads as (non-free account and
                        // non-premium group) or all accounts non-free. Only then does the choice
                        // become the stored default.
                        boolean saveAsDefault = (AccountManager2.getAccountType() != User.AccountType.FREE && !group.getPremiumFlag() || ConfigManager2.getConfig().areAllAccountsNonFree());
                        if (saveAsDefault) {
                            AppConfig.setBoolean("useWatermark", false);
                        }
                    case 0:
                        getTheme().setWatermarkDisabled(true);
                        disableWatermarkOverlay();
                    // The switch always falls out to the resume below, whichever branch ran.
                    default:
                }
                resumePlaybackAfterWatermarkCompletion(watermarkTimeOut);
            }
        });
    }

    private void showRemoveWatermarkAlertForFreeUser(final int watermarkTimeOut) {
        Resources resources = getResources();
        AlertDialogController alert = new AlertDialogController();
        alert.setTitleText(resources.getString(R.string.remove_watermark));
        alert.setMessageText(resources.getString(R.string.remove_wm_msg_free_user));
        // The Remove button reports 1 and Cancel reports 0; only 1 is acted on below.
        alert.setButtonLabel(resources.getString(R.string.dialog_button_remove), 1);
        alert.setButtonLabel(resources.getString(R.string.dialog_button_cancel), 0);
        alert.setChoiceMode(0);

        alert.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController vc, int result) {
                if (result == 1) {
                    RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
                    group.getTheme().setUseWatermark(false);
                    disableWatermarkOverlay();
                }
                resumePlaybackAfterWatermarkCompletion(watermarkTimeOut);
            }
        });
    }

    private void resumePlaybackAfterWatermarkCompletion(int watermarkTimeOut) {
        // If playback was never ready, the engine is rebuilt instead of resuming, which picks up
        // the changed watermark setting.
        if (mIsPlaybackReady) {
            requestPlaybackInternal();
        } else {
            resetEngineForCompositionChange();
        }

        // A timeout of 0 means no overlay was showing when the flow started, so none is brought
        // back.
        if (watermarkTimeOut != 0) {
            showOverlay(watermarkTimeOut);
        }
    }

    private void setHeaderOptionsEnabled(boolean flag) {
        setShareButtonEnabled(flag);
        setMenuButtonEnabled(flag);
        setChromeCastButtonEnabled(flag);
    }

    private void setControlsEnabled(final boolean flag) {
        if (mPlayerControlsView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the runnable runs later on the UI thread, and the view
                    // may have been cleared by then.
                    if (mPlayerControlsView != null) {
                        mPlayerControlsView.setControlsEnabled(flag);
                        setHeaderOptionsEnabled(flag);
                    }
                }
            });
        }
    }

    private void setControlsFrameVisible(boolean visible) {
        if (mPlayerControlsView != null) {
            // Overlay timeout mode follows the controls' visibility.
            setIsTimeoutModeEnabled(visible);
            mPlayerControlsView.setControlsHolderVisibility(visible ? View.VISIBLE : View.GONE);
            mControlsFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
            // The volume bar may only appear in playing mode, never while recording.
            mPlayerControlsView.setCanDisplayVolumeBar(visible && mPlayerMode == PlayerMode.PLAYING);
        }
    }

    private void showRecordingCompletionOverlay() {
        if (mRecordingCompletionOverlay != null) {
            // Posted to the overlay's queue, so the field is checked again when the runnable runs.
            mRecordingCompletionOverlay.post(new Runnable() {
                @Override
                public void run() {
                    TagLogger.info("RP-Gallery", "RealTimesPresenterPage showRecordingCompletionOverlay");
                    if (mRecordingCompletionOverlay != null) {
                        // A finished recording lets the screen sleep, while the countdown and
                        // recording-paused states keep it on.
                        setKeepScreenOn(false);
                        mRecordingCompletionOverlay.setVisibility(View.VISIBLE);
                        // Fades from the alpha left by the hide path (0) to 1 over 350 ms. The
                        // listener replaces any listener left on this view's animator.
                        mRecordingCompletionOverlay.animate().alpha(1.0f).setDuration(350).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                    }
                }
            });
        }
    }

    private void hideRecordingCompletionOverlay() {
        if (mRecordingCompletionOverlay != null) {
            mRecordingCompletionOverlay.post(new Runnable() {
                @Override
                public void run() {
                    TagLogger.info("RP-Gallery", "RealTimesPresenterPage hideRecordingCompletionOverlay");
                    // Skipped when already GONE. Resetting alpha to 0 makes the next show fade in
                    // again.
                    if (mRecordingCompletionOverlay != null && mRecordingCompletionOverlay.getVisibility() != View.GONE) {
                        mRecordingCompletionOverlay.setAlpha(0.0f);
                        mRecordingCompletionOverlay.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private void showRecordingPausedOverlay() {
        // The startup and completion overlays are cleared first so they never stack under a
        // recording overlay.
        hideStartupOverlay();
        hidePlaybackCompletionOverlay();
        if (mRecordingPausedOverlay != null) {
            mRecordingPausedOverlay.post(new Runnable() {
                @Override
                public void run() {
                    TagLogger.info("RP-Gallery", "RealTimesPresenterPage showRecordingPausedOverlay");
                    if (mRecordingPausedOverlay != null) {
                        setKeepScreenOn(true);
                        mRecordingPausedOverlay.setVisibility(View.VISIBLE);
                        mRecordingPausedOverlay.animate().alpha(1.0f).setDuration(350).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                    }
                }
            });
        }
    }

    private void hideRecordingPausedOverlay() {
        if (mRecordingPausedOverlay != null) {
            mRecordingPausedOverlay.post(new Runnable() {
                @Override
                public void run() {
                    TagLogger.info("RP-Gallery", "RealTimesPresenterPage hideRecordingPausedOverlay");
                    if (mRecordingPausedOverlay != null && mRecordingPausedOverlay.getVisibility() != View.GONE) {
                        mRecordingPausedOverlay.setAlpha(0.0f);
                        mRecordingPausedOverlay.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private void showCountdownOverlay() {
        hideStartupOverlay();
        hidePlaybackCompletionOverlay();
        if (mCountdownOverlay != null) {
            mCountdownOverlay.post(new Runnable() {
                @Override
                public void run() {
                    TagLogger.info("RP-Gallery", "RealTimesPresenterPage showCountdownOverlay");
                    if (mCountdownOverlay != null) {
                        setKeepScreenOn(true);
                        mCountdownOverlay.setVisibility(View.VISIBLE);
                        mCountdownOverlay.animate().alpha(1.0f).setDuration(350).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                    }
                }
            });
        }
    }

    private void hideCountdownOverlay() {
        if (mCountdownOverlay != null) {
            mCountdownOverlay.post(new Runnable() {
                @Override
                public void run() {
                    TagLogger.info("RP-Gallery", "RealTimesPresenterPage hideCountdownOverlay");
                    if (mCountdownOverlay != null && mCountdownOverlay.getVisibility() != View.GONE) {
                        mCountdownOverlay.setAlpha(0.0f);
                        mCountdownOverlay.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Counts as active only when VISIBLE; INVISIBLE and GONE both count as inactive.
     */
    private boolean isPlaybackCompletionOverlayActive() {
        return mPlaybackCompletionOverlay != null && mPlaybackCompletionOverlay.getVisibility() == View.VISIBLE;
    }

    private void showPlaybackPausedOverlay() {
        if (mPlaybackPausedOverlay != null) {
            mPlaybackPausedOverlay.post(new Runnable() {
                @Override
                public void run() {
                    TagLogger.info("RP-Gallery", "RealTimesPresenterPage showPlaybackPausedOverlay");
                    if (mPlaybackPausedOverlay != null) {
                        mPlaybackPausedOverlay.setVisibility(View.VISIBLE);
                        mPlaybackPausedOverlay.animate().alpha(1.0f).setDuration(350).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                    }
                }
            });
        }
    }

    private void hidePlaybackPausedOverlay() {
        if (mPlaybackPausedOverlay != null) {
            // Cleared immediately rather than in the posted runnable, and only when the overlay
            // exists.
            mIsUserRequestedPause = false;
            mPlaybackPausedOverlay.post(new Runnable() {
                @Override
                public void run() {
                    TagLogger.info("RP-Gallery", "RealTimesPresenterPage hidePlaybackPausedOverlay");
                    if (mPlaybackPausedOverlay != null && mPlaybackPausedOverlay.getVisibility() != View.GONE) {
                        mPlaybackPausedOverlay.setAlpha(0.0f);
                        mPlaybackPausedOverlay.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * While the controls are visible, the paused overlay is padded by the header and footer
     * heights so its content stays between them. Otherwise it uses the full height.
     */
    private void updateOnPausedOverlayPosition(boolean visible) {
        if (mPlaybackPausedOverlay != null) {
            int topPadding = visible ? mHeaderTotalHeight : 0;
            int bottomPadding = visible ? mFooterTotalHeight : 0;
            mPlaybackPausedOverlay.setPadding(mPlaybackPausedOverlay.getPaddingLeft(), topPadding, mPlaybackPausedOverlay.getPaddingRight(), bottomPadding);
        }
    }

    private void showPlaybackCompletionOverlay() {
        // Any progress display is dismissed before the completion overlay fades in.
        dismissProgress(false);
        if (mPlaybackCompletionOverlay != null) {
            mPlaybackCompletionOverlay.post(new Runnable() {
                @Override
                public void run() {
                    TagLogger.info("RP-Gallery", "RealTimesPresenterPage showCompletionOverlay");
                    if (mPlaybackCompletionOverlay != null) {
                        setKeepScreenOn(false);
                        mPlaybackCompletionOverlay.setVisibility(View.VISIBLE);
                        mPlaybackCompletionOverlay.animate().alpha(1.0f).setDuration(350).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                        // At completion, seeking is disabled while the editing buttons and header
                        // options are enabled again.
                        mPlayerControlsView.setSeekBarEnabled(false);
                        mPlayerControlsView.setTitleButtonEnabled(true);
                        mPlayerControlsView.setRemixButtonEnabled(true);
                        mPlayerControlsView.setConfigButtonEnabled(true);
                        mPlayerControlsView.setFilterMusicButtonEnabled(true);
                        mPlayerControlsView.setFilterContentButtonEnabled(true);
                        setHeaderOptionsEnabled(true);
                    }
                }
            });
        }

        // if we're playing a story preview, show the upgrade popover
        if (isStoryPreview()) {
            // Runs right away, not in the posted runnable, so the popover can appear before the
            // overlay does.
            showStoryPreviewUpgradePopover(false);
        }
    }

    private void hidePlaybackCompletionOverlay() {
        if (mPlaybackCompletionOverlay != null) {
            mPlaybackCompletionOverlay.post(new Runnable() {
                @Override
                public void run() {
                    TagLogger.info("RP-Gallery", "RealTimesPresenterPage hideCompletionOverlay");
                    if (mPlaybackCompletionOverlay != null && mPlaybackCompletionOverlay.getVisibility() != View.GONE) {
                        mPlaybackCompletionOverlay.setAlpha(0.0f);
                        mPlaybackCompletionOverlay.setVisibility(View.GONE);
                    }
                }
            });
        }

        // Hiding the completion overlay also dismisses any open upgrade popover.
        hideStoryPreviewUpgradePopover();
    }

    private void showStoryPreviewUpgradePopover(boolean fromPlayButton) {
        boolean doRestartPlayback = true;

        if (!fromPlayButton) {
            boolean isPaused = mPlayerControlsView.getPlaybackState() == RealTimesPlayerControlsView.PlaybackState.PAUSED;

            // Restart on dismissal only if playback had been requested, was not paused, and the
            // pause request succeeded. A play-button entry always restarts.
            doRestartPlayback = (mIsPlaybackRequested && !isPaused && requestPause(false));
        }

        mStoryPreviewUpgradePopover = new StoryPreviewUpgradePopover();
        final boolean finalDoRestartPlayback = doRestartPlayback;

        mStoryPreviewUpgradePopover.presentFromView(getRootView(), new StoryPreviewUpgradePopover.CompletionHandler() {
            @Override
            public void onDismissed(StoryPreviewUpgradePopover popover) {
                // Cleared on dismissal so hideStoryPreviewUpgradePopover does not dismiss a
                // finished popover again.
                mStoryPreviewUpgradePopover = null;
                if (finalDoRestartPlayback) {
                    requestPlayback();
                }
            }

            @Override
            public void onUpgrade(StoryPreviewUpgradePopover popover) {
                upgradePreviewStory();
            }

            @Override
            public void onReset(StoryPreviewUpgradePopover popover) {
                popover.dismiss();
                RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();

                // update the state
                updatePreviewState(group, false);

                // save the current state
                saveStableState(group);

                // reset the current theme selection
                getTheme().resetSelection();

                // save it off
                saveThemeSettings();

                // refresh the last saved data once the composition resolves
                mUpdateLastSavedDataOnCompositionResolve = true;

                // restart the engine for the changed composition after a short delay
                getRootView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The composition may have been released during the 400 ms delay, so the
                        // reset is skipped then.
                        if (mComposition != null) {
                            resetEngineForCompositionChange();
                        }
                    }
                }, 400);
            }
        });
    }

    private void hideStoryPreviewUpgradePopover() {
        if (mStoryPreviewUpgradePopover != null) {
            mStoryPreviewUpgradePopover.dismiss();
        }
    }
}
