/*
 * Provides the singleton RatingManager by resolving its seven constructor dependencies and passing
 * them in. attach requests each binding by its class-name key, getDependencies lists all seven as
 * constructor dependencies, and get reads the current value of each binding to build the manager.
 * There is no field injection, so the second dependency set stays untouched.
 */
package com.bridato.syncdrive.android.ui.appenrich;

import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.appenrich.GlobalInfo;
import com.bridato.syncdrive.android.model.appenrich.config.ConfigManager;
import com.bridato.syncdrive.android.model.appenrich.param.ParamsManager;
import com.bridato.syncdrive.android.model.util.PackageNameHelper;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class RatingManager$$InjectAdapter extends Binding<RatingManager> implements Provider<RatingManager> {
    /**
     * Each field stays null until attach runs, and get reads them without checks.
     */
    private Binding<Analytics> analyticsBinding;
    private Binding<Appenrich> appenrichBinding;
    private Binding<ConfigManager> configManagerBinding;
    private Binding<GlobalInfo> globalInfoBinding;
    private Binding<Log> logBinding;
    private Binding<PackageNameHelper> packageNameHelperBinding;
    private Binding<ParamsManager> paramsManagerBinding;

    public RatingManager$$InjectAdapter() {
        // The true flag matches the @Singleton annotation on RatingManager.
        super("com.bridato.syncdrive.android.ui.appenrich.RatingManager", "members/com.bridato.syncdrive.android.ui.appenrich.RatingManager", true, RatingManager.class);
    }

    @Override
    public final void attach(Linker linker) {
        // Each key is the fully qualified name of the requested type, and the second argument
        // records RatingManager as the class that needs it.
        this.globalInfoBinding = (Binding<GlobalInfo>) linker.requestBinding("com.bridato.syncdrive.android.model.appenrich.GlobalInfo", RatingManager.class, getClass().getClassLoader());
        this.configManagerBinding = (Binding<ConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.appenrich.config.ConfigManager", RatingManager.class, getClass().getClassLoader());
        this.paramsManagerBinding = (Binding<ParamsManager>) linker.requestBinding("com.bridato.syncdrive.android.model.appenrich.param.ParamsManager", RatingManager.class, getClass().getClassLoader());
        this.appenrichBinding = (Binding<Appenrich>) linker.requestBinding("com.bridato.syncdrive.android.model.appenrich.Appenrich", RatingManager.class, getClass().getClassLoader());
        this.logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", RatingManager.class, getClass().getClassLoader());
        this.analyticsBinding = (Binding<Analytics>) linker.requestBinding("com.minonia.android.analytics.Analytics", RatingManager.class, getClass().getClassLoader());
        this.packageNameHelperBinding = (Binding<PackageNameHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.PackageNameHelper", RatingManager.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> set, Set<Binding<?>> set2) {
        set.add(this.globalInfoBinding);
        set.add(this.configManagerBinding);
        set.add(this.paramsManagerBinding);
        set.add(this.appenrichBinding);
        set.add(this.logBinding);
        set.add(this.analyticsBinding);
        set.add(this.packageNameHelperBinding);
    }

    @Override
    public final RatingManager get() {
        // Arguments follow the constructor's parameter order, globalInfo through
        // packageNameHelper. Each type is distinct, so a misordered list fails to compile rather
        // than swapping values.
        return new RatingManager(this.globalInfoBinding.get(), this.configManagerBinding.get(), this.paramsManagerBinding.get(), this.appenrichBinding.get(), this.logBinding.get(), this.analyticsBinding.get(), this.packageNameHelperBinding.get());
    }
}
