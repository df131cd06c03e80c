/*
 * Builds a Dagger object graph from the subclass's modules in onCreate, injects the application
 * itself, then serves inject calls for other objects. Calling inject before onCreate finds no
 * graph and throws a NullPointerException.
 */
package com.bridato.syncdrive.android.ui.application;

import android.support.multidex.MultiDexApplication;

import com.minonia.android.di.Injector;

import dagger.ObjectGraph;

public abstract class InjectedApplicationImpl extends MultiDexApplication implements Injector {

    private ObjectGraph objectGraph;

    @Override
    public void onCreate() {
        super.onCreate();
        objectGraph = ObjectGraph.create(getModules());
        objectGraph.inject(this);
    }

    @Override
    public final void inject(Object object) {
        objectGraph.inject(object);
    }

    protected abstract Object[] getModules();

}
