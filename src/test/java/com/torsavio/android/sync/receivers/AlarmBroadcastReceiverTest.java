package com.torsavio.android.sync.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;
import com.torsavio.android.alarm.AlarmEvent;
import com.torsavio.android.dsp.session.SessionManagerImpl;
import com.torsavio.android.sync.rpc.IOperation;
import com.torsavio.android.sync.rpc.OperationResult;
import com.torsavio.android.sync.service.impl.SyncManagerImpl;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.syncml.sdk.utils.Encryption;

import java.lang.reflect.Proxy;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The sync schedule's alarm: a contacts sync that may not run now leaves the engine a retry alarm
 * ten minutes on; when the device alarm fires (AlarmBroadcastReceiver, "ALARM_RECEIVED") the
 * engine's AndroidAlarmManager finds it due and the engine asks the app for an app-initiated sync
 * of the account (ACTION_SYNC_PENDING, which starts the model's SyncManagerService). The engine
 * reads the wall clock, so the test moves the retry it set to a second from now.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SmsBroadcastReceiverTest.App.class)
public class AlarmBroadcastReceiverTest {

    private static final String SYNC_PENDING = "com.minonia.android.sync.notifications.ACTION_SYNC_PENDING";
    private static final String ALARM_RECEIVED = "com.minonia.android.sync.service.impl.handler.ALARM_RECEIVED";

    private static <T> T silent(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getReturnType() == int.class ? Integer.valueOf(0)
                        : method.getReturnType() == boolean.class ? Boolean.FALSE : null));
    }

    private Application app;
    private SyncManagerImpl engine;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions("com.brinotix.mediamanager.CLOUD_PERMISSION");
        ContentProviderUtils.createOrUpdateSetting(app.getContentResolver(), "app.state", 1);
        ContentProviderUtils.createOrUpdateSetting(app.getContentResolver(), "contacts.sync", 1);
        SessionManagerImpl session = new SessionManagerImpl(app);
        // a provisioned device
        session.putBoolean("phProvisionState", true);
        session.putString("phoneNumber", "15550001");
        session.putString("nabToken", "tok-1");
        session.putString("ProvisionHandler/version", android.os.Build.VERSION.RELEASE);
        session.putInt("smSupportedDataClasses", 1);
        // the sync may not run now: the engine schedules its retry
        session.putBoolean("isSyncEnabled", false);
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
        engine = new SyncManagerImpl(app, silent(Log.class), silent(Analytics.class), plain);
        SmsBroadcastReceiverTest.App.syncManager = engine;
    }

    private OperationResult sync(String accountName) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("accountName", accountName);
        properties.put("com.torsavio.android.sync.extra.SYNC_TYPE", Integer.valueOf(2));
        IOperation operation = engine.doSynchronize(properties, null);
        operation.start();
        return operation.join();
    }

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

    private void alarmFires(String accountName) {
        Intent alarm = new Intent(ALARM_RECEIVED);
        alarm.putExtra("accountName", accountName);
        new AlarmBroadcastReceiver().onReceive(app, alarm);
    }

    /** The engine's own alarm book (the service its sync and retry handlers set their alarms in). */
    private com.torsavio.android.alarm.AlarmManager alarmBook() throws Exception {
        Method context = SyncManagerImpl.class.getDeclaredMethod("getBundleContext");
        context.setAccessible(true);
        BundleContext bundle = (BundleContext) context.invoke(engine);
        return (com.torsavio.android.alarm.AlarmManager) bundle.getService(com.torsavio.android.alarm.AlarmManager.class.getName());
    }

    @Test
    public void theRetryAlarmAsksTheAppForASyncOfTheAccount() throws Exception {
        OperationResult result = sync("15550001");
        assertEquals(3, result.getCode());
        assertEquals(32, ((Integer) result.getData()).intValue());

        // the retry is ten minutes on, on the device's alarm service
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms.getNextScheduledAlarm();
        assertNotNull(scheduled);
        assertEquals(ALARM_RECEIVED, Shadows.shadowOf(scheduled.operation).getSavedIntent().getAction());
        assertTrue(scheduled.triggerAtTime > System.currentTimeMillis() + 9 * 60 * 1000L);

        // fired before it is due, the alarm asks for nothing
        alarmFires("15550001");
        assertNull(syncPending());

        // the same retry, due in a second rather than in ten minutes
        long due = System.currentTimeMillis() + 1000L;
        alarmBook().removeAlarm("15550001");
        alarmBook().addAlarm("15550001", new AlarmEvent(due, 0L, "15550001"));
        while (System.currentTimeMillis() <= due + 100L) {
            Thread.sleep(50);
        }
        alarmFires("15550001");

        Intent pending = syncPending();
        assertNotNull(pending);
        assertEquals("15550001", pending.getStringExtra("com.minonia.android.sync.extra.ACCOUNT_NAME"));
        assertEquals(2, pending.getIntExtra("com.torsavio.android.sync.extra.SYNC_TYPE", 0));
    }
}
