/*
 * Dagger 1 binding that builds DataViewFragment instances and fills in their injected fields. The
 * linker first calls attach to look up a binding for each dependency by its string key, then calls
 * getDependencies to learn which bindings must be linked. After that, get creates a fragment with
 * its no-argument constructor. injectMembers then copies a value from every binding into the
 * matching fragment field and finally hands the object to the AbstractDataFragment members
 * binding. The binding fields stay null until attach has run, so get and injectMembers only work
 * on a linked adapter.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.NotificationManager;

import com.bridato.syncdrive.android.model.content.FileProviderContract;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.PlayNowTaskFactory;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.util.MessageLooperThread;
import com.bridato.syncdrive.android.model.util.PlayNowHandler;
import com.bridato.syncdrive.android.model.util.listeners.BatteryState;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.bridato.syncdrive.android.ui.adapters.DescriptionItemAdapterFactory;
import com.bridato.syncdrive.android.ui.cast.SlideshowDescriptionConverter;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToPlayNowState;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToPlayNowTaskFactory;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitorFactory;
import com.bridato.syncdrive.android.ui.description.visitor.util.IntentBuilder;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DeletePlaylistActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.FavoriteFileActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadStatusUiUpdater;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.FragmentAlbumHelper;
import com.bridato.syncdrive.android.ui.util.FragmentUIHelper;
import com.bridato.syncdrive.android.ui.util.NewAlbumHelperFactory;
import com.bridato.syncdrive.android.ui.util.ShareOptionsHelper;
import com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper;
import com.minonia.mockable.android.text.TextUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Acts as the Binding registered for DataViewFragment, as its MembersInjector for fragments
 * created elsewhere, and as a Provider that builds new ones.
 */
public final class DataViewFragment$$InjectAdapter extends Binding<DataViewFragment> implements MembersInjector<DataViewFragment>, Provider<DataViewFragment> {
    /**
     * This is a binding of a Provider rather than of PlayNowHandler itself, so the fragment
     * receives the provider instead of a ready handler.
     */
    private Binding<Provider<PlayNowHandler>> playNowHandlerProviderBinding;
    private Binding<BatteryState> batteryStateBinding;
    private Binding<DescriptionItemAdapterFactory> descriptionItemAdapterFactoryBinding;
    private Binding<DescriptionFilesVisitorFactory> descriptionFilesVisitorFactoryBinding;
    private Binding<NewAlbumHelperFactory> newAlbumHelperFactoryBinding;
    private Binding<AddCollectionToPlayNowTaskFactory> addCollectionToPlayNowTaskFactoryBinding;
    private Binding<UploadStatusUiUpdater> uploadStatusUiUpdaterBinding;
    private Binding<DeletePlaylistActionFactory> deletePlaylistActionFactoryBinding;
    private Binding<FragmentUIHelper> fragmentUIHelperBinding;
    private Binding<VaultSyncManager> vaultSyncManagerBinding;
    private Binding<SyncAllNowMenuHelper> syncAllNowMenuHelperBinding;
    private Binding<AddCollectionToPlayNowState> addCollectionToPlayNowStateBinding;
    private Binding<FavoriteFileActionFactory> favoriteFileActionFactoryBinding;
    private Binding<PlayNowTaskFactory> playNowTaskFactoryBinding;
    private Binding<MessageLooperThread> messageLooperThreadBinding;
    private Binding<FragmentAlbumHelper> fragmentAlbumHelperBinding;
    private Binding<ShareOptionsHelper> shareOptionsHelperBinding;
    private Binding<NabUiUtils> nabUiUtilsBinding;
    private Binding<TextUtils> textUtilsBinding;
    private Binding<IntentBuilder> intentBuilderBinding;
    private Binding<FileProviderContract> fileProviderContractBinding;
    private Binding<NotificationManager> notificationManagerBinding;
    private Binding<NabUtil> nabUtilBinding;
    private Binding<SlideshowDescriptionConverter> slideshowDescriptionConverterBinding;
    /**
     * Binding for the members of the superclass AbstractDataFragment, used to fill the inherited
     * fields after this class's own fields are set.
     */
    private Binding<AbstractDataFragment> supertype;

    public DataViewFragment$$InjectAdapter() {
        // The first key is the provide key (the class name) and the second is the members key with
        // the "members/" prefix. false marks the binding as not a singleton, so each get call
        // builds a new fragment, and the class object records what requires the binding.
        super("com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragment", "members/com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragment", false, DataViewFragment.class);
    }

