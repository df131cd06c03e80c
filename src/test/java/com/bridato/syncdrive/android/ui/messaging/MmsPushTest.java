package com.bridato.syncdrive.android.ui.messaging;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Telephony;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowContentResolver;

import start.CloudSignIn;
import start.Host;
import start.SyncHost;
import torsavio.MmsProviderStandIn;

/**
 * An MMS for a user signed in from the launcher, the app being the default SMS app (a messages
 * restore switches its default-SMS parts on): the MMS centre's push (an M-Notification.ind) reaches
 * PushReceiver, which stores the notification in the conversation the device's threads provider
 * allocates for the sender, and the transaction service the system runs fetches the message from the
 * centre into the inbox.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MmsPushTest {

    @Test
    public void aPushedNotificationsMessageIsFetchedIntoTheInbox() throws Exception {
        byte[] message = TransactionServiceTest.message();
        HttpServer mmsc = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mmsc.createContext("/", exchange -> {
            boolean known = exchange.getRequestURI().toString().equals("/mms?id=T1");
            exchange.sendResponseHeaders(known ? 200 : 404, known ? message.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (known) {
                    out.write(message);
                }
            }
        });
        mmsc.start();
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            session.signIn();
            Application app = session.app();
            MmsProviderStandIn store = (MmsProviderStandIn) ShadowContentResolver.getProvider(Telephony.Mms.CONTENT_URI);
            // the messages restore made the app the default SMS app (RestoreActionFragment.checkDefaultSmsApp)
            app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, PushReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

            // the device hands the centre's push to the default SMS app
            Host.deliverToReceivers(app, new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
                    .setPackage(app.getPackageName()).setType("application/vnd.wap.mms-message")
                    .putExtra("data", PushReceiverTest.notification("http://127.0.0.1:" + mmsc.getAddress().getPort() + "/mms?id=")));
            for (int i = 0; i < 100 && (store.messages().isEmpty()
                    || store.messages().get(0).getAsInteger(Telephony.BaseMmsColumns.MESSAGE_TYPE) != 132); i++) {
                SyncHost.runStartedServices(app);
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }

            // the notification gave way to the message fetched, in the sender's conversation
            assertEquals(1, store.messages().size());
            ContentValues fetched = store.messages().get(0);
            assertEquals(132, (int) fetched.getAsInteger(Telephony.BaseMmsColumns.MESSAGE_TYPE));
            assertEquals("/inbox", fetched.getAsString("box"));
            assertEquals("Hi", fetched.getAsString(Telephony.BaseMmsColumns.SUBJECT));
            assertEquals("hello", store.parts().get(0).getAsString(Telephony.Mms.Part.TEXT));
            assertEquals("see you", store.parts().get(1).getAsString(Telephony.Mms.Part.TEXT));
            assertEquals(Telephony.Threads.getOrCreateThreadId(app, "+15550100"),
                    (long) fetched.getAsLong(Telephony.BaseMmsColumns.THREAD_ID));
        } finally {
            mmsc.stop(0);
        }
    }
}
