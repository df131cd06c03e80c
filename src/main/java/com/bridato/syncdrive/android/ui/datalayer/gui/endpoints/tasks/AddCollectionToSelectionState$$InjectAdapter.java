/*
 * Dagger binding that builds the AddCollectionToSelectionState from the Log binding that attach
 * requests. The true flag in the constructor marks it singleton, so every selection task shares
 * one id counter, and get passes the logger to the constructor.
 */
package com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks;

import com.minonia.android.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AddCollectionToSelectionState$$InjectAdapter extends Binding implements Provider {
    private Binding<com.minonia.android.util.Log> log;

    public AddCollectionToSelectionState$$InjectAdapter() {
        super("com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToSelectionState", "members/com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToSelectionState", true, AddCollectionToSelectionState.class);
    }

    @Override
    public final void attach(Linker linker) {
        log = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", AddCollectionToSelectionState.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
        getBindings.add(log);
    }

    @Override
    public final Object get() {
        return new AddCollectionToSelectionState(log.get());
    }
}
