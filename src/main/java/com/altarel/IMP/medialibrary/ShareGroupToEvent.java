package com.altarel.IMP.medialibrary;

/**
 * this event defines an event where you have shared a group of items with someone
 */
public class ShareGroupToEvent extends ShareToEvent {
    /**
     * creates a new share group to event
     */
    public ShareGroupToEvent() {
        // event type 2: group
        setEventType(2);
    }
}
