/*
 * Builds NotificationFactory outside the app's dependency graph. builderFactory creates a
 * NotificationBuilderFactory through its no-argument constructor, and set fills its build, context
 * and notificationManager fields by reflection. The test then builds the running, failure and
 * status notifications and checks their ticker text and flags. Finally it posts two of them to the
 * shadowed NotificationManager.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.minonia.mockable.android.app.NotificationBuilderFactory;
import com.minonia.mockable.android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/** Transfer notifications: the running one stays until done, failures clear on a tap, and the ticker tells the outcome. */
@RunWith(RobolectricTestRunner.class)
public class NotificationFactoryTest {

    /** The graph's field injection of the builder factory, done by hand. */
    private static NotificationBuilderFactory builderFactory(Context context) throws Exception {
        // getDeclaredConstructor also finds a non-public constructor; it throws
        // NoSuchMethodException if no no-argument constructor exists.
        Constructor<NotificationBuilderFactory> constructor = NotificationBuilderFactory.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        NotificationBuilderFactory factory = constructor.newInstance();
        set(factory, "build", new Build());
        set(factory, "context", context);
        set(factory, "notificationManager", context.getSystemService(NotificationManager.class));
        return factory;
    }

    /**
     * getDeclaredField searches only the target's own class, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void transferNotificationsTellTheirState() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NotificationFactory factory = new NotificationFactory();
        // The builder factory is assigned straight to the field, so this must happen before any
        // create call.
        factory.notificationBuilderFactory = builderFactory(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);

        Notification running = factory.createNotification(context).build();
        assertEquals("Uploading…", running.tickerText.toString());
        // Masking isolates one flag bit, so other flags the builder sets do not affect the
        // comparison.
        assertEquals(Notification.FLAG_NO_CLEAR, running.flags & Notification.FLAG_NO_CLEAR);

        Notification failed = factory.createFailureNotification(context).build();
        assertEquals("Upload cancelled", failed.tickerText.toString());
        // A failure notification is cancelled on tap and, unlike the running one, has no NO_CLEAR
        // bit.
        assertEquals(Notification.FLAG_AUTO_CANCEL, failed.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals(0, failed.flags & Notification.FLAG_NO_CLEAR);

        assertEquals("Upload complete", factory.createStatusNotification(context, true).build().tickerText.toString());
        assertEquals("Upload failed", factory.createStatusNotification(context, false).build().tickerText.toString());
        // A non-zero resource id shows that the small icon comes from a resource.
        assertNotEquals(0, running.getSmallIcon().getResId());

        manager.notify(1, running);
        manager.notify(2, failed);
        // The two ids differ, so both notifications stay; posting under the same id would replace
        // the first.
        assertEquals(2, Shadows.shadowOf(manager).getAllNotifications().size());
    }
}
