/*
 * Singleton that receives the event manager, logger and cached activity-event queue through
 * injection and keeps them in final fields; it declares no methods beyond its constructor.
 */
package com.bridato.syncdrive.android.model.appenrich;

import com.bridato.syncdrive.android.model.appenrich.activityevent.ActivityEventQueue;
import com.bridato.syncdrive.android.model.appenrich.activityevent.CachedActivityEventQueueImpl;
import com.bridato.syncdrive.android.model.appenrich.appevent.AppEventManager;
import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AppenrichActivityLifecycleManager {

    private final AppEventManager appEventManager;
	private final Log log;
    private final ActivityEventQueue activityEventQueue;
    
    @Inject
    public AppenrichActivityLifecycleManager(
			AppEventManager appEventManager,
			Log log,
            CachedActivityEventQueueImpl activityEventQueue) {
        this.appEventManager = appEventManager;
		this.log = log;
        this.activityEventQueue = activityEventQueue;
    }
}
