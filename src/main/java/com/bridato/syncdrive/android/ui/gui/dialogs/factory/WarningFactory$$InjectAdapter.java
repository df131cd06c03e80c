/*
 * Dagger binding that builds WarningFactory by constructor injection. attach must run first: it
 * asks the linker for the Log, ApiConfigManager and BaseActivityUtils bindings by their class-name
 * keys and stores them in the fields. getDependencies reports those three as get-time
 * dependencies. get then passes their values to the constructor in that order and creates a new
 * WarningFactory on each call.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.minonia.android.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class WarningFactory$$InjectAdapter extends Binding<WarningFactory> implements Provider<WarningFactory> {
    private Binding<Log> logBinding;
    private Binding<ApiConfigManager> apiConfigManagerBinding;
    private Binding<BaseActivityUtils> baseActivityUtilsBinding;

    @Override
    public final WarningFactory get() {
        // If attach has not run yet, the fields are still null and this call throws
        // NullPointerException.
        return new WarningFactory(this.logBinding.get(), this.apiConfigManagerBinding.get(), this.baseActivityUtilsBinding.get());
    }

    public WarningFactory$$InjectAdapter() {
        // The true argument flags this binding as a singleton, in line with the @Singleton
        // annotation on WarningFactory.
        super("com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory", "members/com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory", true, WarningFactory.class);
    }

    @Override
    public final void attach(Linker linker) {
        this.logBinding = ((Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", WarningFactory.class, getClass().getClassLoader()));
        this.apiConfigManagerBinding = ((Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", WarningFactory.class, getClass().getClassLoader()));
        this.baseActivityUtilsBinding = ((Binding<BaseActivityUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils", WarningFactory.class, getClass().getClassLoader()));
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
        getBindings.add(this.logBinding);
        getBindings.add(this.apiConfigManagerBinding);
        getBindings.add(this.baseActivityUtilsBinding);
    }
}
