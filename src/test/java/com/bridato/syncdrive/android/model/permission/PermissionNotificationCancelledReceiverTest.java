/*
 * Verifies that PermissionNotificationCancelledReceiver, on its cancellation action, fires the
 * PendingIntent carried in the broadcast. That answer holds the request's code, its permissions
 * and one denied result per permission. A broadcast with another action, sent straight to the
 * receiver, must produce no answer. A receiver registered by the test collects whatever the
 * callback delivers, and the main looper is drained before anything is checked.
 */
package com.bridato.syncdrive.android.model.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/** Dismissing the background permission notification answers its request as denied. */
@RunWith(RobolectricTestRunner.class)
public class PermissionNotificationCancelledReceiverTest {

    @Test
    public void dismissedNotificationDeniesEveryPermissionOfTheRequest() {
        Application app = RuntimeEnvironment.getApplication();
        // Collects every intent the callback delivers; the size check later shows the second
        // broadcast added none.
        List<Intent> answers = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, new IntentFilter("test.PERMISSION_RESULT"));
        // FLAG_MUTABLE lets whoever sends this PendingIntent fill in extras. That is how the
        // request code, permissions and results reach the collected intent.
        PendingIntent callback = PendingIntent.getBroadcast(app, 0, new Intent("test.PERMISSION_RESULT"),
                PendingIntent.FLAG_MUTABLE);
        // Request code 7 is the value read back from the answer below.
        PermissionRequest request = new PermissionRequest(7, "Contacts", "Needed to back up contacts",
                PermissionConstant.storageContactsPermissions);

        app.sendBroadcast(new Intent("com.minonia.syncdrive.action.NOTIFICATION_CANCELLED")
                .putExtra("com.minonia.syncdrive.extra.PERMISSION_CALLBACK", callback)
                .putExtra("com.minonia.syncdrive.extra.PERMISSION_REQUEST", request));
        // another action reaching the receiver is not its business
        app.sendBroadcast(new Intent("com.minonia.syncdrive.action.OTHER")
                .setClass(app, PermissionNotificationCancelledReceiver.class));
        // Broadcasts, including the one the PendingIntent fires, are dispatched on the main
        // looper. It is run until idle before the answers are read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, answers.size());
        Intent answer = answers.get(0);
        assertEquals(7, answer.getIntExtra("com.bridato.syncdrive.android.permission.extra.REQUEST_CODE", -1));
        String[] asked = answer.getStringArrayExtra("com.bridato.syncdrive.android.permission.extra.PERMISSIONS");
        assertArrayEquals(PermissionConstant.storageContactsPermissions, asked);
        int[] results = answer.getIntArrayExtra("com.bridato.syncdrive.android.permission.extra.GRANT_RESULTS");
        assertNotNull(results);
        // One result per asked permission, and each is checked to be PERMISSION_DENIED.
        assertEquals(asked.length, results.length);
        for (int result : results) {
            assertEquals(PackageManager.PERMISSION_DENIED, result);
        }
    }
}
