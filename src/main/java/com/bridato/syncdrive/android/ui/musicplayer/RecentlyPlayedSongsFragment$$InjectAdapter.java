/*
 * Builds RecentlyPlayedSongsFragment instances and fills their injected fields for the Dagger 1
 * runtime graph. The constructor registers a provide key and a "members/" key. The linker then
 * calls attach, which resolves one binding per injected field plus a members binding for the
 * superclass. getDependencies reports those bindings so the graph can be validated. get creates a
 * fragment and hands it to injectMembers, which copies each resolved value into the fragment
 * before delegating inherited fields to the superclass binding. attach must run before get or
 * injectMembers, because every binding field stays null until then.
 */
package com.bridato.syncdrive.android.ui.musicplayer;

import android.view.LayoutInflater;

import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.PlayNowTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.bridato.syncdrive.android.ui.adapters.PlayNowAdapterFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.FavoriteFileActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoActionFactory;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.DownloadHelper;
import com.bridato.syncdrive.android.ui.util.FragmentMenuHelper;
import com.bridato.syncdrive.android.ui.util.ShareErrorDialogHelper;
import com.bridato.syncdrive.android.ui.util.ShareOptionsHelper;
import com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper;
import com.minonia.android.analytics.Analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Auto-generated Dagger Adapter for {@link com.bridato.syncdrive.android.ui.musicplayer.RecentlyPlayedSongsFragment}
 *
 */
