/*
 * Supplies PrintServiceUtil instances to a Dagger 1 object graph through constructor injection.
 * The linker first calls attach, which looks up one binding for each constructor parameter by its
 * fully qualified class name. getDependencies then reports those bindings so the graph can
 * validate and link them. Finally, get asks each binding for its value and passes the values to
 * the constructor. The binding fields are written in attach and read by the other two methods, so
 * attach must run before either of them.
 */
package com.bridato.syncdrive.android.ui.util;

import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.stories.VaultCursorBuilder;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.fragments.DownloadHelper;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.printshop.PrintServiceBuilderFactory;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.LooperUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Serves both as the Dagger binding for PrintServiceUtil and as its javax.inject Provider, so a
 * single object answers both kinds of lookup.
 */
public final class PrintServiceUtil$$InjectAdapter extends Binding<PrintServiceUtil>
        implements Provider<PrintServiceUtil> {
    /**
     * Each field holds the binding for one constructor parameter. All of them stay null until
     * attach runs, so calling get before linking would throw a NullPointerException.
     */
    private Binding<NabUiUtils> nabUiUtilsBinding;
    private Binding<PrintServiceBuilderFactory> printServiceBuilderFactoryBinding;
    private Binding<DialogFactory> dialogFactoryBinding;
    private Binding<Log> logBinding;
    private Binding<ApiConfigManager> apiConfigManagerBinding;
    private Binding<DownloadHelper> downloadHelperBinding;
    private Binding<QueryLogicHelper> queryLogicHelperBinding;
    private Binding<AuthenticationManager> authenticationManagerBinding;
    private Binding<Analytics> analyticsBinding;
    private Binding<VaultCursorBuilder> vaultCursorBuilderBinding;
    private Binding<LooperUtils> looperUtilsBinding;
    private Binding<AuthenticationStorage> authenticationStorageBinding;
    private Binding<IntentFactory> intentFactoryBinding;

    public PrintServiceUtil$$InjectAdapter() {
        // The first key is used when the type itself is provided, and the "members/" key is used
        // for member injection. The true flag marks the binding as a singleton, matching the
        // @Singleton annotation on PrintServiceUtil, so the graph reuses one instance.
        super("com.bridato.syncdrive.android.ui.util.PrintServiceUtil",
                "members/com.bridato.syncdrive.android.ui.util.PrintServiceUtil", true,
                PrintServiceUtil.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each key is the dependency's fully qualified class name. PrintServiceUtil.class is
        // passed as the requester so that a missing binding is reported against it, and the
        // adapter's own class loader is used to find the classes.
        nabUiUtilsBinding = (Binding<NabUiUtils>) linker
                .requestBinding("com.bridato.syncdrive.android.ui.nab.util.NabUiUtils",
                        PrintServiceUtil.class, getClass().getClassLoader());
        printServiceBuilderFactoryBinding = (Binding<PrintServiceBuilderFactory>) linker
                .requestBinding("com.bridato.syncdrive.android.ui.printshop.PrintServiceBuilderFactory",
                        PrintServiceUtil.class, getClass().getClassLoader());
        dialogFactoryBinding = (Binding<DialogFactory>) linker
                .requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory",
                        PrintServiceUtil.class, getClass().getClassLoader());
        logBinding = (Binding<Log>) linker.requestBinding
                ("com.minonia.android.util.Log", PrintServiceUtil.class, getClass().getClassLoader());
        apiConfigManagerBinding = (Binding<ApiConfigManager>) linker
                .requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager",
                        PrintServiceUtil.class, getClass().getClassLoader());
        downloadHelperBinding = (Binding<DownloadHelper>) linker
                .requestBinding("com.bridato.syncdrive.android.ui.gui.fragments.DownloadHelper",
                        PrintServiceUtil.class, getClass().getClassLoader());
        queryLogicHelperBinding = (Binding<QueryLogicHelper>) linker
                .requestBinding("com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper",
                        PrintServiceUtil.class, getClass().getClassLoader());
        authenticationManagerBinding = (Binding<AuthenticationManager>) linker
                .requestBinding("com.bridato.syncdrive.android.model.auth.AuthenticationManager",
                        PrintServiceUtil.class, getClass().getClassLoader());
        analyticsBinding = (Binding<Analytics>) linker
                .requestBinding("com.minonia.android.analytics.Analytics",
                        PrintServiceUtil.class, getClass().getClassLoader());
        vaultCursorBuilderBinding = (Binding<VaultCursorBuilder>) linker
                .requestBinding("com.bridato.syncdrive.android.model.stories.VaultCursorBuilder",
                        PrintServiceUtil.class, getClass().getClassLoader());
        looperUtilsBinding = (Binding<LooperUtils>) linker
                .requestBinding("com.minonia.mockable.android.os.LooperUtils",
                        PrintServiceUtil.class, getClass().getClassLoader());
        authenticationStorageBinding = (Binding<AuthenticationStorage>) linker
                .requestBinding("com.bridato.syncdrive.android.model.util.AuthenticationStorage",
                        PrintServiceUtil.class, getClass().getClassLoader());
        intentFactoryBinding = (Binding<IntentFactory>) linker
                .requestBinding("com.minonia.mockable.android.content.IntentFactory",
                        PrintServiceUtil.class, getClass().getClassLoader());
    }

    /**
     * All thirteen bindings go into getBindings, one for each of the thirteen constructor
     * arguments. injectMembersBindings stays empty because PrintServiceUtil receives everything
     * through its constructor and has no injected fields.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(nabUiUtilsBinding);
        getBindings.add(printServiceBuilderFactoryBinding);
        getBindings.add(dialogFactoryBinding);
        getBindings.add(logBinding);
        getBindings.add(apiConfigManagerBinding);
        getBindings.add(downloadHelperBinding);
        getBindings.add(queryLogicHelperBinding);
        getBindings.add(authenticationManagerBinding);
        getBindings.add(analyticsBinding);
        getBindings.add(vaultCursorBuilderBinding);
        getBindings.add(looperUtilsBinding);
        getBindings.add(authenticationStorageBinding);
        getBindings.add(intentFactoryBinding);
    }

    @Override
    public PrintServiceUtil get() {
        // Arguments are passed in the constructor's parameter order. Because every parameter has a
        // distinct type, reordering them here would fail to compile rather than silently miswire.
        // Each call builds a new object; reuse of a single instance comes from the singleton flag
        // given to the superclass.
        return new PrintServiceUtil(nabUiUtilsBinding.get(),
                printServiceBuilderFactoryBinding.get(),
                dialogFactoryBinding.get(), logBinding.get(),
                apiConfigManagerBinding.get(),
                downloadHelperBinding.get(),
                queryLogicHelperBinding.get(),
                authenticationManagerBinding.get(),
                analyticsBinding.get(),
                vaultCursorBuilderBinding.get(),
                looperUtilsBinding.get(),
                authenticationStorageBinding.get(),
                intentFactoryBinding.get());
    }
}
