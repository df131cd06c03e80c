/*
 * Supplies AnalyticsTvCast instances to the dependency graph: attach resolves the Analytics
 * binding through the linker, getDependencies reports it as a constructor dependency, and get
 * builds an instance from it, so attach must run before get.
 */
package com.bridato.syncdrive.android.ui.analytics.cast;

import com.minonia.android.analytics.Analytics;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AnalyticsTvCast$$InjectAdapter extends Binding<AnalyticsTvCast> implements Provider<AnalyticsTvCast> {
    private Binding<Analytics> analyticsBinding;

    public AnalyticsTvCast$$InjectAdapter() {
        // The false flag marks the binding as not a singleton, so each get call constructs a fresh
        // instance.
        super("com.bridato.syncdrive.android.ui.analytics.cast.AnalyticsTvCast", "members/com.bridato.syncdrive.android.ui.analytics.cast.AnalyticsTvCast", false, AnalyticsTvCast.class);
    }

    @Override
    public final void attach(Linker linker) {
        this.analyticsBinding = (Binding<Analytics>) linker.requestBinding("com.minonia.android.analytics.Analytics", AnalyticsTvCast.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> set, Set<Binding<?>> set2) {
        set.add(this.analyticsBinding);
    }

    @Override
    public final AnalyticsTvCast get() {
        return new AnalyticsTvCast(this.analyticsBinding.get());
    }
}
