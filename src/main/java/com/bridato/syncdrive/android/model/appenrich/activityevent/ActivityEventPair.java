/*
 * Groups a start event and a stop event under a key. Two pairs are equal when their keys match,
 * whatever their events hold.
 */
package com.bridato.syncdrive.android.model.appenrich.activityevent;

public final class ActivityEventPair {
    private String key;
    private ActivityEvent start;
    private ActivityEvent stop;

    public final ActivityEvent getStart() {
        return start;
    }

    public final ActivityEvent getStop() {
        return stop;
    }

    @Override
    public final boolean equals(Object o) {
        boolean isEqual;
        if (!(o instanceof ActivityEventPair)) {
            isEqual = false;
        } else {
            ActivityEventPair that = (ActivityEventPair) o;
            // Only the key is compared, and it is dereferenced, so a pair with a null key throws
            // here.
            isEqual = this.key.equals(that.key);
        }
        return isEqual;
    }
}
