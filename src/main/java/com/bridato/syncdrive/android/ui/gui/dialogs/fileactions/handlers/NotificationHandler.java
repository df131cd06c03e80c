/*
 * Turns ProgressHandler callbacks into one status bar notification. start builds the ongoing
 * RemoteViews notification through createOngoing when none is held, and later calls rewrite its
 * views and repost it under the same id, so the system replaces it rather than adding another.
 * dismiss drops the held notification, after which the progress setters do nothing until start
 * runs again. showResult, complete and showError all dismiss first and then either leave a
 * clearable notice or open a warning. createOngoing and createStatusIntent are static so
 * MmNotificationHandler builds its notification the same way.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.bridato.syncdrive.android.model.IntentStrings;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.handlers.ProgressHandler;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.PackageNameHelper;
import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;
import com.bridato.syncdrive.android.ui.IntentStringsImpl;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.UploadDownloadStatusActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.NotificationFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.app.PendingIntentFactory;

/**
 * Shows a download (a DownloadFileAction) in the status bar: an ongoing notification (id 2, the
 * id the download notices use) with the progress bar, status and remaining time, the same layout
 * the upload shows, and tapping it opens the transfer status screen. An error opens its warning
 * screen, the end of a batch or file leaves a notice that can be cleared. Made per action by
 * NotificationHandlerFactory.
 */
public class NotificationHandler implements ProgressHandler {

    /**
     * Static, so every NotificationHandler posts to and cancels the same notification; it is also
     * passed as the id when the status PendingIntent is made.
     */
    static final int NOTIFICATION_ID = 2;

    private static final String TAG = "NotificationHandler";

    private final Log log;

    private final Context context;

    private final NotificationFactory notificationFactory;

    private final NotificationUtils notificationUtils;

    private final WarningFactory warningFactory;

    private final FileAction action;

    private Notification notification;

    /**
     * Kept across start calls: a start with a null title keeps the earlier one, and complete uses
     * it for the notice.
     */
    private String title;

    /**
     * Set by each start and read every time createStatusIntent runs.
     */
    private boolean restoring;

    private boolean cancelEnabled = true;

    NotificationHandler(Log log, Context context, NotificationFactory notificationFactory,
            NotificationUtils notificationUtils, WarningFactory warningFactory, FileAction action) {
        this.log = log;
        this.context = context;
        this.notificationFactory = notificationFactory;
        this.notificationUtils = notificationUtils;
        this.warningFactory = warningFactory;
        this.action = action;
    }

    @Override
    public final synchronized void start(String title, boolean restoring) {
        log.verboseFormat(TAG, "start(%s, restoring=%b) for %s", title, restoring, action);
        if (title != null) {
            this.title = title;
        }
        this.restoring = restoring;
        if (notification == null) {
            notification = createOngoing(context, notificationFactory, notificationUtils, createStatusIntent());
        }
        notification.contentView.setTextViewText(R.id.kf, this.title);
        notification.contentView.setTextViewText(R.id.ki, "0%");
        post();
    }

    @Override
    public final synchronized void setProgress(int progress) {
        if (notification != null) {
            notification.contentView.setProgressBar(R.id.kg, 100, progress, false);
            notification.contentView.setTextViewText(R.id.ki, progress + "%");
            post();
        }
    }

    @Override
    public final synchronized void updateProgress(int progress, String statusText, String remainingTimeText) {
        if (notification != null) {
            notification.contentView.setProgressBar(R.id.kg, 100, progress, false);
            notification.contentView.setTextViewText(R.id.ki, progress + "%");
            if (statusText != null) {
                notification.contentView.setTextViewText(R.id.kf, statusText);
            }
            notification.contentView.setViewVisibility(R.id.kh,
                    remainingTimeText == null ? View.INVISIBLE : View.VISIBLE);
            notification.contentView.setTextViewText(R.id.kh, remainingTimeText);
            post();
        }
    }

    @Override
    public final synchronized void setPauseReason(String reason) {
        if (notification != null) {
            notification.contentView.setViewVisibility(R.id.kh, View.VISIBLE);
            notification.contentView.setTextViewText(R.id.kh, reason);
            post();
        }
    }

