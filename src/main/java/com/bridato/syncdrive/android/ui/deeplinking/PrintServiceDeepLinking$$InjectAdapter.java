/*
 * Lets Dagger's runtime linker build a PrintServiceDeepLinking and fill its injected fields. The
 * constructor registers a key for providing the type and a key for injecting its members. attach
 * looks up one binding for each of the eight injected fields. getDependencies reports those
 * bindings to the linker. get creates the activity with its no-argument constructor and hands it
 * to injectMembers, which copies each binding's value into the matching package-private field.
 * attach has to run before get or injectMembers, because every binding field is null until it
 * does.
 */
package com.bridato.syncdrive.android.ui.deeplinking;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.util.PrintServiceUtil;
import com.minonia.android.analytics.Analytics;
import com.minonia.mockable.android.content.IntentFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger adapter that provides and injects PrintServiceDeepLinking.
 */
public final class PrintServiceDeepLinking$$InjectAdapter extends Binding<PrintServiceDeepLinking> implements Provider<PrintServiceDeepLinking>, MembersInjector<PrintServiceDeepLinking> {

    private Binding<NabUtil> nabUtilsBinding;
    private Binding<PrintServiceUtil> printServiceUtilBinding;
    private Binding<DialogFactory> dialogFactoryBinding;
    private Binding<IntentActivityManager> intentActivityManagerBinding;
    private Binding<ApiConfigManager> apiConfigManagerBinding;
    private Binding<AuthenticationStorage> authenticationStorageBinding;
    private Binding<IntentFactory> intentFactoryBinding;
    private Binding<Analytics> analyticsBinding;

    public PrintServiceDeepLinking$$InjectAdapter() {
        // The first key lets the type be provided, the second lets an existing instance have its
        // members injected, and false marks the binding as not a singleton.
        super("com.bridato.syncdrive.android.ui.deeplinking.PrintServiceDeepLinking", "members/com.bridato.syncdrive.android.ui.deeplinking.PrintServiceDeepLinking", false, PrintServiceDeepLinking.class);
    }

    /**
     * Requests the bindings for the injected fields of the injection subject.
     */
    @Override
    public final void attach(Linker linker) {
        // Bindings are requested by fully qualified class name, with PrintServiceDeepLinking.class
        // as the type that requires them and this adapter's class loader used to find the classes.
        nabUtilsBinding = (Binding<NabUtil>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.NabUtil", PrintServiceDeepLinking.class, getClass().getClassLoader());
        printServiceUtilBinding = (Binding<PrintServiceUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.PrintServiceUtil", PrintServiceDeepLinking.class, getClass().getClassLoader());
        dialogFactoryBinding = (Binding<DialogFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", PrintServiceDeepLinking.class, getClass().getClassLoader());
        intentActivityManagerBinding = (Binding<IntentActivityManager>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager", PrintServiceDeepLinking.class, getClass().getClassLoader());
        apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", PrintServiceDeepLinking.class, getClass().getClassLoader());
        authenticationStorageBinding = (Binding<AuthenticationStorage>) linker.requestBinding("com.bridato.syncdrive.android.model.util.AuthenticationStorage", PrintServiceDeepLinking.class, getClass().getClassLoader());
        intentFactoryBinding = (Binding<IntentFactory>) linker.requestBinding("com.minonia.mockable.android.content.IntentFactory", PrintServiceDeepLinking.class, getClass().getClassLoader());
        analyticsBinding = (Binding<Analytics>) linker.requestBinding("com.minonia.android.analytics.Analytics", PrintServiceDeepLinking.class, getClass().getClassLoader());
    }


    @Override
    public final void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> dependentBindings) {
        // All eight bindings go into dependentBindings and none into injectedBindings, so the
        // linker treats them as plain dependencies of this binding.
        dependentBindings.add(nabUtilsBinding);
        dependentBindings.add(printServiceUtilBinding);
        dependentBindings.add(dialogFactoryBinding);
        dependentBindings.add(intentActivityManagerBinding);
        dependentBindings.add(apiConfigManagerBinding);
        dependentBindings.add(authenticationStorageBinding);
        dependentBindings.add(intentFactoryBinding);
        dependentBindings.add(analyticsBinding);
    }

    @Override
    public final PrintServiceDeepLinking get() {
        // An instance built here has every injected field filled before it is returned.
        PrintServiceDeepLinking result = new PrintServiceDeepLinking();
        injectMembers(result);
        return result;
    }

    @Override
    public final void injectMembers(PrintServiceDeepLinking object) {
        // Fields are assigned in the order they were requested in attach, and each takes whatever
        // its binding's get returns, with no null check.
        object.nabUtils = nabUtilsBinding.get();
        object.printServiceUtil = printServiceUtilBinding.get();
        object.dialogFactory = dialogFactoryBinding.get();
        object.intentActivityManager = intentActivityManagerBinding.get();
        object.apiConfigManager = apiConfigManagerBinding.get();
        object.authenticationStorage = authenticationStorageBinding.get();
        object.intentFactory = intentFactoryBinding.get();
        object.analytics = analyticsBinding.get();
    }
}
