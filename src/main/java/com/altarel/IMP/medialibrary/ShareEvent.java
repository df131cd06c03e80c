package com.altarel.IMP.medialibrary;

import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The parent class for the events where you shared with someone (thus share to) or someone has shared
 * with you (share from)
 */
public abstract class ShareEvent extends MediaEntity2 {

    /**
     * defines the event id property, stored as a string
     */
    public static final MediaProperty eventId = new MediaProperty("EVENTID", 1L);
    /**
     * defines the shared date property
     */
    public static final MediaProperty shareDate = new MediaProperty("SHAREDATE", 1L);
    /**
     * defines the share note property
     */
    public static final MediaProperty shareNote = new MediaProperty("SHARENOTE", 1L);
    /**
     * defines the event type property
     */
    public static final MediaProperty eventType = new MediaProperty("EVENTTYPE", 1L);

    /**
     * Flag bits for the event. isFlagSet reads only bit 0, so flags 1 or 3 count as set and 2 does
     * not.
     */
    public static final MediaProperty eventFlags = new MediaProperty("EVENTFLAGS", 1L);

    // the share participants of the event
    private List<ShareParticipant> participants = new ArrayList<>();

    /**
     * Package-visible. setShareUrl leaves it unchanged when given null, so an earlier URL survives
     * a null update.
     */
    URL shareUrl;

    /**
     * list of entities shared in the activity
     */
    private List<MediaEntity> entities = new ArrayList<MediaEntity>();

    /**
     * creates a new share event object
     */
    public ShareEvent() {
    }

    /**
     * creates a share event item from the content values passed in
     *
     * @param values the values used to create the object
     */
    public ShareEvent(Map<MediaProperty, Object> values, boolean isNew) {
        super(values, isNew);
    }

    public String getEventId() {
        return getValueForStringProperty(eventId);
    }

    public void setEventId(String eventId) {
        this.setValueForStringProperty(ShareEvent.eventId, eventId);
    }

    public Date getShareDate() {
        return getValueForDateProperty(shareDate);
    }

    public void setShareDate(Date shareDate) {
        if (shareDate != null) {
            // A non-null date is written only when doNotMoveBackDate returns non-null. A null date
            // always goes straight to the property.
            if (doNotMoveBackDate(shareDate, ShareEvent.shareDate) != null)
                this.setValueForDateProperty(ShareEvent.shareDate, shareDate);
        } else
            this.setValueForDateProperty(ShareEvent.shareDate, shareDate);
    }

    public String getShareNote() {
        return getValueForStringProperty(shareNote);
    }

    public void setShareNote(String shareNote) {
        this.setValueForStringProperty(ShareEvent.shareNote, shareNote);
    }

    public int getEventFlags() {
        return getValueForIntProperty(eventFlags);
    }

    public void setEventFlags(int flags) {
        setValueForIntProperty(eventFlags, flags);
    }

    public abstract boolean isShareFrom();

    public abstract boolean isShareTo();

    public abstract long getItemsShared();

    public abstract long getSharedRef();

    // returns true if the lowest event flag bit is set
    public boolean isFlagSet() {
        return ((getEventFlags() & 1) != 0);
    }

    /**
     * returns the first participant in the event list if it exists
     */
    public ShareParticipant getFirstParticipant() {
        // Returns null rather than throwing when the event has no participants.
        return (participants.size() > 0) ? participants.get(0) : null;
    }

    /**
     * returns a list of participants
     */
    public final List<ShareParticipant> getParticipants() {
        // This is the live list, so callers that add or remove entries change this event.
        return participants;
    }

    /**
     * sets the participant list
     */
    public final void setParticipants(List<ShareParticipant> participants) {
        // The caller's list becomes the event's list, so later changes by either side are shared.
        this.participants = participants;
    }

    /**
     * list of entities in the event
     */

    public void setEntities(List<MediaEntity> entities) {
        this.entities = entities;
    }

    public int getEventType() {
        return getValueForIntProperty(eventType);
    }

    /**
     * Protected so that only subclasses fix the type. Their constructors use 1 for a single item
     * and 2 for a group.
     */
    protected void setEventType(int eventType) {
        this.setValueForIntProperty(ShareEvent.eventType, eventType);
    }

    public void setShareUrl(String shareUrl) {
        if (shareUrl != null) {
            this.shareUrl = new URL(shareUrl);
        }
    }
}
