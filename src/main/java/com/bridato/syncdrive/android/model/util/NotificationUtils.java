/*
 * Posts and cancels notifications through the injected NotificationManager. On Lollipop and later,
 * each notification is first marked publicly visible by writing the visibility field, which the
 * static initializer looks up once by reflection. It also supplies a color: black, or white on
 * releases before Lollipop.
 */
package com.bridato.syncdrive.android.model.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Color;
import android.os.Build;

import java.lang.reflect.Field;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NotificationUtils {
    private static Field visibilityField;
    private int color;
    private final NotificationManager notificationManager;

    static {
        // The field is looked up only on Lollipop or later; on older releases it stays null and
        // makeVisible does not touch it.
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            try {
                visibilityField = Notification.class.getDeclaredField("visibility");
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
    }

    @Inject
    public NotificationUtils(NotificationManager notificationManager) {
        this.color = Color.BLACK;
        this.notificationManager = notificationManager;
    }

    public final int getColor() {
        if (Build.VERSION_CODES.LOLLIPOP > Build.VERSION.SDK_INT) {
            // Stores white into the field, so later calls return it too; initColor just runs this
            // once.
            this.color = Color.WHITE;
        }
        return this.color;
    }

    public final void initColor() {
        getColor();
    }

    public static void makeVisible(Notification notification) {
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            try {
                // An access failure is rethrown unchecked, so the notify call that follows is not
                // reached.
                visibilityField.set(notification, Notification.VISIBILITY_PUBLIC);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * @see android.app.NotificationManager#notify(int, Notification)
     */
    public final void notifyWithId(int id, Notification notification) {
        // Visibility is set before notify so the posted notification carries it.
        makeVisible(notification);
        this.notificationManager.notify(id, notification);
    }

    /**
     * @see android.app.NotificationManager#notify(String, int, Notification)
     */
    public final void notifyWithTag(String tag, int id, Notification notification) {
        makeVisible(notification);
        this.notificationManager.notify(tag, id, notification);
    }

    /**
     * @see android.app.NotificationManager#cancel(int)
     */
    public final void cancelNotification(int id) {
        this.notificationManager.cancel(id);
    }
}
