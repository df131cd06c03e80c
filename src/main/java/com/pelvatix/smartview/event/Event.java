/*
 * Names the device lifecycle events that listeners receive.
 */
package com.pelvatix.smartview.event;

public enum Event {
    TV_FOUND,
    TV_LOST,
    TV_NOT_FOUND,
    CONNECTED,
    DISCONNECTED;

    @Override
    public final String toString() {
        return name();
    }
}
