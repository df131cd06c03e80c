/*
 * Supplies the four dependencies of ConnectionsCardView through Dagger's members-injection
 * protocol. The linker first calls attach, which resolves a binding for each dependency key and
 * keeps it in a field. getDependencies then reports those bindings as members-injection
 * dependencies. injectMembers copies each binding's current value into the matching field of a
 * view. attach must run before injectMembers, or the get calls dereference null bindings.
 */
package com.bridato.syncdrive.android.ui.gui.widget.ConnectionsCard;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.BundleFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * The Class ConnectionsCardView$$InjectAdapter.
 */
public final class ConnectionsCardView$$InjectAdapter extends Binding<ConnectionsCardView> implements MembersInjector<ConnectionsCardView>
{
    /**
     * Each field holds the resolved binding for one dependency and stays null until attach runs.
     */
    private Binding<SyncConfigurationPrefHelper> prefHelperBinding;
    private Binding<ApiConfigManager> apiConfigBinding;
    private Binding<IntentFactory> intentFactoryBinding;
    private Binding<BundleFactory> bundleFactoryBinding;

    public ConnectionsCardView$$InjectAdapter()
    {
        // No provide key is passed, so this binding only fills fields of an existing view. The
        // members key names the view class, false marks it as not a singleton, and the class is
        // recorded as the one requiring it.
        super(null, "members/com.bridato.syncdrive.android.ui.gui.widget.ConnectionsCard.ConnectionsCardView", false, ConnectionsCardView.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void attach(Linker linker)
    {
        prefHelperBinding = (Binding<SyncConfigurationPrefHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper", ConnectionsCardView.class, getClass().getClassLoader());
        apiConfigBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", ConnectionsCardView.class, getClass().getClassLoader());
        intentFactoryBinding = (Binding<IntentFactory>) linker.requestBinding("com.minonia.mockable.android.content.IntentFactory", ConnectionsCardView.class, getClass().getClassLoader());
        bundleFactoryBinding = (Binding<BundleFactory>) linker.requestBinding("com.minonia.mockable.android.os.BundleFactory", ConnectionsCardView.class, getClass().getClassLoader());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectedBindings)
    {
        // The bindings go into the second set, not the first, because they feed fields rather than
        // a constructor.
        injectedBindings.add(prefHelperBinding);
        injectedBindings.add(apiConfigBinding);
        injectedBindings.add(intentFactoryBinding);
        injectedBindings.add(bundleFactoryBinding);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void injectMembers(ConnectionsCardView connectionsCardView)
    {
        connectionsCardView.mSyncConfigurationPrefHelper = prefHelperBinding.get();
        connectionsCardView.mApiConfigManager = apiConfigBinding.get();
        connectionsCardView.mIntentFactory = intentFactoryBinding.get();
        connectionsCardView.mBundleFactory = bundleFactoryBinding.get();
    }

}
