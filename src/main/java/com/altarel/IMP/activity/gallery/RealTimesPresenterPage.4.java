package com.altarel.IMP.activity.gallery;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.device.PlayerInvocationManager;
import com.altarel.IMP.device.User;
import com.altarel.IMP.device.cloud.HttpClientURLFinder;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.purchase.PurchaseFlow;
import com.altarel.IMP.purchase.PurchaseFlow2;
import com.altarel.IMP.realtimes.ACMCloudException;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.engine.CompositionPlayer;
import com.altarel.IMP.realtimes.engine.MediaProducerWrapper;
import com.altarel.IMP.realtimes.engine.PhotoExtractor;
import com.altarel.IMP.realtimes.engine.ErrorListener2;
import com.altarel.IMP.realtimes.engine.LastFrameListener;
import com.altarel.IMP.realtimes.engine.PlaybackListener;
import com.altarel.IMP.realtimes.engine.PreparedListener;
import com.altarel.IMP.realtimes.engine.InfoListener;
import com.altarel.IMP.realtimes.gles.EglCore;
import com.altarel.IMP.realtimes.gles.EglWindowSurface;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.menu.Menu;
import com.altarel.IMP.ui.viewcontroller.AccountManager2;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.UpsellLauncher;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.narration.NarrationExitPrompt;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseViewController;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.RealTimesSDK.R;
import com.altarel.transcoder.TranscodingException;
import com.altarel.util.NotificationObserver;
import com.altarel.util.TagLogger;
import java.util.concurrent.CancellationException;

/**
 * The RealTimesPresenterPage handles displaying the selected RealTimes item.
 */