public final class RecentlyPlayedSongsFragment$$InjectAdapter extends Binding<RecentlyPlayedSongsFragment>
        implements MembersInjector<RecentlyPlayedSongsFragment>, Provider<RecentlyPlayedSongsFragment> {

    private Binding<Provider<BundleHelper>> bundleHelperProviderBinding;
    private Binding<PlayNowAdapterFactory> playNowAdapterFactoryBinding;
    private Binding<DialogFactory> dialogFactoryBinding;
    private Binding<DownloadHelper> downloadHelperBinding;
    private Binding<RetrieveDetailsActionFactory> retrieveDetailsActionFactoryBinding;
    private Binding<UpdateItemInfoActionFactory> updateItemInfoActionFactoryBinding;
    private Binding<FragmentMenuHelper> fragmentMenuHelperBinding;
    private Binding<ShareOptionsHelper> shareOptionsHelperBinding;
    private Binding<FavoriteFileActionFactory> favoriteFileActionFactoryBinding;
    private Binding<PlayNowTaskFactory> playNowTaskFactoryBinding;
    private Binding<PreferencesEndPoint> preferencesEndPointBinding;
    private Binding<VaultSyncManager> vaultSyncManagerBinding;
    /**
     * Requests the same PreferencesEndPoint key as preferencesEndPointBinding, so both fragment
     * fields are fed from whatever that one key is bound to.
     */
    private Binding<PreferencesEndPoint> pepBinding;
    private Binding<LayoutInflater> layoutInflaterBinding;
	private Binding<Analytics> analyticsBinding;
    private Binding<ShareErrorDialogHelper> shareErrorDialogHelperBinding;
    /**
     * Members-only binding for the superclass; it is used to inject inherited fields, never to
     * construct an object.
     */
    private Binding<AbstractBaseFragment> abstractBaseFragmentBinding;

    /**
     * Arguments are the provide key, the members key and the singleton flag, followed by the class
     * that requires them. The flag is false, so every get() call builds a new fragment.
     */
    public RecentlyPlayedSongsFragment$$InjectAdapter() {
        super("com.bridato.syncdrive.android.ui.musicplayer.RecentlyPlayedSongsFragment", "members/com.bridato.syncdrive.android.ui.musicplayer.RecentlyPlayedSongsFragment", false, RecentlyPlayedSongsFragment.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        // Each key string must spell the field's fully qualified type, including the generic
        // Provider wrapper; a differing string would resolve some other binding or none. The
        // fragment class is passed as the requiring type, and this adapter's class loader is used
        // for lookups.
        bundleHelperProviderBinding = (Binding<Provider<BundleHelper>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper>", RecentlyPlayedSongsFragment.class, getClass().getClassLoader());
        playNowAdapterFactoryBinding = (Binding<PlayNowAdapterFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.adapters.PlayNowAdapterFactory", RecentlyPlayedSongsFragment.class, getClass().getClassLoader());
        dialogFactoryBinding = (Binding<DialogFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", RecentlyPlayedSongsFragment.class, getClass().getClassLoader());
        downloadHelperBinding = (Binding<DownloadHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.fragments.DownloadHelper", RecentlyPlayedSongsFragment.class, getClass().getClassLoader());
        retrieveDetailsActionFactoryBinding = (Binding<RetrieveDetailsActionFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsActionFactory", RecentlyPlayedSongsFragment.class, getClass().getClassLoader());
        updateItemInfoActionFactoryBinding = (Binding<UpdateItemInfoActionFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoActionFactory", RecentlyPlayedSongsFragment.class, getClass().getClassLoader());
        fragmentMenuHelperBinding = (Binding<FragmentMenuHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FragmentMenuHelper", RecentlyPlayedSongsFragment.class, getClass().getClassLoader());
        shareOptionsHelperBinding = (Binding<ShareOptionsHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.ShareOptionsHelper", RecentlyPlayedSongsFragment.class, getClass().getClassLoader());
        favoriteFileActionFactoryBinding = (Binding<FavoriteFileActionFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.FavoriteFileActionFactory", RecentlyPlayedSongsFragment.class, getClass().getClassLoader());
        playNowTaskFactoryBinding = (Binding<PlayNowTaskFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.PlayNowTaskFactory", RecentlyPlayedSongsFragment.class, getClass().getClassLoader());
        preferencesEndPointBinding = (Binding<PreferencesEndPoint>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", RecentlyPlayedSongsFragment.class, getClass().getClassLoader());
        vaultSyncManagerBinding = (Binding<VaultSyncManager>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager", RecentlyPlayedSongsFragment.class, getClass().getClassLoader());
        pepBinding = (Binding<PreferencesEndPoint>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", RecentlyPlayedSongsFragment.class, getClass().getClassLoader());
        layoutInflaterBinding = (Binding<LayoutInflater>) linker.requestBinding("android.view.LayoutInflater", RecentlyPlayedSongsFragment.class, getClass().getClassLoader());
        analyticsBinding = (Binding<Analytics>) linker.requestBinding("com.minonia.android.analytics.Analytics", RecentlyPlayedSongsFragment.class, getClass().getClassLoader());
        shareErrorDialogHelperBinding = (Binding<ShareErrorDialogHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.ShareErrorDialogHelper", RecentlyPlayedSongsFragment.class, getClass().getClassLoader());
        // The members key points at the superclass. The two trailing flags relax linking, so the
        // superclass is not required to declare injectable members of its own.
        abstractBaseFragmentBinding = (Binding<AbstractBaseFragment>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment", RecentlyPlayedSongsFragment.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Every binding goes into injectMembersBindings and none into getBindings, because the
     * fragment gets all of its dependencies through fields rather than constructor parameters.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(bundleHelperProviderBinding);
        injectMembersBindings.add(playNowAdapterFactoryBinding);
        injectMembersBindings.add(dialogFactoryBinding);
        injectMembersBindings.add(downloadHelperBinding);
        injectMembersBindings.add(retrieveDetailsActionFactoryBinding);
        injectMembersBindings.add(updateItemInfoActionFactoryBinding);
        injectMembersBindings.add(fragmentMenuHelperBinding);
        injectMembersBindings.add(shareOptionsHelperBinding);
        injectMembersBindings.add(favoriteFileActionFactoryBinding);
        injectMembersBindings.add(playNowTaskFactoryBinding);
        injectMembersBindings.add(preferencesEndPointBinding);
        injectMembersBindings.add(vaultSyncManagerBinding);
        injectMembersBindings.add(pepBinding);
        injectMembersBindings.add(layoutInflaterBinding);
		injectMembersBindings.add(analyticsBinding);
        injectMembersBindings.add(shareErrorDialogHelperBinding);
        injectMembersBindings.add(abstractBaseFragmentBinding);
    }

    /**
     * Uses the no-argument constructor and injects before returning, so callers never receive a
     * fragment with unset injected fields.
     */
    @Override
    public RecentlyPlayedSongsFragment get() {
        RecentlyPlayedSongsFragment result = new RecentlyPlayedSongsFragment();
        injectMembers(result);
        return result;
    }

    /**
     * Assigns fields in declaration order and then injects superclass fields. Each get() returns
     * whatever the linked binding supplies. Calling this before attach would dereference a null
     * binding.
     */
    @Override
    public void injectMembers(RecentlyPlayedSongsFragment object) {
        // Stores the Provider itself; a BundleHelper is only obtained when the fragment later
        // calls get() on it.
        object.mBundleHelperProvider = bundleHelperProviderBinding.get();
        object.mPlayNowAdapterFactory = playNowAdapterFactoryBinding.get();
        object.mDialogFactory = dialogFactoryBinding.get();
        object.mDownloadHelper = downloadHelperBinding.get();
        object.mRetrieveDetailsActionFactory = retrieveDetailsActionFactoryBinding.get();
        object.mUpdateItemInfoActionFactory = updateItemInfoActionFactoryBinding.get();
        object.mFragmentMenuHelper = fragmentMenuHelperBinding.get();
        object.mShareOptionsHelper = shareOptionsHelperBinding.get();
        object.mFavoriteFileActionFactory = favoriteFileActionFactoryBinding.get();
        object.mPlayNowTaskFactory = playNowTaskFactoryBinding.get();
        object.mPreferencesEndPoint = preferencesEndPointBinding.get();
        object.mVaultSyncManager = vaultSyncManagerBinding.get();
        object.mPep = pepBinding.get();
        object.mLayoutInflater = layoutInflaterBinding.get();
		object.mClientAnalytics = analyticsBinding.get();
        object.shareErrorDialogHelper = shareErrorDialogHelperBinding.get();
        abstractBaseFragmentBinding.injectMembers(object);
    }
}
