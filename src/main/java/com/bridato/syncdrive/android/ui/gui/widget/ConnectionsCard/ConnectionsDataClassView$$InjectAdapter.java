/*
 * Supplies the four dependencies of ConnectionsDataClassView through Dagger's members-injection
 * protocol. attach resolves a binding for each key and keeps it in a field. getDependencies
 * reports those bindings as members-injection dependencies. injectMembers copies each binding's
 * current value into the view's matching field, including the preferences end point this view
 * needs beyond the card's set. attach must run first, or injectMembers dereferences null bindings.
 */
package com.bridato.syncdrive.android.ui.gui.widget.ConnectionsCard;

import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.BundleFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * The Class ConnectionsDataClassView$$InjectAdapter.
 */
public final class ConnectionsDataClassView$$InjectAdapter extends Binding<ConnectionsDataClassView> implements MembersInjector<ConnectionsDataClassView>
{
    /**
     * Each field stays null until attach resolves its binding.
     */
    private Binding<SyncConfigurationPrefHelper> prefHelperBinding;
    private Binding<IntentFactory> intentFactoryBinding;
    private Binding<BundleFactory> bundleFactoryBinding;
    private Binding<PreferencesEndPoint> preferencesBinding;

    public ConnectionsDataClassView$$InjectAdapter()
    {
        // With no provide key, this binding only fills fields of an existing view. The members key
        // names the view class, false marks it as not a singleton, and the class is recorded as
        // the requirer.
        super(null, "members/com.bridato.syncdrive.android.ui.gui.widget.ConnectionsCard.ConnectionsDataClassView", false, ConnectionsDataClassView.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void attach(Linker linker)
    {
        prefHelperBinding = (Binding<SyncConfigurationPrefHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper", ConnectionsDataClassView.class, getClass().getClassLoader());
        intentFactoryBinding = (Binding<IntentFactory>) linker.requestBinding("com.minonia.mockable.android.content.IntentFactory", ConnectionsDataClassView.class, getClass().getClassLoader());
        bundleFactoryBinding = (Binding<BundleFactory>) linker.requestBinding("com.minonia.mockable.android.os.BundleFactory", ConnectionsDataClassView.class, getClass().getClassLoader());
        preferencesBinding = (Binding<PreferencesEndPoint>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", ConnectionsDataClassView.class, getClass().getClassLoader());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectedBindings)
    {
        // These go into the second set because they feed fields, not a constructor.
        injectedBindings.add(prefHelperBinding);
        injectedBindings.add(intentFactoryBinding);
        injectedBindings.add(bundleFactoryBinding);
        injectedBindings.add(preferencesBinding);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void injectMembers(ConnectionsDataClassView connectionsDataClassView)
    {
        connectionsDataClassView.mSyncConfigurationPrefHelper = prefHelperBinding.get();
        connectionsDataClassView.mIntentFactory = intentFactoryBinding.get();
        connectionsDataClassView.mBundleFactory = bundleFactoryBinding.get();
        connectionsDataClassView.mPreferencesEndPoint = preferencesBinding.get();
    }

}
