/*
 * Models a playable story group over a set of media items, with its presentation settings held in
 * a Theme that is loaded lazily from a serialized blob property or built with default seeds. The
 * sub-group type value chooses how the persistent ID is generated, how the group is classed for
 * event tracking, and how the theme's seed and duration start out. Playback begins with
 * resolvePlayableComposition, which hands the theme to background preparation. On completion it
 * may save the group, works out a suggested duration, and then calls the caller's handler.
 * prepareForSave must run before a save so the in-memory theme is written back to its blob, and
 * fromStoryProxy and toStoryProxy convert to and from the SDK story form.
 */
package com.altarel.IMP.medialibrary;

import android.app.Activity;
import android.util.Base64;

import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.eventtracker.realtimes.RTEventTrackerWrapper;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.MediaItemResolver;
import com.altarel.IMP.realtimes.PhotoSegment;
import com.altarel.IMP.realtimes.SceneSelection;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.VideoSegment;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.gles.EglVisualSurface;
import com.altarel.IMP.ui.viewcontroller.DeviceHelper;
import com.altarel.realtimes.StoryType;
import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.SceneProxy;
import com.altarel.realtimes.sdksupport.StoryProxy;
import com.altarel.util.IMPUtil;
import com.altarel.util.LocaleDateFormats;
import com.altarel.util.PathUtils;
import com.altarel.util.TagLogger;
import com.altarel.util.UrlEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RealTimesGroup extends MediaItemGroup {

    // supported properties
    public static final MediaProperty PROPERTY_LAST_GROUP_PLAYED_DATE = new MediaProperty("LASTGROUPPLAYDDATE", 1L);
    public static final MediaProperty PROPERTY_SIGNIFICANT_DATE = new MediaProperty("SIGNIFICANTDATE", 1L);
    /**
     * Filled by the static block below with three entries, although it is sized for five.
     */
    private static ArrayList<MediaProperty> SUPPORTED_REAL_TIME_GROUP_PROPERTIES = new ArrayList<>(5);

    /**
     * Each sub-group type is a distinct single bit. The isXxxRtGroup checks test it with a bitwise
     * AND, while generateGroupPid, getGenerationType and the isSaved/isCurated checks compare for
     * exact equality.
     */
    public final static int RT_GENERIC_BASE_GROUP = 0x02;
    public final static int RT_EVENT_BASE_GROUP = 0x04;
    public final static int RT_CURATED_BASE_GROUP = 0x08;
    public final static int RT_ADHOC_BASE_GROUP = 0x10;
    public final static int RT_INTRINSIC_BASE_GROUP = 0x20;
    public final static int RT_SAVED_BASE_GROUP = 0x40;
    /**
     * Query parameter names that getGPIDForSavedRealTimes(Composition) appends only when the
     * composition uses auto scaling.
     */
    public static String AUTO_SCALING_TYPE_GPID_PARAM_NAME = "az";
    public static String AUTO_SCALING_START_TIME_GPID_PARAM_NAME = "pr";
    public static String AUTO_SCALING_END_OFFSET_TIME_GPID_PARAM_NAME = "pt";
    //saved RT GPID prefix
    public static final String PREFIX_SAVED = "saved/";
    //generated generic RT GPID prefix
    public static final String PREFIX_GENERIC = "generic/";
    //generated event RT GPID prefix
    public static final String PREFIX_EVENT = "event/";
    //generated trip RT GPID prefix
    public static final String PREFIX_TRIP = "trip/";
    //generated curated RT group PID prefix
    public static final String PREFIX_CURATED = "curated/";
    //generated AdHoc RT group PID prefix
    public static final String PREFIX_ADHOC = "adhoc/";
    /**
     * Scheme plus PREFIX_SAVED. getOriginalGroupTypeNameFromPid strips a prefix of this length to
     * reach the name segment.
     */
    public static final String PREFIX_SAVED_RT_PID = "rltms://saved/";
    /**
     * Milliseconds added to an inherited release date: once for regular groups and twice for
     * trips. For example, a base of 10,000 ms becomes 11,000 ms, or 12,000 ms for a trip.
     */
    private static final long RT_GROUP_TIME_ADJUSTMENT = 1000;

    static {
        SUPPORTED_REAL_TIME_GROUP_PROPERTIES.add(PROPERTY_LAST_GROUP_PLAYED_DATE);
        SUPPORTED_REAL_TIME_GROUP_PROPERTIES.add(PROPERTY_SIGNIFICANT_DATE);
        SUPPORTED_REAL_TIME_GROUP_PROPERTIES.add(PROPERTY_THEME);
    }

    /**
     * When set, the conversation event and the shared-from and shared-to participants are read
     * from this group instead of from this object's own values.
     */
    private MediaItemGroup mContentDefiningGroup;
    /**
     * Incremented on every added item and passed to estimateProcessingTime, so an estimate made
     * after the contents change can differ from an earlier one.
     */
    private int mCacheSeed;
    /**
     * Stays -1 until computeSuggestedDuration records the end of the last track section of a dummy
     * composition.
     */
    private long mSuggestedDuration = -1;
    /**
     * Cached theme. It is null until getTheme or loadTheme fills it, and serialized into
     * PROPERTY_THEME by prepareForSave.
     */
    private Theme mTheme;
    private int mNumberOfCreatedVideos;

    /**
     * Shorthand that uses automatic media type assignment and applies the group type.
     */
    public RealTimesGroup(List<MediaItem> items, Map<MediaProperty, Object> values) {
        this(items, values, true);
    }

    /**
     * Group type 8 is applied only when applyGroupType is true. The wrapping and copy constructors
     * pass false so the values they copy keep their own group type.
     */
    public RealTimesGroup(List<MediaItem> items, Map<MediaProperty, Object> values, boolean autoMediaTypeAssignment,
                          boolean applyGroupType) {
        super(items, values, autoMediaTypeAssignment);

        if (applyGroupType) {
            setGroupType(8);
        }
    }

    public RealTimesGroup(List<MediaItem> items, Map<MediaProperty, Object> values, boolean autoMediaTypeAssignment) {
        this(items, values, autoMediaTypeAssignment, true);
    }

    /**
     * Wraps another group, reusing its values and object ID. The items come from the override when
     * it is non-null, otherwise from the base group, and later sharing lookups are routed to the
     * base group.
     */
    public RealTimesGroup(MediaItemGroup baseGroup, List<MediaItem> groupItemsOverride) {

        this(((groupItemsOverride == null)? baseGroup.getItems() : groupItemsOverride), baseGroup.getValues(),
                false, false);

        setObjectID(baseGroup.getObjectID());
        mContentDefiningGroup = baseGroup;
    }

    /**
     * The casts pick the two-argument constructor. The empty group starts as the generic sub-type,
     * which is the type generateGroupPid uses for "generic/" IDs.
     */
    public RealTimesGroup() {
        this((List<MediaItem>) null, (Map<MediaProperty, Object>) null);
        setSubGroupType(RT_GENERIC_BASE_GROUP);
    }

    public RealTimesGroup(Map<MediaProperty, Object> values, boolean autoMediaTypeAssignment) {
        this(null, values, autoMediaTypeAssignment);
    }

    /**
     * Copies properties, the content-defining group, the suggested duration and the object ID, and
     * gives this group its own Theme instance built from rhs's theme. The cache seed and
     * created-video count start at zero rather than being taken from rhs.
     */
    public RealTimesGroup(RealTimesGroup rhs) {
        this(rhs.getItems(), rhs.getAllProperties(), true, false);
        mContentDefiningGroup = rhs.getContentDefiningGroup();
        mSuggestedDuration = rhs.mSuggestedDuration;
        setObjectID(rhs.getObjectID());

        mTheme = new Theme(rhs.getTheme());
    }

    @Override
    public String generateGroupPid(Object... strings) {
        String tempPid;
        switch (getSubGroupType()) {
            case RealTimesGroup.RT_EVENT_BASE_GROUP:

                boolean isTrip = ((getFlags() & FLAGS_GROUP_TRIP) != 0);
                long endTimeInMs = getGroupStartDateNumber(this);
                tempPid = (isTrip ? RealTimesGroup.PREFIX_TRIP : RealTimesGroup.PREFIX_EVENT) + endTimeInMs;
                break;

            case RealTimesGroup.RT_CURATED_BASE_GROUP:
                tempPid = RealTimesGroup.PREFIX_CURATED + (String) (strings != null && strings.length > 0 ? strings[0] : "");
                break;

            case RealTimesGroup.RT_ADHOC_BASE_GROUP:
                tempPid = RealTimesGroup.PREFIX_ADHOC + System.currentTimeMillis();
                break;

            case RealTimesGroup.RT_SAVED_BASE_GROUP:
                long source = getValueForDateProperty(PROPERTY_LIBRARY_INSERTION_DATE).getTime();
                tempPid = RealTimesGroup.PREFIX_SAVED + (String) (strings != null && strings.length > 0 ? strings[0] : "") + "/" + source;
                break;

            case RealTimesGroup.RT_GENERIC_BASE_GROUP:
            default:
                tempPid = RealTimesGroup.PREFIX_GENERIC + getGroupStartDateNumber(this);
                break;
        }
        return "rltms://" + tempPid;
    }

    public int getNumberOfCreatedVideos() {
        return mNumberOfCreatedVideos;
    }

    public void setNumberOfCreatedVideos(int numberOfCreatedVideos) {
        mNumberOfCreatedVideos = numberOfCreatedVideos;
    }

    /**
     * Indicates if the group is a playable group
     */
    @Override
    public final boolean isPlayable() {
        return true;
    }

    /**
     * Returns true if this is a realtimes group.
     */
    @Override
    public final boolean isRealTimesGroup() {
        return true;
    }

    @Override
    public boolean isSuggestedRealTimesGroup() {
        // Every sub-type except saved counts as suggested, including generic, adhoc and curated.
        return getSubGroupType() != RealTimesGroup.RT_SAVED_BASE_GROUP;
    }

    /**
     * Returns true if this is a saved realtimes group.
     */
    @Override
    public boolean isSavedRealTimesGroup() {
        return getSubGroupType() == RT_SAVED_BASE_GROUP;
    }

    /**
     * Returns true if this is a curated realtimes group.
     */
    @Override
    public boolean isCuratedRealTimesGroup() {
        return getSubGroupType() == RT_CURATED_BASE_GROUP;
    }

    public boolean isTrip() {
        return (getFlags() & FLAGS_GROUP_TRIP) != 0;
    }

    public boolean isContentDefinedByGroup() {
        return mContentDefiningGroup != null;
    }

    public MediaItemGroup getContentDefiningGroup() {
        return mContentDefiningGroup;
    }

    @Override
    public ShareEvent getConversationEvent() {
        // For a wrapping group, sharing details come from the defining group rather than this
        // object's own values; the two overrides below do the same.
        return mContentDefiningGroup != null ? mContentDefiningGroup.getConversationEvent() :
                super.getConversationEvent();
    }

    @Override
    public List<ShareParticipant> getSharedFromParticipants() {
        return mContentDefiningGroup != null ? mContentDefiningGroup.getSharedFromParticipants() :
                super.getSharedFromParticipants();
    }

    @Override
    public List<ShareParticipant> getSharedToParticipants() {
        return mContentDefiningGroup != null ? mContentDefiningGroup.getSharedToParticipants() :
                super.getSharedToParticipants();
    }

    /**
     * Returns 0 when there is no theme. Otherwise the theme estimates from the current items and
     * the cache seed.
     */
    public long getEstimatedTimeForResolvingPlayableComposition() {
        Theme theme = getTheme();
        return theme == null ? 0 : theme.estimateProcessingTime(getItems(), mCacheSeed);
    }

    public void resolvePlayableComposition(ProgressHandler progressHandler, CompletionHandler completionHandler,
                                           Activity activity) {
        resolvePlayableCompositionContd(progressHandler, completionHandler, activity);
    }

    /**
     * Order matters here: the title and description are synced into the theme before background
     * preparation starts, because the theme is what gets rendered.
     */
    private void resolvePlayableCompositionContd(final ProgressHandler progressHandler, final CompletionHandler completionHandler,
                                                 final Activity activity) {

        Theme theme = getTheme();

        // NOTE: if there are no theme properties, then realtimes composition is invalid
        if (theme == null) {
            // Without a theme, the completion handler is told right away, with a null composition
            // and an IllegalStateException.
            completionHandler.realTimesGroupDidResolvePlayableComposition(this, null, new IllegalStateException());
        }

        // synchronize any chosen title / presentation description
        theme.setPresentationTitle(getPresentationTitle());

        // set description, if never set before
        if (!IMPUtil.isNonEmpty(getTheme().getPresentationDescription())) {
            String description = getPresentationDescription();
            theme.setPresentationDescription(description);
        }

        // resolve composition
        theme.prepareInBackground(this,
                new Theme.ProgressListener2() {
                    public void onProgress(Theme currentTheme, int percentage, float time) {
                        progressHandler.realTimesGroupDidUpdateProgress(RealTimesGroup.this, percentage, time);
                    }
                }, new Theme.CompletionListener() {
                    public void onComplete(Theme resolvedTheme, Composition composition, Throwable error) {
                        // if this realtimes group has `never been saved` before, then save it,
                        if (resolvedTheme.getCompletionCount() == 1 && !isSavedRealTimesGroup()) {

                            // but only if it's fully formed object (has id assigned already)
                            if (getObjectID() != 0) {
                                try {
                                    MediaLibrary.getInstance().saveEntity(RealTimesGroup.this, null);

                                } catch (Exception e) {
                                    // failed to save this group
                                }

                            }
                        }

                        // This call blocks for up to five seconds before the caller's completion
                        // handler is invoked.
                        computeSuggestedDuration(activity);
                        completionHandler.realTimesGroupDidResolvePlayableComposition(RealTimesGroup.this,
                                composition, error);
                    }
                }, activity);
    }

    @Override
    public Date getLastPlayedDate() {
        return getValueForDateProperty(PROPERTY_LAST_GROUP_PLAYED_DATE);
    }

    public void setLastPlayedDate(Date date) {
        setValueForDateProperty(PROPERTY_LAST_GROUP_PLAYED_DATE, date);
    }

    public boolean getPremiumFlag() {
        // The premium state is flag bit 0x10000 in the group flags.
        return (getFlags() & 0x10000) != 0;
    }

    public void setPremiumFlag(boolean isPremium) {
        setFlags(isPremium ? getFlags() | 0x10000 :
                getFlags() & ~0x10000);
        // Only clearing the bit notifies the configuration; setting it does not.
        if (false == isPremium) {
            ConfigManager2.getConfig().onPremiumFlagCleared();
        }
    }

    /**
     * Sets the bit in memory, then issues an asynchronous update that writes just the flags column
     * for the row whose primary key equals this object ID. beginChanges is paired with the
     * endChanges in the save callback. An exception raised here is only logged.
     */
    public void setAndSavePremiumFlag(boolean isPremium) {
        try {
            beginChanges();
            setPremiumFlag(isPremium);
            Integer premiumFlag = getFlags();

            MediaQuery query = new MediaQuery(1);
            query.addPredicate(new MediaPropertyPredicate(Long.valueOf(getObjectID()), COLUMN_PRIMARY_KEY, 0));
            List<UpdateOperation> assignments = new ArrayList<>(1);
            assignments.add(new UpdateOperation(premiumFlag, PROPERTY_FLAGS, UpdateOperation.OperationType.SET));
            MediaLibrary.getInstance().updateQueryAsync(query, assignments, new MediaSaveListener() {
                @Override
                public void mediaLibraryDidSave(MediaLibrary library, Exception error) {
                    endChanges();
                }
            });

        } catch (Exception e) {
            TagLogger.error("RP-RealTimes", "setAndSavePremiumFlag error " + e);
        }
    }

    /**
     * Returns presentation title.
     */
    public String getPresentationTitle() {
        String title = getTitle();
        // With no title, the group's date range string serves as the title.
        return title == null ? MediaItemGroup.dateRangeStringForMediaItemGroup(this) : title;
    }

    /**
     * Returns presentation description.
     */
    public String getPresentationDescription() {
        // Gives the date range only when a title exists and flag bit 0x40 is clear; otherwise it
        // gives an empty string. With no title the date range is already the title, so it is not
        // repeated.
        String title = getTitle();
        boolean locked = (getFlags() & 0x40) == 0x40;
        return !locked && title != null ? MediaItemGroup.dateRangeStringForMediaItemGroup(this) : "";
    }

    public void setPresentationDescription(String description) {
        getTheme().setPresentationDescription(description);
    }

    @Override
    public Date getReleaseDate() {
        // A stored release date wins as it is. Only the inherited date gets the time adjustment,
        // so storing the derived value, as fromStoryProxy does, keeps it from being shifted again.
        Date releaseDate = getValueForDateProperty(PROPERTY_RELEASE_DATE);
        if (releaseDate == null) {
            releaseDate = super.getReleaseDate();
            if (releaseDate != null) {
                boolean isTrip = (getFlags() & FLAGS_GROUP_TRIP) != 0;
                long time = releaseDate.getTime() + (isTrip ? (2 * RT_GROUP_TIME_ADJUSTMENT) : RT_GROUP_TIME_ADJUSTMENT);
                releaseDate = new Date(time);
            }
        }
        return releaseDate;
    }

    /*
    use PROPERTY_LIBRARY_INSERTION_DATE exclusively for curated RT groups
     */
    @Override
    public Date getLibraryInsertionDate() {
        // Curated groups keep their own stored insertion date. All other groups report the release
        // date, which can be null.
        if (getSubGroupType() == RT_CURATED_BASE_GROUP) {
            return getValueForDateProperty(PROPERTY_LIBRARY_INSERTION_DATE);
        }

        return getReleaseDate();
    }

    @Override
    public Date getLastModificationDate() {
        // Picks the later of the two dates, or whichever is non-null. For example, last played at
        // 5000 ms and inserted at 3000 ms gives 5000 ms; with no last-played date the library date
        // is returned.
        Date lastPlayDate = getLastPlayedDate();
        Date libraryDate = getLibraryInsertionDate();
        return lastPlayDate != null && (libraryDate == null || libraryDate.before(lastPlayDate)) ?
                lastPlayDate : libraryDate;
    }

    @Override
    public Object getValueForProperty(MediaProperty property) {
        // Routes the three date properties through the overriding getters, so a generic property
        // lookup sees the same derived values as the typed getters.
        return PROPERTY_LIBRARY_INSERTION_DATE.equals(property) ?
                getLibraryInsertionDate() :
                PROPERTY_LAST_MODIFICATION_DATE.equals(property) ?
                        getLastModificationDate() :
                        PROPERTY_LAST_GROUP_PLAYED_DATE.equals(property) ?
                                getLastPlayedDate() :
                                super.getValueForProperty(property);
    }

    /**
     * Returns the cached or deserialized theme when there is one. Otherwise it builds a new theme,
     * which needs a non-null release date. The seed ends up as 2 for event or intrinsic groups and
     * 1 for all others. Event and intrinsic groups also get the minimum story duration for
     * previews and the default target duration otherwise.
     */
    public Theme getTheme() {
        Theme theme = loadTheme();
        if (null == theme) {
            theme = new Theme();
            mTheme = theme;

            long seed = getReleaseDate().getTime() / 1000;
            mTheme.setRandomSeed(seed);

            if (isEventRtGroup() || isIntrinsicRtGroup()) {
                long duration = (isPreview() ? Theme.getMinStoryDuration() : Theme.getDefaultTargetDuration());

                mTheme.setRandomSeed(2L);
                mTheme.setTargetDuration(duration);

            } else {
                mTheme.setRandomSeed(1L);
            }
        }
        return mTheme;
    }

    @Override
    public void addMediaItem(MediaItem mediaItem){
        super.addMediaItem(mediaItem);
        // Bumping the cache seed after every addition lets processing-time estimates reflect the
        // new content.
        invalidateCacheSeed();
    }

    /**
     * Returns null when the theme's selection no longer matches this group's items, so a video
     * made from other content is not offered. Otherwise it queries the library for this group on
     * devices with the given flags and returns the first row.
     */
    public MediaItem getMostRecentlySavedRealTimesVideo(int deviceType) {

        if (!getTheme().matchesGroupItems(this)) {
            return null;
        }

        List<Device> devices = DeviceManager.getInstance().getDevicesWithFlags(deviceType);

        List<String> deviceIds = new ArrayList<>(devices.size());
        for (Device device : devices) {
            deviceIds.add(device.getIdentifier());
        }

        // return most recent
        MediaQuery qry = MediaQuery.forRealTimesGroup(this, deviceIds, null);
        List<MediaItem> mediaItems = MediaLibrary.getInstance().executeBlockingQuery(qry);
        return mediaItems.size() > 0 ? mediaItems.get(0) : null;
    }

    /**
     * Builds a semicolon-separated key=value string from the start and end dates in ISO form, the
     * item count, the theme settings, the selected scene keys, the title and the description. It
     * hashes the string with MD5 and encodes it as URL-safe Base64 without line wraps. Changing
     * any of these fields changes the signature embedded in the saved GPID. If hashing throws, the
     * result is an empty string.
     */
    public String getSignature() {
        Theme theme = getTheme();
        List<MediaItem> items = getItems();
        theme.getSelectedMediaItems();
        SimpleDateFormat formatter = LocaleDateFormats.getInstance().getIsoDateTimeFormat();
        String signatureToHash = "";

        Date startDate = getStartDate();
        // Long.MIN_VALUE marks a missing date, so that date's field is left out of the string.
        long startDT = startDate != null ? startDate.getTime() : Long.MIN_VALUE;
        Date endDate = getEndDate();
        long endDT = endDate != null ? endDate.getTime() : Long.MIN_VALUE;

        StringBuilder sb = new StringBuilder(512);

        if (startDT != Long.MIN_VALUE) {
            sb.append("startDate=");
            sb.append(formatter.format(startDate));
            sb.append(';');
        }


        if (endDT != Long.MIN_VALUE) {
            sb.append("endDate=");
            sb.append(formatter.format(endDate));
            sb.append(';');
        }

        sb.append("count=");
        sb.append(items.size());
        sb.append(';');

        sb.append("randSeed=");
        sb.append(theme.getRandomSeed());
        sb.append(';');
        sb.append("duration=");
        sb.append(theme.getTargetDuration());
        sb.append(';');
        sb.append("filter=");
        sb.append(theme.getFilterType());
        sb.append(';');
        sb.append("transition=");
        sb.append(theme.getRealTransitionType());
        sb.append(';');
        sb.append("music=");
        sb.append(theme.getAudioGpid());
        sb.append(';');


        // primitive types
        int value;
        // The audio start time is omitted when it is 0 and the background color when it is the
        // default, so these options add text only when they differ from the defaults.
        if ((value = theme.getAudioStartTime()) != 0) {

            sb.append("audioStartTime=");
            sb.append(value);
            sb.append(';');
        }
        if ((value = theme.getBackgroundColor()) != Theme.DEFAULT_BACKGROUND_COLOR) {

            sb.append("prerollBackgroundColor=");
            sb.append(value);
            sb.append(';');
        }

        // object types
        String string;
        if ((string = theme.getBackgroundItemGPID()) != null) {

            sb.append("prerollBackgroundItemGPID=");
            sb.append(string);
            sb.append(';');
            long longValue;
            sb.append("prerollBackgroundItemStartTime");
            longValue = theme.getBackgroundItemStartTime();
            sb.append(longValue);
            sb.append(';');
        }

        sb.append("items=");
        // Only selected scenes are listed, in list order, each followed by a comma. For example,
        // two selected segments with keys K1 and K2 give "items=K1,K2,;".
        if (theme.hasSceneSelectionList()) {
            for (SceneSelection isi : theme.getSceneSelectionList()) {

                if (isi.isSelected()) {
                    sb.append(isi.getSegment().getUniqueKey());
                    sb.append(',');
                }
            }
        }
        sb.append(';');
        sb.append("title=");
        sb.append(getTitle());
        sb.append(';');
        sb.append("description=");
        sb.append(getDescription());
        sb.append(';');

        String hash = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset when encoding the text for hashing.
            md.update(sb.toString().getBytes());
            byte[] digest = md.digest();
            hash = Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        signatureToHash = hash;

        return signatureToHash;
    }

    /**
     * Form: "<persistent id>?sig=..&st=..&gt=..&bt=..", followed by "&rta=" for featured tracks
     * (file name only) or bundled tracks (whole GPID), URL-encoded. Other audio types add no rta
     * parameter.
     */
    public String getGPIDForSavedRealTimes() {
        Theme theme = getTheme();
        String uniqueKey = getPersistentID();

        StringBuilder sb = new StringBuilder();

        sb.append(uniqueKey);
        sb.append("?");
        // The values are the signature, then the short names of the selection, generation and base
        // types, in that fixed order.
        sb.append(String.format("sig=%s&st=%s&gt=%s&bt=%s",
                getSignature(), getSelectType().getShortName(), getGenerationType().getShortName(), getBaseType().getShortName()));

        if (theme.getAudioAssetType() == Theme.AudioAssetType.ASSET_TYPE_FEATURED_TRACK) {
            sb.append("&rta=");
            sb.append(UrlEncoder.encode(PathUtils.getFileName(theme.getAudioGpid())));
        } else if (theme.getAudioAssetType() == Theme.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK) {
            sb.append("&rta=");
            sb.append(UrlEncoder.encode(theme.getAudioGpid()));
        }
        return sb.toString();
    }

    /**
     * With no composition, or a composition whose auto scaling is none, the result is the plain
     * saved GPID. Otherwise it appends the scaling code, the transition time and the end
     * transition time, for example "...&az=<code>&pr=<start>&pt=<end>".
     */
    public String getGPIDForSavedRealTimes(Composition composition) {

        String gpid;
        if (composition == null) {
            gpid = getGPIDForSavedRealTimes();
        } else {

            gpid = getGPIDForSavedRealTimes();
            EglVisualSurface.AutoScaling autoScaling = composition.getAutoScaling();
            if (autoScaling != EglVisualSurface.AutoScaling.none) {
                gpid += "&" + AUTO_SCALING_TYPE_GPID_PARAM_NAME +
                        "=" + autoScaling.getCode();

                long t = composition.getTransitionTime();
                gpid += "&" + AUTO_SCALING_START_TIME_GPID_PARAM_NAME + "=" + t;

                t = composition.getEndTransitionTime();
                gpid += "&" + AUTO_SCALING_END_OFFSET_TIME_GPID_PARAM_NAME + "=" + t;
            }
        }
        return gpid;
    }

    public RTEventTrackerWrapper.GenerationType getBaseType() {
        // The base type comes from the original group type name, which for saved groups is read
        // out of the persistent ID.
        return RTEventTrackerWrapper.GenerationType.fromOriginalGroupTypeName(getOriginalGroupTypeName());
    }

    /**
     * The trip flag takes precedence over the sub-type. Generic groups and any unlisted value map
     * to OTHER.
     */
    public RTEventTrackerWrapper.GenerationType getGenerationType() {
        RTEventTrackerWrapper.GenerationType type;
        boolean isTrip = ((getFlags() & FLAGS_GROUP_TRIP) != 0);
        if (isTrip) {
            type = RTEventTrackerWrapper.GenerationType.TRIP;
        } else {
            switch (getSubGroupType()) {
                case RealTimesGroup.RT_EVENT_BASE_GROUP:
                    type = RTEventTrackerWrapper.GenerationType.EVENT;
                    break;
                case RealTimesGroup.RT_INTRINSIC_BASE_GROUP:
                    type = RTEventTrackerWrapper.GenerationType.ALBUM;
                    break;
                case RealTimesGroup.RT_CURATED_BASE_GROUP:
                    type = RTEventTrackerWrapper.GenerationType.CURATED;
                    break;
                case RealTimesGroup.RT_SAVED_BASE_GROUP:
                    type = RTEventTrackerWrapper.GenerationType.SAVED;
                    break;
                case RealTimesGroup.RT_ADHOC_BASE_GROUP:
                    type = RTEventTrackerWrapper.GenerationType.ADHOC;
                    break;
                default:
                    type = RTEventTrackerWrapper.GenerationType.OTHER;
                    break;
            }
        }

        return type;
    }

    public RTEventTrackerWrapper.SelectionType getSelectType() {
        // Reads the cached mTheme directly, so a theme must already be loaded, for example through
        // getTheme. A seed of 1 or below means a user-chosen selection, except for curated groups;
        // higher seeds mean an automatic selection. fromStoryProxy sets the seed to 0 when scenes
        // are given, which yields USER here for non-curated groups.
        return mTheme.getRandomSeed() <= 1L
                ? (isCuratedRealTimesGroup() ? RTEventTrackerWrapper.SelectionType.AUTO : RTEventTrackerWrapper.SelectionType.USER)
                : RTEventTrackerWrapper.SelectionType.AUTO;
    }

    @Override
    public void prepareForSave() {

        // remember the owner of this media item group
        setOwnerID(DeviceHelper.getCurrentUserLabel());

        Theme theme = getTheme();
        if (null != theme) {
            ObjectOutputStream oos = null;
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                oos = new ObjectOutputStream(bos);
                oos.writeObject(theme);
                setValueForBlobProperty(PROPERTY_THEME, bos.toByteArray());

            } catch (Exception e) {
                TagLogger.debug("RP-MediaLibrary", "can't write theme: " + getPersistentID() + ", error: " + e);
            } finally {
                if (null != oos) {
                    try {
                        oos.close();
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            setValueForBlobProperty(PROPERTY_THEME, null);
        }
    }

    /**
     * Any change to this counter alters what getEstimatedTimeForResolvingPlayableComposition
     * passes to the theme.
     */
    public void invalidateCacheSeed() {
        mCacheSeed++;
    }

    public void setRandomSeed(long randomSeed) {
        getTheme().setRandomSeed(randomSeed);
    }

    /**
     * Prefers the cached theme. If there is none it deserializes the blob and caches the result. A
     * missing or unreadable blob leaves the field null, and getTheme then builds a default theme.
     */
    private Theme loadTheme() {

        if (mTheme != null) {
            return mTheme;
        }

        byte[] bytes = getValueForBlobProperty(PROPERTY_THEME);
        if (bytes != null) {
            ObjectInputStream ois = null;

            try {
                ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
                mTheme = (Theme) ois.readObject();
            } catch (Exception e) {
                TagLogger.debug("RP-MediaLibrary", "can't read theme: " + getPersistentID() + ", error: " + e);
            } finally {
                if (null != ois) {
                    try {
                        ois.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return mTheme;
    }

    /**
     * Rebuilds the group's item list from the library. GPIDs come from the theme's scene list, or
     * from the legacy selection blob when the theme has no list. The query covers the first
     * devices with flags 8 and 32771. Returns true only if at least one item was added.
     */
    public boolean recoverSavedGroupItemRelationships() {
        // collect gpids from SelectionInfo-s
        List<String> gpids = new ArrayList<String>();
        Theme recoveredTheme = loadTheme();
        List<SceneSelection> recoveredSceneSelectionList = recoveredTheme != null ? recoveredTheme.getSceneSelectionList() : null;
        if (recoveredSceneSelectionList != null) {
            for (SceneSelection scene : recoveredSceneSelectionList) {
                gpids.add(scene.getSegment().getMediaItemGPID());
            }
        } else {

            gpids.addAll(
                    readGpidsFromOldContentSelectionList());
        }

        // figure out all content in the library that matches the gpid-s
        List<String> deviceIDs = new ArrayList<String>();
        deviceIDs.add(DeviceManager.getInstance().getFirstDeviceWithFlags(8).getIdentifier());
        deviceIDs.add(DeviceManager.getInstance().getFirstDeviceWithFlags(32771).getIdentifier());
        MediaQuery qry = MediaQuery.forGlobalAndDeviceIds(gpids, deviceIDs, null);
        List<MediaItem> items = MediaLibrary.getInstance().executeBlockingQuery(qry);
        Map<String, MediaItem> recoveredItemMap = new HashMap<String, MediaItem>();

        // remember media items
        for (MediaItem item : items) {
            // A local item replaces any earlier match for the same GPID, while a non-local one is
            // kept only if none was seen. For example, a remote copy of A followed by a local copy
            // of A leaves the local copy.
            if (item.isLocal() || !recoveredItemMap.containsKey(item.getGlobalPersistentID())) {
                recoveredItemMap.put(item.getGlobalPersistentID(), item);
            }
        }

        // now remove those that were previously recovered
        List<MediaItem> currentItems = getItems();
        if (currentItems != null) {
            for (MediaItem item : currentItems) {
                // Items already in the group are dropped, so repeated recovery does not add
                // duplicates. For example, if scenes name A, B and C, the library finds A and B,
                // and the group holds A, only B is added.
                recoveredItemMap.remove(item.getGlobalPersistentID());
            }
        }

        // now add any more that must be recovered
        boolean anyNewMediaItemsAdded = false;
        for (MediaItem item : recoveredItemMap.values()) {
            addMediaItem(item);
            anyNewMediaItemsAdded = true;
        }

        // all done
        return anyNewMediaItemsAdded;
    }

    /**
     * Legacy blob layout: one int that is skipped, an entry count, then for each entry a UTF GPID
     * followed by a boolean that is skipped. A read error, including a null blob, stops parsing
     * and returns the GPIDs read so far, possibly none.
     */
    private List<String> readGpidsFromOldContentSelectionList() {
        List<String> items = new ArrayList<String>();
        ObjectInputStream ois = null;
        try {
            byte[] selectedItemsBlob = getValueForBlobProperty(PROPERTY_SELECTED_ITEM_INFO);
            ois = new ObjectInputStream(new ByteArrayInputStream(selectedItemsBlob));
            ois.readInt();
            int count = ois.readInt();
            // read selections
            for (int i = 0; i < count; i++) {
                String gpid = ois.readUTF();
                items.add(gpid);
                ois.readBoolean();
            }
        } catch (Exception e) {
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception e) {
                }
            }
        }
        return items;
    }

    /**
     * The theme is serialized first so the saved row carries current settings. beginChanges here
     * is paired with endChanges in the save callback.
     */
    protected void saveGroupToMediaLibrary() {
        prepareForSave();
        beginChanges();
        final RealTimesGroup group = this;
        MediaLibrary.getInstance().saveEntity(this, new MediaSaveListener() {
            public void mediaLibraryDidSave(MediaLibrary library, Exception error) {
                group.endChanges();
            }
        });
    }

    /**
     * The ID depends on the current sub-group type, so set the type before calling this.
     */
    public void autoGeneratePID() {
        setPersistentID(generateGroupPid());
    }

    /**
     * The name becomes the first argument, which only the curated and saved ID forms use.
     */
    public void autoGeneratePidForSaved(String name) {
        setPersistentID(generateGroupPid(name));
    }

    @Override
    public RealTimesGroup getIntrinsicRealTimesGroup() {
        return this;
    }

    public boolean isPlayableInOfflineMode() {
        List<MediaItem> items = getItems();
        // Offline playback is allowed when the theme's selection is valid for the items currently
        // in the group.
        return getTheme().isSelectionValidFor(items);
    }

    public boolean isAdHocRtGroup() {
        // These three checks use a bitwise AND, unlike the equality checks used for the saved and
        // curated types.
        return (getSubGroupType() & RT_ADHOC_BASE_GROUP) != 0;
    }

    public boolean isIntrinsicRtGroup() {
        return (getSubGroupType() & RT_INTRINSIC_BASE_GROUP) != 0;
    }

    public boolean isEventRtGroup() {
        return (getSubGroupType() & RT_EVENT_BASE_GROUP) != 0;
    }

    /**
     * Resolves a separate dummy composition on a throwaway theme, with seed 2 and a target
     * duration of -1, so the group's own theme is left untouched. The calling thread blocks for up
     * to five seconds. If the callback arrives in time, the suggested duration becomes the target
     * end of the last track section. Otherwise, or on interruption, the previous value (initially
     * -1) stays.
     */
    public void computeSuggestedDuration(Activity activity) {
        Theme theme = new Theme();
        theme.setRandomSeed(2L);
        theme.setTargetDuration(-1L);
        theme.setGenerateDummyComposition(true);

        final CountDownLatch latch = new CountDownLatch(1);

        theme.prepareInBackground(this, null, new Theme.CompletionListener() {
            @Override
            public void onComplete(Theme resolvedTheme, Composition composition, Throwable error) {
                if (composition != null) {
                    // grab last track section
                    List<TrackSection> sections = composition.getCompositionTrack().getSections();
                    if (sections.size() > 0) {
                        TrackSection section = sections.get(sections.size() - 1);
                        mSuggestedDuration = section.getTargetEnd();
                    }
                }
                latch.countDown();
            }
        }, activity);
        try {
            latch.await(5L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Returns true if any premium-gated option is in use: a composition longer than the padded
     * duration, a premium-unlocked transition, a filter reporting itself available, or a featured
     * track outside the ten listed ones when the configuration makes featured tracks premium.
     * Removing the watermark also counts when the configuration makes that premium.
     */
    public boolean hasNonFreeOptionsSet() {

        Theme theme = getTheme();

        Set<String> freeTracks = new HashSet<String>();
        freeTracks.add("rta://RTACloud/7");
        freeTracks.add("rta://RTACloud/5");
        freeTracks.add("rta://RTACloud/2");
        freeTracks.add("rta://RTACloud/3");
        freeTracks.add("rta://RTACloud/1");
        freeTracks.add("rta://RTACloud/4");
        freeTracks.add("rta://RTACloud/10");
        freeTracks.add("rta://RTACloud/6");
        freeTracks.add("rta://RTACloud/8");
        freeTracks.add("rta://RTACloud/9");

        boolean isFreeTrackUsed = freeTracks.contains(theme.getAudioGpid());

        return theme.getCompositionDuration() > Theme.getDurationWithPadding()
                || theme.getRealTransitionType().isPremiumUnlocked()
                || theme.getFilterType().isAvailable()
                || (theme.getAudioAssetType() == Theme.AudioAssetType.ASSET_TYPE_FEATURED_TRACK && !isFreeTrackUsed && ConfigManager2.getConfig().areFeaturedTracksPremium())
                || (!theme.hasWatermark() && ConfigManager2.getConfig().isWatermarkRemovalPremium());
    }

    /**
     * Resets the theme, clears the premium bit (which notifies the configuration) and
     * re-serializes the theme into the blob. It does not write anything to the library.
     */
    public void resetToFree() {
        getTheme().resetToDefaults();
        setPremiumFlag(false);
        prepareForSave();
    }

    public long getSuggestedDuration() {
        return mSuggestedDuration;
    }

    /**
     * Clears the narration from the theme and re-serializes it. The narration file itself is
     * deleted only for groups that are not saved. Any exception is ignored, so a failure part way
     * through leaves the remaining steps undone.
     */
    public void deleteAssociatedVoiceNarrationFile() {

        try {
            Theme theme = getTheme();
            String fileName = theme.getVoiceNarrationGpid();

            if (fileName != null) {

                theme.clearVoiceNarration();
                prepareForSave();

                if (!isSavedRealTimesGroup())
                    MediaItemResolver.deleteNarration(fileName);
            }
        } catch (Exception e) {
            // ignore any exception
        }
    }


    /**
     * When flag bit 0x200 is set and the theme has a non-empty presentation title, that title
     * wins; otherwise the stored title is used.
     */
    @Override
    public String getTitle() {
        // defer to user or curator or user-chosen presentation title
        if ((getFlags() & 0x200) != 0) {
            String title = getTheme().getPresentationTitle();
            if (IMPUtil.isNonEmpty(title)) {
                return title;
            }
        }
        return super.getTitle();
    }

    @Override
    public void setTitle(String title) {
        // defer to user or curator or user-chosen presentation title
        if ((getFlags() & 0x200) != 0) {
            // With bit 0x200 set, only the theme's title changes and the stored title property
            // stays as it was.
            getTheme().setPresentationTitle(title);
        } else {
            super.setTitle(title);
        }
    }

    private String getOriginalGroupTypeNameFromPid(){
        String originalGroupTypeName = "";
        String pid = getPersistentID();
        if(pid != null && pid.length() > PREFIX_SAVED_RT_PID.length()) {
            pid = pid.substring(PREFIX_SAVED_RT_PID.length());
            if(pid.indexOf("/") > 0){
                originalGroupTypeName = pid.substring(0, pid.indexOf("/"));
            }
            else{
                originalGroupTypeName = "other";
            }
        }

        return originalGroupTypeName;
    }

    /**
     * Saved groups take the name from their persistent ID; every other type uses its generation
     * type's own name.
     */
    public String getOriginalGroupTypeName(){
        RTEventTrackerWrapper.GenerationType generationType = getGenerationType();
        return  generationType != RTEventTrackerWrapper.GenerationType.SAVED ? generationType.getOriginalGroupTypeName() : getOriginalGroupTypeNameFromPid();
    }

    /**
     * Builds a group from an SDK story. Theme and story type come from the proxy, with HOME_EVENT
     * used when the ordinal is out of range. The ID is generated while the sub-type is still
     * generic and before any items are added. Proxy items that cannot be converted are skipped.
     */
    public static RealTimesGroup fromStoryProxy(StoryProxy proxy) {


        RealTimesGroup newGroup = new RealTimesGroup();

        newGroup.mTheme = Theme.fromProxy(proxy.getTheme());


        Date creationDate = new Date();
        StoryType type = StoryType.HOME_EVENT;
        try {
            type = StoryType.values()[proxy.getStoryType()];
        } catch (Exception e) {
            TagLogger.warn("RP-Application", "Unable to determine storyType from proxy");
        }

        newGroup.autoGeneratePID();
        newGroup.setLibraryInsertionDate(creationDate);
        newGroup.setGlobalPersistentID(newGroup.getPersistentID());

        newGroup.setDeviceID(DeviceManager.getInstance().getFirstDeviceWithFlags(1).getIdentifier());

        List<String> missingEntities = new ArrayList<String>();
        missingEntities.add(newGroup.getPersistentID());

        for (MediaItemProxy itemProxy : proxy.getMediaItems()) {
            MediaItem item = MediaItem.fromMediaItemProxy(itemProxy);
            if (item != null) {
                newGroup.addMediaItem(item);
            }
        }

        List<SceneSelection> selections = new ArrayList<SceneSelection>();
        List<SceneProxy> sceneProxies = proxy.getScenes();
        // If any scene's item cannot be converted, the whole scene list is discarded and the group
        // falls back to an automatic selection.
        boolean missingScene = (sceneProxies == null || sceneProxies.size() == 0);
        if (!missingScene) {
            for (SceneProxy sceneProxy : sceneProxies) {
                MediaItem item = MediaItem.fromMediaItemProxy(sceneProxy.getMediaItem());
                if (item == null) {
                    missingScene = true;
                    break;
                }
                SceneSelection sceneToAdd;

                // Media type 65536 becomes a photo segment. Any other type becomes a video segment
                // trimmed to the proxy's start time and duration.
                if (item.getMediaType() == 65536) {
                    PhotoSegment portion = new PhotoSegment(item);
                    sceneToAdd = new SceneSelection(portion, sceneProxy.isSelected());
                } else {
                    VideoSegment trimmed = new VideoSegment(
                            item, sceneProxy.getStartTime(),
                            sceneProxy.getDuration(), sceneProxy.getDuration());
                    sceneToAdd = new SceneSelection(trimmed, sceneProxy.isSelected());
                }
                selections.add(sceneToAdd);
            }
            if (!missingScene) {
                if (type == StoryType.AD_HOC) {
                    newGroup.setSubGroupType(RealTimesGroup.RT_ADHOC_BASE_GROUP);
                } else {
                    newGroup.setSubGroupType(RealTimesGroup.RT_EVENT_BASE_GROUP);
                }
                // A seed of 0 marks a caller-supplied scene list. Without scenes, the seed is 1
                // for adhoc stories and 2 for event stories.
                newGroup.getTheme().setRandomSeed(0);
                newGroup.getTheme().setSceneSelectionList(selections);
            }
        }

        if (missingScene) {
            if (type == StoryType.AD_HOC) {
                newGroup.setSubGroupType(RealTimesGroup.RT_ADHOC_BASE_GROUP);
                newGroup.getTheme().setRandomSeed(1);
            } else {
                newGroup.setSubGroupType(RealTimesGroup.RT_EVENT_BASE_GROUP);
                newGroup.getTheme().setRandomSeed(2);
            }
        }
        newGroup.setLastModificationDate(newGroup.getEndDate());
        // Stores the derived release date explicitly, so later getReleaseDate calls return it
        // without adding another adjustment.
        newGroup.setReleaseDate(newGroup.getReleaseDate());
        if (proxy.getTheme() == null) {
            // When the proxy has no theme, the seed is replaced by the release time in whole
            // seconds. For example, 1,700,000 ms gives seed 1700.
            long seed = newGroup.getReleaseDate().getTime() / 1000;

            newGroup.getTheme().setRandomSeed(seed);
        }
        // Title fallback order is the proxy title, then the location range, then the date range.
        String groupTitle = proxy.getTitle();
        if (groupTitle == null) {
            groupTitle = locationRangeStringForMediaItemGroup(newGroup);
            if (groupTitle == null) {
                groupTitle = MediaItemGroup.dateRangeStringForMediaItemGroup(newGroup);
            }
        }
        newGroup.setTitle(groupTitle);
        return newGroup;

    }

    /**
     * Converts every group item and every scene, whether selected or not, into proxies. The story
     * type is AD_HOC when the adhoc bit is set (even for trips), TRIP_EVENT for trips, and
     * HOME_EVENT otherwise.
     */
    @Override
    public StoryProxy toStoryProxy(String rootDeviceGpid) {
        List<MediaItemProxy> mediaItemProxies = new ArrayList<MediaItemProxy>();
        List<SceneProxy> sceneProxies = new ArrayList<SceneProxy>();

        for (MediaItem item : getItems()) {
            mediaItemProxies.add(item.toMediaItemProxy());
        }

        if (getTheme().getSceneSelectionList() != null && getTheme().getSceneSelectionList().size() > 0) {
            for (SceneSelection selection : getTheme().getSceneSelectionList()) {
                MediaItemProxy mIP = selection.getSegment().getMediaItem().toMediaItemProxy();
                sceneProxies.add(new SceneProxy(mIP,
                        selection.getSegment().getSourceStartTime(),
                        selection.getSegment().getDuration(),
                        selection.isSelected()));
            }
        }

        StoryType type = StoryType.HOME_EVENT;
        if (isAdHocRtGroup()) {
            type = StoryType.AD_HOC;
        } else if (isTrip()) {
            type = StoryType.TRIP_EVENT;
        }

        // enforce rootID for existing group
        if (rootDeviceGpid == null) {
            rootDeviceGpid = getPersistentID();
        }

        return new StoryProxy(
                rootDeviceGpid, getTheme().toProxy(), getTitle(), false,
                type.ordinal(), sceneProxies, mediaItemProxies);
    }

    /**
     * Receives the percentage and estimated time forwarded from theme preparation.
     */
    public interface ProgressHandler {
        void realTimesGroupDidUpdateProgress(RealTimesGroup realTimesGroup, int percentage, float estimatedTime);
    }

    /**
     * Called when resolution finishes: with a composition on success, or with a possibly null
     * composition and an error.
     */
    public interface CompletionHandler {
        void realTimesGroupDidResolvePlayableComposition(RealTimesGroup realTimesGroup, Composition composition,
                                                         Throwable error);
    }

    /**
     * After the legacy blob is cleared, readGpidsFromOldContentSelectionList returns an empty
     * list, so recovery depends on the theme's scene list alone.
     */
    public void clearOldContentSelectionBlob() {
        setValueForBlobProperty(PROPERTY_SELECTED_ITEM_INFO, null);
    }
}
