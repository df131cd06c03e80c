/*
 * Dagger binding that builds the AddCollectionToPlayNowState: attach looks up the Log binding,
 * getDependencies reports it so it can be linked, and get passes its value to the constructor.
 */
package com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks;

import com.minonia.android.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AddCollectionToPlayNowState$$InjectAdapter extends Binding implements Provider {
    private Binding<com.minonia.android.util.Log> log;

    public AddCollectionToPlayNowState$$InjectAdapter() {
        // The true flag asks Dagger to keep one instance, matching the class's @Singleton, so
        // every task shares one id counter.
        super("com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToPlayNowState", "members/com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToPlayNowState", true, AddCollectionToPlayNowState.class);
    }

    @Override
    public final void attach(Linker linker) {
        log = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", AddCollectionToPlayNowState.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
        getBindings.add(log);
    }

    @Override
    public final Object get() {
        return new AddCollectionToPlayNowState(log.get());
    }
}
