package com.altarel.IMP.medialibrary;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.util.TagLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Base class for all media entities including collections thereof.
 */
public abstract class MediaEntity extends MediaEntity2 {

    /*
     * Constants
     */
    private static final String TAG                                   = "RP-MediaLibrary";

    /**
     * All 32 bits set, which is -1 as an int.
     */
    public static final int     FLAGS_ANY                             = 0xFFFFFFFF;
    public static final int     FLAGS_BOOKMARKED                      = 0x00000001;
    public static final int     FLAGS_NEW                             = 0x00000002;
    public static final int     FLAGS_NOT_READY_IN_CLOUD              = 0x00000004;
    public static final int     FLAGS_WAS_AUTO_INSERTED               = 0x00000008;
    public static final int     FLAGS_DEFAULT_ITEM                    = 0x00000020;
    public static final int     FLAGS_AUTO_GENERATED_DATE_TITLE       = 0x00000040;
    public static final int     FLAGS_AUTO_GENERATED_LOCATION_TITLE   = 0x00000080;
    /**
     * Union of the date-title and location-title bits (0x40 | 0x80). Testing with & != 0 matches
     * either kind.
     */
    public static final int     FLAGS_AUTO_GENERATED_TITLE            = 0x000000C0;
    public static final int     FLAGS_SCREENSHOT                      = 0x00000100;
    public static final int     FLAGS_TITLE_UNEDITABLE                = 0x00000200;
    /**
     * These constants are not listed in bit order (0x800 before 0x400, 0x800000 before 0x200000).
     * Check the values when adding one so that no bit is reused.
     */
    public static final int     FLAGS_GROUP_TRIP                      = 0x00000800;
    public static final int     FLAGS_GROUP_AWAY_FROM_HOME            = 0x00000400;
    public static final int     FLAGS_ANALYSED                        = 0x00001000;
    public static final int     FLAGS_EDITED                          = 0x00002000;
    public static final int     FLAGS_PREMIUM                         = 0x00004000;
    public static final int     FLAGS_FEATURED                        = 0x00008000;
    public static final int     FLAGS_GROUP_PREMIUM                   = 0x00010000;
    public static final int     FLAGS_FACES                           = 0x00020000;
    public static final int     FLAGS_ITEM_LOCAL_TRANSIENT            = 0x00040000;
    public static final int     FLAGS_HIDDEN                          = 0x00080000;
    public static final int     FLAGS_NOTIFIED                        = 0x00100000;
    public static final int     FLAGS_PREVIEW                         = 0x00800000;
    public static final int     FLAGS_ZERO_RATED                      = 0x00200000;
    public static final int     FLAGS_FUZZY_CANDIDATE                 = 0x00400000;

    public static final char    SEARCH_STRING_KEYWORD_SEPARATOR       = ' ';
    /**
     * Share state constants
     */
    public static final int     SHARE_STATE_UNKNOWN                   = 0x00000000;
    public static final int     SHARE_STATE_MINE                      = 0x00000001;
    public static final int     SHARE_STATE_BY_ME                     = 0x00000002;
    public static final int     SHARE_STATE_TO_ME                     = 0x00000004;
    public static final int     SHARE_STATE_TO_ME_AS_ROOT             = 0x00000008;
    public static final int     SHARE_STATE_PUBLIC                    = 0x00000010;
    /**
     * Covers the low eight bits, which include every share state defined above.
     */
    public static final int     SHARE_STATE_ANY                       = 0x000000FF;

    /**
     * Returned by getShareDurationLimit to mean no time limit.
     */
    public static final int SHARE_DURATION_NOT_RESTRICTED         = 0;

