/*
 * Supplies ShareVisitorImpl instances to a Dagger 1 object graph through constructor injection.
 * The linker first calls attach, which looks up one binding per constructor parameter by its key
 * string. getDependencies then reports those thirteen bindings so the graph can check and link
 * them. Only after that can get be called: it asks each binding for its value and passes the
 * values, in parameter order, to the @Inject constructor. The binding fields carry state between
 * these steps and stay null until attach has run.
 */
package com.bridato.syncdrive.android.ui.description.visitor;

import android.content.Context;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCachingConfig;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.ui.adapters.ShareSlidesViewAdapterFactory;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.util.ResourcesHelper;
import com.bridato.syncdrive.android.ui.util.ShareIconsHelper;
import com.bridato.syncdrive.android.ui.util.ShareStringsHelper;
import com.bridato.syncdrive.android.ui.util.ThumbnailShadowsUtils;
import com.minonia.android.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ShareVisitorImpl$$InjectAdapter extends Binding<ShareVisitorImpl>
        implements Provider<ShareVisitorImpl> {
    /**
     * One binding per constructor parameter, declared in the same order as the constructor takes
     * them.
     */
    private Binding<Context> contextBinding;
    private Binding<Log> logBinding;
    private Binding<ApiConfigManager> apiConfigManagerBinding;
    private Binding<Converter> converterBinding;
    private Binding<CsDtoBuilder> csDtoBuilderBinding;
    private Binding<ThumbnailCachingConfig> thumbnailCachingConfigBinding;
    private Binding<Provider<ThumbnailCacheManager>> thumbnailCacheManagerProviderBinding;
    private Binding<ShareSlidesViewAdapterFactory> slidesViewAdapterFactoryBinding;
    private Binding<ResourcesHelper> resourcesHelperBinding;
    private Binding<ShareStringsHelper> shareStringsHelperBinding;
    private Binding<ShareIconsHelper> shareIconsHelperBinding;
    private Binding<ThumbnailShadowsUtils> thumbnailShadowsUtilsBinding;
    private Binding<BaseActivityUtils> baseActivityUtilsBinding;

    public ShareVisitorImpl$$InjectAdapter() {
        // The first key is the one other bindings request to obtain an instance, and the second is
        // the key for member injection. false marks the binding as not a singleton, and the class
        // object names what requires it. get builds a new object with new on every call.
        super("com.bridato.syncdrive.android.ui.description.visitor.ShareVisitorImpl", "members/com.bridato.syncdrive.android.ui.description.visitor.ShareVisitorImpl", false, ShareVisitorImpl.class);
    }

    /**
     * @param linker it is used to link your binding to the dependent bindings.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each key string must equal the key under which some module or adapter provides that
        // type. The casts are unchecked, so a key resolving to a binding of another type would
        // only fail with a ClassCastException once get runs. The adapter's own class loader is
        // handed to the linker for loading classes named by the key.
        contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", ShareVisitorImpl.class, getClass().getClassLoader());
        logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", ShareVisitorImpl.class, getClass().getClassLoader());
        apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", ShareVisitorImpl.class, getClass().getClassLoader());
        converterBinding = (Binding<Converter>) linker.requestBinding("com.bridato.syncdrive.android.model.util.Converter", ShareVisitorImpl.class, getClass().getClassLoader());
        csDtoBuilderBinding = (Binding<CsDtoBuilder>) linker.requestBinding("com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder", ShareVisitorImpl.class, getClass().getClassLoader());
        thumbnailCachingConfigBinding = (Binding<ThumbnailCachingConfig>) linker.requestBinding("com.bridato.syncdrive.android.model.thumbnails.ThumbnailCachingConfig", ShareVisitorImpl.class, getClass().getClassLoader());
        // The key wraps the type in Provider, so the constructor receives a provider and can fetch
        // ThumbnailCacheManager each time it needs one rather than a single instance at
        // construction.
        thumbnailCacheManagerProviderBinding = (Binding<Provider<ThumbnailCacheManager>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager>", ShareVisitorImpl.class, getClass().getClassLoader());
        slidesViewAdapterFactoryBinding = (Binding<ShareSlidesViewAdapterFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.adapters.ShareSlidesViewAdapterFactory", ShareVisitorImpl.class, getClass().getClassLoader());
        resourcesHelperBinding = (Binding<ResourcesHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.ResourcesHelper", ShareVisitorImpl.class, getClass().getClassLoader());
        shareStringsHelperBinding = (Binding<ShareStringsHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.ShareStringsHelper", ShareVisitorImpl.class, getClass().getClassLoader());
        shareIconsHelperBinding = (Binding<ShareIconsHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.ShareIconsHelper", ShareVisitorImpl.class, getClass().getClassLoader());
        thumbnailShadowsUtilsBinding = (Binding<ThumbnailShadowsUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.ThumbnailShadowsUtils", ShareVisitorImpl.class, getClass().getClassLoader());
        baseActivityUtilsBinding = (Binding<BaseActivityUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils", ShareVisitorImpl.class, getClass().getClassLoader());
    }

    /**
     * @param getBindings database of all dependency bindings.
     * @param injectMembersBindings database of all injected members bindings.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All thirteen results of attach are added as constructor dependencies. Nothing goes into
        // injectMembersBindings, so no member-injection dependencies are reported.
        getBindings.add(contextBinding);
        getBindings.add(logBinding);
        getBindings.add(apiConfigManagerBinding);
        getBindings.add(converterBinding);
        getBindings.add(csDtoBuilderBinding);
        getBindings.add(thumbnailCachingConfigBinding);
        getBindings.add(thumbnailCacheManagerProviderBinding);
        getBindings.add(slidesViewAdapterFactoryBinding);
        getBindings.add(resourcesHelperBinding);
        getBindings.add(shareStringsHelperBinding);
        getBindings.add(shareIconsHelperBinding);
        getBindings.add(thumbnailShadowsUtilsBinding);
        getBindings.add(baseActivityUtilsBinding);
    }

    /**
     * @return The bound instance.
     */
    @Override
    public ShareVisitorImpl get() {
        // Arguments must stay in the constructor's parameter order. Adding a constructor parameter
        // needs a new field, a request in attach, an entry in getDependencies and a slot in this
        // call.
        ShareVisitorImpl result = new ShareVisitorImpl(contextBinding.get(), logBinding.get(), apiConfigManagerBinding.get(), converterBinding.get(), csDtoBuilderBinding.get(), thumbnailCachingConfigBinding.get(), thumbnailCacheManagerProviderBinding.get(), slidesViewAdapterFactoryBinding.get(), resourcesHelperBinding.get(), shareStringsHelperBinding.get(), shareIconsHelperBinding.get(), thumbnailShadowsUtilsBinding.get(), baseActivityUtilsBinding.get());
        return result;
    }
}
