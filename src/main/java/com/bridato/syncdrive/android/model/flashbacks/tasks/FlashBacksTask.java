/*
 * Fetches the flashback story list from a FlashBacksStore in doInBackground and passes it to the
 * GUI callback in onPostExecute. The value returned by the first step is the value the second step
 * receives.
 */
package com.bridato.syncdrive.android.model.flashbacks.tasks;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.SimpleGuiCallback;
import com.bridato.syncdrive.android.model.flashbacks.dataStore.FlashBacksStore;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.List;

public class FlashBacksTask extends AsyncTask {
    private GuiCallback<List<StoryDescriptionItem>> callback;
    private FlashBacksStore store;

    @Override
    protected Object doInBackground(Object[] params) {
        return store.getFlashbacks();
    }

    @Override
    protected void onPostExecute(Object result) {
        // The unchecked cast relies on doInBackground returning the store's List of
        // StoryDescriptionItem.
        List<StoryDescriptionItem> stories = (List<StoryDescriptionItem>) result;
        // With no callback, the fetched list is dropped and nothing else happens.
        if (callback != null) {
            callback.onResult(stories);
        }
    }

    /**
     * The callback is accepted as a SimpleGuiCallback but is stored and used only through the
     * GuiCallback type.
     */
    public FlashBacksTask(Log log, LooperUtils looperUtils,
            FlashBacksStore store, SimpleGuiCallback<List<StoryDescriptionItem>> callback) {
        super(log, looperUtils);
        this.store = store;
        this.callback = callback;
    }

}