    /*
     * Media property names
     *
     * Any property set to an entity in the media library as either a database column name or a key in the field map of
     * a media library entity should be given a name here (with a comment indicating the class of objects to which the
     * field for such name is set).
     */
    public static final MediaProperty PROPERTY_GLOBAL_PERSISTENT_ID   = new MediaProperty("GLOBALPERSISTENTID", 4L);
    public static final MediaProperty PROPERTY_PERSISTENT_ID          = new MediaProperty("PERSISTENTID", 8L);
    public static final MediaProperty PROPERTY_TITLE                  = new MediaProperty("TITLE", 16L);
    public static final MediaProperty PROPERTY_DEVICE_ID              = new MediaProperty("DEVICEID", 32L);
    public static final MediaProperty PROPERTY_LAST_MODIFICATION_DATE = new MediaProperty("LASTMODIFICATIONDATE", 64L);
    public static final MediaProperty PROPERTY_LIBRARY_INSERTION_DATE = new MediaProperty("LIBRARYINSERTIONDATE", 128L);
    public static final MediaProperty PROPERTY_DESCRIPTION            = new MediaProperty("DESCRIPTION", 256L);
    public static final MediaProperty PROPERTY_SHARE_STATE            = new MediaProperty("SHARESTATE", 512L);
    public static final MediaProperty PROPERTY_FLAGS                  = new MediaProperty("FLAGS", 1024L);
    public static final MediaProperty PROPERTY_TITLE_NORMALIZED       = new MediaProperty("TITLE_NORMALIZED", 1L);
    public static final MediaProperty PROPERTY_LOCATION_NAME          = new MediaProperty("LOCATION_NAME", 2048L);
    public static final MediaProperty PROPERTY_LOCATION_CITY             = new MediaProperty("CITY", 1L);
    public static final MediaProperty PROPERTY_LOCATION_REGION             = new MediaProperty("REGION", 1L);
    public static final MediaProperty PROPERTY_LOCATION_COUNTRY             = new MediaProperty("COUNTRY", 1L);
    public static final MediaProperty PROPERTY_RELEASE_DATE           = new MediaProperty("RELEASEDATE", 4096L);
    public static final MediaProperty PROPERTY_OWNERID                = new MediaProperty("OWNERID", 2L);

    private List<ShareParticipant> mSharedToParticipant = null;
    private List<ShareParticipant> mSharedFromParticipant = null;
    private ShareEvent mConversationEvent = null;
    /*
     * Constructors
     */

    /**
     * Constructor.
     *
     * @param  fields
     *   media field map with local property fields to associate with
     *   this media entity; may be {@code null}
     * @param  initialized
     *   {@code true} if field map is initialized property-wise
     */
    public MediaEntity(final Map<MediaProperty, Object> fields, boolean initialized) {
        // fields may be null; the no-argument and one-argument constructors both pass initialized
        // as true.
        super(fields, initialized);
    }

    public MediaEntity() {
        this(null, true);
    }
    public MediaEntity(Map<MediaProperty, Object> fields) {
        this(fields, true);
    }

    /**
     * Gets value of globalPersistentID for entity
     *
     * @return
     *   globalPersistentID for entity if set; {@code null} otherwise
     */
    public String getGlobalPersistentID() {
        return getValueForStringProperty(PROPERTY_GLOBAL_PERSISTENT_ID);
    }

    /**
     * Sets value of globalPersistentID for entity.
     *
     * @param  globalPersistentID
     *   new globalPersistentID for entity
     */
    public void setGlobalPersistentID(final String globalPersistentID) {
        // Every set is logged at verbose level, including null values.
        TagLogger.verbose(TAG, "setGlobalPersistentID: " + globalPersistentID);
        setValueForStringProperty(PROPERTY_GLOBAL_PERSISTENT_ID, globalPersistentID);
    }

    /**
     * Gets value of persistent ID for entity
     *
     * @return
     *   persistent ID for entity if set; {@code null} otherwise
     */
    public String getPersistentID() {
        return getValueForStringProperty(PROPERTY_PERSISTENT_ID);
    }

    /**
     * Sets value of persistent ID for entity.
     *
     * @param  persistentID
     *   new persistent ID for entity
     */
    public void setPersistentID(String persistentID) {
        setValueForStringProperty(PROPERTY_PERSISTENT_ID, persistentID);
    }

    /**
     * Gets value of title for entity.
     *
     * @return
     *   title for entity if set; {@code null} otherwise
     */
    public String getTitle() {
        return getValueForStringProperty(PROPERTY_TITLE);
    }

    /**
     * Sets value of title for entity.
     *
     * @param  title
     *   new title for entity
     */
    public void setTitle(final String title) {
        setValueForStringProperty(PROPERTY_TITLE, title);
    }

