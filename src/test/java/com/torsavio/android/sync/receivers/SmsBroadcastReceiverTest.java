/*
 * Feeds SMS intents straight into SmsBroadcastReceiver.onReceive and watches the broadcasts
 * recorded by the shadow application. App injects the receiver by reflection with the
 * SyncManagerImpl that setUp builds, plus a log proxy that does nothing. setUp must run first: it
 * grants the cloud permission, writes the "app.state" and "contacts.sync" settings, stores the
 * phone number used as the account name, and creates the engine with an Encryption that returns
 * its input.
 */
package com.torsavio.android.sync.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import com.minonia.android.analytics.Analytics;
import com.minonia.android.di.Injector;
import com.minonia.android.util.Log;
import com.torsavio.android.dsp.session.SessionManagerImpl;
import com.torsavio.android.sync.rpc.ISyncManager;
import com.torsavio.android.sync.service.impl.SyncManagerImpl;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.syncml.sdk.utils.Encryption;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * The server's push SMS ("//F1 ... TYPE=SAS"): the receiver hands it to the sync engine, which asks
 * the app for a server-initiated sync of the account (ACTION_SYNC_PENDING).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SmsBroadcastReceiverTest.App.class)
public class SmsBroadcastReceiverTest {

    /**
     * The action polled for by syncPending; its extras carry the account name and the sync type.
     */
    private static final String SYNC_PENDING = "com.minonia.android.sync.notifications.ACTION_SYNC_PENDING";

    /** The program's application injects the receiver with its sync manager and log. */
    public static class App extends Application implements Injector {
        /**
         * Static, because Robolectric creates App itself: setUp can reach the injected manager
         * only through this field, and must assign it before a receiver is injected.
         */
        static ISyncManager syncManager;

        @Override
        public void inject(Object object) {
            set(object, "syncManager", syncManager);
            set(object, "log", silent(Log.class));
        }

        /**
         * A missing field is skipped, so an object gets whichever of the two services it declares.
         * Access failures are rethrown unchecked.
         */
        private static void set(Object object, String name, Object value) {
            try {
                Field field = object.getClass().getDeclaredField(name);
                field.setAccessible(true);
                field.set(object, value);
            } catch (NoSuchFieldException e) {
                // the object takes no such service
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Builds a proxy that answers false for boolean methods, 0 for int methods and null for the
     * rest.
     */
    private static <T> T silent(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getReturnType() == int.class ? Integer.valueOf(0)
                        : method.getReturnType() == boolean.class ? Boolean.FALSE : null));
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The settings writes below go through a provider whose writes need this permission.
        Shadows.shadowOf(app).grantPermissions("com.brinotix.mediamanager.CLOUD_PERMISSION");
        // a provisioned device with contacts sync on
        ContentProviderUtils.createOrUpdateSetting(app.getContentResolver(), "app.state", 1);
        ContentProviderUtils.createOrUpdateSetting(app.getContentResolver(), "contacts.sync", 1);
        // This number is the account name expected in ACCOUNT_NAME on the pending-sync broadcast.
        new SessionManagerImpl(app).putString("phoneNumber", "15550001");
        // Returns each string unchanged, so stored values read back exactly as written.
        Encryption plain = new Encryption() {
            @Override
            public String encrypt(String s) {
                return s;
            }

            @Override
            public String decrypt(String s) {
                return s;
            }
        };
        // Each test gets a fresh engine, handed to the receiver through App.inject.
        App.syncManager = new SyncManagerImpl(app, silent(Log.class), silent(Analytics.class), plain);
    }

    /**
     * Checks the recorded broadcasts up to 30 times, 100 ms apart, about 3 s. It returns the first
     * match, or null, so a test expecting null always waits the full time.
     */
    private Intent syncPending() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            for (Intent intent : Shadows.shadowOf(app).getBroadcastIntents()) {
                if (SYNC_PENDING.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * The text travels in the "parameters" extra, which is where the receiver reads it in these
     * tests.
     */
    private static Intent sms(String text) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("parameters", text);
        return intent;
    }

    @Test
    public void aPushSmsAsksForAServerInitiatedSync() throws Exception {
        new SmsBroadcastReceiver().onReceive(app, sms("//F1 TYPE=SAS;SRC=contacts"));

        Intent pending = syncPending();
        assertNotNull(pending);
        assertEquals("15550001", pending.getStringExtra("com.minonia.android.sync.extra.ACCOUNT_NAME"));
        // Type 3 marks the server-initiated sync that the push asks for.
        assertEquals(3, pending.getIntExtra("com.torsavio.android.sync.extra.SYNC_TYPE", 0));
    }

    @Test
    public void aPinSmsIsHandedOnAndStartsNoSync() throws Exception {
        new SmsBroadcastReceiver().onReceive(app, sms("//F1 CL=PIN;PIN=4711"));

        Intent pin = null;
        // The loop keeps the last matching broadcast. The test only needs the PIN SMS to be passed
        // on with its text intact.
        for (Intent intent : Shadows.shadowOf(app).getBroadcastIntents()) {
            if ("sncr.intent.action.DIRECTED_SMS_RECEIVED".equals(intent.getAction())) {
                pin = intent;
            }
        }
        assertNotNull(pin);
        assertEquals("//F1 CL=PIN;PIN=4711", pin.getStringExtra("parameters"));
        // A null here means no pending sync was broadcast for the PIN message within the polling
        // time.
        assertNull(syncPending());
    }
}
