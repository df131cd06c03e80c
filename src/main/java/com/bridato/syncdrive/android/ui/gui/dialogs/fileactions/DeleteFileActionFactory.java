/*
 * Keeps one Provider for each of the seven collaborators of DeleteFileAction and no other state. A
 * call to create asks every provider once, in the order of the DeleteFileAction constructor, and
 * passes the caller's Activity between the Appenrich and StorageUpgradeNotificationUtil values.
 * Whether two actions share an instance is decided by how each type is bound, not by this class.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.StorageMeterTaskFactory;
import com.bridato.syncdrive.android.model.util.StorageUpgradeNotificationUtil;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;
import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Makes a DeleteFileAction (the factory that its @AutoFactory names; no annotation processing runs here):
 * the @Provided arguments come from the graph at each create.
 */
public class DeleteFileActionFactory {

    private final Provider<Log> logProvider;
    private final Provider<StorageMeterTaskFactory> storageMeterTaskFactoryProvider;
    private final Provider<ToastFactory> toastFactoryProvider;
    private final Provider<RemoteDataEndPoint> remoteDataEndPointProvider;
    private final Provider<DialogFactory> dialogFactoryProvider;
    private final Provider<Appenrich> appenrichProvider;
    private final Provider<StorageUpgradeNotificationUtil> storageUpgradeNotificationUtilProvider;

    /**
     * Only the Provider handles are stored here, and get is not called, so nothing is resolved
     * until create runs.
     */
    @Inject
    public DeleteFileActionFactory(Provider<Log> logProvider,
            Provider<StorageMeterTaskFactory> storageMeterTaskFactoryProvider,
            Provider<ToastFactory> toastFactoryProvider,
            Provider<RemoteDataEndPoint> remoteDataEndPointProvider,
            Provider<DialogFactory> dialogFactoryProvider,
            Provider<Appenrich> appenrichProvider,
            Provider<StorageUpgradeNotificationUtil> storageUpgradeNotificationUtilProvider) {
        this.logProvider = logProvider;
        this.storageMeterTaskFactoryProvider = storageMeterTaskFactoryProvider;
        this.toastFactoryProvider = toastFactoryProvider;
        this.remoteDataEndPointProvider = remoteDataEndPointProvider;
        this.dialogFactoryProvider = dialogFactoryProvider;
        this.appenrichProvider = appenrichProvider;
        this.storageUpgradeNotificationUtilProvider = storageUpgradeNotificationUtilProvider;
    }

    /**
     * The argument order must match the DeleteFileAction constructor, with the Activity seventh of
     * eight. A new action is built on every call, and this class keeps no reference to it.
     */
    public DeleteFileAction create(Activity activity) {
        return new DeleteFileAction(logProvider.get(),
                storageMeterTaskFactoryProvider.get(),
                toastFactoryProvider.get(),
                remoteDataEndPointProvider.get(),
                dialogFactoryProvider.get(),
                appenrichProvider.get(),
                activity,
                storageUpgradeNotificationUtilProvider.get());
    }
}
