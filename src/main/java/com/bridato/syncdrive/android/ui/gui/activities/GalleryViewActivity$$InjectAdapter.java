/*
 * Wires dependencies into a GalleryViewActivity through the Dagger 1 binding protocol. The linker
 * first calls attach, which looks up one Binding per injected field by its string key, plus a
 * members binding for AbstractFileActivity. getDependencies then hands all of them to the linker
 * so it can resolve and check the graph. After linking, get builds a fresh activity and
 * injectMembers fills an existing one; both go through injectFields, which copies each binding's
 * value into the matching activity field and then lets the supertype binding fill the inherited
 * fields. The binding fields stay null until attach runs, so get and injectMembers depend on that
 * call order.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.view.WindowManager;

import com.bridato.syncdrive.android.model.adapters.RamDescriptionContainerHandler;
import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.store.LocalFileManager;
import com.bridato.syncdrive.android.model.gui.activities.ImagePreviewLoader;
import com.bridato.syncdrive.android.model.gui.description.RemoteDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.manager.FileCacheManager;
import com.bridato.syncdrive.android.model.stories.converter.StoryToDescriptionItemConverter;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCachingConfig;
import com.bridato.syncdrive.android.model.transport.AdHocDownloader;
import com.bridato.syncdrive.android.model.util.FileContentMapper;
import com.bridato.syncdrive.android.model.util.PictureHelper;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactory;
import com.bridato.syncdrive.android.ui.adapters.DynamicListsPagingMechanismFactory;
import com.bridato.syncdrive.android.ui.adapters.ShareResourceListPagingMechanismFactory;
import com.bridato.syncdrive.android.ui.adapters.StoryListPagingMechanismFactory;
import com.bridato.syncdrive.android.ui.cast.CastManager;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitorFactory;
import com.bridato.syncdrive.android.ui.description.visitor.util.IntentBuilder;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DeleteFileActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.FavoriteFileActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdatePlaylistsAlbumsActionFactory;
import com.bridato.syncdrive.android.ui.gui.fragments.DownloadHelper;
import com.bridato.syncdrive.android.ui.gui.views.FilesFactory;
import com.bridato.syncdrive.android.ui.util.FragmentMenuHelper;
import com.bridato.syncdrive.android.ui.util.NewAlbumHelperFactory;
import com.bridato.syncdrive.android.ui.util.PrintServiceUtil;
import com.bridato.syncdrive.android.ui.util.ShareOptionsHelper;
import com.minonia.mockable.android.text.TextUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Serves as the binding, the members injector and the provider for GalleryViewActivity at once, so
 * one object answers both requests for a new activity and requests to inject an activity the
 * platform already created.
 */
