/*
 * Holds providers rather than the dependencies themselves, so each create call asks them anew and
 * the task gets whatever the injector's bindings hand out at that moment; only the callback comes
 * from the caller.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.workers.FileController;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Builds a new AllMediaScanTask on each call, with its dependencies fetched from their providers then; the caller gives the callback that hears the scan's state.
 */
public class AllMediaScanTaskFactory {

    private final Provider<Log> logProvider;
    private final Provider<LooperUtils> looperUtilsProvider;
    private final Provider<FileController> fileControllerProvider;

    /**
     * The injector supplies the three providers; none of them is called until create.
     */
    @Inject
    public AllMediaScanTaskFactory(Provider<Log> logProvider, Provider<LooperUtils> looperUtilsProvider, Provider<FileController> fileControllerProvider) {
        this.logProvider = logProvider;
        this.looperUtilsProvider = looperUtilsProvider;
        this.fileControllerProvider = fileControllerProvider;
    }

    /**
     * The callback is passed last, after the three resolved dependencies, matching the order of
     * the task's constructor.
     */
    public final AllMediaScanTask create(AbstractGuiCallback<MediaRestoreScanState> callback) {
        return new AllMediaScanTask(logProvider.get(), looperUtilsProvider.get(), fileControllerProvider.get(), callback);
    }
}
