package com.bridato.syncdrive.android.model.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.bridato.syncdrive.android.model.nab.NabTestSupport;
import com.bridato.syncdrive.android.model.nab.SyncManagerService;
import com.torsavio.android.dsp.session.SessionManagerImpl;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.syncml.sdk.utils.Encryption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

import start.AppGraph;
import start.Host;

import wsg.WsgServer;

/**
 * The retry of a failed provisioning from the setup wizard: HuxServiceHelper recorded the failure
 * and asked the application (HuxRetryHelper) for a retry alarm; when it fires, HuxRetryAlarmReceiver
 * clears the failure and asks SyncManagerService to provision again, which provisions the account
 * with this device's endpoint on the wsg stand-in and hands the storage tokens to the app (run under
 * SyncDrive, which injects the receiver and the service; the offline retry is SyncDriveHuxRetryTest's).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HuxRetryAlarmReceiverTest {

    private WsgServer wsg;
    private Application app;
    private AuthenticationStorage authenticationStorage;

    @Before
    public void setUp() throws Exception {
        // the app binds SyncManagerService as it starts: the host hands it the service's binder
        List<Service> services = Host.bindServices();
        app = RuntimeEnvironment.getApplication();
        Host.createServices(app, services);
        Shadows.shadowOf(app).grantPermissions("com.brinotix.mediamanager.CLOUD_PERMISSION");
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // the account exists (made on another device), with its plan
        wsg = NabTestSupport.startWsg();
        wsg.setPlan("15550001", "F50GB", "50 GB", 51200, "0.00", "MONTHLY");

        // the device's provisioning from the setup wizard failed and a retry was set
        SessionManagerImpl session = new SessionManagerImpl(app);
        session.putBoolean("phProvisionState", false);
        session.putString("needProvision", "false");
        session.putString("phoneNumber", "15550001");
        session.putString("authType", "MDN");
        // signed in by the first attempt
        session.putString("nabToken", AppGraph.get(Encryption.class).encrypt("tok-1"));
        // the device signs in through its SSO client (here the engine's emulated token)
        session.putString("device_sso_client", "true");
        session.putString("f1.emulate.sso_token", "sso-15550001");
        session.putString("device_mdn", "15550001");
        session.putString("wsg_connection_url", wsg.baseUrl());
        ContentProviderUtils.createOrUpdateSetting(app.getContentResolver(), "app.state", 3);
        app.getSharedPreferences("hux_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("provision_from_hybrid_hux", true)
                .putInt("hybrid_hux_provisioning_error", 2)
                .apply();

        authenticationStorage = AppGraph.get(AuthenticationStorage.class);
    }

    @After
    public void tearDown() {
        NabTestSupport.stopWsg(wsg);
    }

    private SharedPreferences hux() {
        return app.getSharedPreferences("hux_prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void theRetryAlarmProvisionsTheAccountAgain() throws Exception {
        new HuxRetryAlarmReceiver().onReceive(app, new Intent(app, HuxRetryAlarmReceiver.class));

        Intent provision = Shadows.shadowOf(app).getNextStartedService();
        while (provision != null && !"com.minonia.hh.DO_PROVISION".equals(provision.getAction())) {
            // the services the app's start asked for, and the configuration's client helper's bind
            provision = Shadows.shadowOf(app).getNextStartedService();
        }
        assertEquals("com.minonia.hh.DO_PROVISION", provision.getAction());
        assertEquals(SyncManagerService.class.getName(), provision.getComponent().getClassName());
        assertFalse(hux().contains("hybrid_hux_provisioning_error"));
        assertEquals(1, hux().getInt("reprovision_retry_count", 0));

        Robolectric.buildService(SyncManagerService.class, provision).create().startCommand(0, 1);
        for (int i = 0; i < 300 && !"1".equals(com.torsavio.android.sync.provider.Settings.SettingsTable
                .getStringSetting(app.getContentResolver(), "app.state")); i++) {
            Thread.sleep(100);
        }
        // the provisioning task ends on the main thread
        String lcid = app.getSharedPreferences("ch_prefs", 0).getString("lcid", null);
        for (int i = 0; i < 50 && !lcid.equals(authenticationStorage.getDvUserUid()); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        assertEquals("1", com.torsavio.android.sync.provider.Settings.SettingsTable.getStringSetting(
                app.getContentResolver(), "app.state"));
        assertEquals("cloud-24-a1b2c3d4", wsg.endpoints("15550001").get("cloud"));
        assertEquals("F50GB", hux().getString("FEATURE_CODE", null));
        // the storage tokens the provisioning got went to the app
        assertEquals("1001", lcid);
        assertEquals(lcid, authenticationStorage.getDvUserUid());
        assertEquals(AppGraph.get(Encryption.class).decrypt(app.getSharedPreferences("ch_prefs", 0).getString("sl_token", null)),
                authenticationStorage.getShortLivedToken());
    }
}
