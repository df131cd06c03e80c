package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Factory of type {@link ComposeSmsActivity}.
 * <p>
 * This class can JustInTime inject an instance of the type.
 * </p>
 */
public final class ComposeSmsActivity$$InjectAdapter
    extends Binding<ComposeSmsActivity>
    implements MembersInjector<ComposeSmsActivity>, Provider<ComposeSmsActivity>
{

    /**
     * Both bindings stay null until attach runs. Calling get or injectMembers before attach fails.
     */
    private Binding<PreferencesEndPoint> preferencesEndPointBinding;
    private Binding<AbstractActivity> abstractActivityBinding;

    public ComposeSmsActivity$$InjectAdapter() {
        // The class is registered under both its plain key and its "members/" key. The false
        // argument means it is not a singleton binding.
        super("com.bridato.syncdrive.android.ui.gui.activities.ComposeSmsActivity", "members/com.bridato.syncdrive.android.ui.gui.activities.ComposeSmsActivity", false, com.bridato.syncdrive.android.ui.gui.activities.ComposeSmsActivity.class);
    }

    /**
     * Link the bindings for the Provider and get the Binding references.
     *
     * @param binder The {@link Linker} object to request the provider
     */
    @SuppressWarnings("unchecked")
    @Override
    public final void attach(Linker binder) {
        preferencesEndPointBinding = (Binding<PreferencesEndPoint>) binder.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", ComposeSmsActivity.class, getClass().getClassLoader());
        // The "members/" key asks only for AbstractActivity's field injection, so fields declared
        // in the superclass are filled as well.
        abstractActivityBinding = (Binding<AbstractActivity>) binder.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.AbstractActivity", ComposeSmsActivity.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Provide the requested type: a new instance with its members injected.
     *
     * @return the requested type instance
     */
    @Override
    public final ComposeSmsActivity get() {
        ComposeSmsActivity result = new ComposeSmsActivity();
        injectMembers(result);
        return result;
    }

    /**
     * Inject the binding instances into the requested type.
     *
     * @param object the object to inject the bindings
     */
    @Override
    public final void injectMembers(ComposeSmsActivity object) {
        object.mPep = preferencesEndPointBinding.get();
        // mPep is assigned first, then the superclass's injected fields.
        abstractActivityBinding.injectMembers(object);
    }

    /**
     * Request the bindings which are required for this type.
     *
     * @param getBindings the injectable bindings which are required for this type.
     * @param injectMembersBindings the injectable bindings for the members of this type.
     */
    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both bindings belong to member injection. getBindings gets nothing because the activity
        // is built with its no-argument constructor.
        injectMembersBindings.add(preferencesEndPointBinding);
        injectMembersBindings.add(abstractActivityBinding);
    }

}
