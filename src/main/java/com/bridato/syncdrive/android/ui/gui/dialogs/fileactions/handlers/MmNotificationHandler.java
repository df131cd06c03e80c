package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;

import com.bridato.syncdrive.android.model.application.InjectedService;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.NotificationFactory;
import com.minonia.android.util.Log;

import javax.inject.Inject;

/**
 * The status bar notification of a message and call log restore (RestoreTaskListenerImpl drives
 * it): an ongoing notification with the progress bar, what is restored and its title, the upload's
 * layout. While it shows, MmNotificationHandlerService holds it in the foreground so the restore
 * is not stopped with the screens; a finished restore leaves a notice that can be cleared.
 */
public class MmNotificationHandler {

    static final int NOTIFICATION_ID = 20751;

    private static final String TAG = "MmNotificationHandler";

    /** The ongoing notification the service shows in the foreground; null when none shows. */
    static volatile Notification foregroundNotification;

    private final Log log;

    private final Context context;

    private final NotificationFactory notificationFactory;

    private final NotificationUtils notificationUtils;

    private Notification notification;

    private boolean serviceStarted;

    MmNotificationHandler(Log log, Context context, NotificationFactory notificationFactory,
            NotificationUtils notificationUtils) {
        this.log = log;
        this.context = context;
        this.notificationFactory = notificationFactory;
        this.notificationUtils = notificationUtils;
    }

    /**
     * Builds the ongoing notification; nothing shows before the first progress.
     */
    public final synchronized void init() {
        notification = NotificationHandler.createOngoing(context, notificationFactory, notificationUtils,
                createStatusIntent());
    }

    /**
     * description: what is restored now ("12 of 40 messages"); title: the kinds restored, or null.
     */
    public final synchronized void updateProgress(int percentage, String description, String title) {
        log.verboseFormat(TAG, "updateProgress(%d, %s, %s)", percentage, description, title);
        if (notification == null) {
            init();
        }
        notification.contentView.setProgressBar(R.id.kg, 100, percentage, false);
        notification.contentView.setTextViewText(R.id.ki, percentage + "%");
        notification.contentView.setTextViewText(R.id.kf, description);
        notification.contentView.setViewVisibility(R.id.kh, title == null ? View.GONE : View.VISIBLE);
        notification.contentView.setTextViewText(R.id.kh, title);
        show();
    }

    public final synchronized void showPaused(String reason) {
        log.verboseFormat(TAG, "showPaused(%s)", reason);
        if (notification != null) {
            notification.contentView.setViewVisibility(R.id.kh, View.VISIBLE);
            notification.contentView.setTextViewText(R.id.kh, reason);
            show();
        }
    }

    /**
     * The restore ended: the ongoing notification goes, a notice with text stays.
     */
    public final synchronized void showFinished(String text) {
        dismiss();
        notificationUtils.notifyWithId(NOTIFICATION_ID,
                notificationFactory.createNotificationWithText(context, R.drawable.cx, text)
                        .setContentTitle(text)
                        .setContentIntent(createStatusIntent())
                        .setAutoCancel(true)
                        .build());
    }

    public final synchronized void dismiss() {
        foregroundNotification = null;
        if (serviceStarted) {
            serviceStarted = false;
            context.stopService(new Intent(context, MmNotificationHandlerService.class));
        }
        notificationUtils.cancelNotification(NOTIFICATION_ID);
    }

    private void show() {
        foregroundNotification = notification;
        if (!serviceStarted) {
            serviceStarted = true;
            context.startService(new Intent(context, MmNotificationHandlerService.class));
        }
        notificationUtils.notifyWithId(NOTIFICATION_ID, notification);
    }

    private PendingIntent createStatusIntent() {
        return NotificationHandler.createStatusIntent(context, NOTIFICATION_ID, true, true);
    }

    /**
     * Keeps the restore's notification in the foreground while a restore runs; stopped by
     * dismiss, or by RestoreTaskListenerImpl when a progress comes while no restore runs.
     */
    public static class MmNotificationHandlerService extends InjectedService {

        @Inject
        Log log;

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            final Notification shown = foregroundNotification;
            log.verboseFormat(TAG, "MmNotificationHandlerService.onStartCommand, notification: %s", shown);
            if (shown != null) {
                startForeground(NOTIFICATION_ID, shown);
            } else {
                stopSelf(startId);
            }
            return START_NOT_STICKY;
        }

        @Override
        public void onDestroy() {
            stopForeground(false);
            super.onDestroy();
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
