package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigUpdater;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.SnsAuthToken;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.UserEndPoint;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import javax.inject.Inject;

/**
 * The sign-in as a task: downloads the snc configuration (when asked) through ApiConfigUpdater,
 * then gets the auth token through the AuthenticationManager; a token goes to the callback in the
 * background, an error on the main thread.
 */
public class UserEndPointImpl implements UserEndPoint {

    private final Log log;
    private final LooperUtils looperUtils;
    private final ApiConfigUpdater apiConfigUpdater;
    private final AuthenticationManager authenticationManager;
    private AuthenticateTask task;

    @Inject
    public UserEndPointImpl(Log log, LooperUtils looperUtils, ApiConfigUpdater apiConfigUpdater,
            AuthenticationManager authenticationManager) {
        this.log = log;
        this.looperUtils = looperUtils;
        this.apiConfigUpdater = apiConfigUpdater;
        this.authenticationManager = authenticationManager;
    }

    @Override
    public synchronized void authenticate(GuiCallback callback, boolean downloadConfig) {
        task = new AuthenticateTask(log, looperUtils, callback, downloadConfig);
        callback.setTask(task);
        task.execute();
    }

    @Override
    public synchronized void cancelAuthentication() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        authenticationManager.cancelAuthentication();
    }

    private final class AuthenticateTask extends AsyncTask<Void, Void, SnsAuthToken> {
        private final GuiCallback callback;
        private final boolean downloadConfig;
        private ModelException error;

        AuthenticateTask(Log log, LooperUtils looperUtils, GuiCallback callback, boolean downloadConfig) {
            super(log, looperUtils);
            this.callback = callback;
            this.downloadConfig = downloadConfig;
        }

        @Override
        protected SnsAuthToken doInBackground(Void... params) {
            try {
                if (downloadConfig) {
                    apiConfigUpdater.downloadConfig(true);
                }
                SnsAuthToken token = authenticationManager.getAuthToken();
                // The result goes to the callback on this thread: it waits for the first vault sync,
                // which needs the main thread, and posts its own work to the UI (onAuthSucceed).
                if (token != null) {
                    callback.onResult(token);
                }
                return token;
            } catch (ModelException e) {
                mLog.warn("UserEndPointImpl", "authentication failed: %s", e.getMessage());
                error = e;
                return null;
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(SnsAuthToken result) {
            if (error != null || result == null) {
                callback.onError(error != null ? error : new ModelException(ModelException.ERR_CANNOT_LOGIN));
            }
        }
    }
}
