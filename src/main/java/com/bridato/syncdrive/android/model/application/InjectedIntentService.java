package com.bridato.syncdrive.android.model.application;

import android.app.IntentService;

import com.minonia.android.di.Injector;

public abstract class InjectedIntentService extends IntentService {

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public InjectedIntentService(final String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The Application must implement Injector or this cast throws. Fields are injected after
        // super.onCreate() and before any intent is handled.
        Injector injector = (Injector) getApplication();
        injector.inject(this);
    }

}
