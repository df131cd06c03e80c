/*
 * Runs a file upload as a FileAction. execute filters the items from the argument Bundle, and
 * startProperUpload then hands them to the shared UploadQueue and builds an ongoing notification.
 * The queue reports back through UploadFileUploadCallback, the permission callback and
 * onStateChanged. These turn byte counts and pause reasons into percentages and texts shown in the
 * static ongoing notification and in UploadStatusActivityUtils, post success, failure or cancel
 * notifications, and clear the in-progress flag in preferences. UploadBroadcastReceiver and
 * MyHandler reach the running upload through static state. A constructor must finish before
 * execute, because it builds the notification builders and callbacks and registers the network
 * handler that the callbacks later remove.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.IntentStrings;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.application.WifiConnectionStateListener;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractUploadCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.LocalDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.StorageMeterTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.transport.PauseableTransport;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.AsyncTaskWrapper;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.listeners.ClearNotifsBroadcastReceiver;
import com.bridato.syncdrive.android.model.util.sync.SyncState;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.model.workers.FileDownloadController;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState;
import com.bridato.syncdrive.android.ui.gui.activities.UploadStatusActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.NetworkSwitchingDialogs;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.AlertActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.NotificationFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningButtonsActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.minonia.android.di.InjectedBroadcastReceiver;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.app.NotificationBuilder;
import com.minonia.mockable.android.app.PendingIntentFactory;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.widget.ToastFactory;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

@AutoFactory
public class UploadFileAction
    implements Constants, FileAction, PauseableTransport.Callback {

    /**
     * Creates an action that always lifts pause reason 2 and sets mobile override, even while an
     * upload is running. silent is fixed to false, so this action shows its toasts and
     * notifications.
     */
    @SuppressLint("StringFormatMatches")
    public UploadFileAction(@Provided Log log, @Provided LooperUtils looperUtils,
            @Provided SyncUtils syncUtils,
            @Provided PreferencesEndPoint preferencesEndPoint,
            @Provided Converter converter,
            @Provided NotificationUtils notificationUtils,
            @Provided PreferenceManager preferenceManager,
            @Provided ApiConfigManager apiConfigManager,
            @Provided SyncState syncState,
            @Provided UploadQueue uploadQueue,
            @Provided NotificationManager notificationManager,
            @Provided LocalDescriptionHelper localDescriptionHelper,
            @Provided UploadStatusUiUpdater uploadStatusUiUpdater,
            @Provided LocalDataEndPoint localDataEndPoint,
            @Provided StorageMeterTaskFactory storageMeterTaskFactory,
            @Provided FileDownloadController fileDownloadController,
            @Provided WifiStatusProvider wifiStatusProvider, @Provided ToastFactory toastFactory,
            @Provided WifiConnectionStateListener wifiConnectionStateListener,
            @Provided WarningFactory warningFactory,
            @Provided UploadStatusActivityUtils uploadStatusActivityUtils,
            @Provided NetworkSwitchingDialogs networkSwitchingDialogs,
            @Provided PackageSignatureHelper packageSignatureHelper,
            @Provided ActivityRuntimeState activityRuntimeState, @Provided Appenrich appenrich,
            @Provided IntentStrings intentStrings,
            @Provided NotificationFactory notificationFactory,
            @Provided PendingIntentFactory pendingIntentFactory, Context context) {
        this.log = log;
        this.looperUtils = looperUtils;
        this.notificationFactory = notificationFactory;
        this.log.verboseFormat(TAG, "UploadFileAction()");
        this.syncUtils = syncUtils;
        this.preferencesEndPoint = preferencesEndPoint;
        this.converter = converter;
        this.notificationUtils = notificationUtils;
        this.preferenceManager = preferenceManager;
        this.apiConfigManager = apiConfigManager;
        this.syncState = syncState;
        this.uploadQueue = uploadQueue;
        this.notificationManager = notificationManager;
        this.localDescriptionHelper = localDescriptionHelper;
        this.uploadStatusUiUpdater = uploadStatusUiUpdater;
        this.localDataEndPoint = localDataEndPoint;
        this.storageMeterTaskFactory = storageMeterTaskFactory;
        this.fileDownloadController = fileDownloadController;
        this.toastFactory = toastFactory;
        this.wifiConnectionStateListener = wifiConnectionStateListener;
        this.warningFactory = warningFactory;
        this.uploadStatusActivityUtils = uploadStatusActivityUtils;
        this.networkSwitchingDialogs = networkSwitchingDialogs;
        this.context = context;
        this.activityRuntimeState = activityRuntimeState;
        this.appenrich = appenrich;
        this.pendingIntentFactory = pendingIntentFactory;
        // The certificate bytes are read once and added as the cert_bytes extra to the
        // notification intents built by startProperUpload and updateNotificationIntent.
        this.certBytes = packageSignatureHelper.getCertificateBytes();
        this.silent = false;
        // notification is static. Creating any instance clears the ongoing notification shared
        // with earlier instances, and it stays null until startProperUpload builds a new one. The
        // text and bar helpers check for null in the meantime.
        notification = null;
        // The builders are made once per action and reused. cancel, cancelUpload,
        // triggerUploadFail and the success paths only change their title, text, ticker and intent
        // before calling build again.
        connectingBuilder = createConnectingBuilder();
        remoteViews = createRemoteViews();
        successBuilder = createClearNotificationBuilder();
        failureBuilder = createFailureBuilder();
        cancelledBuilder = createCancelledBuilder();
        // The static counter starts at 0 and counts down, so instances get 0, -1, -2 and so on.
        // The id keys the AlertActivity listeners in onStateChanged.
        instanceId = allocateId();
        // Must run before startProperUpload passes uploadCallback and permissionCallback to the
        // queue.
        initCallbacks();
        // Registered here and removed by the path that ends the action: finish, error, cancel-all,
        // logout, a rejected execute, or a finished single upload.
        wifiHandler = new MyHandler(log, wifiStatusProvider, uploadQueue, context,
                uploadStatusActivityUtils, notificationUtils);
        wifiConnectionStateListener.addHandler(wifiHandler);
        // Unlike the silent constructor, this changes the queue even when an upload is already
        // running.
        this.uploadQueue.requestResume(2);
        this.uploadQueue.setMobileOverride(true);
        this.intentStrings = intentStrings;
    }

    /**
     * Creates an action that may run silently. silent is dropped when the queue already runs its
     * wrapper service in the foreground. The pause state and mobile override change only when no
     * upload is running.
     */
    @SuppressLint("StringFormatMatches")
    public UploadFileAction(@Provided Log log, @Provided LooperUtils looperUtils,
            @Provided SyncUtils syncUtils,
            @Provided PreferencesEndPoint preferencesEndPoint,
            @Provided Converter converter,
            @Provided NotificationUtils notificationUtils,
            @Provided PreferenceManager preferenceManager,
            @Provided ApiConfigManager apiConfigManager,
            @Provided SyncState syncState,
            @Provided UploadQueue uploadQueue,
            @Provided NotificationManager notificationManager,
            @Provided LocalDescriptionHelper localDescriptionHelper,
            @Provided UploadStatusUiUpdater uploadStatusUiUpdater,
            @Provided LocalDataEndPoint localDataEndPoint,
            @Provided StorageMeterTaskFactory storageMeterTaskFactory,
            @Provided FileDownloadController fileDownloadController,
            @Provided WifiStatusProvider wifiStatusProvider, @Provided ToastFactory toastFactory,
            @Provided WifiConnectionStateListener wifiConnectionStateListener,
            @Provided WarningFactory warningFactory,
            @Provided UploadStatusActivityUtils uploadStatusActivityUtils,
            @Provided NetworkSwitchingDialogs networkSwitchingDialogs,
            @Provided PackageSignatureHelper packageSignatureHelper,
            @Provided ActivityRuntimeState activityRuntimeState, @Provided Appenrich appenrich,
            @Provided IntentStrings intentStrings,
            @Provided NotificationFactory notificationFactory,
            @Provided PendingIntentFactory pendingIntentFactory, Context context,
            boolean silent) {
        this.log = log;
        this.looperUtils = looperUtils;
        this.notificationFactory = notificationFactory;
        this.wifiConnectionStateListener = wifiConnectionStateListener;
        this.log.verboseFormat(TAG, "UploadFileAction(iSilent=%b)", silent);
        this.syncUtils = syncUtils;
        this.preferencesEndPoint = preferencesEndPoint;
        this.converter = converter;
        this.notificationUtils = notificationUtils;
        this.preferenceManager = preferenceManager;
        this.apiConfigManager = apiConfigManager;
        this.syncState = syncState;
        this.uploadQueue = uploadQueue;
        this.notificationManager = notificationManager;
        this.toastFactory = toastFactory;
        this.localDescriptionHelper = localDescriptionHelper;
        this.uploadStatusUiUpdater = uploadStatusUiUpdater;
        this.localDataEndPoint = localDataEndPoint;
        this.storageMeterTaskFactory = storageMeterTaskFactory;
        this.fileDownloadController = fileDownloadController;
        this.warningFactory = warningFactory;
        this.uploadStatusActivityUtils = uploadStatusActivityUtils;
        this.networkSwitchingDialogs = networkSwitchingDialogs;
        this.context = context;
        this.activityRuntimeState = activityRuntimeState;
        this.appenrich = appenrich;
        this.pendingIntentFactory = pendingIntentFactory;
        this.certBytes = packageSignatureHelper.getCertificateBytes();
        // silent only applies if the upload is not running in foreground mode
        boolean isUploadServiceRunningInForegroundMode = this.uploadQueue.isUsingWrapperServiceInForeground();
        // Example: silent true with a foreground wrapper service gives this.silent false, so
        // notifications and toasts are still shown. silent true without it stays true.
        silent = silent && !isUploadServiceRunningInForegroundMode;
        this.silent = silent;
        notification = null;
        connectingBuilder = createConnectingBuilder();
        remoteViews = createRemoteViews();
        successBuilder = createClearNotificationBuilder();
        failureBuilder = createFailureBuilder();
        cancelledBuilder = createCancelledBuilder();
        instanceId = allocateId();
        initCallbacks();
        wifiHandler = new MyHandler(log, wifiStatusProvider, uploadQueue, context,
                uploadStatusActivityUtils, notificationUtils);
        wifiConnectionStateListener.addHandler(wifiHandler);
        // A running upload keeps its pause reason and mobile override. Otherwise a silent upload
        // turns mobile override off, and the success paths then cancel notifications 3 and 47857
        // instead of posting a success notification.
        if (!this.uploadQueue.isUploading()) {
            this.uploadQueue.requestResume(2);
            this.uploadQueue.setMobileOverride(!silent);
        }
        this.intentStrings = intentStrings;
    }

    /**
     * C'tor.
     *
     * @param silent              together with allowMobileUpload false, starts the queue
     *                            with pause state 2
     * @param allowMobileUpload   passed on to the upload queue
     */
    public UploadFileAction(@Provided Log log, @Provided LooperUtils looperUtils,
            @Provided SyncUtils syncUtils,
            @Provided PreferencesEndPoint preferencesEndPoint,
            @Provided Converter converter,
            @Provided NotificationUtils notificationUtils,
            @Provided PreferenceManager preferenceManager,
            @Provided ApiConfigManager apiConfigManager,
            @Provided SyncState syncState,
            @Provided UploadQueue uploadQueue,
            @Provided NotificationManager notificationManager,
            @Provided LocalDescriptionHelper localDescriptionHelper,
            @Provided UploadStatusUiUpdater uploadStatusUiUpdater,
            @Provided LocalDataEndPoint localDataEndPoint,
            @Provided StorageMeterTaskFactory storageMeterTaskFactory,
            @Provided FileDownloadController fileDownloadController,
            @Provided WifiStatusProvider wifiStatusProvider, @Provided ToastFactory toastFactory,
            @Provided WifiConnectionStateListener wifiConnectionStateListener,
            @Provided WarningFactory warningFactory,
            @Provided UploadStatusActivityUtils uploadStatusActivityUtils,
            @Provided NetworkSwitchingDialogs networkSwitchingDialogs,
            @Provided PackageSignatureHelper packageSignatureHelper,
            @Provided ActivityRuntimeState activityRuntimeState, @Provided Appenrich appenrich,
            @Provided IntentStrings intentStrings,
            @Provided NotificationFactory notificationFactory,
            @Provided PendingIntentFactory pendingIntentFactory, Context context,
            boolean silent, boolean allowMobileUpload) {
        this.log = log;
        this.looperUtils = looperUtils;
        this.notificationFactory = notificationFactory;
        this.wifiConnectionStateListener = wifiConnectionStateListener;
        this.log.verboseFormat(TAG, "UploadFileAction()");
        this.syncUtils = syncUtils;
        this.preferencesEndPoint = preferencesEndPoint;
        this.converter = converter;
        this.notificationUtils = notificationUtils;
        this.preferenceManager = preferenceManager;
        this.apiConfigManager = apiConfigManager;
        this.syncState = syncState;
        this.uploadQueue = uploadQueue;
        this.notificationManager = notificationManager;
        this.toastFactory = toastFactory;
        this.localDescriptionHelper = localDescriptionHelper;
        this.uploadStatusUiUpdater = uploadStatusUiUpdater;
        this.localDataEndPoint = localDataEndPoint;
        this.storageMeterTaskFactory = storageMeterTaskFactory;
        this.fileDownloadController = fileDownloadController;
        this.warningFactory = warningFactory;
        this.uploadStatusActivityUtils = uploadStatusActivityUtils;
        this.networkSwitchingDialogs = networkSwitchingDialogs;
        this.context = context;
        this.activityRuntimeState = activityRuntimeState;
        this.appenrich = appenrich;
        this.pendingIntentFactory = pendingIntentFactory;
        this.certBytes = packageSignatureHelper.getCertificateBytes();
        // silent here only chooses the starting pause state below. this.silent stays false, so
        // toasts and notifications are shown as for a normal upload.
        this.silent = false;
        notification = null;
        connectingBuilder = createConnectingBuilder();
        remoteViews = createRemoteViews();
        successBuilder = createClearNotificationBuilder();
        failureBuilder = createFailureBuilder();
        cancelledBuilder = createCancelledBuilder();
        instanceId = allocateId();
        initCallbacks();
        wifiHandler = new MyHandler(log, wifiStatusProvider, uploadQueue, context,
                uploadStatusActivityUtils, notificationUtils);
        wifiConnectionStateListener.addHandler(wifiHandler);

        // A silent upload without mobile data starts paused for the mobile network (2); every
        // other combination lifts that pause (other pause reasons stay).
        this.uploadQueue.setAllowMobileUpload(allowMobileUpload);
        if (silent && !allowMobileUpload) {
            this.uploadQueue.requestPause(2);
        } else {
            this.uploadQueue.requestResume(2);
        }
        // Mobile override is set for every combination. The success paths read it to choose
        // between posting a notification and cancelling.
        this.uploadQueue.setMobileOverride(true);
        this.intentStrings = intentStrings;
    }

    /**
     * After this many calls to updateNotificationProgressBar, the ongoing notification's content
     * view is replaced by a new one.
     */
    private static final int PROGRESS_UPDATE_COUNT = 6;

    private static final String TAG = "gui.dialogs.fileactions.UploadFileAction";

    /**
     * Error budget for one execute, set from the API's maximum number of upload errors. Each
     * onError decrements it, and cancelUpload runs once it reaches zero or below. cancel also
     * reads it to choose the notification text.
     */
    private final AtomicInteger pendingCallbacks = new AtomicInteger(0);

    /**
     * Created without an explicit Looper, so it binds to the constructing thread's Looper. The
     * permission callback and AsyncTaskWrapper post UI work through it.
     */
    final Handler uiHandler = new Handler();
    final Log log;

    private final LooperUtils looperUtils;

    /**
     * One ongoing notification shared by every instance and by the static MyHandler. It is built
     * in startProperUpload and posted with id 3.
     */
    private static Notification notification;

    private static int nextInstanceId;

    /**
     * Items still to be queued. execute removes unusable entries, and startProperUpload moves them
     * into the queue and clears the list.
     */
    private List<DescriptionItem> descriptionItems;

    private final UploadStatusUiUpdater uploadStatusUiUpdater;

    private final int instanceId;

    private final NotificationFactory notificationFactory;
    /**
     * Counts progress-bar updates. It is reset only when the content view is actually replaced.
     */
    private int progressUpdateCount;

    /**
     * Last status text shown by onProgressChange. onStateChanged falls back to it when a pause
     * reason has no description.
     */
    private String lastRemainingText;

    /**
     * Last percentage shown by onProgressChange. onStateChanged reuses it so a pause keeps the bar
     * and the percent text where they were.
     */
    private volatile int lastUpdatePercentage;

    private UploadFileUploadCallback uploadCallback;

    /**
     * May be null. Every use checks it first.
     */
    FileActionListener fileActionListener;

    private GuiCallback<Boolean> permissionCallback;

    /**
     * Read from one_touch_upload in execute. One-touch uploads keep items the download controller
     * rejects, and onFinished tracks them as a manual upload.
     */
    boolean oneTouchUpload;

    final SyncUtils syncUtils;

    private final PreferencesEndPoint preferencesEndPoint;

    private final Converter converter;

    /**
     * Last pause reason passed to onStateChanged. While it is non-zero, updateViewMultiple and the
     * UI runnable in startProperUpload leave the notification text to onStateChanged.
     */
    private volatile int pauseReason = 0;

    private final NotificationUtils notificationUtils;

    private final PreferenceManager preferenceManager;

    final ToastFactory toastFactory;
    /**
     * Limits the started-upload toast to one per action across onStartUploading, onDuplicate and
     * the OK button of the single-item duplicate dialog.
     */
    volatile boolean errorToastShown;

    private final SyncState syncState;

    private final WifiConnectionStateListener wifiConnectionStateListener;
    private final Handler wifiHandler;

    final UploadQueue uploadQueue;

    private final ApiConfigManager apiConfigManager;

    private final NotificationManager notificationManager;

    private final LocalDescriptionHelper localDescriptionHelper;

    private final LocalDataEndPoint localDataEndPoint;

    final StorageMeterTaskFactory storageMeterTaskFactory;

    private final FileDownloadController fileDownloadController;

    private final WarningFactory warningFactory;

    private final ActivityRuntimeState activityRuntimeState;

    /**
     * When true, toasts and the connecting, failure, cancel and pause notifications are skipped,
     * and some paths cancel notifications instead.
     */
    final boolean silent;
    /**
     * Arguments given to execute. getArguments returns null before the first execute.
     */
    private Bundle actionBundle;
    final Context context;
    private final PendingIntentFactory pendingIntentFactory;

    private final byte[] certBytes;

    public final UploadStatusActivityUtils uploadStatusActivityUtils;

    private final NetworkSwitchingDialogs networkSwitchingDialogs;

    private final Appenrich appenrich;
    /**
     * Read from restore_last_fp. When true, startProperUpload moves the queue's persisted
     * in-progress item to the front.
     */
    private boolean restoreLastFp;
    private final IntentStrings intentStrings;

    private final NotificationBuilder connectingBuilder;
    private final RemoteViews remoteViews;
    private final NotificationBuilder successBuilder;
    private final NotificationBuilder failureBuilder;
    private final NotificationBuilder cancelledBuilder;

    /**
     * Static so that MyHandler can call it. It only writes the text into the shared content view
     * and does not post the notification. A caller must notify afterwards for the change to
     * appear.
     */
    private static void updateNotificationBigText(final Log log, final String pText) {
        log.verboseFormat(TAG, "updateNotificationBigText(%s)", pText);
        if(UploadFileAction.notification != null) {
            UploadFileAction.notification.contentView.setTextViewText(R.id.kf, pText);
        }
    }

    /**
     * Cancels the registered upload when the cancel-upload action is broadcast. Registration is a
     * static field, so only the most recently registered action is reachable.
     */
    public static class UploadBroadcastReceiver extends InjectedBroadcastReceiver {
        /**
         * Set in startProperUpload and cleared when a single upload finishes, on an error, or when
         * updateViewMultiple finds the queue idle. While it is null, broadcasts do nothing.
         */
        private static UploadFileAction activeListener;

        public UploadBroadcastReceiver() {
        }

        public static void registerUploadCancelListener(final Log log, UploadFileAction uploadFileAction) {
            log.verboseFormat(TAG, "registerUploadCancelListener()");
            UploadBroadcastReceiver.activeListener = uploadFileAction;
        }

        public static void unRegisterUploadCancelListener(final Log log) {
            log.verboseFormat(TAG, "unRegisterUploadCancelListener()");
            UploadBroadcastReceiver.activeListener = null;
        }

        @Inject
        Log mLog;

        /*
         * (non-Javadoc)
         *
         * @see com.minonia.android.di.InjectedBroadcastReceiver
         * #onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
            mLog.verboseFormat(TAG, "onReceive(intent.action: %s, listener: %s", intent == null? null:intent.getAction(), activeListener);
            // With the SD_CARD_REMOVED extra, the queue is told that external storage changed.
            // Otherwise cancelUpload cancels everything and may post a cancel notification.
            if (activeListener != null && "com.bridato.syncdrive.intent.action.CANCEL_UPLOAD".equals(intent.getAction())) {
                if (intent.getBooleanExtra("SD_CARD_REMOVED", false)) {
                    activeListener.cancelUploadIfExternalStorage();
                }
                else {
                    activeListener.cancelUpload();
                }
            }
        }
    }

    /**
     * Receives queue events for this action and turns them into notification, toast, preference
     * and listener updates. It reads and writes the outer action's fields directly.
     */
    class UploadFileUploadCallback extends AbstractUploadCallback {
        /**
         * Time of the last progress update shown, used to limit updates to about one per second.
         * refreshProgress resets it to 0 to force the next one.
         */
        private long lastProgressTime;

        protected UploadFileUploadCallback(final Log log) {
            super(log);
        }

        /**
         * Called when queued work completes. With a single item queued it shows the final success
         * state here; otherwise updateViewMultiple decides from the queue whether all work is
         * done. The network handler is removed either way.
         */
        @Override
        public final void onResult(final Object pObject) {
            // The unchecked cast expects a list of FileNode or null. Only a non-null list lets the
            // listener be told the action is confirmed.
            final List<FileNode> portionToGet = (List<FileNode>)pObject;
            log.verboseFormat("..UploadFileAction.mCallback", "onSuccess()");
            if(uploadQueue.hasSingleItemQueued()) {
                log.verboseFormat("..UploadFileAction.mCallback", "updateViewOnSingleUploadFinished()");
                UploadBroadcastReceiver.unRegisterUploadCancelListener(log);
                String titleText = context.getString(R.string.qw);
                if(uploadQueue.hasNonBackedUpItems()) {
                    String statusText = context.getString(R.string.qx, context.getString(R.string.aI));
                    if(!silent) {
                        toastFactory.makeText(statusText, Toast.LENGTH_SHORT).show();
                    }
                }
                // The title switches to a second resource when the queue has backed-up items. The
                // same test chooses the view text and ticker below.
                if(uploadQueue.hasBackedUpItems()) {
                    titleText = context.getString(R.string.bd);
                }
                updateNotificationProgressBar(100);
                updateNotificationBigText(log, titleText + " " + uploadStatusActivityUtils
                        .getFileStatusText());
                updateNotificationSmallText(String.valueOf(100) + "%");

                uploadStatusActivityUtils.updateUploadProgress(100,
                        uploadStatusActivityUtils.getFileStatusText(), "");

                if(!uploadQueue.hasBackedUpItems()) {
                    remoteViews.setTextViewText(R.id.kf, context.getString(R.string.qw));
                } else {
                    remoteViews.setTextViewText(R.id.kf, context.getString(R.string.bd));
                }
                remoteViews.setTextViewText(R.id.ki,
                        uploadStatusActivityUtils.getFileStatusText());
                successBuilder.setContentTitle(titleText).setContentText(
                        uploadStatusUiUpdater.buildProgressMessage(context));
                // The success time is stored only when every queued item is finished. For example,
                // 5 queued and 5 finished stores it, but 5 and 4 does not.
                if(uploadQueue.getQueuedItemCount() == uploadQueue.getFinishedItemCount()) {
                    preferencesEndPoint.setLong("last_schedule_sync_sucess_time", System.currentTimeMillis());
                }
                if(!uploadQueue.hasBackedUpItems()) {
                    successBuilder.setTicker(context.getString(R.string.qw));
                } else {
                    successBuilder.setTicker(context.getString(R.string.bd));
                }
                // The success notification is built here only to read its tickerText for the
                // finished layout in the activity.
                uploadStatusActivityUtils.displayOperationFinishedLayout(successBuilder.build().tickerText,
                        uploadStatusActivityUtils.getFileStatusText());
                // Mobile override chooses between posting the success notification as id 47857 and
                // cancelling both the ongoing and the success notification.
                if(uploadQueue.isMobileOverride()) {
                    notificationManager.cancel(3);
                    successBuilder.setAutoCancel(true).setVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationManager.notify(47857, successBuilder.build());
                    log.verboseFormat("gui.dialogs.fileactions.UploadFileAction", "Success notification displayed");
                } else {
                    // clear the ongoing notifications instead of showing a success notification
                    notificationManager.cancel(3);
                    notificationManager.cancel(47857);
                    log.verboseFormat("gui.dialogs.fileactions.UploadFileAction", "Success notification skipped, canceling notifications instead");
                }
                if (preferencesEndPoint != null) {
                    preferencesEndPoint.setBoolean("is_upload_in_progress_key", false);
                    log.verboseFormat("..UploadFileAction.mCallback", "tuturek updateViewOnSingleUploadFinished false");
                }
                if(null != portionToGet && null != fileActionListener) {
                    // Notify that the whole action is complete
                    fileActionListener.onActionConfirmed(UploadFileAction.this);
                }
            } else {
                updateViewMultiple(portionToGet);
            }
            wifiConnectionStateListener.removeHandler(wifiHandler);
        }

        /**
         * Computes two percentages: per file from current over total bytes, and for the whole
         * queue from processed over total sizes. Shows one of them in the activity and
         * notification at most about once a second.
         */
        @Override
        public final void onProgressChange(final long pCurrentBytes, final long pTotalBytes,
                final long pProcessedSizes, final long pTotalSizes, final int pProcessedFiles,
                final int pTotalFiles) {
            // Any positive total makes the listener dismiss its dialog, even before the checks
            // below.
            if(null != fileActionListener && 0L < pTotalBytes) {
                fileActionListener.onDismissed();
            }

            log.verboseFormat("..UploadFileAction.mCallback",
                    "> onProgressChange(currentBytes=%d, totalBytes=%d, processedSize=%d, " +
                    "totalSize=%d, processedFiles=%d, totalFiles=%d)",
                    pCurrentBytes, pTotalBytes, pProcessedSizes, pTotalSizes, pProcessedFiles, pTotalFiles);

            // A negative total is handled as an I/O error through onError, which also spends one
            // unit of the error budget.
            if(0 > pTotalBytes) {
                onError(new ModelException("err_io"));
                log.verboseFormat("..UploadFileAction.mCallback", "< onProgressChange()");
                return;
            }

            // ignore the progress message when nothing is to be transferred
            if(0L == pTotalBytes || 0L == pTotalSizes) {
                return;
            }

            if(uploadQueue.isUploading()) {

                // While paused, onStateChanged owns the notification text, so progress events are
                // dropped.
                if(0 != uploadQueue.getPauseReason()) {
                    log.verboseFormat("..UploadFileAction.mCallback", "< onProgressChange, paused");
                    return;
                }

                final String pauseString = uploadStatusActivityUtils.getUploadRemainingTime();

                // progress of the current file, in bytes
                int progress = (int) ((100L * pCurrentBytes) / pTotalBytes);
                // Example: 600 of 1000 bytes gives (100 * 600) / 1000 = 60. The 100L keeps the
                // product in long arithmetic, and the clamp covers current counts larger than the
                // total.
                if(100 < progress) {
                    progress = 100;
                }
                // progress of the whole queue, by processed size
                int speedBasedProgress = (int) ((100L * pProcessedSizes) / pTotalSizes);
                // Example: 2500 of 10000 processed gives 25. This queue value replaces the file
                // value unless the check below keeps the single-file text.
                if (100 < speedBasedProgress) {
                    speedBasedProgress = 100;
                }

                final long now = System.currentTimeMillis();
                // update at most once a second, except at the start and near the end
                if(0 == speedBasedProgress || 99 <= speedBasedProgress || now >= lastProgressTime + 1000) {
                    lastProgressTime = now;

                    String statusText;
                    // The condition reduces to a single queued item with no backed-up items
                    // pending. Only then are the file status text and per-file percentage kept.
                    if(uploadQueue.hasSingleItemQueued() && (!uploadQueue.hasSingleItemQueued()|| !uploadQueue.hasBackedUpItemsPending())) {
                        statusText = uploadStatusActivityUtils.getFileStatusText();
                    } else {
                        statusText = uploadStatusUiUpdater.buildStatusMessage(context);
                        progress = speedBasedProgress;
                    }

                    // Saved so that a later pause can show the same text and percentage.
                    lastRemainingText = statusText;
                    lastUpdatePercentage = progress;

                    uploadStatusActivityUtils.updateUploadProgress(progress, statusText, pauseString);
                    updateNotificationProgressBar(progress);
                    updateNotificationSmallText(progress + "%");
                    updateNotificationBigText(log, statusText);
                    log.verboseFormat(TAG, "updateNotificationRemainingText(%s)", pauseString);
                    // The remaining-time row changes only when the activity helper returns a text.
                    if(null != notification && null != pauseString) {
                        notification.contentView.setViewVisibility(R.id.kh, View.VISIBLE);
                        notification.contentView.setTextViewText(R.id.kh, pauseString);
                    }

                    if(null != notification) {
                        // A positive percentage adds FLAG_ONLY_ALERT_ONCE for this re-post. The
                        // notification is posted only while the wrapper service is in the
                        // foreground.
                        refreshNotification(progress > 0);
                        log.verboseFormat("gui.dialogs.fileactions.UploadFileAction", "Progress notification displayed, mLastUpdatePercentage: %d",
                                lastUpdatePercentage);
                    }
                }
                // Runs on every progress event while uploading, including events the one-second
                // limit skipped.
                fileDownloadController.setDownloadLimit(0);
            }

            log.verboseFormat("..UploadFileAction.mCallback", "< onProgressChange");

        }

        /**
         * Posts a failure notification unless the upload was already cancelled, then detaches the
         * cancel receiver and the network handler. Each call spends one unit of the budget set in
         * execute, and when it is used up the whole queue is cancelled. Returns false only for a
         * null exception.
         */
        @Override
        public final boolean onError(final Exception pE) {
            boolean ret = true;
            log.verboseFormat("..UploadFileAction.mCallback", "onError(%s)", pE);
            if(uploadStatusUiUpdater.isCancelled()) {
                log.verboseFormat("..UploadFileAction.mCallback", "onError(%s): Canceled, ignoring", pE);
            } else if(null != pE) {
                triggerUploadFail(pE);
            }
            UploadBroadcastReceiver.unRegisterUploadCancelListener(log);
            wifiConnectionStateListener.removeHandler(wifiHandler);
            // Example: a budget of 3 decrements to 2, then 1, then 0 on the third error, which
            // calls cancelUpload.
            if(0 >= pendingCallbacks.decrementAndGet()) {
                cancelUpload();
            }
            if(null == pE) {
                ret = false;
            }
            return ret;
        }

        /**
         * Status, chunk and percent events are ignored. Progress reaches the UI only through
         * onProgressChange.
         */
        @Override
        public final void onStatus(RemoteFileManager.Status pStatus) {
        }

        @Override
        public final void onChunk(TransportCallback.ChunkRef pChunkRef) {
        }

        public final void onPercent(int pPercent) {
        }

        /**
         * With the foreground wrapper service, a flagged item that is not backed up pauses the
         * queue with reason 8, and onStateChanged then asks the user. Otherwise it shows the
         * one-time started toast and refreshes the view.
         */
        @Override
        public final void onDuplicate(final boolean pInvolvedOgNotForegroundUp, final DescriptionItem pInvolvedOrIgnoredItem) {
            log.verboseFormat("..UploadFileAction.mCallback", "onDuplicate()");

            if(uploadQueue.isUsingWrapperServiceInForeground() && pInvolvedOgNotForegroundUp && !pInvolvedOrIgnoredItem.isBackedUp()) {
                uploadQueue.requestPause(8);
            } else {
                if(!silent && !errorToastShown) {
                    errorToastShown = true;
                    String messageText = context.getString(R.string.kL, context.getString(R.string.aI));
                    toastFactory.makeText(messageText, Toast.LENGTH_SHORT).show();
                }

                // A null portion means this path never reports the action as confirmed to the
                // listener.
                updateViewMultiple(null);
                // The handler stays registered while the queue is still uploading, because later
                // network messages still apply.
                if(!uploadQueue.isUploading()) {
                    wifiConnectionStateListener.removeHandler(wifiHandler);
                }
            }
            log.verboseFormat("gui.dialogs.fileactions.UploadFileAction", "session upload: %s",
                    uploadQueue.getSessionTransferData());
        }

        /**
         * Records a finished upload. It sends a tracking event for one-touch uploads with mobile
         * override, writes the item list to the file named lastupload on a new thread, and stores
         * the formatted finish time as the last upload date.
         */
        @Override
        public final void onFinished() {
            log.verboseFormat("..UploadFileAction.mCallback", "onFinished()");

            if(oneTouchUpload) {
                if(uploadQueue.isMobileOverride() && null != appenrich) {
                    appenrich.trackEvent("MANUAL_UPLOAD_MEDIA");
                }
            }

            // The list is copied before the thread starts, so the writer uses a snapshot of the
            // queue's items.
            final List<DescriptionItem> items = new ArrayList<>(uploadQueue.getAllItems());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    localDataEndPoint.writeListToFile(context, items, "lastupload");
                }
            }).start();

            Date date = new Date();
            preferenceManager.setLastUploadDate(converter.formatDateTime(date));
            // Clears the activity's cancel button together with the handler, since nothing remains
            // to cancel.
            wifiConnectionStateListener.removeHandler(wifiHandler);

            uploadStatusActivityUtils.changeCancelButtonVisibility(false);

        }

        @Override
        public final void onItemsChanged() {
            // nothing to do here
        }

        public final void onTransferStarted() {
            // nothing to do here
        }

        @Override
        public final void onCancelAll(final boolean pDisplayMsg) {
            log.verboseFormat("..UploadFileAction.mCallback", "onCancelAll() displayNotification=%b", pDisplayMsg);
            if (pDisplayMsg) {
                // The backup resource is used while a backup runs. An extra resource is prefixed
                // only when SyncState is not cancelled, so a user-cancelled backup shows the plain
                // text.
                String cancelEvent = context.getString(syncUtils.isBackupRunning() ? R.string.bc : R.string.fB);
                String backupCanceledMessage = (syncUtils.isBackupRunning() && !syncState.getCancelled()) ?
                        context.getString(R.string.bo) + " " + context.getString(R.string.bc) : cancelEvent;
                uploadStatusActivityUtils.showProgressMessage(backupCanceledMessage, true);
            }

            if (syncUtils.isBackupRunning()) {
                // A running backup is put back into its resume state after the queue was
                // cancelled.
                syncUtils.resumeBackupState();
            }
            wifiConnectionStateListener.removeHandler(wifiHandler);
        }

        /**
         * Acts once per run. Setting the cancelled flag makes later calls only log an error, and
         * makes onError ignore errors. Before the upload has started and when not silent, it
         * replaces the ongoing notification with a cancelled one whose tap starts an activity for
         * the cancel-upload action.
         */
        @Override
        public final void cancel() {
            log.verboseFormat("..UploadFileAction.mCallback", "cancel()");
            if(!uploadStatusUiUpdater.isCancelled()) {
                // if upload not started and not in silent,
                // show a notification that allows resuming the upload
                if (!uploadQueue.isUploadStarted() && !silent) {

                    Intent intent = new Intent("com.bridato.syncdrive.intent.action.CANCEL_UPLOAD");
                    PendingIntent cancelUpload = PendingIntent.getActivity(context,
                            0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    cancelledBuilder.setContentIntent(cancelUpload);

                    String cancelEvent;
                    String subBody;
                    if (uploadQueue.hasBackedUpItemsPending() && !syncState.getCancelled()) {
                        cancelEvent = context.getString(R.string.bc);
                        // With backup items pending, an extra resource is appended to the pending
                        // text only while the error budget is still above zero.
                        if (pendingCallbacks.get() <= 0) {
                            subBody = "(" + uploadStatusActivityUtils.getPendingStatusText() + ")";
                        } else {
                            subBody = "(" + uploadStatusActivityUtils.getPendingStatusText() + ") "
                                    + context.getString(R.string.bo);
                        }
                    } else {
                        cancelEvent = context.getString(
                                uploadQueue.hasBackedUpItemsPending() ? R.string.bc : R.string.fB);
                        subBody = uploadStatusActivityUtils.getPendingStatusText();
                    }

                    cancelledBuilder.setContentTitle(cancelEvent)
                            .setContentText(subBody)
                            .setTicker(cancelEvent).setAutoCancel(true)
                            .setVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationManager.cancel(3);
                    // Uses id 47857, the same id as success notifications, so the cancelled notice
                    // replaces a previous success notice.
                    notificationManager.notify(47857, cancelledBuilder.build());
                } else {
                    log.verboseFormat("..UploadFileAction.mCallback", "silent cancel");
                    notificationManager.cancel(3);
                }
                if (preferencesEndPoint != null){
                    preferencesEndPoint.setBoolean("is_upload_in_progress_key", false);
                    log.verboseFormat("..UploadFileAction.mCallback", "tuturek cancel false");
                }
                // Set after the notification so that onError, which checks this flag, ignores
                // errors from the cancelled run.
                uploadStatusUiUpdater.setCancelled(true);
                wifiConnectionStateListener.removeHandler(wifiHandler);
            } else {
                log.error("..UploadFileAction.mCallback", "\talready cancelled");
            }
        }

        /**
         * When the queue is idle, it shows the final success state as the single-item path of
         * onResult does, and unregisters the cancel receiver. While uploading and not paused, it
         * refreshes percentage, status and remaining time from the queue. It re-posts the
         * notification only when the wrapper service is in the foreground.
         */
        @SuppressLint("StringFormatMatches")
        private void updateViewMultiple(final List<FileNode> pPortionToGet) {
            log.verboseFormat("..UploadFileAction.mCallback", "updateViewMultiple()");
            if(!uploadQueue.isUploading()) {
                UploadBroadcastReceiver.unRegisterUploadCancelListener(log);
                updateNotificationProgressBar(100);
                updateNotificationBigText(log, uploadStatusUiUpdater.buildSizeMessage(context));
                updateNotificationSmallText(String.valueOf(100) + "%");
                uploadStatusActivityUtils.updateUploadProgress(100,
                        uploadStatusUiUpdater.buildSizeMessage(context), "");

                // false only sets the success texts, ticker and time on the reusable views and
                // builder. It leaves the ongoing notification's intent unchanged.
                updateNotificationIntent(false);
                if(uploadQueue.hasNonBackedUpItems()) {
                    String statusText = context.getString(R.string.qx, context.getString(R.string.aI));
                    if(!silent) {
                        toastFactory.makeText(statusText, Toast.LENGTH_SHORT).show();
                    }
                }
                String livecycleMessage;
                if(!uploadQueue.hasBackedUpItems()) {
                    livecycleMessage = context.getString(R.string.qw);
                } else {
                    livecycleMessage = context.getString(R.string.bd);
                }
                // Replaces the size text just written to the notification's big text. The activity
                // keeps the size message.
                updateNotificationBigText(log, livecycleMessage + " " + uploadStatusActivityUtils
                        .getFileStatusText());
                successBuilder.setContentTitle(livecycleMessage).setContentText(
                        uploadStatusUiUpdater.buildProgressMessage(context));
                if(uploadQueue.getQueuedItemCount() == uploadQueue.getFinishedItemCount()) {
                    preferencesEndPoint.setLong("last_schedule_sync_sucess_time", System.currentTimeMillis());
                }
                uploadStatusActivityUtils.displayOperationFinishedLayout(livecycleMessage,
                        uploadStatusActivityUtils.getFileStatusText());
                if(uploadQueue.isMobileOverride()) {
                    notificationManager.cancel(3);
                    successBuilder.setAutoCancel(true).setVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationManager.notify(47857, successBuilder.build());
                    log.verboseFormat("gui.dialogs.fileactions.UploadFileAction", "Success notification displayed");
                } else {
                    notificationManager.cancel(3);
                    notificationManager.cancel(47857);
                    log.verboseFormat("gui.dialogs.fileactions.UploadFileAction"
                            , "Success notification skipped, canceling notifications instead");
                }
                log.verboseFormat("gui.dialogs.fileactions.UploadFileAction",
                        "Success notification displayed");

                if (preferencesEndPoint != null) {
                    preferencesEndPoint.setBoolean("is_upload_in_progress_key", false);
                    log.verboseFormat("..UploadFileAction.mCallback", "tuturek updateViewMultiple false");
                }
                if(null != pPortionToGet && null != fileActionListener) {
                    // Notify that the whole action is complete
                    fileActionListener.onActionConfirmed(UploadFileAction.this);
                }
            } else {
                // Paused: onStateChanged has already written the pause text, so this update is
                // skipped.
                if(pauseReason != 0) {
                    return;
                }
                int progress = uploadQueue.getTotalUploadProgress();
                log.verboseFormat("..UploadFileAction.mCallback", "\tupdateNotificationSmallText()");
                updateNotificationSmallText(String.valueOf(progress) + "%");
                updateNotificationBigText(log, uploadStatusUiUpdater.buildStatusMessage(context));

                String remainingText = uploadStatusActivityUtils.getUploadRemainingTime();
                log.verboseFormat("gui.dialogs.fileactions.UploadFileAction",
                        "updateNotificationRemainingText(%s)", remainingText);
                if(null != notification && remainingText != null) {
                    notification.contentView.setViewVisibility(R.id.kh, View.VISIBLE);
                    notification.contentView.setTextViewText(R.id.kh, remainingText);
                }

                log.verboseFormat("..UploadFileAction.mCallback", "\tupdateNotificationProgressBar()");
                updateNotificationProgressBar(progress);

                uploadStatusActivityUtils.updateUploadProgress(progress,
                        uploadStatusUiUpdater.buildStatusMessage(context), remainingText);

                // Called on each running update, so any open listener dialog is dismissed once
                // progress is seen.
                if(null != fileActionListener) {
                    fileActionListener.onDismissed();
                }

                if(null != notification && uploadQueue.isUsingWrapperServiceInForeground()) {
                    notificationUtils.notifyWithId(3, notification);
                    log.verboseFormat("gui.dialogs.fileactions.UploadFileAction", "Uploading notification displayed");
                }
            }
        }

        @Override
        public final void onStartUploading() {
            // Shows the started toast at most once per action, and never when silent.
            if(!silent && !errorToastShown) {
                errorToastShown = true;
                final String messageText = context.getString(R.string.kL, context.getString(R.string.aI));
                toastFactory.makeText(messageText, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Replays the queue totals through onProgressChange with the one-second limit reset.
         * Uploaded bytes and total queued size fill both pairs, so both percentages are equal; for
         * example, 3 of 12 MB gives 25 %.
         */
        public final void refreshProgress() {
            lastProgressTime = 0L;
            onProgressChange(uploadQueue.getUploadedBytes(), uploadQueue.getTotalQueuedSize(),
                    uploadQueue.getUploadedBytes(), uploadQueue.getTotalQueuedSize(),
                    uploadQueue.getFinishedItemCount(), uploadQueue.getQueuedItemCount());
        }
    }

    /**
     * Synchronized on the class so that concurrent constructors never share an id from the static
     * counter.
     */
    private static synchronized int allocateId() {

        return nextInstanceId--;
    }

    public final void cancelUploadIfExternalStorage() {
        log.verboseFormat(TAG, "cancelUploadifExternalStorage()");
        // The queue decides what to stop. execute passes false for the same call before each new
        // upload.
        uploadQueue.onExternalStorageChange(true);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction
     * #getType()
     */
    @Override
    public final int getType() {
        return 3;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction
     * #getArguments()
     */
    @Override
    public final Bundle getArguments() {
        return actionBundle;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction
     * #execute(android.os.Bundle,
     * com.bridato.syncdrive.android.model.gui.dialogs
     * .fileactions.FileActionListener)
     */
    @Override
    public final boolean execute(final Bundle pArguments, final FileActionListener pFileActionListener) {
        boolean rv = false;
        log.verboseFormat(TAG, "> perform()");
        // Reset on every execute, so a reused action gets the full budget again.
        pendingCallbacks.set(apiConfigManager.getMaxUploadErrors());
        fileActionListener = pFileActionListener;
        actionBundle = pArguments;
        // pArguments is used here without a null check, so a null Bundle fails at this point.
        oneTouchUpload = actionBundle.getBoolean("one_touch_upload", false);
        DescriptionContainer descriptionContainer =
                (DescriptionContainer)pArguments.getSerializable("description_container");

        // Tells the queue that external storage has not changed, the opposite of
        // cancelUploadIfExternalStorage.
        uploadQueue.onExternalStorageChange(false);

        if(descriptionContainer == null) {
            updateListenerWithError();
        } else {
            descriptionItems = descriptionContainer.getResultList();

            String localPath;
            boolean backupBundle = actionBundle.getBoolean("sync_bundle");
            restoreLastFp = actionBundle.getBoolean("restore_last_fp");
            // Normal uploads check each file. Backup bundles skip the file checks and only honour
            // the two warning flags in the arguments.
            if(!backupBundle) {
                log.verboseFormat(TAG, "!backupBundle");
                // After removing at i, stepping i back makes the loop check the element that moved
                // into that slot. For example, removing index 2 of 5 makes the old index 3 the
                // next one checked.
                for(int i = 0; i < descriptionItems.size(); i++) {
                    DescriptionItem descriptionItem = descriptionItems.get(i);

                    localPath = descriptionItem.getLocalFilePath();
                    // An item without a local path gets one resolved from its id path and file
                    // type.
                    if(localPath == null || localPath.isEmpty()) {
                        localPath = localDescriptionHelper.resolveDataPath(context,
                                descriptionItem.getIdPathFile(), descriptionItem.getFileType());
                    }

                    if(localPath != null && new File(localPath).exists()) {
                        descriptionItem.setTranscodedPath(localPath);

                        // A null answer from the download controller stops the whole action with a
                        // connection warning. false drops only this item as SKIPPED, unless the
                        // upload is one-touch.
                        Boolean queueWarning = fileDownloadController.isDownloadPending(descriptionItem.getFileSize());
                        if(queueWarning == null) {
                            triggerConnectionWarning();
                            updateListenerWithError();
                            return rv;
                        }
                        if ((!oneTouchUpload) && (!queueWarning)) {
                            descriptionItems.remove(i);
                            descriptionItem.setState(DescriptionItem.DescriptionItemState.SKIPPED);
                            i--;
                        }
                    } else {
                        if (localPath == null) {
                            log.verboseFormat(TAG, "localPath is null, REMOVE ITEM FROM LIST: item.getIdPathFile= %s", descriptionItem.getIdPathFile());
                        } else {
                            log.verboseFormat(TAG, "!(new File(localPath).exists(), REMOVE ITEM FROM LIST: item.getIdPathFile=%s\nlocalPath = %s", descriptionItem.getIdPathFile(), localPath);
                        }
                        // Items whose file is missing are removed and marked failed, not skipped.
                        descriptionItems.remove(i);
                        descriptionItem.setFailed();
                        i--;
                    }
                }
            } else {
                log.verboseFormat(TAG, "backupBundle");
                // Either warning flag stops the action before anything is queued, and the listener
                // is told it was cancelled.
                if(actionBundle.getBoolean("triggerConnectionWarning")) {
                    triggerConnectionWarning();
                    updateListenerWithError();
                    return rv;
                } else if(actionBundle.getBoolean("triggerFileSizeWarning")) {
                    log.verboseFormat(TAG, "triggerFileSizeWarning()");
                    Bundle args = new Bundle();
                    args.putInt("TITLE", R.string.ri);
                    args.putInt("HEAD", R.string.tt);
                    String tmpMsg = context.getString(R.string.tp);
                    // Example: a configured value of 2048 gives 2048 / 1024.0 = 2.0, so the
                    // message shows 2.0 MB.
                    int maxUploadSize = apiConfigManager.getMaxUploadFileSize();
                    // shown in MB with one decimal, dividing by 1024
                    tmpMsg += " " + new DecimalFormat("0.0").format(maxUploadSize / 1024.) + " MB ";
                    args.putString("BODY_FULL",
                            tmpMsg + context.getString(R.string.ts));
                    Intent intent = new Intent(context, WarningActivity.class);
                    intent.putExtras(args);
                    startActivityWithFlags(intent, true);
                    updateListenerWithError();
                    return rv;
                }
            }

            log.verboseFormat("gui.dialogs.fileactions.UploadFileAction",
                    "mDescriptionItemList.size = %d", descriptionItems.size());

            log.verboseFormat("gui.dialogs.fileactions.UploadFileAction",
                    "checkPreconditions()");
            // Pause bit 8 set while uploading means a duplicate prompt is pending, so this upload
            // is refused with a warning.
            if(uploadQueue.isUploading()
                    && ((uploadQueue.getPauseReason() & 8) != 0)) {
                // An Activity context shows the warning inside itself. Other contexts need the
                // warning started in a new task.
                if(context instanceof Activity) {
                    // Show activity warning
                    warningFactory.showWarning((Activity)context,
                            "err_uploading_in_progress");
                } else {
                    // Show warning in a new task
                    warningFactory.showWarningNewTask(context, "err_uploading_in_progress");
                }
                updateListenerWithError();
            } else {
                // Both cancelled flags are cleared first, so cancel, onError and the background
                // queuing loop behave normally for this run.
                uploadStatusUiUpdater.setCancelled(false);
                syncState.setCancelled(false);
                startProperUpload();
            }
            log.verboseFormat(TAG, "< perform()");

            rv = true;
        }
        return rv;
    }

    private void initCallbacks() {
        // Reports whether the backup may go on. A result of false stops it: notifications are
        // cleared, backup is marked deferred, the space warning opens, the storage meter is
        // refreshed on the UI handler, and the backup is stopped.
        permissionCallback = new AbstractGuiCallback() {
            @Override
            public final void onResult(final Object pResult) {
                Boolean result = (Boolean) pResult;
                log.verboseFormat("..UploadFileAction.mPermissionCallback", "onSuccess()");
                if (!result) {
                    // Clear the backup notifications.
                    clearNotifications();
                    syncUtils.setNabBackupDeferred(true);
                    triggerAvailableSpaceWarning();
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            storageMeterTaskFactory.create(null).execute();
                        }
                    });
                    syncUtils.stopBackup(true);
                }
            }

            @Override
            public final boolean onError(final Exception pE) {
                log.verboseFormat("..UploadFileAction.mPermissionCallback", "onError()");
                // Only a ModelException with the login code cancels the upload. Every error is
                // reported as handled by returning true.
                boolean loginNeeded = pE != null && pE instanceof ModelException &&
                        "err_cannot_login".equals(((ModelException)pE).getCode());
                if (loginNeeded) {
                    cancelUpload();
                }
                return true;
            }

        };
        uploadCallback = new UploadFileUploadCallback(log);
    }

    /**
     * Only clears while a backup runs and the action is not silent.
     */
    protected final void clearNotifications() {
        // not for silent upload
        if (syncUtils.isBackupRunning() && !silent) {
            notificationManager.cancel(3);
            notificationManager.cancel(47857);
        }
    }

    private void triggerConnectionWarning() {
        log.verboseFormat(TAG, "triggerConnectionWarning()");

        // The warning opens only when the runtime state allows connectivity warnings. execute
        // still reports the error to the listener either way.
        if(activityRuntimeState.isConnectivityWarningAllowed()) {
            Bundle warningBundle = new Bundle();
            warningBundle.putInt("TITLE", R.string.aR);
            warningBundle.putInt("HEAD", R.string.rW);
            warningBundle.putBoolean("SEND_TO_LOCALYTICS", true);
            Intent intent = new Intent(context, WarningActivity.class);
            intent.putExtras(warningBundle);
            startActivityWithFlags(intent, true);
        }
    }

    protected final void triggerAvailableSpaceWarning() {
        log.verboseFormat(TAG, "triggerAvailableSpaceWarning()");
        // Shown only when premium cloud storage is enabled in the API config.
        if (apiConfigManager.isPremiumCloudStorageEnabled()) {
            Bundle warningBundle = new Bundle();
            warningBundle.putInt("TITLE", R.string.ta);
            warningBundle.putInt("BODY", R.string.sZ);
            warningBundle.putInt("BUTTON", R.string.jH);
            Intent intent = new Intent(context, WarningButtonsActivity.class);
            intent.putExtras(warningBundle);
            startActivityWithFlags(intent, true);
        }
    }

    /**
     * Maps the ModelException code to a warning intent, falling back to the generic upload error,
     * and posts it as a failure notification with id 64017. A silent action cancels the three
     * notification ids instead. An unmounted SD card returns early, so nothing is shown and the
     * in-progress flag keeps its value.
     */
    protected final void triggerUploadFail(Exception exception) {
        log.verboseFormat(TAG, "triggerUploadFail(%s, %s)", exception, exception == null ? null : exception.getMessage());

        if ((exception instanceof ModelException) && "err_sdcard_unmounted".equals(
                ((ModelException)exception).getCode())) {
            return;
        }

        Intent intent;
        if (exception instanceof ModelException && "err_no_tmp_space_on_device".equals(
                ((ModelException) exception).getCode())) {
            intent = warningFactory.getWarningIntent(context, "err_no_tmp_space_on_device");
        } else if (exception instanceof ModelException && "err_card_not_inserted".equals(
                ((ModelException) exception).getCode())) {
            intent = warningFactory.getWarningIntent(context, "err_card_not_inserted");
        } else if (exception instanceof ModelException && "err_file_could_not_be_uploaded_need_to_log_in".equals(
                ((ModelException) exception).getCode())) {
            intent = warningFactory.getWarningIntent(context, "err_file_could_not_be_uploaded_need_to_log_in");
        } else if (exception instanceof ModelException && "err_filenotfound".equals(
                ((ModelException) exception).getCode())) {
            intent = warningFactory.getWarningIntent(context, "err_filenotfound");
        } else {
            intent = warningFactory.getWarningIntent(context, "err_file_could_not_be_uploaded");
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent
                .FLAG_UPDATE_CURRENT);
        failureBuilder.setContentIntent(pendingIntent)
                .setContentTitle(context.getString(R.string.ri))
                .setContentText(uploadStatusActivityUtils.getFileStatusText().isEmpty() ?
                        context.getString(R.string.qr) : uploadStatusActivityUtils
                        .getFileStatusText())
                .setTicker(context.getString(R.string.ri))
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        if (!silent) {
            notificationManager.notify(64017, failureBuilder.build());
        } else {
            // silent: remove the notifications instead
            notificationManager.cancel(3);
            notificationManager.cancel(64017);
            notificationManager.cancel(47857);
        }
        if (preferencesEndPoint != null) {
            preferencesEndPoint.setBoolean("is_upload_in_progress_key", false);
            log.verboseFormat(TAG, "tuturek triggerUploadFail false");
        }
    }

    private void startActivityWithFlags(Intent intent, boolean isOnTop) {
        // Starting an activity from a non-Activity context needs NEW_TASK. SINGLE_TOP with
        // CLEAR_TOP brings back an existing instance of the target instead of stacking a second
        // one.
        if(!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Starts the queue, builds the static ongoing notification, and registers this action for
     * cancel broadcasts and queue callbacks. It then queues the restored item and up to three more
     * directly and the rest from a runnable. A second runnable cancels the upload if nothing ended
     * up pending, and otherwise refreshes the texts.
     */
    private void startProperUpload() {

        log.verboseFormat(TAG, "startProperUpload()");

        // A logged-out user stops here with nothing queued, and the listener is not told.
        if(apiConfigManager.isLoggedOut()) {
            log.verboseFormat(TAG, "startProperUpload: logout");
            wifiConnectionStateListener.removeHandler(wifiHandler);
            return;
        }

        // The wake lock and wrapper service start before the notification and items. !silent is
        // passed as the service's second argument.
        uploadQueue.acquireWakeLock();
        uploadQueue.startWrapperService(UploadQueue.class.getName(), !silent);

        log.verboseFormat(TAG, "prepareNotification() start");
        String tickerText = context.getString(R.string.gb);
        int icon = R.drawable.cx;

        long when = System.currentTimeMillis();

        Intent intent = new Intent(intentStrings.getMainActivityAction());
        intent.putExtra("analytics_from_notification", true);
        intent.putExtra("cert_bytes", certBytes);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Uses a new RemoteViews rather than the remoteViews field, so the ongoing notification
        // never shares its content view with the success texts.
        notification = notificationFactory.createNotificationBuilder()
                .setSmallIcon(icon)
                .setContentText(tickerText)
                .setWhen(when)
                .setContentIntent(pendingIntent)
                .setContent(createRemoteViews())
                .build();

        String title;
        // The connecting notification and the in-progress flag are set only when the queue is idle
        // and not paused. Joining a running upload keeps its current notification.
        if(!uploadQueue.isUploading() && uploadQueue.getPauseReason() == 0) {

            if(1 == descriptionItems.size()) {
                DescriptionItem item = descriptionItems.get(0);
                String path = item.getTranscodedPath();
                if(null != path) {
                    // The title is the part after the last slash; for example, /sdcard/DCIM/a.jpg
                    // gives a.jpg. A path without a slash gives lastIndexOf -1, so the whole path
                    // is used.
                    title = path.substring(path.lastIndexOf('/') + 1);
                } else {
                    title = "";
                }
            } else {
                Resources r = context.getResources();
                // Example: 4 items gives the count 4, a space and a plural resource.
                title = descriptionItems.size() + " " + r.getString(R.string.gg);
            }

            tickerText = context.getString(R.string.tS);
            connectingBuilder
                    .setContentTitle(tickerText)
                    .setContentText(title)
                    .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(),
                            PendingIntent.FLAG_UPDATE_CURRENT)).setTicker(tickerText);

            // Silent uploads still set the preferences below, but post no connecting notification.
            if (!silent) {
                connectingBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.notify(3, connectingBuilder.build());
            }
            log.verboseFormat(TAG, "mConnectingNotification get invoked");
            if (preferencesEndPoint != null) {
                preferencesEndPoint.setBoolean("is_upload_in_progress_key", true);
                preferencesEndPoint.setString("upload_in_progress_name_key", title);

                log.verboseFormat(TAG, "tuturek setProcessingState state=true, title: %s", title);
            }
            // Removes an earlier success or cancel notification with id 47857 before the new
            // upload shows progress.
            notificationManager.cancel(47857);
            updateNotificationIntent(true);
        }
        // From here on, cancel broadcasts reach this action.
        UploadBroadcastReceiver.registerUploadCancelListener(log,this);
        // This action is passed as PauseableTransport.Callback, so the queue calls onStateChanged
        // and isNetworkPermitted on it.
        uploadQueue.setCallbacks(uploadCallback, this, permissionCallback);
        boolean startedWithBigger = false;
        // A missing persisted item, or an IllegalStateException from the queue, leaves the order
        // unchanged.
        if (restoreLastFp) {
            try {
                DescriptionItem itemToUploadFirst = uploadQueue.getPersistedItemInProgress();
                if (itemToUploadFirst != null) {
                    removeItem(descriptionItems, itemToUploadFirst);
                    descriptionItems.add(0, itemToUploadFirst);
                    startedWithBigger = true;
                } else {
                    log.verboseFormat(TAG, "startProperUpload: No persisted file in progress found.");
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        // queue the restored item first, then at most a few items right away
        final int BUFFERING_COUNT = 3;
        // The restored item goes in through putItemInProgress, ahead of the buffered items.
        if(startedWithBigger) {
            uploadQueue.putItemInProgress(descriptionItems.get(0));
            descriptionItems.remove(0);
        }
        // Example: with 10 items, 3 are queued now and 7 are left for the runnable. With fewer
        // than 3, the list empties here.
        for(int i = 0; BUFFERING_COUNT > i && !descriptionItems.isEmpty(); i++) {
            uploadQueue.putItem(descriptionItems.get(0));
            descriptionItems.remove(0);
        }
        // The first runnable queues the remaining items and stops early on cancel or logout. The
        // second runnable then checks the result and updates the UI.
        new AsyncTaskWrapper(log, looperUtils, uiHandler, new Runnable() {
            @Override
            public void run() {
                log.verboseFormat(TAG, "> startProperUpload() put remaining %d item[s]", descriptionItems.size());
                for (DescriptionItem item : descriptionItems) {
                    if (syncState.getCancelled() || apiConfigManager.isLoggedOut()) {
                        log.verboseFormat(TAG, "breaking adding to UploadQueue - user canceled backup");
                        break;
                    }
                    uploadQueue.putItem(item);
                }
                // Items left after an early break are dropped here, not kept for a later run.
                descriptionItems.clear();
                log.verboseFormat(TAG, "< startProperUpload() put item[s]");
            }
        }, new Runnable() {
            @Override
            public void run() {
                log.verboseFormat(TAG , "> startProperUpload() update UI");
                // No pending items means nothing could be queued, so the upload is cancelled and
                // the connection warning is shown.
                if(uploadQueue.getPendingItemCount() == 0) {

                    log.verboseFormat(TAG , "No items could be added to the queue, canceling upload.");
                    cancelUpload();
                    triggerConnectionWarning();
                // don't overwrite the notification while the upload is paused
                } else if (pauseReason == 0) {
                    if (!uploadQueue.hasSingleItemQueued()) {

                        updateNotificationBigText(log,
                                uploadStatusUiUpdater.buildStatusMessage(context));
                        uploadStatusActivityUtils.updateProgressText(
                                uploadStatusUiUpdater.buildStatusMessage(context));
                    } else {
                        updateNotificationBigText(log, uploadStatusActivityUtils.getFileStatusText());
                        uploadStatusActivityUtils.updateProgressText(
                                uploadStatusActivityUtils.getFileStatusText());
                    }
                    String remainingText = uploadStatusActivityUtils.getUploadRemainingTime();
                    log.verboseFormat(TAG, "updateNotificationRemainingText(%s)", remainingText);
                    if(null != notification && null != remainingText) {
                        notification.contentView.setViewVisibility(R.id.kh, View.VISIBLE);
                        notification.contentView.setTextViewText(R.id.kh, remainingText);
                    }
                    // refreshProgress pushes a first progress update past the one-second limit.
                    if (uploadCallback != null) {
                        uploadCallback.refreshProgress();
                    }
                    log.verboseFormat(TAG, "< startProperUpload() update UI");
                }
            }
        }).execute();
    }

    /**
     * Removes the first item whose file name equals the restored item's name, so that item is not
     * queued twice. An empty name removes nothing. The method returns right after the removal, so
     * the iterator is not used again.
     */
    private void removeItem(List<DescriptionItem> itemsToBackup, DescriptionItem lastFpItem) {
        String fileNameLastFp = lastFpItem.getFileName();
        if (!TextUtils.isEmpty(fileNameLastFp)) {
            DescriptionItem item;
            String fileNameItemsToBackup;
            for (Iterator<DescriptionItem> it = itemsToBackup.iterator(); it.hasNext(); ) {
                item = it.next();
                fileNameItemsToBackup = item.getFileName();
                if (fileNameLastFp.equals(fileNameItemsToBackup)) {
                    log.verboseFormat(TAG, "removeItem: Removing item: %s", fileNameItemsToBackup);
                    itemsToBackup.remove(item);
                    return;
                }
            }
        }
    }

    /**
     * true sets the ongoing notification's tap to the main activity action. false leaves that
     * intent unchanged and instead writes the success texts, ticker and time to the reusable views
     * and success builder. The pending intent is built in both cases but used only for true.
     */
    private void updateNotificationIntent(final boolean isUploading) {
        log.verboseFormat(TAG, "updateNotificationIntent() start");
            Intent intent;
            if(isUploading) {
                intent = new Intent(intentStrings.getMainActivityAction());
                intent.putExtra("analytics_from_notification", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                intent = new Intent();
            }
            intent.putExtra("cert_bytes", certBytes);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if(!isUploading) {
                remoteViews.setTextViewText(R.id.kf, context.getString(R.string.qw));
                remoteViews.setTextViewText(R.id.ki, uploadStatusActivityUtils.getFileStatusText());
                successBuilder.setTicker(context.getString(R.string.qw));
                successBuilder.setWhen(System.currentTimeMillis());
            } else if(null != notification) {
                notification.contentIntent = pendingIntent;
            }
    }

    private RemoteViews createRemoteViews() {
        // A new content view with the colour from NotificationUtils, a visible remaining-time row
        // and an empty bar of 0 out of 100.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.cF);
        remoteViews.setTextColor(R.id.ki, notificationUtils.getColor());
        remoteViews.setTextColor(R.id.kf, notificationUtils.getColor());
        remoteViews.setTextColor(R.id.kh, notificationUtils.getColor());
        remoteViews.setViewVisibility(R.id.kh, View.VISIBLE);
        remoteViews.setProgressBar(R.id.kg, 100, 0, false);
        return remoteViews;
    }

    private NotificationBuilder createClearNotificationBuilder() {
        // Success notifications carry a broadcast to ClearNotifsBroadcastReceiver with notifid 3
        // and request code 4096. FLAG_CANCEL_CURRENT replaces any earlier pending intent with the
        // same code.
        Intent intent = new Intent(context, ClearNotifsBroadcastReceiver.class);
        intent.putExtra("notifid", 3);
        PendingIntent clearEventPintent = PendingIntentFactory.createBroadcastIntent(context, 4096, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        return notificationFactory.createNotificationWithIntent(context, clearEventPintent);
    }

    /**
     * The cancelled builder uses the factory's failure style, while createFailureBuilder uses the
     * warning style.
     */
    private NotificationBuilder createCancelledBuilder() {
        return notificationFactory.createFailureNotification(context);
    }

    private NotificationBuilder createFailureBuilder() {
        return notificationFactory.createWarningNotification(context);
    }

    private NotificationBuilder createConnectingBuilder() {
        // Sets up the same layout as createRemoteViews and attaches it to the connecting builder.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.cF);
        views.setTextColor(R.id.ki, notificationUtils.getColor());
        views.setTextColor(R.id.kf, notificationUtils.getColor());
        views.setTextColor(R.id.kh, notificationUtils.getColor());
        views.setViewVisibility(R.id.kh, View.VISIBLE);
        views.setProgressBar(R.id.kg, 100, 0, false);
        return notificationFactory.createNotification(context).setContent(views);
    }

    private void setNotificationRemainingVisibility(final int visibility) {
        log.verboseFormat(TAG, "setNotificationRemainingVisibility(%d)", visibility);
        if(null != notification) {
            notification.contentView.setViewVisibility(R.id.kh, visibility);
        }
    }

    private void updateNotificationSmallText(final String pText) {
        log.verboseFormat(TAG, "updateNotificationSmallText(%s)", pText);
        if(null != notification) {
            notification.contentView.setTextViewText(R.id.ki, pText);
        }
    }

    /**
     * Every sixth call, if a notification exists, swaps in a new content view that has colours
     * only. Its texts and remaining row stay blank until later updates fill them. The bar is then
     * set on whichever view is current. For example, calls 1 to 5 only move the bar, and call 6
     * replaces the view and resets the count.
     */
    private void updateNotificationProgressBar(final int pUpdatePercentage) {
        log.verboseFormat(TAG, "updateNotificationProgressBar(%d)", pUpdatePercentage);

        // replace the content view every PROGRESS_UPDATE_COUNT updates
        progressUpdateCount++;
        if (PROGRESS_UPDATE_COUNT == progressUpdateCount) {
            RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.cF);
            contentView.setTextColor(R.id.ki, notificationUtils.getColor());
            contentView.setTextColor(R.id.kf, notificationUtils.getColor());
            contentView.setTextColor(R.id.kh, notificationUtils.getColor());
            if (notification != null) {
                notification.contentView = null;
                progressUpdateCount = 0;// reset counter value
                notification.contentView = contentView;
                log.verboseFormat(TAG, "update contentView");
            }
        }

        if(null != notification) {
            notification.contentView.setProgressBar(R.id.kg, 100, pUpdatePercentage, false);
        }
    }

    /**
     * Cancels every queued item. Unless silent, it first replaces the ongoing notification with a
     * cancel notice built from the failure builder as id 47857, whose tap intent is empty. It also
     * clears the in-progress flag. Reached from the cancel broadcast, from onError when the budget
     * runs out, from a login error and when nothing could be queued.
     */
    public final void cancelUpload() {
        log.verboseFormat(TAG, "cancelUpload()");

        log.verboseFormat(TAG, "cancelUpload mNotification is not null");
        Intent intent = new Intent();

        failureBuilder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT));
        // The backup resource is chosen while a backup runs, and the other resource otherwise.
        String msg = context.getString(syncUtils.isBackupRunning() ? R.string.bc : R.string.fB);
        failureBuilder.setContentTitle(msg)
                .setContentText(uploadStatusActivityUtils.getPendingStatusText()).setTicker(msg);
        if (!silent) {
            notificationManager.cancel(3);
            failureBuilder.setAutoCancel(true).setVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.notify(47857, failureBuilder.build());
        }

        if (preferencesEndPoint != null) {
            preferencesEndPoint.setBoolean("is_upload_in_progress_key", false);
            log.verboseFormat(TAG, "tuturek cancelUpload false");
        }
        uploadQueue.cancelAll();
    }

    /**
     * @param pNewPauseReason the new pause reason; 8 means a duplicate item was found
     * @param pClientAction   true shows the remaining time, false hides it
     */
    @Override
    public final void onStateChanged(final int pNewPauseReason, final boolean pClientAction) {
        log.verboseFormat(TAG, "-->onPauseReasonChange, mLastUpdatePercentage: %d, isResume: %b",
                lastUpdatePercentage, pClientAction);
        // Stored first, so the progress paths stop writing while paused and resume once the reason
        // returns to 0.
        pauseReason = pNewPauseReason;

        // duplicate item
        if(8 == pNewPauseReason) {
            // With a single queued item, the user is asked at once through AlertActivity. With
            // several items, the same dialog is offered through a warning notification that
            // replaces the ongoing one under id 3.
            if(uploadQueue.hasSingleItemQueued()) {
                final DescriptionItem item = uploadQueue.getCurrentItem();

                final Intent intent = new Intent(context, AlertActivity.class);
                // The instance id keys the listeners registered below, so the dialog reaches this
                // action's buttons.
                intent.putExtra("id", String.valueOf(instanceId));
                intent.putExtra("title", R.string.rz);
                intent.putExtra("message", R.string.rC);
                intent.putExtra("actionbuttontext", R.string.tY);
                intent.putExtra("cancelbuttontext", R.string.ju);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                AlertActivity.addListeners(String.valueOf(instanceId),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                log.verboseFormat(TAG, "onClick(OK)");
                                if(!silent && !errorToastShown) {
                                    errorToastShown = true;
                                    final String messageText = context.getString(R.string.kL,
                                            context.getString(R.string.aI));
                                    toastFactory.makeText(messageText, Toast.LENGTH_SHORT).show();
                                }
                                // OK lifts pause reason 8, and Cancel removes only the current
                                // item from the queue.
                                uploadQueue.requestResume(8);
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                log.verboseFormat(TAG, "onClick(Cancel)");
                                uploadQueue.cancelItem(item);
                            }
                        });

                startActivityWithFlags(intent, true);
            } else {
                final DescriptionItem item = uploadQueue.getCurrentItem();

                log.verboseFormat(TAG, "showDuplicateFileWarning()");
                notificationManager.cancel(3);
                final Intent intent = new Intent(context, AlertActivity.class);
                intent.putExtra("id", String.valueOf(instanceId));
                intent.putExtra("title", R.string.rz);
                intent.putExtra("message", R.string.rC);
                intent.putExtra("actionbuttontext", R.string.tY);
                intent.putExtra("cancelbuttontext", R.string.ju);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                AlertActivity.addListeners(String.valueOf(instanceId),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                log.verboseFormat(TAG, "onClick(OK)");
                                uploadQueue.requestResume(8);
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                log.verboseFormat(TAG, "onClick(Cancel)");
                                uploadQueue.cancelItem(item);
                            }
                        });

                PendingIntent pendingIntent = PendingIntent.getActivity(
                        context,
                        0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification warningNotification = notificationFactory.createWarningNotification(context)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(context.getString(R.string.ri))
                    .setContentText(uploadStatusActivityUtils.getFileStatusText().isEmpty() ?
                            context.getString(R.string.rz) : uploadStatusActivityUtils.getFileStatusText())
                    .setTicker(context.getString(R.string.rz))
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .build();
                // Assigning replaces any flags the builder set, leaving only FLAG_NO_CLEAR so the
                // warning cannot be swiped away.
                warningNotification.flags = Notification.FLAG_NO_CLEAR;
                notificationManager.notify(3, warningNotification);
            }
        } else {
            // Any other reason shows its description, or the last status text when there is none,
            // with the bar at the last percentage.
            String obiOrField = uploadStatusActivityUtils.getPauseReasonDescription(pNewPauseReason, uploadQueue.hasBackedUpItemsPending());
            if(obiOrField == null) {
                obiOrField = lastRemainingText;
            }
            updateNotificationProgressBar(lastUpdatePercentage);
            updateNotificationBigText(log, obiOrField);
            updateNotificationSmallText(String.valueOf(lastUpdatePercentage) + "%");

            // pClientAction shows or hides the remaining-time row, in the notification here and in
            // the activity below.
            if(pClientAction) {
                setNotificationRemainingVisibility(View.VISIBLE);
            } else {
                setNotificationRemainingVisibility(View.INVISIBLE);
            }
            if(null != notification) {
                // A silent action updates the content view but does not post it.
                if(!silent) {
                    notificationUtils.notifyWithId(3, notification);
                    log.verboseFormat(TAG, "onPauseReasonChange, mNotification: %s", notification);
                }
            } else {
                log.warn(TAG, "mNotification == null, weired");
            }

            uploadStatusActivityUtils.updateUploadProgress(
                    lastUpdatePercentage, obiOrField, "");

            if(pClientAction) {
                uploadStatusActivityUtils.setRemainingTimeVisibility(View.VISIBLE);
            } else {
                uploadStatusActivityUtils.setRemainingTimeVisibility(View.INVISIBLE);
            }
        }
        log.verboseFormat(TAG, "onPauseReasonChange-->");
    }

    @Override
    public final boolean isNetworkPermitted() {
        // Returns what the wifi-to-mobile switching dialog returns for this queue.
        boolean ret = networkSwitchingDialogs.show(
                NetworkSwitchingDialogs.WifiDialogType.WIFI_SWITCHING_TO_MOBILE_QUESTION, uploadQueue);
        log.verboseFormat(TAG, "onSwitchingToGreyNetwork(), ret: %b", ret);
        return ret;
    }

    /**
     * Receives network state messages from WifiConnectionStateListener and rewrites the activity
     * text and the ongoing notification. It is static, so it holds its own references and reaches
     * the notification only through the static field and method.
     */
    private static class MyHandler extends Handler {
        private final Log     log;
        private final WifiStatusProvider wifiProvider;
        private final UploadQueue uploadQueue;
        private final Context context;
        private final UploadStatusActivityUtils statusUtils;
        private final NotificationUtils notificationUtils;

        private MyHandler(final Log pLog, final WifiStatusProvider pWifiProvider, final UploadQueue pUploadQueue,
                final Context pContext, final UploadStatusActivityUtils pStatusUtils, final NotificationUtils pNotificationUtils) {
            super();
            log = pLog;
            wifiProvider = pWifiProvider;
            uploadQueue = pUploadQueue;
            context = pContext;
            statusUtils = pStatusUtils;
            notificationUtils = pNotificationUtils;
        }

        @Override
        public void handleMessage(final Message msg) {
            log.verboseFormat("..UploadFileAction.mWifiConnectionHandler", "handleMessage()");
            // Messages are ignored when nothing is uploading or a duplicate pause (bit 8) is
            // active, so the duplicate prompt text is not overwritten.
            if(!uploadQueue.isUploading() || (uploadQueue.isUploading() && (uploadQueue.getPauseReason() & 8) != 0)){
                return;
            }

            log.verboseFormat("..UploadFileAction.mWifiConnectionHandler", "upload/download in progress - change notification text");

            // msg.what carries the connectivity type and msg.obj the DetailedState name as a
            // String. While connected, only type 1 changes the text, and only for the DISCONNECTED
            // and CONNECTED states.
            int connectivity = msg.what;
            String detailedState = (String) msg.obj;

            if(wifiProvider.isWifiOrMobileConnected()) {
                if(detailedState.equals(NetworkInfo.DetailedState.DISCONNECTED.toString())) {
                    if(1 == connectivity) {
                        String text;
                        // Each branch picks a prefix and suffix pair by whether backed-up items
                        // are pending, and writes it to both the activity and the notification.
                        if(!uploadQueue.hasBackedUpItemsPending()) {
                            text = context.getString(R.string.kd) + context.getString(R.string.tM);
                            statusUtils.updateProgressText(text);
                            updateNotificationBigText(log, text);
                        } else {
                            text = context.getString(R.string.cc) + context.getString(R.string.ba);
                            statusUtils.updateProgressText(text);
                            updateNotificationBigText(log, text);
                        }
                        // Re-posted only while the wrapper service is in the foreground. Otherwise
                        // the text waits for the next post.
                        if((null != notification) && uploadQueue.isUsingWrapperServiceInForeground()) {
                            notificationUtils.notifyWithId(3, notification);
                        }
                    }
                } else if(detailedState.equals(NetworkInfo.DetailedState.CONNECTED.toString())) {
                    if(1 == connectivity) {
                        String text;
                        if(!uploadQueue.hasBackedUpItemsPending()) {
                            text = context.getString(R.string.kd) + context.getString(R.string.tO);
                            statusUtils.updateProgressText(text);
                            updateNotificationBigText(log, text);
                        } else {
                            text = context.getString(R.string.cc) + context.getString(R.string.bb);
                            statusUtils.updateProgressText(text);
                            updateNotificationBigText(log, text);
                        }
                        if((null != notification) && uploadQueue.isUsingWrapperServiceInForeground()) {
                            notificationUtils.notifyWithId(3, notification);
                        }
                    }
                }
            } else {
                // With no connection at all, the text changes whatever the message type or state.
                String text;
                if(!uploadQueue.hasBackedUpItemsPending()) {
                    text = context.getString(R.string.kd) + context.getString(R.string.tJ);
                    statusUtils.updateProgressText(text);
                    updateNotificationBigText(log, text);
                } else {
                    text = context.getString(R.string.cc) + context.getString(R.string.aZ);
                    statusUtils.updateProgressText(text);
                    updateNotificationBigText(log, text);
                }
                if((null != notification) && uploadQueue.isUsingWrapperServiceInForeground()) {
                    notificationUtils.notifyWithId(3, notification);
                }
            }
        }
    }

    /**
     * Detaches the network handler and reports the action as cancelled, if a listener is set.
     */
    private void updateListenerWithError() {
        log.verboseFormat(TAG, "updateListenerWithError start, mFileActionListener is null?: %b", (fileActionListener == null));
        wifiConnectionStateListener.removeHandler(wifiHandler);
        if (fileActionListener != null) {
            fileActionListener.onActionCancelled(this);
        }
    }

    /**
     * Re-posts the ongoing notification if the upload runs in the foreground service.
     * @param audible if true, the notification is re-posted with FLAG_ONLY_ALERT_ONCE set
     */
   protected final synchronized void refreshNotification(final boolean audible) {
        // notification must not be null here; the only shown caller checks it. Synchronized, so
        // two refreshes cannot interleave their flag changes.
        if(audible) {
            // set FLAG_ONLY_ALERT_ONCE for this update
           notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        }
        if(uploadQueue.isUsingWrapperServiceInForeground()) {
            notificationUtils.notifyWithId(3, notification);
        }
        if(audible) {
            // clear FLAG_ONLY_ALERT_ONCE again
            notification.flags &= ~ Notification.FLAG_ONLY_ALERT_ONCE;
        }
    }

    /**
     * @return true if an upload is in progress
     */
    public final boolean isUploadInProgress() {
        return uploadQueue.isUploading();
    }

    /**
     * @return the current upload status message
     */
    public final String getStatusText() {
        return uploadStatusUiUpdater.buildStatusMessage(context);
    }

    /**
     * @return upload progress in percent
     */
    public final synchronized int getProgressPercent() {
        // Example: 30 of 120 bytes gives (100 * 30) / 120 = 25. An empty queue returns 0 instead
        // of dividing by zero.
        long uploadedBytes = uploadQueue.getUploadedBytes();
        long totalQueuedBytes = uploadQueue.getTotalQueuedSize();
        if (totalQueuedBytes == 0L) {
            return 0;
        }
        return (int) ((100L * uploadedBytes) / totalQueuedBytes);
    }

    /**
     * Cancel the upload.
     */
    public final void cancel() {
        // Unlike cancelUpload, this only cancels the queue. It posts no notification and leaves
        // the preferences unchanged.
        log.verboseFormat(TAG, "cancel()");
        uploadQueue.cancelAll();
    }

}
