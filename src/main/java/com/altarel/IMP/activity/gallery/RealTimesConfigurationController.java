/*
 * Drives the RealTimes configuration panel, which swaps between two lazily inflated content trees
 * inside a host frame: a theme tree with filter and transition carousels, and a music tree with a
 * carousel of special, bundled, featured and local tracks. A click on an item can first pass a
 * free-account premium check and a PurchaseFlow2, then an apply method moves the highlight and
 * reports to the OnConfigChangeListener. The bundled, featured and local track lists are kept as
 * gpid string lists in AppConfig; featured and local tracks are reloaded through a background
 * media library query. While mIsInitializing is raised, the code replays clicks to restore the
 * theme's saved choices, and those clicks only update the views. New tracks come through a source
 * prompt that leads to the system audio picker, a featured tracks dialog, narration or
 * audio-from-video requests, or an external store app, with results returned through
 * NotificationCenter and dialog callbacks.
 */
package com.altarel.IMP.activity.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altarel.IMP.activity.gallery.RealTimesPlayerControlsView.ConfigurationSelection;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.User;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.SortDescriptor;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.IMP.purchase.PurchaseFlow2;
import com.altarel.IMP.realtimes.MediaItemResolver;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.Theme.AudioAssetType;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.engine.AudioExtractor;
import com.altarel.IMP.scanner.MediaScanner;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.view.HorizontalMultiView;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.DeviceHelper;
import com.altarel.IMP.ui.viewcontroller.FeaturedTracksController;
import com.altarel.IMP.ui.viewcontroller.LocalTracksDialog;
import com.altarel.IMP.ui.viewcontroller.MediaItemDownloadViewController;
import com.altarel.IMP.ui.viewcontroller.PlaceholderImages;
import com.altarel.IMP.ui.viewcontroller.Prompt;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * <p>RealTimesConfigurationController for the RealTimes configuration panel</p>
 *
 */
public class RealTimesConfigurationController implements ViewController.PresentationCompletionHandler, NotificationObserver {

    /**
     * AppConfig key for the featured track gpids. saveSelectedTrackGpIdsToPrefs writes it and
     * getSelectedFeaturedTracks reads it back when the music tree is built.
     */
    public static final String SELECTED_FEATURED_TRACKS_GPIDS_NAME = "selected_featured_tracks_gpids";

    /**
     * AppConfig key for the bundled track gpids kept in the carousel. If the key is absent or
     * empty, addSelectedBundledTracksToCarousel falls back to every bundled track and writes them
     * all back.
     */
    public static final String SELECTED_BUNDLED_TRACKS_GPIDS_NAME = "selected_bundled_tracks_gpids";

    /**
     * AppConfig key for the local track gpids. They are reloaded by getSelectedLocalTracks from
     * the devices returned by getConnectedDeviceNames.
     */
    public static final String SELECTED_LOCAL_TRACKS_GPIDS_NAME = "selected_local_tracks_gpids";

    /**
     * Initial carousel index where sortable tracks begin. addSpecialTracksIfNeeded replaces it
     * with the number of special items placed at the head.
     */
    public static final int SELECTED_TRACKS_START_POSITION = 0;

    /**
     * Source type ids used as each Prompt.Choice value. handleTracksSourceTypeSelection switches
     * on them, and the two resource lookups throw for any value not listed. The order in which
     * they appear in the prompt is set by getPromptForTracksSourceType, not by these values.
     */
    private static final int TRACKS_SOURCE_TYPE_MY_MUSIC = 0x0;

    private static final int TRACKS_SOURCE_TYPE_REALTIMES_FEATURED_TRACKS = 0x1;

    private static final int TRACKS_SOURCE_TYPE_AUDIO_FROM_VIDEO = 0x2;

    private static final int TRACKS_SOURCE_TYPE_RECORD_VOICE_NARRATION = 0x3;

    private static final int TRACKS_SOURCE_AMAZON_MUSIC = 0x4;

    /**
     * Package name whose launch intent doOpenAmazonMusicApp requests. When the package has no
     * launch intent, AMAZON_MUSIC_WEB_URL is opened in a browser instead.
     */
    public static final String AMAZON_MUSIC_PACKAGE_NAME="com.amazon.mp3";

    public static final String AMAZON_MUSIC_WEB_URL="http://www.amazon.com/gp/aw/s/ref=mh_163856011_dri_1_sa?rh=i%3Adigital-music%2Cn%3A163856011&ie=UTF8&qid=1429237094&node=163856011";

    /**
     * Request code passed to startActivityForResult whenever the system audio picker is opened:
     * from handleMyLibraryTracksSource and from the reselect buttons of both picker error dialogs.
     */
    public static final int MUSIC_PICKER_REQUEST_CODE = 1;

    /**
     * Largest number of items asked of MediaScanner when scanning for tracks added since the user
     * left for the store app.
     */
    public static final int QUERY_LIMIT_FOR_AMAZON_PURCHASED_ITEMS = 10;

    /**
     * Shortest accepted local track, in milliseconds, compared with the extracted source duration.
     * A 2999 ms track is rejected with an error dialog; a 3000 ms track is accepted.
     */
    public static final int SELECTED_LOCAL_TRACK_MIN_LENGTH = 3000;

    /**
     * Special carousel entries resolved from the theme's gpids. A null value means the entry is
     * not shown. removeTrack recognises them by reference, not by gpid.
     */
    private MediaItem mAudioFromVideoTrack;

    private MediaItem mNarrationTrack;

    /**
     * Gpid of the track applied to the story. setInitialSelection loads it from the theme,
     * applyMusic and changeSelectedTrack update it, and the update*TrackOptions methods use it to
     * re-click the matching view after an async reload.
     */
    private String mCurrentAssetGpid;

    /**
     * Set by each music item listener just before onAudioAssetViewClick, so that applyMusic
     * reports the kind of track that was clicked.
     */
    protected Theme.AudioAssetType mAudioAssetType;

    private Activity mActivity;

    private Theme mTheme;

    /**
     * Each root tree is inflated at most once per selection and reused on later switches.
     * getContentId maps every selection to one of two layouts, so the map holds at most two
     * entries.
     */
    private HashMap<ConfigurationSelection, ViewGroup> mRootViews; // corresponding to mConfig

    private ViewGroup mConfigContentFrame;

    /**
     * Selection whose tree is visible. Each root view is tagged with its selection, which lets
     * initUI find the current tree with findViewWithTag(mConfig).
     */
    private ConfigurationSelection mConfig;

    private OnConfigChangeListener mListener;

    private HorizontalMultiView mFiltersList;

    private HorizontalMultiView mTransitionsList;

    private TextView mFiltersButton;

    private TextView mTransitionsButton;

    private HorizontalMultiView mMusicList;

    private TextView mAddTracksButton;

    private TextView mRemoveTracksButton;

    private TextView mDoneRemovingTracksButton;

    private ImageButton mCloseButton;

    private ImageButton mEditAudioButton;

    private View.OnClickListener mOnClickNarrationItemListener;

    private View.OnClickListener mOnClickAudioFromVideoItemListener;

    private View.OnClickListener mOnClickFeaturedTrackItemListener;

    private View.OnClickListener mOnClickLocalTrackItemListener;

    private View.OnClickListener mOnClickBundledTrackListener;

    private View.OnClickListener mOnClickAddMusicItemsListener;

    private View.OnClickListener mOnClickShowRemoveMusicItemButtonsListener;

    private View.OnClickListener mOnClickFilterItemListener;

    private View.OnClickListener mOnClickTransitionItemListener;

    private View.OnClickListener mOnClickCloseButtonListener;

    private View.OnClickListener mOnClickEditAudioButtonListener;

    private RealTimesGroup mGroup;

    /**
     * While true, the apply methods skip purchase flows and listener reports and schedule
     * centering instead. This lets performClick restore a selection without being taken as a user
     * change.
     */
    private boolean mIsInitializing;

    /**
     * Pixel dimension from R.dimen.list_item_width, given to every carousel as its target child
     * width.
     */
    private float mListItemTargetWidth;

    /**
     * Current selections, matched by reference against view tags. They are also used to find the
     * previously highlighted view so its highlight can be cleared.
     */
    private RealTimesFilter mCurrentFilterSelection;

    private RealTimesTransition mCurrentTransitionSelection;

    private MediaItem mCurrentMusicSelection;

    /**
     * Set by removeTrack when a track leaves one of the three lists. handleEditedTracks persists
     * that list and clears the flag. doCleanup checks these flags to decide between tearing down
     * and persisting.
     */
    private boolean mWereFeaturedTracksRemoved;

    private boolean mWereBundledTracksRemoved;

    private boolean mWereLocalTracksRemoved;

    private MediaItemDownloadViewController mFeaturedTrackDownloadDialog;

    /**
     * User-kept track lists. Each item is also the tag of its carousel view, so list membership
     * and view lookup both depend on the same instance.
     */
    private List<MediaItem> mSelectedBundledTracks;

    private List<MediaItem> mSelectedFeaturedTracks;

    private List<MediaItem> mSelectedLocalTracks;

    /**
     * When true, music item clicks delete items, and the add button's listener acts as "done".
     */
    private boolean mIsMusicSelectorInRemoveMode;

    /**
     * Index of the first sortable carousel child. It is 0 to 2, depending on whether the
     * audio-from-video and narration items are present.
     */
    private int mSelectedTracksStartPosition = SELECTED_TRACKS_START_POSITION;

    /**
     * Raised when a deleted special track was the theme's current audio, so that "done" runs
     * handleEditedTracks even though none of the three lists changed.
     */
    private boolean mIsSpecialTrackDeleted;

    /**
     * View highlighted during initialization. updateMusicListOrder centers it again after
     * re-sorting, because sorting moves views.
     */
    private View mSelectedMusicListView;

    /**
     * Set just before leaving for the store app or the browser. The next "app.resumed"
     * notification clears it and starts a scan for items added since
     * mUserExitToAmazonMusicTimestamp.
     */
    private boolean mDidUserExitToAmazonMusic = false;

    private long mUserExitToAmazonMusicTimestamp;

    /**
     * Prevents a second fetch of the same kind from starting while one is running. Each flag is
     * set in doInBackground and cleared in onPostExecute.
     */
    private boolean mIsFetchingLocalTracksFromMediaLibrary;

    private boolean mIsFetchingFeaturedTracksFromMediaLibrary;

    private GetSelectedTracksFromMediaLibraryAsyncTask mGetSelectedLocalTracksFromMediaLibraryAsyncTask;

    private GetSelectedTracksFromMediaLibraryAsyncTask mGetSelectedFeaturedTracksFromMediaLibraryAsyncTask;

    /**
     * Items offered in the post-store checklist. viewControllerDidFinishPresentation maps checked
     * rows back to this list by index.
     */
    private List<MediaItem> mLocalTracksDetectedAfterReturnFromAmazonMusic;

    public OnConfigChangeListener getListener() {
        return mListener;
    }

    public void setListener(OnConfigChangeListener listener) {
        mListener = listener;
    }

    /**
     * Loads the MediaItems for stored gpids off the main thread, then adds them to the matching
     * list and rebuilds that kind's carousel views on the main thread.
     */
    private final class GetSelectedTracksFromMediaLibraryAsyncTask extends AsyncTask<Void, Void, List<MediaItem>> {

        private List<String> mGpIds;

        private List<String> mDeviceIds;

        private AudioAssetType mTrackType;

        public GetSelectedTracksFromMediaLibraryAsyncTask(List<String> gpIds, List<String> deviceIds, AudioAssetType trackType) {
            // The id lists are copied here, so later changes to the caller's lists cannot change
            // the query.
            mGpIds = new ArrayList<String>(gpIds);
            mDeviceIds = new ArrayList<String>(deviceIds);
            mTrackType = trackType;
        }

