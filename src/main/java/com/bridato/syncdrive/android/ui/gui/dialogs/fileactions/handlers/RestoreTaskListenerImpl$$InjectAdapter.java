/*
 * Builds RestoreTaskListenerImpl for a Dagger 1 object graph and tells the graph which bindings it
 * needs. The linker first calls attach, which looks up one binding per constructor dependency and
 * keeps it in a field. getDependencies then reports those bindings, and get asks each of them for
 * an instance and passes them to the constructor. The fields stay null until attach has run, so
 * getDependencies and get depend on that order.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers;

import android.content.Context;

import com.bridato.syncdrive.android.model.analytics.AnalyticsRestore;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.ui.gui.activities.DownloadStatusActivityUtils;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Each field holds the binding for one constructor parameter and is filled only by attach.
 */
public final class RestoreTaskListenerImpl$$InjectAdapter extends Binding<RestoreTaskListenerImpl> implements Provider<RestoreTaskListenerImpl> {
    private Binding<Log> log;
    private Binding<Context> context;
    private Binding<MmNotificationHandlerFactory> mmNotificationHandlerFactory;
    private Binding<DownloadStatusActivityUtils> activityUtils;
    private Binding<Appenrich> appenrich;
    private Binding<AnalyticsRestore> analyticsRestore;
    private Binding<ToastFactory> toastFactory;
    private Binding<ApiConfigManager> apiConfigManager;

    public RestoreTaskListenerImpl$$InjectAdapter() {
        // The arguments are the provide key, the members-injection key, a singleton flag set to
        // true, and the class the binding serves.
        super("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers.RestoreTaskListenerImpl", "members/com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers.RestoreTaskListenerImpl", true, RestoreTaskListenerImpl.class);
    }

    @Override
    public void attach(Linker linker) {
        // RestoreTaskListenerImpl is passed as the class that requires each binding, and this
        // adapter's class loader is used to load the keyed type.
        log = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", RestoreTaskListenerImpl.class, getClass().getClassLoader());
        context = (Binding<Context>) linker.requestBinding("android.content.Context", RestoreTaskListenerImpl.class, getClass().getClassLoader());
        mmNotificationHandlerFactory = (Binding<MmNotificationHandlerFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers.MmNotificationHandlerFactory", RestoreTaskListenerImpl.class, getClass().getClassLoader());
        activityUtils = (Binding<DownloadStatusActivityUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.DownloadStatusActivityUtils", RestoreTaskListenerImpl.class, getClass().getClassLoader());
        appenrich = (Binding<Appenrich>) linker.requestBinding("com.bridato.syncdrive.android.model.appenrich.Appenrich", RestoreTaskListenerImpl.class, getClass().getClassLoader());
        analyticsRestore = (Binding<AnalyticsRestore>) linker.requestBinding("com.bridato.syncdrive.android.model.analytics.AnalyticsRestore", RestoreTaskListenerImpl.class, getClass().getClassLoader());
        toastFactory = (Binding<ToastFactory>) linker.requestBinding("com.minonia.mockable.android.widget.ToastFactory", RestoreTaskListenerImpl.class, getClass().getClassLoader());
        apiConfigManager = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", RestoreTaskListenerImpl.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only construction-time dependencies are added; injectMembersBindings stays empty because
        // the class gets everything through its constructor.
        getBindings.add(log);
        getBindings.add(context);
        getBindings.add(mmNotificationHandlerFactory);
        getBindings.add(activityUtils);
        getBindings.add(appenrich);
        getBindings.add(analyticsRestore);
        getBindings.add(toastFactory);
        getBindings.add(apiConfigManager);
    }

    @Override
    public RestoreTaskListenerImpl get() {
        // Each binding is resolved on every call, and the arguments follow the constructor's
        // parameter order.
        return new RestoreTaskListenerImpl(log.get(), context.get(), mmNotificationHandlerFactory.get(), activityUtils.get(), appenrich.get(), analyticsRestore.get(), toastFactory.get(), apiConfigManager.get());
    }

}
