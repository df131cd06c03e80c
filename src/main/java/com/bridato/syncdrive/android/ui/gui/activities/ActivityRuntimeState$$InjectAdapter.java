/*
 * Supplies ActivityRuntimeState instances through Dagger 1: attach looks up the Log binding, and
 * get builds the object through its constructor.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.minonia.android.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ActivityRuntimeState$$InjectAdapter extends Binding<ActivityRuntimeState> implements Provider<ActivityRuntimeState> {
    private Binding<Log> logBinding;

    public ActivityRuntimeState$$InjectAdapter() {
        // The provide key lets other bindings request this type. The true flag makes it a
        // singleton, matching the class's @Singleton annotation.
        super("com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState", "members/com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState", true, ActivityRuntimeState.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", ActivityRuntimeState.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Log is listed among the get dependencies, because the constructor needs a fully provided
        // instance, not members injection.
        getBindings.add(logBinding);
    }

    @Override
    public ActivityRuntimeState get() {
        return new ActivityRuntimeState(logBinding.get());
    }

}
