package com.torsavio.android.sync.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.Settings;

import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;
import com.bridato.syncdrive.android.model.nab.NabTestSupport;
import com.torsavio.android.dsp.session.SessionManagerImpl;
import com.torsavio.android.sync.provider.CHDataclassesProviderTest;
import com.torsavio.android.sync.rpc.IOperation;
import com.torsavio.android.sync.rpc.OperationResult;
import com.torsavio.syncml.sdk.utils.Encryption;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import torsavio.ContactsProviderStandIn;
import wsg.SyncMlServer;
import wsg.WsgServer;

/**
 * Contact backup and sync over SyncML 1.2 from the sync engine's entry: doSynchronize's operation
 * runs "sp/action/sync" through SyncHandler, the contacts SyncManager, ClientCoreImpl, the contacts
 * DAO and the OkHttp transport to the SyncML stand-in (stubs/wsg), which checks the credentials
 * against the nab tokens of the wsg stand-in, and against the contacts provider stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CHDataclassesProviderTest.InjectingApp.class)
public class SyncManagerImplContactSyncTest {

    private WsgServer wsg;
    private SyncMlServer server;
    private Application app;
    private SessionManagerImpl session;

    private static <T> T silent(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getReturnType() == int.class ? Integer.valueOf(0)
                        : method.getReturnType() == boolean.class ? Boolean.FALSE : null));
    }

    private static String cloudContact(String source, String name, String line) {
        return "BEGIN:VCARD\r\nVERSION:2.1\r\nX-F1-HISTORY:1\r\nN:" + name + "\r\n" + line + "\r\nEND:VCARD\r\n"
                + "BEGIN:VCARD\r\nVERSION:2.1\r\nX-F1-HSOURCE:;;;" + source + ";F1-NAB;;A\r\nN:" + name + "\r\n" + line
                + "\r\nEND:VCARD\r\n";
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        Shadows.shadowOf(app).grantPermissions("com.brinotix.mediamanager.CLOUD_PERMISSION");
        AccountManager.get(app).addAccountExplicitly(new Account("Cloud", "com.brinotix.mediamanager.account"), null, null);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");

        wsg = WsgServer.start();
        wsg.putAccount("15550001", "tok-1", "alice@example.org", true);
        server = SyncMlServer.start(wsg);
        server.addItem("15550001", "text/x-vcard", cloudContact("s1", "Smith;Anna;;;", "TEL;CELL:5550101"));
        server.addItem("15550001", "text/x-vcard", cloudContact("s2", "Jones;Bob;;;", "EMAIL;INTERNET;HOME:bob@example.org"));
        // the engine takes the servers' addresses from its system info, here the JVM's properties
        System.setProperty("sm_connection_url", server.baseUrl());
        System.setProperty("wsg_connection_url", wsg.baseUrl());

        // a provisioned device that already registered its endpoint
        session = new SessionManagerImpl(app);
        session.putBoolean("phProvisionState", true);
        session.putString("phoneNumber", "15550001");
        session.putString("nabToken", "tok-1");
        session.putString("ProvisionHandler/version", android.os.Build.VERSION.RELEASE);
        session.putInt("smSupportedDataClasses", 1);
        session.putBoolean("smEncodingXML", true);

        // one contact of the device's own
        NabTestSupport.addDeviceContact(app, "Diaz", "Carla", "5550199");
    }

    @After
    public void tearDown() {
        System.clearProperty("sm_connection_url");
        System.clearProperty("wsg_connection_url");
        server.stop();
        wsg.stop();
    }

    private SyncManagerImpl engine() throws Exception {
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
        return new SyncManagerImpl(app, silent(Log.class), silent(Analytics.class), plain);
    }

    private OperationResult sync() throws Exception {
        return sync("15550001", false);
    }

    private OperationResult sync(String accountName, boolean full) throws Exception {
        SyncManagerImpl syncManager = engine();
        Map<String, Object> properties = new HashMap<>();
        properties.put("accountName", accountName);
        if (full) {
            properties.put("FULL_SYNC", Boolean.TRUE);
        }
        properties.put("com.torsavio.android.sync.extra.SYNC_TYPE", Integer.valueOf(1));
        IOperation operation = syncManager.doSynchronize(properties, null);
        operation.start();
        return operation.join();
    }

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

    @Test
    public void theDevicesContactIsBackedUpAndTheServersAreRestored() throws Exception {
        OperationResult result = sync();

        assertEquals(0, result.getCode());
        assertEquals(server.baseUrl() + "/syncml", ((String) result.getExtras().get("smSyncBoxUrl")).split("\\?")[0]);
        List<String> items = server.items("15550001");
        assertEquals(3, items.size());
        String backedUp = items.get(2);
        assertTrue(backedUp, backedUp.contains("N:Diaz;Carla") && backedUp.contains("TEL;CELL:5550199"));
        // each of the three is mapped to a local id of this device
        assertEquals(3, server.mappings("15550001", "a1b2c3d4").size());
        List<String> names = deviceNames();
        assertTrue(names.toString(), names.contains("Anna Smith@Cloud") && names.contains("Anna Smith@Phone"));
        assertTrue(names.toString(), names.contains("Bob Jones@Cloud") && names.contains("Carla Diaz@Phone"));
    }

    @Test
    public void aWbxmlSessionSyncsTheSameContacts() throws Exception {
        session.putBoolean("smEncodingXML", false);
        OperationResult result = sync();

        assertEquals(0, result.getCode());
        assertEquals(3, server.items("15550001").size());
        assertTrue(server.items("15550001").get(2).contains("N:Diaz;Carla"));
        List<String> names = deviceNames();
        assertTrue(names.toString(), names.contains("Anna Smith@Phone") && names.contains("Bob Jones@Phone"));
    }

    /**
     * A new account from the engine's entry: the summary fetches its first tokens (the device's
     * SSO token, here the engine's emulated one), the account is created and, once the server
     * reports it provisioned, gets this device's endpoint; the device's two contacts are backed up
     * and, after the device lost them, a full sync brings them back. The provisioning waits 30 s (Thread.sleep) before it
     * asks for the summary again, in real time.
     */
    @Test
    public void aNewAccountIsProvisionedAndItsBackedUpContactsAreRestored() throws Exception {
        // the engine's system info reads the session first: an SSO client (the emulated token the
        // engine takes in place of the device's login client) and the device's number
        session.putString("device_sso_client", "true");
        session.putString("f1.emulate.sso_token", "sso-15550003");
        session.putString("device_mdn", "15550003");
        session.putBoolean("phProvisionState", false);
        session.remove("nabToken");
        session.putString("phoneNumber", "15550003");
        session.putString("authType", "MDN");
        NabTestSupport.addDeviceContact(app, "Evans", "Dan", "5550177");
        Map<String, Object> properties = new HashMap<>();
        properties.put("accountName", "15550003");
        IOperation summary = engine().doGetAccountSummary(properties);
        summary.start();
        assertEquals(0, summary.join().getCode());
        assertEquals(wsg.nabToken("15550003"), session.getString("nabToken", null));
        assertEquals("true", session.getString("needProvision", null));

        properties = new HashMap<>();
        properties.put("accountName", "15550003");
        IOperation provision = engine().doProvision(properties);
        provision.start();
        assertEquals(0, provision.join().getCode());
        assertTrue(wsg.isProvisioned("15550003"));
        assertEquals("cloud-24-a1b2c3d4", wsg.endpoints("15550003").get("cloud"));

        assertEquals(0, sync("15550003", false).getCode());
        List<String> items = server.items("15550003");
        assertEquals(items.toString(), 2, items.size());

        // the device loses its contacts (wiped, not deleted by the user), and a full sync restores them
        app.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), null, null);
        assertEquals(0, deviceNames().size());
        assertEquals(0, sync("15550003", true).getCode());
        List<String> names = deviceNames();
        assertEquals(2, names.size());
        assertTrue(names.toString(), names.contains("Carla Diaz@Phone") && names.contains("Dan Evans@Phone"));
        assertEquals(2, server.items("15550003").size());
    }

    @Test
    public void aStaleTokenIsRefusedAndNothingIsRestored() throws Exception {
        session.putString("nabToken", "stale");
        OperationResult result = sync();

        assertEquals(3, result.getCode());
        // the server's "Nab Token Invalid"
        assertEquals(434, result.getData());
        assertEquals(2, server.items("15550001").size());
        assertEquals(1, deviceNames().size());
    }
}
