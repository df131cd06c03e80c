/*
 * Drives SyncManagerImpl's account operations against a local WsgServer over HTTP and checks both
 * sides: what the server recorded and what the engine wrote into the SessionManagerImpl session.
 * Each test gets a fresh server holding two accounts, and a session preset as a provisioned device
 * holding tok-1. The test then changes session keys or the operation's properties and calls start
 * and then join on the returned IOperation. Successful runs return code 0, and refused ones return
 * 3 with a number in getData. Logging and analytics are silent proxies and encryption is identity,
 * so stored tokens compare as plain strings.
 */
package com.torsavio.android.sync.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;
import com.torsavio.android.dsp.session.SessionManagerImpl;
import com.torsavio.android.sync.provider.CHDataclassesProviderTest;
import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.sync.rpc.IOperation;
import com.torsavio.android.sync.rpc.OperationResult;
import com.torsavio.syncml.sdk.utils.Encryption;

import java.io.DataOutputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import wsg.WsgServer;

/**
 * The account summary, tokens and provisioning jobs from the sync engine's entry: SyncManagerImpl
 * registers the engine's services (SystemRegistration), and the operations of doGetAccountSummary
 * and doProvision run through WsgProvisionHandler (with TokenHandler's getTokens on a device not yet
 * provisioned, and WsgPostProvisionHandler), WsgService, the wsg tasks, WsgManager and the OkHttp
 * transport to the wsg stand-in (stubs/wsg).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CHDataclassesProviderTest.InjectingApp.class)
public class SyncManagerImplWsgTest {

    /**
     * Started anew in each setUp and stopped in tearDown; its baseUrl reaches the engine only
     * through the wsg_connection_url system property.
     */
    private WsgServer server;
    private String lcid1;
    private String lcid2;
    private SessionManagerImpl session;
    private SyncManagerImpl syncManager;
    private Application app;

    /** The app's Encryption joins with the app; tokens are kept as they are here. */
    private static Encryption plain() {
        // Both directions return the input unchanged, so "tok-1" encrypts and decrypts to "tok-1".
        return new Encryption() {
            @Override
            public String encrypt(String s) {
                return s;
            }

            @Override
            public String decrypt(String s) {
                return s;
            }
        };
    }

    /**
     * Builds a do-nothing implementation of an interface: each call returns 0 for an int result,
     * false for a boolean one and null for anything else, so the engine's Log and Analytics calls
     * have no effect. toString, hashCode and equals on the proxy go through the same handler.
     */
    private static <T> T silent(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getReturnType() == int.class ? Integer.valueOf(0)
                        : method.getReturnType() == boolean.class ? Boolean.FALSE : null));
    }

    @Before
    public void setUp() throws Exception {
        server = WsgServer.start();
        // The last argument maps inversely to the needProvision value the summary stores: account
        // 1 passes true and the first test reads "false", account 2 passes false and reads "true".
        lcid1 = server.putAccount("15550001", "tok-1", "alice@example.org", true);
        lcid2 = server.putAccount("15550002", "tok-2", "bob@example.org", false);

        app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions("com.brinotix.mediamanager.CLOUD_PERMISSION");
        // This ANDROID_ID comes back as the tail of the endpoint "cloud-24-a1b2c3d4" that the
        // provisioning tests expect.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4");
        session = new SessionManagerImpl(app);
        // the engine takes the server's address from its system info, here the JVM's properties
        System.setProperty("wsg_connection_url", server.baseUrl());
        // a provisioned device that holds its tokens
        session.putBoolean("phProvisionState", true);
        // tok-1 is account 1's token on the server; tests that address 15550002 first switch it to
        // tok-2, and "stale" is refused.
        session.putString("nabToken", "tok-1");
        session.putString("dvToken", "dv-1");
        session.putString("refreshToken", "rt-1");
        syncManager = new SyncManagerImpl(app, silent(Log.class), silent(Analytics.class), plain());
    }

    @After
    public void tearDown() {
        System.clearProperty("wsg_connection_url");
        server.stop();
    }

    /**
     * Names the account both in the session (phoneNumber) and in the caller's map, which it
     * modifies; start must come before join, which hands back the finished result.
     */
    private OperationResult summary(String accountName, Map<String, Object> properties) {
        session.putString("phoneNumber", accountName);
        properties.put("accountName", accountName);
        IOperation operation = syncManager.doGetAccountSummary(properties);
        operation.start();
        return operation.join();
    }

    @Test
    public void accountSummaryIsFetchedAndStoredInTheSession() {
        assertEquals(0, summary("15550001", new HashMap<>()).getCode());
        assertEquals("15550001", session.getString("userName", null));
        assertEquals(lcid1, session.getString("lcid", null));
        assertEquals("false", session.getString("needProvision", null));

        session.putString("nabToken", "tok-2");
        assertEquals(0, summary("15550002", new HashMap<>()).getCode());
        assertEquals("15550002", session.getString("userName", null));
        assertEquals(lcid2, session.getString("lcid", null));
        assertEquals("true", session.getString("needProvision", null));
    }

    @Test
    public void anUnprovisionedDeviceRenewsItsTokensBeforeTheSummary() {
        // With phProvisionState false and use_nab_token set, new tokens are fetched before the
        // summary; the server's current token for 15550002 must then differ from tok-2 and equal
        // the session's.
        session.putBoolean("phProvisionState", false);
        session.putString("nabToken", "tok-2");
        Map<String, Object> properties = new HashMap<>();
        properties.put("use_nab_token", Boolean.TRUE);

        assertEquals(0, summary("15550002", properties).getCode());
        String renewed = server.nabToken("15550002");
        assertTrue(!"tok-2".equals(renewed));
        assertEquals(renewed, session.getString("nabToken", null));
        // The default "rt-1" makes this fail both when the refresh token is unchanged and when it
        // is absent, so a new value must have been stored.
        assertTrue(!"rt-1".equals(session.getString("refreshToken", "rt-1")));
        assertEquals("MDN", session.getString("authType", null));
        // the summary went out with the new token
        assertEquals(lcid2, session.getString("lcid", null));
    }

    @Test
    public void anExistingAccountIsProvisionedWithThisDevicesEndpoint() {
        session.putBoolean("phProvisionState", false);
        session.putString("needProvision", "false");
        session.putString("phoneNumber", "15550001");
        Map<String, Object> properties = new HashMap<>();
        properties.put("accountName", "15550001");
        properties.put("email", "alice@example.net");
        IOperation operation = syncManager.doProvision(properties);
        operation.start();
        OperationResult result = operation.join();

        assertEquals(0, result.getCode());
        assertEquals("alice@example.net", server.email("15550001"));
        assertEquals("cloud-24-a1b2c3d4", server.endpoints("15550001").get("cloud"));
        assertTrue(session.getBoolean("phProvisionState", false));
        // Besides phProvisionState, provisioning writes app.state "1" into the Settings content
        // provider.
        assertEquals("1", Settings.SettingsTable.getStringSetting(app.getContentResolver(), "app.state"));
    }

    @Test
    public void aDeviceNameWithAnAmpersandIsProvisioned() {
        session.putBoolean("phProvisionState", false);
        session.putString("needProvision", "false");
        session.putString("phoneNumber", "15550001");
        // The name holds &, ', < and >; provisioning must still succeed, and the endpoint is the
        // same as in the previous test, so the name does not appear in it.
        session.putString("device_name", "Tom & Ann's <Tab>");
        Map<String, Object> properties = new HashMap<>();
        properties.put("accountName", "15550001");
        IOperation operation = syncManager.doProvision(properties);
        operation.start();

        assertEquals(0, operation.join().getCode());
        assertEquals("cloud-24-a1b2c3d4", server.endpoints("15550001").get("cloud"));
    }

    @Test
    public void anEndpointsAnswerCutHalfwayFailsTheRequest() {
        // Only the next endpoints answer is cut, so the failure comes from that one reply and ends
        // with the same code 3 as a refused summary.
        server.cutNextAnswer("endpoints");
        session.putString("phoneNumber", "15550001");
        Map<String, Object> properties = new HashMap<>();
        properties.put("accountName", "15550001");
        IOperation operation = syncManager.doGetLastSyncStatus(properties);
        operation.start();

        assertEquals(3, operation.join().getCode());
    }

    @Test
    public void anUnknownAccountFailsWithTheServersCode() {
        // 15550009 was never put on the server; the failure carries 4549 as data and leaves
        // userName unset, so nothing is stored from a failed summary.
        OperationResult result = summary("15550009", new HashMap<>());
        assertEquals(3, result.getCode());
        assertEquals(4549, result.getData());
        assertNull(session.getString("userName", null));
    }

    @Test
    public void aWrongTokenIsRefused() {
        // A token the server does not hold for 15550001 gives code 3 with data 6, unlike the
        // unknown account's 4549.
        session.putString("nabToken", "stale");
        OperationResult result = summary("15550001", new HashMap<>());
        assertEquals(3, result.getCode());
        assertEquals(6, result.getData());
    }

    /**
     * An upgrade migrates the old session file at the engine's start; a value stored as an int
     * length plus bytes comes back as its text.
     */
    @Test
    public void anUpgradeRestoresAByteValueOfTheOldSessionFile() throws Exception {
        byte[] value = "alice".getBytes("UTF-8");
        // The record written: an int, the key through writeUTF (a two-byte length then modified
        // UTF-8), another int, then the value's length and its five UTF-8 bytes for "alice".
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("session", Context.MODE_PRIVATE))) {
            out.writeInt(1);
            out.writeUTF("userId");
            out.writeInt(1);
            out.writeInt(value.length);
            out.write(value);
        }
        // The flag makes the next SyncManagerImpl construction run the migration; the new instance
        // is dropped, and only its effect on the session is checked.
        session.putBoolean("upgrade_needed", true);
        new SyncManagerImpl(app, silent(Log.class), silent(Analytics.class), plain());

        assertEquals("alice", session.getString("userId", null));
    }
}
