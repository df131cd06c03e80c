/*
 * Creates DeletePlaylistAction instances. The injected constructor keeps providers for the log,
 * endpoint and dialog factory, and create draws one value from each provider on every call and
 * adds the caller's Activity.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;

import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Provider;

public class DeletePlaylistActionFactory {
    private final Provider<Log> logProvider;

    private final Provider<RemoteDataEndPoint> remoteDataEndPointProvider;

    private final Provider<DialogFactory> dialogFactoryProvider;

    /**
     * The injection binding in DeletePlaylistActionFactory$$InjectAdapter calls this constructor.
     */
    @Inject
    public DeletePlaylistActionFactory(final Provider<Log> logProvider, final Provider<RemoteDataEndPoint> remoteDataEndPointProvider, final Provider<DialogFactory> dialogFactoryProvider) {
        this.logProvider = logProvider;
        this.remoteDataEndPointProvider = remoteDataEndPointProvider;
        this.dialogFactoryProvider = dialogFactoryProvider;
    }

    /**
     * Each call returns a new action tied to the given Activity.
     */
    public final DeletePlaylistAction create(final Activity activity) {
        return new DeletePlaylistAction(this.logProvider.get(), this.remoteDataEndPointProvider.get(), this.dialogFactoryProvider.get(), activity);
    }
}
