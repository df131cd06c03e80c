package com.altarel.IMP.activity.gallery;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.View;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.device.User;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.eventtracker.realtimes.RTEventTrackerWrapper;
import com.altarel.IMP.eventtracker.realtimes.RealtimeEventData;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaSaveListener;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.medialibrary.UpdateOperation;
import com.altarel.IMP.purchase.PurchaseFlow;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.MediaItemResolver;
import com.altarel.IMP.realtimes.SceneSelection;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.engine.AudioExtractor;
import com.altarel.IMP.realtimes.engine.CompositionPlayer;
import com.altarel.IMP.realtimes.engine.ErrorListener2;
import com.altarel.IMP.realtimes.engine.InfoListener;
import com.altarel.IMP.realtimes.engine.LastFrameListener;
import com.altarel.IMP.realtimes.engine.MediaProducerWrapper;
import com.altarel.IMP.realtimes.engine.PlaybackListener;
import com.altarel.IMP.realtimes.engine.PreparedListener;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.DeviceHelper;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.NotificationObserver;
import com.altarel.util.TagLogger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class RealTimesPresenterPage extends MediaPresenterPage implements Choreographer.FrameCallback, SurfaceHolder.Callback,
                                                                   View.OnClickListener,
                                                                   RealTimesPlayerControlsView.ControlsVisibilityController,
                                                                   RealTimesPlayerControlsView.PlayerControlsHandler,
                                                                   RealTimesGroup.ProgressHandler, PurchaseFlow.PurchaseListener, ErrorListener2,
                                     LastFrameListener, PlaybackListener, PreparedListener, InfoListener,
                                     CoachMarkPopover.CompletionHandler, RealTimesConfigurationController.OnConfigChangeListener,
                                     RealTimesSurfaceView.SurfaceViewOnDoubleTapListener, NotificationObserver
{
    private static final String RT_LOG_TAG = "RP-RealTimes";

    private Runnable mAnimateRecordingButtonRunnable;
    private Composition mComposition;
    private CompositionPlayer mCompositionPlayer;
    private long mCurrentDuration;
    private int mCurrentRecordingMaxAmplitude;
    private boolean mIsDisplayingError;
    private boolean mIsNetworkDisconnected;
    private boolean mIsPlaybackRequested;
    private boolean mIsSpecialGroupType;
    private boolean mIsSuspended;
    private Theme mLastSavedTheme;
    private RealTimesGroup mLastStableGroup;
    private RealTimesGroup mOriginalRTGroup;
    private RealTimesPlayerControlsView mPlayerControlsView;
    private int mRemixCount;
    private boolean mSaved;
    private boolean mSavedAs;
    private int mSelectContentCount;
    private int mSelectFilterCount;
    private int mSelectMusicCount;
    private int mSelectTransitionCount;
    private SurfaceHolder mSurfaceHolder;
    private boolean mTitleEdited;
    private boolean mWasPlayingPriorToSeek;
    private int mVideoPlayCount = 1;
    private int mTrimCount = 0;
    private int mDuplicateSceneCount = 0;

//***********************************************************************************************************
// CompositionPlayer Listeners
//***********************************************************************************************************

    public final boolean onDismissableError(Composition composition, MediaProducerWrapper mpw, int errorCode, long milliseconds,
                                            final boolean hasAlternate) {
        TagLogger.error(RT_LOG_TAG, "Error has occured in player. MPW=" + mpw.getType() + " What=" + errorCode + " Extra=" + milliseconds);

        // if we're already showing an alert, or our surface went away, do nothing.
        synchronized (mLock) {
            // The flag is tested and set under mLock, so two errors arriving together raise at
            // most one alert. Only the dialog completion handlers clear it, and a missing surface
            // suppresses the alert entirely.
            if (mIsDisplayingError || (mSurfaceHolder == null)) {
                return true;
            }
            mIsDisplayingError = true;
        }

        String message = null;
        int title = 0;
        if (mpw.getType() == MediaProducerWrapper.MediaProducerType.compositionPlayer) {
            if (errorCode == -2007) {
                message = getOptimisingVideoMessage(milliseconds);
                title = R.string.videoplayer_title_optimising_video;
            } else if (errorCode == -2009) {
                // Indicates a network connection interruption.
                message = getString(R.string.realtimes_incomplete_story);
                title = R.string.realtimes_inadequate_connection_title;
            }
        }

        // A dialog appears only when both a message and a title were chosen, which only the two
        // compositionPlayer codes above do. Any other code closes the player at once with no
        // alert.
        if ((message == null) || (title == 0)) {
            dismissPlayer();
        } else {
            if (hasAlternate) {
                final Composition compositionToSave = composition;
                AlertDialogController.showTwoButtonAlertMixed(title, message, R.string.action_play, R.string.cancel,
                        new ViewController.PresentationCompletionHandler() {
                            @Override
                            public void viewControllerDidFinishPresentation(ViewController viewController, int buttonIndex) {
                                // Index 1 adopts the captured composition, clears the network
                                // flag, refreshes the header and locks the theme before the player
                                // is rebuilt. Any other index resets the engine and closes the
                                // player.
                                if (buttonIndex == 1) {
                                    mComposition = compositionToSave;

                                    mIsNetworkDisconnected = false;

                                    String thumbTitle = composeTextForHeaderTitle();
                                    setHeaderTitle(thumbTitle);

                                    Theme currentTheme = getTheme();
                                    currentTheme.setLocked(true);

                                    initCompositionPlayer();
                                } else {
                                    resetEngineForCleanStart(false);
                                    dismissPlayer();
                                }
                                // Cleared whichever button was pressed, so the next error can
                                // raise an alert again.
                                synchronized (mLock) {
                                    mIsDisplayingError = false;
                                }
                            }
                        });
            } else {
                AlertDialogController.showSingleButtonAlertMixed(title, message, R.string.ok,
                        new ViewController.PresentationCompletionHandler() {
                            @Override
                            public void viewControllerDidFinishPresentation(ViewController viewController, int buttonIndex) {
                                if (buttonIndex == 1) {
                                    mComposition = composition;

                                    mIsNetworkDisconnected = false;

                                    String thumbTitle = composeTextForHeaderTitle();
                                    setHeaderTitle(thumbTitle);

                                    Theme currentTheme = getTheme();
                                    currentTheme.setLocked(true);

                                    initCompositionPlayer();
                                }
                                synchronized (mLock) {
                                    mIsDisplayingError = false;
                                }
                            }
                        });
            }
        }

        return true;
    }

    // implements ErrorListener2
    @Override
    public final boolean onError(MediaProducerWrapper mpw, int errorCode, long milliseconds) {

        // These visualExtractor and compositionPlayer codes are consumed here: true is returned
        // with no log, alert or reset.
        if (((mpw.getType() == MediaProducerWrapper.MediaProducerType.visualExtractor)
                && ((errorCode == -4007) || (errorCode == -4001)))
                || ((mpw.getType() == MediaProducerWrapper.MediaProducerType.compositionPlayer) && (errorCode == -2003))) {
            return true;
        }

        // the engine reports releasing and reacquiring its resources as errors.
        if (errorCode == -1001) {
            resetEngineForResourceRelease();
        } else if (errorCode == -1002) {
            resetEngineForResourceAcquire();
        } else {
            TagLogger.error(RT_LOG_TAG, "Error has occured in player. MPW=" + mpw.getType() + " What=" + errorCode + " Extra=" + milliseconds);

            // if we're already showing an alert, or our surface went away, do nothing.
            synchronized (mLock) {
                if (mIsDisplayingError || (mSurfaceHolder == null)) {
                    return true;
                }
                mIsDisplayingError = true;
            }

            // These defaults apply to any code not matched below, including every code from a
            // producer other than compositionPlayer.
            String errorMsg = mActivity.getString(R.string.videoplayer_error_general);
            int errorTitle = R.string.videoplayer_title_playbackerror;

            if (mpw.getType() == MediaProducerWrapper.MediaProducerType.compositionPlayer) {
                if (errorCode == -2007) {
                    // milliseconds is boxed to a Long here, so the instanceof check in
                    // getVideoErrorMessage passes and the delay reaches the message.
                    errorMsg = getVideoErrorMessage(RealTimesPresenterPage.VERR_LINK_OPTIMIZING_VIDEO, milliseconds);
                    errorTitle = R.string.videoplayer_title_optimising_video;
                } else if (errorCode == -2008) {
                    errorMsg = mActivity.getString(R.string.realtimes_prep_transcoding_fail);
                } else if (errorCode == -2006) {
                    errorMsg = mActivity.getString(R.string.realtimes_prep_general_fail);
                } else if (errorCode == -2010) {
                    String deviceName = "";
                    if (DeviceClassifier.getInstance().isPhone()) {
                        deviceName = mActivity.getString(R.string.phone);
                    } else {
                        deviceName = mActivity.getString(R.string.device);
                    }
                    errorTitle = R.string.device_storage_low;
                    errorMsg = String.format(mActivity.getString(R.string.device_storage_low_creation_details), deviceName);
                }
            }

            AlertDialogController.showSingleButtonAlertMixed(errorTitle, errorMsg, R.string.ok,
                    new ViewController.PresentationCompletionHandler() {
                        @Override
                        public void viewControllerDidFinishPresentation(ViewController viewController, int buttonIndex) {
                            // Every alert raised here closes the player when dismissed, whatever
                            // button was pressed.
                            dismissPlayer();

                            synchronized (mLock) {
                                mIsDisplayingError = false;
                            }
                        }
                    });
        }

        return true;
    }

    /**
     * Maps a VERR_ code to a user message, and unknown codes fall back to the general error. extra
     * is read only for VERR_LINK_OPTIMIZING_VIDEO. Anything other than a Long, including null,
     * counts as 0 ms.
     */
    private String getVideoErrorMessage(int errorType, Object extra) {
        String message;

        switch (errorType) {
            case VERR_LINK_OPTIMIZING_VIDEO:
                long milliseconds = 0;
                if (extra instanceof Long) {
                    milliseconds = (Long) extra;
                }
                message = getOptimisingVideoMessage(milliseconds);
                break;
            case VERR_ILLEGAL_SOURCE:
                message = getString(R.string.videoplayer_error_legal);
                break;
            case VERR_MEDIAPLAYER_UPDATE:
                message = getString(R.string.pc_err_update_required);
                break;
            case VERR_ILLEGAL_TIME_SETTING:
                message = getString(R.string.playback_err_not_available);
                break;
            case VERR_CHOICE_VIDEO_OPTIMIZATION:
                message = getString(R.string.videoplayer_error_optimising_video);
                break;
            default:
                message = getString(R.string.videoplayer_error_general);
        }

        return message;
    }

    /**
     * Does nothing while suspended. Otherwise it requests playback and rebuilds the player through
     * a post on the controls view; the second null check covers the view going away first.
     */
    private void resetEngineForResourceAcquire() {
        if (!mIsSuspended) {
            mIsNetworkDisconnected = false;

            requestPlayback();

            if (mPlayerControlsView != null) {
                mPlayerControlsView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mPlayerControlsView != null) {
                            initCompositionPlayer();
                        }
                    }
                });
            }
        }
    }

    /**
     * Every listener is detached before the reference is dropped, so the released player can no
     * longer call back into this page. The player's current time is kept in
     * mOnReleaseResourcesPosition, which is otherwise -1.
     */
    private void resetEngineForResourceRelease() {
        mShouldRestartPlaybackOnStop = false;

        mWasPlayingPriorToSeek = false;
        mShouldRestartPlaybackOnStop = false;
        mIsPlaybackRequested = false;
        mIsNetworkDisconnected = false;

        if (mCompositionPlayer != null) {
            mOnReleaseResourcesPosition = mCompositionPlayer.getCurrentTime();

            mCompositionPlayer.setErrorListener(null);
            mCompositionPlayer.setStateListener(null);
            mCompositionPlayer.setPreparedListener(null);
            mCompositionPlayer.setCompletionListener(null);
            mCompositionPlayer.setLoadListener(null);
            mCompositionPlayer = null;
        }

        if (mPlayerControlsView != null) {
            // UI updates are posted to the controls view rather than run inline, because this runs
            // from the engine's onError callback. The inner null check covers the view going away
            // before the runnable runs.
            mPlayerControlsView.post(new Runnable() {
                @Override
                public void run() {
                    if (mPlayerControlsView != null) {
                        mPlayerControlsView.setPlaybackState(RealTimesPlayerControlsView.PlaybackState.STOPPED);

                        setControlsEnabled(false);

                        showProgress(false);

                        showOverlay(-1);
                    }
                }
            });
        }
    }

    /**
     * Assumes the bound entity is a RealTimesGroup with a theme; the cast and getFilterType depend
     * on both.
     */
    private void reportRealTimesCreatorEvent() {
        RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
        RealtimeEventData data = new RealtimeEventData();

        RTEventTrackerWrapper.GenerationType generationType = group.getGenerationType();
        RTEventTrackerWrapper.SelectionType selectionType = group.getSelectType();
        RTEventTrackerWrapper.GenerationType baseGenerationType = group.getBaseType();
        String sourceId = group.getPersistentID();
        int videoCount = getSelectedVideosCount();
        int photoCount = getSelectedPhotosCount();
        String musicType = getSelectedMusicType();
        Theme theme = group.getTheme();
        String filterType = theme.getFilterType().toString();

        data.setGenerationType(generationType);
        data.setSelectionType(selectionType);
        data.setBaseType(baseGenerationType);
        data.setSaved(mSaved);
        data.setSavedAs(mSavedAs);
        data.setSourceId(sourceId);
        // mCurrentDuration is in milliseconds and integer division truncates, so 95800 reports a
        // content length of 95.
        data.setContentLength(mCurrentDuration / 1000L);
        data.setRemixCount(mRemixCount);
        data.setSelectContentCount(mSelectContentCount);
        data.setSelectFilterCount(mSelectFilterCount);
        data.setSelectMusicCount(mSelectMusicCount);
        data.setSelectTransitionCount(mSelectTransitionCount);
        data.setTitleEdited(mTitleEdited);
        data.setVideoPlayCount(mVideoPlayCount);
        data.setPhotoCount(photoCount);
        data.setVideoCount(videoCount);
        data.setSelectPhotoCount(group.getCount());
        data.setMusicType(musicType);
        data.setFilterName(filterType);
        data.setTrimCount(mTrimCount);
        data.setCopySceneCount(mDuplicateSceneCount);

        EventTracker.getInstance().trackRealTimeCreator(group, data);
    }

    /**
     * Returns null when the bound entity is not a RealTimesGroup. Local tracks, music and any
     * unlisted asset type all report Personal_music.
     */
    private String getSelectedMusicType() {
        String musicType = null;
        MediaEntity mediaEntity = getBoundMediaEntity();
        if (mediaEntity instanceof RealTimesGroup) {
            RealTimesGroup group = (RealTimesGroup) mediaEntity;
            Theme theme = group.getTheme();

            switch (theme.getAudioAssetType()) {
                case ASSET_TYPE_NARRATION:
                    musicType = "Voice_over";
                    break;
                case ASSET_TYPE_LOCAL_TRACK:
                case ASSET_TYPE_MUSIC:
                    musicType = "Personal_music";
                    break;
                case ASSET_TYPE_FEATURED_TRACK:
                    musicType = "Premium_Track";
                    break;
                case ASSET_TYPE_BUNDLED_TRACK:
                    musicType = "Free_Track";
                    break;
                case ASSET_TYPE_VIDEO:
                    musicType = "Audio_from_video";
                    break;
                default:
                    musicType = "Personal_music";
                    break;
            }
        }

        return musicType;
    }

    private int getSelectedPhotosCount() {
        return getSelectedItemsNumberByType(65536);
    }

    private int getSelectedVideosCount() {
        return getSelectedItemsNumberByType(65280);
    }

    /**
     * Counts selected items whose media type shares any bit with itemType, so an item matching
     * several bits counts once. Returns 0 when there is no RealTimesGroup, theme or selection
     * list.
     */
    private int getSelectedItemsNumberByType(int itemType) {
        int count = 0;
        MediaEntity mediaEntity = getBoundMediaEntity();
        if (mediaEntity instanceof RealTimesGroup) {
            RealTimesGroup group = (RealTimesGroup) mediaEntity;
            Theme theme = group.getTheme();
            List<MediaItem> mediaItems = null;
            if (theme != null) {
                mediaItems = theme.getSelectedMediaItems();
            }
            if (mediaItems != null) {
                for (MediaItem item : mediaItems) {
                    if ((item.getMediaType() & itemType) != 0) {
                        count++;
                    }
                }
            }
        }

        return count;
    }

	// implements RealTimesConfigurationController.OnConfigChangeListener
    @Override
    public final void configMusicSelectorWillEnterEditMode() {
        mPlayerControlsView.setConfigControlsEnabled(false);
    }

	// implements RealTimesConfigurationController.OnConfigChangeListener
    @Override
    public final void configEditAudioStartTime() {
        // Builds a one-section copy of the composition's audio from the section at time 0. The
        // copy spans the whole source, so the waveform editor shows the full track rather than the
        // trimmed part.
        final Theme theme = getTheme();
        int startTime = theme.getAudioStartTime();

        AudioTrack clone = mComposition.getAudioTrack();
        AudioTrackSection audioSection = clone.getAudioSectionAt(0L);
        clone = new AudioTrack(clone.getType());

        AudioTrackSection sectionCopy =
                new AudioTrackSection(audioSection.getUrl(), 0, -1, 0, -1, AudioTrackSection.AudioEffect.None, 0);

        int sourceDur = AudioExtractor.getSourceDuration(audioSection, mActivity);
        // Both ends are set to the source duration so the section covers the file from 0 to its
        // end. A 180000 source gives 0 to 180000 on both source and target.
        sectionCopy.setTargetEnd(sourceDur);
        sectionCopy.setSourceEnd(sourceDur);

        clone.addSection(sectionCopy);

        final WaveformViewController wfvc = new WaveformViewController();

        MediaItem item = MediaItemResolver.resolveMediaItem(theme.getAudioGpid(), theme.getAudioAssetType());
        String artist = item.getArtist();
        String name = item.getTitle();
        boolean hasName = IMPUtil.isNonEmpty(name);
        boolean hasArtist = IMPUtil.isNonEmpty(artist);
        // The label is "title - artist" when both exist, the title alone when the artist is empty,
        // and the artist alone when only the artist exists.
        if (hasArtist && hasName) {
            artist = name + " - " + artist;
        } else if (!hasArtist) {
            artist = name;
        }

        wfvc.setTrackName(artist);
        wfvc.setAudioTrack(clone);
        // The theme's start time is scaled by 1000 for the editor, so 12 becomes 12000.
        wfvc.setAudioStartPosition(startTime * 1000);
        wfvc.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int buttonIndex) {
                // Only index 1 stores the edited start time and rebuilds the engine. Any other
                // result leaves the theme unchanged.
                if (buttonIndex == 1) {
                    theme.setAudioStartTime(wfvc.getStartTime());
                    resetEngineForCompositionChange();
                }
            }
        });

        mPlayerControlsView.hideConfigurationFrame(false);
    }

    @Override
    public final void onRecordingProgressUpdate(int maxAmplitude) {
        // Keeps only the latest amplitude and posts the shared animation runnable. Updates that
        // arrive before it runs overwrite one another.
        if (mPlayerControlsView != null) {
            synchronized (mLock) {
                mCurrentRecordingMaxAmplitude = maxAmplitude;
                mPlayerControlsView.post(mAnimateRecordingButtonRunnable);
            }
        }
    }

    @Override
    public final synchronized void bindPageToMediaEntity(MediaEntity mediaEntity, ShareEvent event, MediaItemGroup collection, boolean limitToApp, int resetFlags) {
        // The cast assumes a RealTimesGroup. Ordinary groups are bound as a new RealTimesGroup
        // built from the original, and mOriginalRTGroup keeps the entity as passed in.
        // GalleryRealTimesGroupWithSpinner entities are bound directly, with no duration raise or
        // watermark check.
        mOriginalRTGroup = (RealTimesGroup) mediaEntity;

        mIsSpecialGroupType = (mediaEntity instanceof GalleryRealTimesGroupWithSpinner);
        final RealTimesGroup inputGroup;
        if (!mIsSpecialGroupType) {
            inputGroup = new RealTimesGroup(mOriginalRTGroup);

            Theme rtTheme = inputGroup.getTheme();
            long spec = Theme.getDefaultTargetDuration();

            // Raises a short target duration to the default and never lowers one. For example, a
            // target of 15000 with a default of 30000 becomes 30000. Ad-hoc groups keep their own
            // duration.
            if (!inputGroup.isAdHocRtGroup() && (rtTheme.getTargetDuration() < spec)) {
                rtTheme.setTargetDuration(spec);
            }
            checkWatermarkVisibility(inputGroup);
        } else {
            inputGroup = mOriginalRTGroup;
        }
        super.bindPageToMediaEntity(inputGroup, event, collection, limitToApp, resetFlags);
    }

    /**
     * Clears the customized flag, then chooses whether the logo overlay is shown. It uses the
     * account type, the group's premium flag and the watermark configuration.
     */
    private void checkWatermarkVisibility(RealTimesGroup group) {
        boolean addLogo = false;

        // we need to insert the logo if we were configured to do so.
        boolean isFreeUser = (DeviceHelper.getAccountType() == User.AccountType.FREE) && !group.getPremiumFlag();
        Theme theme = group.getTheme();
        theme.setCustomized(false);
        if (isFreeUser && ConfigManager2.getConfig().isWatermarkRemovalPremium()) {
            // With non-free options set, the theme's current watermark state is kept. Without them
            // the logo is always added. Only this branch sets the useWatermark flag.
            boolean hasModifiedTheme = !group.hasNonFreeOptionsSet();

            // if we're already using it; keep it!
            if (!hasModifiedTheme) {
                addLogo = theme.hasWatermark();
            } else {
                addLogo = true;
            }
            AppConfig.setFlag("useWatermark", true);
        } else if (group.getPremiumFlag()) {
            // if we're already using it; keep it!
            addLogo = theme.hasWatermark();
        } else {
            addLogo = IMPUtil.shouldUseWatermark();
        }

        if (addLogo) {
            restoreWatermarkOverlay();
        } else {
            disableWatermarkOverlay();
        }
    }

    /**
     * Skipped when every item is external. Exceptions are logged and swallowed, so a failed update
     * never reaches the caller.
     */
    private void updateLastPlayedInfo() {
        try {
            final MediaEntity boundMediaEntity = getBoundMediaEntity();
            RealTimesGroup group = (RealTimesGroup)boundMediaEntity;

            if (IMPUtil.areAllExternal(group.getItems())) {
                return;
            }

            boundMediaEntity.beginChanges();
            Date date = new Date();
            group.setLastPlayedDate(date);
            // Both fields receive the same Date instance, so last-played and modification times
            // match exactly in memory and in the stored update.
            boundMediaEntity.setLastModificationDate(date);

            // Matches the one group whose persistent ID equals the bound entity's.
            MediaQuery query = new MediaQuery(1);
            MediaPropertyPredicate predicate = new MediaPropertyPredicate(boundMediaEntity.getPersistentID(),
                    MediaItemGroup.PROPERTY_PERSISTENT_ID, 0);
            query.addPredicate(predicate);
            List<UpdateOperation> operationList = new ArrayList<>(2);

            UpdateOperation updateOp = new UpdateOperation(date, RealTimesGroup.PROPERTY_LAST_GROUP_PLAYED_DATE,
                    UpdateOperation.OperationType.SET);

            UpdateOperation lastModifiedOp = new UpdateOperation(date, MediaItemGroup.PROPERTY_LAST_MODIFICATION_DATE,
                    UpdateOperation.OperationType.SET);

            operationList.add(updateOp);
            operationList.add(lastModifiedOp);

            MediaLibrary.getInstance().updateQueryAsync(query, operationList, new MediaSaveListener() {
                @Override
                public void mediaLibraryDidSave(MediaLibrary mediaLibrary, Exception e) {
                    // Pairs with beginChanges above. It runs when the save finishes, whether or
                    // not e is set.
                    boundMediaEntity.endChanges();
                }
            });
        } catch (Exception e) {
            TagLogger.error(RT_LOG_TAG, "updateLastPlayedInfo error " + e);
        }

    }

    private void updateGroupTitle(RealTimesGroup group, String title) {
        // the title is also written explicitly through an update query on the persistent id.
        try {
            // beginChanges is closed by endChanges in the save callback, which runs even when the
            // save reports an error.
            group.beginChanges();
            group.setTitle(title);

            MediaQuery query = new MediaQuery(1);
            MediaPropertyPredicate predicate = new MediaPropertyPredicate(group.getPersistentID(),
                    MediaItemGroup.PROPERTY_PERSISTENT_ID, 0);
            query.addPredicate(predicate);
            List<UpdateOperation> operationList = new ArrayList<>(1);
            UpdateOperation updateOp = new UpdateOperation(title, RealTimesGroup.PROPERTY_TITLE,
                    UpdateOperation.OperationType.SET);

            operationList.add(updateOp);
            MediaLibrary.getInstance().updateQueryAsync(query, operationList, new MediaSaveListener() {
                @Override
                public void mediaLibraryDidSave(MediaLibrary mediaLibrary, Exception e) {
                    group.endChanges();
                }
            });
        } catch (Exception e) {
            TagLogger.error(RT_LOG_TAG, "updateTitle error " + e);
        }
    }

    private void updateLastSavedData(RealTimesGroup group) {
        // Copies the theme so later edits to the group do not alter the snapshot that
        // hasUnsavedChanges and getNewItems compare against.
        mLastSavedTheme = new Theme(group.getTheme());
    }

    private void saveStableState(RealTimesGroup group) {
        // Only the first call records a snapshot; later calls keep the earliest stable group.
        if (mLastStableGroup == null) {
            mLastStableGroup = new RealTimesGroup(group);
        }
    }

    private boolean hasUnsavedChanges() {
        RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
        boolean unsaved = false;

        // First, check for an initial resolve and return false if it is, otherwise,
        // check if last saved local theme is null and return true.
        if (mIsInitialResolve) {
            unsaved = false;
        } else {
            // Compares against the first stable snapshot when one exists, otherwise against the
            // live bound group. With no saved theme yet, anything outside the initial resolve
            // counts as unsaved.
            RealTimesGroup stableGroup = mLastStableGroup != null ? mLastStableGroup : group;
            if (mLastSavedTheme == null) {
                unsaved = true;
            } else {
                unsaved = !mLastSavedTheme.isSameAs(stableGroup.getTheme()) ? true : false;
            }
        }

        return unsaved;
    }

    /**
     * Returns media for current selections whose item ID is absent from the last saved theme and
     * that have real media. With no saved theme, every real-media selection counts as new. A new
     * item selected twice is added twice.
     */
    private List<MediaItem> getNewItems() {
        List<MediaItem> newItems = new ArrayList<MediaItem>();
        RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();

        Set<Long> origItemIds = new HashSet<Long>();
        if (mLastSavedTheme != null) {
            List<SceneSelection> origSels = mLastSavedTheme.getSceneSelections();
            for (SceneSelection ss : origSels) {
                origItemIds.add(ss.getSegment().getItemId());
            }
        }

        List<SceneSelection> currentSels = group.getTheme().getSceneSelections();
        for (SceneSelection ss : currentSels) {
            if (ss.hasRealMedia() && !origItemIds.contains(ss.getSegment().getItemId())) {
                newItems.add(ss.getSegment().getMediaItem());
            }
        }

        return newItems;
    }

    @Override
    public final void onPlaybackSizeUpdate(int width, int height) {
        setWatermarkPosition(width, height);
    }

    /**
     * Stays -1 until a resource release records the player's current time.
     */
    private int mOnReleaseResourcesPosition = -1;
    private boolean mShouldRestartPlaybackOnStop;

    private static final int VERR_LINK_OPTIMIZING_VIDEO = 1;
    private static final int VERR_ILLEGAL_SOURCE = 2;
    private static final int VERR_MEDIAPLAYER_UPDATE = 3;
    private static final int VERR_ILLEGAL_TIME_SETTING = 4;
    private static final int VERR_CHOICE_VIDEO_OPTIMIZATION = 5;

    /**
     * Guards mIsDisplayingError and mCurrentRecordingMaxAmplitude, which are touched from player
     * callbacks and dialog handlers.
     */
    private final Object mLock = new Object();
    private boolean mIsInitialResolve = true;

}
