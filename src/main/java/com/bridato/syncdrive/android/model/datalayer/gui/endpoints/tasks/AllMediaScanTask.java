/*
 * Runs the four listings one after another on the background thread, each kind paged by scan into
 * its own list inside one MediaRestoreScanState. The state's 1-based progress part is set before
 * each kind's listing starts. A failing listing stops the whole scan: the exception is kept in a
 * field, and a null result tells onPostExecute to report it instead of the state. Cancellation is
 * checked between kinds and between pages, and a cancelled scan still hands its partial state to
 * onResult.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.workers.FileController;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.List;

/**
 * The restore scan of the cloud: lists the user's photos, videos, songs and documents, page by
 * page, into a {@link MediaRestoreScanState}. The callback hears the state, or the error of the
 * first listing that fails.
 */
@AutoFactory
public class AllMediaScanTask extends AsyncTask<Void, Void, MediaRestoreScanState> {

    /** The kinds scanned, one part each, in this order. */
    private static final String[] TYPES = {"PICTURE", "MOVIE", "SONG", "DOCUMENT"};

    /**
     * Items asked for per request; the query ranges are inclusive and start at 1, so the pages
     * cover 1–100, 101–200 and so on.
     */
    private static final int PAGE_SIZE = 100;

    private final FileController fileController;
    private final AbstractGuiCallback<MediaRestoreScanState> callback;
    /**
     * Written on the background thread when a listing throws, and read by onPostExecute only when
     * the result is null.
     */
    private Exception exception;

    public AllMediaScanTask(@Provided Log log, @Provided LooperUtils looperUtils,
            @Provided FileController fileController, AbstractGuiCallback<MediaRestoreScanState> callback) {
        super(log, looperUtils);
        this.fileController = fileController;
        this.callback = callback;
    }

    @Override
    protected MediaRestoreScanState doInBackground(Void... params) {
        MediaRestoreScanState state = new MediaRestoreScanState();
        try {
            for (int part = 0; part < TYPES.length && !isCancelled(); part++) {
                state.setProgress(part + 1, TYPES.length);
                // itemsOf maps the part index to the state's list, so its cases must follow the
                // order of TYPES.
                scan(TYPES[part], itemsOf(state, part));
            }
        } catch (Exception e) {
            exception = e;
            // A null result is the only signal of failure that onPostExecute checks, and it routes
            // the kept exception to onError.
            return null;
        }
        return state;
    }

    @Override
    protected void onPostExecute(MediaRestoreScanState result) {
        if (result != null) {
            callback.onResult(result);
        } else {
            callback.onError(exception);
        }
    }

    private void scan(String type, List<DescriptionItem> into) throws Exception {
        int start = 1;
        while (!isCancelled()) {
            ListQueryDto query = new ListQueryDto();
            query.setTypeOfItem(type);
            query.setStartItem(start);
            query.setEndItem(start + PAGE_SIZE - 1);
            DescriptionContainer<DescriptionItem> page = fileController.listItems(query, null);
            List<DescriptionItem> items = page == null ? null : page.getResultList();
            if (items == null || items.isEmpty()) {
                return;
            }
            into.addAll(items);
            // A short page, a final container or a reported total already reached ends the kind.
            // With a total of 250, pages 1–100 and 101–200 come back full and 201–300 brings 50,
            // which stops here.
            if (items.size() < PAGE_SIZE || page.isFinalContainer()
                    || (page.getTotalCount() > 0 && into.size() >= page.getTotalCount())) {
                return;
            }
            start += PAGE_SIZE;
        }
    }

    /**
     * Index 3, and any higher one, falls to the documents list.
     */
    private static List<DescriptionItem> itemsOf(MediaRestoreScanState state, int part) {
        switch (part) {
            case 0:
                return state.getPhotos();
            case 1:
                return state.getVideos();
            case 2:
                return state.getSongs();
            default:
                return state.getDocuments();
        }
    }
}
