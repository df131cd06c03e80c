/*
 * Fills the injectable fields of an AbstractDataFragment from Dagger 1 bindings. The linker first
 * calls attach, which asks for one Binding per injected field plus one for the
 * AbstractBaseFragment superclass and keeps them in this adapter's fields. getDependencies then
 * reports all of those bindings so the object graph can link and check them. Last, injectMembers
 * pulls a value from each binding into the matching fragment field and passes the same fragment on
 * to the superclass binding. Beyond these bindings the adapter holds no state, and it never
 * creates fragments; it only fills ones that already exist.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.NotificationManager;
import android.content.res.Resources;
import android.view.LayoutInflater;

import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.cs.db.dao.CsDaoOperation;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.GroupDescriptionItemManager;
import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;
import com.bridato.syncdrive.android.model.gui.description.local.StoryDescriptionItemManager;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.schedulers.IntentsBuilder;
import com.bridato.syncdrive.android.model.share.ShareUnsyncHandler;
import com.bridato.syncdrive.android.model.stories.builder.StoryPlayerBuilder;
import com.bridato.syncdrive.android.model.stories.converter.StoryToDescriptionItemConverter;
import com.bridato.syncdrive.android.model.stories.dataStore.StoryStore;
import com.bridato.syncdrive.android.model.stories.responseHandler.StoryPlayerResponseHandler;
import com.bridato.syncdrive.android.model.stories.utils.DescriptionItemHelper;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactory;
import com.bridato.syncdrive.android.model.workers.FileControllerImpl;
import com.bridato.syncdrive.android.model.workers.PlaylistQueryController;
import com.bridato.syncdrive.android.ui.cast.SlideshowDescriptionConverter;
import com.bridato.syncdrive.android.ui.description.visitor.util.StoryVistorUtil;
import com.bridato.syncdrive.android.ui.gui.DetailTitleHelper;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DeleteFileActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdatePlaylistsAlbumsActionFactory;
import com.bridato.syncdrive.android.ui.gui.views.FilesFactory;
import com.bridato.syncdrive.android.ui.stories.StoriesToAlbumConverter;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.bridato.syncdrive.android.ui.util.FragmentMenuHelper;
import com.bridato.syncdrive.android.ui.util.PrintServiceUtil;
import com.bridato.syncdrive.android.ui.util.ShareErrorDialogHelper;
import com.bridato.syncdrive.android.ui.util.ShareOptionsHelper;
import com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper;
import com.minonia.android.analytics.Analytics;
import com.minonia.mockable.android.content.ContextWrapperUtil;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.HandlerFactory;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.widget.ToastFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * As a MembersInjector it only sets fields on an instance that something else has built. Extending
 * Binding lets the linker treat it like any other node of the graph when linking and checking
 * dependencies.
 */