    /**
     * Gets augmented title for entity, if available.
     *
     * @return
     *   title for entity, augmented with some value, if set; {@code null}
     *   otherwise
     */
    public String getAugmentedTitle() {
        return getTitle();
    }

    /**
     * Gets value of device identifier property
     *
     * @return
     *   device identifier if set; {@code null} otherwise
     */
    public String getDeviceID() {
        return getValueForStringProperty(PROPERTY_DEVICE_ID);
    }

    /**
     * Sets value for device identifier.
     *
     * @param  id
     *   device identifier
     */
    public void setDeviceID(final String id) {
        setValueForStringProperty(PROPERTY_DEVICE_ID, id);
    }

    /**
     * Gets the last observed modification date for this object.
     *
     * @return
     *   Date object for last observed modification date; {@code
     *   null} if not defined
     */
    public Date getLastModificationDate() {
        return getValueForDateProperty(PROPERTY_LAST_MODIFICATION_DATE);
    }

    /**
     * Sets the last observed date this object was modified.
     *
     * @param  date
     *   Date object for last observed modification date
     */
    public void setLastModificationDate(final Date date) {

        // A non-null date is written only when doNotMoveBackDate returns non-null for it. A null
        // date is always written, which clears the value.
        if (date != null) {
            // check here for moving back date
            if (doNotMoveBackDate(date, PROPERTY_LAST_MODIFICATION_DATE) != null) {
                setValueForDateProperty(PROPERTY_LAST_MODIFICATION_DATE, date);
            }
        } else {
            setValueForDateProperty(PROPERTY_LAST_MODIFICATION_DATE, date);
        }
    }

    /**
     * Gets the first date on which this object was observed in the library.
     *
     * @return
     *  Date object for the earliest known library presence date; {@code
     *  null} if not defined
     */
    public Date getLibraryInsertionDate() {
        return getValueForDateProperty(PROPERTY_LIBRARY_INSERTION_DATE);
    }

    /**
     * Sets the first date the this property was observed in the media
     * library.
     *
     * @param  date
     *   Date object for earliest known library insertion date
     */
    public void setLibraryInsertionDate(final Date date) {
        // Same rule as setLastModificationDate: a non-null date is stored only if
        // doNotMoveBackDate returns non-null, while null is always stored.
        if (date != null) {
            if (doNotMoveBackDate(date, PROPERTY_LIBRARY_INSERTION_DATE) != null) {
                setValueForDateProperty(PROPERTY_LIBRARY_INSERTION_DATE, date);
            }
        } else {
            setValueForDateProperty(PROPERTY_LIBRARY_INSERTION_DATE, date);
        }
    }

    /**
     * Gets release date of the album/artist/association
     *
     * @return release date, if any
     */
    public Date getReleaseDate() {
        return getValueForDateProperty(PROPERTY_RELEASE_DATE);
    }

    /**
     * Sets release date for the album/artist/association
     *
     * @param  date
     *   release date
     */
    public void setReleaseDate(final Date date) {
        // Unlike the two dates above, the release date is written without any check.
        setValueForDateProperty(PROPERTY_RELEASE_DATE, date);
    }

    /**
     * Gets value of description for entity.
     *
     * @return
     *   description for entity if set; {@code null} otherwise
     */
    public String getDescription() {
        return getValueForStringProperty(PROPERTY_DESCRIPTION);
    }

    /**
     * Sets value of description for entity.
     *
     * @param  description
     *   new description for entity
     */
    public void setDescription(final String description) {
        setValueForStringProperty(PROPERTY_DESCRIPTION, description);
    }

    /**
     * Gets library share state for entity.
     *
     * @return
     *   library share state for entity
     */
    public int getShareState() {
        return getValueForIntProperty(PROPERTY_SHARE_STATE);
    }

    /**
     * Sets library share state for entity.
     *
     * @param  state
     *   library share state for entity
     */
    public void setShareState(final int state) {
        setValueForIntProperty(PROPERTY_SHARE_STATE, state);
    }

    /**
     * Gets flags for entity.
     *
     * @return
     *   flags for entity
     */
    public int getFlags() {
        return getValueForIntProperty(PROPERTY_FLAGS);
    }

    /**
     * Sets flags for entity.
     *
     * @param  flags
     *   flags for entity
     */
    public void setFlags(final int flags) {
        setValueForIntProperty(PROPERTY_FLAGS, flags);
    }


