package com.altarel.IMP.medialibrary;

/**
 * this event defines an event where someone has shared a single item with you
 */
public class ShareItemFromEvent extends ShareFromEvent {
    /**
     * creates a new item from event
     */
    public ShareItemFromEvent() {
        // event type 1: single item
        setEventType(1);
    }
}
