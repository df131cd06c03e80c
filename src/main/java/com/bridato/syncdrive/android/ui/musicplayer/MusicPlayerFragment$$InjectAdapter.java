/*
 * Supplies MusicPlayerFragment instances and fills their injected fields for Dagger's runtime
 * object graph. attach asks the Linker for one binding per injected field, keyed by type name.
 * getDependencies reports all of those bindings as members-injection dependencies so the graph can
 * link and check them together. get builds a fragment with its no-argument constructor and passes
 * it to injectMembers. injectMembers copies each binding's value into the matching package-private
 * field, then lets the superclass's members binding fill AbstractBaseFragment's own fields on the
 * same object. Every binding field stays null until attach has run, so the linker must call attach
 * before get or injectMembers.
 */
package com.bridato.syncdrive.android.ui.musicplayer;

import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.PlayNowTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailRetryHash;
import com.bridato.syncdrive.android.model.transport.AdHocDownloader;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.MessageLooperThread;
import com.bridato.syncdrive.android.model.util.PictureHelper;
import com.bridato.syncdrive.android.model.util.PlayNowHandler;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactory;
import com.bridato.syncdrive.android.ui.cast.CastController;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DeleteFileActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.FavoriteFileActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoActionFactory;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.DownloadHelper;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.bridato.syncdrive.android.ui.util.NewAlbumHelperFactory;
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
 * Acts as both the Provider and the MembersInjector for the fragment, so the same adapter serves a
 * request for a new fragment and a request to inject an existing one. Its 25 binding fields are
 * filled only by attach.
 */
public final class MusicPlayerFragment$$InjectAdapter extends Binding<MusicPlayerFragment> implements javax.inject.Provider<MusicPlayerFragment>, MembersInjector<MusicPlayerFragment> {
  private Binding<Converter> converterBinding;
  private Binding<PlayNowTaskFactory> playNowTaskFactoryBinding;
  private Binding<PictureHelper> pictureHelperBinding;
  /**
   * Keyed on Provider<BundleHelper> rather than BundleHelper, so its value is a provider the
   * fragment calls at use time. bundleHelperBinding further down supplies a plain instance for a
   * separate field.
   */
  private Binding<Provider<BundleHelper>> bundleHelperProviderBinding;
  private Binding<NewAlbumHelperFactory> newAlbumHelperFactoryBinding;
  private Binding<DownloadHelper> downloadHelperBinding;
  private Binding<RetrieveDetailsActionFactory> retrieveDetailsActionFactoryBinding;
  private Binding<UpdateItemInfoActionFactory> updateItemInfoActionFactoryBinding;
  private Binding<LocalCacheValidatorFactory> localCacheValidatorFactoryBinding;
  private Binding<BundleHelper> bundleHelperBinding;
  private Binding<AdHocDownloader> adHocDownloaderBinding;
  private Binding<ShareOptionsHelper> shareOptionsHelperBinding;
  private Binding<FavoriteFileActionFactory> favoriteFileActionFactoryBinding;
  private Binding<DeleteFileActionFactory> deleteFileActionFactoryBinding;
  private Binding<VaultSyncManager> vaultSyncManagerBinding;
  private Binding<PreferencesEndPoint> preferencesEndPointBinding;
  private Binding<DialogFactory> dialogFactoryBinding;
  private Binding<ThumbnailRetryHash> thumbnailRetryHashBinding;
  private Binding<MessageLooperThread> messageLooperThreadBinding;
  /**
   * Also a Provider-typed binding, so the fragment's field holds a Provider<PlayNowHandler> and
   * not a handler.
   */
  private Binding<Provider<PlayNowHandler>> playNowHandlerProviderBinding;
  private Binding<FontUtil> fontUtilBinding;
  private Binding<Analytics> analyticsBinding;
  private Binding<CastController> castControllerBinding;
  private Binding<ShareErrorDialogHelper> shareErrorDialogHelperBinding;
  /**
   * Members binding of the superclass, used at the end of injectMembers to fill the fields that
   * AbstractBaseFragment declares.
   */
  private Binding<AbstractBaseFragment> parentBinding;

