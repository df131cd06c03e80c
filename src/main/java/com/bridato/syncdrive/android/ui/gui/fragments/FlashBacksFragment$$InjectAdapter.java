/*
 * Creates FlashBacksFragment instances and fills their injected fields for a Dagger 1 object
 * graph. The constructor registers two keys: a provider key that carries the fragment's type
 * parameter, and a members key. It also marks the binding as not a singleton. attach must run
 * first, because it asks the Linker for one binding per dependency and keeps each one in a field.
 * getDependencies then reports those same seventeen bindings, and injectMembers reads a value from
 * each into the matching fragment field before handing the object on for superclass injection.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.view.WindowManager;

import com.bridato.syncdrive.android.model.flashbacks.dataStore.FlashBacksStore;
import com.bridato.syncdrive.android.model.flashbacks.util.FlashBackUtil;
import com.bridato.syncdrive.android.model.flashbacks.util.FlashBacksMultiSelectState;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.bridato.syncdrive.android.model.visitor.StoryVisitor;
import com.bridato.syncdrive.android.ui.adapters.DescriptionItemAdapterFactory;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitorFactory;
import com.bridato.syncdrive.android.ui.description.visitor.util.IntentBuilder;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.FavoriteFileActionFactory;
import com.bridato.syncdrive.android.ui.util.FragmentAlbumHelper;
import com.bridato.syncdrive.android.ui.util.ShareErrorDialogHelper;
import com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper;
import com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper;
import com.minonia.mockable.java.lang.SystemUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * One object plays three roles: a Binding, a MembersInjector and a Provider. So the same adapter
 * injects an existing fragment and also builds a new one through get.
 */
public final class FlashBacksFragment$$InjectAdapter extends Binding<FlashBacksFragment> implements MembersInjector<FlashBacksFragment>, Provider<FlashBacksFragment> {
    /**
     * This binds a Provider rather than a BundleHelper, so the fragment receives a provider object
     * and no BundleHelper is created at injection time.
     */
    private Binding<Provider<BundleHelper>> bundleHelperProviderBinding;
    private Binding<DescriptionFilesVisitorFactory> descriptionFilesVisitorFactoryBinding;
    private Binding<DescriptionItemAdapterFactory> descriptionItemAdapterFactoryBinding;
    private Binding<FavoriteFileActionFactory> favoriteFileActionFactoryBinding;
    private Binding<FlashBackUtil> flashBackUtilBinding;
    private Binding<FlashBacksStore> flashBacksStoreBinding;
    private Binding<IntentBuilder> intentBuilderBinding;
    private Binding<FlashBacksMultiSelectState> multiSelectStateBinding;
    private Binding<NabUtil> nabUtilBinding;
    /**
     * The field name differs from the type it holds. It binds FragmentAlbumHelper, and
     * injectMembers writes its value to fragmentAlbumHelper.
     */
    private Binding<FragmentAlbumHelper> partialSyncHelperBinding;
    private Binding<ShareErrorDialogHelper> shareErrorDialogHelperBinding;
    private Binding<StoryVisitor> storyVisitorBinding;
    private Binding<SyncAllNowMenuHelper> syncAllNowMenuHelperBinding;
    /**
     * This is a members-only binding for the superclass. Only its injectMembers is ever called,
     * never get.
     */
    private Binding<AbstractDataFragment> syncBinding;
    private Binding<SystemUtils> systemUtilsBinding;
    private Binding<VaultSyncManager> vaultSyncManagerBinding;
    private Binding<WindowManager> windowManagerBinding;

    public FlashBacksFragment$$InjectAdapter() {
        // The provider key includes the raw <T> of the fragment class, and the members key uses
        // the members/ prefix. The false flag makes every get call build a new fragment instead of
        // reusing one.
        super("com.bridato.syncdrive.android.ui.gui.fragments.FlashBacksFragment<T>", "members/com.bridato.syncdrive.android.ui.gui.fragments.FlashBacksFragment", false, FlashBacksFragment.class);
    }

