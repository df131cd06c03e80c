/*
 * Runs a restore of messages, call logs and media in sequence on a background thread.
 * performRestore holds a partial wake lock, marks the download holder as busy and registers with
 * the message looper thread, which lets onRestoreStart cancel the SMS and call-log futures while
 * they run. Messages are restored first and then call logs; each runs its FutureTask
 * synchronously, and a failed or cancelled result stops the sequence. Media items are passed to
 * the download helper last. After the SMS step, the default SMS app is handed back to another
 * package if this app currently holds that role.
 */
package com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Telephony;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.sms.SmsApplication;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.MessageLooperThread;
import com.bridato.syncdrive.android.model.util.sync.DefaultSmsAppUtils;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageManager;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageType;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ComposeSmsActivity;
import com.bridato.syncdrive.android.ui.gui.fragments.DownloadHelper;
import com.bridato.syncdrive.android.ui.messaging.NoConfirmationSendService;
import com.bridato.syncdrive.android.ui.messaging.PushReceiver;
import com.bridato.syncdrive.android.ui.messaging.SmsReceiver;
import com.bridato.syncdrive.android.ui.restore.RestoreTimeRange;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.widget.ToastFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;

@AutoFactory
public class RestoreTask extends AsyncTask implements Constants,
        MessageLooperThread.RestoreActionListener {

    private final Context context;

    private final PackageManager packageManager;

    private final PreferencesEndPoint preferencesEndPoint;

    private final DefaultSmsAppUtils defaultSmsAppUtils;

    private final MessageManager messageManager;

    private final SyncUtils syncUtils;

    private final DownloadHelper downloadHelper;

    private final boolean callLogsEnabled;

    private final boolean messagesEnabled;

    private final List<DescriptionItem> mediaItems;

    private final boolean overwriteExisting;

    /**
     * Created once in the constructor and acquired and released only around performRestore, so
     * each task instance guards a single restore run.
     */
    private final PowerManager.WakeLock wakeLock;

    private final MessagesCounts messagesCounts;

    private final DownloadDescriptionItemHolder downloadItemHolder;

    private final MessageLooperThread messageLooperThread;

    private final RestoreTaskListener listener;

    /**
     * One random id is shared by the SMS and call-log restores, so both belong to the same
     * session.
     */
    private final String sessionId = UUID.randomUUID().toString();

    private final ToastFactory toastFactory;

    private static final String TAG = "RestoreTask";

    @Inject
    public RestoreTask(@Provided Context context,
                 @Provided Log mLog,
                 @Provided LooperUtils mLooperUtils,
                 @Provided PackageManager packageManager,
                 @Provided PreferencesEndPoint preferencesEndPoint,
                 @Provided DefaultSmsAppUtils defaultSmsAppUtils,
                 @Provided MessageManager messageManager,
                 @Provided DownloadHelper downloadHelper,
                 @Provided SyncUtils syncUtils,
                 @Provided PowerManager powerManager,
                 @Provided DownloadDescriptionItemHolder downloadItemHolder,
                 @Provided MessageLooperThread messageLooperThread,
                 @Provided RestoreTaskListener restoreTaskListener,
                 @Provided ToastFactory toastFactory,
                 List<DescriptionItem> mediaItems,
                 MessagesCounts messagesCounts,
                 boolean messagesEnabled,
                 boolean callLogsEnabled,
                 boolean overwriteExisting,
                 RestoreTimeRange timeRange) {
        super(mLog, mLooperUtils);
        this.context = context;
        this.packageManager = packageManager;
        this.preferencesEndPoint = preferencesEndPoint;
        this.defaultSmsAppUtils = defaultSmsAppUtils;
        this.messageManager = messageManager;
        this.syncUtils = syncUtils;
        this.downloadHelper = downloadHelper;
        this.downloadItemHolder = downloadItemHolder;
        this.messageLooperThread = messageLooperThread;
        this.listener = restoreTaskListener;
        this.messagesCounts = messagesCounts;
        this.messagesEnabled = messagesEnabled;
        this.callLogsEnabled = callLogsEnabled;
        this.mediaItems = mediaItems;
        this.overwriteExisting = overwriteExisting;
        this.toastFactory = toastFactory;
        this.timeRange = timeRange;
        // A partial wake lock keeps the CPU running while the screen may turn off during a long
        // restore.
        this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RESTORE");
    }

    private final RestoreTimeRange timeRange;

    /**
     * Besides receiving message-restore progress, the listener is told which type starts next and
     * carries the cancelled state that onRestoreStart sets.
     */
    public interface RestoreTaskListener extends MessageManager.MessageRestoreListener {
        void onRestoreTypeStarted(RestoreType restoreType, List<RestoreType> remainingTypes);
        void setCancelled(boolean cancelled);
        boolean isCancelled();
    }

    public enum RestoreType {
        MSG, CALLLOGS, MEDIA
    }

    /**
     * Volatile because onRestoreStart reads these from the looper thread while the background
     * thread assigns and clears them.
     */
    volatile FutureTask<Boolean> smsFuture;

    volatile FutureTask<Boolean> callLogFuture;

    @Override
    protected Object doInBackground(Object[] params) {
        return performRestore();
    }

    @Override
    protected void onPostExecute(Object o) {
        mLog.verbose(TAG, "onPostExecute.called");
    }

    private Boolean performRestore() {

        try {
            // Acquired before any other work, with the matching release in the finally block, so
            // every exit path gives the wake lock back.
            syncUtils.acquireWakeLock(wakeLock, TAG);

            downloadItemHolder.setDownloading(true);

            messageLooperThread.addListener(this);

            // The list starts with every type that will run and shrinks as each one begins.
            // Example: with messages, call logs and media all enabled, MSG starts with [CALLLOGS,
            // MEDIA] remaining and CALLLOGS starts with [MEDIA] remaining.
            List<RestoreType> restoreTypes = new ArrayList<RestoreType>();

            if (messagesEnabled) {
                restoreTypes.add(RestoreType.MSG);
            }
            if (callLogsEnabled) {
                restoreTypes.add(RestoreType.CALLLOGS);
            }
            if (mediaItems != null && (!mediaItems.isEmpty())) {
                restoreTypes.add(RestoreType.MEDIA);
            }
            if (!restoreTypes.isEmpty()) {
                // The toast text is built on this background thread but shown through a handler on
                // the main looper, since toasts need the main thread.
                final String message = String.format(context.getString(R.string.kI), context.getString(R.string.aI));
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        toastFactory.makeText(message, Toast.LENGTH_SHORT).show();
                    }
                });


            }
            if (messagesEnabled) {
                restoreTypes.remove(RestoreType.MSG);
                listener.onRestoreTypeStarted(RestoreType.MSG, restoreTypes);
                mLog.verbose(TAG, "to restore messages");
                // A false result, whether from a failed or cancelled SMS restore, skips both call
                // logs and media.
                if (!restoreSms()) {
                    downloadItemHolder.setDownloading(false);
                    return false;
                }
            }

            if (callLogsEnabled) {
                restoreTypes.remove(RestoreType.CALLLOGS);
                listener.onRestoreTypeStarted(RestoreType.CALLLOGS, restoreTypes);
                mLog.verbose(TAG, "to restore call logs");
                if (!restoreCallLogs()) {
                    downloadItemHolder.setDownloading(false);
                    return false;
                }
            }

            // The listener is removed before media starts, so onRestoreStart can no longer cancel
            // anything once only the media download remains.
            messageLooperThread.removeListener(this);

            if (mediaItems != null && (!mediaItems.isEmpty())) {
                restoreTypes.clear();
               // The true argument and the overwriteExisting flag go straight to the download
               // helper; the task does not wait for the media itself.
               downloadHelper.downloadItems(mediaItems, true, overwriteExisting);
            }

            return true;
        } catch (Throwable error) {
           error.printStackTrace();
           downloadItemHolder.setDownloading(false);
        } finally {
            // The wake lock is released and the listener removed on every path.
            messageLooperThread.removeListener(this);
            syncUtils.releaseWakeLock(wakeLock, TAG);
            // When media was queued the downloading flag is left on here; only an empty or null
            // media list clears it on this path.
            if (mediaItems == null || (mediaItems.isEmpty())) {
                downloadItemHolder.setDownloading(false);
            }
        }

        // Reached only after the catch block has handled a throwable.
        return false;
    }

    private boolean restoreSms() {

        List<MessageType> msgTypes = new ArrayList<MessageType>();
        msgTypes.add(MessageType.SMS);
        msgTypes.add(MessageType.MMS);

        // The expected total comes from the time range when one is set, otherwise from the SMS
        // plus MMS counts, otherwise 0. Example: with no range, 120 SMS and 30 MMS give 150. The
        // skip-existing flag is the inverse of overwriteExisting.
        smsFuture = messageManager
                .startRestore(listener, !overwriteExisting, msgTypes, sessionId, 0,
                        timeRange != null ? (int)timeRange.getTotalCount() :
                                          messagesCounts != null ? messagesCounts.getSms().intValue() + messagesCounts.getMms().intValue() : 0,
                        timeRange != null ? timeRange.getStartDate() : null);
        boolean success = false;
        try {
            // run() executes the restore on this thread, so get() returns at once with the result
            // or throws. Clearing the field afterwards stops a later cancel from touching a
            // finished future.
            smsFuture.run();
            success = smsFuture.get();
            smsFuture = null;
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (ExecutionException e) {

            // An ExecutionException caused by cancellation ends the step with false; any other
            // cause is rethrown unchecked. A future cancelled before get() throws
            // CancellationException directly, which reaches performRestore's catch.
            if (!(e.getCause() instanceof CancellationException)) {
                throw new RuntimeException(e.getCause());
            }
            return success;

        } finally {
            // Runs on every exit from the SMS step, including failures and cancellation.
            restorePreviousDefaultSmsApp();

        }

        return success;
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    private void restorePreviousDefaultSmsApp() {

        // Acts only when the device requires this app to be the default SMS app, and only if it
        // currently holds that role. The saved previous package is preferred; if it is empty or no
        // longer installed, the first listed SMS app that is not this one is chosen.
        if (defaultSmsAppUtils.isNeedsDefaultSmsApp()) {
            mLog.info("RestoreTask", "> checkNotDefaultSmsApp");
            String currentDefaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);
            if (context.getPackageName().equals(currentDefaultSmsPackage)) {
                String previousDefaultSmsPackage = preferencesEndPoint.getString("previousDefaultSmsApp");
                if (TextUtils.isEmpty(previousDefaultSmsPackage) || !isPackageInstalled(previousDefaultSmsPackage)) {
                    previousDefaultSmsPackage = null;
                    for (SmsApplication.SmsApplicationData smsApplicationData : SmsApplication.getApplicationList(context)) {
                        mLog.verbose("RestoreTask", "smsApplicationData = %s", smsApplicationData);
                        if (!context.getPackageName().equals(smsApplicationData.packageName)) {
                            previousDefaultSmsPackage = smsApplicationData.packageName;
                            break;
                        }
                    }
                }

                if (previousDefaultSmsPackage != null) {
                    // ACTION_CHANGE_DEFAULT asks the system to switch the default to the chosen
                    // package. FLAG_ACTIVITY_NEW_TASK is required because the context may not be
                    // an activity.
                    Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                    intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, previousDefaultSmsPackage);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);

                    // The app's SMS receivers, compose screen and send service are disabled once
                    // the default is handed back; with no other SMS app found, nothing is changed.
                    disableComponent(SmsReceiver.class);
                    disableComponent(PushReceiver.class);
                    disableComponent(ComposeSmsActivity.class);
                    disableComponent(NoConfirmationSendService.class);
                }
            }
            mLog.info("RestoreTask", "< checkNotDefaultSmsApp");
        }
    }

    private void disableComponent(Class clazz) {
        // DONT_KILL_APP keeps the app's process alive while its components are disabled.
        packageManager.setComponentEnabledSetting(new ComponentName(context, clazz),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    private boolean isPackageInstalled(String packageName) {
        boolean installed = false;
        try {
            // getPackageInfo throws NameNotFoundException for a missing package, which leaves
            // installed false.
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        return installed;
    }

    private boolean restoreCallLogs() {

        List<MessageType> msgTypes = new ArrayList<MessageType>();
        msgTypes.add(MessageType.CALL);
        boolean success = false;
        callLogFuture = messageManager
                .startRestore(listener, !overwriteExisting, msgTypes, sessionId, messagesCounts.getCall().intValue(), 0, null);
        try {
            callLogFuture.run();
            success = callLogFuture.get();
            callLogFuture = null;
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            if (!(e.getCause() instanceof CancellationException)) {
                throw new RuntimeException(e.getCause());
            }

        }

        // No default-SMS handback follows call logs; that happens only after the SMS step.
        return success;
    }

    @Override
    public final void onRestoreStart() {
        try {
            mLog.verbose(TAG, "onRestoreCancelled.called");

            if (smsFuture != null && !smsFuture.isDone()) {
                smsFuture.cancel(true);
            }
            if (callLogFuture != null && !callLogFuture.isDone()) {
                callLogFuture.cancel(true);
            }
        } finally {
            listener.setCancelled(true);
            downloadItemHolder.setDownloading(false);
        }
    }

    @Override
    public final void onRestoreEnd() {
        mLog.verbose(TAG, "onRestoreCompleted.called");
        downloadItemHolder.setDownloading(false);
    }
}
