package com.bridato.syncdrive.android.model.nab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.provider.ContactsContract;

import com.bridato.syncdrive.android.model.util.listeners.ConnectivityStateTest;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.BackUpNowTest;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import start.AppGraph;
import start.CloudSignIn;
import start.Host;
import start.SyncHost;
import torsavio.ContactsProviderStandIn;

/**
 * "Back Up Now" with contacts on, for a user signed in from the launcher: SyncService hands the
 * contacts to SyncManagerService, whose engine puts both device contacts on the SyncML server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ContactsBackUpNowTest {

    @Test
    public void backUpNowPutsBothContactsOnTheSyncMlServer() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Activity home = session.signIn();
            Application app = session.app();
            BackUpNowTest.allowedAndCharged(app);
            Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
            NabTestSupport.addDeviceContact(app, "Diaz", "Carla", "5550199");
            NabTestSupport.addDeviceContact(app, "Berg", "Ola", "5550123");
            AppGraph.get(SyncConfigurationPrefHelper.class).setSettingEnabled("contacts.sync", true);
            Host.network(app, Host.Network.WIFI);
            app.sendBroadcast(ConnectivityStateTest.connectivityChange(app));

            home.findViewById(R.id.E).performClick();
            for (long end = System.currentTimeMillis() + 40_000; System.currentTimeMillis() < end
                    && session.syncMl.items(Host.MDN).size() < 2; ) {
                SyncHost.runStartedServices(home);
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                Thread.sleep(50);
            }
            List<String> items = session.syncMl.items(Host.MDN);
            assertEquals(items.toString(), 2, items.size());
            assertTrue(items.toString(), items.toString().contains("N:Diaz;Carla") && items.toString().contains("N:Berg;Ola"));
        }
    }
}
