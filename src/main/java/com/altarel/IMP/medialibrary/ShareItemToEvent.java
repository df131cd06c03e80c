package com.altarel.IMP.medialibrary;

/**
 * this event defines an event where you have shared a single item with someone
 */
public class ShareItemToEvent extends ShareToEvent {
    /**
     * creates a new item to event
     */
    public ShareItemToEvent() {
        // event type 1: single item
        this.setEventType(1);
    }

}