    /**
     * Looks up every dependency by its key string. These strings must match exactly the keys the
     * modules provide, so renaming or moving one of these types without updating its string breaks
     * linking.
     */
    @Override
    public void attach(Linker linker) {
        // The key of a Provider dependency is written with its type argument, so it differs from
        // the plain PlayNowHandler key.
        this.playNowHandlerProviderBinding = (Binding) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.util.PlayNowHandler>", DataViewFragment.class, getClass().getClassLoader());
        this.batteryStateBinding = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.util.listeners.BatteryState", DataViewFragment.class, getClass().getClassLoader());
        this.descriptionItemAdapterFactoryBinding = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.adapters.DescriptionItemAdapterFactory", DataViewFragment.class, getClass().getClassLoader());
        this.descriptionFilesVisitorFactoryBinding = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitorFactory", DataViewFragment.class, getClass().getClassLoader());
        this.newAlbumHelperFactoryBinding = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.util.NewAlbumHelperFactory", DataViewFragment.class, getClass().getClassLoader());
        this.addCollectionToPlayNowTaskFactoryBinding = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToPlayNowTaskFactory", DataViewFragment.class, getClass().getClassLoader());
        this.uploadStatusUiUpdaterBinding = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadStatusUiUpdater", DataViewFragment.class, getClass().getClassLoader());
        this.deletePlaylistActionFactoryBinding = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DeletePlaylistActionFactory", DataViewFragment.class, getClass().getClassLoader());
        this.fragmentUIHelperBinding = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FragmentUIHelper", DataViewFragment.class, getClass().getClassLoader());
        this.vaultSyncManagerBinding = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager", DataViewFragment.class, getClass().getClassLoader());
        this.syncAllNowMenuHelperBinding = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper", DataViewFragment.class, getClass().getClassLoader());
        this.addCollectionToPlayNowStateBinding = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToPlayNowState", DataViewFragment.class, getClass().getClassLoader());
        this.favoriteFileActionFactoryBinding = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.FavoriteFileActionFactory", DataViewFragment.class, getClass().getClassLoader());
        this.playNowTaskFactoryBinding = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.PlayNowTaskFactory", DataViewFragment.class, getClass().getClassLoader());
        this.messageLooperThreadBinding = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.util.MessageLooperThread", DataViewFragment.class, getClass().getClassLoader());
        this.fragmentAlbumHelperBinding = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FragmentAlbumHelper", DataViewFragment.class, getClass().getClassLoader());
        this.shareOptionsHelperBinding = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.util.ShareOptionsHelper", DataViewFragment.class, getClass().getClassLoader());
        this.nabUiUtilsBinding = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.NabUiUtils", DataViewFragment.class, getClass().getClassLoader());
        this.textUtilsBinding = (Binding) linker.requestBinding("com.minonia.mockable.android.text.TextUtils", DataViewFragment.class, getClass().getClassLoader());
        this.intentBuilderBinding = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.description.visitor.util.IntentBuilder", DataViewFragment.class, getClass().getClassLoader());
        this.fileProviderContractBinding = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.content.FileProviderContract", DataViewFragment.class, getClass().getClassLoader());
        // NotificationManager is looked up under its platform class name, so a module must provide
        // it under that exact key.
        this.notificationManagerBinding = (Binding) linker.requestBinding("android.app.NotificationManager", DataViewFragment.class, getClass().getClassLoader());
        this.nabUtilBinding = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.NabUtil", DataViewFragment.class, getClass().getClassLoader());
        this.slideshowDescriptionConverterBinding = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.cast.SlideshowDescriptionConverter", DataViewFragment.class, getClass().getClassLoader());
        // The two trailing flags are Dagger's mustHaveInjections and library. false lets
        // AbstractDataFragment have no injectable fields of its own, and true marks it as a
        // library binding so it is not reported as unused.
        this.supertype = (Binding) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment", DataViewFragment.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Every dependency is a field, so all of them go into injectMembersBindings and getBindings
     * stays empty; the no-argument constructor used by get needs no bindings.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this.playNowHandlerProviderBinding);
        injectMembersBindings.add(this.batteryStateBinding);
        injectMembersBindings.add(this.descriptionItemAdapterFactoryBinding);
        injectMembersBindings.add(this.descriptionFilesVisitorFactoryBinding);
        injectMembersBindings.add(this.newAlbumHelperFactoryBinding);
        injectMembersBindings.add(this.addCollectionToPlayNowTaskFactoryBinding);
        injectMembersBindings.add(this.uploadStatusUiUpdaterBinding);
        injectMembersBindings.add(this.deletePlaylistActionFactoryBinding);
        injectMembersBindings.add(this.fragmentUIHelperBinding);
        injectMembersBindings.add(this.vaultSyncManagerBinding);
        injectMembersBindings.add(this.syncAllNowMenuHelperBinding);
        injectMembersBindings.add(this.addCollectionToPlayNowStateBinding);
        injectMembersBindings.add(this.favoriteFileActionFactoryBinding);
        injectMembersBindings.add(this.playNowTaskFactoryBinding);
        injectMembersBindings.add(this.messageLooperThreadBinding);
        injectMembersBindings.add(this.fragmentAlbumHelperBinding);
        injectMembersBindings.add(this.shareOptionsHelperBinding);
        injectMembersBindings.add(this.nabUiUtilsBinding);
        injectMembersBindings.add(this.textUtilsBinding);
        injectMembersBindings.add(this.intentBuilderBinding);
        injectMembersBindings.add(this.fileProviderContractBinding);
        injectMembersBindings.add(this.notificationManagerBinding);
        injectMembersBindings.add(this.nabUtilBinding);
        injectMembersBindings.add(this.slideshowDescriptionConverterBinding);
        // The superclass members binding is listed as well, since injectMembers calls it on every
        // fragment.
        injectMembersBindings.add(this.supertype);
    }

    /**
     * Builds a fragment through its no-argument constructor and injects it, so a fragment made
     * this way has all its fields set, inherited ones included.
     */
    @Override
    public DataViewFragment get() {
        // Injection happens only after construction, so the fragment's constructor cannot use any
        // injected field.
        DataViewFragment result = new DataViewFragment();
        injectMembers(result);
        return result;
    }

    /**
     * Each field gets whatever its binding's get returns at this moment, so whether two fragments
     * share an object depends on how that dependency is bound.
     */
    @Override
    public void injectMembers(DataViewFragment object) {
        // The fragment stores the provider itself, not a PlayNowHandler.
        object.mPlayNowHandlerProvider = (Provider) this.playNowHandlerProviderBinding.get();
        object.mBatteryState = this.batteryStateBinding.get();
        object.mDescriptionItemAdapterFactory = this.descriptionItemAdapterFactoryBinding.get();
        // The field named mDescriptionFilesVisitor receives the DescriptionFilesVisitorFactory,
        // not a visitor.
        object.mDescriptionFilesVisitor = this.descriptionFilesVisitorFactoryBinding.get();
        object.mNewAlbumHelperFactory = this.newAlbumHelperFactoryBinding.get();
        object.mAddCollectionToPlayNowTaskFactory = this.addCollectionToPlayNowTaskFactoryBinding.get();
        object.mUploadStatusUiUpdater = this.uploadStatusUiUpdaterBinding.get();
        object.mDeletePlaylistActionFactory = this.deletePlaylistActionFactoryBinding.get();
        object.mFragmentUIHelper = this.fragmentUIHelperBinding.get();
        object.mVaultSyncManager = this.vaultSyncManagerBinding.get();
        object.mSyncAllNowMenuHelper = this.syncAllNowMenuHelperBinding.get();
        object.mAddCollectionToPlayNowState = this.addCollectionToPlayNowStateBinding.get();
        object.mFavoriteFileActionFactory = this.favoriteFileActionFactoryBinding.get();
        object.mPlayNowTaskFactory = this.playNowTaskFactoryBinding.get();
        object.mMessageLooperThread = this.messageLooperThreadBinding.get();
        object.mFragmentAlbumHelper = this.fragmentAlbumHelperBinding.get();
        object.mShareOptionsHelper = this.shareOptionsHelperBinding.get();
        object.mNabUiUtils = this.nabUiUtilsBinding.get();
        object.mTextUtils = this.textUtilsBinding.get();
        object.mIntentBuilder = this.intentBuilderBinding.get();
        object.mFileProviderContract = this.fileProviderContractBinding.get();
        object.mNotificationManager = this.notificationManagerBinding.get();
        object.mNabUtils = this.nabUtilBinding.get();
        // The slideshow converter goes into the field named converter, and the NabUtil binding
        // above goes into mNabUtils. These field names must match the fragment's fields exactly.
        object.converter = this.slideshowDescriptionConverterBinding.get();
        // This runs last, so the fields declared in AbstractDataFragment are filled by their own
        // members binding after this class's fields; without this call the inherited fields would
        // stay unset.
        this.supertype.injectMembers(object);
    }
}
