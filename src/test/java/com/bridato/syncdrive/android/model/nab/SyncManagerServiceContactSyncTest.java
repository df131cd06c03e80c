/*
 * setUp creates the app's services, registers a contacts provider, adds the Cloud account and sets
 * app.state and contacts.sync to 1. It then starts the WSG and SyncML servers seeded with two
 * vCard items for account 15550001. A provisioned session pointing at both servers is stored, the
 * phone's line number is set to the account number and one device contact is added. Two tests
 * start SyncManagerService with syncRequest() and then inspect the server's items, the device's
 * contact names and the posted notifications. The third drives NabSyncServiceHandler directly and
 * waits for its callback. tearDown clears the property and stops the SyncML server before the WSG
 * server it was started against.
 */
package com.bridato.syncdrive.android.model.nab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;

import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.torsavio.android.dsp.session.SessionManagerImpl;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.syncml.sdk.utils.Encryption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNotificationManager;

import start.AppGraph;
import start.Host;
import torsavio.ContactsProviderStandIn;
import wsg.SyncMlServer;
import wsg.WsgServer;

/**
 * The contacts sync the app asks its SyncManagerService for (the intent the sync receiver sends
 * when the engine's schedule or the server's push asks for a sync): the service runs the engine's
 * contact sync over SyncML against the stand-ins, backs up the device's contact, restores the
 * server's two and refreshes the account's statistics. A device whose number changed syncs nothing
 * and tells the app (15), which shows its account error. The service is injected by SyncDrive's graph.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SyncManagerServiceContactSyncTest {

    /**
     * Builds two vCard 2.1 records joined by CRLF that share the N value and one extra property
     * line. The first carries X-F1-HISTORY:1 and the second an X-F1-HSOURCE whose fourth field is
     * source, for example "s1".
     */
    private static String cloudContact(String source, String name, String line) {
        return "BEGIN:VCARD\r\nVERSION:2.1\r\nX-F1-HISTORY:1\r\nN:" + name + "\r\n" + line + "\r\nEND:VCARD\r\n"
                + "BEGIN:VCARD\r\nVERSION:2.1\r\nX-F1-HSOURCE:;;;" + source + ";F1-NAB;;A\r\nN:" + name + "\r\n" + line
                + "\r\nEND:VCARD\r\n";
    }

    private WsgServer wsg;
    private SyncMlServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // the app binds SyncManagerService as it starts: the host hands it the service's binder
        List<Service> services = Host.bindServices();
        app = RuntimeEnvironment.getApplication();
        Host.createServices(app, services);
        // Registers the provider class under the contacts authority, so the resolver queries in
        // this test and in the engine reach it.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        Shadows.shadowOf(app).grantPermissions("com.brinotix.mediamanager.CLOUD_PERMISSION");
        // The account is named Cloud, which is why restored contacts read as "…@Cloud" in
        // deviceNames.
        AccountManager.get(app).addAccountExplicitly(new Account("Cloud", "com.brinotix.mediamanager.account"), null, null);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        ContentProviderUtils.createOrUpdateSetting(app.getContentResolver(), "app.state", 1);
        ContentProviderUtils.createOrUpdateSetting(app.getContentResolver(), "contacts.sync", 1);

        wsg = NabTestSupport.startWsg();
        server = SyncMlServer.start(wsg);
        // Two seeded items set the counts the tests expect: three after the device contact is
        // backed up, two when nothing syncs.
        server.addItem("15550001", "text/x-vcard", cloudContact("s1", "Smith;Anna;;;", "TEL;CELL:5550101"));
        server.addItem("15550001", "text/x-vcard", cloudContact("s2", "Jones;Bob;;;", "EMAIL;INTERNET;HOME:bob@example.org"));
        System.setProperty("sm_connection_url", server.baseUrl());

        // a provisioned device that registered its endpoint; this device's number is the account's
        SessionManagerImpl session = new SessionManagerImpl(app);
        session.putBoolean("phProvisionState", true);
        session.putString("phoneNumber", "15550001");
        // The token is encrypted with the app's own Encryption and matches the one startWsg
        // registers for the account.
        session.putString("nabToken", AppGraph.get(Encryption.class).encrypt("tok-1"));
        session.putString("wsg_connection_url", wsg.baseUrl());
        session.putString("sm_connection_url", server.baseUrl());
        session.putString("ProvisionHandler/version", android.os.Build.VERSION.RELEASE);
        session.putInt("smSupportedDataClasses", 1);
        session.putBoolean("smEncodingXML", true);
        app.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).edit().putString("user_name", "15550001").apply();
        Shadows.shadowOf((android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setLine1Number("15550001");
        NabTestSupport.addDeviceContact(app, "Diaz", "Carla", "5550199");

    }

    @After
    public void tearDown() {
        System.clearProperty("sm_connection_url");
        server.stop();
        NabTestSupport.stopWsg(wsg);
    }

    /**
     * Reads every structured-name row ordered by raw contact id. data2 is the given name and data3
     * the family name, giving entries like "given family@account".
     */
    private List<String> deviceNames() {
        List<String> names = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {"data2", "data3", "account_name"},
                "mimetype=?", new String[] {"vnd.android.cursor.item/name"}, "raw_contact_id")) {
            while (c.moveToNext()) {
                names.add(c.getString(0) + " " + c.getString(1) + "@" + c.getString(2));
            }
        }
        return names;
    }

    /** The intent the app's sync receiver starts the service with, for the engine's sync request. */
    private static Intent syncRequest() {
        // The engine's pending-sync intent is nested as the OP_TRIGGER extra, and the account name
        // is set on both intents.
        Intent pending = new Intent("com.minonia.android.sync.notifications.ACTION_SYNC_PENDING");
        pending.putExtra("com.minonia.android.sync.extra.ACCOUNT_NAME", "15550001");
        pending.putExtra("com.torsavio.android.sync.extra.SYNC_TYPE", 2);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SyncManagerService.class);
        intent.setAction("com.minonia.android.sync.contentHub.service.ReceiverAction");
        intent.putExtra("SYNC_RECEIVER", true);
        intent.putExtra("com.minonia.android.sync.extra.ACCOUNT_NAME", "15550001");
        intent.putExtra("OP_TRIGGER", pending);
        return intent;
    }

    private ShadowNotificationManager notifications() {
        return Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Polls up to 300 times at 100 ms (about 30 s) and returns silently on timeout, leaving the
     * assertions that follow to fail.
     */
    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void theServiceSyncsTheDevicesContactsWithTheServer() throws Exception {
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(SyncManagerService.class, syncRequest()).create().startCommand(0, 1);

        // Waits for both directions: the upload of the device contact and the restore of a server
        // contact.
        waitFor(() -> 3 == server.items("15550001").size() && deviceNames().contains("Bob Jones@Cloud"));
        List<String> items = server.items("15550001");
        assertEquals(3, items.size());
        // The device contact is appended after the two seeded items, so it is the third.
        assertTrue(items.get(2), items.get(2).contains("N:Diaz;Carla") && items.get(2).contains("TEL;CELL:5550199"));
        List<String> names = deviceNames();
        assertTrue(names.toString(), names.contains("Anna Smith@Cloud") && names.contains("Bob Jones@Cloud"));
        assertTrue(names.toString(), names.contains("Carla Diaz@Phone"));
        // A successful sync posts no notification.
        assertEquals(0, notifications().size());
    }

    @Test
    public void aDeviceWhoseNumberChangedSyncsNothing() throws Exception {
        app.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).edit().putBoolean("MDN_CHANGED_RESET_APP", true).apply();

        // The assertions run straight after startCommand without polling, so they check that
        // nothing was uploaded or restored.
        Robolectric.buildService(SyncManagerService.class, syncRequest()).create().startCommand(0, 1);

        assertEquals(2, server.items("15550001").size());
        // the app is told (15): its account error notification
        assertEquals(1, notifications().size());
        assertTrue(deviceNames().toString(), !deviceNames().contains("Anna Smith@Cloud"));
    }

    @Test
    public void aCallThatGetsNoResultIsToldAsAFailure() throws Exception {
        // A copy-on-write list because callbacks may arrive on another thread while the test
        // thread reads it.
        final List<Object> heard = new CopyOnWriteArrayList<>();
        NabSyncServiceHandler handler = AppGraph.get(NabSyncServiceHandlerFactory.class).create(
                new NabCallback() {
                    @Override
                    public void onNabCallSuccess(int operation, Map<String, Object> result) {
                        heard.add(operation);
                    }

                    @Override
                    public void onNabCallFail(NabException exception) {
                        heard.add(exception);
                    }
                });
        // the push registration with no registration id: the service answers nothing
        handler.makeServiceCall(10, new HashMap<String, Object>());
        // Sleeps and then idles the main looper on each of up to 300 rounds, so callbacks posted
        // to the main thread are delivered.
        for (int i = 0; i < 300 && heard.isEmpty(); i++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one callback, and it is the failure path rather than a success.
        assertEquals(1, heard.size());
        assertTrue(heard.toString(), heard.get(0) instanceof NabException);
    }
}