    @Override
    public final synchronized void showPaused() {
        // The reason itself follows through setPauseReason.
        if (notification != null) {
            notification.contentView.setViewVisibility(R.id.kh, View.VISIBLE);
        }
    }

    @Override
    public final synchronized void setCancelEnabled(boolean enabled) {
        cancelEnabled = enabled;
    }

    @Override
    public final synchronized void showError(String errorCode) {
        log.verboseFormat(TAG, "showError(%s)", errorCode);
        dismiss();
        warningFactory.showWarningNewTask(context, errorCode);
    }

    @Override
    public final synchronized void showResult(String text) {
        leaveNotice(text, text);
    }

    @Override
    public final synchronized void complete(Path path) {
        leaveNotice(title, path == null ? null : path.getPath());
    }

    @Override
    public final synchronized void cancel() {
        log.verboseFormat(TAG, "cancel(), cancel enabled: %b", cancelEnabled);
        dismiss();
    }

    private void dismiss() {
        // Nulling first is what makes the progress setters no-ops afterwards. Cancelling by id
        // also removes a notice another handler left under id 2.
        notification = null;
        notificationUtils.cancelNotification(NOTIFICATION_ID);
    }

    /** The ongoing notification goes; a notice under the title, that can be cleared, stays. */
    private void leaveNotice(String ticker, String text) {
        // Posted under the same id right after the cancel, the notice takes the ongoing
        // notification's place; setAutoCancel makes a tap both open the status screen and clear
        // the notice.
        dismiss();
        notificationUtils.notifyWithId(NOTIFICATION_ID,
                notificationFactory.createNotificationWithText(context, R.drawable.cx, ticker)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setContentIntent(createStatusIntent())
                        .setAutoCancel(true)
                        .build());
    }

    private void post() {
        notificationUtils.notifyWithId(NOTIFICATION_ID, notification);
    }

    private PendingIntent createStatusIntent() {
        return createStatusIntent(context, NOTIFICATION_ID, restoring, false);
    }

    /** The ongoing transfer notification (the upload's layout, progress 0) that opens statusIntent. */
    static Notification createOngoing(Context context, NotificationFactory notificationFactory,
            NotificationUtils notificationUtils, PendingIntent statusIntent) {
        // All three text views get the colour from notificationUtils. The third starts INVISIBLE
        // until a remaining time or pause reason is set, and the bar starts at 0 of 100, not
        // indeterminate.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.cF);
        views.setTextColor(R.id.ki, notificationUtils.getColor());
        views.setTextColor(R.id.kf, notificationUtils.getColor());
        views.setTextColor(R.id.kh, notificationUtils.getColor());
        views.setViewVisibility(R.id.kh, View.INVISIBLE);
        views.setProgressBar(R.id.kg, 100, 0, false);
        return notificationFactory.createNotification(context)
                .setContent(views)
                .setContentIntent(statusIntent)
                .setOngoing(true)
                .build();
    }

    /**
     * Opens the transfer status screen (its restore page when restoring) on the download's or the
     * messages restore's action, with the app's certificate the screen checks.
     */
    static PendingIntent createStatusIntent(Context context, int notificationId, boolean restoring, boolean messages) {
        // The messages flag only picks the action, so the download and the message restore open
        // the same activity with different actions. NEW_TASK is needed when starting from a
        // notification, SINGLE_TOP reuses a status screen already on top, and FLAG_UPDATE_CURRENT
        // replaces the extras of a matching PendingIntent, so is_restore follows the latest call.
        IntentStrings actions = new IntentStringsImpl(new PackageNameHelper(context));
        Intent intent = new Intent(messages ? actions.getMmRestoreAction() : actions.getDownloadAction());
        intent.setClass(context, UploadDownloadStatusActivity.class);
        intent.putExtra("cert_bytes", new PackageSignatureHelper(context).getCertificateBytes());
        intent.putExtra("is_restore", restoring);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntentFactory.createActivityIntent(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
