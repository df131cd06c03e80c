/*
 * Holds providers for the four injected dependencies of UpdatePlaylistsAlbumsAction and combines
 * them with the caller's activity, group item and flag. Each create call asks every provider for
 * an instance, so each action gets whatever the providers return at that moment.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;

import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.UpdatePlaylistsAlbumsTaskFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;

import javax.inject.Inject;
import javax.inject.Provider;

public class UpdatePlaylistsAlbumsActionFactory {

    private final Provider<Log> logProvider;

    private final Provider<ToastFactory> toastFactoryProvider;

    private final Provider<DialogFactory> dialogFactoryProvider;

    private final Provider<UpdatePlaylistsAlbumsTaskFactory> taskFactoryProvider;

    /**
     * Receives Providers rather than instances, so creating the factory does not require the
     * dependencies to be built yet.
     */
    @Inject
    public UpdatePlaylistsAlbumsActionFactory(Provider<Log> logProvider,
                                              Provider<ToastFactory> toastFactoryProvider,
                                              Provider<DialogFactory> dialogFactoryProvider,
                                              Provider<UpdatePlaylistsAlbumsTaskFactory>
                                                      taskFactoryProvider) {
        this.logProvider = logProvider;
        this.toastFactoryProvider = toastFactoryProvider;
        this.dialogFactoryProvider = dialogFactoryProvider;
        this.taskFactoryProvider = taskFactoryProvider;
    }

    /**
     * The argument order must match the action constructor: the four provided values come first,
     * then activity, group item and flag.
     */
    public final UpdatePlaylistsAlbumsAction create(Activity activity, GroupDescriptionItem groupItem,
                                              boolean fromGroup) {
        return new UpdatePlaylistsAlbumsAction(logProvider.get(), toastFactoryProvider.get(),
                dialogFactoryProvider.get(), taskFactoryProvider.get(), activity,
                groupItem, fromGroup);
    }
}