    /**
     * Gets device object for the device identifier for this media
     * entity
     *
     * @return
     *   device object for this media entity
     */
    public Device getDevice() {
        // Looks the device up by the stored device ID; getDeviceTypeMask handles a null result.
        return DeviceManager.getInstance().getDeviceByName(getDeviceID());
    }

    /**
     * Gets mask of the types of device with which this media
     * entity is associated
     *
     * @return
     *   mask associated with type(s) of device with which this media
     *   entity is associated
     */
    public int getDeviceTypeMask() {
        final Device device = getDevice();

        // 0 when no device is found for the device ID.
        return device != null ? device.getType() : 0;
    }

    /**
     * Gets value identifying whether this entity has been flagged as a
     * new or recently observed entity.
     *
     * @return
     *   {@code true} if this entity has been flagged as a new or
     *   recently observed entity; {@code false} otherwise
     */
    public boolean isNew() {
        ShareEvent event = getConversationEvent();
        // Does not read FLAGS_NEW. The answer comes only from the conversation event: a share-from
        // event whose flag is not set.
        return event != null && event.isShareFrom() && !event.isFlagSet();
    }

    /**
     * Gets value identifying whether this entity has been flagged as a default
     * item in its parent group.
     *
     * @return
     *   {@code true} if this entity has been flagged as a default item in its
     *   parent group; {@code false} otherwise
     */
    public final boolean isDefaultItem() {
        return (getFlags() & MediaEntity.FLAGS_DEFAULT_ITEM) != 0;
    }

    /**
     * Gets value identifying whether this entity has been flagged as a preview item
     *
     * @return
     *   {@code true} if this entity has been flagged as a preview item; {@code false} otherwise
     */
    public final boolean isPreview() {
        return (getFlags() & MediaEntity.FLAGS_PREVIEW) != 0;
    }

    /**
     * Sets or clears the item as a preview flag based on the passed parameter
     * @param isPreview {@code true} if this entity has been flagged as a preview item; {@code false} otherwise
     */
    public final void setIsPreview(final boolean isPreview) {
        // Changes only the preview bit and keeps all other flags as they were.
        setFlags(isPreview ? getFlags() | FLAGS_PREVIEW : getFlags() & ~FLAGS_PREVIEW);
    }

    /**
     * Gets value identifying whether this entity is a virtual
     * object.
     *
     * @return
     *   {@code true} if this entity is a virtual object; {@code false}
     *   otherwise
     */
    public boolean isVirtual() {
        // These type checks all default to false. AlbumGroup and EventGroup override their own
        // check as final true, and DynamicGroup overrides isDynamicGroup with true.
        return false;
    }

    /**
     * Gets value identifying whether this entity is a playable
     * object
     *
     * @return
     *   {@code true} if this entity is a playable object; {@code false}
     *   otherwise
     */
    public boolean isPlayable() {
        return false;
    }

    /**
     * Indicates if this entity is a custom action item.
     *
     * @return
     *   {@code true} if this is a custom action item; {@code false} otherwise.
     */
    public boolean isCustomAction() {
        return false;
    }

    /**
     * Gets value identifying if this entity is a video item.
     *
     * @return
     *   {@code true} if this entity is a video item; {@code false} otherwise
     */
    public boolean isVideo() {
        return false;
    }

    /**
     * Gets value identifying if this entity is a photo item.
     *
     * @return
     *   {@code true} if this entity is a photo item; {@code false} otherwise
     */
    public boolean isPhoto() {
        return false;
    }

    /**
     * Gets value identifying if this entity is a audio item.
     *
     * @return
     *   {@code true} if this entity is a audio item; {@code false} otherwise
     */
    public boolean isAudio() {
        return false;
    }

   /**
     * Gets value identifying whether this object is a RealTimes group object
     *
     * @return
     *   {@code true} if this object is a RealTimes group object; {@code false} otherwise
     */
     public boolean isRealTimesGroup() {
        return false;
    }

   /**
    * Gets value identifying whether this object is a suggestedRealTimes group object
    *
    * @return
    *   {@code true} if this object is a suggestedRealTimes group object; {@code false} otherwise
    */
    public boolean isSuggestedRealTimesGroup() {
       return false;
     }

