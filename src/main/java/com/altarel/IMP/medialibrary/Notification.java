package com.altarel.IMP.medialibrary;

import java.util.Map;

/**
 * Base class of the notifications in the media library.
 */
public abstract class Notification extends MediaEntity2 {
    // ===============
    // NOTIFICATION SPECIFIC PROPERTY DEFINITIONS
    // ==============

    /** The Constant notificationId. */
    public final static MediaProperty notificationId = new MediaProperty("NOTIFICATIONID", 1L);

    /** The Constant notificationType. */
    public final static MediaProperty notificationType = new MediaProperty("PROPERTYNOTIFICATIONTYPE", 8L);

    /** The Constant mediaEntityPersistentId. */
    public final static MediaProperty mediaEntityPersistentId = new MediaProperty("NOTIFICATIONMEDIAENTITYPID", 1L);

    /** The Constant mediaEntityType. */
    public final static MediaProperty mediaEntityType = new MediaProperty("NOTIFICATIONMEDIAENTITYTYPE", 1L);

    /** The Constant userId. */
    public final static MediaProperty userId = new MediaProperty("NOTIFICATIONUSERID", 64L);

    /** The Constant userName. */
    public final static MediaProperty userName = new MediaProperty("NOTIFICATIONUSERNAME", 128L);

    /** The Constant firstName. */
    public final static MediaProperty firstName = new MediaProperty("NOTIFICATIONFIRSTNAME", 256L);

    /** The Constant lastName. */
    public final static MediaProperty lastName = new MediaProperty("NOTIFICATIONLASTNAME", 512L);

    /** The Constant snsName. */
    public final static MediaProperty snsName = new MediaProperty("NOTIFICATIONSNAME", 1024L);

    /** The Constant eventId. */
    public final static MediaProperty eventId = new MediaProperty("NOTIFICATIONEVENTID", 1L);

    /** The Constant releaseDate. */
    public final static MediaProperty releaseDate = new MediaProperty("RELEASEDATE", 4096L);

    /** The Constant lastModificationDate. */
    public final static MediaProperty lastModificationDate = new MediaProperty("LASTMODIFICATIONDATE", 8192L);

    /** The Constant comment. */
    public final static MediaProperty comment = new MediaProperty("NOTIFICATIONCOMMENT", 16384L);

    /** The Constant flags. */
    public final static MediaProperty flags = new MediaProperty("NOTIFICATIONFLAGS", 32768L);

    /** The Constant userPictureUrl. */
    public final static MediaProperty userPictureUrl = new MediaProperty("NOTIFICATIONUSERPICTUREURL", 65536L);

    /** The Constant mediaUrl. */
    public final static MediaProperty mediaUrl = new MediaProperty("NOTIFICATIONMEDIAURL", 131072L);

    /** The Constant activityDate. */
    public final static MediaProperty activityDate = new MediaProperty("ACTIVITYDATE", 262144L);

    /** The Constant title. */
    public final static MediaProperty title = new MediaProperty("NOTIFICATIONTITLE", 524288L);

    /**
     * Takes 1L, like notificationId, eventId and the counters below, rather than one of the
     * distinct powers of two used by userId through title.
     */
    public final static MediaProperty commentId = new MediaProperty("NOTIFICATIONCOMMENT_ID", 1L);

    /** The Constant initiatorsCount. */
    public final static MediaProperty initiatorsCount = new MediaProperty("INITIATORSCOUNT", 1L);

    /** The Constant newItemCount. */
    public final static MediaProperty newItemCount = new MediaProperty("NEWALITEMCOUNT", 1L);

    /** The Constant initiators. */
    public final static MediaProperty initiators = new MediaProperty("INITIATORS", 1L);

    /**
     * Instantiates a new notification.
     *
     * @param propertyValues the property values
     * @param retrievedValues the retrieved values
     */
    public Notification(Map<MediaProperty, Object> propertyValues, boolean retrievedValues) {
        // Both arguments go unchanged to MediaEntity2. The no-argument constructor below passes a
        // null map.
        super(propertyValues, retrievedValues);
    }

    /**
     * Convenience constructor with no initial property map; retrievedValues is passed as true.
     */
    public Notification() {
        this(null, true);
    }

    // ===================
    // GETTERS
    // ===================

    /**
     * Gets the notification's unique ID.
     *
     * @return the notification id
     */
    public String getNotificationId() {
        // The ID is read through the string-property accessor inherited from MediaEntity2, keyed
        // by notificationId.
        return getValueForStringProperty(notificationId);
    }


}
