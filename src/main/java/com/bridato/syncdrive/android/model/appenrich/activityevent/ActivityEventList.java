/*
 * Wraps an ActivityEventPair as a two-element list that holds the pair's start and stop events,
 * and keeps the pair itself.
 */
package com.bridato.syncdrive.android.model.appenrich.activityevent;

import java.util.ArrayList;

class ActivityEventList extends ArrayList<ActivityEvent> {
    final ActivityEventPair pair;

    ActivityEventList(ActivityEventPair pair) {
        this.pair = pair;
        // Start event first, then stop event
        add(pair.getStart());
        add(pair.getStop());
    }

    private static final long serialVersionUID = -2548106421666618745L;

}
