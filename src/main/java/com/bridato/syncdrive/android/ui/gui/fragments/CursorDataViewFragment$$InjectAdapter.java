/*
 * Dagger 1 binding for CursorDataViewFragment that acts as both its provider and its members
 * injector. attach asks the Linker for one binding per injected field, keyed by the fully
 * qualified class name of the field's type. It also requests a members binding for the
 * AbstractDataFragment superclass. getDependencies reports all of these bindings so the graph can
 * be checked before use. get builds a fragment with the no-argument constructor and hands it to
 * injectMembers, which copies each binding's value into the matching fragment field and then lets
 * the superclass binding fill the inherited fields. attach must run before get or injectMembers,
 * because every binding field stays null until then.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.view.inputmethod.InputMethodManager;

import com.bridato.syncdrive.android.model.application.SyncListener;
import com.bridato.syncdrive.android.model.content.FileProviderContract;
import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.model.datalayer.api.cs.ShareManager;
import com.bridato.syncdrive.android.model.gui.description.RemoteDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.description.local.StoryDescriptionItemManager;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.share.ShareStateManager;
import com.bridato.syncdrive.android.model.stories.converter.StoryToDescriptionItemConverter;
import com.bridato.syncdrive.android.model.stories.utils.DescriptionItemHelper;
import com.bridato.syncdrive.android.model.util.MessageLooperThread;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.bridato.syncdrive.android.ui.adapters.ShareDescriptionItemAdapterFactory;
import com.bridato.syncdrive.android.ui.adapters.StoryDescriptionItemAdapterFactory;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitorFactory;
import com.bridato.syncdrive.android.ui.description.visitor.util.IntentBuilder;
import com.bridato.syncdrive.android.ui.description.visitor.util.StoryVistorUtil;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.FavoriteFileActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveSharedPlaylistInfoActionFactory;
import com.bridato.syncdrive.android.ui.gui.views.FilesFactory;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.FragmentAlbumHelper;
import com.bridato.syncdrive.android.ui.util.ShareOptionsHelper;
import com.bridato.syncdrive.android.ui.util.ShareStringsHelper;
import com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.BundleFactory;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.text.TextUtils;
import com.minonia.mockable.android.widget.ToastFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * The wildcard type argument lets one adapter serve the generic fragment whatever its type
 * argument is. Implementing Binding, MembersInjector and Provider together lets the same object
 * answer requests for new instances and requests to inject existing ones.
 */
public final class CursorDataViewFragment$$InjectAdapter extends Binding<CursorDataViewFragment<?>> implements MembersInjector<CursorDataViewFragment<?>>, Provider<CursorDataViewFragment<?>> {
    /**
     * Members binding for the superclass. It is requested in attach and applied last in
     * injectMembers, so fields declared on AbstractDataFragment are filled by that class's own
     * binding rather than here.
     */
    private Binding<AbstractDataFragment> supertype;
    /**
     * Each binding field holds the dependency for the fragment field with the same name, exactly
     * as spelled, which injectMembers assigns by that name. All of them are null until attach sets
     * them.
     */
    private Binding<BundleFactory> mBundleFactory;
    private Binding<CsDtoBuilder> mCsDtoBuilder;
    private Binding<DescriptionFilesVisitorFactory> mDescriptionFilesVisitorFactory;
    private Binding<DialogFactory> mDialogFactory;
    private Binding<DescriptionItemHelper> mDescriptionItemHelper;
    private Binding<DownloadHelper> mDownloadHelper;
    private Binding<ErrorDisplayerFactory> mErrorDisplayerFactory;
    private Binding<FavoriteFileActionFactory> mFavoriteFileActionFactory;
    private Binding<FileProviderContract> mFileProviderContract;
    private Binding<FilesFactory> mFilesFactory;
    private Binding<FragmentAlbumHelper> mFragmentAlbumHelper;
    private Binding<IntentBuilder> mIntentBuilder;
    private Binding<IntentFactory> mIntentFactory;
    /**
     * Requested under the platform class name, so the object graph needs a binding for
     * InputMethodManager itself or linking this adapter fails.
     */
    private Binding<InputMethodManager> mInputMethodManager;
    private Binding<LooperUtils> mLooperUtils;
    private Binding<MessageLooperThread> mMessageLooperThread;
    private Binding<NabSyncServiceHandlerFactory> mNabSyncServiceHandlerFactory;
    private Binding<NabUiUtils> mNabUiUtils;
    private Binding<NabUtil> mNabUtils;
    private Binding<RemoteDescriptionFactory> mRemoteDescriptionFactory;
    private Binding<RetrieveDetailsActionFactory> mRetrieveDetailsActionFactory;
    private Binding<RetrieveSharedPlaylistInfoActionFactory> mRetrieveSharedPlaylistInfoActionFactory;
    private Binding<ShareDescriptionItemAdapterFactory> mShareDescriptionItemAdapterFactory;
    private Binding<ShareManager> mShareManager;
    private Binding<ShareOptionsHelper> mShareOptionsHelper;
    private Binding<ShareStateManager> mShareStateManager;
    private Binding<ShareStringsHelper> mShareStringsHelper;
    private Binding<StoryDescriptionItemAdapterFactory> mStoryDescriptionItemAdapterFactory;
    private Binding<StoryToDescriptionItemConverter> mStoryToDescriptionItemConverter;
    private Binding<SyncAllNowMenuHelper> mSyncAllNowMenuHelper;
    private Binding<SyncListener> mSynclistener;
    private Binding<TextUtils> mTextUtils;
    private Binding<ToastFactory> mToastFactory;
    private Binding<VaultSyncManager> mVaultSyncManager;
    /**
     * Has no m prefix to match the fragment field storyManager that injectMembers writes;
     * storyVistorUtil below follows the same pairing.
     */
    private Binding<StoryDescriptionItemManager> storyManager;
    private Binding<StoryVistorUtil> storyVistorUtil;

