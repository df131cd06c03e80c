/*
 * Dagger 1 members-only binding for AbstractActivity. The null provide key means it never
 * constructs the abstract class and only fills its fields. attach requests the Log and Analytics
 * bindings, and getDependencies reports them as members-injection dependencies. injectMembers then
 * assigns both fields. Subclass adapters can reach this binding through a members/ key.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AbstractActivity$$InjectAdapter extends Binding<AbstractActivity> implements MembersInjector<AbstractActivity> {
    private Binding<Analytics> mClientAnalytics;
    private Binding<Log> mLog;

    public AbstractActivity$$InjectAdapter() {
        super(null, "members/com.bridato.syncdrive.android.ui.gui.activities.AbstractActivity", false, AbstractActivity.class);
    }

    public void attach(Linker linker) {
        this.mLog = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", AbstractActivity.class, getClass().getClassLoader());
        this.mClientAnalytics = (Binding<Analytics>) linker.requestBinding("com.minonia.android.analytics.Analytics", AbstractActivity.class, getClass().getClassLoader());
    }

    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> set) {
        set.add(this.mLog);
        set.add(this.mClientAnalytics);
    }

    public void injectMembers(AbstractActivity object) {
        object.mLog = this.mLog.get();
        object.mClientAnalytics = this.mClientAnalytics.get();
    }
}
