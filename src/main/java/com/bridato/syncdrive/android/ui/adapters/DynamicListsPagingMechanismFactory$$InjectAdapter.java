/*
 * Lets Dagger's runtime object graph build a DynamicListsPagingMechanismFactory without
 * reflection. attach asks the linker for twelve bindings, one for each constructor parameter, each
 * keyed as a Provider of the dependency type. getDependencies reports them to the graph, and get
 * constructs the factory from the Providers those bindings return. attach must run before get,
 * because the binding fields are null until it assigns them.
 */
package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.model.PageCountHelper;
import com.bridato.syncdrive.android.model.adapters.RamDescriptionContainerHandler;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.LocalDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.SavedStoryEndPoint;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates a {@link DynamicListsPagingMechanismFactory} from its provider dependencies.
 */
public final class DynamicListsPagingMechanismFactory$$InjectAdapter extends
        Binding<DynamicListsPagingMechanismFactory> implements Provider<DynamicListsPagingMechanismFactory> {
    /**
     * Each field is the linked binding for one constructor parameter. Resolving it yields a
     * Provider that the factory keeps and calls once per paging mechanism it creates.
     */
    private Binding<Provider<Log>> logBinding;
    private Binding<Provider<RemoteDataEndPoint>> remoteDataEndPointBinding;
    private Binding<Provider<LocalDataEndPoint>> localDataEndPointBinding;
    private Binding<Provider<SavedStoryEndPoint>> savedStoryEndPointBinding;
    private Binding<Provider<OfflineModeManager>> offlineModeManagerBinding;
    private Binding<Provider<PageCountHelper>> pageCountHelperBinding;
    private Binding<Provider<DialogFactory>> dialogFactoryBinding;
    private Binding<Provider<ToastFactory>> toastFactoryBinding;
    private Binding<Provider<WarningFactory>> warningFactoryBinding;
    private Binding<Provider<BaseActivityUtils>> baseActivityUtilsBinding;
    private Binding<Provider<ActivityRuntimeState>> activityRuntimeStateBinding;
    private Binding<Provider<RamDescriptionContainerHandler>> ramDescriptionContainerHandlerBinding;

    /**
     * The false argument marks the binding as not a singleton, so the graph receives a new factory
     * each time it calls get. The members/ key is registered even though this adapter fills no
     * members-injection dependencies.
     */
    public DynamicListsPagingMechanismFactory$$InjectAdapter() {
        super("com.bridato.syncdrive.android.ui.adapters.DynamicListsPagingMechanismFactory",
                "members/com.bridato.syncdrive.android.ui.adapters.DynamicListsPagingMechanismFactory",
                false, DynamicListsPagingMechanismFactory.class);
    }

    /**
     * Each requestBinding result is cast from an untyped Binding to the field's Provider binding
     * type. The suppression covers those unchecked casts.
     */
    @SuppressWarnings("unchecked")
    @Override
    public final void attach(Linker linker) {
        // The key string must spell the parameter type exactly, including the
        // javax.inject.Provider wrapper. A mismatch makes the linker look up a different binding.
        // DynamicListsPagingMechanismFactory.class is named as the requiring class, and this
        // adapter's class loader is passed with every request.
        logBinding = (Binding<Provider<Log>>) linker.requestBinding("javax.inject.Provider<com.minonia.android.util.Log>",
                DynamicListsPagingMechanismFactory.class, getClass().getClassLoader());
        // The three endpoint bindings are requested like the others. The factory, however,
        // forwards their Providers to each paging mechanism without resolving them.
        remoteDataEndPointBinding = (Binding<Provider<RemoteDataEndPoint>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint>",
                DynamicListsPagingMechanismFactory.class, getClass().getClassLoader());
        localDataEndPointBinding = (Binding<Provider<LocalDataEndPoint>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.LocalDataEndPoint>",
                DynamicListsPagingMechanismFactory.class, getClass().getClassLoader());
        savedStoryEndPointBinding = (Binding<Provider<SavedStoryEndPoint>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.SavedStoryEndPoint>",
                DynamicListsPagingMechanismFactory.class, getClass().getClassLoader());
        offlineModeManagerBinding = (Binding<Provider<OfflineModeManager>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager>",
                DynamicListsPagingMechanismFactory.class, getClass().getClassLoader());
        pageCountHelperBinding = (Binding<Provider<PageCountHelper>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.PageCountHelper>",
                DynamicListsPagingMechanismFactory.class, getClass().getClassLoader());
        dialogFactoryBinding = (Binding<Provider<DialogFactory>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory>",
                DynamicListsPagingMechanismFactory.class, getClass().getClassLoader());
        toastFactoryBinding = (Binding<Provider<ToastFactory>>) linker.requestBinding("javax.inject.Provider<com.minonia.mockable.android.widget.ToastFactory>",
                DynamicListsPagingMechanismFactory.class, getClass().getClassLoader());
        warningFactoryBinding = (Binding<Provider<WarningFactory>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory>",
                DynamicListsPagingMechanismFactory.class, getClass().getClassLoader());
        baseActivityUtilsBinding = (Binding<Provider<BaseActivityUtils>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils>",
                DynamicListsPagingMechanismFactory.class, getClass().getClassLoader());
        activityRuntimeStateBinding = (Binding<Provider<ActivityRuntimeState>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState>",
                DynamicListsPagingMechanismFactory.class, getClass().getClassLoader());
        ramDescriptionContainerHandlerBinding = (Binding<Provider<RamDescriptionContainerHandler>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.adapters.RamDescriptionContainerHandler>",
                DynamicListsPagingMechanismFactory.class, getClass().getClassLoader());
    }

    /**
     * Only the first set is filled, because all dependencies arrive through the constructor and
     * none through fields. A binding missing here is not reported to the graph for linking or
     * validation with this one.
     */
    @Override
    public final void getDependencies(Set<Binding<?>> dependencies, Set<Binding<?>> memberInjections) {
        dependencies.add(logBinding);
        dependencies.add(remoteDataEndPointBinding);
        dependencies.add(localDataEndPointBinding);
        dependencies.add(savedStoryEndPointBinding);
        dependencies.add(offlineModeManagerBinding);
        dependencies.add(pageCountHelperBinding);
        dependencies.add(dialogFactoryBinding);
        dependencies.add(toastFactoryBinding);
        dependencies.add(warningFactoryBinding);
        dependencies.add(baseActivityUtilsBinding);
        dependencies.add(activityRuntimeStateBinding);
        dependencies.add(ramDescriptionContainerHandlerBinding);
    }

    /**
     * The argument order must match the constructor's parameter order. Each argument is the
     * Provider returned by a binding, so no dependency object is created until the factory itself
     * calls get.
     */
    @Override
    public final DynamicListsPagingMechanismFactory get() {
        return new DynamicListsPagingMechanismFactory(logBinding.get(),
                remoteDataEndPointBinding.get(),
                localDataEndPointBinding.get(),
                savedStoryEndPointBinding.get(),
                offlineModeManagerBinding.get(),
                pageCountHelperBinding.get(),
                dialogFactoryBinding.get(),
                toastFactoryBinding.get(),
                warningFactoryBinding.get(),
                baseActivityUtilsBinding.get(),
                activityRuntimeStateBinding.get(),
                ramDescriptionContainerHandlerBinding.get());
    }
}
