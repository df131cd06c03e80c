/*
 * Sets or clears a "Favorite" system attribute on a list of items through one remote operation,
 * run in the background. sendFavorites turns each item into a file URI and sends them all in a
 * single getSysAttributes call. It records any failure in the error field. onPostExecute reads
 * that field. Only when it is null does it copy the new flag onto the local items, and then it
 * notifies the optional callback.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.lcc.dv.DVOperationFactory;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.UriBuilder;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.sync.dv.DvOperationExecutor;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.List;

@AutoFactory
public class FavoriteAsyncTask extends AsyncTask<Void, Void, Void> {
    private final AuthenticationManager authManager;
    private final DVOperationFactory operationFactory;
    private final Converter converter;
    private final DvOperationExecutor operationExecutor;
    private final List<DescriptionItem> items;
    private final boolean favorite;
    private final GuiCallback callback;
    /**
     * Holds any failure from sendFavorites, including non-Exception throwables, which arrive
     * wrapped in a RuntimeException.
     */
    private Exception error;

    public FavoriteAsyncTask(@Provided Log log, @Provided LooperUtils looperUtils,
            @Provided DVOperationFactory operationFactory,
            @Provided DvOperationExecutor operationExecutor,
            @Provided AuthenticationManager authManager, @Provided Converter converter,
            List<DescriptionItem> items, boolean favorite,
            GuiCallback callback) {
        super(log, looperUtils);
        this.operationFactory = operationFactory;
        this.operationExecutor = operationExecutor;
        this.authManager = authManager;
        this.converter = converter;
        this.items = items;
        this.favorite = favorite;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return sendFavorites();
    }

    @Override
    protected void onPostExecute(Void result) {
        // The local flags change only after the remote call finished without throwing, so on
        // failure the items keep their old state.
        if (this.error == null) {
            for (DescriptionItem item : this.items) {
                item.setFavorite(this.favorite);
            }
        }

        // The callback may be null, in which case the outcome is applied silently.
        if (this.callback != null) {
            if (this.error != null) {
                this.callback.onError(this.error);
            } else {
                this.callback.onResult(null);
            }
        }
    }

    private Void sendFavorites(){
        try {
            // One URI per item, in list order; an empty list gives an empty array, and the
            // operation is still sent.
            String[] uris = new String[items.size()];
            int i = 0;
            for (DescriptionItem item: items) {
                uris[i++] = new UriBuilder(authManager.getDvUserId(), item.getRepoName(), item.getParentFolderPath(), item.getFileName(), UriBuilder.UriType.FILE).getUri(converter);
            }
            // This local variable hides the callback field; the same VaultLCCCallback instance
            // goes both to the executor and into the operation it runs.
            DvOperationExecutor.VaultLCCCallback callback = new DvOperationExecutor.VaultLCCCallback();
            try {
                // The attribute value is String.valueOf(favorite), so it is "true" or "false".
                operationExecutor.execute(callback, operationFactory.getSysAttributes("Favorite", String.valueOf(favorite), uris, false, null, callback));
            } catch (Throwable e) {
                // Wrapping lets the outer catch, which only takes Exception, also record Errors
                // and other throwables in the error field.
                throw new RuntimeException(e);
            }
        } catch (Exception e) {
            error = e;
        }
        return null;
    }
}