        @Override
        protected final List<MediaItem> doInBackground(Void... args) {
            List<MediaItem> tracks = null;

            if (mTrackType == AudioAssetType.ASSET_TYPE_FEATURED_TRACK) {
                mIsFetchingFeaturedTracksFromMediaLibrary = true;
            } else if (mTrackType == AudioAssetType.ASSET_TYPE_LOCAL_TRACK) {
                mIsFetchingLocalTracksFromMediaLibrary = true;
            }

            // Results come back sorted by title; updateMusicListOrder sorts the carousel again
            // after insertion.
            SortDescriptor sortByTitle = new SortDescriptor(MediaItem.PROPERTY_TITLE, true);
            MediaQuery query = MediaQuery.forGlobalAndDeviceIds(mGpIds, mDeviceIds, sortByTitle);

            MediaLibrary library = MediaLibrary.getInstance();

            // A task cancelled before this point, as doCleanup does with cancel(true), skips the
            // query. A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no views
            // are touched after teardown.
            if (!isCancelled()) {
                try {
                    // Any query failure leaves tracks null. onPostExecute then adds nothing, but
                    // it still rebuilds the views and clears the fetching flag.
                    tracks = library.executeBlockingQuery(query);
                } catch (Exception ignore) {
                    // ignore exception from query
                }
            }

            return tracks;
        }

        @Override
        protected final void onPostExecute(List<MediaItem> tracks) {
            // The target list was replaced with an empty one before execute, so after addAll it
            // holds only what the query found. Saving rewrites the stored gpids: if 3 gpids were
            // stored and 2 are found, only 2 remain.
            if (tracks != null) {
                switch (mTrackType) {
                case ASSET_TYPE_FEATURED_TRACK:
                    mSelectedFeaturedTracks.addAll(tracks);
                    saveSelectedTrackGpIdsToPrefs(SELECTED_FEATURED_TRACKS_GPIDS_NAME, mSelectedFeaturedTracks);
                    break;

                case ASSET_TYPE_LOCAL_TRACK:
                    mSelectedLocalTracks.addAll(tracks);
                    saveSelectedTrackGpIdsToPrefs(SELECTED_LOCAL_TRACKS_GPIDS_NAME, mSelectedLocalTracks);
                    break;

                default:
                }
            }

            // Raised so that the re-click inside update*TrackOptions restores the highlight
            // without reporting a change.
            mIsInitializing = true;

            switch (mTrackType) {
            case ASSET_TYPE_FEATURED_TRACK:
                updateSelectedFeaturedTrackOptions(LayoutInflater.from(mConfigContentFrame.getContext()));
                mIsFetchingFeaturedTracksFromMediaLibrary = false;
                break;
            case ASSET_TYPE_LOCAL_TRACK:
                updateSelectedLocalTrackOptions(LayoutInflater.from(mConfigContentFrame.getContext()));
                mIsFetchingLocalTracksFromMediaLibrary = false;
                break;
            default:
            }

            mIsInitializing = false;
        }
    }

    private GetSelectedTracksFromMediaLibraryAsyncTask newGetSelectedTracksFromMediaLibraryAsyncTask(List<String> gpIds, List<String> deviceIds, AudioAssetType trackType) {
        return new GetSelectedTracksFromMediaLibraryAsyncTask(gpIds, deviceIds, trackType);
    }

    /**
     * <p>OnConfigChangeListener interface for listening for theme configuration changes</p>
     *
     */
    public interface OnConfigChangeListener {

        /**
         * Reports a new transition. premium is true only when the choice went through a purchase
         * flow, and purchaseResult is that flow's result, otherwise 0.
         */
        void configTransitionTypeDidChange(RealTimesTransition transitionType, boolean premium, int purchaseResult);

        /**
         * Reports a new filter, with the same premium and purchaseResult rules as transitions.
         */
        void configFilterTypeDidChange(RealTimesFilter theme, boolean premium, int purchaseResult);

        /**
         * Sent when an add, remove or pick interaction ends without a new track, so the host can
         * close or restore its state. It also carries the purchase outcome from the featured
         * tracks dialog.
         */
        void configAudioTracksDidCancelChange(boolean premium, int purchaseResult);

        /**
         * Reports a newly chosen track together with the asset type the caller chose for it.
         */
        void configAudioTrackDidChange(MediaItem track, AudioAssetType assetType, boolean premium, int purchaseResult);

        /**
         * Sent when the edit audio button is tapped.
         */
        void configEditAudioStartTime();

        /**
         * Sent when the voice narration source is picked from the prompt.
         */
        void configRequestVoiceNarrationAudioTrack();

        /**
         * Sent from removeTrack when the narration item is deleted.
         */
        void configRequestVoiceNarrationAudioTrackDeletion();

        /**
         * Sent when the audio-from-video source is picked from the prompt.
         */
        void configRequestAudioFromVideoAudioTrack();

        /**
         * Sent from removeTrack when the audio-from-video item is deleted.
         */
        void configRequestAudioFromVideoTrackDeletion();

        /**
         * Sent after the carousel has switched to remove mode.
         */
        void configMusicSelectorWillEnterEditMode();
    }

    /**
     * Holder for a transition, a filter, a track and a remix flag.
     */
    protected static class ConfigInfo {

        private RealTimesTransition mTransition;

        private RealTimesFilter mFilter;

        private MediaItem mTrack;

        /**
         * Boxed, so it stays null until setIsTrackChangedOnRemix is first called.
         */
        private Boolean mIsTrackChangedOnRemix;

        public ConfigInfo() {
        }
        
        public RealTimesTransition getTransition() {
            return mTransition;
        }

        public void setTransition(RealTimesTransition transition) {
            mTransition = transition;
        }

        public RealTimesFilter getFilter() {
            return mFilter;
        }

        public void setFilter(RealTimesFilter filter) {
            mFilter = filter;
        }

        public MediaItem getTrack() {
            return mTrack;
        }

        public void setTrack(MediaItem track) {
            mTrack = track;
        }

        public Boolean getIsTrackChangedOnRemix() {
            return mIsTrackChangedOnRemix;
        }

        public void setIsTrackChangedOnRemix(boolean isTrackChangedOnRemix) {
            mIsTrackChangedOnRemix = isTrackChangedOnRemix;
        }
    }

