/*
 * Lets Dagger's runtime object graph build a DescriptionItemAdapterFactory without reflection. The
 * graph first calls attach, which asks the linker for one binding per constructor dependency, each
 * keyed as a Provider of that type. getDependencies then reports those bindings so the graph can
 * link and check them. Finally get builds the factory by asking each binding for its Provider and
 * passing all thirteen to the constructor. attach must run before get, because every binding field
 * stays null until attach assigns it.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;

import com.bridato.syncdrive.android.model.adapters.RamDescriptionContainerHandler;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.DeviceProperties;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.util.DescriptionItemHelper;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionGridVisitor;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.bridato.syncdrive.android.ui.util.ResourcesHelper;
import com.minonia.android.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates a {@link DescriptionItemAdapterFactory} from its provider dependencies.
 */
public final class DescriptionItemAdapterFactory$$InjectAdapter extends Binding<DescriptionItemAdapterFactory>
        implements Provider<DescriptionItemAdapterFactory> {
    /**
     * Each field holds the linked binding for one constructor parameter. The bound value is a
     * Provider, not the dependency itself, so resolving the binding yields something the factory
     * can call again for each adapter it builds.
     */
    private Binding<Provider<Context>> contextBinding;
    private Binding<Provider<Log>> logBinding;
    private Binding<Provider<ApiConfigManager>> apiConfigManagerBinding;
    private Binding<Provider<DeviceProperties>> devicePropertiesBinding;
    private Binding<Provider<DynamicListsPagingMechanismFactory>> dynamicListsPagingMechanismFactoryBinding;
    private Binding<Provider<RamDescriptionContainerHandler>> ramDescriptionContainerHandlerBinding;
    private Binding<Provider<ThumbnailCacheManager>> thumbnailCacheManagerBinding;
    private Binding<Provider<DescriptionVisitor>> descriptionVisitorBinding;
    private Binding<Provider<DescriptionGridVisitor>> descriptionGridVisitorBinding;
    private Binding<Provider<ResourcesHelper>> resourcesHelperBinding;
    private Binding<Provider<BaseActivityUtils>> baseActivityUtilsBinding;
    private Binding<Provider<DescriptionItemHelper>> descriptionItemHelperBinding;
    private Binding<Provider<FontUtil>> fontUtilBinding;

    /**
     * Registers under a provide key equal to the class name and a members-injection key with the
     * members/ prefix. The false argument marks the binding as not a singleton, so the graph may
     * call get more than once and receive a new factory each time. The class argument records
     * which type requires the binding.
     */
    public DescriptionItemAdapterFactory$$InjectAdapter() {
        super("com.bridato.syncdrive.android.ui.adapters.DescriptionItemAdapterFactory",
                "members/com.bridato.syncdrive.android.ui.adapters.DescriptionItemAdapterFactory", false,
                DescriptionItemAdapterFactory.class);
    }

    /**
     * The linker returns an untyped Binding, so each result is cast to the Provider binding the
     * field expects. The warning suppression covers those unchecked casts.
     */
    @SuppressWarnings("unchecked")
    @Override
    public final void attach(Linker linker) {
        // Each key string must spell the parameter type exactly, including the
        // javax.inject.Provider wrapper. Otherwise the linker resolves a different binding from
        // the one the constructor needs. DescriptionItemAdapterFactory.class is passed as the
        // requiring class, and this adapter's class loader goes along with every request.
        contextBinding = (Binding<Provider<Context>>) linker.requestBinding("javax.inject.Provider<android.content.Context>",
                DescriptionItemAdapterFactory.class, getClass().getClassLoader());
        logBinding = (Binding<Provider<Log>>) linker.requestBinding("javax.inject.Provider<com.minonia.android.util.Log>",
                DescriptionItemAdapterFactory.class, getClass().getClassLoader());
        apiConfigManagerBinding = (Binding<Provider<ApiConfigManager>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.configuration.ApiConfigManager>",
                DescriptionItemAdapterFactory.class, getClass().getClassLoader());
        devicePropertiesBinding = (Binding<Provider<DeviceProperties>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.configuration.DeviceProperties>",
                DescriptionItemAdapterFactory.class, getClass().getClassLoader());
        // This dependency is itself a Dagger-built factory in the same package. Its own inject
        // adapter in this document constructs it.
        dynamicListsPagingMechanismFactoryBinding = (Binding<Provider<DynamicListsPagingMechanismFactory>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.adapters.DynamicListsPagingMechanismFactory>",
                DescriptionItemAdapterFactory.class, getClass().getClassLoader());
        ramDescriptionContainerHandlerBinding = (Binding<Provider<RamDescriptionContainerHandler>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.adapters.RamDescriptionContainerHandler>",
                DescriptionItemAdapterFactory.class, getClass().getClassLoader());
        thumbnailCacheManagerBinding = (Binding<Provider<ThumbnailCacheManager>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager>",
                DescriptionItemAdapterFactory.class, getClass().getClassLoader());
        // The visitor bindings and the thumbnail cache manager binding are resolved like the rest.
        // The factory, however, hands their Providers on to each adapter unresolved.
        descriptionVisitorBinding = (Binding<Provider<DescriptionVisitor>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.visitor.DescriptionVisitor>",
                DescriptionItemAdapterFactory.class, getClass().getClassLoader());
        descriptionGridVisitorBinding = (Binding<Provider<DescriptionGridVisitor>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.description.visitor.DescriptionGridVisitor>",
                DescriptionItemAdapterFactory.class, getClass().getClassLoader());
        resourcesHelperBinding = (Binding<Provider<ResourcesHelper>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.util.ResourcesHelper>",
                DescriptionItemAdapterFactory.class, getClass().getClassLoader());
        baseActivityUtilsBinding = (Binding<Provider<BaseActivityUtils>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils>",
                DescriptionItemAdapterFactory.class, getClass().getClassLoader());
        descriptionItemHelperBinding = (Binding<Provider<DescriptionItemHelper>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.util.DescriptionItemHelper>",
                DescriptionItemAdapterFactory.class, getClass().getClassLoader());
        fontUtilBinding = (Binding<Provider<FontUtil>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.util.FontUtil>",
                DescriptionItemAdapterFactory.class, getClass().getClassLoader());
    }

    /**
     * Only the first set is filled, because the factory receives everything through its
     * constructor and has no injected fields. The members-injection set is left untouched. A
     * binding left out of this list is not reported to the graph for linking or validation with
     * this one.
     */
    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(contextBinding);
        getBindings.add(logBinding);
        getBindings.add(apiConfigManagerBinding);
        getBindings.add(devicePropertiesBinding);
        getBindings.add(dynamicListsPagingMechanismFactoryBinding);
        getBindings.add(ramDescriptionContainerHandlerBinding);
        getBindings.add(thumbnailCacheManagerBinding);
        getBindings.add(descriptionVisitorBinding);
        getBindings.add(descriptionGridVisitorBinding);
        getBindings.add(resourcesHelperBinding);
        getBindings.add(baseActivityUtilsBinding);
        getBindings.add(descriptionItemHelperBinding);
        getBindings.add(fontUtilBinding);
    }

    /**
     * Builds a new factory on every call. Each binding's get returns a Provider, so no dependency
     * object is created here. The arguments must follow the constructor's parameter order, which
     * matches the order of the fields.
     */
    @Override
    public final DescriptionItemAdapterFactory get() {
        return new DescriptionItemAdapterFactory(contextBinding.get(),
                logBinding.get(),
                apiConfigManagerBinding.get(),
                devicePropertiesBinding.get(),
                dynamicListsPagingMechanismFactoryBinding.get(),
                ramDescriptionContainerHandlerBinding.get(),
                thumbnailCacheManagerBinding.get(),
                descriptionVisitorBinding.get(),
                descriptionGridVisitorBinding.get(),
                resourcesHelperBinding.get(),
                baseActivityUtilsBinding.get(),
                descriptionItemHelperBinding.get(),
                fontUtilBinding.get());
    }
}
