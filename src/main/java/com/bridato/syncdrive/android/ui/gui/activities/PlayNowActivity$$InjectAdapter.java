/*
 * Dagger binding for PlayNowActivity. attach looks up bindings for the three injected fields and
 * for AbstractLauncherActivity's members, and getDependencies reports them for graph checks.
 * injectMembers fills this class's fields, then hands the object to the superclass members
 * binding. get builds an activity with the no-argument constructor and injects it, so attach must
 * have run before get or injectMembers.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.ui.cast.CastManager;
import com.bridato.syncdrive.android.ui.util.FragmentMenuHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger Injector auto-generated from PlayNowActivity and it's super classes.
 */
public final class PlayNowActivity$$InjectAdapter extends Binding<PlayNowActivity> implements MembersInjector<PlayNowActivity>, Provider<PlayNowActivity> {
    private Binding<PreferencesEndPoint> preferencesBinding;
    private Binding<FragmentMenuHelper> fragmentMenuHelperBinding;
    private Binding<CastManager> castManagerBinding;
    private Binding<AbstractLauncherActivity> activityBinding;

    /**
     * Registers under both the provider key and the members/ key; the false argument marks the
     * binding as not a singleton.
     */
    public PlayNowActivity$$InjectAdapter() {
        super("com.bridato.syncdrive.android.ui.gui.activities.PlayNowActivity", "members/com.bridato.syncdrive.android.ui.gui.activities.PlayNowActivity", false, PlayNowActivity.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        preferencesBinding = (Binding<PreferencesEndPoint>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", PlayNowActivity.class, getClass().getClassLoader());
        fragmentMenuHelperBinding = (Binding<FragmentMenuHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FragmentMenuHelper", PlayNowActivity.class, getClass().getClassLoader());
        castManagerBinding = (Binding<CastManager>) linker.requestBinding("com.bridato.syncdrive.android.ui.cast.CastManager", PlayNowActivity.class, getClass().getClassLoader());
        // The members/ key asks only for field injection of the superclass, not for a provider of
        // new instances.
        activityBinding = (Binding<AbstractLauncherActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.AbstractLauncherActivity", PlayNowActivity.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Used internally obtain dependency information, such as for circular
     * dependency detection.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four bindings go into the members set; the activity takes no constructor arguments,
        // so the get set stays empty.
        injectMembersBindings.add(preferencesBinding);
        injectMembersBindings.add(fragmentMenuHelperBinding);
        injectMembersBindings.add(castManagerBinding);
        injectMembersBindings.add(activityBinding);
    }

    /**
     * Returns a fully-injected instance of this class.
     */
    @Override
    public PlayNowActivity get() {
        PlayNowActivity result = new PlayNowActivity();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@literal @}{@code Inject} fields and methods in the given
     * instance and its supertype.
     */
    @Override
    public void injectMembers(PlayNowActivity object) {
        // The fields are assigned directly, so they must not be private in PlayNowActivity; each
        // get() asks the bound provider for a value.
        object.mPreferencesEndPoint = preferencesBinding.get();
        object.mFragmentMenuHelper = fragmentMenuHelperBinding.get();
        object.castManager = castManagerBinding.get();
        // Superclass fields are injected after this class's own fields.
        activityBinding.injectMembers(object);
    }

}
