/*
 * Fetches storage usage on a background thread and hands it to a GUI callback, routing a thrown
 * exception to onError. It also records, in a field shared by all instances, when the latest task
 * was constructed.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.UsageManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.Usage;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

@AutoFactory
public class StorageMeterTask extends AsyncTask<Void, Void, Usage> {
    private final UsageManager usageManager;
    private GuiCallback<Usage> callback;
    private Exception exception;
    /**
     * Static and volatile, so getCreationTime returns the time of the most recently constructed
     * task, visible across threads, and not of this instance.
     */
    private static volatile long creationTime;

    public StorageMeterTask(@Provided Log log, @Provided LooperUtils uiMessageHandler,
            @Provided UsageManager usageManager, GuiCallback<Usage> callback) {
        super(log, uiMessageHandler);
        this.usageManager = usageManager;
        this.callback = callback;
        creationTime = System.currentTimeMillis();
    }

    public static long getCreationTime() {
        return creationTime;
    }

    @Override
    protected Usage doInBackground(Void... params) {
        return fetchUsage();
    }

    @Override
    protected void onPostExecute(Usage result) {
        if (callback != null) {
            if (result != null) {
                callback.onResult(result);
            } else {
                // Reached either when getUsage threw, with the stored exception, or when it
                // returned null without throwing, with a null exception.
                callback.onError(exception);
            }

        }
    }

    private Usage fetchUsage() {
        Usage usage = null;
        try {
            usage = usageManager.getUsage(false, null);
        } catch (Exception e) {
            exception = e;
        }
        return usage;
    }
}
