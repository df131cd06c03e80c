package com.altarel.IMP.realtimes;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.User;
import com.altarel.IMP.imagemanager.Image;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageOptions;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaQueryListener;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.analysis.MemoryEventCache;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.viewcontroller.DeviceHelper;
import com.altarel.IMP.ui.viewcontroller.PlaceholderImages;
import com.altarel.realtimes.sdksupport.AudioAssetTypeProxy;
import com.altarel.realtimes.sdksupport.ThemeProxy;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.IMPUtil;
import com.altarel.util.PathUtils;
import com.altarel.util.ShuffledIndex;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Contains a user's customization information for a story.
 */
public class Theme implements AssetCacheManager.ProgressListener2, PhotoSegmentSelector.PhotoProgressListener,
        VideoSegmentPlanner.VideoProgressListener, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Static caches filled lazily from ConfigManager2 on first use and shared by every Theme
     * instance; clearStaticCaches sets them all back to null so the next getter call reloads them
     * from the current config.
     */
    private static List<String> sBundledTrackGpids;
    /**
     * Supplies bundled-track indices to pickRandomTrackGpid; it is sized to the bundled list when
     * first created and keeps that size until clearStaticCaches drops it together with the list.
     */
    private static ShuffledIndex sRandomIndexer;
    private static List<String> sFeaturedTrackGpids;
    private static List<String> sLocalTrackGpids;
    private static List<Integer> sDurationOptions;

    /**
     * Evaluated once at class initialisation; used as the preroll scrim colour when no custom
     * colour applies, and written into mBackgroundColor whenever the background scene falls back
     * to the second eligible selection.
     */
    public static final int DEFAULT_BACKGROUND_COLOR = PlaceholderImages.getStoryPrerollBackgroundColor();
    public static final int DEFAULT_TEXT_COLOR = PlaceholderImages.getTitleOnDarkColor();

    /**
     * Source kind of the story audio. chooseRandomTrack assigns it, and only ASSET_TYPE_VIDEO
     * gives the audio segment a non-zero duration in obtainAudio and adds it to the cached
     * segments in getNarrationSegments.
     */
    public enum AudioAssetType {
        ASSET_TYPE_MUSIC, ASSET_TYPE_FEATURED_TRACK, ASSET_TYPE_NARRATION, ASSET_TYPE_VIDEO, ASSET_TYPE_BUNDLED_TRACK, ASSET_TYPE_LOCAL_TRACK;

        /**
         * Each of the six constants maps to the proxy constant of the same name; the return after
         * the switch falls back to the bundled-track type.
         */
        public AudioAssetTypeProxy toProxy() {
            switch (this) {
                case ASSET_TYPE_MUSIC:
                    return new AudioAssetTypeProxy(
                            AudioAssetTypeProxy.AudioAssetType.ASSET_TYPE_MUSIC);
                case ASSET_TYPE_FEATURED_TRACK:
                    return new AudioAssetTypeProxy(
                            AudioAssetTypeProxy.AudioAssetType.ASSET_TYPE_FEATURED_TRACK);
                case ASSET_TYPE_NARRATION:
                    return new AudioAssetTypeProxy(
                            AudioAssetTypeProxy.AudioAssetType.ASSET_TYPE_NARRATION);
                case ASSET_TYPE_VIDEO:
                    return new AudioAssetTypeProxy(
                            AudioAssetTypeProxy.AudioAssetType.ASSET_TYPE_VIDEO);
                case ASSET_TYPE_BUNDLED_TRACK:
                    return new AudioAssetTypeProxy(
                            AudioAssetTypeProxy.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK);
                case ASSET_TYPE_LOCAL_TRACK:
                    return new AudioAssetTypeProxy(
                            AudioAssetTypeProxy.AudioAssetType.ASSET_TYPE_LOCAL_TRACK);
            }

            return new AudioAssetTypeProxy(
                    AudioAssetTypeProxy.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK);
        }

        /**
         * Inverse of toProxy. A null proxy, or a proxy value with no case here, yields
         * ASSET_TYPE_BUNDLED_TRACK, the same type a new Theme starts with.
         */
        public static AudioAssetType fromProxy(AudioAssetTypeProxy proxy) {
            if (proxy == null) {
                return AudioAssetType.ASSET_TYPE_BUNDLED_TRACK;
            }

            switch (proxy.getValue()) {
                case ASSET_TYPE_MUSIC:
                    return AudioAssetType.ASSET_TYPE_MUSIC;
                case ASSET_TYPE_FEATURED_TRACK:
                    return AudioAssetType.ASSET_TYPE_FEATURED_TRACK;
                case ASSET_TYPE_NARRATION:
                    return AudioAssetType.ASSET_TYPE_NARRATION;
                case ASSET_TYPE_VIDEO:
                    return AudioAssetType.ASSET_TYPE_VIDEO;
                case ASSET_TYPE_BUNDLED_TRACK:
                    return AudioAssetType.ASSET_TYPE_BUNDLED_TRACK;
                case ASSET_TYPE_LOCAL_TRACK:
                    return AudioAssetType.ASSET_TYPE_LOCAL_TRACK;
            }

            return AudioAssetType.ASSET_TYPE_BUNDLED_TRACK;
        }
    }

    public enum BackgroundType {
        ITEM, COLOR, DEFAULT;
    }

    /**
     * Kept non-null by the setters, which turn null into an empty string; buildBackgroundSegment
     * calls isEmpty and contains on both without null checks. fromProxy assigns them directly and
     * skips that mapping.
     */
    private String mPresentationTitle = "";
    private String mPresentationDescription = "";

    // Scene info
    private long mMinSceneDuration = 0l;
    /**
     * Zero means "use the default": getPrerollDurationOrDefault and getPostrollDurationOrDefault
     * substitute their built-in values when these are 0.
     */
    private long mPrerollDuration = 0l;
    private long mPostrollDuration = 0l;
    /**
     * Passed to createPostrollSegment as the postroll start time when makeComposition appends the
     * postroll.
     */
    private long mPostrollStartTime = 0l;
    private boolean mIncludePreroll = true, mIncludePostroll = true;
    /**
     * Equal-length trimming in makeComposition happens only when this is true and both
     * mTargetDuration and mMinSceneDuration are non-zero; on its own it also makes the first
     * instruction hold for the full preroll duration in buildInstructions.
     */
    private boolean mTrimStoryToEqualScenesLength = false;
    /**
     * Per-scene duration last computed by trimSegmentsToEqualLength and written onto every
     * selected segment.
     */
    private long mTargetSceneDuration;

    // Preroll customization
    private BackgroundType mBackgroundType = BackgroundType.DEFAULT;
    /**
     * Together with mBackgroundItemStartTime, identifies the scene whose image backs the preroll
     * title card, matched on GPID and source start time; createBackgroundSegment overwrites both
     * when that scene is no longer in the list.
     */
    private String mBackgroundItemGPID = null;
    private long mBackgroundItemStartTime = 0l;
    /**
     * Scrim colour drawn over a fetched background image; when no image is fetched,
     * DEFAULT_BACKGROUND_COLOR, or 0 for the bundled asset image, is used instead.
     */
    private int mBackgroundColor = 0;
    private int mPreRollTitleTextColor = 0;
    /**
     * Transient, so it comes back false after deserialization; when true the title wraps at 403 px
     * instead of 716 px and the card is saved under a separate file name.
     */
    private transient boolean mIsPrerollTitleAligned = false;

    private transient boolean mIsLocked;

    /**
     * Per-preparation state; transient fields are not serialized and come back as null, false or 0
     * after deserialization, not as their initialisers.
     */
    private transient Composition mComposition;
    private transient boolean mIsPrepared;
    /**
     * Incremented only by notifyCallback; the error path through notifyError leaves it unchanged.
     */
    private transient int mCompletionCount;

    /**
     * Built by obtainAudio. makeComposition passes it to CompositionBuilder, and for video-sourced
     * audio prepareSegments caches it along with the scenes.
     */
    private transient AudioSegment mAudioSegment;

    // Optional generation options:
    private transient long mCompositionDuration = -1l;
    /**
     * When true, analyzeGroup skips the cache-size estimate, createBackgroundSegment makes a photo
     * segment with no image, and the flag is passed on to AssetCacheManager.prepareAssets.
     */
    private boolean mGenerateDummyComposition = false;

    // Remix state information
    private long mRandomSeed = 2; // 0 == manual, 1 == full selection, 2 and up are remixes;
                                  // odd remix seeds also shuffle the scene order
    private long mTargetDuration = Theme.getDefaultTargetDuration(); // Default value
    /**
     * mTransitionType picks cut or blend instructions in buildInstructions, while
     * mRealTransitionType is the transition passed to Composition.addTransition and the one
     * printed by toString.
     */
    private RealTimesTransition mTransitionType = RealTimesTransition.BLEND;
    private RealTimesTransition mRealTransitionType = RealTimesTransition.BLEND;

    private RealTimesFilter mFilterType = RealTimesFilter.ORIGINAL;
    /**
     * When false, chooseRandomTrack leaves the current track alone, so a remix keeps the audio.
     */
    private boolean mIsTrackChangedOnRemix = true;
    /**
     * Makes updateTargetDuration use odd seeds (3, 5, 7, ...), which buildSceneSelections shuffles
     * instead of sorting by timestamp.
     */
    private boolean mIsSceneOrderShuffledOnRemix = false;
    private boolean mHasWatermark = true;
    private transient boolean mIsCustomized = false;

    // Audio customization
    private AudioAssetType mAudioAssetType = AudioAssetType.ASSET_TYPE_BUNDLED_TRACK;
    /**
     * Initialised by pickRandomTrackGpid, so constructing any Theme, including copies and
     * fromProxy results before their fields are overwritten, reads the config and advances the
     * shared indexer.
     */
    private String mAudioGpid = pickRandomTrackGpid();
    /**
     * Offset into the audio source passed to AudioSegment; setAudioTrack resets it to 0, so set it
     * after choosing a track.
     */
    private int mAudioStartTime = 0;
    private String mVoiceNarrationGpid;
    private String mAudioFromVideoGpid;
    /**
     * Featured tracks bought one at a time. For FREE accounts they are the only featured tracks
     * chooseRandomTrack can pick. The list stays null until the first purchase is added.
     */
    private List<String> mOneTimePurchasedFeaturedAudioGPIDs;

    /**
     * Ordered scenes, each with a selected flag. Null means no selection yet, which makes
     * obtainSceneSelection build a new one; saveSceneSelectionsForRemix sets it back to null.
     */
    private List<SceneSelection> mSceneSelectionList;
    /**
     * User-created segments carried from the previous selection into the next auto selection;
     * takePendingSegments hands them out once and then clears the field.
     */
    private transient List<Segment> mPendingSegments;

    /**
     * Last overall progress sent to the listener and when it was sent; updateProgress uses them to
     * throttle reports.
     */
    private float mCurrentProgress;
    private long mLastProgressUpdateTime;
    /**
     * Caching error captured by prepareSegments, handed to the completion listener by
     * notifyCallback and cleared there and in the worker's finally block.
     */
    private Throwable mAcmThrowable;

    /**
     * Share of overall progress given to each phase, set by analyzeGroup; the photo weight is
     * computed as 1 minus the other two, so the three add up to 1.
     */
    private float mVideoAnalysisProgressWeight;
    private float mPhotoAnalysisProgressWeight;
    private float mCachingProgresssWeight;
    private transient ProgressListener2 mProgressListener;
    /**
     * Segments a cloud query could not resolve; getSceneSelectionsExcludingUnavailable hides them.
     * Created lazily and emptied in reuseSceneSelection, filled in queryMediaForSegments.
     */
    private transient HashSet<Segment> mUnavailableSegments;

    /**
     * phase follows updateProgress: 0 video analysis, 1 photo analysis, 2 caching, 3 done;
     * progress is the combined value from 0 to 1, not the phase's own value.
     */
    public interface ProgressListener2 {
        void onProgress(Theme theme, int phase, float progress);
    }

    /**
     * On an exception during preparation composition is null; after a caching error composition
     * and error can both be non-null.
     */
    public interface CompletionListener {
        void onComplete(Theme theme, Composition composition, Throwable error);
    }

    /**
     * Field initialisers have already run at this point, so the audio track and target duration
     * are chosen from the current config and account type.
     */
    public Theme() {

        mSceneSelectionList = null;
        mCompletionCount = 0;
    }

    /**
     * Copies the saved settings and the scene selections. Preroll and postroll flags and
     * durations, minimum scene duration, trimming, the dummy flag, lock and customised state keep
     * their defaults, and composition and preparation state start empty.
     */
    public Theme(Theme copyFrom) {
        this();

        if (copyFrom != null) {
            mPresentationTitle = copyFrom.mPresentationTitle;
            mPresentationDescription = copyFrom.mPresentationDescription;
            mAudioStartTime = copyFrom.mAudioStartTime;
            mAudioAssetType = copyFrom.mAudioAssetType;
            mAudioGpid = copyFrom.mAudioGpid;
            mVoiceNarrationGpid = copyFrom.mVoiceNarrationGpid;
            mAudioFromVideoGpid = copyFrom.mAudioFromVideoGpid;
            if (copyFrom.mOneTimePurchasedFeaturedAudioGPIDs != null) {
                mOneTimePurchasedFeaturedAudioGPIDs = new ArrayList<String>(copyFrom.mOneTimePurchasedFeaturedAudioGPIDs);
            } else {
                mOneTimePurchasedFeaturedAudioGPIDs = null;
            }
            
            mBackgroundColor = copyFrom.mBackgroundColor;
            mBackgroundItemGPID = copyFrom.mBackgroundItemGPID;
            mBackgroundItemStartTime = copyFrom.mBackgroundItemStartTime;
            mTargetDuration = copyFrom.mTargetDuration;
            mCompositionDuration = copyFrom.mCompositionDuration;
            mTransitionType = copyFrom.mTransitionType;
            mFilterType = copyFrom.mFilterType;
            mRandomSeed = copyFrom.mRandomSeed;
            mIsTrackChangedOnRemix = copyFrom.mIsTrackChangedOnRemix;
            mIsSceneOrderShuffledOnRemix = copyFrom.mIsSceneOrderShuffledOnRemix;
            mHasWatermark = copyFrom.mHasWatermark;
            mRealTransitionType = copyFrom.mRealTransitionType;

            // Each SceneSelection goes through its copy constructor into a new list, so adding to
            // or removing from this list leaves the source's list unchanged; a null source list
            // stays null.
            if (copyFrom.getSceneSelectionList() != null) {
                mSceneSelectionList = new ArrayList<SceneSelection>();
                for (SceneSelection sceneSelection : copyFrom.getSceneSelectionList()) {
                    SceneSelection newSelection = new SceneSelection(sceneSelection);
                    mSceneSelectionList.add(newSelection);
                }
            }

            mIsPrerollTitleAligned = copyFrom.mIsPrerollTitleAligned;
        }
    }

    /**
     * Wraps any long, including negatives, into the bundled list. With 3 tracks and shuffledIndex
     * -7: -7 % 3 = -1, +3 = 2, 2 % 3 = 2, so the third track is used.
     */
    public void setAudioTrackByIndex(long shuffledIndex) {
        List<String> gpids = getBundledTrackGpids();
        int numBundledTracks = gpids.size();
        int index = ((int) (shuffledIndex % numBundledTracks) + numBundledTracks) % numBundledTracks;
        mAudioGpid = gpids.get(index);
    }

    /**
     * Forces the next getter call to reload from the config; the shuffled indexer is also dropped
     * so it is rebuilt for the new list size.
     */
    public static void clearStaticCaches() {
        sLocalTrackGpids = null;
        sDurationOptions = null;
        sBundledTrackGpids = null;
        sFeaturedTrackGpids = null;
        sRandomIndexer = null;
    }

    /**
     * Returns the cached list object itself to every caller.
     */
    public static List<String> getBundledTrackGpids() { // lazy init
        if (sBundledTrackGpids == null) {
            sBundledTrackGpids = ConfigManager2.getConfig().getSampleAudioUrls();

        }
        return sBundledTrackGpids;
    }

    /**
     * Picks the bundled GPID at the index the shared ShuffledIndex returns; the indexer is created
     * over [0, size) of the list on first use.
     */
    public static String pickRandomTrackGpid() {
        List<String> gpids = getBundledTrackGpids();

        if (sRandomIndexer == null) {
            sRandomIndexer = new ShuffledIndex(0, gpids.size());
        }

        return gpids.get(sRandomIndexer.next());
    }

    /**
     * Like the other lazy getters, cached until clearStaticCaches; the value comes from the
     * config's getSampleTrackTitles list.
     */
    public static List<String> getFeaturedTrackGpids() { // lazy init
        if (sFeaturedTrackGpids == null) {
            sFeaturedTrackGpids = ConfigManager2.getConfig().getSampleTrackTitles();
        }
        return sFeaturedTrackGpids;
    }
    
    public static List<String> getLocalTrackGpids() { // lazy init
        if (sLocalTrackGpids == null) {
            sLocalTrackGpids = ConfigManager2.getConfig().getSampleArtists();
        }
        return sLocalTrackGpids;
    }

    public static List<Integer> getDurationOptions() { // lazy init
        if (sDurationOptions == null) {
            sDurationOptions = ConfigManager2.getConfig().getSampleArtworkIds();
        }
        return sDurationOptions;
    }

    public boolean isTrackChangedOnRemix() {
        return mIsTrackChangedOnRemix;
    }

    public void setTrackChangedOnRemix(boolean isTrackChangedOnRemix) {
        this.mIsTrackChangedOnRemix = isTrackChangedOnRemix;
    }

    public boolean isSceneOrderShuffledOnRemix() {
        return mIsSceneOrderShuffledOnRemix;
    }

    public void setSceneOrderShuffledOnRemix(boolean isSceneOrderShuffledOnRemix) {
        this.mIsSceneOrderShuffledOnRemix = isSceneOrderShuffledOnRemix;
    }

    public String getPresentationTitle() {
        return mPresentationTitle;
    }

    /**
     * Null is stored as an empty string, and onThemeChanged runs only when the value actually
     * changes.
     */
    public void setPresentationTitle(String presentationTitle) {
        if (presentationTitle == null) {
            presentationTitle = "";
        }

        if (!presentationTitle.equals(mPresentationTitle)) {
            mPresentationTitle = presentationTitle;
            onThemeChanged();
        }
    }

    public String getPresentationDescription() {
        return mPresentationDescription;
    }

    public void setPresentationDescription(String presentationDescription) {
        if (presentationDescription == null) {
            presentationDescription = "";
        }

        if (!presentationDescription.equals(mPresentationDescription)) {
            mPresentationDescription = presentationDescription;
            onThemeChanged();
        }
    }

    public long getTargetDuration() {
        return mTargetDuration;
    }

    /**
     * Stores the value only; unlike updateTargetDuration it does not touch the seed, the track or
     * the scene selection.
     */
    public void setTargetDuration(long targetDuration) {
        if (mTargetDuration != targetDuration) {
            mTargetDuration = targetDuration;
            onThemeChanged();
        }
    }

    public long getCompositionDuration() {
        return mCompositionDuration;
    }

    /**
     * Widened into the long field; makeComposition later overwrites it with the built
     * composition's total duration.
     */
    public void setCompositionDuration(int compositionDuration) {
        mCompositionDuration = compositionDuration;
    }

    public RealTimesTransition getRealTransitionType() {
        return mRealTransitionType;
    }

    public void setRealTransitionType(RealTimesTransition realTransitionType) {
        this.mRealTransitionType = realTransitionType;
    }

    public RealTimesFilter getFilterType() {
        return mFilterType;
    }

    public void setFilterType(RealTimesFilter filterType) {
        if (mFilterType != filterType) {
            mFilterType = filterType;
            onThemeChanged();
        }
    }

    public String getAudioGpid() {
        return mAudioGpid;
    }
    
    public AudioAssetType getAudioAssetType() {
        return mAudioAssetType;
    }

    /**
     * Always resets the start offset to 0, so a caller that wants an offset must call
     * setAudioStartTime afterwards.
     */
    public void setAudioTrack(String gpid, AudioAssetType assetType) {
        mAudioGpid = gpid;
        mAudioAssetType = assetType;
        mAudioStartTime = 0;
        onThemeChanged();
    }

    public void setAudioStartTime(int startTime) {
        mAudioStartTime = startTime;
    }

    public int getAudioStartTime() {
        return mAudioStartTime;
    }

    public long getRandomSeed() {
        return mRandomSeed;
    }

    /**
     * Stored unchecked; the value then decides manual (0), full (1) or remix (2 and up) handling
     * in obtainSceneSelection and the later steps.
     */
    public void setRandomSeed(long randomSeed) {
        mRandomSeed = randomSeed;
    }

    /**
     * Creates the list on first use; duplicates are appended as they are.
     */
    public void addOneTimePurchasedGpid(String gpid) {
        if (mOneTimePurchasedFeaturedAudioGPIDs == null) {
            mOneTimePurchasedFeaturedAudioGPIDs = new ArrayList<String>();
        }
        mOneTimePurchasedFeaturedAudioGPIDs.add(gpid);
    }

    /**
     * Empties the list but keeps it non-null once it exists.
     */
    private void clearOneTimePurchasedGpids() {
        if (mOneTimePurchasedFeaturedAudioGPIDs != null)
            mOneTimePurchasedFeaturedAudioGPIDs.clear();
    }

    public List<String> getOneTimePurchasedGpids() {
        return mOneTimePurchasedFeaturedAudioGPIDs;
    }

    public boolean hasWatermark() {
        return mHasWatermark;
    }

    public void setHasWatermark(boolean hasWatermark) {
        mHasWatermark = hasWatermark;
    }

    public boolean isCustomized() {
        return mIsCustomized;
    }

    public void setCustomized(boolean isCustomized) {
        mIsCustomized = isCustomized;
    }

    public boolean isLocked() {
        return mIsLocked;
    }

    public void setLocked(boolean isLocked) {
        mIsLocked = isLocked;
    }

    public void setIncludePreroll(boolean includePreroll) {
        mIncludePreroll = includePreroll;
    }

    public void setPrerollDuration(long prerollDuration) {
        mPrerollDuration = prerollDuration;
    }

    /**
     * Included with no explicit duration gives 3500; an explicit 6000 gives 6000; excluded gives
     * 1000, not 0, so the first segment still gets a duration.
     */
    public long getPrerollDurationOrDefault() {
        if (mIncludePreroll) {
            return mPrerollDuration == 0 ? 3500 : mPrerollDuration;
        } else {
            return 1000;
        }
    }

    public void setIncludePostroll(boolean includePostroll) {
        mIncludePostroll = includePostroll;
    }

    /**
     * Excluded gives 0; included with no explicit duration gives 4000.
     */
    public long getPostrollDurationOrDefault() {
        if (mIncludePostroll) {
            return mPostrollDuration == 0 ? 4000 : mPostrollDuration;
        } else {
            return 0;
        }
    }

    public void setMinSceneDuration(long minSceneDuration) {
        mMinSceneDuration = minSceneDuration;
    }

    public void setTransitionType(RealTimesTransition transition) {
        mTransitionType = transition;
    }

    public void setTrimStoryToEqualScenesLength(boolean trimToEqualLength) {
        mTrimStoryToEqualScenesLength = trimToEqualLength;
    }

    public void setTitleAlignedToHeight(boolean isTitleAlignedToHeight) {
        mIsPrerollTitleAligned = isTitleAlignedToHeight;
    }

    public String getBackgroundItemGPID() {
        return mBackgroundItemGPID;
    }

    public void setBackgroundItemGPID(String backgroundItemGPID) {
        mBackgroundItemGPID = backgroundItemGPID;
    }

    public long getBackgroundItemStartTime() {
        return mBackgroundItemStartTime;
    }

    public void setBackgroundItemStartTime(long backgroundItemStartTime) {
        mBackgroundItemStartTime = backgroundItemStartTime;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
    }

    /**
     * Acts on the AssetCacheManager singleton, not on any state held by this theme.
     */
    public void cancelPreparation() {
        TagLogger.warn("RP-RealTimes", "Cancelling preparation of assets");
        AssetCacheManager.getInstance().cancel();
    }

    /**
     * updateTargetDuration runs first and already re-seeds, picks a track and drops the scene
     * selection; the later steps then override parts of that result.
     */
    public void resetToDefaults() {
        setCustomized(false);
        setHasWatermark(true);
        updateTargetDuration(ConfigManager2.getConfig().getCachedDefaultDuration());

        setCompositionDuration(0);
        if (getRealTransitionType().isPremiumUnlocked()) {
            setRealTransitionType(RealTimesTransition.BLEND);
        }
        if (getFilterType().isAvailable()) {
            setFilterType(RealTimesFilter.ORIGINAL);
        }
        // If chooseRandomTrack just picked a featured track (for example a one-time purchase of a
        // FREE user), it is replaced here with a bundled one before the purchases are cleared.
        if (getAudioAssetType() == Theme.AudioAssetType.ASSET_TYPE_FEATURED_TRACK) {
            setAudioTrack(Theme.pickRandomTrackGpid(), Theme.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK);
        }
        clearOneTimePurchasedGpids();  
    }

    /**
     * A new duration restarts the remix sequence at 2, or 3 when shuffling; the same duration
     * moves to the next remix of the same parity. In both cases a new track is chosen and the
     * current selections are dropped so the next preparation reselects.
     */
    public void updateTargetDuration(long targetDuration) {
        if (mTargetDuration != targetDuration) {
            if (mIsSceneOrderShuffledOnRemix) {
                mRandomSeed = 3;
            } else {
                mRandomSeed = 2;
            }
            mTargetDuration = targetDuration;
        } else {
            if (mIsSceneOrderShuffledOnRemix)
                advanceRandomSeed(3);
            else
                advanceRandomSeed(2);
        }
        chooseRandomTrack();

        saveSceneSelectionsForRemix();
    }

    /**
     * Keeps the seed on the parity of target. With target 3: seed 1 (below target) gives 3, seed 4
     * (wrong parity) gives 3, seed 5 gives 7.
     */
    private void advanceRandomSeed(int target) {
        if (mRandomSeed < target || mRandomSeed % 2 != target % 2) {
            this.mRandomSeed = target;
        } else {
            this.mRandomSeed += 2;
        }
    }

    /**
     * Draws one GPID from the user's selected bundled, local and featured tracks, seeded so that
     * the same seed and target duration always give the same track.
     */
    private void chooseRandomTrack() {
        if (mIsTrackChangedOnRemix) {
            // Seeding with mRandomSeed + mTargetDuration makes the choice repeatable for a given
            // remix but different between remixes or durations.
            Random rand = new Random(mRandomSeed + mTargetDuration);
            List<String> mySelectedAudioGPIDs = new ArrayList<String>();

            List<String> selectedBundledTracks = AppConfig.getStringList("selected_bundled_tracks_gpids");
            if (selectedBundledTracks != null && selectedBundledTracks.size() > 0) {
                mySelectedAudioGPIDs.addAll(selectedBundledTracks);
            }

            List<String> selectedLocalTracks = AppConfig.getStringList("selected_local_tracks_gpids");
            if (selectedLocalTracks != null && selectedLocalTracks.size() > 0) {
                mySelectedAudioGPIDs.addAll(selectedLocalTracks);
            }

            List<String> selectedFeaturedTracks = new ArrayList<String>();

            User.AccountType userAccountType = DeviceHelper.getAccountType();

            // FREE accounts may only use featured tracks they bought one at a time; other accounts
            // use the configured featured selection, which may be null.
            if (userAccountType == User.AccountType.FREE) {
                if (mOneTimePurchasedFeaturedAudioGPIDs != null && mOneTimePurchasedFeaturedAudioGPIDs.size() > 0) {                    
                    selectedFeaturedTracks.addAll(mOneTimePurchasedFeaturedAudioGPIDs);
                }
            } else {
                selectedFeaturedTracks = AppConfig.getStringList("selected_featured_tracks_gpids");
            }

            if (selectedFeaturedTracks != null && selectedFeaturedTracks.size() > 0) {
                mySelectedAudioGPIDs.addAll(selectedFeaturedTracks);
            }

            // If the user selected nothing anywhere, the whole bundled list becomes the pool, so
            // nextInt is never called with 0 unless that list is empty too.
            int numOfAudioTracks = mySelectedAudioGPIDs.size();
            if (numOfAudioTracks == 0) {
                mySelectedAudioGPIDs.addAll(getBundledTrackGpids());
                numOfAudioTracks = mySelectedAudioGPIDs.size();
            }
            String chosenGpid = mySelectedAudioGPIDs.get(rand.nextInt(numOfAudioTracks));
            AudioAssetType chosenAssetType = AudioAssetType.ASSET_TYPE_BUNDLED_TRACK;

            // The type is decided by membership in the order bundled, local, featured, so a GPID
            // in several lists is treated as bundled first.
            if (selectedBundledTracks != null && selectedBundledTracks.contains(chosenGpid)) {
                // selected one of the user's bundled tracks

                chosenAssetType = AudioAssetType.ASSET_TYPE_BUNDLED_TRACK;

            } else {

                if (selectedLocalTracks != null && selectedLocalTracks.contains(chosenGpid)) {
                    // selected one of the user's local tracks

                    chosenAssetType = AudioAssetType.ASSET_TYPE_LOCAL_TRACK;

                } else if (selectedFeaturedTracks != null && selectedFeaturedTracks.contains(chosenGpid)) {

                    // selected featured track
                    chosenAssetType = AudioAssetType.ASSET_TYPE_FEATURED_TRACK;
                } else {
                    chosenAssetType = AudioAssetType.ASSET_TYPE_BUNDLED_TRACK;
                }
            }
            setAudioTrack(chosenGpid, chosenAssetType);
        }
    }

    /**
     * Sum of estimateAnalysisTime and the AssetCacheManager size estimate; the audio segment is
     * included only when the audio comes from a video.
     */
    public long estimateProcessingTime(List<MediaItem> items, int resolution) {
        long analysisDuration = estimateAnalysisTime(items);


        MediaItem audioItem = null;

        if ((new URL(mAudioGpid)).getScheme().equals("ext")) {
            // There is no break, so the last matching video is used. obtainAudio stops at the
            // first match.
            for (MediaItem anItem : items) {
                if (anItem.isVideo()
                        && anItem.getGlobalPersistentID().equals(mAudioGpid)) {
                    audioItem = anItem;
                }
            }
        } else {
            audioItem = MediaItemResolver.resolveMediaItem(mAudioGpid,
                    mAudioAssetType);
        }

        AudioSegment audio = null;

        if (mAudioAssetType == Theme.AudioAssetType.ASSET_TYPE_VIDEO) {
            // Same truncation and cap as in obtainAudio. For ASSET_TYPE_VIDEO the GPID must
            // resolve to an item, or this throws.
            long audioDuration = (long) audioItem.getPlaybackDuration() * 1000l;

            if (mTargetDuration > 0 && audioDuration > mTargetDuration)
                audioDuration = mTargetDuration;

            audio = new AudioSegment(audioItem, mAudioStartTime, audioDuration, audioDuration);
        }
        // Same fixed per-scene arguments and encoding profile as in analyzeGroup, so the two
        // estimates agree for the same items.
        final long assetsAndCompositionDuration = AssetCacheManager.getInstance().estimateSize(
                items, audio, mTargetDuration, 4420l, 5000l, 5000l, getEncodingProfile());
        return analysisDuration + assetsAndCompositionDuration;
    }

    /**
     * Counts every item, then adds the playback time of local items without a MemoryEventCache
     * entry. For 25 items with two such 30 s videos: 25 / 10 = 2 plus 60000 / 6000 = 10, so 12.
     */
    private long estimateAnalysisTime(List<MediaItem> items) {
        long videoAnalysisTime = 0;

        int videoCount = 0;
        for (MediaItem item : items) {
            videoCount++;
            if (item.isLocal()
                    && !MemoryEventCache.getInstance().contains(
                            item.getGlobalPersistentID())) {
                videoAnalysisTime += (long) (item.getPlaybackDuration() * 1000.0);
            }
        }

        return (videoCount / 10) + (videoAnalysisTime / 6000);
    }

    /**
     * Adds 40 for each local photo; cloud photos and videos add nothing.
     */
    private long estimatePhotoTime(List<MediaItem> items) {
        long photoAnalysisTime = 0;

        for (MediaItem item : items) {
            if (item.isPhoto() && item.isLocal()) {
                photoAnalysisTime += 40;
            }
        }
        return photoAnalysisTime;
    }

    private void onThemeChanged() {
    }

    /**
     * Interleave the two segment lists in proportion to their sizes.
     * 
     * @param interleaved
     *            Output: list to insert result in
     * @param first
     *            List of elements to interleave
     * @param second
     *            List of elements to interleave
     */
    private void interleaveSegments(List<Segment> interleaved, List<? extends Segment> first, List<? extends Segment> second) {
        // Picks from first while its share so far is not ahead of second's. With 2 items A and 4
        // items B the order is A0 B0 B1 A1 B2 B3. Once first is used up the test can only pass
        // when second is also used up, and an empty first always takes from second.
        int firstIndex = 0, secondIndex = 0;

        while (firstIndex < first.size() || secondIndex < second.size()) {
            if (first.size() > 0 && second.size() * firstIndex <= first.size() * secondIndex) {
                interleaved.add(first.get(firstIndex++));
            } else {
                interleaved.add(second.get(secondIndex++));
            }
        }
    }

    /**
     * Matches on both the source start time and the GPID, and only among segments with real media;
     * a null GPID or an empty list finds nothing.
     */
    private SceneSelection findSceneSelection(String gpid, long startTime) {
        SceneSelection result = null;

        if (gpid == null) {
            return null;
        }

        List<SceneSelection> mSelectedItemInfoList = getSceneSelectionList();
        if (mSelectedItemInfoList == null || mSelectedItemInfoList.isEmpty()) {
            return null;
        }

        for (SceneSelection sceneSelection : mSelectedItemInfoList) {
            Segment segment = sceneSelection.getSegment();
            if (segment.hasRealMedia()) {
                if (startTime == segment.getSourceStartTime()
                        && gpid.compareTo(segment.getMediaItemGPID()) == 0) {
                    // found it
                    return sceneSelection;
                }
            }
        }

        // not found
        return result;
    }

    /**
     * Returns the second selected scene with real media, or null when there are fewer than two.
     */
    private SceneSelection findSecondEligibleSelection() {

        SceneSelection result = null;

        List<SceneSelection> selectionList = getSceneSelectionList();

        if (selectionList != null && !selectionList.isEmpty()) {

            int counter = 0;
            for (SceneSelection sceneSelection : selectionList) {
                // Only selected scenes are eligible
                if (!sceneSelection.isSelected()) {
                    continue;
                }
                Segment segment = sceneSelection.getSegment();
                if (segment.hasRealMedia()) {
                    counter++;
                    if (counter == 2) {
                        return sceneSelection;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Resolves the background scene from the saved GPID and start time, falling back to the second
     * eligible scene, and renders the title card over its image.
     */
    private Segment createBackgroundSegment() {
        Segment segment;

        if (mGenerateDummyComposition) {
            segment = new PhotoSegment(null, 0, 0, getPrerollDurationOrDefault());
        } else {
            URL imageURL = null;
            SceneSelection sceneSelection = findSceneSelection(mBackgroundItemGPID, mBackgroundItemStartTime);
            // if this is not found - then we can choose the second
            if (sceneSelection == null) {
                // The fallback scene replaces the saved background identity, and the custom colour
                // is reset to the default; when there is no fallback either, the GPID becomes null
                // and the start time 0.
                sceneSelection = findSecondEligibleSelection();

                Segment segment2 = null;
                if (sceneSelection != null) {
                    segment2 = sceneSelection.getSegment();
                }
                mBackgroundItemGPID = segment2 != null ? segment2.getMediaItemGPID() : null;
                mBackgroundItemStartTime = segment2 != null ? segment2.getSourceStartTime() : 0l;
                mBackgroundColor = DEFAULT_BACKGROUND_COLOR;

            }

            if (sceneSelection != null) {
                Segment segment2 = sceneSelection.getSegment();
                // only a scene with a thumbnail can supply the background image
                if (segment2 != null && segment2.hasRealMedia()) {
                    imageURL = sceneSelection.getSegment().getUrl();
                }
            }
            segment = buildBackgroundSegment(imageURL);
        }
        return segment;
    }

    /**
     * Renders an 896x504 title card: background image or bundled asset, scrim, one or two title
     * lines and an optional description, saved as a PNG for a photo segment. Any exception,
     * including image I/O, makes it return null.
     */
    private Segment buildBackgroundSegment(URL imageUrl) {
        Segment segment = null;
        
        try {
            ImageOptions options = new ImageOptions();
            options.setPriority(5);
            options.setCacheOnDisk(false);
            options.setScale(2);
            options.setCacheInMemory(true); // always generate the bitmap

            Image desktopImage = null;
            // desktop may not be available
            if (imageUrl != null) {
                try {
                    // Kept in memory only; a failed fetch is treated the same as having no image.
                    desktopImage = ImageManager.getInstance().fetchImage(imageUrl, 896, 504, 2, options);
                } catch (Exception e) {
                    desktopImage = null;
                }
            }
            Bitmap desktopBitmap = null;
            if (desktopImage != null && desktopImage.getBitmap() != null) {
                desktopBitmap = desktopImage.getBitmap();
            }
            Bitmap backgroundBitmap = null;
            int backgroundColor = DEFAULT_BACKGROUND_COLOR;

            // A config resource name is used only when no scene image was fetched; otherwise a
            // blank bitmap is used.
            String resourceName = ConfigManager2.getConfig().getNullString();
            if (resourceName != null && desktopBitmap == null) {                    
                AssetManager am = getAssetManager();                    
                BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                // The decoded bitmap must be mutable, because a Canvas can only draw onto a
                // mutable bitmap.
                bmpFactoryOptions.inMutable = true;
                InputStream src;
                src = am.open(resourceName);
                backgroundBitmap = BitmapFactory.decodeStream(src, null, bmpFactoryOptions);
                src.close();
                // the asset image gets no scrim
                backgroundColor = 0;

            } else {
                // blank canvas to draw the title on
                backgroundBitmap = Bitmap.createBitmap(896, 504, Bitmap.Config.ARGB_8888);
                if (desktopBitmap != null) {
                    // background color can only be used with desktop image
                    backgroundColor = mBackgroundColor;
                }
            }

            // decodeStream can return null, in which case nothing is drawn and the method returns
            // a null segment.
            if (backgroundBitmap != null) {
                Canvas backgroundCanvas = new Canvas(backgroundBitmap);

                TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG
                        | Paint.SUBPIXEL_TEXT_FLAG);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setDither(true);
                paint.setColor(backgroundColor);

                textPaint.setColor(Theme.DEFAULT_TEXT_COLOR);
                textPaint.setTextSize(56.0f);
                textPaint.setTextAlign(Paint.Align.CENTER);

                // Paint image on the canvas if we have an image
                if (desktopBitmap != null) {
                    Bitmap desktopImageBitmap = desktopImage.getBitmap();
                    // Centres the image on the card; an 800x450 bitmap is drawn at (48, 27).
                    backgroundCanvas.drawBitmap(desktopImageBitmap,
                            (896 - desktopImageBitmap.getWidth()) / 2,
                            (504 - desktopImageBitmap.getHeight()) / 2, null);
                }

                // paint the scrim
                backgroundCanvas.drawRect(0, 0, 896, 504, paint);
                
                // 403 px when aligned to height, otherwise 716 px; splitTitleLines uses this to
                // wrap the first line and shorten the second.
                final int titleMaxWidth = mIsPrerollTitleAligned ? 403 : 716;
                String[] lines = splitTitleLines(textPaint, titleMaxWidth);
                float startHeight = 277.2f;

                // Shown only if the description is non-empty and neither text contains the other.
                // Title "Beach Day" with description "Beach" hides it; the same title with
                // description "Sunset walk" shows it.
                boolean showDescription = !(mPresentationDescription.isEmpty()
                        || (!mPresentationTitle.isEmpty() && mPresentationDescription
                        .contains(mPresentationTitle)) || (!mPresentationDescription
                        .isEmpty() && mPresentationTitle.contains(mPresentationDescription)));
                
                // push the title up if the description is shown
                if (showDescription) {
                    startHeight = 236.88f;
                }

                // paint the title
                if (mPresentationTitle.length() > 0) {
                    // x is the card centre, 448 = 896 / 2, and the paint is centre-aligned.
                    backgroundCanvas.drawText(lines[0], 448.0f, startHeight, textPaint);

                    // draw second line only if available
                    if (!lines[1].isEmpty()) {
                        // The += both places the second line and moves startHeight down, so the
                        // description that follows lands below it.
                        backgroundCanvas.drawText(lines[1], 448.0f,
                                startHeight += 67.200005f,
                                textPaint);
                    }
                }

                // paint the description
                textPaint.setTextSize(28);
                // Applied even when there is no title, so the description's position is always
                // measured from the last title baseline.
                startHeight += 60.48f;
                if (showDescription) {
                    backgroundCanvas.drawText(
                            mPresentationDescription,
                            448.0f,
                            startHeight, textPaint);
                }
                
                // Overwrites the same file on every build, so the returned URL always points to
                // the newest card.
                URL uriResult = saveBitmapToFile(backgroundBitmap);
                segment = new PhotoSegment(uriResult, 896, 504,
                        getPrerollDurationOrDefault());

            }
        } catch (Exception ex) {
            // a null segment is returned on failure
        }
        return segment;
    }
    
    /**
     * Splits title into two lines using spaces, attempts to fit it within maxWidth
     *
     * @return array of length 2 containing split title.
     */
    private String[] splitTitleLines(TextPaint textPaint, int maxWidth) {
        final String[] presentationTitle = new String[] { "", "" };
        final String[] titleWords = mPresentationTitle.split("\\s+");
        
        // first line
        String firstLine = "";
        String candidateLine = "";
        int counter = 0;
        while (counter < titleWords.length) {
            // Each word is added with a leading space, so the first line starts with a space; a
            // centred title shifts slightly because of it.
            candidateLine += " " + titleWords[counter];
            // The first word is always kept, even when it alone is wider than maxWidth, so the
            // first line is never empty for a non-empty title.
            if (counter > 0 && textPaint.measureText(candidateLine) > maxWidth) {
                // first line is over maxWidth, discard this most recently added word
                // and start the second line with it
                break;
            }
            counter++;
            firstLine = candidateLine;
        }
        presentationTitle[0] = firstLine;
        
        // second line
        String secondLine = "";
        while (counter < titleWords.length) {
            secondLine += titleWords[counter] + " ";
            counter++;
        }
        // Words were added with trailing spaces; an empty second line measures 0 and is left as
        // is.
        float secondLineWidth = textPaint.measureText(secondLine);
        if (secondLineWidth >= maxWidth) {
            // second line is too long, shorten it, add ellipsis
            int targetLength = (int) ((secondLine.length() - 1) * maxWidth / secondLineWidth);
            // truncate max this much right away
            secondLine = secondLine.substring(0, targetLength);
            
            while (textPaint.measureText(secondLine + "...") > maxWidth) {
                // line still too long, remove one character, try again
                secondLine = secondLine.substring(0, secondLine.length() - 1);
            }
            secondLine += "...";
        }
        presentationTitle[1] = secondLine;
        
        return presentationTitle;
    }
 
    /**
     * Writes to a fixed file in the config's files directory; the name depends only on the
     * alignment flag. The stream is closed even when compress fails, and a close failure is
     * printed instead of thrown.
     */
    private URL saveBitmapToFile(Bitmap bitmap) throws IOException {
        URL uriResult;
        FileOutputStream fileOutputStream = null;
        String temppngStorageFilePath = null;
        try {
            File root = ConfigManager2.getConfig().getFilesDirectory(AppContext.getInstance().getApplicationContext(), true);
            if (mIsPrerollTitleAligned) {
                temppngStorageFilePath = PathUtils.joinPath(root.getAbsolutePath(), "preroll_title_aligned_to_height.png");
            } else {
                temppngStorageFilePath = PathUtils.joinPath(root.getAbsolutePath(), "preroll.png");
            }
            
            fileOutputStream = new FileOutputStream(temppngStorageFilePath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        uriResult = URL.fromFilePath(temppngStorageFilePath);
        return uriResult;
    }

    /**
     * 960x540 video segment from the configured postroll URL; the postroll duration is passed
     * twice.
     */
    private Segment createPostrollSegment(long totalDuration) {
        URL postrollURL = ConfigManager2.getConfig().getPostrollVideoUrl();
        return new VideoSegment(postrollURL, 960, 540,
                totalDuration, getPostrollDurationOrDefault(), getPostrollDurationOrDefault());
    }

    private AssetManager getAssetManager() {
        return AppContext.getInstance().getAssets();
    }

    /**
     * Maps one phase's local progress onto the overall range using the weights from analyzeGroup.
     * With weights video 0.5, photo 0.1, caching 0.4, caching at 0.5 gives 0.5 + 0.1 + 0.2 = 0.8.
     * Unknown phases repeat the last value.
     */
    private void updateProgress(int phase, float progress) {
        try {
            float overallProgress = 0.0f;
    
            switch (phase) {
                case 0:
                    overallProgress = mVideoAnalysisProgressWeight * progress;
                    break;
    
                case 1:
                    overallProgress = mVideoAnalysisProgressWeight
                            + mPhotoAnalysisProgressWeight * progress;
                    break;
    
                case 2:
                    overallProgress = mVideoAnalysisProgressWeight + mPhotoAnalysisProgressWeight
                            + mCachingProgresssWeight * progress;
                    break;
    
                case 3:
                    overallProgress = 1.0f;
                    break;
    
                default:
                    overallProgress = mCurrentProgress;
            }
    
            long currentTime = System.currentTimeMillis();
            // report at most every 100 ms, but always report completion
            boolean updateConditionMet = ((currentTime - mLastProgressUpdateTime) >= 100 || overallProgress == 1.0f);
            // Throttled updates are dropped, not deferred; analyzeGroup sets
            // mLastProgressUpdateTime to 0 so the first report of a run always goes through.
            if (updateConditionMet) {
                mCurrentProgress = overallProgress;
                mLastProgressUpdateTime = currentTime;
    
                TagLogger.debug(
                        "RP-RealTimes",
                        "updateProgress(" + phase + ", " + mCurrentProgress + ") -> avw: "
                                + mVideoAnalysisProgressWeight + "-> apw: "
                                + mPhotoAnalysisProgressWeight + ", cw: "
                                + mCachingProgresssWeight + ", p: " + progress);
                if (mProgressListener != null) {
                    mProgressListener.onProgress(this, phase, mCurrentProgress);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The three listener callbacks fix the phases: planner 0, photo selector 1, asset cache 2.
     */
    @Override
    public void onProgress(AssetCacheManager assetCacheManager, float progress) {
        updateProgress(2, progress);
    }

    @Override
    public void onProgress(VideoSegmentPlanner videoSegmentPlanner, float progress) {
        updateProgress(0, progress);
    }

    @Override
    public void onProgress(PhotoSegmentSelector photoSelectionProcessor, float progress) {
        updateProgress(1, progress);
    }

    @Override
    public String toString() {
        String str = "Theme = {";
        str = str + "  audio: " + mAudioGpid;
        str = str + "  narrative: " + mVoiceNarrationGpid;
        str = str + "  audio_from_video: " + mAudioFromVideoGpid;
        str = str + "  transition: " + mRealTransitionType;
        str = str + "  filter: " + mFilterType;
        str += "};";

        return str;
    }

    /**
     * 3 local and 2 cloud items with default preroll and postroll: 3 * 4420 = 13260, plus 2 * 5000
     * gives 23260, plus 7500 gives 30760, minus 1000 * 6 gives 24760.
     */
    public long estimateTotalDuration(Set<MediaItem> localItems, Set<MediaItem> cloudItems) {
        long duration = 4420l * localItems.size();
        for (MediaItem item : cloudItems) {
            duration += item.isOnlyLocalDevice() ? 5000 : 5000;
        }
        duration += getPrerollDurationOrDefault() + getPostrollDurationOrDefault();
        duration -= 1000l * (localItems.size() + cloudItems.size() + 1);
        return duration;
    }

    /**
     * For any seed but manual (0) the selection is rebuilt anyway, so validity only needs all
     * items to be local; manual mode needs every saved scene to rebind to an item and a cached
     * file.
     */
    public boolean isSelectionValidFor(List<MediaItem> items) {
        List<MediaItem> mediaItems = new ArrayList<>(items);

        if (mRandomSeed != 0) {
            for (MediaItem item : mediaItems) {
                if (!item.isLocal()) {
                    return false;
                }
            }
            return true;
        }

        return rebindSelections(mediaItems);
    }

    /**
     * Binds unbound segments to the item with the same GPID, then requires each segment with a
     * GPID to have an item and a cached asset file. Segments without a GPID are skipped, and a
     * null list counts as invalid.
     */
    private boolean rebindSelections(List<MediaItem> items) {

        if (mSceneSelectionList != null) {
            for (SceneSelection sceneSelection : mSceneSelectionList) {
                Segment segment = sceneSelection.getSegment();
                MediaItem boundItem = segment.getMediaItem();

                if (segment.mMediaItemGPID != null) {
                    if (boundItem == null) {
                        for (MediaItem item : items) {
                            if (item.getGlobalPersistentID().equals(segment.mMediaItemGPID)) {
                                segment.setMediaItem(item);
                                break;
                            }
                        }
                    }

                    if (segment.getMediaItem() == null) {
                        return false;
                    }

                    // Fails when the cache has no file for the segment, so a manual selection is
                    // only reused when its assets are cached already.
                    if (AssetCacheManager.getInstance().getAssetFile(segment) == null) {
                        return false;
                    }
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * The save-quality ordinal read from AssetCacheManager selects the transcoder profile used for
     * estimates, caching and composition.
     */
    private HelixVideoTranscoder.Profile getEncodingProfile() {
        return HelixVideoTranscoder.Profile.fromOrdinal(AssetCacheManager.getSaveQuality());
    }

    /**
     * Sets whether preparation generates a dummy composition.
     */
    public void setGenerateDummyComposition(boolean flag) {
        mGenerateDummyComposition = flag;
    }

    /**
     * Also makes the video the active audio track, resetting its start offset to 0.
     */
    public void setAudioFromVideoGpid(String audioFromVideoGpid) {
        mAudioFromVideoGpid = audioFromVideoGpid;
        setAudioTrack(mAudioFromVideoGpid, AudioAssetType.ASSET_TYPE_VIDEO);
    }

    public String getAudioFromVideoGpid() {
        return mAudioFromVideoGpid;
    }

    /**
     * Falls back to a random bundled track only when the video is still the active audio; the
     * video GPID is cleared in every case.
     */
    public void clearAudioFromVideo() {
        if (equalsNullSafe(mAudioFromVideoGpid, mAudioGpid)) {
            setAudioTrack(pickRandomTrackGpid(), Theme.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK);
        }
        mAudioFromVideoGpid = null;
    }

    /**
     * Makes the narration the active audio and resets the start offset; clearVoiceNarration undoes
     * it the same way clearAudioFromVideo does.
     */
    public void setVoiceNarrationGpid(String voiceNarrationGpid) {
        mVoiceNarrationGpid = voiceNarrationGpid;
        setAudioTrack(mVoiceNarrationGpid, AudioAssetType.ASSET_TYPE_NARRATION);
        onThemeChanged();
    }

    public String getVoiceNarrationGpid() {
        return mVoiceNarrationGpid;
    }

    /**
     * Returns the first scene's item whether or not that scene is selected, and null when the
     * segment has no bound item.
     */
    public MediaItem getFirstMediaItem() {
        if (mSceneSelectionList == null || mSceneSelectionList.size() == 0) {
            return null;
        }

        SceneSelection sceneSelection = mSceneSelectionList.get(0);
        Segment segment = sceneSelection.getSegment();
        return segment.getMediaItem();
    }

    public void clearVoiceNarration() {
        if (equalsNullSafe(mVoiceNarrationGpid, mAudioGpid)) {
            setAudioTrack(pickRandomTrackGpid(), Theme.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK);
        }
        mVoiceNarrationGpid = null;
    }

    /**
     * PREMIUM, UNLIMITED and UNLIMITED_STORIES accounts get the fixed duration, all others the
     * cached default; it runs in the field initialiser of every new Theme.
     */
    public static long getDefaultTargetDuration() {
        final User.AccountType accountType = DeviceHelper.getAccountType();

        long result;
        if (accountType == User.AccountType.PREMIUM || accountType == User.AccountType.UNLIMITED
                || accountType == User.AccountType.UNLIMITED_STORIES) {
            result = ConfigManager2.getConfig().getFixedDuration();
        } else {
            result = ConfigManager2.getConfig().getCachedDefaultDuration();
        }
        return result;
    }

    public static long getMinStoryDuration() {
        return 45 * 1000l;
    }

    public static long getConfiguredDuration() {
        return ConfigManager2.getConfig().getCachedDuration();
    }

    /**
     * Integer division drops the remainder: 59999 ms is formatted as "59".
     */
    public static String formatConfiguredDurationSeconds() {
        return Long.toString(getConfiguredDuration() / 1000l);
    }

    public static long getMaxDuration() {
        return Integer.MAX_VALUE;
    }

    public static long getDurationWithPadding() {
        return getConfiguredDuration() + 4000l;
    }

    /**
     * Compares the saved settings and scene selections; preroll and postroll settings, lock and
     * customised state are not compared. Two themes with no scene selection lists compare as
     * different, because sceneSelectionsMatch returns false for null.
     */
    public boolean isSameAs(Theme theme) {

        return (equalsNullSafe(mPresentationTitle, theme.mPresentationTitle)
                && equalsNullSafe(mPresentationDescription, theme.mPresentationDescription)
                && equalsNullSafe(mAudioAssetType, theme.mAudioAssetType)
                && equalsNullSafe(mAudioGpid, theme.mAudioGpid)
                && equalsNullSafe(mVoiceNarrationGpid, theme.mVoiceNarrationGpid)
                && equalsNullSafe(mAudioFromVideoGpid, theme.mAudioFromVideoGpid)
                && (mTargetDuration == theme.mTargetDuration)
                && equalsNullSafe(mTransitionType, theme.mTransitionType)
                && equalsNullSafe(mFilterType, theme.mFilterType)
                && (mRandomSeed == theme.mRandomSeed)
                && (mAudioStartTime == theme.mAudioStartTime)
                && (mIsTrackChangedOnRemix == theme.mIsTrackChangedOnRemix)
                && (mIsSceneOrderShuffledOnRemix == theme.mIsSceneOrderShuffledOnRemix)
                && equalsNullSafe(mRealTransitionType, theme.mRealTransitionType)
                && (mHasWatermark == theme.mHasWatermark)
                && sceneSelectionsMatch(theme.getSceneSelectionList())
                && (mBackgroundColor == theme.mBackgroundColor)
                && (mBackgroundItemStartTime == theme.mBackgroundItemStartTime) && equalsNullSafe(
                    mBackgroundItemGPID, theme.mBackgroundItemGPID));
    }

    private boolean equalsNullSafe(Object a, Object b) {
        boolean result;
        if (a == null) {
            result = (b == null);
        } else {
            result = a.equals(b);
        }

        return result;
    }

    /**
     * A null proxy gives a default Theme. Null asset type, audio GPID, transitions and filter keep
     * the defaults of the new Theme; every other value is copied as is, including a null title or
     * description.
     */
    public static Theme fromProxy(ThemeProxy proxy) {
        Theme theme = new Theme();

        if (proxy != null) {
            theme.mPresentationTitle = proxy.getPresentationTitle();
            theme.mPresentationDescription = proxy.getPresentationDescription();
            if (proxy.getAudioAssetType() != null) {
                theme.mAudioAssetType = AudioAssetType.fromProxy(proxy.getAudioAssetType());
            }
            if (proxy.getAudioGpid() != null) {
                theme.mAudioGpid = proxy.getAudioGpid();
            }
            theme.mVoiceNarrationGpid = proxy.getVoiceNarrationGpid();
            theme.mAudioFromVideoGpid = proxy.getAudioFromVideoGpid();
            theme.mOneTimePurchasedFeaturedAudioGPIDs = proxy.getOneTimePurchasedFeaturedAudioGpids();
            theme.mTargetDuration = proxy.getTargetDuration();
            if (proxy.getTransitionType() != null) {
                theme.mTransitionType = RealTimesTransition.fromProxy(proxy.getTransitionType());
            }
            if (proxy.getFilterType() != null) {
                theme.mFilterType = RealTimesFilter.fromProxy(proxy.getFilterType());
            }
            theme.mRandomSeed = proxy.getRandomSeed();
            theme.mIsTrackChangedOnRemix = proxy.isTrackChangedOnRemix();
            theme.mIsSceneOrderShuffledOnRemix = proxy.isSceneOrderShuffledOnRemix();
            theme.mHasWatermark = proxy.hasWatermark();
            if (proxy.getRealTransitionType() != null) {
                theme.mRealTransitionType = RealTimesTransition.fromProxy(proxy.getRealTransitionType());
            }
            theme.mAudioStartTime = proxy.getAudioStartTime();
            theme.mBackgroundItemGPID = proxy.getPrerollBackgroundItemGpid();
            theme.mBackgroundItemStartTime = proxy.getPrerollBackgroundItemStartTime();
            theme.mBackgroundColor = proxy.getPrerollBackgroundColor();
        }

        return theme;
    }

    /**
     * Writes the same fields fromProxy reads, so a round trip keeps them; scene selections,
     * preroll timing and title alignment are not part of the proxy.
     */
    public ThemeProxy toProxy() {
        return new ThemeProxy(mPresentationTitle, mPresentationDescription,
                mAudioAssetType.toProxy(), mAudioGpid, mVoiceNarrationGpid, mAudioFromVideoGpid,
                mOneTimePurchasedFeaturedAudioGPIDs, mTargetDuration, mTransitionType.toProxy(),
                mFilterType.toProxy(), mRandomSeed, mIsTrackChangedOnRemix,
                mIsSceneOrderShuffledOnRemix, mHasWatermark, mRealTransitionType.toProxy(),
                mAudioStartTime,
                mBackgroundItemGPID, mBackgroundItemStartTime, mBackgroundColor);
    }

    /**
     * Prepares the story composition on a background thread. Progress and completion are
     * reported through the given listeners.
     * 
     * @param group
     *            the realTimesGroup
     * @param progressListener
     *            the progress listener
     * @param completionCallback
     *            the completion callback
     */
    public void prepareInBackground(final RealTimesGroup group, final ProgressListener2 progressListener,
            final CompletionListener completionCallback, final Activity activity) {
        // Runs every step in sequence on one new thread; the steps share this theme's fields, so
        // starting a second preparation on the same theme while one runs would interleave their
        // state.
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                AppContext context = AppContext.getInstance();

                try {

                    // When the application context reports itself unavailable, the run stops
                    // quietly between steps and neither listener callback is made.
                    if (context.isUnavailable()) {
                        return;
                    }
                    analyzeGroup(group, progressListener);

                    if (context.isUnavailable()) {
                        return;
                    }
                    obtainSceneSelection(group);

                    if (context.isUnavailable()) {
                        return;
                    }
                    obtainAudio(group);

                    if (context.isUnavailable()) {
                        return;
                    }
                    prepareSegments();

                    if (context.isUnavailable()) {
                        return;
                    }
                    limitSelectedVideos();

                    if (context.isUnavailable()) {
                        return;
                    }
                    makeComposition(activity);

                    if (context.isUnavailable()) {
                        return;
                    }
                    markComplete();

                    if (context.isUnavailable()) {
                        return;
                    }
                    notifyCallback(completionCallback);
                } catch (Exception ex) {

                    // Any exception from a step ends the run here and reaches the listener with a
                    // null composition, unless the context has become unavailable.
                    if (context.isUnavailable()) {
                        return;
                    }
                    notifyError(completionCallback, ex);

                } finally {
                    // Runs on every exit, including the early returns, so no caching error is left
                    // over for a later run.
                    clearAcmThrowable();
                }

            }
        });

        // Exceptions that escape run, such as one thrown by the listener inside notifyError, are
        // passed to this handler.
        t.setUncaughtExceptionHandler(IMPUtil.IGNORING_EXCEPTION_HANDLER);
        t.start();
    }

    private void clearAcmThrowable() {
        mAcmThrowable = null;
    }

    /**
     * Stores the listener and weights the phases by their estimated times. Video 30, photo 10,
     * caching 60 give 0.3, 0.1 and 0.6; when all three are 0, video and caching get 0.33 each and
     * photo the remaining 0.34.
     */
    private void analyzeGroup(RealTimesGroup group, final ProgressListener2 listener) {

        long profilingStart = System.currentTimeMillis();

        mProgressListener = listener;
        List<MediaItem> videos = new ArrayList<>();
        List<MediaItem> photos = new ArrayList<>();
        splitVideosAndPhotos(group.getItems(), videos, photos);

        long videoAnalysisTime = estimateAnalysisTime(videos);
        long photoAnalysisTime = estimatePhotoTime(photos);

        long cachingTime = 0;

        if (!mGenerateDummyComposition) {
            cachingTime = AssetCacheManager.getInstance().estimateSize(group.getItems(), null,
                    mTargetDuration, 4420l, 5000l, 5000l, getEncodingProfile());

        }
        TagLogger.debug("RP-RealTimes", "Caching Time Estimation =" + cachingTime
                + " TargetDuration=" + mTargetDuration + " SceneDuration=5000");
        double totalDuration = videoAnalysisTime + photoAnalysisTime + cachingTime;

        // Cast as double throughout to avoid accidental integer division
        double cachingWeight = totalDuration > 0.0 ? (double) cachingTime / totalDuration : 0.33;
        double videoAnalysisProgressWeight = totalDuration > 0.0 ? (double) videoAnalysisTime
                / totalDuration : 0.33;
        double photoAnalysisProgressWeight = 1.0 - cachingWeight - videoAnalysisProgressWeight;

        mVideoAnalysisProgressWeight = (float) videoAnalysisProgressWeight;
        mPhotoAnalysisProgressWeight = (float) photoAnalysisProgressWeight;
        mCachingProgresssWeight = (float) cachingWeight;
        mLastProgressUpdateTime = 0;

        // Set here for every run; queryMediaForSegments clears it when a saved scene cannot be
        // resolved, and makeComposition passes it to setEnabled.
        mIsPrepared = true;

        long profilingEnd = System.currentTimeMillis();
        TagLogger.debug("RP-RealTimes", "Story preparation duration - init(): "
                + (profilingEnd - profilingStart));
    }

    /**
     * Step 1 autoselecting/scene selection
     */
    private void obtainSceneSelection(RealTimesGroup group) {
        long profilingStart = System.currentTimeMillis();
        try {
            updateProgress(0, 0.f);

            // A group can still carry a selection blob in the older format. It is converted only
            // when no scene list exists yet; if both exist the blob is discarded and the current
            // list wins.
            if (hasOldContentSelection(group)) {
                if (hasSceneSelectionList()) {
                    TagLogger.error("RP-RealTimes",
                            "Invalid state - both old content selection list and scene selection list exist");
                    group.clearOldContentSelectionBlob();
                } else {
                    convertOldContentSelection(group);
                }
            }

            // A reused selection ends this step; reuseSceneSelection returns false after a remix
            // reset, and a new selection is then made below.
            if (hasSceneSelectionList()) {
                if (reuseSceneSelection(group)) {
                    TagLogger.debug("RP-RealTimes", "Reusing exising scene selection list");
                    return;
                }
            }

            if (isManualSelectionMode()) {
                TagLogger
                        .error("RP-RealTimes",
                                "Invalid state - manual selection mode, no scene selection, no content selection");
            }

            // Seed 1 takes every scene; any other seed, including manual 0 reached after the error
            // above, goes through automatic selection.
            if (isAutoSelectionMode()) {
                doFullSelection(group);
            } else {
                doAutoSelection(group);
            }

        } finally {
            long profilingEnd = System.currentTimeMillis();
            TagLogger.debug("RP-RealTimes", "Story preparation duration - obtainSceneSelection(): "
                    + (profilingEnd - profilingStart));
        }

    }

    /**
     * Step 2 of story creation - resolve the audio item and build the audio segment
     */
    private void obtainAudio(RealTimesGroup group) {
        long profilingStart = System.currentTimeMillis();

        MediaItem audioItem = null;

        // An "ext" GPID names a video in the group; the first matching video supplies the audio,
        // and audioItem stays null if none matches.
        if ((new URL(mAudioGpid)).getScheme().equals("ext")) {
            for (MediaItem anItem : group.getItems()) {
                if (anItem.isVideo()
                        && anItem.getGlobalPersistentID().equals(mAudioGpid)) {
                    audioItem = anItem;
                    break;
                }
            }
        } else {
            audioItem = MediaItemResolver.resolveMediaItem(mAudioGpid,
                    mAudioAssetType);
        }

        long audioDuration = 0;

        if (mAudioAssetType == Theme.AudioAssetType.ASSET_TYPE_VIDEO) {
            // The duration is truncated to whole seconds before scaling: a 12.7 s video gives
            // 12000 ms, which is then capped to a positive target duration.
            audioDuration = (long) audioItem.getPlaybackDuration() * 1000l;
            if (mTargetDuration > 0 && audioDuration > mTargetDuration)
                audioDuration = mTargetDuration;
        }

        // For non-video sources the segment has zero duration.
        mAudioSegment = new AudioSegment(audioItem, mAudioStartTime, audioDuration, audioDuration);

        long profilingEnd = System.currentTimeMillis();
        TagLogger.debug("RP-RealTimes",
                "Story preparation duration - obtainAudio(): " + (profilingEnd - profilingStart));
    }

    /**
     * ACM stuff runs here synchronously.
     */
    private void prepareSegments() {
        // Caches the selected scenes and, for video-sourced audio, the audio segment, blocking
        // this thread until the cache manager's completion callback fires.
        long profilingStart = System.currentTimeMillis();
        final List<Segment> segmentList = new ArrayList<Segment>();

        segmentList.addAll(getSelectedSegments());
        segmentList.addAll(getNarrationSegments());

        final CountDownLatch latch = new CountDownLatch(1);
        mAcmThrowable = null;
        // Holds the callback's error as its cause, so the worker thread can read it after the
        // latch opens.
        final Throwable captured = new Throwable();

        AssetCacheManager.getInstance().prepareAssets(segmentList, getEncodingProfile(), this,
                new AssetCacheManager.CompletionListener() {
                    @Override
                    public void onComplete(AssetCacheManager manager, List<Segment> segments,
                            boolean cancelled, Throwable throwable) {

                        if (throwable != null) {
                            TagLogger.error("RP-RealTimes", "Error has occured during ACM prep!");
                            captured.initCause(throwable);
                        }

                        latch.countDown();
                    }
                }, mGenerateDummyComposition);

        // An interrupt ends the wait early and is ignored; the method then reports whatever error
        // has been captured so far.
        try {
            latch.await();
        } catch (InterruptedException e1) {
        }

        long profilingEnd = System.currentTimeMillis();
        TagLogger.debug("RP-RealTimes",
                "Story preparation duration - doAcmStuff(): " + (profilingEnd - profilingStart));
        // A caching error does not abort preparation; it reaches the listener together with the
        // composition via notifyCallback.
        if (captured.getCause() != null) {
            mAcmThrowable = captured.getCause();
        }

    }

    private void limitSelectedVideos() {
        // in remix mode, deselect the disabled scenes once three or more enabled scenes are selected
        if (getRandomSeed() >= 2) {
            List<SceneSelection> disabledSelections = new ArrayList<SceneSelection>();
            int selectedCount = 0;
            // The list is non-null here because obtainSceneSelection has just built or reused it.
            for (SceneSelection sceneSelection : mSceneSelectionList) {
                if (!sceneSelection.hasRealMedia()) {
                    disabledSelections.add(sceneSelection);
                } else if (sceneSelection.isSelected()) {
                    selectedCount++;
                }
            }
            if (selectedCount >= 3) {
                for (SceneSelection sceneSelection : disabledSelections) {
                    sceneSelection.setSelected(false);
                }
            }
        }
    }

    /**
     * Attempt to run composer here, with scene selections
     */
    private void makeComposition(Activity activity) {
        // Builds the instruction order: title card, then the selected scenes (trimmed to equal
        // length when configured), then the optional postroll; the result is composed with the
        // audio segment and filter.
        long profilingStart = System.currentTimeMillis();

        final List<SegmentInstruction> instructions = new ArrayList<>();
        final List<Segment> instructionOrder = new ArrayList<>();
        // The background segment is null when rendering failed, and it is still placed first.
        instructionOrder.add(createBackgroundSegment());
        instructionOrder.addAll(isTrimmedToEqualLength() ? trimSegmentsToEqualLength(getSelectedSegments()) : getSelectedSegments());

        if (mIncludePostroll) {
            instructionOrder.add(createPostrollSegment(mPostrollStartTime));
        }

        instructions.addAll(buildInstructions(instructionOrder));

        // Only remix seeds (2 and up) pass the target duration; manual and full selection pass -1.
        mComposition = new CompositionBuilder(getEncodingProfile(), mFilterType).buildComposition(
                instructions, null, mRandomSeed >= 2 ? mTargetDuration : -1, mAudioSegment, mAudioAssetType, activity);
        mComposition.setEnabled(mIsPrepared);
        // The seed modulo 4 picks the transition variant, so seeds 2 and 6 give the same one.
        mComposition.addTransition(mRealTransitionType, (int) (mRandomSeed % 4));

        // Record the duration of the composed story.
        mCompositionDuration = (mComposition != null) ? mComposition.getTotalDuration() : -1;

        long profilingEnd = System.currentTimeMillis();

        TagLogger.debug("RP-RealTimes",
                "Story preparation duration - makeComposition(): "
                        + (profilingEnd - profilingStart));
    }

    /**
     * Reports the preparation as complete.
     */
    private void markComplete() {
        updateProgress(3, 1.0f);
    }

    /**
     * Final callback on the background thread - hands the composition and any caching error to
     * the completion listener.
     * 
     * @param cl
     */
    private void notifyCallback(CompletionListener cl) {
        // The caching error is taken and cleared before the listener runs, so it is reported once.
        mCompletionCount++;
        Throwable throwable = mAcmThrowable;
        mAcmThrowable = null;
        cl.onComplete(this, mComposition, throwable);
    }
    
    /**
     * The composition is always null on this path and the completion count is not increased.
     */
    private void notifyError(CompletionListener cl, Exception ex) {        
        cl.onComplete(this, null, ex);
    }
    
    public boolean hasSceneSelectionList() {
        return mSceneSelectionList != null;
    }

    private boolean hasOldContentSelection(RealTimesGroup group) {
        return group.getValueForBlobProperty(RealTimesGroup.PROPERTY_SELECTED_ITEM_INFO) != null;
    }

    private boolean isManualSelectionMode() {
        return mRandomSeed == 0;
    }

    private boolean isAutoSelectionMode() {
        return mRandomSeed == 1;
    }

    /**
     * Puts every segment of every item in the list, sorted by timestamp, with all of them
     * selected.
     */
    private void doFullSelection(RealTimesGroup group) {
        TagLogger.debug("RP-RealTimes", "Doing full selection");
        buildSceneSelectionsFromGroup(group);
        sortSceneSelections(mSceneSelectionList);
        selectAll(mSceneSelectionList);
    }

    /**
     * Merges freshly chosen segments with carried-over user segments, selects a prefix that fits
     * the target duration, adds unused photos unselected, then drops unselected duplicates.
     */
    private void doAutoSelection(RealTimesGroup group) {
        TagLogger.debug("RP-RealTimes", "Doing auto selection");
        List<Segment> chosenSegments = new ArrayList<Segment>();
        interleaveSegments(chosenSegments, chooseSegments(group.getItems(), group.getFlags()),
                takePendingSegments());
        Set<Segment> priorityQueue = selectSegmentsWithinDuration(chosenSegments);
        List<SceneSelection> sceneSelectionsPre = buildSceneSelections(chosenSegments,
                group.getItems());
        markSelectedSegments(sceneSelectionsPre, priorityQueue);
        mSceneSelectionList = removeDuplicateSegments(sceneSelectionsPre);
    }

    /**
     * Converts the older blob format into scene selections and always clears the blob, whether or
     * not decoding succeeds. On failure the list is set to null, so obtainSceneSelection builds a
     * new one.
     */
    private boolean convertOldContentSelection(RealTimesGroup group) {
        TagLogger.debug("RP-RealTimes", "Converting old content selection list");

        mSceneSelectionList = new ArrayList<SceneSelection>();

        byte[] blob = group.getValueForBlobProperty(RealTimesGroup.PROPERTY_SELECTED_ITEM_INFO);
        // Keyed by GPID, so only one segment per media item is available; a video with several
        // extracted segments keeps the last one.
        Map<String, Segment> segmentMap = indexSegmentsById(extractSegments(group.getItems()));

        int totalItems;
        ObjectInputStream input = null;
        boolean decodeSuccessful = false;
        try {
            input = new ObjectInputStream(new ByteArrayInputStream(blob));
            // The blob starts with two ints, of which only the second (the entry count) is used,
            // followed by one UTF GPID and one boolean per entry.
            totalItems = input.readInt(); // numEnabledItems - not used
            totalItems = input.readInt();
            for (int i = 0; i < totalItems; i++) {
                String itemGPID = input.readUTF();
                boolean itemSelected = input.readBoolean();

                // GPIDs that no longer match an item in the group are skipped.
                Segment segment = segmentMap.get(itemGPID);
                if (segment != null) {
                    mSceneSelectionList.add(new SceneSelection(segment, itemSelected));
                }
            }
            decodeSuccessful = true;
        } catch (Exception e) {
            TagLogger.warn("RP-RealTimes", e.getMessage(), e);
            mSceneSelectionList = null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ex) {
                }
            }
            TagLogger.debug("RP-RealTimes", "Clearing old content selection list");
            group.clearOldContentSelectionBlob();
        }

        return decodeSuccessful;
    }

    /**
     * Rebinds saved scenes to the group's current items and adds one selected scene per new item.
     * For an unsaved group in remix mode, any difference between the saved scenes and the group
     * resets the remix and returns false so a new selection is made.
     */
    private boolean reuseSceneSelection(RealTimesGroup group) {
        Map<String, MediaItem> remainingMediaItems = indexMediaItemsById(group.getItems());
        Set<String> usedMediaItems = new HashSet<String>();
        List<Segment> unmatchedSegments = new ArrayList<Segment>();

        List<SceneSelection> sceneSelectionList = new ArrayList<SceneSelection>();
        for (SceneSelection sceneSelection : mSceneSelectionList) {
            MediaItem mediaItem = remainingMediaItems.get(sceneSelection.getSegment().getMediaItemGPID());
            if (mediaItem != null) {
                sceneSelection.getSegment().setMediaItem(mediaItem);
                usedMediaItems.add(mediaItem.getGlobalPersistentID());
                sceneSelectionList.add(sceneSelection);
            } else {
                unmatchedSegments.add(sceneSelection.getSegment());
                // saved groups keep their unmatched selections
                if (group.isSavedRealTimesGroup())
                    sceneSelectionList.add(sceneSelection);
            }
        }
        // clear the unavailable segments until they are checked to be available (below)
        if (mUnavailableSegments == null)
            mUnavailableSegments = new HashSet<>();
        mUnavailableSegments.clear();

        // What is left are the group items no saved scene refers to.
        remainingMediaItems.keySet().removeAll(usedMediaItems);

        boolean needsRemixRedux = (unmatchedSegments.size() > 0 || remainingMediaItems.size() > 0);

        // The reset drops the current list, keeps its user-created segments pending for the next
        // auto selection, and restarts the seed at 2 or 3 with the same parity.
        if (!group.isSavedRealTimesGroup() && mRandomSeed >= 2 && needsRemixRedux) {
            saveSceneSelectionsForRemix();
            resetRemixSeed();
            return false;
        } else {
            // We need to query for any unmatched items, they may be cloud-only
            if (group.isSavedRealTimesGroup())
                queryMediaForSegments(unmatchedSegments, group);

            // New items go through extractSegments and are keyed by GPID, so each new item adds
            // one selected scene.
            for (Segment segment : indexSegmentsById(extractSegments(remainingMediaItems.values()))
                    .values()) {
                sceneSelectionList.add(new SceneSelection(segment, true));
            }

            if (mRandomSeed == 1) {
                sortSceneSelections(sceneSelectionList);
            }
            mSceneSelectionList = sceneSelectionList;
            return true;
        }
    }

    /**
     * Looks up unmatched saved segments by GPID and waits for the media library to answer. Matches
     * are bound and added to the group; the rest are marked unavailable and clear mIsPrepared.
     */
    private void queryMediaForSegments(final List<Segment> segments, final RealTimesGroup group) {
        if (segments.size() == 0)
            return;
        List<String> gpids = new ArrayList<String>();
        for (Segment segment : segments)
            gpids.add(segment.getMediaItemGPID());
        List<String> tokenIds = new ArrayList<String>();
        // The query covers the identifiers of the first devices matching these two flag values.
        tokenIds.add(DeviceManager.getInstance().getFirstDeviceWithFlags(8).getIdentifier());
        tokenIds.add(DeviceManager.getInstance().getFirstDeviceWithFlags(32771).getIdentifier());
        MediaQuery query = MediaQuery
                .forGlobalAndDeviceIds(gpids, tokenIds, null);

        final CountDownLatch latch = new CountDownLatch(1);
        MediaLibrary.getInstance().executeQuery(query, new MediaQueryListener<MediaItem>() {

            @Override
            public void mediaLibraryDidFinishQuery(MediaLibrary mediaLibrary, MediaQuery query,
                    List<MediaItem> results, Exception error) {
                try {
                    HashMap<String, MediaItem> newItemMap = new HashMap<String, MediaItem>();
                    for (MediaItem mediaItem : results) {
                        // always favour a local item over a cloud item of the same global id.
                        if (mediaItem.isLocal() || !(newItemMap.containsKey(mediaItem.getGlobalPersistentID())))
                            newItemMap.put(mediaItem.getGlobalPersistentID(), mediaItem);
                    }

                    for (Segment segment : segments) {
                        MediaItem mediaItem = newItemMap.get(segment.getMediaItemGPID());
                        if (mediaItem != null) {
                            // bind to this new item
                            segment.setMediaItem(mediaItem);
                        } else {
                            // Any exception in the callback, including one from iterating a null
                            // result, also clears mIsPrepared; the latch is released in either
                            // case.
                            mUnavailableSegments.add(segment);
                            mIsPrepared = false;
                        }
                    }

                    // populate the group with the queried items
                    for (MediaItem  mediaItem : newItemMap.values()) {
                        group.addMediaItem(mediaItem);
                    }

                } catch (Exception e) {
                    mIsPrepared = false;
                } finally {
                    latch.countDown();
                }
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e1) {
        }
    }

    private void buildSceneSelectionsFromGroup(RealTimesGroup group) {
        mSceneSelectionList = new ArrayList<SceneSelection>();
        for (Segment segment : extractSegments(group.getItems())) {
            SceneSelection sceneSelection = new SceneSelection(segment, true);
            mSceneSelectionList.add(sceneSelection);
        }
    }

    /**
     * Keeps the parity and restarts the sequence: 7 becomes 3 and 6 becomes 2.
     */
    private void resetRemixSeed() {
        mRandomSeed = mRandomSeed % 2 + 2;
    }

    private void selectAll(List<SceneSelection> selections) {
        for (SceneSelection sceneSelection : selections) {
            sceneSelection.setSelected(true);
        }
    }

    private Map<String, MediaItem> indexMediaItemsById(Collection<MediaItem> mediaItems) {
        Map<String, MediaItem> remainingMediaItems = new HashMap<String, MediaItem>();
        for (MediaItem mediaItem : mediaItems) {
            remainingMediaItems.put(mediaItem.getGlobalPersistentID(), mediaItem);
        }
        return remainingMediaItems;
    }

    /**
     * Later segments with the same GPID replace earlier ones, so the map holds one segment per
     * media item.
     */
    private Map<String, Segment> indexSegmentsById(Collection<Segment> segments) {
        Map<String, Segment> remainingSegments = new HashMap<String, Segment>();
        for (Segment segment : segments) {
            remainingSegments.put(segment.getMediaItemGPID(), segment);
        }
        return remainingSegments;
    }

    /**
     * Every video goes through the planner with no budget (-1), and each photo becomes exactly one
     * segment.
     */
    private Collection<Segment> extractSegments(Collection<MediaItem> mediaItems) {
        long profilingStart = System.currentTimeMillis();

        // We're going to produce a list of segments from the media items.
        List<MediaItem> videos = new ArrayList<MediaItem>();
        List<MediaItem> photos = new ArrayList<MediaItem>();

        splitVideosAndPhotos(mediaItems, videos, photos);

        Collection<Segment> segments = new ArrayList<Segment>();

        // 5000ms/scene
        segments.addAll(new VideoSegmentPlanner(5000l, 5000l, -1, MemoryEventCache.getInstance(), this)
                .buildSegments(videos));

        // Add the photos to the segments array.
        for (MediaItem item : photos) {
            segments.add(new PhotoSegment(item));
        }

        long profilingEnd = System.currentTimeMillis();
        TagLogger.debug("RP-RealTimes",
                "Story preparation duration - extractBestSegment(): "
                        + (profilingEnd - profilingStart));

        return segments;
    }

    private List<Segment> takePendingSegments() {
        List<Segment> segments = new ArrayList<Segment>();
        if (mPendingSegments != null) {
            segments.addAll(mPendingSegments);
            mPendingSegments = null;
        }
        return segments;
    }

    /**
     * Builds video segments within a budget that grows with the seed, picks photos, and
     * interleaves the two. Target 60000 and seed 4 give 60000 + 20000 + 60000 = 140000; with no
     * target, 500 s of video gives 50000, raised to the 80000 floor. Seeds 0 and 1 use -1.
     */
    private List<Segment> chooseSegments(List<MediaItem> mediaItems, int criteria) {
        List<MediaItem> videos = new ArrayList<MediaItem>();
        List<MediaItem> photos = new ArrayList<MediaItem>();
        splitVideosAndPhotos(mediaItems, videos, photos);
        long budget = -1;
        if (mRandomSeed >= 2) {
            if (mTargetDuration > 0) {
                budget = mTargetDuration + mTargetDuration / 3 + (mRandomSeed - 2) * mTargetDuration / 2;
            } else {
                double totalDuration = 0.0;
                for (MediaItem video : videos) {
                    totalDuration += video.getPlaybackDuration();
                }
                budget = (long) (100 * totalDuration);
                long minDuration = 80000;
                if (budget < minDuration) {
                    budget = minDuration;
                }
            }
        }
        List<Segment> videoSegments = new ArrayList<Segment>();

        long profilingStart = System.currentTimeMillis();
        videoSegments.addAll(new VideoSegmentPlanner(5000l, 5000l, budget,
                MemoryEventCache.getInstance(), this).buildSegments(videos));
        long profilingEnd = System.currentTimeMillis();
        TagLogger.debug("RP-RealTimes",
                "Story preparation duration - autoselect video analysis: "
                        + (profilingEnd - profilingStart));

        profilingStart = System.currentTimeMillis();
        // The photo selector is told how many video segments were chosen, along with the seed, the
        // target duration and the group's flags.
        PhotoSegmentSelector photoSelectionProcessor = new PhotoSegmentSelector(
                4420l, mTargetDuration, videoSegments.size(), mRandomSeed,
                criteria, this);
        List<PhotoSegment> photoSelections = photoSelectionProcessor.selectPhotos(photos);
        profilingEnd = System.currentTimeMillis();
        TagLogger.debug("RP-RealTimes",
                "Story preparation duration - autoselect photo analysis: "
                        + (profilingEnd - profilingStart));

        List<Segment> chosenSegments = new ArrayList<Segment>();
        interleaveSegments(chosenSegments, videoSegments, photoSelections);
        return chosenSegments;
    }

    private void splitVideosAndPhotos(Collection<MediaItem> mediaItems, Collection<MediaItem> videos, Collection<MediaItem> photos) {
        for (MediaItem item : mediaItems) {
            if (item.isVideo()) {
                videos.add(item);
            } else if (item.isPhoto()) {
                photos.add(item);
            }
        }
    }

    /**
     * Seeds above 3 shuffle the candidates, and the list passed in is reordered too. The running
     * total starts at preroll + postroll - 1000 (6500 with the defaults), and each non-user
     * segment adds its duration minus 1000. The check is made before adding, so the last segment
     * added can pass the target; a target of 0 or less takes every non-user segment.
     */
    private Set<Segment> selectSegmentsWithinDuration(List<Segment> segments) {
        if (mRandomSeed > 3) {
            Collections.shuffle(segments, new Random(mRandomSeed));
        }

        Set<Segment> priorityQueue = new HashSet<Segment>();
        long duration = getPrerollDurationOrDefault()
                + getPostrollDurationOrDefault() - 1000l;
        for (Segment segment : segments) {
            if (mTargetDuration > 0 && duration > mTargetDuration) {
                break;
            }
            if (!segment.isUserCreated()) {
                priorityQueue.add(segment);
                duration += segment.getDuration() - 1000l;
            }
        }
        return priorityQueue;
    }

    /**
     * Every chosen segment becomes an unselected scene, and group photos that no segment covers
     * are added too. Odd seeds shuffle the result with the seed; even seeds sort it by timestamp.
     */
    private List<SceneSelection> buildSceneSelections(List<Segment> segments,
            List<MediaItem> mediaItems) {
        List<SceneSelection> sceneSelections = new ArrayList<SceneSelection>();
        Map<String, MediaItem> remainingMediaItems = indexMediaItemsById(mediaItems);
        for (Segment segment : segments) {
            sceneSelections.add(new SceneSelection(segment, false));
            remainingMediaItems.remove(segment.getMediaItemGPID());
        }
        for (MediaItem mediaItem : remainingMediaItems.values()) {
            if (mediaItem.isPhoto()) {
                Segment segment = new PhotoSegment(mediaItem);
                sceneSelections.add(new SceneSelection(segment, false));
            }
        }

        if (mRandomSeed % 2 == 1) {
            Collections.shuffle(sceneSelections, new Random(mRandomSeed));
        } else {
            sortSceneSelections(sceneSelections);
        }

        return sceneSelections;
    }

    private void sortSceneSelections(List<SceneSelection> sceneSelections) {
        Collections.sort(sceneSelections, SCENE_SELECTION_COMPARATOR);
    }

    private void markSelectedSegments(List<SceneSelection> sceneSelections,
            Set<Segment> priorityQueue) {
        for (SceneSelection sceneSelection : sceneSelections) {
            if (priorityQueue.contains(sceneSelection.getSegment())) {
                sceneSelection.setSelected(true);
            }
        }
    }

    /**
     * A video with three unselected segments is counted 3; the first two are dropped (3, then 2)
     * and the third, seen at count 1, is kept. Selected and user-created scenes are always kept
     * and do not lower the count, so one selected plus two unselected segments keeps only the
     * selected one.
     */
    private List<SceneSelection> removeDuplicateSegments(List<SceneSelection> sceneSelections) {
        // Drop unpicked segments of a media item unless they are the last remaining
        // occurrence of that item
        List<SceneSelection> selectionsToSave = new ArrayList<SceneSelection>();

        Map<String, Integer> occurrences = countSegmentUsage(sceneSelections);
        for (SceneSelection sceneSelection : sceneSelections) {
            if (sceneSelection.isSelected() || sceneSelection.getSegment().isUserCreated()) {
                selectionsToSave.add(sceneSelection);
            } else {
                int uniqueOccurrences = occurrences.get(sceneSelection.getSegment().getMediaItemGPID());
                if (uniqueOccurrences == 1) {
                    selectionsToSave.add(sceneSelection);
                }
                occurrences.put(sceneSelection.getSegment().getMediaItemGPID(), uniqueOccurrences - 1);
            }
        }
        return selectionsToSave;
    }

    private Map<String, Integer> countSegmentUsage(List<SceneSelection> sceneSelections) {
        Map<String, Integer> occurrences = new HashMap<String, Integer>();
        for (SceneSelection sceneSelection : sceneSelections) {
            Integer count = occurrences.get(sceneSelection.getSegment().getMediaItemGPID());
            if (count == null) {
                count = 0;
            }
            occurrences.put(sceneSelection.getSegment().getMediaItemGPID(), count + 1);
        }
        return occurrences;
    }

    /**
     * Only selected scenes with real media; the list must not be null.
     */
    private List<Segment> getSelectedSegments() {
        List<Segment> segments = new ArrayList<Segment>();

        for (SceneSelection sceneSelection : mSceneSelectionList) {
            if (sceneSelection.isSelected() && sceneSelection.hasRealMedia()) {
                segments.add(sceneSelection.getSegment());
            }
        }

        return segments;
    }

    /**
     * Only video-sourced audio needs caching, so other audio types give an empty list.
     */
    private List<Segment> getNarrationSegments() {
        List<Segment> segments = new ArrayList<Segment>();
        if (mAudioAssetType == Theme.AudioAssetType.ASSET_TYPE_VIDEO) {
            segments.add(mAudioSegment);
        }
        return segments;
    }

    /**
     * The first segment becomes a hold (full preroll duration when trimming, else 500). Each later
     * one becomes a single instruction for CUT or a 1000-long transition from its predecessor for
     * BLEND; any other transition type adds nothing for it.
     */
    private List<SegmentInstruction> buildInstructions(List<Segment> segments) {
        List<SegmentInstruction> instructions = new ArrayList<SegmentInstruction>();
        SegmentInstruction instruction;
        for (int i = 0; i < segments.size(); i++) {
            instruction = null;
            if (i == 0) {
                if (mTrimStoryToEqualScenesLength) {
                    instruction = SegmentInstruction.ofHold(segments.get(i), getPrerollDurationOrDefault());
                } else {
                    instruction = SegmentInstruction.ofHold(segments.get(i), 500l);
                }
            } else {
                if (mTransitionType == RealTimesTransition.CUT) {
                    instruction = SegmentInstruction.ofSingle(segments.get(i));
                } else if (mTransitionType == RealTimesTransition.BLEND) {
                    instruction = SegmentInstruction.ofTransition(
                            segments.get(i - 1), segments.get(i),
                            1000l);
                }
            }
            if (instruction != null) {
                instructions.add(instruction);
            }
        }
        return instructions;
    }

    /**
     * Returns a new list, skipping scenes with no segment or with a segment the last cloud query
     * could not resolve.
     */
    public List<SceneSelection> getSceneSelectionsExcludingUnavailable() {
        List<SceneSelection> copiedSelections;
        if (mSceneSelectionList == null) {
            copiedSelections = new ArrayList<SceneSelection>();
        } else {
            copiedSelections = new ArrayList<SceneSelection>();

            for (SceneSelection selection : mSceneSelectionList) {
                final Segment segment = selection.getSegment();
                if (segment != null && (mUnavailableSegments == null || !mUnavailableSegments.contains(segment))) {
                    copiedSelections.add(selection);
                }
            }
        }
        return copiedSelections;
    }

    public List<SceneSelection> getSceneSelectionList() {
        return mSceneSelectionList;
    }

    public void setSceneSelectionList(List<SceneSelection> sceneSelectionList) {
        mSceneSelectionList = sceneSelectionList;
    }

    public int countSelectedScenes() {
        int selectedScenes = 0;

        if (mSceneSelectionList != null) {
            for (SceneSelection selection : mSceneSelectionList) {
                if (selection.isSelected()) {
                    selectedScenes++;
                }
            }
        }

        return selectedScenes;
    }

    public int countScenes() {
        return mSceneSelectionList != null ? mSceneSelectionList.size() : 0;
    }

    /**
     * Order matters: equal scenes in a different order do not match. A null list on either side
     * never matches.
     */
    public boolean sceneSelectionsMatch(List<SceneSelection> sceneSelections) {
        boolean match = false;

        if (mSceneSelectionList != null && sceneSelections != null
                && mSceneSelectionList.size() == sceneSelections.size()) {
            match = true;
            for (int index = 0; index < mSceneSelectionList.size(); index++) {
                if (!mSceneSelectionList.get(index).isSameAs(sceneSelections.get(index))) {
                    match = false;
                    break;
                }
            }
        }

        return match;
    }

    public List<MediaItem> getSelectedMediaItems() {
        List<MediaItem> mediaItems = new ArrayList<>();

        if (mSceneSelectionList != null) {
            for (SceneSelection selection : mSceneSelectionList) {
                if (selection.isSelected() && selection.hasRealMedia()) {
                    mediaItems.add(selection.getSegment().getMediaItem());
                }
            }
        }

        return mediaItems;
    }

    /**
     * Keeps only user-created segments for the next auto selection; the scene list becomes null
     * even when it was already null.
     */
    private void saveSceneSelectionsForRemix() {
        if (mSceneSelectionList != null) {
            mPendingSegments = new ArrayList<Segment>();

            for (SceneSelection selection : mSceneSelectionList) {
                if (selection.getSegment().isUserCreated()) {
                    mPendingSegments.add(selection.getSegment());
                }
            }
        }

        mSceneSelectionList = null;
    }

    public int getCompletionCount() {
        return mCompletionCount;
    }

    /**
     * Compares GPID sets, so order and duplicate segments of one item do not matter; no scene list
     * and an empty group compare as equal.
     */
    public boolean matchesGroupItems(RealTimesGroup group) {
        // Collect the media items associated with the scene selections.
        Set<String> set1 = new HashSet<String>();

        if (mSceneSelectionList != null) {
            for (SceneSelection sceneSelection : mSceneSelectionList) {
                set1.add(sceneSelection.getSegment().getMediaItemGPID());
            }
        }

        // Collect the group's media items.
        Set<String> set2 = new HashSet<String>();

        for (MediaItem mediaItem : group.getItems()) {
            set2.add(mediaItem.getGlobalPersistentID());
        }

        return set1.equals(set2);
    }

    /**
     * Target 60000 with default preroll 3500 and postroll 4000 gives 52500; 10 scenes get 5250
     * each. A target of 0 gives 0, and with a non-zero target numberOfScenes must be at least 1 or
     * the division throws.
     */
    private long computeSceneDuration(int numberOfScenes) {
        long sceneDuration = 0;
        if (mTargetDuration != 0) {
            long prerollDuration = getPrerollDurationOrDefault();
            long postrollDuration = getPostrollDurationOrDefault();
            sceneDuration = Math.max(mTargetDuration - prerollDuration - postrollDuration, 0) / numberOfScenes;
        }
        return sceneDuration;
    }

    // Computes number of scenes instances to be removed from composition
    // when minimum scene duration is set.
    private int computeExtraScenes(int numberOfScenes, long sceneDuration) {
        int excessScenes = 0;
        if (mSceneSelectionList != null && mTargetDuration != 0 && mMinSceneDuration != 0 &&
                sceneDuration < mMinSceneDuration) {
            long prerollDuration = getPrerollDurationOrDefault();
            long postrollDuration = getPostrollDurationOrDefault();

            // Target 60000, minimum 8000, preroll 3500, postroll 4000: 7.5 - 0.9375 = 6.5625,
            // floored to 6 scenes, so with 10 scenes 4 are extra.
            int numScenesOfMinDuration = (int)Math.floor(
                    mTargetDuration / (double)mMinSceneDuration -
                            (prerollDuration + postrollDuration) / (double)mMinSceneDuration);
            excessScenes = numberOfScenes - numScenesOfMinDuration;
        }
        return excessScenes;
    }

    // Computes the equal scene duration for the scenes that remain displayed.
    // "numScenesToBeRemoved" accounts for scene instances removed to obey the minimum scene
    // duration constraint.
    private long computeEqualSceneDuration(int numScenesToBeDisplayed, long numScenesToBeRemoved) {
        long prerollDuration = getPrerollDurationOrDefault();
        long postrollDuration = getPostrollDurationOrDefault();
        // Continuing that example, 52500 / (10 - 4) = 8750 per remaining scene.
        return Math.max(mTargetDuration - prerollDuration - postrollDuration, 0) / (numScenesToBeDisplayed - numScenesToBeRemoved);
    }

    private boolean isTrimmedToEqualLength() {
        return mTargetDuration != 0 && mMinSceneDuration != 0 && mTrimStoryToEqualScenesLength;
    }

    /**
     * Removes the trailing scenes that do not fit at the minimum duration and gives every
     * remaining segment the same computed duration, both on the list passed in.
     */
    private List<Segment> trimSegmentsToEqualLength(List<Segment> segments) {
        int numSegments = segments.size();

        long sceneDuration = computeSceneDuration(numSegments);
        if (sceneDuration < mMinSceneDuration) {
            int extraScenes = computeExtraScenes(numSegments, sceneDuration);
            mTargetSceneDuration = computeEqualSceneDuration(numSegments, extraScenes);

            // Need to trim the list too
            for (int i = numSegments - 1; i >= (numSegments - extraScenes); i--) {
                segments.remove(i);
            }
        } else {
            mTargetSceneDuration = sceneDuration;
        }

        for (Segment segment : segments) {
            segment.setDuration(mTargetSceneDuration);
        }
        return segments;
    }

    /**
     * Orders segments by ascending timestamp. Comparing with < and > instead of subtracting keeps
     * large long timestamps from overflowing the int result.
     */
    private static final Comparator<Segment> SEGMENT_START_COMPARATOR = new Comparator<Segment>() {

        private int compareStarts(Segment segment1, Segment segment2) {
            long start1 = segment1.getTimestamp();
            long start2 = segment2.getTimestamp();
            return start1 < start2 ? -1 : (start1 > start2 ? 1 : 0);
        }

        @Override
        public int compare(Segment segment1, Segment segment2) {
            return compareStarts(segment1, segment2);
        }
    };

    /**
     * Sorts scene selections by their segments' timestamps; used for full selection, for even-seed
     * auto selection and for reused selections in seed-1 mode.
     */
    public static final Comparator<SceneSelection> SCENE_SELECTION_COMPARATOR = new Comparator<SceneSelection>() {

        @Override
        public int compare(SceneSelection selection1, SceneSelection selection2) {
            return SEGMENT_START_COMPARATOR.compare(selection1.getSegment(), selection2.getSegment());
        }
    };
}
