/*
 * Creates NotificationBuilder instances from the injected builder factory, pre-filled with a small
 * icon, ticker text and timestamp. Some variants also set flags or a content intent. The
 * convenience methods either delegate to createPrioritizedNotification or call the factory
 * directly. The factory field is filled by field injection after the no-arg constructor, so any
 * method called before injection meets a null field.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import com.bridato.syncdrive.android.ui.R;
import com.minonia.mockable.android.app.NotificationBuilder;
import com.minonia.mockable.android.app.NotificationBuilderFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NotificationFactory {

    @Inject
    NotificationBuilderFactory notificationBuilderFactory;

    @Inject
    public NotificationFactory() {}

    public final NotificationBuilder createNotification(Context context) {
        // FLAG_NO_CLEAR keeps the notification in place when the user clears all notifications;
        // the timestamp is the time of this call.
        return createPrioritizedNotification(R.drawable.cx, context.getString(R.string.tS),
                System.currentTimeMillis(), Notification.FLAG_NO_CLEAR);
    }

    public final NotificationBuilder createWarningNotification(Context context) {
        return createNotificationWithText(context, R.drawable.cx, context.getString(R.string.ri));
    }

    public final NotificationBuilder createStatusNotification(Context context, boolean success) {
        int iconId = R.drawable.cx;
        // success chooses between two ticker strings; unlike the prioritized variants, no flags
        // are set.
        CharSequence tickerText = context.getString(success ? R.string.fT : R.string.fM);
        return notificationBuilderFactory.create()
                .setSmallIcon(iconId)
                .setTicker(tickerText)
                .setWhen(System.currentTimeMillis());
    }

    public final NotificationBuilder createNotificationWithText(Context context, int icon, CharSequence text) {
        // FLAG_AUTO_CANCEL removes the notification when the user taps it.
        return createPrioritizedNotification(icon, text, System.currentTimeMillis(), Notification.FLAG_AUTO_CANCEL);
    }

    public final NotificationBuilder createNotificationWithIntent(Context context, PendingIntent intent) {
        // Tapping fires the given PendingIntent; no flags are set here.
        return notificationBuilderFactory.create()
                .setSmallIcon(R.drawable.cx)
                .setTicker((CharSequence) context.getString(R.string.fX))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(intent);
    }

    /**
     * The caller supplies the timestamp, e.g. the time of a past event, instead of the current
     * time.
     */
    public final NotificationBuilder createTimedNotification(int icon, CharSequence text, long time) {
        return notificationBuilderFactory.create()
                .setSmallIcon(icon)
                .setTicker(text)
                .setWhen(time);
    }

    /**
     * flag is passed to the builder's setFlags unchanged; the wrappers in this class pass
     * FLAG_NO_CLEAR or FLAG_AUTO_CANCEL.
     */
    public final NotificationBuilder createPrioritizedNotification(int icon, CharSequence text, long time, int flag) {
        return notificationBuilderFactory.create()
                .setFlags(flag)
                .setSmallIcon(icon)
                .setTicker(text)
                .setWhen(time);
    }

    public final NotificationBuilder createFailureNotification(Context context) {
        return createNotificationWithText(context, R.drawable.cx, context.getString(R.string.fB));
    }

    public final NotificationBuilder createRetryNotification(Context context) {
        return createNotificationWithText(context, R.drawable.cx, context.getString(R.string.fB));
    }

    public final NotificationBuilder createDefaultNotification(Context context) {
        return createPrioritizedNotification(R.drawable.cx, context.getString(R.string.tS),
                System.currentTimeMillis(), Notification.FLAG_NO_CLEAR);
    }

    /**
     * Bare builder with nothing pre-filled, for callers that set every field themselves.
     */
    public final NotificationBuilder createNotificationBuilder() {
        return notificationBuilderFactory.create();
    }
}
