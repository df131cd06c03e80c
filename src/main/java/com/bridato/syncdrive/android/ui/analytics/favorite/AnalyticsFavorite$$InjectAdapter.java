/*
 * Provides the singleton AnalyticsFavorite: Analytics is passed to its constructor, and the
 * VaultContract.File table is then set on its fileTable field. attach looks up both bindings by
 * key, getDependencies sorts them into constructor and member dependencies, and get runs
 * construction followed by member injection.
 */
package com.bridato.syncdrive.android.ui.analytics.favorite;

import com.bridato.syncdrive.android.model.util.sync.dv.provider.VaultContract;
import com.minonia.android.analytics.Analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AnalyticsFavorite$$InjectAdapter extends Binding<AnalyticsFavorite> implements Provider<AnalyticsFavorite>, MembersInjector<AnalyticsFavorite> {
    private Binding<Analytics> analyticsBinding;
    private Binding<VaultContract.File> fileTableBinding;

    public AnalyticsFavorite$$InjectAdapter() {
        // The true flag matches the @Singleton annotation on AnalyticsFavorite.
        super("com.bridato.syncdrive.android.ui.analytics.favorite.AnalyticsFavorite", "members/com.bridato.syncdrive.android.ui.analytics.favorite.AnalyticsFavorite", true, AnalyticsFavorite.class);
    }

    @Override
    public final void attach(Linker linker) {
        this.analyticsBinding = (Binding<Analytics>) linker.requestBinding("com.minonia.android.analytics.Analytics", AnalyticsFavorite.class, getClass().getClassLoader());
        this.fileTableBinding = (Binding<VaultContract.File>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.dv.provider.VaultContract$File", AnalyticsFavorite.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> set, Set<Binding<?>> set2) {
        set.add(this.analyticsBinding);
        // The second set holds field dependencies, which injectMembers fills after construction.
        set2.add(this.fileTableBinding);
    }

    @Override
    public final AnalyticsFavorite get() {
        AnalyticsFavorite analyticsFavorite = new AnalyticsFavorite(this.analyticsBinding.get());
        // The instance is returned with fileTable already set, so callers of get do not have to
        // inject it themselves.
        injectMembers(analyticsFavorite);
        return analyticsFavorite;
    }

    @Override
    public final void injectMembers(AnalyticsFavorite analyticsFavorite) {
        analyticsFavorite.fileTable = this.fileTableBinding.get();
    }
}
