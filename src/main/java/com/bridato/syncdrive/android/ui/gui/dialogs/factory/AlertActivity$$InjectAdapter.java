/*
 * Lets Dagger both construct and member-inject AlertActivity. attach resolves a Log binding and
 * the members binding of AbstractActivity through the Linker. getDependencies reports both as
 * members-injection dependencies. injectMembers fills the activity's own field and then delegates
 * to the supertype binding, and get builds a new instance and runs the same injection. attach must
 * run before either of them.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import com.bridato.syncdrive.android.ui.gui.activities.AbstractActivity;
import com.minonia.android.util.Log;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger injection adapter for {@link AlertActivity}
 */
public final class AlertActivity$$InjectAdapter extends Binding<AlertActivity>
        implements MembersInjector<AlertActivity>, Provider<AlertActivity> {

    private Binding<Log> mLog;
    private Binding<AbstractActivity> supertype;

    public AlertActivity$$InjectAdapter() {
        // A non-null provide key next to the members key lets this binding act as a provider as
        // well as an injector; false marks it as not a singleton.
        super("com.bridato.syncdrive.android.ui.gui.dialogs.factory.AlertActivity",
                          "members/com.bridato.syncdrive.android.ui.gui.dialogs.factory.AlertActivity",
                          false,
                          AlertActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        mLog = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log",
                                                            AlertActivity.class,
                                                            getClass().getClassLoader());
        supertype = (Binding<AbstractActivity>) linker.requestBinding(
                            "members/com.bridato.syncdrive.android.ui.gui.activities.AbstractActivity",
                            AlertActivity.class, getClass().getClassLoader(), false,
                            true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mLog);
        injectMembersBindings.add(supertype);
    }

    @Override
    public AlertActivity get() {
        AlertActivity result = new AlertActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(AlertActivity object) {
        object.mLog = mLog.get();
        // Supertype members are injected after mLog, so fields declared in AbstractActivity are
        // set as well.
        supertype.injectMembers(object);
    }

}