    public final void attach(Linker $linker) {
        // Each request names FlashBacksFragment as the type that needs the dependency, so link
        // errors can point at it. It also passes this adapter's class loader for loading the
        // dependency's own binding.
        this.flashBacksStoreBinding = (Binding<FlashBacksStore>) $linker.requestBinding("com.bridato.syncdrive.android.model.flashbacks.dataStore.FlashBacksStore", FlashBacksFragment.class, getClass().getClassLoader());
        this.storyVisitorBinding = (Binding<StoryVisitor>) $linker.requestBinding("com.bridato.syncdrive.android.model.visitor.StoryVisitor", FlashBacksFragment.class, getClass().getClassLoader());
        this.flashBackUtilBinding = (Binding<FlashBackUtil>) $linker.requestBinding("com.bridato.syncdrive.android.model.flashbacks.util.FlashBackUtil", FlashBacksFragment.class, getClass().getClassLoader());
        this.windowManagerBinding = (Binding<WindowManager>) $linker.requestBinding("android.view.WindowManager", FlashBacksFragment.class, getClass().getClassLoader());
        this.syncAllNowMenuHelperBinding = (Binding<SyncAllNowMenuHelper>) $linker.requestBinding("com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper", FlashBacksFragment.class, getClass().getClassLoader());
        this.partialSyncHelperBinding = (Binding<FragmentAlbumHelper>) $linker.requestBinding("com.bridato.syncdrive.android.ui.util.FragmentAlbumHelper", FlashBacksFragment.class, getClass().getClassLoader());
        this.descriptionItemAdapterFactoryBinding = (Binding<DescriptionItemAdapterFactory>) $linker.requestBinding("com.bridato.syncdrive.android.ui.adapters.DescriptionItemAdapterFactory", FlashBacksFragment.class, getClass().getClassLoader());
        this.descriptionFilesVisitorFactoryBinding = (Binding<DescriptionFilesVisitorFactory>) $linker.requestBinding("com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitorFactory", FlashBacksFragment.class, getClass().getClassLoader());
        this.multiSelectStateBinding = (Binding<FlashBacksMultiSelectState>) $linker.requestBinding("com.bridato.syncdrive.android.model.flashbacks.util.FlashBacksMultiSelectState", FlashBacksFragment.class, getClass().getClassLoader());
        this.nabUtilBinding = (Binding<NabUtil>) $linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.NabUtil", FlashBacksFragment.class, getClass().getClassLoader());
        this.favoriteFileActionFactoryBinding = (Binding<FavoriteFileActionFactory>) $linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.FavoriteFileActionFactory", FlashBacksFragment.class, getClass().getClassLoader());
        // The key spells out the generic Provider type, so the graph resolves a provider binding
        // for BundleHelper rather than a BundleHelper binding.
        this.bundleHelperProviderBinding = (Binding<Provider<BundleHelper>>) $linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper>", FlashBacksFragment.class, getClass().getClassLoader());
        this.intentBuilderBinding = (Binding<IntentBuilder>) $linker.requestBinding("com.bridato.syncdrive.android.ui.description.visitor.util.IntentBuilder", FlashBacksFragment.class, getClass().getClassLoader());
        this.vaultSyncManagerBinding = (Binding<VaultSyncManager>) $linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager", FlashBacksFragment.class, getClass().getClassLoader());
        this.systemUtilsBinding = (Binding<SystemUtils>) $linker.requestBinding("com.minonia.mockable.java.lang.SystemUtils", FlashBacksFragment.class, getClass().getClassLoader());
        this.shareErrorDialogHelperBinding = (Binding<ShareErrorDialogHelper>) $linker.requestBinding("com.bridato.syncdrive.android.ui.util.ShareErrorDialogHelper", FlashBacksFragment.class, getClass().getClassLoader());
        // The members/ key asks only for field injection of AbstractDataFragment. The extra false
        // and true arguments relax the linker's checks for this superclass binding.
        this.syncBinding = (Binding<AbstractDataFragment>) $linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment", FlashBacksFragment.class, getClass().getClassLoader(), false, true);
    }

    /**
     * The first set stays empty and all seventeen bindings go into the second, members-injection
     * set. get itself only calls the constructor and then injectMembers, so every dependency is
     * reached through injection.
     */
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> set) {
        set.add(this.flashBacksStoreBinding);
        set.add(this.storyVisitorBinding);
        set.add(this.flashBackUtilBinding);
        set.add(this.windowManagerBinding);
        set.add(this.syncAllNowMenuHelperBinding);
        set.add(this.partialSyncHelperBinding);
        set.add(this.descriptionItemAdapterFactoryBinding);
        set.add(this.descriptionFilesVisitorFactoryBinding);
        set.add(this.multiSelectStateBinding);
        set.add(this.nabUtilBinding);
        set.add(this.favoriteFileActionFactoryBinding);
        set.add(this.bundleHelperProviderBinding);
        set.add(this.intentBuilderBinding);
        set.add(this.vaultSyncManagerBinding);
        set.add(this.systemUtilsBinding);
        set.add(this.shareErrorDialogHelperBinding);
        set.add(this.syncBinding);
    }

    /**
     * attach must have run before this, or each binding field is still null and the first get call
     * fails. The sixteen FlashBacksFragment fields are set before the superclass binding runs.
     */
    public final void injectMembers(FlashBacksFragment object) {
        object.flashBacksStore = this.flashBacksStoreBinding.get();
        object.storyVisitor = this.storyVisitorBinding.get();
        object.flashBackUtil = this.flashBackUtilBinding.get();
        object.windowManager = this.windowManagerBinding.get();
        object.syncAllNowMenuHelper = this.syncAllNowMenuHelperBinding.get();
        object.fragmentAlbumHelper = this.partialSyncHelperBinding.get();
        object.descriptionItemAdapterFactory = this.descriptionItemAdapterFactoryBinding.get();
        object.descriptionFilesVisitorFactory = this.descriptionFilesVisitorFactoryBinding.get();
        object.multiSelectState = this.multiSelectStateBinding.get();
        object.nabUtil = this.nabUtilBinding.get();
        object.favoriteFileActionFactory = this.favoriteFileActionFactoryBinding.get();
        // The raw cast assigns the provider object itself to the Provider<BundleHelper> field.
        // Nothing calls get on it here.
        object.mBundleHelperProvider = (Provider) this.bundleHelperProviderBinding.get();
        object.intentBuilder = this.intentBuilderBinding.get();
        object.vaultSyncManager = this.vaultSyncManagerBinding.get();
        object.systemUtils = this.systemUtilsBinding.get();
        object.shareErrorDialogHelper = this.shareErrorDialogHelperBinding.get();
        // Superclass injection runs last, so AbstractDataFragment's injected fields are filled
        // only after the subclass ones.
        this.syncBinding.injectMembers(object);
    }

    public final FlashBacksFragment get() {
        // The no-argument constructor is used, and all state comes from injection right after it.
        FlashBacksFragment result = new FlashBacksFragment();
        injectMembers(result);
        return result;
    }
}
