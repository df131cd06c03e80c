/*
 * Logs the user out through the base AsyncTask hooks. onPreExecute marks the API config as logged
 * out, cancels a pending timer, finishes an Activity context and broadcasts the exit.
 * doInBackground cancels uploads, downloads, sync and the unpause alarm, clears the login status
 * and then resets application data. onPostExecute cancels all notifications. The reset runs in
 * this process or through WipeService depending on isActivity, which is fixed in the constructor.
 * A non-null ResultReceiver either gets send(0, null) directly or is passed to WipeService as an
 * extra.
 */
package com.bridato.syncdrive.android.ui.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.ServiceUnavailableHandler;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.CancelAllDownloadTask;
import com.bridato.syncdrive.android.model.util.CancelAllUploadTask;
import com.bridato.syncdrive.android.model.util.TimerManager;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.activities.MainActivity;
import com.bridato.syncdrive.android.ui.musicplayer.MusicService;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.widget.ToastFactory;

import javax.inject.Provider;

@AutoFactory
public class LogOutTask extends AsyncTask {

    private final Application application;

    private final TimerManager timerManager;

    private final ApiConfigManager apiConfigManager;

    private final AuthenticationStorage authenticationStorage;

    private final IntentActivityManager intentActivityManager;

    private final VaultSyncManager vaultSyncManager;

    private final UploadQueue uploadQueue;

    private final Provider<CancelAllUploadTask> cancelUploadTaskProvider;

    private final Provider<CancelAllDownloadTask> cancelDownloadTaskProvider;

    private final ToastFactory toastFactory;

    private final ServiceUnavailableHandler serviceUnavailableHandler;

    private final NotificationCreator notificationCreator;

    private final Context context;

    /**
     * True when the constructor's context is an Activity; selects in-place reset versus
     * WipeService in doInBackground and gates the toast and finish() in onPreExecute.
     */
    private final boolean isActivity;

    private final boolean isMainActivity;

    /**
     * Forwarded unchanged, either to resetApplicationData or as the clear_hash_table extra for
     * WipeService.
     */
    private final boolean clearHashTable;

    /**
     * May be null; when null no result is sent and no result_receiver extra is added.
     */
    private final ResultReceiver resultReceiver;

    /**
     * Defaults to true via the shorter constructor; passed as resetApplicationData's second
     * argument and, when false, adds the no_nab_reset_app extra.
     */
    private final boolean noNabReset;


    @Override
    protected Object doInBackground(Object[] params) {
        mLog.verboseFormat("LogOutTask", "Canceling UploadQueue...");
        // Flags on the shared upload queue are set before the cancel tasks run; each provider
        // get() supplies the task executed on the next lines.
        uploadQueue.setUploadStarted(true);
        uploadQueue.markCancelAllButtonHit(true);
        cancelUploadTaskProvider.get().execute();
        cancelDownloadTaskProvider.get().execute();
        serviceUnavailableHandler.cancelUnpauseAlarm(context);
        authenticationStorage.setUserLoginStatus(false);
        intentActivityManager.reset();
        ((SyncDrive)application).registerPreferenceListener();
        vaultSyncManager.cancelSync(true);

        // Activity context: reset application data and clear the sync callback in this process,
        // then report result code 0 with a null bundle. Any other context hands the same flags to
        // WipeService.
        if (isActivity) {
            ((SyncDrive)application).resetApplicationData(clearHashTable, noNabReset);
            ((SyncDrive)application).clearSyncCallback(true);
            if (resultReceiver != null) {
                resultReceiver.send(0, null);
            }
        } else {
            final Intent i = new Intent(context, WipeService.class);
            i.putExtra("clear_hash_table", clearHashTable);
            if (resultReceiver != null) {
                i.putExtra("result_receiver", resultReceiver);
            }
            // The extra is set only when noNabReset is false; with the shorter constructor's
            // default of true it is absent.
            if (!noNabReset) {
                i.putExtra("no_nab_reset_app", true);
            }
            context.startService(i);
        }
        // Runs in both branches: an explicit intent with the STOP action is delivered to
        // MusicService.
        final Intent intent = new Intent("com.bridato.syncdrive.android.ui.musicplayer.action.STOP")
                .setClass(context, MusicService.class);
        context.startService(intent);
        // The result is unused; onPostExecute ignores its argument.
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        notificationCreator.cancelAll();
    }

