/*
 * Builds DownloadPermissionTask objects from injected providers. The providers are held
 * unresolved, and each create call asks every provider for its dependency at that moment. That
 * call then adds the per-request arguments the caller passes.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.workers.FileController;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import javax.inject.Inject;
import javax.inject.Provider;

public class DownloadPermissionTaskFactory {

    private final Provider<Log> logProvider;
    private final Provider<LooperUtils>  looperUtilsProvider;
    private final Provider<FileController> fileControllerProvider;

    @Inject
    public DownloadPermissionTaskFactory(
            Provider<Log> logProvider, Provider<LooperUtils>  looperUtilsProvider
            , Provider<FileController> fileControllerProvider) {
        this.logProvider = logProvider;
        this.looperUtilsProvider = looperUtilsProvider;
        this.fileControllerProvider = fileControllerProvider;
    }

    /**
     * The arguments are passed through unchanged, so fileId must already be negative when the
     * parameter-based lookup is wanted.
     */
    public final DownloadPermissionTask create(
            FileDetailQueryParameters parameters, long fileId,
            GuiCallback<Boolean> callback , boolean useCache, Long itemId) {
        return new DownloadPermissionTask(
                logProvider.get(), looperUtilsProvider.get()
                , fileControllerProvider.get(), parameters,
                fileId,
                callback, useCache , itemId);
    }
}