public final class AbstractDataFragment$$InjectAdapter extends Binding<AbstractDataFragment>
    implements MembersInjector<AbstractDataFragment> {
  /**
   * Each field holds the binding for the fragment field of the same name and type, because
   * injectMembers copies values across one to one. All of them stay null until attach runs, so
   * calling getDependencies or injectMembers first throws a NullPointerException. Adding an
   * injected field to the fragment needs four matching changes: a field here, a request in attach,
   * an entry in getDependencies and an assignment in injectMembers.
   */
  private Binding<LocalCacheValidatorFactory> mLocalCacheValidatorFactory;
  private Binding<QueryLogicHelper> mFragmentQueryLogicHelper;
  private Binding<FilesFactory> mFilesFactory;
  private Binding<Converter> mConverter;
  private Binding<CsDaoOperation> mCsDaoOperation;
  private Binding<DetailTitleHelper> mDetailTitleHelper;
  private Binding<UpdateItemInfoActionFactory> mUpdateItemInfoFileActionFactory;
  private Binding<UpdatePlaylistsAlbumsActionFactory> mUpdatePlaylistsAlbumsActionFactory;
  private Binding<RetrieveDetailsActionFactory> mRetrieveDetailsFileActionFactory;
  private Binding<FragmentMenuHelper> mFragmentMenuHelper;
  private Binding<DeleteFileActionFactory> mDeleteFileActionFactory;
  private Binding<BaseActivityUtils> mBaseActivityUtils;
  private Binding<ShareOptionsHelper> mShareOptionsHelper;
  private Binding<DownloadHelper> mDownloadHelper;
  /**
   * The key is Provider<BundleHelper>, so what the fragment receives is a provider it can call
   * whenever it needs a BundleHelper, rather than one BundleHelper fixed at injection time.
   */
  private Binding<Provider<BundleHelper>> mBundleHelperProvider;
  private Binding<Resources> mResources;
  private Binding<PreferencesEndPoint> mPep;
  private Binding<ShareUnsyncHandler> mShareUnsyncHandler;
  private Binding<ShareErrorDialogHelper> shareErrorDialogHelper;
  private Binding<Appenrich> mAppenrich;
  private Binding<OfflineModeManager> mOfflineModeManager;
  private Binding<GroupDescriptionItemManager> mGDIManager;
  private Binding<LayoutInflater> mLayoutInflater;
  private Binding<FontUtil> mFontUtil;
  private Binding<HandlerFactory> mHandlerFactory;
  private Binding<StoryPlayerBuilder> storyPlayerBuilder;
  private Binding<StoryStore> storyStore;
  private Binding<IntentFactory> mIntentFactory;
  private Binding<DialogFactory> mDialogFactory;
  private Binding<StoryPlayerResponseHandler> responseHandler;
  private Binding<Analytics> mClientAnalytics;
  /**
   * This field and storiesToAlbumConverter below both ask attach for the same
   * StoriesToAlbumConverter key, so the linker resolves both to the binding for that one type, and
   * each of the fragment's two fields gets its value from it.
   */
  private Binding<StoriesToAlbumConverter> albumConverter;
  private Binding<PrintServiceUtil> mPrintServiceUtil;
  private Binding<NotificationManager> mNotificationManager;
  private Binding<TypeRecognized> mTypeRecognized;
  private Binding<DescriptionItemHelper> mDescriptionItemHelper;
  private Binding<StoriesToAlbumConverter> storiesToAlbumConverter;
  private Binding<LooperUtils> mLooperUtils;
  private Binding<StoryToDescriptionItemConverter> storyToDescriptionItemConverter;
  private Binding<ContextWrapperUtil> contextWrapperUtil;
  private Binding<ToastFactory> mToastFactory;
  private Binding<StoryDescriptionItemManager> mStoryManager;
  private Binding<SpanTokensHelper> mSpanTokensHelper;
  private Binding<IntentsBuilder> intentsBuilder;
  private Binding<StoryVistorUtil> storyVistorUtil;
  private Binding<FileControllerImpl> fileController;
  private Binding<PlaylistQueryController> playlistQueryController;
  private Binding<SlideshowDescriptionConverter> slideshowDescriptionConverter;
  /**
   * Binding for the superclass's members, keyed with the members/ prefix rather than a plain type
   * name. It is never asked for a value; it is used only to run AbstractBaseFragment's own field
   * injection on the same fragment.
   */
  private Binding<AbstractBaseFragment> supertype;

  public AbstractDataFragment$$InjectAdapter() {
    // The first argument is the provide key. Passing null means this binding cannot supply
    // AbstractDataFragment instances to other code, only inject into existing ones. The second is
    // the members key by which the linker finds this adapter. false marks it as not a singleton,
    // and the class is recorded as what requires this binding, which Dagger uses when it reports
    // errors.
    super(null, "members/com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment", false, AbstractDataFragment.class);
  }

  /**
   * Called by the linker before any injection, to turn each dependency key into a Binding. Keys
   * are fully qualified type names and must match how the bindings are registered in the graph. A
   * mismatched or renamed key is caught only when the linker resolves it, not by the compiler.
   * Each request names AbstractDataFragment as the requirer and passes this adapter's class
   * loader, so the linker can load any adapter classes it needs.
   */
  @Override
  public final void attach(Linker linker) {
    // requestBinding returns a Binding of unknown type, so the cast is unchecked; only the key
    // string ties the returned binding to this field's type, and a wrong key surfaces later as a
    // ClassCastException.
    this.mLocalCacheValidatorFactory = (Binding<LocalCacheValidatorFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactory", AbstractDataFragment.class, getClass().getClassLoader());
    this.mFragmentQueryLogicHelper = (Binding<QueryLogicHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper", AbstractDataFragment.class, getClass().getClassLoader());
    this.mFilesFactory = (Binding<FilesFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.views.FilesFactory", AbstractDataFragment.class, getClass().getClassLoader());
    this.mConverter = (Binding<Converter>) linker.requestBinding("com.bridato.syncdrive.android.model.util.Converter", AbstractDataFragment.class, getClass().getClassLoader());
    this.mCsDaoOperation = (Binding<CsDaoOperation>) linker.requestBinding("com.bridato.syncdrive.android.model.cs.db.dao.CsDaoOperation", AbstractDataFragment.class, getClass().getClassLoader());
    this.mDetailTitleHelper = (Binding<DetailTitleHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.DetailTitleHelper", AbstractDataFragment.class, getClass().getClassLoader());
    this.mUpdateItemInfoFileActionFactory = (Binding<UpdateItemInfoActionFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoActionFactory", AbstractDataFragment.class, getClass().getClassLoader());
    this.mUpdatePlaylistsAlbumsActionFactory = (Binding<UpdatePlaylistsAlbumsActionFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdatePlaylistsAlbumsActionFactory", AbstractDataFragment.class, getClass().getClassLoader());
    this.mRetrieveDetailsFileActionFactory = (Binding<RetrieveDetailsActionFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsActionFactory", AbstractDataFragment.class, getClass().getClassLoader());
    this.mFragmentMenuHelper = (Binding<FragmentMenuHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FragmentMenuHelper", AbstractDataFragment.class, getClass().getClassLoader());
    this.mDeleteFileActionFactory = (Binding<DeleteFileActionFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DeleteFileActionFactory", AbstractDataFragment.class, getClass().getClassLoader());
    this.mBaseActivityUtils = (Binding<BaseActivityUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils", AbstractDataFragment.class, getClass().getClassLoader());
    this.mShareOptionsHelper = (Binding<ShareOptionsHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.ShareOptionsHelper", AbstractDataFragment.class, getClass().getClassLoader());
    this.mDownloadHelper = (Binding<DownloadHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.fragments.DownloadHelper", AbstractDataFragment.class, getClass().getClassLoader());
    // A generic key carries its type argument inside the string, so this key is different from a
    // plain BundleHelper key and resolves to a binding whose value is a Provider.
    this.mBundleHelperProvider = (Binding<Provider<BundleHelper>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper>", AbstractDataFragment.class, getClass().getClassLoader());
    // Android framework types such as Resources, LayoutInflater and NotificationManager are
    // requested by class name like any other key, so the graph has to supply bindings for them.
    this.mResources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", AbstractDataFragment.class, getClass().getClassLoader());
    this.mPep = (Binding<PreferencesEndPoint>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", AbstractDataFragment.class, getClass().getClassLoader());
    this.mShareUnsyncHandler = (Binding<ShareUnsyncHandler>) linker.requestBinding("com.bridato.syncdrive.android.model.share.ShareUnsyncHandler", AbstractDataFragment.class, getClass().getClassLoader());
    this.shareErrorDialogHelper = (Binding<ShareErrorDialogHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.ShareErrorDialogHelper", AbstractDataFragment.class, getClass().getClassLoader());
    this.mAppenrich = (Binding<Appenrich>) linker.requestBinding("com.bridato.syncdrive.android.model.appenrich.Appenrich", AbstractDataFragment.class, getClass().getClassLoader());
    this.mOfflineModeManager = (Binding<OfflineModeManager>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager", AbstractDataFragment.class, getClass().getClassLoader());
    this.mGDIManager = (Binding<GroupDescriptionItemManager>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.description.GroupDescriptionItemManager", AbstractDataFragment.class, getClass().getClassLoader());
    this.mLayoutInflater = (Binding<LayoutInflater>) linker.requestBinding("android.view.LayoutInflater", AbstractDataFragment.class, getClass().getClassLoader());
    this.mFontUtil = (Binding<FontUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FontUtil", AbstractDataFragment.class, getClass().getClassLoader());
    this.mHandlerFactory = (Binding<HandlerFactory>) linker.requestBinding("com.minonia.mockable.android.os.HandlerFactory", AbstractDataFragment.class, getClass().getClassLoader());
    this.storyPlayerBuilder = (Binding<StoryPlayerBuilder>) linker.requestBinding("com.bridato.syncdrive.android.model.stories.builder.StoryPlayerBuilder", AbstractDataFragment.class, getClass().getClassLoader());
    this.storyStore = (Binding<StoryStore>) linker.requestBinding("com.bridato.syncdrive.android.model.stories.dataStore.StoryStore", AbstractDataFragment.class, getClass().getClassLoader());
    this.mIntentFactory = (Binding<IntentFactory>) linker.requestBinding("com.minonia.mockable.android.content.IntentFactory", AbstractDataFragment.class, getClass().getClassLoader());
    this.mDialogFactory = (Binding<DialogFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", AbstractDataFragment.class, getClass().getClassLoader());
    this.responseHandler = (Binding<StoryPlayerResponseHandler>) linker.requestBinding("com.bridato.syncdrive.android.model.stories.responseHandler.StoryPlayerResponseHandler", AbstractDataFragment.class, getClass().getClassLoader());
    this.mClientAnalytics = (Binding<Analytics>) linker.requestBinding("com.minonia.android.analytics.Analytics", AbstractDataFragment.class, getClass().getClassLoader());
    this.albumConverter = (Binding<StoriesToAlbumConverter>) linker.requestBinding("com.bridato.syncdrive.android.ui.stories.StoriesToAlbumConverter", AbstractDataFragment.class, getClass().getClassLoader());
    this.mPrintServiceUtil = (Binding<PrintServiceUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.PrintServiceUtil", AbstractDataFragment.class, getClass().getClassLoader());
    this.mNotificationManager = (Binding<NotificationManager>) linker.requestBinding("android.app.NotificationManager", AbstractDataFragment.class, getClass().getClassLoader());
    this.mTypeRecognized = (Binding<TypeRecognized>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.description.TypeRecognized", AbstractDataFragment.class, getClass().getClassLoader());
    this.mDescriptionItemHelper = (Binding<DescriptionItemHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.stories.utils.DescriptionItemHelper", AbstractDataFragment.class, getClass().getClassLoader());
    // This is the second request for the StoriesToAlbumConverter key; see albumConverter above.
    this.storiesToAlbumConverter = (Binding<StoriesToAlbumConverter>) linker.requestBinding("com.bridato.syncdrive.android.ui.stories.StoriesToAlbumConverter", AbstractDataFragment.class, getClass().getClassLoader());
    this.mLooperUtils = (Binding<LooperUtils>) linker.requestBinding("com.minonia.mockable.android.os.LooperUtils", AbstractDataFragment.class, getClass().getClassLoader());
    this.storyToDescriptionItemConverter = (Binding<StoryToDescriptionItemConverter>) linker.requestBinding("com.bridato.syncdrive.android.model.stories.converter.StoryToDescriptionItemConverter", AbstractDataFragment.class, getClass().getClassLoader());
    this.contextWrapperUtil = (Binding<ContextWrapperUtil>) linker.requestBinding("com.minonia.mockable.android.content.ContextWrapperUtil", AbstractDataFragment.class, getClass().getClassLoader());
    this.mToastFactory = (Binding<ToastFactory>) linker.requestBinding("com.minonia.mockable.android.widget.ToastFactory", AbstractDataFragment.class, getClass().getClassLoader());
    this.mStoryManager = (Binding<StoryDescriptionItemManager>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.description.local.StoryDescriptionItemManager", AbstractDataFragment.class, getClass().getClassLoader());
    this.mSpanTokensHelper = (Binding<SpanTokensHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.SpanTokensHelper", AbstractDataFragment.class, getClass().getClassLoader());
    this.intentsBuilder = (Binding<IntentsBuilder>) linker.requestBinding("com.bridato.syncdrive.android.model.schedulers.IntentsBuilder", AbstractDataFragment.class, getClass().getClassLoader());
    this.storyVistorUtil = (Binding<StoryVistorUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.description.visitor.util.StoryVistorUtil", AbstractDataFragment.class, getClass().getClassLoader());
    this.fileController = (Binding<FileControllerImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.workers.FileControllerImpl", AbstractDataFragment.class, getClass().getClassLoader());
    this.playlistQueryController = (Binding<PlaylistQueryController>) linker.requestBinding("com.bridato.syncdrive.android.model.workers.PlaylistQueryController", AbstractDataFragment.class, getClass().getClassLoader());
    this.slideshowDescriptionConverter = (Binding<SlideshowDescriptionConverter>) linker.requestBinding("com.bridato.syncdrive.android.ui.cast.SlideshowDescriptionConverter", AbstractDataFragment.class, getClass().getClassLoader());
    // The superclass is requested by its members key with two extra flags. The first, false, means
    // AbstractBaseFragment does not need to have injectable members of its own.
    this.supertype = (Binding<AbstractBaseFragment>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment", AbstractDataFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Reports which bindings this adapter depends on, so the graph can link them and check that
   * every key has a binding. getBindings is for values needed to construct an instance. Since this
   * adapter never constructs one, every dependency goes into injectMembersBindings and getBindings
   * is left unchanged.
   */
  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding from attach is listed, including the supertype. A binding left out here would
    // escape this dependency check even though injectMembers still reads from it.
    injectMembersBindings.add(this.mLocalCacheValidatorFactory);
    injectMembersBindings.add(this.mFragmentQueryLogicHelper);
    injectMembersBindings.add(this.mFilesFactory);
    injectMembersBindings.add(this.mConverter);
    injectMembersBindings.add(this.mCsDaoOperation);
    injectMembersBindings.add(this.mDetailTitleHelper);
    injectMembersBindings.add(this.mUpdateItemInfoFileActionFactory);
    injectMembersBindings.add(this.mUpdatePlaylistsAlbumsActionFactory);
    injectMembersBindings.add(this.mRetrieveDetailsFileActionFactory);
    injectMembersBindings.add(this.mFragmentMenuHelper);
    injectMembersBindings.add(this.mDeleteFileActionFactory);
    injectMembersBindings.add(this.mBaseActivityUtils);
    injectMembersBindings.add(this.mShareOptionsHelper);
    injectMembersBindings.add(this.mDownloadHelper);
    injectMembersBindings.add(this.mBundleHelperProvider);
    injectMembersBindings.add(this.mResources);
    injectMembersBindings.add(this.mPep);
    injectMembersBindings.add(this.mShareUnsyncHandler);
    injectMembersBindings.add(this.shareErrorDialogHelper);
    injectMembersBindings.add(this.mAppenrich);
    injectMembersBindings.add(this.mOfflineModeManager);
    injectMembersBindings.add(this.mGDIManager);
    injectMembersBindings.add(this.mLayoutInflater);
    injectMembersBindings.add(this.mFontUtil);
    injectMembersBindings.add(this.mHandlerFactory);
    injectMembersBindings.add(this.storyPlayerBuilder);
    injectMembersBindings.add(this.storyStore);
    injectMembersBindings.add(this.mIntentFactory);
    injectMembersBindings.add(this.mDialogFactory);
    injectMembersBindings.add(this.responseHandler);
    injectMembersBindings.add(this.mClientAnalytics);
    injectMembersBindings.add(this.albumConverter);
    injectMembersBindings.add(this.mPrintServiceUtil);
    injectMembersBindings.add(this.mNotificationManager);
    injectMembersBindings.add(this.mTypeRecognized);
    injectMembersBindings.add(this.mDescriptionItemHelper);
    injectMembersBindings.add(this.storiesToAlbumConverter);
    injectMembersBindings.add(this.mLooperUtils);
    injectMembersBindings.add(this.storyToDescriptionItemConverter);
    injectMembersBindings.add(this.contextWrapperUtil);
    injectMembersBindings.add(this.mToastFactory);
    injectMembersBindings.add(this.mStoryManager);
    injectMembersBindings.add(this.mSpanTokensHelper);
    injectMembersBindings.add(this.intentsBuilder);
    injectMembersBindings.add(this.storyVistorUtil);
    injectMembersBindings.add(this.fileController);
    injectMembersBindings.add(this.playlistQueryController);
    injectMembersBindings.add(this.slideshowDescriptionConverter);
    injectMembersBindings.add(this.supertype);
  }

  /**
   * Sets each injected field of the given fragment from its binding, then has the superclass
   * binding set AbstractBaseFragment's fields. The fields are assigned directly, which works only
   * because this adapter is in the fragment's package and those fields are not private. Making one
   * private breaks this class. Whether get returns a new object or a shared one depends on how
   * each binding is scoped, not on this code. A null fragment throws on the first assignment.
   */
  @Override
  public final void injectMembers(AbstractDataFragment fragment) {
    // The assignments follow the order used in attach. None reads a value set by another, so their
    // order matters only relative to the superclass call at the end.
    fragment.mLocalCacheValidatorFactory = this.mLocalCacheValidatorFactory.get();
    fragment.mFragmentQueryLogicHelper = this.mFragmentQueryLogicHelper.get();
    fragment.mFilesFactory = this.mFilesFactory.get();
    fragment.mConverter = this.mConverter.get();
    fragment.mCsDaoOperation = this.mCsDaoOperation.get();
    fragment.mDetailTitleHelper = this.mDetailTitleHelper.get();
    fragment.mUpdateItemInfoFileActionFactory = this.mUpdateItemInfoFileActionFactory.get();
    fragment.mUpdatePlaylistsAlbumsActionFactory = this.mUpdatePlaylistsAlbumsActionFactory.get();
    fragment.mRetrieveDetailsFileActionFactory = this.mRetrieveDetailsFileActionFactory.get();
    fragment.mFragmentMenuHelper = this.mFragmentMenuHelper.get();
    fragment.mDeleteFileActionFactory = this.mDeleteFileActionFactory.get();
    fragment.mBaseActivityUtils = this.mBaseActivityUtils.get();
    fragment.mShareOptionsHelper = this.mShareOptionsHelper.get();
    fragment.mDownloadHelper = this.mDownloadHelper.get();
    // This assigns a Provider, not a BundleHelper. The fragment has to call get on it each time it
    // wants an instance.
    fragment.mBundleHelperProvider = this.mBundleHelperProvider.get();
    fragment.mResources = this.mResources.get();
    fragment.mPep = this.mPep.get();
    fragment.mShareUnsyncHandler = this.mShareUnsyncHandler.get();
    fragment.shareErrorDialogHelper = this.shareErrorDialogHelper.get();
    fragment.mAppenrich = this.mAppenrich.get();
    fragment.mOfflineModeManager = this.mOfflineModeManager.get();
    fragment.mGDIManager = this.mGDIManager.get();
    // LayoutInflater, like the other framework objects here, comes from whatever the graph binds
    // for its key, not from the fragment's own context.
    fragment.mLayoutInflater = this.mLayoutInflater.get();
    fragment.mFontUtil = this.mFontUtil.get();
    fragment.mHandlerFactory = this.mHandlerFactory.get();
    fragment.storyPlayerBuilder = this.storyPlayerBuilder.get();
    fragment.storyStore = this.storyStore.get();
    fragment.mIntentFactory = this.mIntentFactory.get();
    fragment.mDialogFactory = this.mDialogFactory.get();
    fragment.responseHandler = this.responseHandler.get();
    fragment.mClientAnalytics = this.mClientAnalytics.get();
    fragment.albumConverter = this.albumConverter.get();
    fragment.mPrintServiceUtil = this.mPrintServiceUtil.get();
    fragment.mNotificationManager = this.mNotificationManager.get();
    fragment.mTypeRecognized = this.mTypeRecognized.get();
    fragment.mDescriptionItemHelper = this.mDescriptionItemHelper.get();
    fragment.storiesToAlbumConverter = this.storiesToAlbumConverter.get();
    fragment.mLooperUtils = this.mLooperUtils.get();
    fragment.storyToDescriptionItemConverter = this.storyToDescriptionItemConverter.get();
    fragment.contextWrapperUtil = this.contextWrapperUtil.get();
    fragment.mToastFactory = this.mToastFactory.get();
    fragment.mStoryManager = this.mStoryManager.get();
    fragment.mSpanTokensHelper = this.mSpanTokensHelper.get();
    fragment.intentsBuilder = this.intentsBuilder.get();
    fragment.storyVistorUtil = this.storyVistorUtil.get();
    fragment.fileController = this.fileController.get();
    fragment.playlistQueryController = this.playlistQueryController.get();
    fragment.slideshowDescriptionConverter = this.slideshowDescriptionConverter.get();
    // Runs after every field of this class is set. Once it returns, the superclass fields are
    // filled as well, so the whole fragment is injected.
    this.supertype.injectMembers(fragment);
  }
}
