package com.bridato.syncdrive.android.ui.printshop;

import android.app.PendingIntent;
import android.content.Context;

import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.NotificationFactory;
import com.minonia.mockable.android.app.NotificationBuilder;
import com.minonia.mockable.android.app.NotificationBuilderFactory;

/**
 * The print shop's one notification while PrintShopCloudActivity is out of sight: the upload's
 * progress, the sync, a question (partial print), an error, or the end. Each call replaces the
 * one shown; clear removes it.
 */
public class PrintShopNotifications {

    static final int NOTIFICATION_ID = 7301;

    private final Context context;
    private final NotificationUtils notificationUtils;
    private final NotificationFactory notificationFactory;
    private final NotificationBuilderFactory notificationBuilderFactory;
    private boolean shown;

    public PrintShopNotifications(Context context, NotificationUtils notificationUtils,
            NotificationFactory notificationFactory, NotificationBuilderFactory notificationBuilderFactory) {
        this.context = context;
        this.notificationUtils = notificationUtils;
        this.notificationFactory = notificationFactory;
        this.notificationBuilderFactory = notificationBuilderFactory;
    }

    private NotificationBuilder builder(CharSequence text, PendingIntent intent) {
        return notificationBuilderFactory.create()
                .setSmallIcon(R.drawable.cx)
                .setTicker(text)
                .setContentTitle(context.getString(R.string.print_shop_notification_title))
                .setContentText(text)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(intent);
    }

    private void show(NotificationBuilder builder) {
        notificationUtils.notifyWithId(NOTIFICATION_ID, builder.build());
        shown = true;
    }

    /** Uploading: completed of total, with the file being sent. */
    public final void showProgressNotification(PendingIntent intent, int completed, int total, String fileStatus) {
        String text = context.getString(R.string.print_shop_notification_progress, completed, total);
        NotificationBuilder builder = builder(text, intent).setOngoing(true);
        if (fileStatus != null && !fileStatus.isEmpty()) {
            builder.setBigText(text + "\n" + fileStatus);
        }
        show(builder);
    }

    /** The uploads are done and the cloud is being synced. */
    public final void showSyncNotification(PendingIntent intent) {
        show(builder(context.getString(R.string.print_shop_notification_sync), intent).setOngoing(true));
    }

    /** Some items can't be printed: the user goes on with the rest, or cancels. */
    public final void showPartialPrintNotification(PendingIntent confirm, PendingIntent cancel) {
        show(builder(context.getString(R.string.print_shop_partial_items_message), confirm)
                .addAction(0, context.getString(R.string.ok), confirm)
                .addAction(0, context.getString(R.string.cancel), cancel)
                .setAutoCancel(true));
    }

    public final void showErrorNotification(int message, PendingIntent intent) {
        show(builder(context.getString(message), intent).setAutoCancel(true));
    }

    public final void showUploadCompleteNotification(PendingIntent intent, int uploaded) {
        show(builder(context.getString(R.string.print_shop_notification_uploaded, uploaded), intent)
                .setAutoCancel(true));
    }

    public final void showCompleteNotification(PendingIntent intent) {
        show(builder(context.getString(R.string.print_shop_notification_complete), intent)
                .setAutoCancel(true));
    }

    public final void clear() {
        notificationUtils.cancelNotification(NOTIFICATION_ID);
        shown = false;
    }

    /** The screen went out of sight: what shows stays; nothing shows until there is news. */
    public final void onActivityStopped() {
        if (!shown) {
            notificationUtils.cancelNotification(NOTIFICATION_ID);
        }
    }
}
