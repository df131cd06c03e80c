package com.altarel.IMP.medialibrary;

/**
 * this event defines an event where someone has shared a group of items with you
 */
public class ShareGroupFromEvent extends ShareFromEvent {
    /**
     * creates a new share group from event
     */
    public ShareGroupFromEvent() {
        // event type 2: group
        setEventType(2);
    }
}