    /**
     * Gets value identifying whether this object is a RealTimesSaved group object
     *
     * @return
     *   {@code true} if this object is a RealTimesSaved group object; {@code false} otherwise
     */
    public boolean isSavedRealTimesGroup() {
        return false;
    }

    /**
     * Gets value identifying whether this object is a real times video
     *
     * @return
     *   {@code true} if this object is a real time videos; {@code false} otherwise
     */
    public boolean isRealTimesVideo() {
        return false;
    }

    /**
     * @return
     *  {@code true} if a curated RealTimes Group, false otherwise
     */
    public boolean isCuratedRealTimesGroup() {
        return false;
    }

    /**
     * Indicates if this is a collection of {@link MediaItem}
     * objects that take place close to each other in time and space (eg: the
     * items in a RealTimes object).
     *
     * @return
     *   {@code true} if this object is an event group; {@code false}
     *   otherwise
     */
    public boolean isEventGroup() {
        return false;
    }

    /**
     * Indicates if this is an album group.
     *
     * @return
     *   {@code true} if this object is an album group; {@code false}
     *   otherwise
     */
    public boolean isAlbumGroup() {
        return false;
    }

    /**
     * Indicates if this is an item from the local media library
     *
     * @return
     *   {@code true} if this object is an local media library item;
     *   {@code false} otherwise
     */
    public boolean isExternal() {
        return false;
    }

    /**
     * Indicates if this is a collection of {@link VirtualMediaItem} objects produced by a dynamic grouping
     * scheme (eg: the groups shown by the library app).
     *
     * @return
     *   {@code true} if this is a dynamic group; {@code false}
     *   otherwise
     */
    public boolean isDynamicGroup() {
        return false;
    }


    /**
     * Sets {@link #mSharedFromParticipant}
     * @param participants
     */
    public void setSharedFromParticipants(List<ShareParticipant> participants) {
        // Stores the caller's list itself. Passing null makes the getter create a new empty list
        // on its next call.
        mSharedFromParticipant = participants;
    }

    /**
     * Convenience getter method.
     *
     * @return  list of all share participants for the shared entity; see
     *          {@link #mSharedFromParticipant}
     */
    public List<ShareParticipant> getSharedFromParticipants() {
        // Creates the list on first use so callers never get null. Later changes to the returned
        // list are kept in this entity.
        if (mSharedFromParticipant == null) {
            mSharedFromParticipant = new ArrayList<ShareParticipant>(1);
        }
        return mSharedFromParticipant;
    }

    /**
     * Sets {@link #mSharedToParticipant}
     * @param participants
     */
    public void setSharedToParticipants(List<ShareParticipant> participants) {
        mSharedToParticipant = participants;
    }

    /**
     * Convenience getter method.
     *
     * @return  list of all share participants for the shared entity; see
     *          {@link #mSharedToParticipant}
     */
    public List<ShareParticipant> getSharedToParticipants() {
        // Same lazy creation as getSharedFromParticipants. The stored list is returned, not a
        // copy.
        if (mSharedToParticipant == null) {
            mSharedToParticipant = new ArrayList<ShareParticipant>(1);
        }
        return mSharedToParticipant;
    }

    /**
     * Sets {@link #mConversationEvent}
     *
     * @param event
     */
    public void setConversationEvent(final ShareEvent event) {
        mConversationEvent = event;
    }

    /**
     * Convenience getter method.
     *
     * @return  ShareEvent object if a share event exists for the MediaEntity; see {@link #mConversationEvent}
     */
    public ShareEvent getConversationEvent() {
        return mConversationEvent;
    }

    /**
     * Produces a new share event object for the current MediaItem
     * object.  (For new {@link MediaEntity} subclasses, the
     * correct implementation for this method should return an
     * object of one of the subclasses of {@link ShareByMeEvent}.
     *
     * @return  new share event object
     */
    public abstract ShareEvent createNewShareByMeEvent();

    /**
     * Produces a new share event object for the current MediaItem
     * object.  (For new {@link MediaEntity} subclasses, the
     * correct implementation for this method should return an
     * object of one of the subclasses of {@link ShareToMeEvent}.
     *
     * @return  new share event object
     */
    public abstract ShareEvent createNewShareToMeEvent();

