/*
 * Dagger binding that builds TermsOfServicesManager instances for the object graph. The linker
 * first calls attach, which looks up one binding per constructor parameter by its fully qualified
 * type name. getDependencies then reports those bindings as required so they are linked before
 * use. Finally get asks each binding for its value and passes the values to the constructor, so
 * get works only after attach has filled the fields.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import com.bridato.syncdrive.android.model.analytics.termsandconditions.header.TermsAndServicesHeaderAnalytics;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding} implementation which allows the {@code TermsOfServicesManager} class to
 * be instantiated and injected with the {@code @Inject} annotation.
 */
public final class TermsOfServicesManager$$InjectAdapter extends Binding<TermsOfServicesManager> implements Provider<TermsOfServicesManager> {

    /**
     * One binding per constructor parameter; each stays null until attach runs.
     */
    private Binding<NabSyncServiceHandlerFactory> nabSyncServiceHandlerFactory;
    private Binding<ApiConfigManager> apiConfigManager;
    private Binding<NabUtil> nabUtil;
    private Binding<LooperUtils> looperUtils;
    private Binding<Log> log;
    private Binding<TermsAndServicesHeaderAnalytics> analytics;

    /**
     * Constructs a new instance of this class.
     */
    public TermsOfServicesManager$$InjectAdapter() {
        // The first key is the class name used for provision and the second is the members/ form
        // used for member injection; the true flag marks the binding as a singleton, matching the
        // @Singleton annotation on the class.
        super("com.bridato.syncdrive.android.ui.nab.util.TermsOfServicesManager", "members/com.bridato.syncdrive.android.ui.nab.util.TermsOfServicesManager", true, TermsOfServicesManager.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void attach(Linker linker) {
        // Each key string must equal the fully qualified name of the requested type, or the linker
        // cannot match it to a provider; the class passed along names who required the binding.
        nabSyncServiceHandlerFactory = (Binding<NabSyncServiceHandlerFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory", TermsOfServicesManager.class, getClass().getClassLoader());
        apiConfigManager = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", TermsOfServicesManager.class, getClass().getClassLoader());
        nabUtil = (Binding<NabUtil>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.NabUtil", TermsOfServicesManager.class, getClass().getClassLoader());
        looperUtils = (Binding<LooperUtils>) linker.requestBinding("com.minonia.mockable.android.os.LooperUtils", TermsOfServicesManager.class, getClass().getClassLoader());
        log = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", TermsOfServicesManager.class, getClass().getClassLoader());
        analytics = (Binding<TermsAndServicesHeaderAnalytics>) linker.requestBinding("com.bridato.syncdrive.android.model.analytics.termsandconditions.header.TermsAndServicesHeaderAnalytics", TermsOfServicesManager.class, getClass().getClassLoader());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void getDependencies(Set<Binding<?>> required, Set<Binding<?>> injectedMembers) {
        // Only required is filled, because the target class takes everything through its
        // constructor and has no injected fields.
        required.add(nabSyncServiceHandlerFactory);
        required.add(apiConfigManager);
        required.add(nabUtil);
        required.add(looperUtils);
        required.add(log);
        required.add(analytics);
    }

    /**
     * Obtain an instance of {@link TermsOfServicesManager} injected with the declared dependencies. @returns an instance of {@link TermsOfServicesManager} with its injected dependencies.
     */
    @Override
    public final TermsOfServicesManager get() {
        // Arguments must follow the constructor's parameter order: factory, config manager,
        // NabUtil, LooperUtils, Log, then analytics.
        return new TermsOfServicesManager(nabSyncServiceHandlerFactory.get(), apiConfigManager.get(), nabUtil.get(), looperUtils.get(), log.get(), analytics.get());
    }

}