    public LogOutTask(@Provided Log logger,
                      @Provided LooperUtils looperUtils,
                      @Provided TimerManager timerManager,
                      @Provided ApiConfigManager apiConfigManager,
                      @Provided AuthenticationStorage authenticationStorage,
                      @Provided IntentActivityManager intentActivityManager,
                      @Provided VaultSyncManager vaultSyncManager,
                      @Provided UploadQueue uploadQueue,
                      @Provided Provider<CancelAllUploadTask> cancelUploadTaskProvider,
                      @Provided Provider<CancelAllDownloadTask> cancelDownloadTaskProvider,
                      @Provided ToastFactory toastFactory,
                      @Provided ServiceUnavailableHandler serviceUnavailableHandler,
                      @Provided NotificationCreator notificationCreator,
                      final Context context,
                      final boolean clearHashTable,
                      final ResultReceiver resultReceiver) {
        // Shorter form for callers that do not choose the reset mode; passes noNabReset as true.
        this(logger, looperUtils, timerManager, apiConfigManager, authenticationStorage,
                intentActivityManager, vaultSyncManager, uploadQueue,
                cancelUploadTaskProvider, cancelDownloadTaskProvider,
                toastFactory, serviceUnavailableHandler, notificationCreator,
                context, clearHashTable, resultReceiver, true);
    }

    public LogOutTask(@Provided Log logger,
                      @Provided LooperUtils looperUtils,
                      @Provided TimerManager timerManager,
                      @Provided ApiConfigManager apiConfigManager,
                      @Provided AuthenticationStorage authenticationStorage,
                      @Provided IntentActivityManager intentActivityManager,
                      @Provided VaultSyncManager vaultSyncManager,
                      @Provided UploadQueue uploadQueue,
                      @Provided Provider<CancelAllUploadTask> cancelUploadTaskProvider,
                      @Provided Provider<CancelAllDownloadTask> cancelDownloadTaskProvider,
                      @Provided ToastFactory toastFactory,
                      @Provided ServiceUnavailableHandler serviceUnavailableHandler,
                      @Provided NotificationCreator notificationCreator,
                      final Context context,
                      final boolean clearHashTable,
                      final ResultReceiver resultReceiver,
                      final boolean noNabReset) {
        super(logger, looperUtils);
        // The application context is kept apart from context because doInBackground casts it to
        // SyncDrive; context itself is retained for the Activity checks and for starting services.
        this.application = (Application) context.getApplicationContext();
        this.timerManager = timerManager;
        this.apiConfigManager = apiConfigManager;
        this.authenticationStorage = authenticationStorage;
        this.uploadQueue = uploadQueue;
        this.cancelUploadTaskProvider = cancelUploadTaskProvider;
        this.cancelDownloadTaskProvider = cancelDownloadTaskProvider;
        this.toastFactory = toastFactory;
        this.serviceUnavailableHandler = serviceUnavailableHandler;
        this.notificationCreator = notificationCreator;
        this.intentActivityManager = intentActivityManager;
        this.vaultSyncManager = vaultSyncManager;
        this.context = context;
        // Both type checks are made once here, and every later branch reads these flags instead of
        // re-testing context.
        this.isActivity = this.context instanceof Activity;
        this.isMainActivity = this.context instanceof MainActivity;
        this.clearHashTable = clearHashTable;
        this.resultReceiver = resultReceiver;
        this.noNabReset = noNabReset;
    }

    @Override
    protected void onPreExecute() {
        // The logged-out flag and the sync reset come before the activity is finished and the exit
        // is broadcast.
        apiConfigManager.setLoggedOut(true);
        vaultSyncManager.resetSyncState();
        if (timerManager.isTimerSet()) {
            timerManager.cancelTimer();
            // Only an Activity context shows the toast; any other context cancels the timer
            // silently.
            if (isActivity) {
                toastFactory.makeTextFromResource(R.string.bp, Toast.LENGTH_SHORT)
                        .show();
            }
        }

        if (isActivity) {
            ((Activity) context).finish();
        }

        // For a MainActivity, prepareLogout runs after finish() has already been called on the
        // same object.
        if (isMainActivity) {
            ((MainActivity) context).prepareLogout();
        }

        // The EXITING state is already set when the exit broadcast is sent.
        apiConfigManager.setApplicationState(ApplicationState.EXITING);
        SyncDrive.broadcastApplicationExit(context);
    }
}
