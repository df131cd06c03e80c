/*
 * Represents one named event marked START or STOP at a time value. It prints as
 * name:action:formatted date, and two events are equal when their name, action and time all match.
 */
package com.bridato.syncdrive.android.model.appenrich.activityevent;

import com.bridato.syncdrive.android.model.appenrich.utils.DateUtils;

public final class ActivityEvent {
    private String name;
    private Action action;
    private long time;

    public enum Action {START, STOP}

    @Override
    public final String toString() {
        return String.format("%s:%s:%s", name, action.name(), DateUtils.formatDate(time));
    }

    @Override
    public final boolean equals(Object o) {
        boolean isEqual;
        if (!(o instanceof ActivityEvent)) {
            isEqual = false;
        } else {
            ActivityEvent that = (ActivityEvent) o;
            // Action is an enum, so == compares it. Name is dereferenced here, so comparing an
            // event whose name is null throws.
            isEqual = this.action == that.action &&
                    this.name.equals(that.name) &&
                    this.time == that.time;
        }
        return isEqual;
    }
}
