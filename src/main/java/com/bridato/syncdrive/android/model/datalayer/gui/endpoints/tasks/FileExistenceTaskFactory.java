/*
 * Resolves its five providers on every create and hands them to a new FileExistenceTask, together
 * with the query parameters, the item, the callback and the localOnly flag. Unlike the create
 * methods of the other factories here, this create is not final, so a subclass may override it.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentQueryResponse;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.util.Security;
import com.bridato.syncdrive.android.model.util.sync.dv.provider.VaultDatabase;
import com.bridato.syncdrive.android.model.workers.FileDownloadController;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Builds FileExistenceTask instances (the factory its @AutoFactory annotation names): the
 * provided dependencies come from their providers on each create call.
 */
public class FileExistenceTaskFactory {
    /**
     * The first two feed the task's AsyncTask base; the security helper, the vault database and
     * the download controller go to the task itself, in this order in its constructor.
     */
    private final Provider<Log> logProvider;
    private final Provider<LooperUtils> looperUtilsProvider;
    private final Provider<Security> securityProvider;
    private final Provider<VaultDatabase> vaultDatabaseProvider;
    private final Provider<FileDownloadController> downloadControllerProvider;

    /**
     * The providers are stored without being called, so building the factory does not create any
     * dependency.
     */
    @Inject
    public FileExistenceTaskFactory(Provider<Log> logProvider, Provider<LooperUtils> looperUtilsProvider,
            Provider<Security> securityProvider, Provider<VaultDatabase> vaultDatabaseProvider,
            Provider<FileDownloadController> downloadControllerProvider) {
        this.logProvider = logProvider;
        this.looperUtilsProvider = looperUtilsProvider;
        this.securityProvider = securityProvider;
        this.vaultDatabaseProvider = vaultDatabaseProvider;
        this.downloadControllerProvider = downloadControllerProvider;
    }

    /**
     * The caller's four arguments follow the five resolved dependencies; localOnly is passed last,
     * after the callback, as the task's constructor expects.
     */
    public FileExistenceTask create(FileDetailQueryParameters queryParameters, DescriptionItem descriptionItem,
            GuiCallback<ContentQueryResponse> callback, boolean localOnly) {
        return new FileExistenceTask(logProvider.get(), looperUtilsProvider.get(), securityProvider.get(),
                vaultDatabaseProvider.get(), downloadControllerProvider.get(), queryParameters, descriptionItem,
                callback, localOnly);
    }
}
