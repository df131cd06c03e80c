/*
 * Queue implementation that gets the SharedPreferences-based queue by injection and keeps it as a
 * delegate; it declares no methods of its own.
 */
package com.bridato.syncdrive.android.model.appenrich.activityevent;

import javax.inject.Inject;

public class CachedActivityEventQueueImpl implements ActivityEventQueue {

    private ActivityEventQueue delegate;

    @Inject
    public CachedActivityEventQueueImpl(SharedPreferencesBasedActivityEventQueueImpl queueStore) {
        this.delegate = queueStore;
    }
}
