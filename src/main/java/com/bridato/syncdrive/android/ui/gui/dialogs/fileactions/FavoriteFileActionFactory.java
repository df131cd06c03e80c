/*
 * Holds Providers for the five collaborators of FavoriteFileAction. For each create call it
 * resolves every provider and builds a new action from them, then appends the caller's activity,
 * the item list and the boolean flag in that order.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.FavoriteAsyncTaskFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.ui.analytics.favorite.AnalyticsFavorite;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;
import java.util.List;
import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Makes a FavoriteFileAction (the factory that its @AutoFactory names; no annotation processing runs here):
 * the @Provided arguments come from the graph at each create.
 */
public class FavoriteFileActionFactory {

    private final Provider<Log> logProvider;
    private final Provider<ToastFactory> toastFactoryProvider;
    private final Provider<FavoriteAsyncTaskFactory> favoriteAsyncTaskFactoryProvider;
    private final Provider<DialogFactory> dialogFactoryProvider;
    private final Provider<AnalyticsFavorite> analyticsFavoriteProvider;

    /**
     * Stores the providers without resolving them; resolution happens in each create call.
     */
    @Inject
    public FavoriteFileActionFactory(Provider<Log> logProvider,
            Provider<ToastFactory> toastFactoryProvider,
            Provider<FavoriteAsyncTaskFactory> favoriteAsyncTaskFactoryProvider,
            Provider<DialogFactory> dialogFactoryProvider,
            Provider<AnalyticsFavorite> analyticsFavoriteProvider) {
        this.logProvider = logProvider;
        this.toastFactoryProvider = toastFactoryProvider;
        this.favoriteAsyncTaskFactoryProvider = favoriteAsyncTaskFactoryProvider;
        this.dialogFactoryProvider = dialogFactoryProvider;
        this.analyticsFavoriteProvider = analyticsFavoriteProvider;
    }

    /**
     * items and adding are passed through unchanged, with no null or empty check, so any check on
     * the list is left to FavoriteFileAction.
     */
    public FavoriteFileAction create(Activity activity, List<DescriptionItem> items, boolean adding) {
        return new FavoriteFileAction(logProvider.get(),
                toastFactoryProvider.get(),
                favoriteAsyncTaskFactoryProvider.get(),
                dialogFactoryProvider.get(),
                analyticsFavoriteProvider.get(),
                activity,
                items,
                adding);
    }
}
