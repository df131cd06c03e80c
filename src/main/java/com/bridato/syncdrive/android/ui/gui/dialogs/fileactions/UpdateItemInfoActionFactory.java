/*
 * Builds UpdateItemInfoAction objects from injected Providers plus per-call context, item and
 * action id. Each create call takes fresh values from three providers. It passes the endpoint
 * provider itself, so the action calls get() on it later, during execute.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.content.Context;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint;
import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

import javax.inject.Inject;
import javax.inject.Provider;

public class UpdateItemInfoActionFactory {

    private final Provider<TypeRecognized> typeRecognizedProvider;
    private final Provider<ApiConfigManager> configManagerProvider;
    private final Provider<RemoteDataEndPoint> endPointProvider;
    private final Provider<DialogFactory> dialogFactoryProvider;

    @Inject
    public UpdateItemInfoActionFactory(final Provider<TypeRecognized> typeRecognizedProvider,
            final Provider<ApiConfigManager> configManagerProvider,
            final Provider<RemoteDataEndPoint> endPointProvider,
            final Provider<DialogFactory> dialogFactoryProvider) {
        this.typeRecognizedProvider = typeRecognizedProvider;
        this.configManagerProvider = configManagerProvider;
        this.endPointProvider = endPointProvider;
        this.dialogFactoryProvider = dialogFactoryProvider;
    }

    /**
     * Whether the given context is an Activity decides whether the action shows dialogs and
     * warnings. The item is passed by reference and later mutated by the action.
     */
    public UpdateItemInfoAction create(final Context context, DescriptionItem item, final int actionId) {
        return new UpdateItemInfoAction(typeRecognizedProvider.get(), configManagerProvider.get(),
                endPointProvider, dialogFactoryProvider.get(), context, item, actionId);
    }
}
