package com.torsavio.android.sync.service.impl;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpSyncTest {
    @Test
    public void exp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        org.robolectric.Shadows.shadowOf(app).grantPermissions("com.brinotix.mediamanager.CLOUD_PERMISSION");
        SessionManagerImpl session = new SessionManagerImpl(app);
        session.putString("wsg_connection_url", "http://127.0.0.1:9");
        session.putString("sm_connection_url", "http://127.0.0.1:9");
        session.putBoolean("phProvisionState", true);
        session.putString("phoneNumber", "15550001");
        session.putString("nabToken", "tok-1");
        Encryption plain = new Encryption() {
            public String encrypt(String s) { return s; }
            public String decrypt(String s) { return s; }
        };
        Log log = (Log) Proxy.newProxyInstance(Log.class.getClassLoader(), new Class<?>[] {Log.class},
                (proxy, method, args) -> {
                    if (method.getName().startsWith("verboseWith") || method.getName().startsWith("warn") || method.getName().equals("error") || method.getName().equals("e") || method.getName().equals("debug") || method.getName().equals("verboseFormat")) {
                        StringBuilder sb = new StringBuilder(method.getName() + ": ");
                        if (args != null) for (Object a : args) { if (a instanceof Object[]) for (Object b : (Object[]) a) sb.append(b).append(" | "); else sb.append(a).append(" | "); if (a instanceof Throwable) ((Throwable) a).printStackTrace(System.out);}
                        System.out.println(sb);
                    }
                    return method.getReturnType() == int.class ? Integer.valueOf(0) : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        Analytics an = (Analytics) Proxy.newProxyInstance(Analytics.class.getClassLoader(), new Class<?>[] {Analytics.class}, (p, m, a) -> null);
        SyncManagerImpl sm = new SyncManagerImpl(app, log, an, plain);
        Map<String, Object> props = new HashMap<>();
        props.put("accountName", "15550001");
        IOperation op = sm.doSynchronize(props, null);
        op.start();
        OperationResult r = op.join();
        System.out.println("RESULT " + r.getCode() + " data=" + r.getData() + " extras=" + r.getExtras());
    }
}
