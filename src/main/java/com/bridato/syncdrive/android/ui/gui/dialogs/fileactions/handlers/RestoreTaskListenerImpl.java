/*
 * Receives restore callbacks, tracks whether a restore is running or being cancelled, and turns
 * counts and dates into notification progress, toasts, analytics events and a warning screen.
 * onRestoreTypeStarted records the current type and type list and marks the listener busy.
 * onRestoreTotal and onRestoreProgress feed onProgress and showProgress, while onRestoreDates
 * feeds onMessagesRestoredDate. onRestoreComplete, onError and onFinished each reset idle,
 * lastRestoredDate and cancelling. The class is a singleton, so this state carries from one
 * restore to the next, and progress is shown only while isRestoreRunning holds.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.analytics.AnalyticsRestore;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.RestoreTask;
import com.bridato.syncdrive.android.ui.gui.activities.DownloadStatusActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RestoreTaskListenerImpl implements Constants,
        RestoreTask.RestoreTaskListener
{
    private static final String TAG = "RestoreTaskListenerImpl";

    private final Log log;

    private final Context context;

    /**
     * Created and initialised once in the constructor; every progress, pause and finish update
     * goes through this handler.
     */
    private final MmNotificationHandler notificationHandler;

    private final DownloadStatusActivityUtils activityUtils;

    private final Appenrich appenrich;

    private final AnalyticsRestore analyticsRestore;

    private final ToastFactory toastFactory;

    /**
     * Holds the oldest restored message date reported so far; null means the next date report
     * always counts as a change. Each of the three end paths resets it to null.
     */
    private Date lastRestoredDate;

    /**
     * Set by setCancelling and cleared by onFinished or onError; onRestoreComplete clears it by routing
     * to onFinished. While it is set, no restore counts as running.
     */
    private volatile boolean cancelling;

    /**
     * Starts true, turns false in onRestoreTypeStarted, and turns true again when a restore ends;
     * isRestoreRunning uses it when the type list alone does not show a running restore.
     */
    private volatile boolean idle = true;

    /**
     * Stored as passed to onRestoreTypeStarted and not cleared when a restore ends, so it still
     * affects isRestoreRunning and getRestoreDescription afterwards.
     */
    private List<RestoreTask.RestoreType> restoreTypes;

    /**
     * Chooses whether counts go to calls or messages in onRestoreProgress, and which final count
     * onRestoreComplete shows.
     */
    private RestoreTask.RestoreType restoreType;

    /**
     * Last message total seen by showProgress; onRestoreComplete reuses it to show the finished
     * count.
     */
    private int messageCount;

    /**
     * Last call total seen by showProgress, reused the same way for call logs.
     */
    private int callCount;

    private ApiConfigManager apiConfigManager;

    @Inject
    public RestoreTaskListenerImpl(Log log,
                                   Context context,
                                   MmNotificationHandlerFactory mmNotificationHandlerFactory,
                                   DownloadStatusActivityUtils activityUtils,
                                   Appenrich appenrich,
                                   AnalyticsRestore analyticsRestore,
                                   ToastFactory toastFactory,
                                   ApiConfigManager apiConfigManager)
    {
        this.log = log;
        // The handler must exist and be initialised before any callback can reach it.
        notificationHandler = mmNotificationHandlerFactory.create();
        notificationHandler.init();
        this.context = context;
        this.activityUtils = activityUtils;
        this.appenrich = appenrich;
        this.analyticsRestore = analyticsRestore;
        this.toastFactory = toastFactory;
        this.apiConfigManager = apiConfigManager;
    }

    /**
     * Ends a cancelled restore. It reports the cancel, resets state, dismisses the notification
     * and opens the "restore cancelled" warning screen. onRestoreComplete also routes here when
     * cancelling was set.
     */
    public final void onFinished()
    {
        log.verboseFormat(TAG, "onFinished.called");
        // The cancel is reported to analytics before the state is reset.
        analyticsRestore.cancelRestore();
        idle = true;
        lastRestoredDate = null;
        cancelling = false;
        notificationHandler.dismiss();
        // Closes any running status activity before the warning screen opens.
        activityUtils.finishIfActivityRunning();
        
        log.verboseFormat(TAG, "displayRestoreCancelledActivity");
        Bundle warningInfo = new Bundle();
        warningInfo.putInt("TITLE", R.string.restore_cancelled_title);
        warningInfo.putInt("HEAD", R.string.restore_cancelled_head);
        Intent warnIntent = new Intent(context, WarningActivity.class);
        warnIntent.putExtras(warningInfo);
        // The context is not known to be an Activity, and Android requires a new task to start an
        // activity from a context that is not one.
        warnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // SINGLE_TOP with CLEAR_TOP brings back an existing warning screen rather than stacking a
        // second copy.
        warnIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(warnIntent);
    }

    @Override
    public final void onRestoreComplete()
    {
        log.verboseFormat(TAG, "onSuccess.called");
        // Clearing idle first means that, on the path below, isRestoreRunning depends only on the
        // type list.
        idle = true;
        lastRestoredDate = null;
        // If a cancel was requested, the cancel path runs instead of success reporting.
        if (cancelling) {
            onFinished();
        }
        else {
            log.verboseFormat(TAG, "onRestoreComplete: RESTORE appevent triggered is cancel is not called");
            cancelling = false;
            // A missing or empty type list counts as full success. Otherwise the current type's
            // final count is shown. For example, MSG with messageCount 40 calls showProgress(0,
            // 40, 0, 40, false) and reaches 100%, because the cap applies only to live updates.
            // Any other type shows nothing here.
            if (restoreTypes == null || restoreTypes.isEmpty())
            {
                analyticsRestore.reportRestoreSucceeded();
                // Posting to the main looper shows the toast on the UI thread, whatever thread
                // this callback runs on.
                final Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        String toastText = context.getString(R.string.restore_completed_toast,
                                context.getString(R.string.restore_content_label));
                        toastFactory.makeText(toastText, Toast.LENGTH_SHORT).show();
                    }
                });
                appenrich.trackEvent("RESTORE");
                notificationHandler.showFinished(context.getString(R.string.restore_notification_completed));
            }
            else {
                if (RestoreTask.RestoreType.MSG == restoreType)
                {
                    showProgress(0, messageCount, 0, messageCount, false);
                }
                else if (RestoreTask.RestoreType.CALLLOGS == restoreType)
                {
                    showProgress(callCount, 0, callCount, 0, false);
                }
            }
        }
    }

    public final void onError()
    {
        log.verboseFormat(TAG, "onError.called");
        // The failure is reported and the state reset as on the other end paths, but unlike
        // onFinished this leaves any activity open and keeps the notification as a failure.
        analyticsRestore.reportRestoreFailed();
        idle = true;
        lastRestoredDate = null;
        cancelling = false;
        notificationHandler.showFinished(context.getString(R.string.restore_notification_failed));
    }

    public final void onProgress(int completedCalls, int completedMessages, int totalCalls, int totalMessages)
    {
        log.verboseFormat(TAG, "calls{r: %d, t: %d}, msgs{r: %d, t: %d}", completedCalls, totalCalls,
                completedMessages, totalMessages);
        // Live updates pass true so showProgress keeps the percentage below 100 until completion.
        showProgress(completedCalls, completedMessages, totalCalls, totalMessages, true);
    }

    /**
     * The message manager reports the oldest and newest message it restored and the date the
     * restore reaches back to: the oldest restored is how far it got, in the range from that date
     * to the newest.
     */
    @Override
    public final void onRestoreDates(Date firstMsgDate, Date lastMsgDate, Date sinceDate)
    {
        // The arguments are reordered: the first message date is how far the restore got, since
        // marks the range start and the last message date marks the range end.
        onMessagesRestoredDate(firstMsgDate, sinceDate, lastMsgDate);
    }

    public final void onMessagesRestoredDate(Date restoredDate, Date rangeStart, Date rangeEnd)
    {
        log.verboseFormat(TAG, "onMessagesRestoredDate restored: %s; rangeStart: %s; rangeEnd: %s",
                restoredDate, rangeStart, rangeEnd);
        // A report counts as a change on the first report, on a null date, or on a date earlier
        // than the one before; a later or equal date is ignored, so the percentage never goes
        // backwards.
        boolean isDateChanged = (lastRestoredDate == null) ||
                (restoredDate == null) ||
                (lastRestoredDate.compareTo(restoredDate) > 0);
        if (isDateChanged) {
            // Only a running restore with a known date updates the notification, but the date is
            // still stored below.
            if (isRestoreRunning() && (restoredDate != null))
            {
                CharSequence dateString =
                        DateFormat.format("MM/dd/yyyy", restoredDate);
                String description = context.getString(R.string.restore_messages_date_progress, dateString);
                // If either end of the range is missing, the duration is 0, the day count is 0 and
                // the percentage stays 0.
                long rangeDuration = ((rangeStart == null) || (rangeEnd == null)) ? 0 :
                        (rangeEnd.getTime() - rangeStart.getTime());
                // The conversion truncates, so for example 36 hours counts as 1 day.
                final long totalDaysInRange =
                        TimeUnit.DAYS .convert(
                                rangeDuration,
                                TimeUnit.MILLISECONDS);
                // Without an end or restored date, the whole range counts as passed
                long passedDaysInRangeDuration = rangeDuration;
                if ((rangeEnd != null) && (restoredDate != null))
                {
                    passedDaysInRangeDuration = rangeEnd.getTime() - restoredDate.getTime();
                }
                final long passedDaysInRange =
                        TimeUnit.DAYS .convert(
                                passedDaysInRangeDuration,
                                TimeUnit.MILLISECONDS);
                int percentage = 0;
                if (0 != totalDaysInRange)
                {
                    // Example: a 10-day range with restoredDate 3 days before rangeEnd gives 30%.
                    percentage = (int)(((double)passedDaysInRange/(double)totalDaysInRange) * 100);
                }
                log.verboseFormat(TAG, "totalDaysInRange: %d, passedDaysInRange: %d",
                        totalDaysInRange, passedDaysInRange);
                log.verboseFormat(TAG, "percentage: %d, description: %s",
                        percentage, description);
                notificationHandler.updateProgress(percentage, description,
                        getRestoreDescription());
            }
            // The date is stored even when nothing is shown, including null, so the report after a
            // null is always a change.
            lastRestoredDate = restoredDate;
        }
    }

    /**
     * Updates the progress notification for messages or, failing that, for calls;
     * stops the notification service when no restore is running.
     */
    private void showProgress(int completedCalls, int completedMessages, int totalCalls, int totalMessages, boolean isUpdatePercentage) {
        if (isRestoreRunning())
        {
            // Message progress is used when there is a message total, or when the
            // restoreNoMMCounters flag is on and there are no calls; in that case the percentage
            // is 0.
            if ((totalMessages != 0) || ((apiConfigManager.isFeatureFlagOn("restoreNoMMCounters") && totalCalls == 0)))
            {
                messageCount = totalMessages;
                // For live updates a finished count is held one below the total, so 50 of 50 shows
                // as 49 of 50, or 98%, until onRestoreComplete shows 100%.
                if(isUpdatePercentage && (totalMessages > 0) && (completedMessages >= totalMessages)) {
                    completedMessages = totalMessages -1;
                }
                // A zero total gives 0 and avoids dividing by zero.
                int percentage = (totalMessages == 0) ? 0 :
                        (int)(((double)completedMessages/(double)totalMessages) * 100);
                String description =
                        context.getString(R.string.restore_messages_progress, completedMessages, totalMessages);
                log.verboseFormat(TAG, "percentage: %d, description: %s",
                        percentage, description);
                notificationHandler.updateProgress(percentage, description, getRestoreDescription());
            }
            else if ((totalCalls != 0) || ((apiConfigManager.isFeatureFlagOn("restoreNoMMCounters") && totalMessages == 0)))
            {
                callCount = totalCalls;
                if(isUpdatePercentage && (completedCalls >= totalCalls)) {
                    completedCalls = totalCalls -1;
                }
                int percentage = (int)(((double)completedCalls/(double)totalCalls) * 100);
                String description =
                        context.getString(R.string.restore_calls_progress, completedCalls, totalCalls);
                log.verboseFormat(TAG, "percentage: %d, description: %s",
                        percentage, description);
                notificationHandler.updateProgress(percentage, description, getRestoreDescription());
            }
        }
        else {
            log.verboseFormat(TAG, "Restore is not running, Stop the MmNotificationHandlerService");
            // With no restore running, the notification service is stopped instead of updated.
            Intent intent = new Intent(context, MmNotificationHandler.MmNotificationHandlerService.class);
            context.stopService(intent);
        }
    }

    /**
     * Returns a subtitle by list size: a single CALLLOGS or MEDIA type gets its own title, and two
     * types get the calls-and-messages title. A single MSG type, three or more types, a null list
     * or an active cancel give null.
     */
    private String getRestoreDescription()
    {
        String restoreDescription = null;
        if (!cancelling && (restoreTypes != null))
        {
            if (1 == restoreTypes.size())
            {
                if (RestoreTask.RestoreType.CALLLOGS == restoreTypes.get(0))
                {
                    restoreDescription = context.getString(R.string.restore_calls_title);
                }
                else if (RestoreTask.RestoreType.MEDIA == restoreTypes.get(0))
                {
                    restoreDescription = context.getString(R.string.restore_media_title);
                }
            }
            else if (2 == restoreTypes.size())
            {
                restoreDescription = context.getString(R.string.restore_calls_messages_title);
            }
        }
        return restoreDescription;
    }

    public final void onPaused(int pauseReason)
    {
        log.verboseFormat(TAG, "onPaused() pause reason %d", pauseReason);
        // The pause reason code is turned into readable text by activityUtils.
        String resumeReason =
                activityUtils
                        .getPauseReasonDescription(
                                pauseReason, false);
        log.verboseFormat(TAG, "onPaused() description: %s", resumeReason);
        notificationHandler.showPaused(resumeReason);
    }

    /**
     * Each call replaces the current type and list, marks the listener busy, and reports a restore
     * start to analytics.
     */
    @Override
    public final void onRestoreTypeStarted(final RestoreTask.RestoreType restoreType, List<RestoreTask.RestoreType> restoreTypeCollection)
    {
        log.verboseFormat(TAG, "onRestore.called");
        this.restoreType = restoreType;
        restoreTypes = restoreTypeCollection;
        idle = false;
        analyticsRestore.startRestore();
    }

    /**
     * While cancelling, the result is always false. A non-empty list that is not just MEDIA counts
     * as running. Otherwise the result follows idle. For example, a [MEDIA] list is running only
     * between onRestoreTypeStarted and an end callback.
     */
    public final boolean isRestoreRunning()
    {
        boolean isInProgress = false;
        if (!cancelling && (restoreTypes != null))
        {
           if (!restoreTypes.isEmpty())
           {
               if (1 != restoreTypes.size() ||
                           (RestoreTask.RestoreType.MEDIA != restoreTypes.get(0)))
               {
                   isInProgress = true;
               }
           }
        }
        if (!isInProgress && !cancelling) {
            // A restore that has started and not yet ended also counts as running
            if (!idle) {
                isInProgress = true;
            }
        }
        return isInProgress;
    }

    @Override
    public final void setCancelled(boolean isCancelling)
    {
        log.verboseFormat(TAG, "setCancelling.called");
        // After this, isRestoreRunning returns false, so further progress stops the notification
        // service until an end callback clears the flag.
        cancelling = true;
        String queryCalls = context.getString(R.string.restore_content_label);
        String message = context.getString(
                R.string.restore_stopping_toast,
                queryCalls);
        toastFactory.makeText(message, Toast.LENGTH_LONG).show();
    }

    /**
     * A restore is cancelled while setCancelled has been called and the restore has not ended.
     */
    @Override
    public final boolean isCancelled()
    {
        return cancelling;
    }

    @Override
    public final void onRestoreStarted()
    {
        // Only logs the current type; state is set in onRestoreTypeStarted.
        log.verboseFormat(TAG, "onRestoreStarted.called, type: %s", restoreType);
    }

    /**
     * The planned total shows as nothing restored yet.
     */
    @Override
    public final void onRestoreTotal(int plannedTotal)
    {
        // Passing the total as remaining makes the completed count 0.
        onRestoreProgress(plannedTotal, plannedTotal, 0, 0);
    }

    /**
     * The message manager counts what remains of the current type (messages, or the call logs
     * once RestoreTask started them); the notification shows what is done.
     */
    @Override
    public final void onRestoreProgress(int remaining, int total, int batchIndex, int batchSize)
    {
        // For example, a total of 200 with 50 remaining gives 150 completed, which goes to the
        // call counters for CALLLOGS and to the message counters for any other type.
        final int completed = total - remaining;
        if (RestoreTask.RestoreType.CALLLOGS == restoreType)
        {
            onProgress(completed, 0, total, 0);
        }
        else
        {
            onProgress(0, completed, 0, total);
        }
    }

    /**
     * The message manager names no reason (onPaused shows the queue's reason when there is one).
     */
    @Override
    public final void onRestorePaused()
    {
        log.verboseFormat(TAG, "onRestorePaused.called");
        // The paused text is a fixed string because no reason code arrives here.
        notificationHandler.showPaused(context.getString(R.string.restore_notification_paused));
    }
}
