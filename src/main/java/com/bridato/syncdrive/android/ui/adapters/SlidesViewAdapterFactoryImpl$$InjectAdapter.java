/*
 * Lets Dagger's object graph build the single SlidesViewAdapterFactoryImpl. The linker calls
 * attach first, which looks up one binding for each constructor parameter by its string key.
 * getDependencies then reports those same ten bindings so the graph can link them. get reads a
 * value from each binding and passes them to the constructor in parameter order, so it depends on
 * attach having filled the fields, which start null.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.device.DeviceDetails;
import com.bridato.syncdrive.android.model.util.DescriptionItemHelper;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionGridVisitor;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.minonia.android.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SlidesViewAdapterFactoryImpl$$InjectAdapter extends Binding<SlidesViewAdapterFactoryImpl>
		implements Provider<SlidesViewAdapterFactoryImpl> {
	/**
	 * One binding for each constructor parameter of SlidesViewAdapterFactoryImpl; attach fills
	 * each one and get reads it.
	 */
	private Binding<Context> contextBinding;
	private Binding<Log> logBinding;
	private Binding<ApiConfigManager> apiConfigManagerBinding;
	private Binding<DeviceDetails> deviceDetailsBinding;
	private Binding<DynamicListsPagingMechanismFactory> dynamicListsPagingMechanismFactoryBinding;
	private Binding<ShareListPagingMechanismFactory> shareListPagingMechanismFactoryBinding;
	/**
	 * The key names Provider<...> rather than the type itself, so get hands the factory a provider
	 * it can call later instead of one visitor fixed at construction.
	 */
	private Binding<Provider<DescriptionGridVisitor>> descriptionGridVisitorProviderBinding;
	private Binding<Provider<ShareVisitor>> shareVisitorProviderBinding;
	private Binding<DescriptionItemHelper> descriptionItemHelperBinding;
	private Binding<FontUtil> fontUtilBinding;

	public SlidesViewAdapterFactoryImpl$$InjectAdapter() {
		super("com.bridato.syncdrive.android.ui.adapters.SlidesViewAdapterFactoryImpl", "members/com.bridato.syncdrive.android.ui.adapters.SlidesViewAdapterFactoryImpl", true, SlidesViewAdapterFactoryImpl.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		// Each key is the fully qualified type name, with generic arguments written out in full
		// for the Provider keys, and it must match the key the graph registered exactly. The
		// factory class and this class's loader go with the request so the linker can load the
		// type and say which class needed the binding.
		contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", SlidesViewAdapterFactoryImpl.class, getClass().getClassLoader());
		logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", SlidesViewAdapterFactoryImpl.class, getClass().getClassLoader());
		apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", SlidesViewAdapterFactoryImpl.class, getClass().getClassLoader());
		deviceDetailsBinding = (Binding<DeviceDetails>) linker.requestBinding("com.bridato.syncdrive.android.model.device.DeviceDetails", SlidesViewAdapterFactoryImpl.class, getClass().getClassLoader());
		dynamicListsPagingMechanismFactoryBinding = (Binding<DynamicListsPagingMechanismFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.adapters.DynamicListsPagingMechanismFactory", SlidesViewAdapterFactoryImpl.class, getClass().getClassLoader());
		shareListPagingMechanismFactoryBinding = (Binding<ShareListPagingMechanismFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.adapters.ShareListPagingMechanismFactory", SlidesViewAdapterFactoryImpl.class, getClass().getClassLoader());
		descriptionGridVisitorProviderBinding = (Binding<Provider<DescriptionGridVisitor>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.description.visitor.DescriptionGridVisitor>", SlidesViewAdapterFactoryImpl.class, getClass().getClassLoader());
		shareVisitorProviderBinding = (Binding<Provider<ShareVisitor>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.visitor.ShareVisitor>", SlidesViewAdapterFactoryImpl.class, getClass().getClassLoader());
		descriptionItemHelperBinding = (Binding<DescriptionItemHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.DescriptionItemHelper", SlidesViewAdapterFactoryImpl.class, getClass().getClassLoader());
		fontUtilBinding = (Binding<FontUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FontUtil", SlidesViewAdapterFactoryImpl.class, getClass().getClassLoader());
	}

	/**
	 * Adds all ten attached bindings to getBindings, the set used for constructor injection.
	 * Nothing goes into injectMembersBindings because the factory receives everything through its
	 * constructor.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		getBindings.add(contextBinding);
		getBindings.add(logBinding);
		getBindings.add(apiConfigManagerBinding);
		getBindings.add(deviceDetailsBinding);
		getBindings.add(dynamicListsPagingMechanismFactoryBinding);
		getBindings.add(shareListPagingMechanismFactoryBinding);
		getBindings.add(descriptionGridVisitorProviderBinding);
		getBindings.add(shareVisitorProviderBinding);
		getBindings.add(descriptionItemHelperBinding);
		getBindings.add(fontUtilBinding);
	}

	/**
	 * Calls get on each binding in the constructor's parameter order. The singleton flag passed to
	 * super lets the graph keep the first result.
	 */
	@Override
	public SlidesViewAdapterFactoryImpl get() {
		return new SlidesViewAdapterFactoryImpl(contextBinding.get(), logBinding.get(), apiConfigManagerBinding.get(), deviceDetailsBinding.get(), dynamicListsPagingMechanismFactoryBinding.get(), shareListPagingMechanismFactoryBinding.get(), descriptionGridVisitorProviderBinding.get(), shareVisitorProviderBinding.get(), descriptionItemHelperBinding.get(), fontUtilBinding.get());
	}

}