    /**
     * Retrieves the date on which this group was shared.
     *
     * @return  Date object for most recent share through share event manager; {@code null} if not shared
     */
    public Date getShareDate() {
        final ShareEvent event = getConversationEvent();

        // Null when there is no conversation event.
        return event != null ? event.getShareDate() : null;
    }

    /**
     * Convenience setter for the location name field
     * @param name
     */
    public void setLocationName(final String name) {
        setValueForStringProperty(PROPERTY_LOCATION_NAME, name);
        // Changing the location name also clears PROPERTY_TITLE_NORMALIZED; setTitle does not.
        resetSearchFlag();
    }

    /**
     * Getter for the location name field.
     *
     * @return
     *   empty string; subclasses return the actual location name
     */
    public String getLocationName() {
        // Does not read the PROPERTY_LOCATION_NAME value written by setLocationName. Subclasses
        // must override this to expose it.
        return "";
    }

    public String getLocationCity() {
        return "";
    }
    public String getLocationRegion() {
        return "";
    }
    public String getLocationCountry() {
        return "";
    }

    /**
     * Gets days for lifetime of entity.
     *
     * @return
     *   number of days for lifetime of entity
     */
    public double getShareDurationLimit () {
        // SHARE_DURATION_NOT_RESTRICTED, which is 0, means no limit.
        return SHARE_DURATION_NOT_RESTRICTED;
    }

    /**
     * Gets media entity owner ID.
     *
     * @return
     *   media entity owner ID
     */
    public String getOwnerID() {
        return getValueForStringProperty(PROPERTY_OWNERID);
    }

    /**
     * Sets media entity owner ID.
     *
     * @param  id
     *   media entity owner ID
     */
    public void setOwnerID(final String id) {
        setValueForStringProperty(PROPERTY_OWNERID, id);
    }

    /**
     * Reset the search flag field for this MediaEntity
     */
    protected void resetSearchFlag() {
        // Clearing the normalized title is the whole reset. Only this property changes.
        setValueForStringProperty(PROPERTY_TITLE_NORMALIZED, null);
    }
    /*
     * Overridden methods
     */

    @Override
    protected long contentValuesEquals(final Map<MediaProperty, Object> fields, boolean bCompareIds) {

        // Names the last-modification date, the insertion date and the normalized title for the
        // three-argument overload. The set is rebuilt on every call.
        HashSet<MediaProperty> set = new HashSet<MediaProperty>(3);

        set.add(PROPERTY_LAST_MODIFICATION_DATE);
        set.add(PROPERTY_LIBRARY_INSERTION_DATE);
        set.add(PROPERTY_TITLE_NORMALIZED);

        return contentValuesEquals(fields, set, bCompareIds);
    }

    /**
     * Returns the ID used to keep track of the ShareEvent related to this MediaEntity
     *
     * @return ID used for share event manager tracking; {@code null} if no association present
     */
    public String getRelatedShareID() {
        final ShareEvent event = getConversationEvent();

        // Null when there is no conversation event.
        return event != null ? event.getEventId() : null;
    }

    /**
     * Gets value identifying whether this entity has been flagged as edited.
     *
     * @return
     *   {@code true} if this entity has been flagged as edited; {@code false}
     *   otherwise
     */
    public boolean isEdited() {
        return (getFlags() & MediaEntity.FLAGS_EDITED) != 0;
    }

    /**
     * Gets value identifying whether this entity has been flagged as hidden.
     *
     * @return
     *   {@code true} if this entity has been flagged as hidden;
     *   {@code false} otherwise
     */
    public boolean isHidden() {
        return (getFlags() & MediaEntity.FLAGS_HIDDEN) != 0;
    }

    /**
     * Sets value identifying whether this entity has been flagged as hidden.
     *
     * @param  hidden
     *   {@code true} if this entity has been flagged as hidden;
     *   {@code false} otherwise
     */
    public void setHidden(final boolean hidden) {
        final int flags = getFlags();

        // Sets or clears only the hidden bit and keeps all other flags.
        setFlags((hidden) ? (flags | MediaEntity.FLAGS_HIDDEN) : (flags & ~MediaEntity.FLAGS_HIDDEN));
    }
}