@TargetApi(18)
public final class RealTimesPresenterPage extends MediaPresenterPage implements
        Choreographer.FrameCallback, SurfaceHolder.Callback, View.OnClickListener,
        RealTimesConfigurationController.OnConfigChangeListener, RealTimesPlayerControlsView.ControlsVisibilityController,
        RealTimesPlayerControlsView.PlayerControlsHandler, RealTimesSurfaceView.SurfaceViewOnDoubleTapListener, RealTimesGroup.ProgressHandler, PurchaseFlow.PurchaseListener, ErrorListener2, LastFrameListener, PlaybackListener, PreparedListener, InfoListener, CoachMarkPopover.CompletionHandler, NotificationObserver {
	private RealTimesPlayerControlsView mPlayerControlsView;

	private boolean mIsPlaybackReady;
	private boolean mIsPlaybackRequested; // video started?
	private boolean mIsPlaybackCompleted; // video ended?

	private Composition mComposition;
	private CompositionPlayer mCompositionPlayer;
	private PowerManager.WakeLock mWakeLock;
	private EglCore mEglCore;
	private EglWindowSurface mDisplaySurface;
	private int mSurfaceWidth;
	private int mSurfaceHeight;
	private boolean mIsEglInitComplete = false;
	/**
	 * Guards EGL setup, player creation, the resolve counter and the error flag, which are touched
	 * from the UI thread and from resolve callbacks.
	 */
	private final Object mLock = new Object();
	private SurfaceHolder mSurfaceHolder;
	private boolean mIsSuspended;
        private boolean mIsSpecialGroupType;
	/**
	 * Number of resolves started but not yet handled; a result is applied only when this is zero.
	 */
	private int mCompositionResolveRequestCnt;
	private boolean mIsUserRequestedPause; // pause requested for video?
	private boolean mIsErrorState;
	protected boolean mIsRecordingIntroDone;
	private Runnable mAnimateRecordingButtonRunnable;
	private CountdownTimer mCountDownTimer;
	private boolean mIsUserSeeking;
	private RealTimesGroup mLastStableGroup;
	private boolean mIsNetworkDisconnected;
        private boolean mSaveResetGroupOnCompositionResolve;
        private HelperAsyncTask mSaveRecordingAsyncTask;
        private TextView mCommitRecordingActionButton;
        private MediaItem mRecordingAudioItem;
    
    /**
     * The PlayerMode represents the current mode of the player
     */
    protected enum PlayerMode {
        /**
         * Normal playback
         */
        PLAYING,
        
        /**
         * Supports recording the user's voice into a media item, to be used for
         * future playback.
         */
        VOICE_RECORDING
    }

    private PhotoExtractor.Scaling mScaleMode = PhotoExtractor.Scaling.aspectFit;

    private PlayerMode mPlayerMode = PlayerMode.PLAYING;

	/**
	 * True until the first resolve result has been handled. The duration checks and the
	 * original-group tracking run only then.
	 */
	private boolean mIsInitialResolve = true;
	private boolean mUpdateLastSavedDataOnCompositionResolve = false;
    
    /**
     * Turns an estimate in seconds into a localized message. Examples: 45 gives "45" seconds, 61
     * rounds up to 2 minutes, 3599 to 60 minutes, and 5400 gives "1.5" hours. Exactly 60 and 3600
     * use the singular unit.
     */
    private String getOptimisingVideoMessage(long theseSeconds) {
        Resources r = getResources();
        int theResId;
        String theArgument;
        
        if (theseSeconds < 60) {
            theResId = R.string.unit_seconds;
            theArgument = Long.toString(theseSeconds);      

        } 
        
        else if (theseSeconds == 60) {
            theResId = R.string.unit_minute;
            theArgument = r.getString(R.string.value_one);
        } 
        
        else if (theseSeconds < 3600) {
            theResId = R.string.unit_minutes;
            theArgument = Integer.toString((int) Math.ceil(theseSeconds / 60.0f)); 
        }
        
        else if (theseSeconds == 3600) {
            theResId = R.string.unit_hour;
            theArgument = r.getString(R.string.value_one);
        } 
        
        else {
            theResId = R.string.unit_hours;
            // String.format uses the default locale, so the decimal separator follows the device
            // language.
            theArgument = String.format("%.1f", theseSeconds / 3600.0f);
        }
        
        return r.getString(R.string.realtimes_incomplete_story_with_estimate, theArgument, r.getString(theResId));
    }

    private void initEgl() {
        synchronized (mLock) {
        	// Runs at most once per EGL setup, only for regular groups, and only after a surface
        	// holder is known. Guarded by mLock together with the player state.
        	if (!mIsSpecialGroupType && !mIsEglInitComplete && mSurfaceHolder != null) {
				mEglCore = new EglCore(null, 3);
            	mDisplaySurface = new EglWindowSurface(mEglCore,
            			mSurfaceHolder.getSurface(), true, false);
            				
            	mDisplaySurface.setSwapInterval(false);
            	GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            	GLES20.glDisable(GLES20.GL_CULL_FACE);
            
            	EglCore.checkError("Main Activity EGL check");
            	mIsEglInitComplete = true;
        	}
        }
    }
	
	private void initCompositionPlayer(){
		
		boolean isAppUnabled = AppContext.getInstance().isUnavailable();
		
		synchronized (mLock) {
        	// A player is built at most once, and never for special group types or while the app
        	// is unavailable. It also needs a composition or a display surface.
        	if (!mIsSpecialGroupType && !isAppUnabled && mCompositionPlayer == null && (mComposition != null || mDisplaySurface != null)) {
        		if (!mIsEglInitComplete)
                	initEgl();
        		
        		// initEgl does nothing without a surface holder, so creation is put off until the
        		// surface exists.
        		if (!mIsEglInitComplete) {
        			TagLogger.warn("RP-RealTimes", "InitCompositionPlayer skipping init since EGL init is not complete!");
        			return;
        		}
        		
            	mCompositionPlayer = new CompositionPlayer(mDisplaySurface, mComposition, mActivity);
            	// The prepared and info listeners are attached before prepareAsync starts. The
            	// playback, error and load listeners are attached only after it.
            	mCompositionPlayer.setPreparedListener(this);
            	mCompositionPlayer.setInfoListener(this);
            	mCompositionPlayer.prepareAsync(mWakeLock);
            	mCompositionPlayer.setPlaybackListener(this);
            	mCompositionPlayer.setErrorListener(this);
            	mCompositionPlayer.setLoadListener(this);
            	// Registers this page for the next Choreographer frame.
            	Choreographer.getInstance().postFrameCallback(this);
            }
		}
	}
	
    private void requestResolvePlayableComposition() {
    	
    	if (mIsSpecialGroupType) {
    		return;
    	}
    	
        setKeepScreenOn(true);
        
        ImageManager.getInstance().clearMemoryCache();
        
        RealTimesGroup theGroup;
        
        synchronized (mLock) {
        	mCompositionResolveRequestCnt++;
        	theGroup = (RealTimesGroup) getBoundMediaEntity();
        	if (theGroup == null) {
        		return;
        	}
        }

        // The callback's mComposition parameter hides the field of the same name, so every
        // mComposition inside this callback is the freshly resolved one and not the page's current
        // composition.
        theGroup.resolvePlayableComposition(this,
                new RealTimesGroup.CompletionHandler() {
                    @Override
                    public void realTimesGroupDidResolvePlayableComposition(
                            final RealTimesGroup group,
                            final Composition mComposition, 
                            final Throwable error) {
						runOnUiThread(new Runnable() {
							public void run() {
								// This is a one-shot flag, cleared before the save so a failing
								// save is not retried on the next resolve.
								if (mSaveResetGroupOnCompositionResolve) {
									mSaveResetGroupOnCompositionResolve = false;
									try {
										MediaLibrary.getInstance().saveEntity(group, null);
									}
									catch(Exception ex) {
										// a failed save is ignored
									}
								}
								
								// Results that arrive after the page was unbound are dropped.
								if (getBoundMediaEntity() != null) {
									if (mUpdateLastSavedDataOnCompositionResolve) {
										updateLastSavedData(group);
										mUpdateLastSavedDataOnCompositionResolve = false;
									}
									
									if (mIsInitialResolve) {
										if (ConfigManager2.getConfig().keepTrackOfInitiallyResolvedGroup()) {
											PlayerInvocationManager.getInstance().setOriginalGroup(group);
										}
										
										if (group.isAdHocRtGroup() || ConfigManager2.getConfig().isAccountTypeCheckingEnforced()) {
											if (null != mComposition) {
												if (ConfigManager2.getConfig().shouldEnforcePlaybackDuration(group)) {
													User.AccountType aType = AccountManager2.getAccountType();
													int theRealizedDuration = mComposition.getTotalDuration();
													
													if (aType != User.AccountType.UNLIMITED && 
														aType != User.AccountType.UNLIMITED_STORIES) {
														if (aType == User.AccountType.PREMIUM &&
															 AccountManager2.isPaidAccount() && 
															 theRealizedDuration > Theme.getMaxDuration()) {
                                                            // Whatever the upsell result, the story is resolved
                                                            // again with its duration capped.
                                                            new UpsellLauncher().presentUpgrade(2,
                                                                                                 new ViewController.PresentationCompletionHandler() {
                                                                                                     @Override
                                                                                                     public void viewControllerDidFinishPresentation(ViewController vc,
                                                                                                                                                     int result) {
                                                                                                         requestResolvePlayableCompositionWithLimitedOptions(group);       	
                                                                                                     }
                                                                                                 });		
														} else if ( (aType == User.AccountType.FREE && theRealizedDuration > (Theme.getConfiguredDuration() + 1000L)) ||
																	(aType == User.AccountType.PREMIUM && AccountManager2.isFreeAccount() && theRealizedDuration > Theme.getMaxDuration())) {
															
															if (!group.getPremiumFlag() || theRealizedDuration > Theme.getMaxDuration()) {
																int thePurchaseUpgradeAtDuration = 2;
																
																// The flow is opened with 3 rather than 2 when the
																// story exceeds even the maximum duration.
																if (theRealizedDuration > Theme.getMaxDuration()) {
																	thePurchaseUpgradeAtDuration = 3;
																}
																
																new PurchaseFlow2(thePurchaseUpgradeAtDuration, new PurchaseViewController.PurchaseViewListener() {

																	@Override
																	public void purchaseViewDidFinish(int purchaseResultCode) {

																		// Result 2 shrinks the story to the allowed duration
																		// and resolves again. Every other result keeps the
																		// current composition. Result 0 also applies the
																		// purchase and then starts playback.
																		if (purchaseResultCode == 2) {
																			requestResolvePlayableCompositionWithLimitedOptions(group);
																		} else {
																			if (purchaseResultCode == 0) {
																				handleStorySettingChangedWithPurchase(purchaseResultCode, new Runnable() {
																					
																					@Override
																					public void run() {
																						requestPlayback();																		}
																				});
																			}
																			handlePostResolveCompositionAvailabilityCheck(group, mComposition, error);

																		}

																	}

																}).present();

															} else {
																handlePostResolveCompositionAvailabilityCheck(group, mComposition, error);
															}																															
														} else {
															handlePostResolveCompositionAvailabilityCheck(group, mComposition, error);
														}
													
													} else {
														handlePostResolveCompositionAvailabilityCheck(group, mComposition, error);
													}													
												} else {
													handlePostResolveCompositionAvailabilityCheck(group, mComposition, error);
												}
											} else {
												handlePostResolveCompositionAvailabilityCheck(group, mComposition, error);
											}
										} else {
											updateLastSavedData(group);
											handlePostResolveCompositionAvailabilityCheck(group, mComposition, error);
										}
										
										// This is set right after the dialogs are presented, so a
										// resolve started from an upsell result is no longer
										// initial and skips the duration checks.
										mIsInitialResolve = false;
									} else {
										handlePostResolveCompositionAvailabilityCheck(group, mComposition, error);
									}									
								}
							}
						});
                    }
                }, mActivity);
	}
	
	private void requestResolvePlayableCompositionWithLimitedOptions(RealTimesGroup group) {
		synchronized (mLock) {
			// This balances the increment of the resolve that led to the upsell, which never
			// reaches handleCompositionDidResolved. The call below increments again for the new
			// resolve.
			mCompositionResolveRequestCnt--;
		}
		
		User.AccountType aType = AccountManager2.getAccountType();
		
		if (aType == User.AccountType.FREE) { // Force Free duration
			group.getTheme().updateTargetDuration(Theme.getConfiguredDuration());
		} else { // Force the maximum duration
			group.getTheme().updateTargetDuration(Theme.getMaxDuration());
		}			
		
		requestResolvePlayableComposition();
	}
	
	private void handlePostResolveCompositionAvailabilityCheck(final RealTimesGroup group, final Composition mComposition, final Throwable error) {
		if (mComposition != null && !mComposition.isEnabled()) {
			// Tell the user that some scenes are missing
			AlertDialogController.showSingleButtonAlertRes(R.string.realtimes_missing_scenes_title,
					R.string.realtimes_missing_scenes_message, 
					R.string.ok, new ViewController.PresentationCompletionHandler() {

				@Override
				public void viewControllerDidFinishPresentation(
						ViewController vc, int result) {
					handleCompositionDidResolved(group, mComposition, error);										
				}

			});
		} else {
			handleCompositionDidResolved(group, mComposition, error);
		}
	}
	
	private void handleCompositionDidResolved(RealTimesGroup group, Composition mComposition, Throwable error) {
		boolean doUpdate = false;
		// Each resolve request increments the counter and each finished one decrements it. Only
		// the result that brings it back to zero is applied, so results of requests overtaken by
		// newer ones are dropped.
		synchronized (mLock) {
			mCompositionResolveRequestCnt--;
			if (mCompositionResolveRequestCnt == 0) {
				doUpdate = true;
			}
		}
		if (doUpdate && !mIsSuspended && !isPageDestroyed() && isPageBoundToMediaEntity(group) && !AppContext.getInstance().isUnavailable()) {
			if (mComposition == null || error != null) {
				
				// A cancelled resolve is only logged. It does not set the error state, so the
				// error dialogs below appear only if an earlier failure left the page in error.
				if(error != null && error instanceof CancellationException) {
					TagLogger.warn("RP-RealTimes", "Composition preparation was cancelled");
				} else {
					TagLogger.error("RP-RealTimes", "RealTimesPresenterPage handleCompositionDidResolved composition: " + mComposition + " error: " + error);
					
					if (error != null) {
						error.printStackTrace();
					}
					
					synchronized(mLock) {
						mIsErrorState = true;
					}
				}
	
				
				if(mIsErrorState) {
					MediaProducerWrapper producer = new MediaProducerWrapper(mCompositionPlayer);
					
					//check for a special set of errors to show to the user
					if (error != null && error instanceof TranscodingException) {
						onError(producer, -2008, -1L);
					} else if(error != null && error instanceof HttpClientURLFinder.HlsNotReadyException){
						// Only the initial resolve uses the short overload. Later ones pass false
						// as the extra argument.
						if(mIsInitialResolve){
							onDismissableError(mComposition,producer, -2007,
									((HttpClientURLFinder.HlsNotReadyException) error).getRetryTime());
						}else{
							onDismissableError(mComposition,producer, -2007,
									((HttpClientURLFinder.HlsNotReadyException) error).getRetryTime(),false);
						}
						
					}else if (error != null && error instanceof ACMCloudException && mComposition != null) {
						Throwable innerException = error.getCause();
						if(innerException != null && innerException instanceof HttpClientURLFinder.HlsNotReadyException){
							if(mIsInitialResolve){
								onDismissableError(mComposition,producer, -2007,
										((HttpClientURLFinder.HlsNotReadyException) innerException).getRetryTime());
							}else{
								onDismissableError(mComposition,producer, -2007,
										((HttpClientURLFinder.HlsNotReadyException) innerException).getRetryTime(),false);
							}
						}else{
							onDismissableError(mComposition,producer, -2009, -1L);
						}
					} else if (error != null && error instanceof NotEnoughStorageException) {

						onError(producer, -2010, -1L);
					}else {
						onError(producer, -2006, -1L);
					} 
	
					// After an error the engine is reset and the player is not created for this
					// result.
					resetEngineForCleanStart(false);
					return;
				}
			}
			getTheme().setLocked(false);
			this.mComposition = mComposition;
			TagLogger.debug("RP-RealTimes", "Bound group reached stable state (composition generation complete)");
			// The page has reached a stable state, so the remembered stable group and the
			// disconnect flag no longer apply.
			mLastStableGroup = null;
			mIsNetworkDisconnected = false;
			setHeaderTitle(composeTextForHeaderTitle());
			initCompositionPlayer();
		} else {
			TagLogger.debug("RP-RealTimes", "Skipping handleCompositionDidResolved: cnt: " + mCompositionResolveRequestCnt + " susp: " + mIsSuspended);
		}	
	}
	
    private boolean requestPlayback() {
        boolean theRetValue = false;

        if (!mIsUserSeeking) {
            setKeepScreenOn(true);
            
            mIsPlaybackCompleted = false;
            mIsPlaybackRequested = true;
            
            ImageManager.getInstance().clearMemoryCache();
            
            setControlsFrameVisible(true);

            // While the network was lost, playback restarts composition initialization instead of
            // starting the video, and this returns false.
            if (mIsNetworkDisconnected) {
            	startCompositionInitialization();
            } else {
            
                showProgress(false);
                
        		theRetValue = startVideoIfNeeded();
		    	// If the video did not start, the screen may sleep again.
		    	if (!theRetValue) {
		            setKeepScreenOn(false);
		    	}
        	}
    	}
        
        return theRetValue;
	}
	
    private void setKeepScreenOn(final boolean needsOn) {
        // Posted to the UI thread because callers may run on other threads. If the page has no
        // root view, nothing changes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View rootVW = getRootView();
            	if (rootVW != null) {
                	TagLogger.debug("RP-RealTimes", "Screen Keep On -> " + needsOn);
            		rootVW.setKeepScreenOn(needsOn);
            	}
            }
        });
    }
    
    private boolean requestPause(boolean isUserRequested) {
    	boolean theRetValue = false;
		
    	// A pause is applied only to playback that was requested, is ready, and has a player. It
    	// is ignored while the user is seeking.
    	if (!mIsUserSeeking && mIsPlaybackRequested && mIsPlaybackReady && mCompositionPlayer != null) {
    		mIsUserRequestedPause = isUserRequested;
	    	
	    	showOverlay(-1);
    		mIsPlaybackRequested = false;
	    	
	    	mCompositionPlayer.pause();
	    		
			// In voice recording the screen stays on during a pause. The paused overlay is shown
			// only for a pause the user asked for, and the record button animation is stopped.
			if (mPlayerMode == PlayerMode.VOICE_RECORDING) {
			    if (mIsUserRequestedPause) {
			        showRecordingPausedOverlay();
			    }

	    		if (mPlayerControlsView != null) {
	    			mPlayerControlsView.removeCallbacks(mAnimateRecordingButtonRunnable);
	    		}
			} else {
		        setKeepScreenOn(false);
			}
			theRetValue = true;
    	}
    	
        return theRetValue;
    }
	
	private void handleCancelRecordingAction() {
        // The intro countdown is held while the exit prompt is open.
        if (!mIsRecordingIntroDone && mCountDownTimer != null) {
            mCountDownTimer.pause();
        }

        new NarrationExitPrompt(mIsRecordingIntroDone).setListener(new NarrationExitPrompt.ExitListener() {
            @Override
            public void handleExitNarrationRecordingPromptSelection(int theSelectionIndex) {
                // 0 discards the recording and 1 commits it. Any other choice, including
                // dismissing the prompt, resumes the countdown.
                switch (theSelectionIndex) {
                case 0:
                    resetEngineForCanceledRecording();
                    break;
                case 1:
                    handleCommitRecordingAction();
                    break;
                default: // resume the paused countdown
                    if (!mIsRecordingIntroDone && mCountDownTimer != null) {
                        mCountDownTimer.resume();
                    }
                    break;
                }
            }
        });
    }
	
    private void handleCommitRecordingAction() {
    	if (mCommitRecordingActionButton != null) {
    		mCommitRecordingActionButton.setEnabled(false);
    	}
    	
    	// A non-null task means a save is already running, so repeated commits are ignored until
    	// the UI step clears it at the end.
    	if (mSaveRecordingAsyncTask == null) {
    		showProgress(false);
    		mSaveRecordingAsyncTask = new HelperAsyncTask(new Runnable() {
    	    	
				@Override
				public void run() {
					// Runs on a worker thread. Only the watermark is prepared off the UI thread.
					if (mCompositionPlayer != null) {
						mCompositionPlayer.prepareWatermark();
					}
				}
			}, new Runnable() {

				@Override
				public void run() {
	                if (mCountDownTimer != null) {
	                    mCountDownTimer.doCleanup();
	                    mCountDownTimer = null;
	                }

	                setAlternateHeaderView(null);

	                setCurrentMode(PlayerMode.PLAYING);
	                hideRecordingCompletionOverlay();
	                hideRecordingPausedOverlay();
	                hideCountdownOverlay();

	                RealTimesGroup byReferenceGroup = (RealTimesGroup) getBoundMediaEntity();
	                
	                // This expects the bound entity to be a RealTimesGroup and a recording audio
	                // item to exist.
	                byReferenceGroup.getTheme().setVoiceNarrationGpid(mRecordingAudioItem.getGlobalPersistentID());

	                saveThemeSettings();

	                // The narration id is stored and saved before the engine is rebuilt, so the
	                // rebuilt composition includes the new narration.
	                resetEngineForCompositionChange();
	                
	                mSaveRecordingAsyncTask = null;
				}
			});
    		
    		mSaveRecordingAsyncTask.execute();
    	}
    }

    private void handleResumeRecordingAction() {
        requestPlaybackInternal();
    }

    private void handleRecordAgainAction() {
        resetEngineForRecordingMode();
    }
    
    private void handlePlaybackAction() {
    	boolean isInErrorState;
    	
        synchronized (mLock) {
            isInErrorState = mIsErrorState;
        }
    
    	// In error state, Play resolves the media again instead of starting playback.
    	if (isInErrorState) {
        	startMediaUrlResolving(getBoundMediaEntity(), true);
        } else {
	        requestPlayback();
     	}
    }

	private void handleEditScenesAction() {
		onFilterContentButtonClick();
	}
	
    private void handleShareAction() {
    	// Signed-out users get an alert and previews get the upgrade popover. With user sharing
    	// enabled, the permission-checked path runs; otherwise the share action runs directly.
    	if (!AccountManager2.isCloudUserLoggedIn()) {
            // user not logged into any account
            int errorCodeResourceId = R.string.sharing_disabled_not_signed_in;

          AlertDialogController.showSingleButtonAlertRes(R.string.actionmanager_errortitle_share,
                                                               errorCodeResourceId,
                                                               R.string.ok,
                                                               null);
    	}
    	else	if(isStoryPreview()){
			showStoryPreviewUpgradePopover(false);
		}
    	else if (ConfigManager2.getConfig().isSharingEnabledByUser()) {
    		if (AccountManager2.isCloudUserLoggedIn())
    			shareIfUserAllowedRTSharing();
    		else {
    			EventTracker.getInstance().setTrigger(14);
    		    EventTracker.getInstance().setOrigination(8);
    		}
    	}
    	else
    		performShareAction();
    }
	
    private void performShareAction() {
    	if(isStoryPreview()){
			showStoryPreviewUpgradePopover(false);
		}
		else{
			MediaActionViewController vc = new MediaActionViewController();
	    	vc.reloadSelection(new Selection(getBoundMediaEntity()), null);
	    	vc.performAction(1);
		}
    }

    private void performSaveAsAction() {
    		if(isStoryPreview()){
    			showStoryPreviewUpgradePopover(false);
    		}
    		else{
	    	MediaActionViewController vc = new MediaActionViewController();
	    	vc.setListener(this);
	    	vc.reloadSelection(new Selection(getBoundMediaEntity()), null);
	    	vc.performAction(38);
    		}
    }
    
    private void performSaveAction() {
    		if(isStoryPreview()){
    			showStoryPreviewUpgradePopover(false);
    		}
    		else{
	    	MediaActionViewController vc = new MediaActionViewController();
	    	vc.setListener(this);
	    	vc.reloadSelection(new Selection(getBoundMediaEntity()), null);
	    	vc.performAction(37);
    		}
    }

	@Override
	protected final void handleShareButton() {
		handleShareAction();		
	}
	
	@Override
    protected final Menu getMenu() {
        return getMenuForMediaEntity(getBoundMediaEntity());
    }
	
	private void setNewSurfaceSize() {
		//Put the new view data into effect.
		
		mScaleMode = mCompositionPlayer.adjustView(mScaleMode, mSurfaceWidth, mSurfaceHeight, 0, 0, 1.0f);
		
	}

    /**
     * A wrapper class to perform some work in the background and then run
     * a follow-up on the UI thread
     */
    private final class HelperAsyncTask extends AsyncTask<Void, Void, Void> {
        private Runnable mBackgroundRunnable;
        private Runnable mUiRunnable;
        
        public HelperAsyncTask(Runnable backgroundRunnable, Runnable uiRunnable) {
            mBackgroundRunnable = backgroundRunnable;
            mUiRunnable = uiRunnable;
            
        }
        
        @Override
        protected final Void doInBackground(Void... args) {
            mBackgroundRunnable.run();
            return null;
        }
        
        @Override
        protected final void onPostExecute(Void result) {
            mUiRunnable.run();
        }
    }
}
