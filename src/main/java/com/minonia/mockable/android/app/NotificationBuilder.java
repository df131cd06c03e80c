/*
 * Wraps notification building behind one chainable API that hides which platform builder is in
 * use. The constructor asks the injected Build once whether the device is Oreo or later and
 * creates either the framework Notification.Builder or the support-library
 * NotificationCompat.Builder. Each setter asks again, forwards to that same builder and returns
 * this so calls can be chained. Extra notification flags are only recorded by setFlags and are
 * applied in build. On Oreo or later, build also makes sure a notification channel exists before
 * building.
 */
package com.minonia.mockable.android.app;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.minonia.mockable.android.os.Build;

public class NotificationBuilder {
    /**
     * Set only when the device is Oreo or later; otherwise it stays null and compatBuilder is used
     * instead.
     */
    private Notification.Builder frameworkBuilder;
    /**
     * Set only before Oreo, so exactly one of the two builders is non-null for the life of this
     * object.
     */
    private NotificationCompat.Builder compatBuilder;
    /**
     * Consulted on every call, so it must give the same answer as at construction, or a setter
     * would use the builder that was never created.
     */
    private Build build;
    private NotificationManager notificationManager;
    /**
     * Extra bits ORed into Notification.flags by build; while it stays 0, the built notification's
     * flags are left unchanged.
     */
    private int flags;

    /**
     * The context is passed straight to the chosen builder and not kept; build and
     * notificationManager are kept for the later setter and build calls.
     */
    public NotificationBuilder(Context context, Build build, NotificationManager notificationManager) {
        this.build = build;
        this.notificationManager = notificationManager;

        if (this.build.isOreoOrLater()) {
            frameworkBuilder = new Notification.Builder(context);
        } else {
            compatBuilder = new NotificationCompat.Builder(context);
        }
    }

    public final NotificationBuilder setSmallIcon(int icon) {
        if (build.isOreoOrLater()) {
            frameworkBuilder.setSmallIcon(icon);
        } else {
            compatBuilder.setSmallIcon(icon);
        }
        return this;
    }

    public final NotificationBuilder setLargeIcon(Bitmap icon) {
        if (build.isOreoOrLater()) {
            frameworkBuilder.setLargeIcon(icon);
        } else {
            compatBuilder.setLargeIcon(icon);
        }
        return this;
    }

    public final NotificationBuilder setTicker(CharSequence ticker) {
        if (build.isOreoOrLater()) {
            frameworkBuilder.setTicker(ticker);
        } else {
            compatBuilder.setTicker(ticker);
        }
        return this;
    }

    public final NotificationBuilder setContentTitle(CharSequence title) {
        if (build.isOreoOrLater()) {
            frameworkBuilder.setContentTitle(title);
        } else {
            compatBuilder.setContentTitle(title);
        }
        return this;
    }

    public final NotificationBuilder setContentText(CharSequence text) {
        if (build.isOreoOrLater()) {
            frameworkBuilder.setContentText(text);
        } else {
            compatBuilder.setContentText(text);
        }
        return this;
    }

    public final NotificationBuilder setContent(RemoteViews remoteView) {
        if (build.isOreoOrLater()) {
            frameworkBuilder.setContent(remoteView);
        } else {
            compatBuilder.setContent(remoteView);
        }
        return this;
    }

    public final NotificationBuilder setContentIntent(PendingIntent contentIntent) {
        if (build.isOreoOrLater()) {
            frameworkBuilder.setContentIntent(contentIntent);
        } else {
            compatBuilder.setContentIntent(contentIntent);
        }
        return this;
    }

    public final NotificationBuilder setDeleteIntent(PendingIntent deleteIntent) {
        if (build.isOreoOrLater()) {
            frameworkBuilder.setDeleteIntent(deleteIntent);
        } else {
            compatBuilder.setDeleteIntent(deleteIntent);
        }
        return this;
    }

    /**
     * A builder holds a single style, so a later setBigText or setBigPicture call replaces the
     * style installed here.
     */
    public final NotificationBuilder setBigText(CharSequence text) {
        if (build.isOreoOrLater()) {
            Notification.BigTextStyle style = new Notification.BigTextStyle().bigText(text);
            frameworkBuilder.setStyle(style);
        } else {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(text);
            compatBuilder.setStyle(style);
        }
        return this;
    }

