/*
 * Base Service that injects its dependencies through the Application, which must implement
 * Injector, during onCreate.
 */
package com.bridato.syncdrive.android.model.application;

import android.app.Service;

import com.minonia.android.di.Injector;

public abstract class InjectedService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        Injector injector = (Injector) getApplication();
        injector.inject(this);
    }

}
