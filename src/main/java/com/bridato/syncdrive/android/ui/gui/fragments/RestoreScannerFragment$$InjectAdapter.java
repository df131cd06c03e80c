/*
 * Lets Dagger create and inject RestoreScannerFragment: it resolves the AnalyticsRestore binding
 * and the members binding of AbstractBaseFragment, assigns the analytics field, then hands the
 * object to the superclass binding for inherited fields. attach must run before the other methods,
 * since the binding fields start null.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.analytics.AnalyticsRestore;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class RestoreScannerFragment$$InjectAdapter extends Binding<RestoreScannerFragment> implements MembersInjector<RestoreScannerFragment>, Provider<RestoreScannerFragment> {
    private Binding<AnalyticsRestore> analyticsRestore;
    private Binding<AbstractBaseFragment> supertype;

    public RestoreScannerFragment$$InjectAdapter() {
        // The two keys name the class for providing and for member injection; false marks it as
        // not a singleton, so get returns a new fragment on each call.
        super("com.bridato.syncdrive.android.ui.gui.fragments.RestoreScannerFragment", "members/com.bridato.syncdrive.android.ui.gui.fragments.RestoreScannerFragment", false, RestoreScannerFragment.class);
    }

    public void attach(Linker linker) {
        this.analyticsRestore = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.analytics.AnalyticsRestore", RestoreScannerFragment.class, getClass().getClassLoader());
        this.supertype = (Binding) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment", RestoreScannerFragment.class, getClass().getClassLoader(), false, true);
    }

    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both are member-injection dependencies; none are listed for get, as the constructor
        // takes no arguments.
        injectMembersBindings.add(this.analyticsRestore);
        injectMembersBindings.add(this.supertype);
    }

    public void injectMembers(RestoreScannerFragment object) {
        // The fragment's own field is set first, then the superclass binding fills the fields
        // declared in AbstractBaseFragment.
        object.analyticsRestore = this.analyticsRestore.get();
        this.supertype.injectMembers(object);
    }

    public RestoreScannerFragment get() {
        RestoreScannerFragment result = new RestoreScannerFragment();
        injectMembers(result);
        return result;
    }
}