    /**
     * The title becomes the summary text of the expanded picture view, not the content title.
     */
    public final NotificationBuilder setBigPicture(CharSequence title, Bitmap bitmap) {
        if (build.isOreoOrLater()) {
            Notification.BigPictureStyle style = new Notification.BigPictureStyle().bigPicture(bitmap).setSummaryText(title);
            frameworkBuilder.setStyle(style);
        } else {
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(title);
            compatBuilder.setStyle(style);
        }
        return this;
    }

    public final NotificationBuilder setWhen(long when) {
        if (build.isOreoOrLater()) {
            frameworkBuilder.setWhen(when);
        } else {
            compatBuilder.setWhen(when);
        }
        return this;
    }

    public final NotificationBuilder setHighPriority(int priority) {
        if (build.isOreoOrLater()) {
            frameworkBuilder.setPriority(Notification.PRIORITY_MAX);
        } else {
            compatBuilder.setPriority(Notification.PRIORITY_MAX);
        }
        return this;
    }

    public final NotificationBuilder setDefaults(int defaults) {
        if (build.isOreoOrLater()) {
            frameworkBuilder.setDefaults(defaults);
        } else {
            compatBuilder.setDefaults(defaults);
        }
        return this;
    }

    /**
     * The framework call runs only on the Oreo-or-later branch, so its API level is always met
     * there.
     */
    @SuppressLint("NewApi")
    public final NotificationBuilder setVisibility(int visibility) {
        if (build.isOreoOrLater()) {
            frameworkBuilder.setVisibility(visibility);
        } else {
            compatBuilder.setVisibility(visibility);
        }
        return this;
    }

    @SuppressLint("NewApi")
    public final NotificationBuilder setGroup(String groupKey) {
        if (build.isOreoOrLater()) {
            frameworkBuilder.setGroup(groupKey);
        } else {
            compatBuilder.setGroup(groupKey);
        }
        return this;
    }

    public final NotificationBuilder addAction(int icon, CharSequence title, PendingIntent intent) {
        if (build.isOreoOrLater()) {
            frameworkBuilder.addAction(icon, title, intent);
        } else {
            compatBuilder.addAction(icon, title, intent);
        }
        return this;
    }

    public final NotificationBuilder setAutoCancel(boolean autoCancel) {
        if (build.isOreoOrLater()) {
            frameworkBuilder.setAutoCancel(autoCancel);
        } else {
            compatBuilder.setAutoCancel(autoCancel);
        }
        return this;
    }

    public final NotificationBuilder setOngoing(boolean ongoing) {
        if (build.isOreoOrLater()) {
            frameworkBuilder.setOngoing(ongoing);
        } else {
            compatBuilder.setOngoing(ongoing);
        }
        return this;
    }

    /**
     * Only records the value; a second call overwrites the first, and the value is merged into the
     * notification in build after the builder has set its own flags.
     */
    public final NotificationBuilder setFlags(int flags) {
        this.flags = flags;
        return this;
    }

    /**
     * Builds the notification, creating its channel first where needed.
     */
    @SuppressLint("NewApi")
    public final Notification build() {
        Notification notification;
        if (build.isOreoOrLater()) {
            // The id is fixed, so every notification built on Oreo or later goes to the same
            // channel.
            String id = "cloud_channel_009";
            // The channel is created only if the manager has none with this id, so repeated builds
            // reuse the existing channel and leave its settings as they are.
            if (this.build.isOreoOrLater() && notificationManager.getNotificationChannel(id) == null) {
                NotificationChannel notificationChannel = new NotificationChannel(id, "Acme Storage", NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setDescription("AcmeStorageNotifications");
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.enableVibration(false);
                notificationChannel.setVibrationPattern(null);
                this.notificationManager.createNotificationChannel(notificationChannel);
            }
            // Without a channel id, a notification posted on Oreo or later would not be assigned
            // to the channel created above.
            frameworkBuilder.setChannelId(id);
            notification = frameworkBuilder.build();
        } else {
            notification = compatBuilder.build();
        }
        // OR keeps the flags the builder already set: if setAutoCancel(true) produced
        // FLAG_AUTO_CANCEL and setFlags was given FLAG_NO_CLEAR, both bits end up set.
        notification.flags |= flags;
        return notification;
    }
}
