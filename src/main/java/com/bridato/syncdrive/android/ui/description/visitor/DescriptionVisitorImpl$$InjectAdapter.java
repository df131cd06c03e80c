/*
 * Builds DescriptionVisitorImpl instances for the Dagger 1 object graph and fills their
 * superclass's injected members. The Linker calls attach first, which resolves one binding per
 * constructor argument plus a members binding for CachableDescriptionVisitor. getDependencies then
 * reports those bindings for graph validation. get constructs a visitor from the resolved values
 * and runs member injection on it, so every field here must be set by attach before get or
 * injectMembers is called.
 */
package com.bridato.syncdrive.android.ui.description.visitor;

import android.content.Context;
import android.view.WindowManager;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.device.DeviceDetails;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.util.ResourcesHelper;
import com.bridato.syncdrive.android.ui.util.ThumbnailShadowsUtils;
import com.minonia.android.util.Log;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DescriptionVisitorImpl$$InjectAdapter extends Binding<DescriptionVisitorImpl> implements
        Provider<DescriptionVisitorImpl>, MembersInjector<DescriptionVisitorImpl> {
    private Binding<Context> contextBinding;
    private Binding<Log> logBinding;
    private Binding<ApiConfigManager> apiConfigManagerBinding;
    private Binding<Provider<ThumbnailCacheManager>> thumbnailCacheProviderBinding;
    private Binding<Converter> converterBinding;
    private Binding<DeviceDetails> deviceDetailsBinding;
    private Binding<ResourcesHelper> resourcesHelperBinding;
    private Binding<BaseActivityUtils> baseActivityUtilsBinding;
    private Binding<ThumbnailShadowsUtils> thumbnailShadowsUtilsBinding;
    private Binding<WindowManager> windowManagerBinding;
    private Binding<CachableDescriptionVisitor> superBinding;

    public DescriptionVisitorImpl$$InjectAdapter() {
        // Passes the provide key, the members key, singleton = false and the required-by class;
        // because it is not a singleton, each get() call builds a new visitor.
        super("com.bridato.syncdrive.android.ui.description.visitor.DescriptionVisitorImpl",
                "members/com.bridato.syncdrive.android.ui.description.visitor.DescriptionVisitorImpl", false,
                DescriptionVisitorImpl.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each binding is looked up by a key string that must match the fully qualified name a
        // module provides; a key with no provider fails at link time rather than in get().
        this.contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context",
                DescriptionVisitorImpl.class, getClass().getClassLoader());
        this.logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log",
                DescriptionVisitorImpl.class, getClass().getClassLoader());
        this.apiConfigManagerBinding = (Binding<ApiConfigManager>) linker
                .requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager",
                        DescriptionVisitorImpl.class, getClass().getClassLoader());
        // The key names the Provider type itself, so the visitor receives a provider for
        // ThumbnailCacheManager instead of an instance built up front.
        this.thumbnailCacheProviderBinding = (Binding<Provider<ThumbnailCacheManager>>) linker
                .requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager>",
                        DescriptionVisitorImpl.class, getClass().getClassLoader());
        this.converterBinding = (Binding<Converter>) linker.requestBinding(
                "com.bridato.syncdrive.android.model.util.Converter",
                DescriptionVisitorImpl.class, getClass().getClassLoader());
        this.deviceDetailsBinding = (Binding<DeviceDetails>) linker.requestBinding(
                "com.bridato.syncdrive.android.model.device.DeviceDetails",
                DescriptionVisitorImpl.class, getClass().getClassLoader());
        this.resourcesHelperBinding = (Binding<ResourcesHelper>) linker.requestBinding(
                "com.bridato.syncdrive.android.ui.util.ResourcesHelper",
                DescriptionVisitorImpl.class, getClass().getClassLoader());
        this.baseActivityUtilsBinding = (Binding<BaseActivityUtils>) linker.requestBinding(
                "com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils",
                DescriptionVisitorImpl.class, getClass().getClassLoader());
        this.thumbnailShadowsUtilsBinding = (Binding<ThumbnailShadowsUtils>) linker.requestBinding(
                "com.bridato.syncdrive.android.ui.util.ThumbnailShadowsUtils",
                DescriptionVisitorImpl.class, getClass().getClassLoader());
        this.windowManagerBinding = (Binding<WindowManager>) linker.requestBinding("android.view.WindowManager",
                DescriptionVisitorImpl.class, getClass().getClassLoader());
        // This requests the superclass by its members key, not a provide key, so only field
        // injection is done through it; the two extra flags relax the checks Dagger applies to
        // plain requests, so the superclass is accepted even if it declares no injected members of
        // its own.
        this.superBinding = (Binding<CachableDescriptionVisitor>) linker
                .requestBinding("members/com.bridato.syncdrive.android.ui.description.visitor.CachableDescriptionVisitor",
                        DescriptionVisitorImpl.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Constructor dependencies go into the get set, while the superclass members binding goes
        // into the members set, which lets validation tell construction needs apart from field
        // injection needs.
        getBindings.add(this.contextBinding);
        getBindings.add(this.logBinding);
        getBindings.add(this.apiConfigManagerBinding);
        getBindings.add(this.thumbnailCacheProviderBinding);
        getBindings.add(this.converterBinding);
        getBindings.add(this.deviceDetailsBinding);
        getBindings.add(this.resourcesHelperBinding);
        getBindings.add(this.baseActivityUtilsBinding);
        getBindings.add(this.thumbnailShadowsUtilsBinding);
        getBindings.add(this.windowManagerBinding);
        injectMembersBindings.add(this.superBinding);
    }

    @Override
    public DescriptionVisitorImpl get() {
        // The argument order must match the @Inject constructor's parameter order exactly;
        // swapping two bindings of different types would fail to compile, but a reorder in the
        // constructor has to be mirrored here.
        DescriptionVisitorImpl descriptionVisitorImpl = new DescriptionVisitorImpl(
                this.contextBinding.get(), this.logBinding.get(),
                this.apiConfigManagerBinding.get(), this.thumbnailCacheProviderBinding.get(), this.converterBinding.get(),
                this.deviceDetailsBinding.get(),
                this.resourcesHelperBinding.get(), this.baseActivityUtilsBinding.get(),
                this.thumbnailShadowsUtilsBinding.get(), this.windowManagerBinding.get());
        // Member injection runs after construction so that the superclass's injected fields are
        // filled; returning before this step would hand out a visitor whose inherited fields are
        // still null.
        injectMembers(descriptionVisitorImpl);
        return descriptionVisitorImpl;
    }

    @Override
    public void injectMembers(DescriptionVisitorImpl object) {
        // DescriptionVisitorImpl adds no injected fields of its own, so member injection is
        // delegated entirely to the superclass binding.
        this.superBinding.injectMembers(object);
    }
}
