package com.bridato.syncdrive.android.ui.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.bridato.syncdrive.android.model.nab.SyncManagerService;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The sync engine's pending-sync broadcast reaches SyncReceiver through its manifest entry and
 * starts SyncManagerService with the account and the triggering intent; an app update marks the
 * local file cache; a broadcast without an action starts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncReceiverTest {

    private Application app;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        shadowApp.clearStartedServices();
    }

    @Test
    public void syncPendingBroadcastStartsTheSyncService() {
        Intent pending = new Intent("com.minonia.android.sync.notifications.ACTION_SYNC_PENDING");
        pending.putExtra("com.minonia.android.sync.extra.ACCOUNT_NAME", "5551234567");
        app.sendBroadcast(pending);
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowApp.getNextStartedService();
        assertEquals(SyncManagerService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.minonia.android.sync.contentHub.service.ReceiverAction", started.getAction());
        assertTrue(started.getBooleanExtra("SYNC_RECEIVER", false));
        assertEquals("5551234567", started.getStringExtra("com.minonia.android.sync.extra.ACCOUNT_NAME"));
        Intent trigger = started.getParcelableExtra("OP_TRIGGER");
        assertEquals(pending.getAction(), trigger.getAction());

        // A retry without an account still starts the service, with no account name.
        app.sendBroadcast(new Intent("com.torsavio.android.sync.notifications.ACTION_RETRY_PENDING"));
        shadowOf(Looper.getMainLooper()).idle();
        started = shadowApp.getNextStartedService();
        assertEquals(SyncManagerService.class.getName(), started.getComponent().getClassName());
        assertFalse(started.hasExtra("com.minonia.android.sync.extra.ACCOUNT_NAME"));
    }

    @Test
    public void packageReplacedMarksTheCacheAndStartsNothing() {
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED,
                Uri.parse("package:" + app.getPackageName()));
        replaced.putExtra(Intent.EXTRA_UID, app.getApplicationInfo().uid);
        // The system sends this one (apps may not): the receiver the manifest names for it gets it.
        List<BroadcastReceiver> receivers = shadowApp.getReceiversForIntent(replaced);
        assertEquals(1, receivers.size());
        receivers.get(0).onReceive(app, replaced);

        assertTrue(app.getSharedPreferences("local_file_cache_initializer", Context.MODE_PRIVATE)
                .getBoolean("package_replaced", false));
        assertNull(shadowApp.getNextStartedService());

        // No action: logged and dropped.
        new SyncReceiver().onReceive(app, new Intent());
        assertNull(shadowApp.getNextStartedService());
    }
}