public final class GalleryViewActivity$$InjectAdapter extends Binding<GalleryViewActivity> implements MembersInjector<GalleryViewActivity>, Provider<GalleryViewActivity> {
    /**
     * Each field below holds the binding for the activity field of the same name and is null until
     * attach assigns it; their declaration order has no effect, since attach, getDependencies and
     * injectFields each refer to the fields by name.
     */
    private Binding<LocalFileManager> mLocalFileManager;
    private Binding<FileCacheManager> mFileCacheManager;
    private Binding<WindowManager> mWindowManager;
    private Binding<TextUtils> mTextUtils;
    private Binding<StoryListPagingMechanismFactory> mStoryListPagingMechanismFactory;
    private Binding<StoryToDescriptionItemConverter> mConverter;
    private Binding<PrintServiceUtil> printServiceUtil;
    private Binding<IntentBuilder> mIntentBuilder;
    private Binding<CastManager> castManager;
    /**
     * Members binding for AbstractFileActivity, used only to inject the fields the activity
     * inherits, never to create an instance.
     */
    private Binding<AbstractFileActivity> supertype;
    private Binding<QueryLogicHelper> mFragmentQueryLogicHelper;
    private Binding<ThumbnailCachingConfig> mThumbnailCachingConfig;
    /**
     * Typed as a binding of Provider<RemoteDataEndPoint>, so the activity receives a provider it
     * can call later for an endpoint rather than one endpoint fixed at injection time.
     */
    private Binding<Provider<RemoteDataEndPoint>> mRemoteDataEndPointProvider;
    private Binding<DynamicListsPagingMechanismFactory> mDynamicListsPagingMechanismFactory;
    private Binding<ShareResourceListPagingMechanismFactory> mShareResourceListPagingMechanismFactory;
    private Binding<NewAlbumHelperFactory> mNewAlbumHelperFactory;
    private Binding<DownloadHelper> mDownloadHelper;
    private Binding<UpdatePlaylistsAlbumsActionFactory> mUpdatePlaylistsAlbumsFactory;
    private Binding<UpdateItemInfoActionFactory> mUpdateItemInfoActionFactory;
    private Binding<RetrieveDetailsActionFactory> mRetrieveDetailsActionFactory;
    private Binding<FragmentMenuHelper> mFragmentMenuHelper;
    private Binding<DeleteFileActionFactory> mDeleteFileActionFactory;
    private Binding<ShareOptionsHelper> mShareOptionsHelper;
    private Binding<FavoriteFileActionFactory> mFavoriteFileActionFactory;
    private Binding<ImagePreviewLoader> mImagePreviewLoader;
    private Binding<AdHocDownloader> mAdHocDownloader;
    private Binding<RamDescriptionContainerHandler> mRamDescriptionContainerHandler;
    private Binding<FileContentMapper> mFileContentMapper;
    private Binding<PictureHelper> mPictureHelper;
    private Binding<RemoteDescriptionFactory> mRemoteDescriptionFactory;
    private Binding<CsDtoBuilder> mCsDtoBuilder;
    /**
     * Requested under the same key as mFragmentQueryLogicHelper; injectFields fills two separate
     * activity fields from that key, each through its own get call.
     */
    private Binding<QueryLogicHelper> mQueryLogicHelper;
    private Binding<Provider<ThumbnailCacheManager>> mThumbnailCacheManagerProvider;
    private Binding<FilesFactory> mFilesFactory;
    private Binding<DescriptionFilesVisitorFactory> mDescriptionFilesVisitorFactory;
    private Binding<LocalCacheValidatorFactory> mLocalCacheValidatorFactory;

    /**
     * Creates the activity with its no-argument constructor and injects it; the binding keeps no
     * reference to the result, so each call yields a separate instance.
     */
    @Override
    public final GalleryViewActivity get() {
        GalleryViewActivity galleryViewActivity = new GalleryViewActivity();
        // Injection completes before the instance is returned, so a caller of get never receives
        // an activity with its dependencies unset.
        injectFields(galleryViewActivity);
        return galleryViewActivity;
    }

    /**
     * Used when the activity object already exists, as for activities the platform instantiates;
     * it runs the same field injection as get without constructing anything.
     */
    @Override
    public final void injectMembers(GalleryViewActivity t) {
        injectFields(t);
    }

    /**
     * Registers the provide key, the members/ key used for member injection, false as the
     * singleton flag so this binding caches nothing, and GalleryViewActivity as the class that
     * requires it.
     */
    public GalleryViewActivity$$InjectAdapter() {
        super("com.bridato.syncdrive.android.ui.gui.activities.GalleryViewActivity<T>", "members/com.bridato.syncdrive.android.ui.gui.activities.GalleryViewActivity", false, GalleryViewActivity.class);
    }

