/*
 * Lets Dagger create and inject SelectsErrorDialog. attach requests a binding for
 * ErrorDisplayerFactory and the members binding of NabBaseActivity, and getDependencies reports
 * both as members-injection dependencies. injectMembers assigns mErrorDisplayerFactory and then
 * delegates to the superclass binding for inherited fields. get builds a new instance with the
 * no-arg constructor and injects it. The binding fields stay null until attach has run.
 */
package com.bridato.syncdrive.android.ui.nab;

import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SelectsErrorDialog$$InjectAdapter extends Binding<SelectsErrorDialog>
        implements Provider<SelectsErrorDialog>, MembersInjector<SelectsErrorDialog> {
    private Binding<ErrorDisplayerFactory> mErrorDisplayerFactory;
    private Binding<NabBaseActivity> supertype;

    public SelectsErrorDialog$$InjectAdapter() {
        // The third argument, false, marks the binding as not a singleton, so each call to get
        // returns a new activity.
        super("com.bridato.syncdrive.android.ui.nab.SelectsErrorDialog", "members/com.bridato.syncdrive.android.ui.nab.SelectsErrorDialog", false, SelectsErrorDialog.class);
    }

    @Override
    public final void attach(Linker linker) {
        this.mErrorDisplayerFactory = (Binding) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory", SelectsErrorDialog.class, getClass().getClassLoader());
        // Raw casts replace the typed casts; the value stored is the same Binding returned by the
        // Linker.
        this.supertype = (Binding) linker.requestBinding("members/com.bridato.syncdrive.android.ui.nab.NabBaseActivity", SelectsErrorDialog.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this.mErrorDisplayerFactory);
        injectMembersBindings.add(this.supertype);
    }

    @Override
    public final SelectsErrorDialog get() {
        SelectsErrorDialog result = new SelectsErrorDialog();
        injectMembers(result);
        return result;
    }

    @Override
    public final void injectMembers(SelectsErrorDialog object) {
        object.mErrorDisplayerFactory = this.mErrorDisplayerFactory.get();
        // Runs after the subclass field is set, so the inherited fields are filled on the same
        // object.
        this.supertype.injectMembers(object);
    }
}
