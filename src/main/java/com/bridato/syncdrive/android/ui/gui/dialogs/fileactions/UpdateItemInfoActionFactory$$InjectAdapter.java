/*
 * Dagger binding that supplies UpdateItemInfoActionFactory. attach asks the linker for a Provider
 * binding for each of the four dependencies. getDependencies reports those bindings to the graph.
 * get builds a new factory from them. attach must run before get, because the four binding fields
 * stay null until then.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint;
import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class UpdateItemInfoActionFactory$$InjectAdapter extends Binding<UpdateItemInfoActionFactory> implements
		Provider<UpdateItemInfoActionFactory> {

	private Binding<javax.inject.Provider<TypeRecognized>> typeRecognizedBinding;
	private Binding<javax.inject.Provider<ApiConfigManager>> configManagerBinding;
	private Binding<javax.inject.Provider<RemoteDataEndPoint>> endPointBinding;
	private Binding<javax.inject.Provider<DialogFactory>> dialogFactoryBinding;

	/**
	 * Creates this binding object.
	 */
	public UpdateItemInfoActionFactory$$InjectAdapter() {
		// Passes the provide key and the members key for the factory class, along with the class
		// itself as the requester.
		super("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoActionFactory",
				"members/com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoActionFactory", false,
				UpdateItemInfoActionFactory.class);
	}
	
	/**
	 * Each call constructs a new factory. The bindings yield Provider objects, not instances, so
	 * no dependency is created here.
	 */
	public UpdateItemInfoActionFactory get() {
	    return new UpdateItemInfoActionFactory(typeRecognizedBinding.get(), configManagerBinding.get(),
	    		endPointBinding.get(), dialogFactoryBinding.get());
	}

	/**
	 * Links this binding object with other Binding objects.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		// Every key requested is a javax.inject.Provider of the dependency, which matches the
		// factory constructor's Provider parameters.
		typeRecognizedBinding = (Binding<javax.inject.Provider<TypeRecognized>>) linker
				.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.gui.description.TypeRecognized>",
						UpdateItemInfoActionFactory.class, getClass().getClassLoader());

		configManagerBinding = (Binding<javax.inject.Provider<ApiConfigManager>>) linker
				.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.configuration.ApiConfigManager>",
				UpdateItemInfoActionFactory.class, getClass().getClassLoader());

		endPointBinding = (Binding<javax.inject.Provider<RemoteDataEndPoint>>) linker
				.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint>",
						UpdateItemInfoActionFactory.class, getClass().getClassLoader());

		dialogFactoryBinding = (Binding<javax.inject.Provider<DialogFactory>>) linker
				.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory>",
						UpdateItemInfoActionFactory.class, getClass().getClassLoader());

	}

	/**
	 * Adds the dependencies of this binding to {@code getBindings}.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All four bindings are added as get-bindings. The second set is left untouched, since the
		// factory uses constructor injection only.
		getBindings.add(typeRecognizedBinding);
		getBindings.add(configManagerBinding);
		getBindings.add(endPointBinding);
		getBindings.add(dialogFactoryBinding);
	}

}