    /**
     * The views are not built here. initUI is posted to the frame, so it runs only after the
     * constructor has assigned every click listener below, and the views it creates therefore get
     * non-null listeners.
     */
    public RealTimesConfigurationController(RealTimesGroup group, ViewGroup configContentFrame, final ConfigurationSelection config, Activity activity) {
        mActivity = activity;
        mGroup = group;
        mTheme = group.getTheme();
        mRootViews = new HashMap<ConfigurationSelection, ViewGroup>(2);
        mConfigContentFrame = configContentFrame;
        mConfig = config;
        // Resolved in pixels for the frame's display.
        mListItemTargetWidth = configContentFrame.getContext().getResources().getDimension(R.dimen.list_item_width);

        mConfigContentFrame.post(new Runnable() {
            @Override
            public void run() {
                initUI(config);
            }
        });

        // Each music item listener stores its asset type before delegating. applyMusic reads
        // mAudioAssetType, so the order of these two steps matters.
        mOnClickNarrationItemListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mAudioAssetType = AudioAssetType.ASSET_TYPE_NARRATION;
                onAudioAssetViewClick(view);
            }
        };

        mOnClickAudioFromVideoItemListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mAudioAssetType = AudioAssetType.ASSET_TYPE_VIDEO;
                onAudioAssetViewClick(view);
            }
        };

        mOnClickFeaturedTrackItemListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mAudioAssetType = AudioAssetType.ASSET_TYPE_FEATURED_TRACK;
                onAudioAssetViewClick(view);
            }
        };

        mOnClickLocalTrackItemListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mAudioAssetType = AudioAssetType.ASSET_TYPE_LOCAL_TRACK;
                onAudioAssetViewClick(view);
            }
        };

        mOnClickBundledTrackListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mAudioAssetType = AudioAssetType.ASSET_TYPE_BUNDLED_TRACK;
                onAudioAssetViewClick(view);
            }
        };

        mOnClickAddMusicItemsListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Both mAddTracksButton and mDoneRemovingTracksButton use this listener; in remove
                // mode it acts as "done". Removals are persisted only through handleEditedTracks.
                // When no bundled, featured, local or special track was deleted, the listener is
                // told nothing changed.
                if (mIsMusicSelectorInRemoveMode) {
                    // mIsSpecialTrackDeleted is cleared here, but the three list flags are cleared
                    // inside handleEditedTracks.
                    if (mWereBundledTracksRemoved || mWereFeaturedTracksRemoved || mWereLocalTracksRemoved || mIsSpecialTrackDeleted) {
                        // tracks were deleted
                        handleEditedTracks();
                        mIsSpecialTrackDeleted = false;
                    } else {
                        // no tracks were deleted
                        if (mListener != null) {
                            mListener.configAudioTracksDidCancelChange(false, 0);
                        }
                    }
                } else {
                    // Outside remove mode, the add button opens the source prompt.
                    showMenuForTracksSourceType();
                }
            }
        };

        mOnClickShowRemoveMusicItemButtonsListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                switchMusicSelectorToEditMode();
            }
        };

        mOnClickFilterItemListener = new View.OnClickListener() {

            @Override
            public void onClick(final View view) {

                // The tag is the RealTimesFilter that newThemeConfigItem set on the view.
                final RealTimesFilter filterType = (RealTimesFilter) view.getTag();

                // Clicking the filter that is already selected does nothing.
                if (mCurrentFilterSelection != filterType) {

                    // Purchase is offered only for a user click, not a replayed initial click,
                    // when the free-tier check passes and the filter reports isAvailable. Any flow
                    // result other than 2 applies the filter with premium=true and that result; a
                    // result of 2 leaves the selection as it was.
                    boolean premium = (shouldTriggerPremiumOptions());

                    if (!mIsInitializing && premium && filterType.isAvailable()) {

                        PurchaseFlow2 flow = new PurchaseFlow2(5, new PurchaseViewController.PurchaseViewListener() {

                            @Override
                            public void purchaseViewDidFinish(int result) {
                                if (result != 2) {
                                    applyFilter(view, filterType, true, result);
                                }
                            }
                        });

                        flow.present();
                    }
                    else {
                        applyFilter(view, filterType, false, 0);
                    }
                }
            }
        };

        mOnClickTransitionItemListener = new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                // Same flow as filters, but the premium gate uses isPremiumUnlocked, matching the
                // badge rule in addTransitionOptions.
                final RealTimesTransition transitionType = (RealTimesTransition) view.getTag();

                if (mCurrentTransitionSelection != transitionType) {
                    boolean premium = (shouldTriggerPremiumOptions());

                    if (!mIsInitializing && premium && transitionType.isPremiumUnlocked()) {

                        PurchaseFlow2 flow = new PurchaseFlow2(5, new PurchaseViewController.PurchaseViewListener() {

                           @Override
                           public void purchaseViewDidFinish(int result) {
                               if (result != 2) {
                                   applyTransition(view, transitionType, true, result);
                               }
                           }
                        });

                        flow.present();
                    } else {
                        applyTransition(view, transitionType, false, 0);
                    }
                }
            }
        };

        mOnClickCloseButtonListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Closing the panel is reported as a cancel with no purchase.
                if (mListener != null) {
                    mListener.configAudioTracksDidCancelChange(false, 0);
                }
            }
        };

        mOnClickEditAudioButtonListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.configEditAudioStartTime();
                }
            }
        };

        // Both observers are removed in doCleanup's teardown branch, and nowhere else in this
        // class.
        NotificationCenter.getInstance().addObserver(this, "actvitiy.music_picker.did_finish");

        NotificationCenter.getInstance().addObserver(this, "app.resumed");
    }

    /**
     * In remove mode a click deletes the item. Otherwise it selects the item, unless it is already
     * current, with a purchase step only for flagged tracks that were not bought once before.
     */
    private void onAudioAssetViewClick(final View view) {
        if (mIsMusicSelectorInRemoveMode) {
            removeMusicItem(view);
        } else {
            final MediaItem track = (MediaItem) view.getTag();

            if (mCurrentMusicSelection != track) {
                boolean premium = (shouldTriggerPremiumOptions());

                // A purchase flow runs only when not initializing, the free-tier check passes,
                // flag bit 0x4000 is set on the track, and the theme does not list the track's
                // gpid as a one-time purchase.
                if (!mIsInitializing && premium && (track.getFlags() & 0x4000) != 0 && !isSelectedTrackOneTimePurchase(track)) {
                    PurchaseFlow2 flow = new PurchaseFlow2(4, new PurchaseViewController.PurchaseViewListener() {

                        @Override
                        public void purchaseViewDidFinish(int result) {
                            if (result != 2) {
                                applyMusic(view, track, true, result);
                            }
                        }
                    });

                    flow.present();
                } else {
                    applyMusic(view, track, false, 0);
                }
            }
        }
    }

    /**
     * Moves the highlight from the old selection to the clicked view and records the track and its
     * gpid. During initialization it schedules centering; otherwise it reports the change with
     * mAudioAssetType.
     */
    private void applyMusic(final View view, final MediaItem track, boolean premium, int purchaseResult) {
        // remove previous selection, if any
        View prevSelection = mMusicList.findViewWithTag(mCurrentMusicSelection);
        if (prevSelection != null) {
            setViewSelected(prevSelection, false);
        }

        mCurrentMusicSelection = track;
        mCurrentAssetGpid = track.getGlobalPersistentID();

        setViewSelected(view, true);

        if (mIsInitializing) {
            // Kept so that updateMusicListOrder, which moves views, can center this view again
            // later.
            mSelectedMusicListView = view;
            // scroll the item into view, call later because list not laid out yet
            mMusicList.post(new Runnable() {
                @Override
                public void run() {
                    mMusicList.setCenter(view);
                }
            });
        }

        // mAudioAssetType holds whatever was set by the last item listener that ran.
        // changeSelectedTrack does not go through here.
        if (!mIsInitializing && mListener != null) {
            TagLogger.debug("RP-RealTimes", "Audio asset type setting to: " + mAudioAssetType);
            mListener.configAudioTrackDidChange(track, mAudioAssetType, premium, purchaseResult);
        }
    }

    /**
     * Same steps as applyFilter, for transitions.
     */
    private void applyTransition(final View view, RealTimesTransition transitionType, boolean premium, int purchaseResult) {
        // remove previous selection, if any
        View prevSelection = mTransitionsList.findViewWithTag(mCurrentTransitionSelection);
        if (prevSelection != null) {
            setViewSelected(prevSelection, false);
        }

        mCurrentTransitionSelection = transitionType;
        setViewSelected(view, true);

        if (mIsInitializing) {
            // scroll the item into view, call later because list not laid out yet
            mTransitionsList.post(new Runnable() {
                @Override
                public void run() {
                    mTransitionsList.setCenter(view);
                }
            });
        }

        if (!mIsInitializing && mListener != null) {
            mListener.configTransitionTypeDidChange(transitionType, premium, purchaseResult);
        }
    }

    /**
     * Moves the filter highlight, records the new filter, centers it during initialization, and
     * otherwise reports it.
     */
    private void applyFilter(final View view, RealTimesFilter filterType, boolean premium, int purchaseResult) {
        // remove previous selection, if any
        View prevSelection = mFiltersList.findViewWithTag(mCurrentFilterSelection);
        if (prevSelection != null) {
            setViewSelected(prevSelection, false);
        }

        mCurrentFilterSelection = filterType;
        setViewSelected(view, true);

        if (mIsInitializing) {
            // scroll the item into view, call later because list not laid out yet
            mFiltersList.post(new Runnable() {
                @Override
                public void run() {
                    mFiltersList.setCenter(view);
                }
            });
        }

        if (!mIsInitializing && mListener != null) {
            mListener.configFilterTypeDidChange(filterType, premium, purchaseResult);
        }
    }

    /**
     * Deletion is refused while only one child remains in the carousel, so the carousel never
     * becomes empty.
     */
    private void removeMusicItem(View view) {
        if (isLastMusicItemBeingDeleted()) {
            showLastTrackDeletionError();
        } else {
            removeTrack((MediaItem) view.getTag());
        }
    }

    /**
     * Counts every child, special items included. With a narration item and one bundled track, two
     * children exist, so the bundled track can be deleted and the narration item alone remains.
     */
    private boolean isLastMusicItemBeingDeleted() {
        return ((mMusicList.getChildrenCount() == 1));
    }

    /**
     * Persists each list whose removal flag is set, then picks a replacement track: the first
     * bundled, else the first local, else the first featured. changeSelectedTrack reports a cancel
     * when that pick is already current.
     */
    private void handleEditedTracks() {
        if (mWereFeaturedTracksRemoved) {
            saveSelectedTrackGpIdsToPrefs(SELECTED_FEATURED_TRACKS_GPIDS_NAME, mSelectedFeaturedTracks);
            mWereFeaturedTracksRemoved = false;
        }

        if (mWereBundledTracksRemoved) {
            saveSelectedTrackGpIdsToPrefs(SELECTED_BUNDLED_TRACKS_GPIDS_NAME, mSelectedBundledTracks);
            mWereBundledTracksRemoved = false;
        }

        if (mWereLocalTracksRemoved) {
            saveSelectedTrackGpIdsToPrefs(SELECTED_LOCAL_TRACKS_GPIDS_NAME, mSelectedLocalTracks);
            mWereLocalTracksRemoved = false;
        }

        if (mSelectedBundledTracks != null && mSelectedBundledTracks.size() > 0) {
            changeSelectedTrack(mSelectedBundledTracks.get(0), AudioAssetType.ASSET_TYPE_BUNDLED_TRACK);
        } else if (mSelectedLocalTracks != null && mSelectedLocalTracks.size() > 0) {
            changeSelectedTrack(mSelectedLocalTracks.get(0), AudioAssetType.ASSET_TYPE_LOCAL_TRACK);
        } else if (mSelectedFeaturedTracks != null && mSelectedFeaturedTracks.size() > 0) {
            changeSelectedTrack(mSelectedFeaturedTracks.get(0), AudioAssetType.ASSET_TYPE_FEATURED_TRACK);
        }
    }

    /**
     * True only for a free account in a group without the premium flag, and only when the config
     * does not mark all accounts as non-free.
     */
    private boolean shouldTriggerPremiumOptions() {
        return DeviceHelper.getAccountType() == User.AccountType.FREE
                && !mGroup.getPremiumFlag() && !ConfigManager2.getConfig().areAllAccountsNonFree();
    }


    /**
     * Non-free accounts always count as one-time purchased. A free account counts only when the
     * theme exists and its one-time purchased list contains the track's gpid.
     */
    private boolean isSelectedTrackOneTimePurchase(MediaItem track) {
        boolean oneTimePurchase = true;

        if (DeviceHelper.getAccountType() == User.AccountType.FREE) {

            if (mTheme != null) {
                String trackGpid = track.getGlobalPersistentID();
                List<String> backgrounds = mTheme.getOneTimePurchasedGpids();
                if (backgrounds == null || !backgrounds.contains(trackGpid)) {
                    oneTimePurchase = false;
                }
            } else {
                oneTimePurchase = false;
            }
        }

        return oneTimePurchase;
    }

    /**
     * Shown when the last carousel item would be deleted. The dialog's result is ignored.
     */
    private void showLastTrackDeletionError() {
        Resources resources = mActivity.getResources();

        String title = resources.getString(R.string.rt_featured_items_all_items_removed_error_title);
        String message = resources.getString(R.string.rt_featured_items_all_items_removed_error);
        String buttonTitle = resources.getString(R.string.dialog_button_ok);

        AlertDialogController.showSingleButtonAlert(title, message, buttonTitle, new ViewController.PresentationCompletionHandler() {

            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode) {
                // no-op
            }
        });
    }


    /**
     * If any list removal is still pending, this only persists the lists and picks a track through
     * handleEditedTracks; listeners, lists, views and observers stay in place. Otherwise it drops
     * the lists and views, cancels running fetches and unregisters both notifications.
     */
    public void doCleanup() {
        if (!mWereBundledTracksRemoved
                && !mWereFeaturedTracksRemoved
                && !mWereLocalTracksRemoved) {
            mOnClickFilterItemListener = null;
            mOnClickBundledTrackListener = null;
            mOnClickFeaturedTrackItemListener = null;
            mOnClickLocalTrackItemListener = null;
            mOnClickTransitionItemListener = null;
            mCurrentMusicSelection = null;
            mCurrentAssetGpid = null;
            mOnClickShowRemoveMusicItemButtonsListener = null;
            mIsMusicSelectorInRemoveMode = false;

            if (mSelectedFeaturedTracks != null) {
                mSelectedFeaturedTracks.clear();
                mSelectedFeaturedTracks = null;
            }

            if (mSelectedBundledTracks != null) {
                mSelectedBundledTracks.clear();
                mSelectedBundledTracks = null;
            }

            if (mSelectedLocalTracks != null) {
                mSelectedLocalTracks.clear();
                mSelectedLocalTracks = null;
            }
            if (mRootViews != null) {
                mRootViews.clear();
                mRootViews = null;
            }

            mTheme = null;

            if (mConfigContentFrame != null) {
                // Removes the inflated trees from the host frame before letting go of it.
                mConfigContentFrame.removeAllViews();
                mConfigContentFrame = null;
            }

            mListener = null;

            if (mGetSelectedLocalTracksFromMediaLibraryAsyncTask != null) {
                // cancel(true) also interrupts a running query. Because the task then gets
                // onCancelled, onPostExecute never reaches the frame that was just released.
                mGetSelectedLocalTracksFromMediaLibraryAsyncTask.cancel(true);
            }

            if (mGetSelectedFeaturedTracksFromMediaLibraryAsyncTask != null) {
                mGetSelectedFeaturedTracksFromMediaLibraryAsyncTask.cancel(true);
            }

            NotificationCenter.getInstance().removeObserver(this, "actvitiy.music_picker.did_finish");
            NotificationCenter.getInstance().removeObserver(this, "app.resumed");
        } else {
            handleEditedTracks(); // handle last changes and theme changed, with correct audio track gpid
        }
    }

    /**
     * A different selection schedules initUI, which switches trees. The same selection with a
     * built music tree only refreshes the special items and replays the initial selection, for
     * example after a narration was recorded.
     */
    public void setConfig(final ConfigurationSelection config) {
        if (mConfig != config) {
            mConfigContentFrame.post(new Runnable() {

                @Override
                public void run() {
                    initUI(config);
                }
            });
        }
        else if(mMusicList != null) {
            adjustSpecialTracks();
            setInitialSelection();
        }
    }

    public ConfigurationSelection getCurrentConfig() {
        return mConfig;
    }

    /**
     * Reuses or inflates the tree for config, hides the visible tree, shows the new one, replays
     * the saved selection, and only then records config as current. On the first call from the
     * constructor mConfig already equals config, but the new tree is not yet in the frame, so
     * nothing is hidden.
     */
    private void initUI(ConfigurationSelection config) {
        // initialize content tree
        ViewGroup previousRootView;
        ViewGroup newRootView = mRootViews.get(config);
        if (newRootView == null) {
            newRootView = getContent(config);
            mRootViews.put(config, newRootView);
            previousRootView = null;
        }
        else {
            previousRootView = newRootView;
        }

        // hide current content tree
        View currentRootView = mConfigContentFrame.findViewWithTag(mConfig);
        if (currentRootView != null) {
            currentRootView.setVisibility(View.INVISIBLE);
        }

        // insert new content tree
        if (previousRootView == null) {
            mConfigContentFrame.addView(newRootView);
        }
        else {
            previousRootView.setVisibility(View.VISIBLE);
        }

        // This runs before mConfig changes, but it reads only the carousel fields and the theme.
        setInitialSelection();

        mConfig = config;
    }

    /**
     * Replays clicks on the views matching the theme's transition, filter and audio gpid, so the
     * highlight and centering go through the normal apply path while reports and purchases are
     * suppressed. Transitions and filters are replayed only while nothing is selected yet.
     */
    private void setInitialSelection() {
        mIsInitializing = true;

        RealTimesTransition transition = mTheme.getRealTransitionType();
        if (mTransitionsList != null && mCurrentTransitionSelection == null) {
            View transitionView = mTransitionsList.findViewWithTag(transition);
            if (transitionView != null) {
                transitionView.performClick();
            }
        }

        RealTimesFilter filter = mTheme.getFilterType();
        if (mFiltersList != null && mCurrentFilterSelection == null) {
            View filterView = mFiltersList.findViewWithTag(filter);
            if (filterView != null) {
                filterView.performClick();
            }
        }

        mCurrentAssetGpid = mTheme.getAudioGpid();

        // A non-null mMusicList means initMusicConfigUI has run, which creates all three lists, so
        // the loops below can iterate them. Featured and local lists may still be empty while
        // their fetch runs; the match is then made in update*TrackOptions.
        if (mMusicList != null && mCurrentAssetGpid != null) {
            MediaItem track = null;

            // Special tracks are matched first, then bundled, featured and local, in that order.
            // The first gpid match wins.
            if (mAudioFromVideoTrack != null && mCurrentAssetGpid.equals(mAudioFromVideoTrack.getGlobalPersistentID())) {
                track = mAudioFromVideoTrack;
            } else if (mNarrationTrack != null && mCurrentAssetGpid.equals(mNarrationTrack.getGlobalPersistentID())) {
                track = mNarrationTrack;
            } else {
                for (MediaItem bundledTrack : mSelectedBundledTracks) {
                    if (mCurrentAssetGpid.equals(bundledTrack.getGlobalPersistentID())) {
                        track = bundledTrack;
                        break;
                    }
                }

                if (track == null) {
                    for (MediaItem featuredTrack : mSelectedFeaturedTracks) {
                        if (mCurrentAssetGpid.equals(featuredTrack.getGlobalPersistentID())) {
                            track = featuredTrack;
                            break;
                        }
                    }
                }

                if (track == null) {
                    for (MediaItem localTrack : mSelectedLocalTracks) {
                        if (mCurrentAssetGpid.equals(localTrack.getGlobalPersistentID())) {
                            track = localTrack;
                            break;
                        }
                    }
                }
            }

            if (track != null) {
                // scroll to music that was chosen to have been applied to the story
                View musicView = mMusicList.findViewWithTag(track);
                if (musicView != null) {
                    musicView.performClick();
                }
            }
        }

        mIsInitializing = false;
    }

    /**
     * CONFIG_THEME maps to the theme layout, and every other selection maps to the music layout.
     */
    private int getContentId(ConfigurationSelection config) {
        if (config == ConfigurationSelection.CONFIG_THEME) {
            return R.layout.realtimes_config_theme_layout;
        }

        return R.layout.realtimes_config_music_layout;
    }

    /**
     * Inflates with no parent, builds the items for the tree, and tags the root with config so
     * that initUI can find it later.
     */
    private ViewGroup getContent(ConfigurationSelection config) {
        LayoutInflater inflater = LayoutInflater.from(mConfigContentFrame.getContext());
        ViewGroup rootView = (ViewGroup) inflater.inflate(getContentId(config), null);

        if (config == ConfigurationSelection.CONFIG_THEME) {
            initThemeConfigUI(rootView, inflater);
        }
        else {
            initMusicConfigUI(rootView, inflater);
        }

        rootView.setTag(config);

        return rootView;
    }

    /**
     * Binds the buttons, adds special items at the head and bundled items after them under the
     * initialization flag, then starts the async featured and local fetches. The "done" button
     * shares the add listener, which acts as "done" in remove mode.
     */
    private void initMusicConfigUI(ViewGroup rootView, LayoutInflater inflater) {
        // initialize music list view
        mMusicList = (HorizontalMultiView) rootView.findViewById(R.id.music_list);
        mMusicList.setTargetChildWidth(mListItemTargetWidth);

        mAddTracksButton = (TextView)rootView.findViewById(R.id.button_add_tracks);
        mAddTracksButton.setOnClickListener(mOnClickAddMusicItemsListener);

        mRemoveTracksButton = (TextView)rootView.findViewById(R.id.button_remove_tracks);
        mRemoveTracksButton.setOnClickListener(mOnClickShowRemoveMusicItemButtonsListener);

        mDoneRemovingTracksButton=(TextView)rootView.findViewById(R.id.button_done_removing_tracks);
        mDoneRemovingTracksButton.setOnClickListener(mOnClickAddMusicItemsListener);

        mCloseButton = (ImageButton) rootView.findViewById(R.id.close_button);
        mCloseButton.setOnClickListener(mOnClickCloseButtonListener);

        mEditAudioButton = (ImageButton) rootView.findViewById(R.id.edit_audio_button);
        mEditAudioButton.setOnClickListener(mOnClickEditAudioButtonListener);

        mIsInitializing = true;

        addSpecialTracksIfNeeded(inflater);
        addSelectedBundledTracksToCarousel(inflater);

        mIsInitializing = false;

        // fetch selected featured and local tracks from media library
        getSelectedFeaturedTracks();
        getSelectedLocalTracks();
    }

    /**
     * Records a new current track and reports it, unless initializing, without touching any
     * highlight. Passing the track that is already current reports a cancel instead.
     */
    private void changeSelectedTrack(final MediaItem track, AudioAssetType audioAssetType) {
        if (mCurrentMusicSelection != track) {
            mCurrentMusicSelection = track;
            mCurrentAssetGpid = track.getGlobalPersistentID();

            if (!mIsInitializing && mListener != null) {
                mListener.configAudioTrackDidChange(mCurrentMusicSelection, audioAssetType, false, 0);
            }
        } else if (mListener != null) {
            mListener.configAudioTracksDidCancelChange(false, 0);
        }
    }

    /**
     * Builds new MediaItem instances from the configuration's four sample lists on every call. Only titles
     * and gpids are checked against each other. Artists and resource ids are read at the same
     * indices, so those lists must be at least as long.
     */
    private List<MediaItem> getBundledTracks() {
        // These lists come from config and Theme. They are read again on each call, so each call
        // returns new MediaItem instances.
        final List<String> titles = ConfigManager2.getConfig().getSampleTrackTitles();
        final List<String> gpids = Theme.getBundledTrackGpids();
        final List<String> authors = ConfigManager2.getConfig().getSampleArtists();
        final List<Integer> urls = ConfigManager2.getConfig().getSampleArtworkIds();

        int itemsCnt = titles.size();
        // The message names getFeaturedItems, but this check is for the bundled lists.
        if (itemsCnt != gpids.size()) {
            throw new RuntimeException("getFeaturedItems: corrupted featured audio tracks!");
        }

        int quantity = itemsCnt;

        List<MediaItem> idList = new ArrayList<MediaItem>();
        for (int index = 0; index < quantity; index++) {
            String gpid = gpids.get(index);
            String artist = authors.get(index);

            // The artwork resource id becomes the item's asset URL.
            URL assetUrl = URL.fromResourceId(urls.get(index));

            MediaItem vitem = new MediaItem();

            vitem.setMediaType(1);
            vitem.setGlobalPersistentID(gpid);
            vitem.setTitle(titles.get(index));
            vitem.setArtist(artist);
            vitem.setAssetUrl(assetUrl);

            idList.add(vitem);
        }

        return idList;
    }

    /**
     * Resolves the theme's audio-from-video gpid to a MediaItem, or returns null when the theme
     * has none or no match is found.
     */
    private MediaItem getAudioFromVideoItem() {
        MediaItem item = null;
        String gpid = mTheme.getAudioFromVideoGpid();

        if (gpid != null) {

            // Only the scheme of the gpid decides which lookup is used.
            URL url = new URL(gpid);
            String scheme = url.getScheme();

            // 'ext' items are looked up among the group's videos
            if (scheme.equals("ext")) {
                List<MediaItem> items = mGroup.getItems();

                for (MediaItem mediaItem : items) {
                    if (mediaItem.isVideo() && mediaItem.getGlobalPersistentID().equals(gpid)) {
                        item = mediaItem;
                        break;
                    }
                }
            } else {
                // Any other scheme is resolved by MediaItemResolver as a video asset.
                item = MediaItemResolver.resolveMediaItem(gpid, Theme.AudioAssetType.ASSET_TYPE_VIDEO);
            }
        }

        return item;
    }

    /**
     * Returns null when the theme has no narration gpid; otherwise the result is whatever
     * MediaItemResolver returns.
     */
    private MediaItem getVoiceNarrationTrackItem() {
        MediaItem item = null;
        String gpid = mTheme.getVoiceNarrationGpid();

        if (gpid != null) {
            item = MediaItemResolver.resolveMediaItem(gpid, Theme.AudioAssetType.ASSET_TYPE_NARRATION);
        }

        return item;
    }

    /**
     * Replaces the list with an empty one, then starts a fetch only if gpids are stored and no
     * featured fetch is running. The query is limited to the single device returned by
     * getDeviceOfKind16384.
     */
    private void getSelectedFeaturedTracks() {
        mSelectedFeaturedTracks = new ArrayList<MediaItem>();

        List<String> gpIds = AppConfig.getStringList(SELECTED_FEATURED_TRACKS_GPIDS_NAME);
        List<String> deviceIds = new ArrayList<String>();
        deviceIds.add(DeviceManager.getInstance().getDeviceOfKind16384().getIdentifier());

        if (gpIds.size() > 0 && !mIsFetchingFeaturedTracksFromMediaLibrary) {
            mIsInitializing = true;

            mGetSelectedFeaturedTracksFromMediaLibraryAsyncTask =
                    newGetSelectedTracksFromMediaLibraryAsyncTask(gpIds, deviceIds, AudioAssetType.ASSET_TYPE_FEATURED_TRACK);
            mGetSelectedFeaturedTracksFromMediaLibraryAsyncTask.execute();
        }
    }

    /**
     * Same as the featured fetch, but it queries every device id returned by
     * getConnectedDeviceNames(0x8003).
     */
    private void getSelectedLocalTracks() {
        mSelectedLocalTracks = new ArrayList<MediaItem>();

        List<String> gpIds = AppConfig.getStringList(SELECTED_LOCAL_TRACKS_GPIDS_NAME);
        ArrayList<String> deviceIds = DeviceManager.getInstance().getConnectedDeviceNames(0x8003);

        if (gpIds.size() > 0 && !mIsFetchingLocalTracksFromMediaLibrary) {
            mIsInitializing = true;

            mGetSelectedLocalTracksFromMediaLibraryAsyncTask =
                    newGetSelectedTracksFromMediaLibraryAsyncTask(gpIds, deviceIds, AudioAssetType.ASSET_TYPE_LOCAL_TRACK);
            mGetSelectedLocalTracksFromMediaLibraryAsyncTask.execute();
        }
    }

    /**
     * The key is removed first and written back only for a non-empty list. An emptied list
     * therefore leaves no key, and the next load treats that as having nothing stored; for bundled
     * tracks this means every bundled track comes back.
     */
    private void saveSelectedTrackGpIdsToPrefs(String key, List<MediaItem> tracks) {
        if (tracks == null) {
            return;
        }

        AppConfig.removeStringList(key);
        List<String> selectedGpIds = new ArrayList<String>();
        for (MediaItem track : tracks) {
            selectedGpIds.add(track.getGlobalPersistentID());
        }

        if (selectedGpIds.size() > 0) {
            AppConfig.putStringList(key, selectedGpIds);
        }
    }

    /**
     * Binds the filter/transition toggle and the close button, then fills both carousels. The
     * toggle shows one carousel and hides the other based on which button was tapped. The filters
     * button starts out selected.
     */
    private void initThemeConfigUI(ViewGroup rootView, LayoutInflater inflater) {
        View.OnClickListener onFiltersTransitionsClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                boolean isFiltersSelected = (view == mFiltersButton);
                boolean isTransitionsSelected = (view == mTransitionsButton);

                // configure filters
                mFiltersButton.setSelected(isFiltersSelected);
                mFiltersList.setVisibility(isFiltersSelected ? View.VISIBLE : View.INVISIBLE);

                // configure transitions
                mTransitionsButton.setSelected(isTransitionsSelected);
                mTransitionsList.setVisibility(isTransitionsSelected ? View.VISIBLE : View.INVISIBLE);
            }
        };

        mFiltersButton = (TextView) rootView.findViewById(R.id.filters_button);
        mFiltersButton.setOnClickListener(onFiltersTransitionsClickListener);
        // initial state is the filter options
        mFiltersButton.setSelected(true);

        mTransitionsButton = (TextView) rootView.findViewById(R.id.transitions_button);
        mTransitionsButton.setOnClickListener(onFiltersTransitionsClickListener);

        mCloseButton = (ImageButton) rootView.findViewById(R.id.close_button);
        mCloseButton.setOnClickListener(mOnClickCloseButtonListener);

        // initial UI for filters and transitions items
        mFiltersList = (HorizontalMultiView) rootView.findViewById(R.id.filters_list);
        mFiltersList.setTargetChildWidth(mListItemTargetWidth);
        addFilterOptions(inflater);
        mTransitionsList = (HorizontalMultiView) rootView.findViewById(R.id.transitions_list);
        mTransitionsList.setTargetChildWidth(mListItemTargetWidth);
        addTransitionOptions(inflater);
    }

    /**
     * Removes special items whose theme gpid no longer resolves; removeTrack also sends the
     * matching deletion request to the listener. Then it adds any special item that has newly
     * become available.
     */
    private void adjustSpecialTracks() {
        if (getVoiceNarrationTrackItem() == null && mNarrationTrack != null) {
            removeTrack(mNarrationTrack); // remove from the list and lower layers
            mNarrationTrack = null;
        }

        if (getAudioFromVideoItem() == null && mAudioFromVideoTrack != null) {
            removeTrack(mAudioFromVideoTrack); // remove from the list and lower layers
            mAudioFromVideoTrack = null;
        }
        addSpecialTracksIfNeeded(LayoutInflater.from(mMusicList.getContext()));
    }

    /**
     * Adds one item for every RealTimesFilter value. getTitleForFilterType throws for a value it
     * does not list. The premium badge shows when the free-tier check passes and the filter
     * reports isAvailable.
     */
    private void addFilterOptions(LayoutInflater inflater) {
        boolean premium = shouldTriggerPremiumOptions();
        for (RealTimesFilter filterType : RealTimesFilter.values()) {

            View view = newThemeConfigItem(getTitleForFilterType(filterType), PlaceholderImages.getFilterPlaceholder(filterType), filterType, premium && filterType.isAvailable(), inflater);
            view.setOnClickListener(mOnClickFilterItemListener);

            mFiltersList.addChild(view);
        }
    }

    /**
     * Only user-selectable transitions are added. The badge uses isPremiumUnlocked, the same test
     * that the click handler uses to start a purchase.
     */
    private void addTransitionOptions(LayoutInflater inflater) {
        RealTimesTransition[] transitionTypes = RealTimesTransition.values();
        boolean premium = shouldTriggerPremiumOptions();

        for (RealTimesTransition transitionType : transitionTypes) {

            if (transitionType.isUserSelectable()) {
                View view = newThemeConfigItem(getTitleForTransitionType(transitionType), PlaceholderImages.getTransitionPlaceholder(transitionType), transitionType, premium && transitionType.isPremiumUnlocked(), inflater);
                view.setOnClickListener(mOnClickTransitionItemListener);

                mTransitionsList.addChild(view);
            }
        }
    }

    /**
     * Each special item is inserted at index 0. When both are added in one call, narration ends up
     * first and audio-from-video second. Items that already exist are left alone.
     */
    private void addSpecialTracksIfNeeded(LayoutInflater inflater) {
        int index = 0;

        // show "Audio from Video" Item
        if (mAudioFromVideoTrack == null) {
            mAudioFromVideoTrack = getAudioFromVideoItem();

            if (mAudioFromVideoTrack != null) {
                View view = newMusicConfigItem(mAudioFromVideoTrack.getTitle(), mAudioFromVideoTrack.getArtist(), PlaceholderImages.getNoteIcon(),
                                               0xffdddddd, mAudioFromVideoTrack.getArtworkUrl(), 0xffdddddd, mAudioFromVideoTrack, false, inflater);

                view.setOnClickListener(mOnClickAudioFromVideoItemListener);
                mMusicList.addChildAt(view, 0);
                index++;
            }
        }

        // show "Voice Over" Item
        if (mNarrationTrack == null) {
            mNarrationTrack = getVoiceNarrationTrackItem();

            if (mNarrationTrack != null) {
                View view = newMusicConfigItem(mNarrationTrack.getTitle(), mNarrationTrack.getArtist(), PlaceholderImages.getVoiceIcon(),
                        PlaceholderImages.getStoryAccentColor(), null, 0, mNarrationTrack, false, inflater);

                view.setOnClickListener(mOnClickNarrationItemListener);
                mMusicList.addChildAt(view, 0);
                index++;
            }
        }

        // Set to the number of special items now in the carousel. updateMusicListOrder and
        // addSelectedTrackOptions treat that index as the first sortable position.
        mSelectedTracksStartPosition = (mAudioFromVideoTrack != null ? 1 : 0) + (mNarrationTrack != null ? 1 : 0);
    }

    /**
     * Builds new bundled items, keeps those whose gpid is stored, or all of them when none match,
     * appends their views, and then sorts the sortable part of the carousel.
     */
    private void addSelectedBundledTracksToCarousel(LayoutInflater inflater) {
        List<MediaItem> items = getBundledTracks();
        if (mSelectedBundledTracks == null) {
            getSelectedBundledTracks(items);
        }

        // An empty selection also happens when stored gpids no longer match any bundled track; the
        // full bundled set then replaces it.
        if (mSelectedBundledTracks.size() == 0) {
            mSelectedBundledTracks.addAll(items); //populate when first call
            saveSelectedTrackGpIdsToPrefs(SELECTED_BUNDLED_TRACKS_GPIDS_NAME, mSelectedBundledTracks);
        }

        Bitmap placeholderImage = PlaceholderImages.getNoteIcon();
        boolean premium = shouldTriggerPremiumOptions();
        for (MediaItem item: mSelectedBundledTracks) {
            // The color seed is the current time, so each view's placeholder color may differ
            // between builds.
            View view = newMusicConfigItem(item.getTitle(), item.getArtist(), placeholderImage, PlaceholderImages.getColorForSeed(System.currentTimeMillis()), item.getArtworkUrl(), 0,
                    item, (premium && (item.getFlags() & 0x4000) != 0), inflater);
            view.setOnClickListener(mOnClickBundledTrackListener);

            mMusicList.addChild(view);
        }
        updateMusicListOrder();
    }

    /**
     * Removes every child from mSelectedTracksStartPosition to the end, sorts them by title, and
     * appends them again, leaving the special items at the head. With start 1 and children
     * [narration, "b", "A", "c"], the result is [narration, "A", "b", "c"]; String.compareTo is
     * case-sensitive, so uppercase titles sort before lowercase.
     */
    private void updateMusicListOrder() {
        int cnt = mMusicList.getChildrenCount();
        List<View> tmpContainer = new ArrayList<View>(cnt);

        // The loop walks backward, so each removal leaves the indices of children not yet visited
        // unchanged.
        for (int i = cnt - 1; i >= mSelectedTracksStartPosition; i--) {
            tmpContainer.add(mMusicList.getChildView(i));
            mMusicList.removeChildAt(i);
        }

        if (!tmpContainer.isEmpty()) {
            Collections.sort(tmpContainer, new Comparator<View>() {
                @Override
                public int compare(View o1, View o2) {
                    int result = 0;
                    MediaItem item1 = (MediaItem) o1.getTag();
                    MediaItem item2 = (MediaItem) o2.getTag();
                    if (item1 != null && item2 != null) {
                        result = item1.getTitle().compareTo(item2.getTitle());
                    }

                    return result;
                }
            });

            for (View view : tmpContainer) {
                mMusicList.addChild(view);
            }

            if (mSelectedMusicListView != null) {
                // scroll the item into view, call later because list not laid out yet
                mMusicList.post(new Runnable() {
                    @Override
                    public void run() {
                        mMusicList.setCenter(mSelectedMusicListView);
                    }
                });
            }
        }
    }

    /**
     * Keeps the order of the bundled config lists, not the stored order. A stored gpid with no
     * bundled match is dropped.
     */
    private void getSelectedBundledTracks(List<MediaItem> tracks) {
        if (null == tracks) {
            tracks = getBundledTracks();
        }

        List<String> selectedGpIds = AppConfig.getStringList(SELECTED_BUNDLED_TRACKS_GPIDS_NAME);
        mSelectedBundledTracks = new ArrayList<MediaItem>();

        if (selectedGpIds.size() > 0) {
            for (MediaItem track : tracks) {
                if (selectedGpIds.contains(track.getGlobalPersistentID())) {
                    mSelectedBundledTracks.add(track);
                }
            }
        }
    }

    //TODO: merge with the above
    private void addSelectedTrackOptions(LayoutInflater inflater, AudioAssetType assetType, List<MediaItem> tracks) {

        // Inserts views for tracks in list order, starting at the first sortable index and
        // attaching the listener for assetType, then sorts the carousel if anything was added.
        if (mSelectedFeaturedTracks != null) {
            Bitmap placeholderImage = PlaceholderImages.getNoteIcon();
            int position = mSelectedTracksStartPosition;
            final boolean premium = shouldTriggerPremiumOptions();
            for (MediaItem item: tracks) {
                final View view = newMusicConfigItem(item.getTitle(), item.getArtist(), placeholderImage, PlaceholderImages.getColorForSeed(System.currentTimeMillis()), item.getArtworkUrl(), 0,
                        item, premium && (item.getFlags() & 0x4000) != 0, inflater);

                switch (assetType) {
                    case ASSET_TYPE_FEATURED_TRACK:
                        view.setOnClickListener(mOnClickFeaturedTrackItemListener);
                        break;
                    case ASSET_TYPE_LOCAL_TRACK:
                        view.setOnClickListener(mOnClickLocalTrackItemListener);
                        break;
                    case ASSET_TYPE_BUNDLED_TRACK:
                        view.setOnClickListener(mOnClickBundledTrackListener);
                        break;
                }
                mMusicList.addChildAt(view, position);
                position++;
            }
            if (position != mSelectedTracksStartPosition) {
                updateMusicListOrder();
            }
        }
    }

    /**
     * Removes the views whose tags are in the featured list, adds them again, and then re-clicks
     * the view for the applied gpid so its highlight comes back. The caller must raise
     * mIsInitializing if that click should not be reported.
     */
    private void updateSelectedFeaturedTrackOptions(LayoutInflater inflater) {
        clearSelectedFeaturedTrackOptions();

        addSelectedTrackOptions(inflater, AudioAssetType.ASSET_TYPE_FEATURED_TRACK, mSelectedFeaturedTracks);

        // scroll to music that was chosen to have been applied to the story
        if (mSelectedFeaturedTracks != null && mCurrentAssetGpid != null) {

            for (MediaItem track : mSelectedFeaturedTracks) {
                String trackGpid = track.getGlobalPersistentID();

                if (mCurrentAssetGpid.equals(trackGpid)) {
                    View musicView = mMusicList.findViewWithTag(track);
                    if (musicView != null) {
                        musicView.performClick();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Local counterpart of updateSelectedFeaturedTrackOptions. The re-click goes through
     * mOnClickLocalTrackItemListener.
     */
    private void updateSelectedLocalTrackOptions(LayoutInflater inflater) {
        clearSelectedLocalTrackOptions();

        addSelectedTrackOptions(inflater, AudioAssetType.ASSET_TYPE_LOCAL_TRACK, mSelectedLocalTracks);

        // scroll to music that was chosen to have been applied to the story
        if (mSelectedLocalTracks != null && mCurrentAssetGpid != null) {

            for (MediaItem track : mSelectedLocalTracks) {
                String trackGpid = track.getGlobalPersistentID();

                if (mCurrentAssetGpid.equals(trackGpid)) {
                    View musicView = mMusicList.findViewWithTag(track);
                    if (musicView != null) {
                        musicView.performClick();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Walks backward so removals do not shift the children not yet checked. Views are matched by
     * whether their tag is in the current list, using List.contains.
     */
    private void clearSelectedFeaturedTrackOptions() {
        int cnt = mMusicList.getChildrenCount();

        for (int i = cnt - 1; i >= 0; i--) {
            View child = mMusicList.getChildView(i);
            MediaItem item = (MediaItem) child.getTag();
            if (item != null && mSelectedFeaturedTracks != null && mSelectedFeaturedTracks.contains(item)) {
                mMusicList.removeChildAt(i);
            }
        }
    }

    /**
     * Same backward removal as the featured version, checked against the local list.
     */
    private void clearSelectedLocalTrackOptions() {
        int cnt = mMusicList.getChildrenCount();

        for (int i = cnt - 1; i >= 0; i--) {
            View child = mMusicList.getChildView(i);
            MediaItem item = (MediaItem) child.getTag();
            if (item != null && mSelectedLocalTracks != null && mSelectedLocalTracks.contains(item)) {
                mMusicList.removeChildAt(i);
            }
        }
    }

    /**
     * Makes each item's delete button visible unless it is GONE, so items whose layout hides the
     * button for good keep it hidden. Swaps the add button for "done", hides the remove button,
     * and notifies the listener.
     */
    private void switchMusicSelectorToEditMode() {
        int musicListSize = mMusicList.getChildrenCount();

        View childView;
        for (int i=0; i < musicListSize; i++) {
            childView = mMusicList.getChildView(i).findViewById(R.id.btn_delete);
            if (childView.getVisibility() != View.GONE) {
                childView.setVisibility(View.VISIBLE);
            }
        }

        mAddTracksButton.setVisibility(View.GONE);
        mDoneRemovingTracksButton.setVisibility(View.VISIBLE);
        mRemoveTracksButton.setVisibility(View.INVISIBLE);

        mIsMusicSelectorInRemoveMode = true;

        if (mListener != null) {
            mListener.configMusicSelectorWillEnterEditMode();
        }
    }

    /**
     * Special tracks are matched by reference, and clearing their field lets
     * addSpecialTracksIfNeeded add them again later. Other tracks are taken out of the first list
     * that contains them, and that list's flag is set. In every case the view tagged with the
     * track is removed.
     */
    private void removeTrack(MediaItem track) {
        if (track == mNarrationTrack) {
            // check if it was selected as the story's current audio track
            if (mNarrationTrack.getGlobalPersistentID().equals(mTheme.getAudioGpid())) {
                mIsSpecialTrackDeleted = true;
            }
            mNarrationTrack = null;
            if (mListener != null) {
                mListener.configRequestVoiceNarrationAudioTrackDeletion();
            }

        } else if (track == mAudioFromVideoTrack) {
            // check if it was selected as the story's current audio track
            if (mAudioFromVideoTrack.getGlobalPersistentID().equals(mTheme.getAudioGpid())) {
                mIsSpecialTrackDeleted = true;
            }
            mAudioFromVideoTrack = null;
            if (mListener != null) {
                mListener.configRequestAudioFromVideoTrackDeletion();
            }

        } else {
            if (mSelectedBundledTracks != null && mSelectedBundledTracks.contains(track)) {
                mSelectedBundledTracks.remove(track);
                mWereBundledTracksRemoved = true;

            } else if (mSelectedFeaturedTracks != null && mSelectedFeaturedTracks.contains(track)) {
                mSelectedFeaturedTracks.remove(track);
                mWereFeaturedTracksRemoved = true;

            } else if (mSelectedLocalTracks != null && mSelectedLocalTracks.contains(track)) {
                mSelectedLocalTracks.remove(track);
                mWereLocalTracksRemoved = true;
            }
        }

        View view = mMusicList.findViewWithTag(track);
        if (view != null) {
            mMusicList.removeChild(view);
        }
    }

    public boolean wasMusicSelectorRemoveModeOn() {
        return mIsMusicSelectorInRemoveMode;
    }

    /**
     * The tag holds the filter or transition enum. The click listeners read it, and
     * findViewWithTag uses it to locate the view for a selection.
     */
    @SuppressLint("InflateParams")
    private static View newThemeConfigItem(int titleId, Bitmap placeholderImage, Object value, boolean premium, LayoutInflater inflater) {
        ViewGroup itemRoot = (ViewGroup) inflater.inflate(R.layout.realtimes_config_effects_item, null);

        ImageView itemImage = (ImageView) itemRoot.findViewById(R.id.image);
        itemImage.setContentMode(3);

        itemImage.setPlaceholderImage(placeholderImage);

        if (premium) {
            itemImage.setBadge(PlaceholderImages.getPremiumBadge());
        } else {
            itemImage.setBadge(null);
        }

        ((TextView) itemRoot.findViewById(R.id.title)).setText(titleId);

        itemRoot.setTag(value);

        return itemRoot;
    }

    /**
     * Uses the artwork image view when a URL is given and the default image view otherwise. The
     * placeholderSeed argument becomes the view's tag, which click handlers and findViewWithTag
     * use to map views to MediaItems.
     */
    @SuppressLint("InflateParams")
    private static View newMusicConfigItem(String titleText, String subtitleText, Bitmap placeholderImage, int imageBackgroundColor,
                                           URL imageURL, int placeholderColor, Object placeholderSeed, boolean premium, LayoutInflater inflater) {
        ViewGroup itemRoot = (ViewGroup) inflater.inflate(R.layout.realtimes_config_music_item, null);
        ((ViewGroup) itemRoot.findViewById(R.id.list_item_image_wrapper)).setBackgroundColor(imageBackgroundColor);

        ImageView itemImage;

        if (imageURL != null) {
            itemImage = (ImageView) itemRoot.findViewById(R.id.image_artwork);
            itemImage.setImageURL(imageURL);
        } else {
            itemImage = (ImageView) itemRoot.findViewById(R.id.image_default);
        }

        if (premium) {
            itemImage.setBadge(PlaceholderImages.getPremiumBadge());
        } else {
            itemImage.setBadge(null);
        }

        itemImage.setContentMode(1);
        itemImage.setPlaceholderImage(placeholderImage);
        itemImage.setVisibility(View.VISIBLE);

        ((TextView) itemRoot.findViewById(R.id.title)).setText(titleText);

        itemRoot.setTag(placeholderSeed);

        TextView itemSubtitleView=(TextView) itemRoot.findViewById(R.id.subtitle);

        itemSubtitleView.setText(subtitleText);

        return itemRoot;
    }

    /**
     * Any transition not listed here throws. addTransitionOptions calls this for every
     * user-selectable transition, so each one needs a case.
     */
    private static int getTitleForTransitionType(RealTimesTransition transitionType) {
        switch (transitionType) {
        case BLEND:
            return R.string.rt_transition_blend;

        case CUT:
            return R.string.rt_transition_cut;

        case SWIPE:
            return R.string.rt_transition_swipe;

        case BAR_SWIPE:
            return R.string.rt_transition_barswipe;

        case SQUARES:
            return R.string.rt_transition_squares;

        case FLASH:
            return R.string.rt_transition_flash;

        case ACTION:
            return R.string.rt_transition_action;

        default:
            throw new IllegalArgumentException("getTitleForTransitionType invalid transition: " + transitionType);
        }
    }

    /**
     * Any filter not listed here throws. addFilterOptions calls this for every RealTimesFilter
     * value.
     */
    private static int getTitleForFilterType(RealTimesFilter filterType) {
        switch (filterType) {
        case ORIGINAL:
            return R.string.rt_filter_original;

        case BLACK_AND_WHITE:
            return R.string.rt_filter_black_and_white;

        case SEPIA:
            return R.string.rt_filter_sepia;

        case NIGHT_FALL:
            return R.string.rt_filter_nightfall;

        case VIBRANT:
            return R.string.rt_filter_vibrant;

        case POSTER:
            return R.string.rt_filter_poster;

        case AVANTGARDE:
            return R.string.rt_filter_avantgarde;

        case SURREAL:
            return R.string.rt_filter_sureal;

        case AZURE:
            return R.string.rt_filter_azure;

        default:
            throw new IllegalArgumentException("getTitleForFilterType invalid filter: " + filterType);
        }
    }

    /**
     * The source type is boxed as the choice value; showMenuForTracksSourceType unboxes it when a
     * choice is made.
     */
    private Prompt.Choice promptChoiceForTracksSourceType(int trackSourceType) {
        Prompt.Choice choice = new Prompt.Choice(getTitleResIdForTracksSourceType(trackSourceType), false);
        choice.setValue(Integer.valueOf(trackSourceType));
        choice.setImage(getImageResIdForTracksSourceType(trackSourceType));
        return choice;
    }

    private int getTitleResIdForTracksSourceType(int trackSourceType) {
        switch (trackSourceType) {
            case TRACKS_SOURCE_TYPE_MY_MUSIC:
                return R.string.rt_tracks_source_my_music;
            case TRACKS_SOURCE_TYPE_REALTIMES_FEATURED_TRACKS:
                return R.string.rt_tracks_source_rt_featured_tracks;
            case TRACKS_SOURCE_TYPE_AUDIO_FROM_VIDEO:
                return R.string.rt_tracks_source_audio_from_video;
            case TRACKS_SOURCE_TYPE_RECORD_VOICE_NARRATION:
                return R.string.rt_tracks_source_record_voice_narration;
            case TRACKS_SOURCE_AMAZON_MUSIC:
                return R.string.rt_tracks_source_audio_from_amazon_music;
            default:
                throw new InvalidParameterException("RealTimesConfigurationController.menuItemForTracksSourceType() Invalid sharing type: " + trackSourceType);
        }
    }

    private int getImageResIdForTracksSourceType(int trackSourceType) {
        switch (trackSourceType) {
            case TRACKS_SOURCE_TYPE_MY_MUSIC:
                return R.drawable.icn_add_music_mymusic;
            case TRACKS_SOURCE_TYPE_REALTIMES_FEATURED_TRACKS:
                return R.drawable.icn_add_music_featured;
            case TRACKS_SOURCE_TYPE_AUDIO_FROM_VIDEO:
                return R.drawable.icn_add_music_fromvideo;
            case TRACKS_SOURCE_TYPE_RECORD_VOICE_NARRATION:
                return R.drawable.icn_add_music_narration;
            case TRACKS_SOURCE_AMAZON_MUSIC:
                return R.drawable.icn_add_music_store;
            default:
                throw new InvalidParameterException("RealTimesConfigurationController.getImageResIdForTracksSourceType() Invalid sharing type: " + trackSourceType);
        }
    }

    /**
     * An unknown type does nothing, so nothing is reported to the listener.
     */
    private void handleTracksSourceTypeSelection(int trackSourceType) {
        switch (trackSourceType) {
            case TRACKS_SOURCE_TYPE_MY_MUSIC:
                handleMyLibraryTracksSource();
                break;
            case TRACKS_SOURCE_TYPE_REALTIMES_FEATURED_TRACKS:
                handleFeaturedTracks();
                break;
            case TRACKS_SOURCE_TYPE_AUDIO_FROM_VIDEO:
                handleAudioFromVideoTracksSource();
                break;
            case TRACKS_SOURCE_TYPE_RECORD_VOICE_NARRATION:
                handleVoiceNarrationTracksSource();
                break;
            case TRACKS_SOURCE_AMAZON_MUSIC:
                doOpenAmazonMusicApp();
                break;
            default:
                break;
        }
    }

    private Context getActivityLaunchContext() {
        return mActivity;
    }
    /**
     * Opens the Amazon Music app if installed, otherwise its web store in the browser.
     */
    private void doOpenAmazonMusicApp() {
        // A missing launch intent is handled the same way as a missing package, so both lead to
        // the browser.
        Context activityLaunchContext = getActivityLaunchContext();
        PackageManager pm = activityLaunchContext.getPackageManager();
        try {
            // Check if the amazon application is installed on device
            Intent amazonIntent = pm.getLaunchIntentForPackage(AMAZON_MUSIC_PACKAGE_NAME);
            if (amazonIntent != null) {
                // The flag and timestamp are set before startActivity, so the next "app.resumed"
                // after returning scans for items added since this moment.
                mDidUserExitToAmazonMusic = true;
                mUserExitToAmazonMusicTimestamp = System.currentTimeMillis();
                activityLaunchContext.startActivity(amazonIntent);
            } else
                throw new PackageManager.NameNotFoundException();

        } catch (PackageManager.NameNotFoundException ignore) {
            launchAmazonMusicInBrowser();
        }
    }

    /**
     * Sets the same flag and timestamp as the app path, so returning from the browser also starts
     * the scan.
     */
    private void launchAmazonMusicInBrowser() {
        Context activityLaunchContext = getActivityLaunchContext();
        Uri webpage = Uri.parse(AMAZON_MUSIC_WEB_URL);
        mDidUserExitToAmazonMusic = true;
        mUserExitToAmazonMusicTimestamp = System.currentTimeMillis();
        activityLaunchContext.startActivity(new Intent(Intent.ACTION_VIEW, webpage));
    }

    /**
     * Opens the featured tracks dialog, treating the group as premium when it has the premium flag
     * or featured tracks are not premium in config. Result 0 reports a cancel with the purchase
     * outcome; result 1 handles the chosen item as described below; any other result is ignored.
     */
    private void handleFeaturedTracks() {
        boolean isPremium = (mGroup.getPremiumFlag() || !ConfigManager2.getConfig().areFeaturedTracksPremium());
        FeaturedTracksController ft = new FeaturedTracksController(isPremium);
        ft.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode) {

                FeaturedTracksController controller = (FeaturedTracksController)viewController;

                MediaItem mediaItem = controller.getCurrentItem();
                boolean premium = (controller.getPurchaseCompleted() ||
                                   controller.getPurchaseViewFinished());
                int message = controller.getPurchaseResult();

                switch (resultCode) {

                case 0:
                    if (mListener != null) {
                        mListener.configAudioTracksDidCancelChange(premium, message);
                    }
                    break;

                case 1:
                    // Bundled tracks are matched by title first. A match is reported as a bundled
                    // track, and it is added to the bundled list and saved if missing.
                    MediaItem bundledItem = getBundledTrackByTitle(mediaItem.getTitle());

                    if (bundledItem != null) {
                        //if current is the same as selected bundled, do not start story generation
                        if (mCurrentMusicSelection != null && mCurrentMusicSelection.equals(bundledItem)) {
                            mListener.configAudioTracksDidCancelChange(premium, message);
                        } else if (mSelectedBundledTracks.contains(bundledItem)) {
                            mListener.configAudioTrackDidChange(bundledItem, AudioAssetType.ASSET_TYPE_BUNDLED_TRACK, false, 0);
                        } else {
                            mSelectedBundledTracks.add(bundledItem);
                            saveSelectedTrackGpIdsToPrefs(SELECTED_BUNDLED_TRACKS_GPIDS_NAME, mSelectedBundledTracks);
                            mListener.configAudioTrackDidChange(bundledItem, AudioAssetType.ASSET_TYPE_BUNDLED_TRACK, false, 0);
                        }
                    } else if (mediaItem != null && mListener != null) {

                        // Virtual items are resolved against the first device with flags 16384.
                        // When that device has no copy, nothing is reported. An item that is not
                        // virtual goes to the download dialog.
                        if (mediaItem instanceof VirtualMediaItem) {
                            VirtualMediaItem vmi = (VirtualMediaItem)mediaItem;
                            String tabletDeviceId = DeviceManager.getInstance().getFirstDeviceWithFlags(
                                16384).getIdentifier();
                            MediaItem tabletMediaItem = vmi.filterByDeviceId(tabletDeviceId);
                            if (tabletMediaItem != null) {
                                //if current is the same as selected  FT, do not start story generation
                                if (mSelectedFeaturedTracks != null && mSelectedFeaturedTracks.contains(mediaItem)) {
                                    //current is the same as selected, do not start story generation
                                    if (mCurrentMusicSelection != null && mCurrentMusicSelection.equals(mediaItem)) {
                                        mListener.configAudioTracksDidCancelChange(premium, message);
                                    } else {
                                        // Selected, needs to updated selection
                                        mListener.configAudioTrackDidChange(mediaItem, AudioAssetType.ASSET_TYPE_FEATURED_TRACK, premium, message);
                                    }
                                } else {
                                    mSelectedFeaturedTracks.add(mediaItem);
                                    saveSelectedTrackGpIdsToPrefs(SELECTED_FEATURED_TRACKS_GPIDS_NAME, mSelectedFeaturedTracks);
                                    mListener.configAudioTrackDidChange(mediaItem, AudioAssetType.ASSET_TYPE_FEATURED_TRACK, premium, message);
                                }
                            }
                        } else {
                            // handle the downloading of the non-downloaded FT
                            doDownloadFeaturedTrack(mediaItem, premium, message);
                        }
                    }

                    break;

                default:
                    break;
                }
            }
        });
    }

    /**
     * Case-insensitive title match over a freshly built bundled list. It returns null for an empty
     * or null title, or when nothing matches.
     */
    private MediaItem getBundledTrackByTitle(String title) {
        List<MediaItem> bundledTracks = getBundledTracks();

        if (bundledTracks == null || bundledTracks.size() == 0 || title == null || title.length() == 0) {
            return null;
        }

        for (MediaItem track : bundledTracks) {
            String trackTitle = track.getTitle();

            if (trackTitle == null) {
                continue;
            }

            if (trackTitle.equalsIgnoreCase(title)) {
                return track;
            }
        }

        return null;
    }

    private void handleAudioFromVideoTracksSource() {
        if (mListener != null) {
            mListener.configRequestAudioFromVideoAudioTrack();
        }
    }

    private void handleVoiceNarrationTracksSource() {
        if (mListener != null) {
            mListener.configRequestVoiceNarrationAudioTrack();
        }
    }

    /**
     * Opens the system audio picker when some activity can handle the pick intent; otherwise it
     * falls back to LocalTracksDialog.
     */
    private void handleMyLibraryTracksSource() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);

        if (IMPUtil.canHandleIntent(intent)) {
            mActivity.startActivityForResult(intent, MUSIC_PICKER_REQUEST_CODE);
        }
        else {
            handleSelectLocalTracks();
        }
    }

    /**
     * Works on the featured list. On result 1 with changes, it replaces the list with the dialog's
     * sorted selection, saves and rebuilds the views, then picks the first bundled or first
     * featured track after a removal-only edit, or the last sorted item otherwise. Result 0, or
     * result 1 without changes, reports a cancel.
     */
    private void handleSelectLocalTracks() {
        LocalTracksDialog localTracksDialog = new LocalTracksDialog();
        localTracksDialog.present(mSelectedFeaturedTracks, new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode) {
                if (resultCode == 1) {
                    LocalTracksDialog dialog = (LocalTracksDialog)viewController;
                    if (dialog.isChanged()) {
                        mSelectedFeaturedTracks = dialog.getSortedSelection();
                        saveSelectedTrackGpIdsToPrefs(SELECTED_FEATURED_TRACKS_GPIDS_NAME, mSelectedFeaturedTracks);
                        updateSelectedFeaturedTrackOptions(LayoutInflater.from(mConfigContentFrame.getContext()));

                        if (dialog.isRemovalOnly()) {
                            if (mSelectedBundledTracks != null && mSelectedBundledTracks.size() > 0) {
                                changeSelectedTrack(mSelectedBundledTracks.get(0), AudioAssetType.ASSET_TYPE_MUSIC);
                            } else if (mSelectedFeaturedTracks != null && mSelectedFeaturedTracks.size() > 0) {
                                changeSelectedTrack(mSelectedFeaturedTracks.get(0), AudioAssetType.ASSET_TYPE_FEATURED_TRACK);
                            }
                        } else {
                            changeSelectedTrack(mSelectedFeaturedTracks.get(mSelectedFeaturedTracks.size() - 1), AudioAssetType.ASSET_TYPE_FEATURED_TRACK);
                        }
                    } else if (mListener != null) {
                        mListener.configAudioTracksDidCancelChange(false, 0);
                    }
                }

                if (resultCode == 0) {
                    if (mListener != null) {
                        mListener.configAudioTracksDidCancelChange(false, 0);
                    }
                }

            }
        });
    }

    /**
     * A closed prompt with no choice reports a cancel.
     */
    private void showMenuForTracksSourceType() {
        final Prompt prompt = getPromptForTracksSourceType();

        prompt.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode) {

                Prompt.Choice selectedChoice = prompt.getSelectedChoice();

                if (selectedChoice != null) {
                    handleTracksSourceTypeSelection((Integer) selectedChoice.getValue());
                } else  if (mListener != null) {
                    mListener.configAudioTracksDidCancelChange(false, 0);
                }
            }
        });
    }

    /**
     * Choices appear in this order. Audio from video is offered only when the config allows it for
     * this group.
     */
    private Prompt getPromptForTracksSourceType() {
        Prompt prompt = new Prompt();

        prompt.setTitle(R.string.realtimes_add_tracks_dialog_title);

        prompt.addChoice(promptChoiceForTracksSourceType(TRACKS_SOURCE_TYPE_MY_MUSIC));
        prompt.addChoice(promptChoiceForTracksSourceType(TRACKS_SOURCE_TYPE_REALTIMES_FEATURED_TRACKS));
        if (ConfigManager2.getConfig().isGroupAllowed(mGroup)) {
            prompt.addChoice(promptChoiceForTracksSourceType(TRACKS_SOURCE_TYPE_AUDIO_FROM_VIDEO));
        }
        prompt.addChoice(promptChoiceForTracksSourceType(TRACKS_SOURCE_TYPE_RECORD_VOICE_NARRATION));
        prompt.addChoice(promptChoiceForTracksSourceType(TRACKS_SOURCE_AMAZON_MUSIC));
        return prompt;
    }

    /**
     * Shows or hides the highlight view and switches the title color between the white and
     * grey_999 colors.
     */
    private static void setViewSelected(View view, boolean selected) {
        View selectedImageView = view.findViewById(R.id.selected_image_highlight);
        TextView titleView = (TextView) view.findViewById(R.id.title);

        if (selected) {
            selectedImageView.setVisibility(View.VISIBLE);
            titleView.setTextColor(titleView.getContext().getResources().getColor(R.color.white));
        } else {
            selectedImageView.setVisibility(View.GONE);
            titleView.setTextColor(titleView.getContext().getResources().getColor(R.color.grey_999));
        }
    }

    /**
     * The music picker notification must carry the picked Intent as its sender; its data Uri is
     * scanned. "app.resumed" acts only once per exit to the store, because the flag is cleared
     * before the scan starts.
     */
    @Override
    public void handleNotification(String name, Object sender, Object arg) {
        if (name.equals("actvitiy.music_picker.did_finish")) {
            if (null != sender && sender instanceof Intent) {
                Intent intent = (Intent) sender;

                onUserDidSelectMusicTrackViaMusicPicker(intent.getData());
            }
        } else if (name.equals("app.resumed") && mDidUserExitToAmazonMusic) {
            mDidUserExitToAmazonMusic = false;

            onUserDidExitAmazonMusic();
        }
    }

    /**
     * Asks MediaScanner for the item behind the picked Uri and moves the handling into
     * AppContext.runOnActivity before touching lists or views. An unknown item shows a reselect
     * dialog, and a track that is too short shows the length error.
     */
    private void onUserDidSelectMusicTrackViaMusicPicker(final Uri uri) {
        MediaScanner.getInstance().requestMediaItemForUri(uri, new MediaScanner.UriCallback() {

            @Override
            public void mediaScannerDidCompleteMediaItemForUriRequest(MediaScanner scanner, Uri uri, final MediaItem uriItem) {
                AppContext.getInstance().runOnActivity(new Runnable() {

                    @Override
                    public void run() {
                        if (uriItem != null) {
                            if (hasSelectedLocalMusicTrackMinLength(uriItem.getAssetUrl())) {
                                if (mSelectedLocalTracks == null) {
                                    mSelectedLocalTracks = new ArrayList<MediaItem>();
                                }

                                // A track already in the list is not added again, but it is still
                                // passed to changeSelectedTrack, which reports a cancel if it is
                                // already current.
                                if (!mSelectedLocalTracks.contains(uriItem)) {
                                    mSelectedLocalTracks.add(uriItem);
                                    saveSelectedTrackGpIdsToPrefs(SELECTED_LOCAL_TRACKS_GPIDS_NAME, mSelectedLocalTracks);
                                    updateSelectedLocalTrackOptions(LayoutInflater.from(mConfigContentFrame.getContext()));
                                }

                                changeSelectedTrack(uriItem, AudioAssetType.ASSET_TYPE_LOCAL_TRACK);
                            } else {
                                showSelectedLocalTrackHasNoMinLengthError();
                            }

                        } else {
                            showNoTrackFromMusicPickerInMediaLibraryError();
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds a section over the full asset and reads its source duration. Any Throwable is logged
     * and counts as too short, so an unreadable file is rejected.
     */
    private boolean hasSelectedLocalMusicTrackMinLength(URL selectedTrackAssetUrl) {
        boolean hasMinLength = false;

        try {
            AudioTrackSection audioTrackSection = new AudioTrackSection(selectedTrackAssetUrl,0,-1,0,-1, AudioTrackSection.AudioEffect.None, 0);

            // obtain the source audio duration in milliseconds
            long totalDuration = AudioExtractor.getSourceDuration(audioTrackSection, mActivity);

            hasMinLength = totalDuration >= SELECTED_LOCAL_TRACK_MIN_LENGTH;

        } catch (Throwable e) {
            String errorMsg = "Error determining local track length: " + e.getMessage();
            TagLogger.error("RP-RealTimes", errorMsg);
        }

        return hasMinLength;
    }

    /**
     * Requests items of scan type 4 added since the exit timestamp, up to
     * QUERY_LIMIT_FOR_AMAZON_PURCHASED_ITEMS of them. An empty or null result reports a cancel;
     * otherwise a checklist is shown.
     */
    private void onUserDidExitAmazonMusic() {
        MediaScanner.getInstance().requestMediaItemsForScanTypes(4,
                                                                  mUserExitToAmazonMusicTimestamp,
                                                                  QUERY_LIMIT_FOR_AMAZON_PURCHASED_ITEMS,
                                                                  new MediaScanner.ScanTypesCallback() {

            @Override
            public void mediaScannerDidCompleteMediaItemsForScanTypesRequest(int mask, long timestamp, final List<MediaItem> items) {
                AppContext.getInstance().runOnActivity(new Runnable() {

                    @Override
                    public void run() {
                        if (items != null && items.size() > 0) {
                            showLocalTracksToAddAfterAmazonMusic(items);
                        } else {
                            if (mListener != null) {
                                mListener.configAudioTracksDidCancelChange(false, 0);
                            }
                        }
                    }
                });
            }
        });
    }

    private void showNoTrackFromMusicPickerInMediaLibraryError() {
        Resources resources = mActivity.getResources();

        String title = resources.getString(R.string.realtimes_no_picked_track_in_medialibrary_title);
        String message = resources.getString(R.string.realtimes_no_picked_track_in_medialibrary_message);
        String positiveButtonTitle = resources.getString(R.string.realtimes_no_picked_track_in_medialibrary_reselect);
        String negativeButtonTitle = resources.getString(R.string.dialog_button_cancel);

        AlertDialogController.showTwoButtonAlert(title, message, positiveButtonTitle, negativeButtonTitle, new ViewController.PresentationCompletionHandler() {

           @Override
           public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode) {
               if (1 == resultCode) {
                   Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                   mActivity.startActivityForResult(intent, MUSIC_PICKER_REQUEST_CODE);
               } else if (mListener != null) {
                   mListener.configAudioTracksDidCancelChange(false, 0);
               }
           }
        });
    }

    private void showSelectedLocalTrackHasNoMinLengthError() {
        Resources resources = mActivity.getResources();

        String title = resources.getString(R.string.realtimes_picked_track_no_min_length_title);
        String message = resources.getString(R.string.realtimes_picked_track_no_min_length_message);
        String positiveButtonTitle = resources.getString(R.string.realtimes_no_picked_track_in_medialibrary_reselect);
        String negativeButtonTitle = resources.getString(R.string.dialog_button_cancel);

        AlertDialogController.showTwoButtonAlert(title, message, positiveButtonTitle, negativeButtonTitle, new ViewController.PresentationCompletionHandler() {

            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode) {
                if (1 == resultCode) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    mActivity.startActivityForResult(intent, MUSIC_PICKER_REQUEST_CODE);
                } else if (mListener != null) {
                    mListener.configAudioTracksDidCancelChange(false, 0);
                }
            }
        });
    }

    private void showLocalTracksToAddAfterAmazonMusic(List<MediaItem> items) {
        if (items == null || items.size() == 0) {
            return;
        }

        // Stored so that the dialog result, handled by this controller, can map checked rows back
        // to items by index.
        mLocalTracksDetectedAfterReturnFromAmazonMusic = items;

        List<AlertDialogController.AlertListItem> listItems = new ArrayList<AlertDialogController.AlertListItem>();
        for (MediaItem item : items) {
            AlertDialogController.AlertListItem alertItem = new AlertDialogController.AlertListItem(item.getTitle(), item.getArtist(), false);
            listItems.add(alertItem);
        }

        AppContext ctx = AppContext.getInstance();
        Resources res = ctx.getResources();

        String title = res.getString(R.string.rt_amazon_purchase_selection_dialog_title);
        String positiveButtonTitle = res.getString(R.string.ok);
        String NegativeButtonTitle = res.getString(R.string.cancel);

        AlertDialogController adc = new AlertDialogController();
        adc.setTitleText(title);
        adc.setButtonLabel(positiveButtonTitle, 1);
        adc.setButtonLabel(NegativeButtonTitle, 0);
        adc.setItems(listItems);
        // This controller is the completion handler, so the result arrives in
        // viewControllerDidFinishPresentation below.
        adc.showModal(this);
    }

    @Override
    public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode) {
        // Handles the post-store checklist. Checked rows select items at the same index; for
        // example, rows 0 and 2 checked out of 3 select items 0 and 2. If the row count differs
        // from the stored item count, nothing is reported.
        if (resultCode == 1) {
            AlertDialogController adc = (AlertDialogController) viewController;
            List<MediaItem> selectedTracks = new ArrayList<MediaItem>();
            List<AlertDialogController.AlertListItem> altItems = adc.getItems();

            if (altItems != null && mLocalTracksDetectedAfterReturnFromAmazonMusic != null
                    && altItems.size() == mLocalTracksDetectedAfterReturnFromAmazonMusic.size()) {
                for (int i = 0; i < altItems.size(); i++) {
                    if (altItems.get(i).isChecked()) {
                        selectedTracks.add(mLocalTracksDetectedAfterReturnFromAmazonMusic.get(i));
                    }
                }

                if (selectedTracks.size() > 0) {
                    addSelectedResultAfterReturnFromAmazonMusic(selectedTracks);
                } else {
                    if (mListener != null) {
                        mListener.configAudioTracksDidCancelChange(false, 0);
                    }
                }
            }
        } else {
            if (mListener != null) {
                mListener.configAudioTracksDidCancelChange(false, 0);
            }
        }
    }

    /**
     * Shows a download dialog for the featured item on the getDeviceOfKind16384 device. On result
     * 1, the first downloaded item, if not null, is added to the selection; other results report
     * nothing.
     */
    private void doDownloadFeaturedTrack(final MediaItem mediaItem, final boolean premium, final int message) {
        Device device = DeviceManager.getInstance().getDeviceOfKind16384();
        mFeaturedTrackDownloadDialog = new MediaItemDownloadViewController();
        mFeaturedTrackDownloadDialog.setItem(mediaItem);
        mFeaturedTrackDownloadDialog.setDevice(device);
        mFeaturedTrackDownloadDialog.setTitleResId(R.string.real_times_featured_track_download_dialog_title);

        mFeaturedTrackDownloadDialog.showModal(new ViewController.PresentationCompletionHandler() {
          @Override
          public void viewControllerDidFinishPresentation(ViewController vc, int result) {
              switch (result) {
              case 1:
                  {
                      MediaItemDownloadViewController downloadVC = (MediaItemDownloadViewController)vc;
                      List<MediaItem> items = downloadVC.getItems();
                      MediaItem item = items.get(0);
                      if (item != null) {
                          addDownloadedFeaturedTrackToSelection(item, premium, message);
                      }
                  }
                  break;
              default:
                  break;
              }
          }
        });
    }

    /**
     * Appends the downloaded item to the featured list, saves the gpids, and reports it with the
     * purchase outcome passed in from the featured tracks dialog.
     */
    private void addDownloadedFeaturedTrackToSelection(MediaItem mediaItem, boolean premium, int message) {
        Bitmap placeholderImage = PlaceholderImages.getNoteIcon();
        LayoutInflater inflater = LayoutInflater.from(mMusicList.getContext());
        boolean premium2 = shouldTriggerPremiumOptions();
        View track = newMusicConfigItem(mediaItem.getTitle(), mediaItem.getArtist(), placeholderImage, PlaceholderImages.getColorForSeed(System.currentTimeMillis()), mediaItem.getArtworkUrl(), 0,
                mediaItem, premium2 && (mediaItem.getFlags() & 0x4000) != 0, inflater);
        track.setOnClickListener(mOnClickFeaturedTrackItemListener);

        mSelectedFeaturedTracks.add(mediaItem);
        saveSelectedTrackGpIdsToPrefs(SELECTED_FEATURED_TRACKS_GPIDS_NAME, mSelectedFeaturedTracks);
        mListener.configAudioTrackDidChange(mediaItem, AudioAssetType.ASSET_TYPE_FEATURED_TRACK, premium, message);
    }

    /**
     * Appends every chosen item to the local list, saves the gpids once, and reports the first
     * chosen item as the new local track.
     */
    private void addSelectedResultAfterReturnFromAmazonMusic(List<MediaItem> items) {

        Bitmap placeholderImage = PlaceholderImages.getNoteIcon();
        LayoutInflater inflater = LayoutInflater.from(mMusicList.getContext());
        boolean premium2 = shouldTriggerPremiumOptions();

        for (MediaItem item : items) {
            View itemView = newMusicConfigItem(item.getTitle(), item.getArtist(), placeholderImage, PlaceholderImages.getColorForSeed(System.currentTimeMillis()), item.getArtworkUrl(), 0,
                    item, premium2 && (item.getFlags() & 0x4000) != 0, inflater);
            itemView.setOnClickListener(mOnClickLocalTrackItemListener);
            mSelectedLocalTracks.add(item);
        }

        saveSelectedTrackGpIdsToPrefs(SELECTED_LOCAL_TRACKS_GPIDS_NAME, mSelectedLocalTracks);

        MediaItem  selectedItem = items.get(0);
        mListener.configAudioTrackDidChange(selectedItem, AudioAssetType.ASSET_TYPE_LOCAL_TRACK, false, 0);
    }
}
