/*
 * Holds Providers for the five collaborators of NewAlbumPlaylistAction and turns each create call
 * into a new action. The providers are resolved in constructor order, and the Activity comes last.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.NewPlaylistTaskFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;
import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Makes a NewAlbumPlaylistAction (the factory that its @AutoFactory names; no annotation processing runs here):
 * the @Provided arguments come from the graph at each create.
 */
public class NewAlbumPlaylistActionFactory {

    private final Provider<Log> logProvider;
    private final Provider<ToastFactory> toastFactoryProvider;
    private final Provider<DialogFactory> dialogFactoryProvider;
    /**
     * Supplies a NewPlaylistTaskFactory; the field name drops the word New.
     */
    private final Provider<NewPlaylistTaskFactory> playlistTaskFactoryProvider;
    private final Provider<Analytics> analyticsProvider;

    @Inject
    public NewAlbumPlaylistActionFactory(Provider<Log> logProvider,
            Provider<ToastFactory> toastFactoryProvider,
            Provider<DialogFactory> dialogFactoryProvider,
            Provider<NewPlaylistTaskFactory> playlistTaskFactoryProvider,
            Provider<Analytics> analyticsProvider) {
        this.logProvider = logProvider;
        this.toastFactoryProvider = toastFactoryProvider;
        this.dialogFactoryProvider = dialogFactoryProvider;
        this.playlistTaskFactoryProvider = playlistTaskFactoryProvider;
        this.analyticsProvider = analyticsProvider;
    }

    /**
     * Each call resolves every provider again, so the injector's bindings decide whether actions
     * share instances.
     */
    public NewAlbumPlaylistAction create(Activity activity) {
        return new NewAlbumPlaylistAction(logProvider.get(),
                toastFactoryProvider.get(),
                dialogFactoryProvider.get(),
                playlistTaskFactoryProvider.get(),
                analyticsProvider.get(),
                activity);
    }
}