    /**
     * Passes the provide key, written with the type variable T, and the members key with the
     * members/ prefix, the same form attach uses for the superclass. singleton false means each
     * get call builds a new fragment, and CursorDataViewFragment.class is recorded as the object
     * that requires this binding.
     */
    public CursorDataViewFragment$$InjectAdapter() {
        super("com.bridato.syncdrive.android.ui.gui.fragments.CursorDataViewFragment<T>", "members/com.bridato.syncdrive.android.ui.gui.fragments.CursorDataViewFragment", false, CursorDataViewFragment.class);
    }

    /**
     * Resolves every dependency by string key through the Linker, loading the named classes with
     * this adapter's class loader and naming CursorDataViewFragment.class as the requirer. The
     * casts to raw Binding are needed because requestBinding returns a wildcard binding. No values
     * are read here; they are fetched only later, in injectMembers.
     */
    public void attach(Linker linker) {
        // Keys are plain strings rather than class literals, so moving or renaming any of these
        // types requires editing the matching string here, or the Linker will find no binding for
        // it.
        this.mShareManager = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.api.cs.ShareManager", CursorDataViewFragment.class, getClass().getClassLoader());
        this.mDialogFactory = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", CursorDataViewFragment.class, getClass().getClassLoader());
        this.mShareOptionsHelper = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.util.ShareOptionsHelper", CursorDataViewFragment.class, getClass().getClassLoader());
        this.mShareDescriptionItemAdapterFactory = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.adapters.ShareDescriptionItemAdapterFactory", CursorDataViewFragment.class, getClass().getClassLoader());
        this.mStoryDescriptionItemAdapterFactory = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.adapters.StoryDescriptionItemAdapterFactory", CursorDataViewFragment.class, getClass().getClassLoader());
        this.mDescriptionFilesVisitorFactory = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitorFactory", CursorDataViewFragment.class, getClass().getClassLoader());
        this.mToastFactory = (Binding) linker.requestBinding("com.minonia.mockable.android.widget.ToastFactory", CursorDataViewFragment.class, getClass().getClassLoader());
        this.mDownloadHelper = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.fragments.DownloadHelper", CursorDataViewFragment.class, getClass().getClassLoader());
        this.mRemoteDescriptionFactory = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.gui.description.RemoteDescriptionFactory", CursorDataViewFragment.class, getClass().getClassLoader());
        this.mCsDtoBuilder = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder", CursorDataViewFragment.class, getClass().getClassLoader());
        this.mFilesFactory = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.views.FilesFactory", CursorDataViewFragment.class, getClass().getClassLoader());
        this.mNabSyncServiceHandlerFactory = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory", CursorDataViewFragment.class, getClass().getClassLoader());
        this.mShareStringsHelper = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.util.ShareStringsHelper", CursorDataViewFragment.class, getClass().getClassLoader());
        this.mErrorDisplayerFactory = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory", CursorDataViewFragment.class, getClass().getClassLoader());
        this.mShareStateManager = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.share.ShareStateManager", CursorDataViewFragment.class, getClass().getClassLoader());
        this.mSynclistener = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.application.SyncListener", CursorDataViewFragment.class, getClass().getClassLoader());
        this.mMessageLooperThread = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.util.MessageLooperThread", CursorDataViewFragment.class, getClass().getClassLoader());
        this.mRetrieveDetailsActionFactory = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsActionFactory", CursorDataViewFragment.class, getClass().getClassLoader());
        this.mRetrieveSharedPlaylistInfoActionFactory = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveSharedPlaylistInfoActionFactory", CursorDataViewFragment.class, getClass().getClassLoader());
        this.mLooperUtils = (Binding) linker.requestBinding("com.minonia.mockable.android.os.LooperUtils", CursorDataViewFragment.class, getClass().getClassLoader());
        this.mSyncAllNowMenuHelper = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper", CursorDataViewFragment.class, getClass().getClassLoader());
        this.storyManager = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.gui.description.local.StoryDescriptionItemManager", CursorDataViewFragment.class, getClass().getClassLoader());
        this.mDescriptionItemHelper = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.stories.utils.DescriptionItemHelper", CursorDataViewFragment.class, getClass().getClassLoader());
        this.mFragmentAlbumHelper = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FragmentAlbumHelper", CursorDataViewFragment.class, getClass().getClassLoader());
        this.mNabUiUtils = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.NabUiUtils", CursorDataViewFragment.class, getClass().getClassLoader());
        this.mStoryToDescriptionItemConverter = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.stories.converter.StoryToDescriptionItemConverter", CursorDataViewFragment.class, getClass().getClassLoader());
        this.mTextUtils = (Binding) linker.requestBinding("com.minonia.mockable.android.text.TextUtils", CursorDataViewFragment.class, getClass().getClassLoader());
        this.mBundleFactory = (Binding) linker.requestBinding("com.minonia.mockable.android.os.BundleFactory", CursorDataViewFragment.class, getClass().getClassLoader());
        this.mIntentFactory = (Binding) linker.requestBinding("com.minonia.mockable.android.content.IntentFactory", CursorDataViewFragment.class, getClass().getClassLoader());
        this.mFavoriteFileActionFactory = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.FavoriteFileActionFactory", CursorDataViewFragment.class, getClass().getClassLoader());
        this.mVaultSyncManager = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager", CursorDataViewFragment.class, getClass().getClassLoader());
        this.mIntentBuilder = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.description.visitor.util.IntentBuilder", CursorDataViewFragment.class, getClass().getClassLoader());
        this.mFileProviderContract = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.content.FileProviderContract", CursorDataViewFragment.class, getClass().getClassLoader());
        this.mNabUtils = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.NabUtil", CursorDataViewFragment.class, getClass().getClassLoader());
        this.mInputMethodManager = (Binding) linker.requestBinding("android.view.inputmethod.InputMethodManager", CursorDataViewFragment.class, getClass().getClassLoader());
        this.storyVistorUtil = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.description.visitor.util.StoryVistorUtil", CursorDataViewFragment.class, getClass().getClassLoader());
        // Uses the members/ key, so this binding injects fields into an existing
        // AbstractDataFragment rather than creating one. The trailing false lets that class have
        // no injectable fields of its own, and true marks the request as a library binding that is
        // not reported when unused.
        this.supertype = (Binding) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment", CursorDataViewFragment.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Puts every requested binding, including the superclass one, into injectMembersBindings and
     * nothing into getBindings, because the no-argument constructor used by get consumes no
     * dependencies. Graph validation relies on this set matching the fields read in injectMembers,
     * so a field added in attach must also be added here.
     */
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The order follows attach; it has no effect on the set, but it keeps attach, this method
        // and injectMembers easy to compare line by line.
        injectMembersBindings.add(this.mShareManager);
        injectMembersBindings.add(this.mDialogFactory);
        injectMembersBindings.add(this.mShareOptionsHelper);
        injectMembersBindings.add(this.mShareDescriptionItemAdapterFactory);
        injectMembersBindings.add(this.mStoryDescriptionItemAdapterFactory);
        injectMembersBindings.add(this.mDescriptionFilesVisitorFactory);
        injectMembersBindings.add(this.mToastFactory);
        injectMembersBindings.add(this.mDownloadHelper);
        injectMembersBindings.add(this.mRemoteDescriptionFactory);
        injectMembersBindings.add(this.mCsDtoBuilder);
        injectMembersBindings.add(this.mFilesFactory);
        injectMembersBindings.add(this.mNabSyncServiceHandlerFactory);
        injectMembersBindings.add(this.mShareStringsHelper);
        injectMembersBindings.add(this.mErrorDisplayerFactory);
        injectMembersBindings.add(this.mShareStateManager);
        injectMembersBindings.add(this.mSynclistener);
        injectMembersBindings.add(this.mMessageLooperThread);
        injectMembersBindings.add(this.mRetrieveDetailsActionFactory);
        injectMembersBindings.add(this.mRetrieveSharedPlaylistInfoActionFactory);
        injectMembersBindings.add(this.mLooperUtils);
        injectMembersBindings.add(this.mSyncAllNowMenuHelper);
        injectMembersBindings.add(this.storyManager);
        injectMembersBindings.add(this.mDescriptionItemHelper);
        injectMembersBindings.add(this.mFragmentAlbumHelper);
        injectMembersBindings.add(this.mNabUiUtils);
        injectMembersBindings.add(this.mStoryToDescriptionItemConverter);
        injectMembersBindings.add(this.mTextUtils);
        injectMembersBindings.add(this.mBundleFactory);
        injectMembersBindings.add(this.mIntentFactory);
        injectMembersBindings.add(this.mFavoriteFileActionFactory);
        injectMembersBindings.add(this.mVaultSyncManager);
        injectMembersBindings.add(this.mIntentBuilder);
        injectMembersBindings.add(this.mFileProviderContract);
        injectMembersBindings.add(this.mNabUtils);
        injectMembersBindings.add(this.mInputMethodManager);
        injectMembersBindings.add(this.storyVistorUtil);
        // Adding the superclass binding here lets validation reach the dependencies of the
        // inherited fields as well.
        injectMembersBindings.add(this.supertype);
    }