    /**
     * Called by the linker before any injection; each requestBinding names a dependency by its
     * fully qualified type string, and the unchecked cast assumes that string matches the field's
     * type, so renaming or moving a class needs both changed, or the mismatch surfaces as a
     * ClassCastException when injectFields assigns the value.
     */
    @Override
    public final void attach(Linker linker) {
        // GalleryViewActivity.class is recorded as the requiring object, which the linker uses
        // when reporting a key it cannot resolve, and this adapter's class loader is used to load
        // the named types.
        this.mFragmentQueryLogicHelper = (Binding<QueryLogicHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper", GalleryViewActivity.class, getClass().getClassLoader());
        this.mThumbnailCachingConfig = (Binding<ThumbnailCachingConfig>) linker.requestBinding("com.bridato.syncdrive.android.model.thumbnails.ThumbnailCachingConfig", GalleryViewActivity.class, getClass().getClassLoader());
        // The key keeps the javax.inject.Provider wrapper, which asks the linker for a provider of
        // the endpoint type instead of the endpoint itself.
        this.mRemoteDataEndPointProvider = (Binding<Provider<RemoteDataEndPoint>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint>", GalleryViewActivity.class, getClass().getClassLoader());
        this.mDynamicListsPagingMechanismFactory = (Binding<DynamicListsPagingMechanismFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.adapters.DynamicListsPagingMechanismFactory", GalleryViewActivity.class, getClass().getClassLoader());
        this.mShareResourceListPagingMechanismFactory = (Binding<ShareResourceListPagingMechanismFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.adapters.ShareResourceListPagingMechanismFactory", GalleryViewActivity.class, getClass().getClassLoader());
        this.mNewAlbumHelperFactory = (Binding<NewAlbumHelperFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.NewAlbumHelperFactory", GalleryViewActivity.class, getClass().getClassLoader());
        this.mDownloadHelper = (Binding<DownloadHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.fragments.DownloadHelper", GalleryViewActivity.class, getClass().getClassLoader());
        this.mUpdatePlaylistsAlbumsFactory = (Binding<UpdatePlaylistsAlbumsActionFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdatePlaylistsAlbumsActionFactory", GalleryViewActivity.class, getClass().getClassLoader());
        this.mUpdateItemInfoActionFactory = (Binding<UpdateItemInfoActionFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoActionFactory", GalleryViewActivity.class, getClass().getClassLoader());
        this.mRetrieveDetailsActionFactory = (Binding<RetrieveDetailsActionFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsActionFactory", GalleryViewActivity.class, getClass().getClassLoader());
        this.mFragmentMenuHelper = (Binding<FragmentMenuHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FragmentMenuHelper", GalleryViewActivity.class, getClass().getClassLoader());
        this.mDeleteFileActionFactory = (Binding<DeleteFileActionFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DeleteFileActionFactory", GalleryViewActivity.class, getClass().getClassLoader());
        this.mShareOptionsHelper = (Binding<ShareOptionsHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.ShareOptionsHelper", GalleryViewActivity.class, getClass().getClassLoader());
        this.mFavoriteFileActionFactory = (Binding<FavoriteFileActionFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.FavoriteFileActionFactory", GalleryViewActivity.class, getClass().getClassLoader());
        this.mImagePreviewLoader = (Binding<ImagePreviewLoader>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.activities.ImagePreviewLoader", GalleryViewActivity.class, getClass().getClassLoader());
        this.mAdHocDownloader = (Binding<AdHocDownloader>) linker.requestBinding("com.bridato.syncdrive.android.model.transport.AdHocDownloader", GalleryViewActivity.class, getClass().getClassLoader());
        this.mRamDescriptionContainerHandler = (Binding<RamDescriptionContainerHandler>) linker.requestBinding("com.bridato.syncdrive.android.model.adapters.RamDescriptionContainerHandler", GalleryViewActivity.class, getClass().getClassLoader());
        this.mFileContentMapper = (Binding<FileContentMapper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.FileContentMapper", GalleryViewActivity.class, getClass().getClassLoader());
        this.mPictureHelper = (Binding<PictureHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.PictureHelper", GalleryViewActivity.class, getClass().getClassLoader());
        this.mRemoteDescriptionFactory = (Binding<RemoteDescriptionFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.description.RemoteDescriptionFactory", GalleryViewActivity.class, getClass().getClassLoader());
        this.mCsDtoBuilder = (Binding<CsDtoBuilder>) linker.requestBinding("com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder", GalleryViewActivity.class, getClass().getClassLoader());
        // Same key as the mFragmentQueryLogicHelper request; both requests are resolved by the
        // linker and both feed activity fields.
        this.mQueryLogicHelper = (Binding<QueryLogicHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper", GalleryViewActivity.class, getClass().getClassLoader());
        this.mThumbnailCacheManagerProvider = (Binding<Provider<ThumbnailCacheManager>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager>", GalleryViewActivity.class, getClass().getClassLoader());
        this.mFilesFactory = (Binding<FilesFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.views.FilesFactory", GalleryViewActivity.class, getClass().getClassLoader());
        this.mDescriptionFilesVisitorFactory = (Binding<DescriptionFilesVisitorFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitorFactory", GalleryViewActivity.class, getClass().getClassLoader());
        this.mLocalCacheValidatorFactory = (Binding<LocalCacheValidatorFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactory", GalleryViewActivity.class, getClass().getClassLoader());
        this.mLocalFileManager = (Binding<LocalFileManager>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.LocalFileManager", GalleryViewActivity.class, getClass().getClassLoader());
        this.mFileCacheManager = (Binding<FileCacheManager>) linker.requestBinding("com.bridato.syncdrive.android.model.manager.FileCacheManager", GalleryViewActivity.class, getClass().getClassLoader());
        // WindowManager is a platform interface with no injectable constructor, so this key
        // resolves only if some module supplies it explicitly.
        this.mWindowManager = (Binding<WindowManager>) linker.requestBinding("android.view.WindowManager", GalleryViewActivity.class, getClass().getClassLoader());
        this.mTextUtils = (Binding<TextUtils>) linker.requestBinding("com.minonia.mockable.android.text.TextUtils", GalleryViewActivity.class, getClass().getClassLoader());
        this.mStoryListPagingMechanismFactory = (Binding<StoryListPagingMechanismFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.adapters.StoryListPagingMechanismFactory", GalleryViewActivity.class, getClass().getClassLoader());
        this.mConverter = (Binding<StoryToDescriptionItemConverter>) linker.requestBinding("com.bridato.syncdrive.android.model.stories.converter.StoryToDescriptionItemConverter", GalleryViewActivity.class, getClass().getClassLoader());
        this.printServiceUtil = (Binding<PrintServiceUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.PrintServiceUtil", GalleryViewActivity.class, getClass().getClassLoader());
        this.mIntentBuilder = (Binding<IntentBuilder>) linker.requestBinding("com.bridato.syncdrive.android.ui.description.visitor.util.IntentBuilder", GalleryViewActivity.class, getClass().getClassLoader());
        this.castManager = (Binding<CastManager>) linker.requestBinding("com.bridato.syncdrive.android.ui.cast.CastManager", GalleryViewActivity.class, getClass().getClassLoader());
        // The trailing false and true request the supertype's members binding without requiring
        // AbstractFileActivity to declare injectable members and mark it as a library binding, so
        // linking does not fail when the superclass has nothing to inject.
        this.supertype = (Binding<AbstractFileActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.AbstractFileActivity", GalleryViewActivity.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Reports everything attach requested so the linker can resolve and link the whole graph; the
     * first set, meant for bindings that construction needs, stays empty because the activity is
     * built with no arguments, and every binding goes into the second set of member-injection
     * dependencies.
     */
    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> set) {
        // This list must stay in step with attach: a binding requested there but left out here is
        // not reported to the linker as a dependency of this adapter.
        set.add(this.mFragmentQueryLogicHelper);
        set.add(this.mThumbnailCachingConfig);
        set.add(this.mRemoteDataEndPointProvider);
        set.add(this.mDynamicListsPagingMechanismFactory);
        set.add(this.mShareResourceListPagingMechanismFactory);
        set.add(this.mNewAlbumHelperFactory);
        set.add(this.mDownloadHelper);
        set.add(this.mUpdatePlaylistsAlbumsFactory);
        set.add(this.mUpdateItemInfoActionFactory);
        set.add(this.mRetrieveDetailsActionFactory);
        set.add(this.mFragmentMenuHelper);
        set.add(this.mDeleteFileActionFactory);
        set.add(this.mShareOptionsHelper);
        set.add(this.mFavoriteFileActionFactory);
        set.add(this.mImagePreviewLoader);
        set.add(this.mAdHocDownloader);
        set.add(this.mRamDescriptionContainerHandler);
        set.add(this.mFileContentMapper);
        set.add(this.mPictureHelper);
        set.add(this.mRemoteDescriptionFactory);
        set.add(this.mCsDtoBuilder);
        set.add(this.mQueryLogicHelper);
        set.add(this.mThumbnailCacheManagerProvider);
        set.add(this.mFilesFactory);
        set.add(this.mDescriptionFilesVisitorFactory);
        set.add(this.mLocalCacheValidatorFactory);
        set.add(this.mLocalFileManager);
        set.add(this.mFileCacheManager);
        set.add(this.mWindowManager);
        set.add(this.mTextUtils);
        set.add(this.mStoryListPagingMechanismFactory);
        set.add(this.mConverter);
        set.add(this.printServiceUtil);
        set.add(this.mIntentBuilder);
        set.add(this.castManager);
        // The supertype binding is listed as well, so the inherited fields are linked together
        // with the activity's own.
        set.add(this.supertype);
    }

    /**
     * Copies one value per binding into the activity by direct field assignment, which requires
     * those fields to be visible from this package; each get call may build a new object or return
     * a shared one, depending on how that dependency is itself bound.
     */
    private void injectFields(GalleryViewActivity galleryViewActivity) {
        // Values are fetched one at a time in this order, so if one dependency throws while being
        // built, the fields after it are left unset.
        galleryViewActivity.mFragmentQueryLogicHelper = this.mFragmentQueryLogicHelper.get();
        galleryViewActivity.mThumbnailCachingConfig = this.mThumbnailCachingConfig.get();
        galleryViewActivity.mRemoteDataEndPointProvider = this.mRemoteDataEndPointProvider.get();
        galleryViewActivity.mDynamicListsPagingMechanismFactory = this.mDynamicListsPagingMechanismFactory.get();
        galleryViewActivity.mShareResourceListPagingMechanismFactory = this.mShareResourceListPagingMechanismFactory.get();
        galleryViewActivity.mNewAlbumHelperFactory = this.mNewAlbumHelperFactory.get();
        galleryViewActivity.mDownloadHelper = this.mDownloadHelper.get();
        galleryViewActivity.mUpdatePlaylistsAlbumsFactory = this.mUpdatePlaylistsAlbumsFactory.get();
        galleryViewActivity.mUpdateItemInfoActionFactory = this.mUpdateItemInfoActionFactory.get();
        galleryViewActivity.mRetrieveDetailsActionFactory = this.mRetrieveDetailsActionFactory.get();
        galleryViewActivity.mFragmentMenuHelper = this.mFragmentMenuHelper.get();
        galleryViewActivity.mDeleteFileActionFactory = this.mDeleteFileActionFactory.get();
        galleryViewActivity.mShareOptionsHelper = this.mShareOptionsHelper.get();
        galleryViewActivity.mFavoriteFileActionFactory = this.mFavoriteFileActionFactory.get();
        galleryViewActivity.mImagePreviewLoader = this.mImagePreviewLoader.get();
        galleryViewActivity.mAdHocDownloader = this.mAdHocDownloader.get();
        galleryViewActivity.mRamDescriptionContainerHandler = this.mRamDescriptionContainerHandler.get();
        galleryViewActivity.mFileContentMapper = this.mFileContentMapper.get();
        galleryViewActivity.mPictureHelper = this.mPictureHelper.get();
        galleryViewActivity.mRemoteDescriptionFactory = this.mRemoteDescriptionFactory.get();
        galleryViewActivity.mCsDtoBuilder = this.mCsDtoBuilder.get();
        galleryViewActivity.mQueryLogicHelper = this.mQueryLogicHelper.get();
        // The activity receives the provider itself and obtains a ThumbnailCacheManager by calling
        // it later.
        galleryViewActivity.mThumbnailCacheManagerProvider = this.mThumbnailCacheManagerProvider.get();
        galleryViewActivity.mFilesFactory = this.mFilesFactory.get();
        galleryViewActivity.mDescriptionFilesVisitorFactory = this.mDescriptionFilesVisitorFactory.get();
        galleryViewActivity.mLocalCacheValidatorFactory = this.mLocalCacheValidatorFactory.get();
        galleryViewActivity.mLocalFileManager = this.mLocalFileManager.get();
        galleryViewActivity.mFileCacheManager = this.mFileCacheManager.get();
        galleryViewActivity.mWindowManager = this.mWindowManager.get();
        galleryViewActivity.mTextUtils = this.mTextUtils.get();
        galleryViewActivity.mStoryListPagingMechanismFactory = this.mStoryListPagingMechanismFactory.get();
        galleryViewActivity.mConverter = this.mConverter.get();
        galleryViewActivity.printServiceUtil = this.printServiceUtil.get();
        galleryViewActivity.mIntentBuilder = this.mIntentBuilder.get();
        galleryViewActivity.castManager = this.castManager.get();
        // Fills the inherited AbstractFileActivity fields last, after every GalleryViewActivity
        // field has been assigned.
        this.supertype.injectMembers(galleryViewActivity);
    }
}