  public MusicPlayerFragment$$InjectAdapter() {
    // The arguments are the provide key, the "members/" key, the singleton flag and the class it
    // is required by. Because the flag is false, each get() call builds a new fragment instead of
    // reusing one.
    super("com.bridato.syncdrive.android.ui.musicplayer.MusicPlayerFragment", "members/com.bridato.syncdrive.android.ui.musicplayer.MusicPlayerFragment", false, MusicPlayerFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request names the dependency by its fully qualified type, names MusicPlayerFragment as
    // the class that requires it, and uses this adapter's class loader to load the type. The cast
    // is unchecked because the linker returns a raw Binding.
    converterBinding = (Binding<Converter>) linker.requestBinding("com.bridato.syncdrive.android.model.util.Converter", MusicPlayerFragment.class, getClass().getClassLoader());
    playNowTaskFactoryBinding = (Binding<PlayNowTaskFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.PlayNowTaskFactory", MusicPlayerFragment.class, getClass().getClassLoader());
    pictureHelperBinding = (Binding<PictureHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.PictureHelper", MusicPlayerFragment.class, getClass().getClassLoader());
    // The key spells out javax.inject.Provider<...> around the type, so the linker returns a
    // binding whose value is a provider of BundleHelper instead of an instance.
    bundleHelperProviderBinding = (Binding<Provider<BundleHelper>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper>", MusicPlayerFragment.class, getClass().getClassLoader());
    newAlbumHelperFactoryBinding = (Binding<NewAlbumHelperFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.NewAlbumHelperFactory", MusicPlayerFragment.class, getClass().getClassLoader());
    downloadHelperBinding = (Binding<DownloadHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.fragments.DownloadHelper", MusicPlayerFragment.class, getClass().getClassLoader());
    retrieveDetailsActionFactoryBinding = (Binding<RetrieveDetailsActionFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsActionFactory", MusicPlayerFragment.class, getClass().getClassLoader());
    updateItemInfoActionFactoryBinding = (Binding<UpdateItemInfoActionFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoActionFactory", MusicPlayerFragment.class, getClass().getClassLoader());
    localCacheValidatorFactoryBinding = (Binding<LocalCacheValidatorFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactory", MusicPlayerFragment.class, getClass().getClassLoader());
    bundleHelperBinding = (Binding<BundleHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper", MusicPlayerFragment.class, getClass().getClassLoader());
    adHocDownloaderBinding = (Binding<AdHocDownloader>) linker.requestBinding("com.bridato.syncdrive.android.model.transport.AdHocDownloader", MusicPlayerFragment.class, getClass().getClassLoader());
    shareOptionsHelperBinding = (Binding<ShareOptionsHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.ShareOptionsHelper", MusicPlayerFragment.class, getClass().getClassLoader());
    favoriteFileActionFactoryBinding = (Binding<FavoriteFileActionFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.FavoriteFileActionFactory", MusicPlayerFragment.class, getClass().getClassLoader());
    deleteFileActionFactoryBinding = (Binding<DeleteFileActionFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DeleteFileActionFactory", MusicPlayerFragment.class, getClass().getClassLoader());
    vaultSyncManagerBinding = (Binding<VaultSyncManager>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager", MusicPlayerFragment.class, getClass().getClassLoader());
    preferencesEndPointBinding = (Binding<PreferencesEndPoint>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", MusicPlayerFragment.class, getClass().getClassLoader());
    dialogFactoryBinding = (Binding<DialogFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", MusicPlayerFragment.class, getClass().getClassLoader());
    thumbnailRetryHashBinding = (Binding<ThumbnailRetryHash>) linker.requestBinding("com.bridato.syncdrive.android.model.thumbnails.ThumbnailRetryHash", MusicPlayerFragment.class, getClass().getClassLoader());
    messageLooperThreadBinding = (Binding<MessageLooperThread>) linker.requestBinding("com.bridato.syncdrive.android.model.util.MessageLooperThread", MusicPlayerFragment.class, getClass().getClassLoader());
    // Same Provider-wrapped key form as the BundleHelper provider above. The field it fills
    // receives a Provider that creates or looks up a PlayNowHandler when called.
    playNowHandlerProviderBinding = (Binding<Provider<PlayNowHandler>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.util.PlayNowHandler>", MusicPlayerFragment.class, getClass().getClassLoader());
    fontUtilBinding = (Binding<FontUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FontUtil", MusicPlayerFragment.class, getClass().getClassLoader());
    analyticsBinding = (Binding<Analytics>) linker.requestBinding("com.minonia.android.analytics.Analytics", MusicPlayerFragment.class, getClass().getClassLoader());
    castControllerBinding = (Binding<CastController>) linker.requestBinding("com.bridato.syncdrive.android.ui.cast.CastController", MusicPlayerFragment.class, getClass().getClassLoader());
    shareErrorDialogHelperBinding = (Binding<ShareErrorDialogHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.ShareErrorDialogHelper", MusicPlayerFragment.class, getClass().getClassLoader());
    // The "members/" prefix asks for the superclass's members injector rather than a way to
    // construct it. The trailing false lets the binding resolve even if AbstractBaseFragment
    // declares no injections of its own, and true marks it as a library binding.
    parentBinding = (Binding<AbstractBaseFragment>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment", MusicPlayerFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // getBindings is left empty because the fragment's constructor takes no injected arguments.
    // Every field binding, plus the parent's members binding, is added to injectMembersBindings
    // because they are only needed when members are injected.
    injectMembersBindings.add(converterBinding);
    injectMembersBindings.add(playNowTaskFactoryBinding);
    injectMembersBindings.add(pictureHelperBinding);
    injectMembersBindings.add(bundleHelperProviderBinding);
    injectMembersBindings.add(newAlbumHelperFactoryBinding);
    injectMembersBindings.add(downloadHelperBinding);
    injectMembersBindings.add(retrieveDetailsActionFactoryBinding);
    injectMembersBindings.add(updateItemInfoActionFactoryBinding);
    injectMembersBindings.add(localCacheValidatorFactoryBinding);
    injectMembersBindings.add(bundleHelperBinding);
    injectMembersBindings.add(adHocDownloaderBinding);
    injectMembersBindings.add(shareOptionsHelperBinding);
    injectMembersBindings.add(favoriteFileActionFactoryBinding);
    injectMembersBindings.add(deleteFileActionFactoryBinding);
    injectMembersBindings.add(vaultSyncManagerBinding);
    injectMembersBindings.add(preferencesEndPointBinding);
    injectMembersBindings.add(dialogFactoryBinding);
    injectMembersBindings.add(thumbnailRetryHashBinding);
    injectMembersBindings.add(messageLooperThreadBinding);
    injectMembersBindings.add(playNowHandlerProviderBinding);
    injectMembersBindings.add(fontUtilBinding);
    injectMembersBindings.add(analyticsBinding);
    injectMembersBindings.add(castControllerBinding);
    injectMembersBindings.add(shareErrorDialogHelperBinding);
    injectMembersBindings.add(parentBinding);
  }

  @Override
  public MusicPlayerFragment get() {
    // The fragment is built with no arguments. None of its @Inject fields is set until
    // injectMembers runs on the next line.
    MusicPlayerFragment result = new MusicPlayerFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MusicPlayerFragment object) {
    // Fields are assigned in the same order as the binding fields. Each get() returns whatever its
    // binding yields at that moment, so the two Provider-typed fields receive Provider objects,
    // not instances.
    object.mConverter = converterBinding.get();
    object.mPlayNowTaskFactory = playNowTaskFactoryBinding.get();
    object.mPictureHelper = pictureHelperBinding.get();
    object.mBundleHelperProvider = bundleHelperProviderBinding.get();
    object.mNewAlbumHelperFactory = newAlbumHelperFactoryBinding.get();
    object.mDownloadHelper = downloadHelperBinding.get();
    object.mRetrieveDetailsActionFactory = retrieveDetailsActionFactoryBinding.get();
    object.mUpdateItemInfoActionFactory = updateItemInfoActionFactoryBinding.get();
    object.mLocalCacheValidatorFactory = localCacheValidatorFactoryBinding.get();
    object.mBundleHelper = bundleHelperBinding.get();
    object.mAdHocDownloader = adHocDownloaderBinding.get();
    object.mShareOptionsHelper = shareOptionsHelperBinding.get();
    object.mFavoriteFileActionFactory = favoriteFileActionFactoryBinding.get();
    object.mDeleteFileActionFactory = deleteFileActionFactoryBinding.get();
    object.mVaultSyncManager = vaultSyncManagerBinding.get();
    object.mPreferencesEndPoint = preferencesEndPointBinding.get();
    object.mDialogFactory = dialogFactoryBinding.get();
    object.mThumbnailRetryHash = thumbnailRetryHashBinding.get();
    object.mMessageLooperThread = messageLooperThreadBinding.get();
    object.mPlayNowHandlerProvider = playNowHandlerProviderBinding.get();
    object.mFontUtil = fontUtilBinding.get();
    object.mClientAnalytics = analyticsBinding.get();
    object.castController = castControllerBinding.get();
    object.shareErrorDialogHelper = shareErrorDialogHelperBinding.get();
    // Runs after the subclass fields are assigned, so AbstractBaseFragment's injected fields are
    // filled on the same object before get() returns it.
    parentBinding.injectMembers(object);
  }
}
