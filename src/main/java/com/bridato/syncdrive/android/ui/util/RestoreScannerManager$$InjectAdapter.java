/*
 * Dagger 1 binding that supplies RestoreScannerManager with its ten collaborators. attach requests
 * each dependency from the linker by its fully qualified type name. getDependencies hands all ten
 * to the graph so it can link and check them, and get reads every binding and calls the
 * constructor. These three steps share the same ten fields, so a new constructor parameter needs a
 * new field, a requestBinding line, a getDependencies entry and an argument in get, in step with
 * each other.
 */
package com.bridato.syncdrive.android.ui.util;

import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.AllMediaScanTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.MessageCountTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.MessageStatsTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.OldestMessageGetTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.minonia.android.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class RestoreScannerManager$$InjectAdapter extends Binding<RestoreScannerManager> implements Provider<RestoreScannerManager> {
    private Binding<AllMediaScanTaskFactory> mediaScanTaskFactory;
    private Binding<MessageCountTaskFactory> messageCountTaskFactory;
    private Binding<MessageStatsTaskFactory> messageStatsTaskFactory;
    private Binding<OldestMessageGetTaskFactory> oldestMessageTaskFactory;
    private Binding<PreferencesEndPoint> preferencesEndPoint;
    private Binding<NotificationUtils> notificationUtils;
    private Binding<NotificationCreator> notificationCreator;
    private Binding<ApiConfigManager> apiConfigManager;
    /**
     * This is the imported Log type from the util package, not android.util.Log, and its key
     * string below names that imported type.
     */
    private Binding<Log> log;
    private Binding<VaultSyncManager> vaultSyncManager;

    public RestoreScannerManager$$InjectAdapter() {
        // The true argument flags the binding as singleton, matching @Singleton on
        // RestoreScannerManager.
        super("com.bridato.syncdrive.android.ui.util.RestoreScannerManager", "members/com.bridato.syncdrive.android.ui.util.RestoreScannerManager", true, RestoreScannerManager.class);
    }

    @Override
    public void attach(Linker linker) {
        // The raw (Binding) casts mean the compiler cannot catch a key string that names the wrong
        // type. Such a mismatch shows up only at run time, as a ClassCastException when get passes
        // the value to the constructor.
        this.mediaScanTaskFactory = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.AllMediaScanTaskFactory", RestoreScannerManager.class, getClass().getClassLoader());
        this.messageCountTaskFactory = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.MessageCountTaskFactory", RestoreScannerManager.class, getClass().getClassLoader());
        this.messageStatsTaskFactory = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.MessageStatsTaskFactory", RestoreScannerManager.class, getClass().getClassLoader());
        this.oldestMessageTaskFactory = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.OldestMessageGetTaskFactory", RestoreScannerManager.class, getClass().getClassLoader());
        this.preferencesEndPoint = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", RestoreScannerManager.class, getClass().getClassLoader());
        this.notificationUtils = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.util.NotificationUtils", RestoreScannerManager.class, getClass().getClassLoader());
        this.notificationCreator = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.application.NotificationCreator", RestoreScannerManager.class, getClass().getClassLoader());
        this.apiConfigManager = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", RestoreScannerManager.class, getClass().getClassLoader());
        this.log = (Binding) linker.requestBinding("com.minonia.android.util.Log", RestoreScannerManager.class, getClass().getClassLoader());
        this.vaultSyncManager = (Binding) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager", RestoreScannerManager.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Order in the set is irrelevant. What matters is that every field attached above is
        // listed here, so that no dependency goes unchecked.
        getBindings.add(this.mediaScanTaskFactory);
        getBindings.add(this.messageCountTaskFactory);
        getBindings.add(this.messageStatsTaskFactory);
        getBindings.add(this.oldestMessageTaskFactory);
        getBindings.add(this.preferencesEndPoint);
        getBindings.add(this.notificationUtils);
        getBindings.add(this.notificationCreator);
        getBindings.add(this.apiConfigManager);
        getBindings.add(this.log);
        getBindings.add(this.vaultSyncManager);
    }

    @Override
    public RestoreScannerManager get() {
        // Arguments follow the constructor's parameter order. Each binding's get() supplies the
        // instance the graph provides for that type, and attach must already have run or these
        // fields are null.
        return new RestoreScannerManager(this.mediaScanTaskFactory.get(), this.messageCountTaskFactory.get(), this.messageStatsTaskFactory.get(), this.oldestMessageTaskFactory.get(), this.preferencesEndPoint.get(), this.notificationUtils.get(), this.notificationCreator.get(), this.apiConfigManager.get(), this.log.get(), this.vaultSyncManager.get());
    }
}
