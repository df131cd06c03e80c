package com.bridato.syncdrive.android.ui.nab.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.bridato.syncdrive.android.model.nab.deviceEligibility.EligibilityCheckService;
import com.torsavio.android.wsgModel.AccountEligibility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A push message through GcmBroadcastReceiver and GcmIntentService: the "vzwselects" feature
 * saying the account became eligible marks the stored eligibility tier 1 and queues the
 * eligibility check; another feature's push, or a not-eligible one, changes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the services the app's start queued are not this test's
        while (shadowOf(app).getNextStartedService() != null) {
        }
    }

    private static Intent push(String feature, String eligible) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("feature", feature).putExtra("eligible", eligible);
    }

    /** The push goes through the receiver; the service it starts handles it; the service's next start. */
    private Intent deliver(Intent push, GcmIntentService[] serviceOut) {
        new GcmBroadcastReceiver().onReceive(app, push);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        GcmIntentService service = Robolectric.buildIntentService(GcmIntentService.class, started).create().get();
        if (serviceOut != null) {
            serviceOut[0] = service;
        }
        return started;
    }

    @Test
    public void anEligiblePushQueuesTheEligibilityCheck() {
        GcmIntentService[] service = new GcmIntentService[1];
        Intent started = deliver(push("vzwselects", "true"), service);
        AccountEligibility eligibility = new AccountEligibility();
        eligibility.setTier("0");
        service[0].jsonStore.putObject("account_eligibility", eligibility);

        service[0].onHandleIntent(started);

        assertEquals("1", service[0].jsonStore.getObject("account_eligibility", AccountEligibility.class).getTier());
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(EligibilityCheckService.class.getName(), check.getComponent().getClassName());
        assertEquals("check_eligibility", check.getAction());

        // not eligible, or another feature: nothing changes, nothing is queued
        for (Intent other : new Intent[] {push("vzwselects", "false"), push("offers", "true")}) {
            started = deliver(other, null);
            service[0].jsonStore.putObject("account_eligibility", eligibility);
            service[0].onHandleIntent(started);
            assertEquals("0", service[0].jsonStore.getObject("account_eligibility", AccountEligibility.class).getTier());
            assertNull(shadowOf(app).getNextStartedService());
        }
    }

    @Test
    public void aFirstPushBeforeAnyEligibilityRecordQueuesTheCheck() {
        GcmIntentService[] service = new GcmIntentService[1];
        Intent started = deliver(push("vzwselects", "true"), service);

        service[0].onHandleIntent(started);

        assertNull(service[0].jsonStore.getObject("account_eligibility", AccountEligibility.class));
        assertEquals("check_eligibility", shadowOf(app).getNextStartedService().getAction());
    }
}
