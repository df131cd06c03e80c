/*
 * A Dagger 1 binding that creates AlbumArtHeaderFragment and fills its @Inject fields. The linker
 * first calls attach, which looks up one binding per injected field and the members binding of
 * AbstractBaseFragment by their keys. getDependencies reports all of these as members-injection
 * dependencies, since construction needs none. get() creates the fragment with its no-arg
 * constructor and then calls injectMembers, which assigns each field from its binding and then
 * injects the superclass fields. attach must have run before get or injectMembers, or the binding
 * fields are still null.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.thumbnails.ThumbnailRetryHash;
import com.bridato.syncdrive.android.model.transport.AdHocDownloader;
import com.bridato.syncdrive.android.model.util.PictureHelper;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactory;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToPlayNowTaskFactory;
import com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AlbumArtHeaderFragment$$InjectAdapter extends Binding<AlbumArtHeaderFragment> implements Provider<AlbumArtHeaderFragment>, MembersInjector<AlbumArtHeaderFragment> {
    /**
     * Injects the fields declared on AbstractBaseFragment; it runs last in injectMembers.
     */
    private Binding<AbstractBaseFragment> supertype;
    private Binding<AdHocDownloader> adHocDownloader;
    private Binding<BundleHelper> bundleHelper;
    private Binding<LocalCacheValidatorFactory> lcValidatorF;
    private Binding<PictureHelper> pictureHelper;
    private Binding<AddCollectionToPlayNowTaskFactory> playNowTaskF;
    private Binding<ThumbnailRetryHash> thumbnailRetryHash;

    public AlbumArtHeaderFragment$$InjectAdapter() {
        // The first key serves get(), and the "members/" key serves field-only injection. false
        // marks the binding as not a singleton, so each get() builds a new fragment.
        super("com.bridato.syncdrive.android.ui.gui.fragments.AlbumArtHeaderFragment", "members/com.bridato.syncdrive.android.ui.gui.fragments.AlbumArtHeaderFragment", false, AlbumArtHeaderFragment.class);
    }

    @Override
    public final void attach(Linker linker) {
        // Each key is the dependency's fully qualified class name, and each binding is resolved
        // through this adapter's class loader.
        this.pictureHelper = (Binding<PictureHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.PictureHelper", AlbumArtHeaderFragment.class, getClass().getClassLoader());
        this.playNowTaskF = (Binding<AddCollectionToPlayNowTaskFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToPlayNowTaskFactory", AlbumArtHeaderFragment.class, getClass().getClassLoader());
        this.lcValidatorF = (Binding<LocalCacheValidatorFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactory", AlbumArtHeaderFragment.class, getClass().getClassLoader());
        this.bundleHelper = (Binding<BundleHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper", AlbumArtHeaderFragment.class, getClass().getClassLoader());
        this.adHocDownloader = (Binding<AdHocDownloader>) linker.requestBinding("com.bridato.syncdrive.android.model.transport.AdHocDownloader", AlbumArtHeaderFragment.class, getClass().getClassLoader());
        this.thumbnailRetryHash = (Binding<ThumbnailRetryHash>) linker.requestBinding("com.bridato.syncdrive.android.model.thumbnails.ThumbnailRetryHash", AlbumArtHeaderFragment.class, getClass().getClassLoader());
        // The "members/" prefix asks for the superclass's field injector rather than a provider
        // for it. The two extra flags set mustHaveInjections to false and library to true.
        this.supertype = (Binding<AbstractBaseFragment>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment", AlbumArtHeaderFragment.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All seven bindings go into the members set and none into getBindings, because the no-arg
        // constructor needs no injected values.
        injectMembersBindings.add(this.pictureHelper);
        injectMembersBindings.add(this.playNowTaskF);
        injectMembersBindings.add(this.lcValidatorF);
        injectMembersBindings.add(this.bundleHelper);
        injectMembersBindings.add(this.adHocDownloader);
        injectMembersBindings.add(this.thumbnailRetryHash);
        injectMembersBindings.add(this.supertype);
    }

    @Override
    public final AlbumArtHeaderFragment get() {
        // The fields are set before the fragment is returned, but none of its lifecycle callbacks
        // have run yet.
        AlbumArtHeaderFragment result = new AlbumArtHeaderFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public final void injectMembers(AlbumArtHeaderFragment object) {
        // The fields are package-private in the fragment, so this adapter in the same package can
        // assign them directly.
        object.mPictureHelper = this.pictureHelper.get();
        object.mAddCollectionToPlayNowTaskFactory = this.playNowTaskF.get();
        object.mLocalCacheValidatorFactory = this.lcValidatorF.get();
        object.mBundleHelper = this.bundleHelper.get();
        object.mAdHocDownloader = this.adHocDownloader.get();
        object.mThumbnailRetryHash = this.thumbnailRetryHash.get();
        // Superclass fields are injected after the subclass's own fields.
        this.supertype.injectMembers(object);
    }
}
