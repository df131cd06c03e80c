/*
 * Holds Providers for the seven collaborators of RetrieveSharedPlaylistInfoAction and builds a new
 * action on each create call. The providers are resolved in the order the constructor lists them,
 * and the caller's Activity goes last. The factory keeps no reference to what it builds.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.cs.db.dao.CsDaoOperation;
import com.bridato.syncdrive.android.model.share.SharedPlaylistTotalCountTaskFactory;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.ui.gui.DetailTitleHelper;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.minonia.android.util.Log;
import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Makes a RetrieveSharedPlaylistInfoAction (the factory that its @AutoFactory names; no annotation processing runs here):
 * the @Provided arguments come from the graph at each create.
 */
public class RetrieveSharedPlaylistInfoActionFactory {

    private final Provider<Log> logProvider;
    private final Provider<ApiConfigManager> apiConfigManagerProvider;
    private final Provider<DialogFactory> dialogFactoryProvider;
    private final Provider<DetailTitleHelper> detailTitleHelperProvider;
    private final Provider<Converter> converterProvider;
    /**
     * Supplies a CsDaoOperation; playlistCountTaskFactoryProvider below supplies a
     * SharedPlaylistTotalCountTaskFactory. Both field names differ from their types.
     */
    private final Provider<CsDaoOperation> daoOperationProvider;
    private final Provider<SharedPlaylistTotalCountTaskFactory> playlistCountTaskFactoryProvider;

    /**
     * Receives all seven providers from the injector and stores them as they are, without calling
     * get.
     */
    @Inject
    public RetrieveSharedPlaylistInfoActionFactory(Provider<Log> logProvider,
            Provider<ApiConfigManager> apiConfigManagerProvider,
            Provider<DialogFactory> dialogFactoryProvider,
            Provider<DetailTitleHelper> detailTitleHelperProvider,
            Provider<Converter> converterProvider,
            Provider<CsDaoOperation> daoOperationProvider,
            Provider<SharedPlaylistTotalCountTaskFactory> playlistCountTaskFactoryProvider) {
        this.logProvider = logProvider;
        this.apiConfigManagerProvider = apiConfigManagerProvider;
        this.dialogFactoryProvider = dialogFactoryProvider;
        this.detailTitleHelperProvider = detailTitleHelperProvider;
        this.converterProvider = converterProvider;
        this.daoOperationProvider = daoOperationProvider;
        this.playlistCountTaskFactoryProvider = playlistCountTaskFactoryProvider;
    }

    /**
     * The argument order must match the RetrieveSharedPlaylistInfoAction constructor: the seven
     * resolved values first, then the Activity. Each call resolves every provider again, so
     * whether two actions share an instance depends on the bindings.
     */
    public RetrieveSharedPlaylistInfoAction create(Activity activity) {
        return new RetrieveSharedPlaylistInfoAction(logProvider.get(),
                apiConfigManagerProvider.get(),
                dialogFactoryProvider.get(),
                detailTitleHelperProvider.get(),
                converterProvider.get(),
                daoOperationProvider.get(),
                playlistCountTaskFactoryProvider.get(),
                activity);
    }
}
