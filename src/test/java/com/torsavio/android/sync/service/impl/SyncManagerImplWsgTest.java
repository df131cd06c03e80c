package com.torsavio.android.sync.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;
import com.torsavio.android.dsp.session.SessionManagerImpl;
import com.torsavio.android.sync.rpc.IOperation;
import com.torsavio.android.sync.rpc.OperationResult;
import com.torsavio.syncml.sdk.utils.Encryption;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import torsavio.WsgAccountServer;

/**
 * The account summary and tokens jobs from the sync engine's entry: SyncManagerImpl registers the
 * engine's services (SystemRegistration), and doGetAccountSummary's operation runs through
 * WsgProvisionHandler (with TokenHandler's getTokens on a device not yet provisioned), WsgService,
 * the wsg tasks, WsgManager and the OkHttp transport to the wsg stand-in (stubs/torsavio).
 */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerImplWsgTest {

    private final WsgAccountServer server = new WsgAccountServer();
    private SessionManagerImpl session;
    private SyncManagerImpl syncManager;

    private static <T> T silent(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getReturnType() == int.class ? Integer.valueOf(0)
                        : method.getReturnType() == boolean.class ? Boolean.FALSE : null));
    }

    @Before
    public void setUp() throws Exception {
        server.start();
        server.putAccount("15550001", new WsgAccountServer.Account("tok-1", "alice@example.org", "lc-1", false, "regular"));
        server.putAccount("15550002", new WsgAccountServer.Account("tok-2", "bob@example.org", "lc-2", true, "family"));

        Application app = RuntimeEnvironment.getApplication();
        session = new SessionManagerImpl(app);
        // the engine takes the server's address from its system info, here the JVM's properties
        System.setProperty("wsg_connection_url", server.getUrl());
        // a provisioned device that holds its tokens
        session.putBoolean("phProvisionState", true);
        session.putString("nabToken", "tok-1");
        session.putString("dvToken", "dv-1");
        session.putString("refreshToken", "rt-1");
        // the app's Encryption joins with the app; tokens are kept as they are here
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
        syncManager = new SyncManagerImpl(app, silent(Log.class), silent(Analytics.class), plain);
    }

    @After
    public void tearDown() {
        System.clearProperty("wsg_connection_url");
        server.stop();
    }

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
        assertEquals("alice@example.org", session.getString("userName", null));
        assertEquals("lc-1", session.getString("lcid", null));
        assertEquals("false", session.getString("needProvision", null));

        session.putString("nabToken", "tok-2");
        assertEquals(0, summary("15550002", new HashMap<>()).getCode());
        assertEquals("bob@example.org", session.getString("userName", null));
        assertEquals("true", session.getString("needProvision", null));
    }

    @Test
    public void anUnprovisionedDeviceRenewsItsTokensBeforeTheSummary() {
        session.putBoolean("phProvisionState", false);
        session.putString("nabToken", "tok-2");
        Map<String, Object> properties = new HashMap<>();
        properties.put("use_nab_token", Boolean.TRUE);

        assertEquals(0, summary("15550002", properties).getCode());
        String renewed = server.tokenOf("15550002");
        assertEquals("nab-15550002-1", renewed);
        assertEquals(renewed, session.getString("nabToken", null));
        assertEquals("rt-15550002-1", session.getString("refreshToken", null));
        assertEquals("MDN", session.getString("authType", null));
        // the summary went out with the new token
        assertEquals("bob@example.org", session.getString("userName", null));
    }

    @Test
    public void anUnknownAccountFailsWithTheServersCode() {
        OperationResult result = summary("15550009", new HashMap<>());
        assertEquals(3, result.getCode());
        assertEquals(4549, result.getData());
        assertNull(session.getString("userName", null));
    }

    @Test
    public void aWrongTokenIsRefused() {
        session.putString("nabToken", "stale");
        OperationResult result = summary("15550001", new HashMap<>());
        assertEquals(3, result.getCode());
        assertEquals(6, result.getData());
    }
}
