package com.torsavio.android.handler.provisioning;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.minonia.android.util.Log;
import com.torsavio.android.dsp.session.SessionManager;
import com.torsavio.android.dsp.session.SessionManagerImpl;
import com.torsavio.android.eventRunner.EventExecutor;
import com.torsavio.android.eventRunner.EventRunner;
import com.torsavio.android.sync.glue.transport.NabOkHttpTransport;
import com.torsavio.android.sync.rpc.OperationResult;
import com.torsavio.android.sync.service.impl.SyncOperation;
import com.torsavio.android.sync.service.impl.handler.TokenHandler;
import com.torsavio.android.wsg.ResponseParser;
import com.torsavio.android.wsg.WsgManager;
import com.torsavio.android.wsg.WsgService;
import com.torsavio.android.xml.handler.ResponseParserImpl;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.framework.impl.EventAdminImpl;
import com.torsavio.dsp.framework.impl.Framework;
import com.torsavio.dsp.framework.impl.ThreadPoolExecutor;
import com.torsavio.dsp.service.event.EventAdmin;
import com.torsavio.dsp.service.event.EventHandler;
import com.torsavio.dsp.service.executor.ExecutorService;
import com.torsavio.syncml.sdk.OkTransport.NabTransport;
import com.torsavio.syncml.sdk.utils.Encryption;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import torsavio.WsgAccountServer;

/**
 * The account summary and tokens jobs: a "sp/action/accountSummary" operation runs through
 * WsgProvisionHandler (and, on a device not yet provisioned, TokenHandler's "sp/action/getTokens"),
 * the event runner, WsgService, the wsg tasks, WsgManager and the OkHttp transport to the wsg
 * stand-in (stubs/torsavio), and the answers land in the session. The services are
 * registered as SystemRegistration registers them (that class joins with the rest of the engine).
 */
@RunWith(RobolectricTestRunner.class)
public class WsgAccountSummaryTest {

    private final WsgAccountServer server = new WsgAccountServer();
    private BundleContext bc;
    private SessionManager session;

    @Before
    public void setUp() throws Exception {
        server.start();
        server.putAccount("15550001", new WsgAccountServer.Account("tok-1", "alice@example.org", "lc-1", false, "regular"));
        server.putAccount("15550002", new WsgAccountServer.Account("tok-2", "bob@example.org", "lc-2", true, "family"));

        Application app = RuntimeEnvironment.getApplication();
        Log log = (Log) Proxy.newProxyInstance(Log.class.getClassLoader(), new Class<?>[] {Log.class},
                (proxy, method, args) -> method.getReturnType() == int.class ? Integer.valueOf(0)
                        : method.getReturnType() == boolean.class ? Boolean.FALSE : null);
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

        Framework framework = new Framework();
        Hashtable<String, Object> headers = new Hashtable<>();
        headers.put("systembundle.activators", new Vector<>());
        framework.setHeaders(headers);
        bc = framework.getContext();
        bc.registerService(Context.class.getName(), app);
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        bc.registerService(XmlPullParser.class.getName(), factory.newPullParser());
        bc.registerService(ExecutorService.class.getName(), ThreadPoolExecutor.class.getName(), null, -1,
                ExecutorService.THREAD_POOL_EXECUTOR).setProperty("numthreads", Integer.valueOf(2));
        bc.registerService(EventAdmin.class.getName(), EventAdminImpl.class.getName());
        bc.registerService(Log.class.getName(), log, null, 0).setRanking(Integer.MAX_VALUE);
        session = new SessionManagerImpl(app);
        bc.registerService(SessionManager.class.getName(), session, null, 0).setRanking(Integer.MAX_VALUE);
        bc.registerService(EventRunner.class.getName(), EventExecutor.class.getName()).setRanking(Integer.MAX_VALUE);
        bc.registerService(Encryption.class.getName(), plain);
        bc.registerService(NabTransport.class.getName(), NabOkHttpTransport.class.getName());
        bc.registerService(ResponseParser.class.getName(), ResponseParserImpl.class.getName());
        bc.registerService(WsgManager.class.getName(), WsgManager.class.getName());
        bc.registerService(EventHandler.class.getName(), WsgProvisionHandler.class.getName()).setProperty("event.topics",
                new String[] {"sp/action/accountSummary", "sp/action/wsgProvision", "sp/action/wsg/updateAccount",
                        "sp/action/wsg/updateEndpoints", "sp/action/cancel"});
        ServiceReference tokenHandler = bc.registerService(EventHandler.class.getName(), TokenHandler.class.getName());
        tokenHandler.setProperty("event.topics", new String[] {"sp/action/getTokens", "sp/action/reset"});
        tokenHandler.setRanking(5);
        bc.registerService(WsgService.class.getName(), WsgService.class.getName(), null, 0);
        bc.registerService(EventHandler.class.getName(), WsgService.class.getName(), null, 0).setProperty(
                "event.topics", new String[] {WsgService.REQUEST_TOPIC, WsgService.CANCEL_TOPIC});
        framework.stop();

        // a provisioned device that holds its tokens
        session.putString("wsg_connection_url", server.getUrl());
        session.putBoolean("phProvisionState", true);
        session.putString("nabToken", "tok-1");
        session.putString("dvToken", "dv-1");
        session.putString("refreshToken", "rt-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private OperationResult runSummary(String accountName) {
        return runSummary(accountName, new HashMap<>());
    }

    private OperationResult runSummary(String accountName, Map<String, Object> properties) {
        properties.put("accountName", accountName);
        SyncOperation operation = new SyncOperation(bc, "sp/action/accountSummary", properties, "queue_" + accountName);
        operation.start();
        return operation.join();
    }

    @Test
    public void accountSummaryIsFetchedAndStoredInTheSession() {
        session.putString("phoneNumber", "15550001");
        OperationResult first = runSummary("15550001");
        assertEquals(0, first.getCode());
        assertEquals("alice@example.org", session.getString("userName", null));
        assertEquals("lc-1", session.getString("lcid", null));
        assertEquals("false", session.getString("needProvision", null));

        session.putString("phoneNumber", "15550002");
        session.putString("nabToken", "tok-2");
        OperationResult second = runSummary("15550002");
        assertEquals(0, second.getCode());
        assertEquals("bob@example.org", session.getString("userName", null));
        assertEquals("true", session.getString("needProvision", null));
    }

    @Test
    public void anUnprovisionedDeviceRenewsItsTokensBeforeTheSummary() {
        session.putBoolean("phProvisionState", false);
        session.putString("phoneNumber", "15550002");
        session.putString("nabToken", "tok-2");
        Map<String, Object> properties = new HashMap<>();
        properties.put("use_nab_token", Boolean.TRUE);
        OperationResult result = runSummary("15550002", properties);

        assertEquals(0, result.getCode());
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
        session.putString("phoneNumber", "15550009");
        OperationResult result = runSummary("15550009");
        assertEquals(3, result.getCode());
        assertEquals(4549, result.getData());
        // nothing of another account is stored
        assertEquals(null, session.getString("userName", null));
    }

    @Test
    public void aWrongTokenIsRefused() {
        session.putString("phoneNumber", "15550001");
        session.putString("nabToken", "stale");
        OperationResult result = runSummary("15550001");
        assertEquals(3, result.getCode());
        assertEquals(6, result.getData());
    }
}
