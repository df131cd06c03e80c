package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

/** The base of the tasks that look for something to restore: a background check answering a Boolean. */
public abstract class AbstractRestoreTask extends AsyncTask<Void, Void, Boolean> {

    protected final ApiConfigManager apiConfigManager;

    protected AbstractRestoreTask(Log log, LooperUtils looperUtils, ApiConfigManager apiConfigManager) {
        super(log, looperUtils);
        this.apiConfigManager = apiConfigManager;
    }
}
