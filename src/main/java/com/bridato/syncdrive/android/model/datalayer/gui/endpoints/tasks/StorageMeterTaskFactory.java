/*
 * Creates StorageMeterTask instances, resolving the log, looper utilities and usage manager from
 * their providers on each create call, while the caller supplies the callback.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.UsageManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.Usage;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import javax.inject.Inject;
import javax.inject.Provider;

public class StorageMeterTaskFactory {

    private final Provider<Log> logProvider;
    private final Provider<LooperUtils> looperUtilsProvider;
    private final Provider<UsageManager> usageManagerProvider;

    @Inject
    public StorageMeterTaskFactory(Provider<Log> logProvider,
                                   Provider<LooperUtils> looperUtilsProvider,
                                   Provider<UsageManager> usageManagerProvider) {

        this.logProvider = logProvider;
        this.looperUtilsProvider = looperUtilsProvider;
        this.usageManagerProvider = usageManagerProvider;
    }

    /**
     * The callback may be null; the task then finishes without reporting anything.
     */
    public final StorageMeterTask create(GuiCallback<Usage> callback) {
        return new StorageMeterTask(logProvider.get(), looperUtilsProvider.get(),
                usageManagerProvider.get(), callback);
    }
}
