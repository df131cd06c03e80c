/*
 * Builds RestoreNotificationTask instances for injection, with the caller supplying only the GUI
 * callback. Each dependency is held as a Provider. create resolves all but one of them at the
 * moment a task is built, so each task receives whatever the providers return at that call. The
 * SearchManager provider is handed over unresolved, so the task obtains its SearchManager only
 * when its background check runs.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.SearchManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.sync.mm.ServerMessageStore;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import javax.inject.Inject;
import javax.inject.Provider;

public class RestoreNotificationTaskFactory {

    /**
     * Providers are stored rather than instances, so resolution waits until create is called.
     */
    private final Provider<Log> logProvider;
    private final Provider<LooperUtils> looperUtilsProvider;
    private final Provider<ApiConfigManager> apiConfigManagerProvider;
    private final Provider<ServerMessageStore> serverMessageStoreProvider;
    private final Provider<SearchManager> searchManagerProvider;
    private final Provider<NotificationCreator> notificationCreatorProvider;
    private final Provider<PreferencesEndPoint> preferencesEndPointProvider;
    private final Provider<NotificationUtils> notificationUtilsProvider;

    @Inject
    public RestoreNotificationTaskFactory(Provider<Log> logProvider,
                                          Provider<LooperUtils> looperUtilsProvider,
                                          Provider<ApiConfigManager> apiConfigManagerProvider,
                                          Provider<ServerMessageStore> serverMessageStoreProvider,
                                          Provider<SearchManager> searchManagerProvider,
                                          Provider<NotificationCreator> notificationCreatorProvider,
                                          Provider<PreferencesEndPoint> preferencesEndPointProvider,
                                          Provider<NotificationUtils> notificationUtilsProvider) {

        this.logProvider = logProvider;
        this.looperUtilsProvider = looperUtilsProvider;
        this.apiConfigManagerProvider = apiConfigManagerProvider;
        this.serverMessageStoreProvider = serverMessageStoreProvider;
        this.searchManagerProvider = searchManagerProvider;
        this.notificationCreatorProvider = notificationCreatorProvider;
        this.preferencesEndPointProvider = preferencesEndPointProvider;
        this.notificationUtilsProvider = notificationUtilsProvider;
    }

    /**
     * Argument order must match the RestoreNotificationTask constructor. The callback may be null;
     * that task then logs an error in onPostExecute instead of reporting a result.
     */
    public final RestoreNotificationTask create(GuiCallback<Boolean> callback) {
        // Every call to create calls get on the providers again; the callback is the only argument
        // that is not injected.
        return new RestoreNotificationTask(logProvider.get(), looperUtilsProvider.get(),
                apiConfigManagerProvider.get(), serverMessageStoreProvider.get(),
                searchManagerProvider, notificationCreatorProvider.get(),
                preferencesEndPointProvider.get(), notificationUtilsProvider.get(), callback);
    }
}
