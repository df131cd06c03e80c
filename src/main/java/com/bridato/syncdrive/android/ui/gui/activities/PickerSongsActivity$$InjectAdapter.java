package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.model.appenrich.Appenrich;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger Injector auto-generated from PickerSongsActivity and it's super classes.
 */
public final class PickerSongsActivity$$InjectAdapter extends Binding<PickerSongsActivity>
        implements MembersInjector<PickerSongsActivity>, Provider<PickerSongsActivity> {
    /**
     * Fills mAppenrich, then hands inherited fields to the SongsActivity members binding.
     */
    private Binding<Appenrich> appenrichBinding;
    private Binding<SongsActivity> songsActivityBinding;

    public PickerSongsActivity$$InjectAdapter() {
        // Provider key, members key, not a singleton, and the class that requires it.
        super("com.bridato.syncdrive.android.ui.gui.activities.PickerSongsActivity", "members/com.bridato.syncdrive.android.ui.gui.activities.PickerSongsActivity", false, PickerSongsActivity.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        appenrichBinding = (Binding<Appenrich>) linker.requestBinding("com.bridato.syncdrive.android.model.appenrich.Appenrich", PickerSongsActivity.class, getClass().getClassLoader());
        // Members-only binding for the superclass. The trailing flags say it needs no injections
        // of its own and is a library binding.
        songsActivityBinding = (Binding<SongsActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.SongsActivity", PickerSongsActivity.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Used internally obtain dependency information, such as for circular
     * dependency detection.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(appenrichBinding);
        // Both are member-injection dependencies. Construction uses the no-argument constructor,
        // so getBindings stays empty.
        injectMembersBindings.add(songsActivityBinding);
    }

    /**
     * Returns a fully-injected instance of this class.
     */
    @Override
    public PickerSongsActivity get() {
        PickerSongsActivity result = new PickerSongsActivity();
        // attach must have run first, or the bindings used in injectMembers are null.
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@literal @}{@code Inject} fields and methods in the given
     * instance and its supertype.
     */
    @Override
    public void injectMembers(PickerSongsActivity object) {
        object.mAppenrich = appenrichBinding.get();
        songsActivityBinding.injectMembers(object);
    }

}
