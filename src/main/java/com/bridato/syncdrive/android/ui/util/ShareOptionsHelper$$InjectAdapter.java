/*
 * Creates ShareOptionsHelper instances for the Dagger object graph. attach asks the Linker for one
 * binding per dependency, and getDependencies reports those bindings so the linker resolves them.
 * get then calls the injecting constructor with fourteen of them and hands the new object to
 * injectMembers, which sets the one field-injected dependency. attach must run before get or
 * injectMembers, because both read the binding fields that only attach fills.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.ClipboardManager;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.cs.ShareManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.util.SelectionHandler;
import com.bridato.syncdrive.android.ui.adapters.DynamicListsPagingMechanismFactory;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToSelectionState;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.widget.ToastFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A codegen-ed Injection Binding to provide an instance of 
 * {@link ShareOptionsHelper} and its dependencies.
 *   
 */
public final class ShareOptionsHelper$$InjectAdapter extends Binding<ShareOptionsHelper> implements MembersInjector<ShareOptionsHelper>, Provider<ShareOptionsHelper> {

    public ShareOptionsHelper$$InjectAdapter() {
        super(
                "com.bridato.syncdrive.android.ui.util.ShareOptionsHelper",
                "members/com.bridato.syncdrive.android.ui.util.ShareOptionsHelper",
                true,
                ShareOptionsHelper.class);
    }

    /**
     * One linked binding per dependency; each stays null until attach has run, so get and
     * injectMembers cannot be used before linking.
     */
    private Binding<Log> logBinding;
    private Binding<LooperUtils> looperUtilsBinding;
    private Binding<SelectionHandler> selectionHandlerBinding;
    private Binding<ShareManager> shareManagerBinding;
    private Binding<DialogFactory> dialogFactoryBinding;
    private Binding<ToastFactory> toastFactoryBinding;
    private Binding<DynamicListsPagingMechanismFactory> pagingFactoryBinding;
    private Binding<AddCollectionToSelectionState> addCollectionStateBinding;
    private Binding<QueryLogicHelper> queryLogicHelperBinding;
    private Binding<PreferencesEndPoint> preferencesEndPointBinding;
    private Binding<Analytics> analyticsBinding;
    private Binding<RemoteFileManager> remoteFileManagerBinding;
    private Binding<ClipboardManager> clipboardManagerBinding;
    private Binding<ApiConfigManager> apiConfigManagerBinding;
    /**
     * This is the only binding that feeds a field rather than a constructor parameter.
     */
    private Binding<AlertDialogBuilderFactory> alertDialogBuilderFactoryBinding;

    @Override
    public void attach(Linker linker) {
        // Each request uses the dependency's fully qualified class name as its key, names
        // ShareOptionsHelper as the requiring class, and loads through this adapter's class
        // loader.
        logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", ShareOptionsHelper.class, getClass().getClassLoader());
        looperUtilsBinding = (Binding<LooperUtils>) linker.requestBinding("com.minonia.mockable.android.os.LooperUtils", ShareOptionsHelper.class, getClass().getClassLoader());
        selectionHandlerBinding = (Binding<SelectionHandler>) linker.requestBinding("com.bridato.syncdrive.android.model.util.SelectionHandler", ShareOptionsHelper.class, getClass().getClassLoader());
        shareManagerBinding = (Binding<ShareManager>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.api.cs.ShareManager", ShareOptionsHelper.class, getClass().getClassLoader());
        dialogFactoryBinding = (Binding<DialogFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", ShareOptionsHelper.class, getClass().getClassLoader());
        toastFactoryBinding = (Binding<ToastFactory>) linker.requestBinding("com.minonia.mockable.android.widget.ToastFactory", ShareOptionsHelper.class, getClass().getClassLoader());
        pagingFactoryBinding = (Binding<DynamicListsPagingMechanismFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.adapters.DynamicListsPagingMechanismFactory", ShareOptionsHelper.class, getClass().getClassLoader());
        addCollectionStateBinding = (Binding<AddCollectionToSelectionState>) linker.requestBinding("com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToSelectionState", ShareOptionsHelper.class, getClass().getClassLoader());
        queryLogicHelperBinding = (Binding<QueryLogicHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper", ShareOptionsHelper.class, getClass().getClassLoader());
        preferencesEndPointBinding = (Binding<PreferencesEndPoint>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", ShareOptionsHelper.class, getClass().getClassLoader());
        analyticsBinding = (Binding<Analytics>) linker.requestBinding("com.minonia.android.analytics.Analytics", ShareOptionsHelper.class, getClass().getClassLoader());
        // The key carries the @Named("sync") qualifier as a prefix, so only a RemoteFileManager
        // bound under that name matches the annotated constructor parameter.
        remoteFileManagerBinding = (Binding<RemoteFileManager>) linker.requestBinding("@javax.inject.Named(\"sync\")/com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager", ShareOptionsHelper.class, getClass().getClassLoader());
        clipboardManagerBinding = (Binding<ClipboardManager>) linker.requestBinding("android.content.ClipboardManager", ShareOptionsHelper.class, getClass().getClassLoader());
        apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", ShareOptionsHelper.class, getClass().getClassLoader());
        alertDialogBuilderFactoryBinding = (Binding<AlertDialogBuilderFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.AlertDialogBuilderFactory", ShareOptionsHelper.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Constructor dependencies go into getBindings, because get needs all of them resolved to
        // build an instance.
        getBindings.add(logBinding);
        getBindings.add(looperUtilsBinding);
        getBindings.add(selectionHandlerBinding);
        getBindings.add(shareManagerBinding);
        getBindings.add(dialogFactoryBinding);
        getBindings.add(toastFactoryBinding);
        getBindings.add(pagingFactoryBinding);
        getBindings.add(addCollectionStateBinding);
        getBindings.add(queryLogicHelperBinding);
        getBindings.add(preferencesEndPointBinding);
        getBindings.add(analyticsBinding);
        getBindings.add(remoteFileManagerBinding);
        getBindings.add(clipboardManagerBinding);
        getBindings.add(apiConfigManagerBinding);
        // The field dependency goes into injectMembersBindings instead, since only injectMembers
        // reads it.
        injectMembersBindings.add(alertDialogBuilderFactoryBinding);
    }

    @Override
    public ShareOptionsHelper get() {
        // The arguments must stay in the same order as the constructor's parameters. Reordering
        // two bindings of different types would not compile, but two of the same type would be
        // swapped silently.
        ShareOptionsHelper result = new ShareOptionsHelper(logBinding.get(), looperUtilsBinding.get(), selectionHandlerBinding.get(), shareManagerBinding.get(), dialogFactoryBinding.get(), toastFactoryBinding.get(), pagingFactoryBinding.get(), addCollectionStateBinding.get(), queryLogicHelperBinding.get(), preferencesEndPointBinding.get(), analyticsBinding.get(), remoteFileManagerBinding.get(), clipboardManagerBinding.get(), apiConfigManagerBinding.get());
        // Field injection runs after construction, so alertDialogBuilderFactory is still null
        // while the constructor body runs.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ShareOptionsHelper object) {
        // Assigns the package-visible field directly, whether or not it already holds a value.
        object.alertDialogBuilderFactory = alertDialogBuilderFactoryBinding.get();
    }

}
