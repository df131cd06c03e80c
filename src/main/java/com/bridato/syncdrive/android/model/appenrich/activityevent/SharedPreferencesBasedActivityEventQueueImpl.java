/*
 * Queue implementation built by injection from a Context and a Log; it declares no methods beyond
 * keeping them.
 */
package com.bridato.syncdrive.android.model.appenrich.activityevent;

import android.content.Context;

import com.minonia.android.util.Log;

import javax.inject.Inject;

public class SharedPreferencesBasedActivityEventQueueImpl implements ActivityEventQueue {

    private final Context context;
    private final Log log;

    @Inject
    public SharedPreferencesBasedActivityEventQueueImpl(Context context, Log log) {
        // Keeps the application context rather than the one passed in, so an Activity context is
        // not held for the queue's lifetime.
        this.context = context.getApplicationContext();
        this.log = log;
    }
}
