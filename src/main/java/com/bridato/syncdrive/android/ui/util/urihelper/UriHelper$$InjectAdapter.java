package com.bridato.syncdrive.android.ui.util.urihelper;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.BundleFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<UriHelper>} implementation which creates instances
 * through the {@code @Inject} constructor.
 */
public final class UriHelper$$InjectAdapter extends Binding<UriHelper> implements Provider<UriHelper> {
    /**
     * Filled by attach. get must not run before attach or these are still null.
     */
    private Binding<IntentFactory> intentFactoryBinding;
    private Binding<BundleFactory> bundleFactoryBinding;
    private Binding<ApiConfigManager> apiConfigManagerBinding;
    private Binding<NabUtil> nabUtilBinding;
    private Binding<AuthenticationStorage> authenticationStorageBinding;

    public UriHelper$$InjectAdapter() {
        super("com.bridato.syncdrive.android.ui.util.urihelper.UriHelper", "members/com.bridato.syncdrive.android.ui.util.urihelper.UriHelper", true, UriHelper.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Keys are fully qualified class names. They must equal the keys the modules provide, or
        // linking fails at run time.
        intentFactoryBinding = (Binding<IntentFactory>) linker.requestBinding("com.minonia.mockable.android.content.IntentFactory", UriHelper.class, getClass().getClassLoader());
        bundleFactoryBinding = (Binding<BundleFactory>) linker.requestBinding("com.minonia.mockable.android.os.BundleFactory", UriHelper.class, getClass().getClassLoader());
        apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", UriHelper.class, getClass().getClassLoader());
        nabUtilBinding = (Binding<NabUtil>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.NabUtil", UriHelper.class, getClass().getClassLoader());
        authenticationStorageBinding = (Binding<AuthenticationStorage>) linker.requestBinding("com.bridato.syncdrive.android.model.util.AuthenticationStorage", UriHelper.class, getClass().getClassLoader());
    }

    /**
     * Adds the constructor dependencies of this binding to the given set.
     *
     * @param keys                  receives the constructor dependency bindings.
     * @param injectMembersBindings not used; there are no injected fields.
     */
    @Override
    public void getDependencies(Set<Binding<?>> keys, Set<Binding<?>> injectMembersBindings) {
        // Only constructor dependencies are listed. injectMembersBindings stays empty.
        keys.add(intentFactoryBinding);
        keys.add(bundleFactoryBinding);
        keys.add(apiConfigManagerBinding);
        keys.add(nabUtilBinding);
        keys.add(authenticationStorageBinding);
    }

    /**
     * Returns a fully-injected instance of this binding.
     */
    @Override
    public UriHelper get() {
        // Argument order must follow the constructor: IntentFactory, BundleFactory,
        // ApiConfigManager, NabUtil, AuthenticationStorage.
        UriHelper result = new UriHelper(intentFactoryBinding.get(), bundleFactoryBinding.get(), apiConfigManagerBinding.get(), nabUtilBinding.get(), authenticationStorageBinding.get());
        return result;
    }

}