    /**
     * Builds an unconfigured fragment with the no-argument constructor and injects it before
     * returning. Because singleton is false, two calls yield two distinct fragments, each with its
     * dependencies fetched separately.
     */
    public CursorDataViewFragment<?> get() {
        CursorDataViewFragment<?> result = new CursorDataViewFragment();
        injectMembers(result);
        return result;
    }

    /**
     * Fills the fragment's own fields first, each from its binding's get, which returns a shared
     * or a fresh object depending on how that dependency is bound, and then delegates to the
     * superclass binding. If any get throws, only the fields assigned before it are set. A
     * fragment created elsewhere can be injected the same way.
     */
    public void injectMembers(CursorDataViewFragment<?> object) {
        // Each assignment writes the fragment field directly, so these fields must be visible
        // within this package and must exist on CursorDataViewFragment under exactly these names.
        object.mShareManager = this.mShareManager.get();
        object.mDialogFactory = this.mDialogFactory.get();
        object.mShareOptionsHelper = this.mShareOptionsHelper.get();
        object.mShareDescriptionItemAdapterFactory = this.mShareDescriptionItemAdapterFactory.get();
        object.mStoryDescriptionItemAdapterFactory = this.mStoryDescriptionItemAdapterFactory.get();
        object.mDescriptionFilesVisitorFactory = this.mDescriptionFilesVisitorFactory.get();
        object.mToastFactory = this.mToastFactory.get();
        object.mDownloadHelper = this.mDownloadHelper.get();
        object.mRemoteDescriptionFactory = this.mRemoteDescriptionFactory.get();
        object.mCsDtoBuilder = this.mCsDtoBuilder.get();
        object.mFilesFactory = this.mFilesFactory.get();
        object.mNabSyncServiceHandlerFactory = this.mNabSyncServiceHandlerFactory.get();
        object.mShareStringsHelper = this.mShareStringsHelper.get();
        object.mErrorDisplayerFactory = this.mErrorDisplayerFactory.get();
        object.mShareStateManager = this.mShareStateManager.get();
        object.mSynclistener = this.mSynclistener.get();
        object.mMessageLooperThread = this.mMessageLooperThread.get();
        object.mRetrieveDetailsActionFactory = this.mRetrieveDetailsActionFactory.get();
        object.mRetrieveSharedPlaylistInfoActionFactory = this.mRetrieveSharedPlaylistInfoActionFactory.get();
        object.mLooperUtils = this.mLooperUtils.get();
        object.mSyncAllNowMenuHelper = this.mSyncAllNowMenuHelper.get();
        object.storyManager = this.storyManager.get();
        object.mDescriptionItemHelper = this.mDescriptionItemHelper.get();
        object.mFragmentAlbumHelper = this.mFragmentAlbumHelper.get();
        object.mNabUiUtils = this.mNabUiUtils.get();
        object.mStoryToDescriptionItemConverter = this.mStoryToDescriptionItemConverter.get();
        object.mTextUtils = this.mTextUtils.get();
        object.mBundleFactory = this.mBundleFactory.get();
        object.mIntentFactory = this.mIntentFactory.get();
        object.mFavoriteFileActionFactory = this.mFavoriteFileActionFactory.get();
        object.mVaultSyncManager = this.mVaultSyncManager.get();
        object.mIntentBuilder = this.mIntentBuilder.get();
        object.mFileProviderContract = this.mFileProviderContract.get();
        object.mNabUtils = this.mNabUtils.get();
        object.mInputMethodManager = this.mInputMethodManager.get();
        object.storyVistorUtil = this.storyVistorUtil.get();
        // Runs after the fragment's own fields so the AbstractDataFragment members binding sets
        // the inherited fields; without this call, every inherited dependency would stay null.
        this.supertype.injectMembers(object);
    }
}
