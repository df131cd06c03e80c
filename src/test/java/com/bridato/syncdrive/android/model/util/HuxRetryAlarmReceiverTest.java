package com.bridato.syncdrive.android.model.util;

import static com.bridato.syncdrive.android.model.nab.NabTestSupport.silent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.bridato.syncdrive.android.model.application.HuxRetryHelper;
import com.bridato.syncdrive.android.model.application.SyncListener;
import com.bridato.syncdrive.android.model.atp.AtpHelper;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.NabTestSupport;
import com.bridato.syncdrive.android.model.nab.SyncManagerService;
import com.bridato.syncdrive.android.model.nab.SyncManagerServiceHuxHelper;
import com.bridato.syncdrive.android.model.nab.deviceEligibility.GcmController;
import com.bridato.syncdrive.android.model.nab.utils.HuxServiceHelper;
import com.bridato.syncdrive.android.model.nab.utils.JsonStoreImpl;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.google.gson.Gson;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;
import com.torsavio.android.dsp.session.SessionManagerImpl;
import com.torsavio.android.sync.utils.ContentProviderUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import wsg.WsgServer;

/**
 * The retry of a failed provisioning from the setup wizard: HuxServiceHelper recorded the failure
 * and asked the application (HuxRetryHelper) for a retry alarm; when it fires, HuxRetryAlarmReceiver
 * clears the failure and asks SyncManagerService to provision again, which provisions the account
 * with this device's endpoint on the wsg stand-in and hands the storage tokens to the app. Without
 * a network the receiver only asks for the next retry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HuxRetryAlarmReceiverTest.App.class)
public class HuxRetryAlarmReceiverTest {

    /** The program's application: injects by field name, and schedules the retries it is asked for. */
    public static class App extends NabTestSupport.App implements HuxRetryHelper {
        static final List<Integer> retries = new ArrayList<>();

        @Override
        public void retry(int retryType) {
            synchronized (retries) {
                retries.add(retryType);
            }
        }
    }

    private WsgServer wsg;
    private App app;
    private AuthenticationStorage authenticationStorage;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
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
        session.putString("nabToken", "tok-1");
        // the device signs in through its SSO client (here the engine's emulated token)
        session.putString("device_sso_client", "true");
        session.putString("f1.emulate.sso_token", "sso-15550001");
        session.putString("device_mdn", "15550001");
        ContentProviderUtils.createOrUpdateSetting(app.getContentResolver(), "app.state", 3);
        app.getSharedPreferences("hux_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("provision_from_hybrid_hux", true)
                .putInt("hybrid_hux_provisioning_error", 2)
                .apply();

        App.services.clear();
        App.retries.clear();
        NabTestSupport.Wiring wiring = new NabTestSupport.Wiring(app);
        Log log = wiring.log;
        NabUtil nabUtil = wiring.nabUtil;
        ApiConfigManager apiConfigManager = wiring.apiConfigManager;
        PreferenceManager preferenceManager = wiring.preferenceManager;
        SyncListener listener = silent(SyncListener.class);
        authenticationStorage = new AuthenticationStorage(preferenceManager, log);
        JsonStoreImpl jsonStore = new JsonStoreImpl(app.getSharedPreferences("jsonStore", Context.MODE_PRIVATE), new Gson());
        GcmController gcmController = new GcmController(app, log, null, null, silent(Analytics.class), apiConfigManager, nabUtil);
        AtpHelper atpHelper = new AtpHelper(apiConfigManager, null, log, null, null, null, null, authenticationStorage,
                nabUtil, null, null, null, null, preferenceManager);
        HuxServiceHelper huxServiceHelper = new HuxServiceHelper(app, apiConfigManager, log, nabUtil, null,
                authenticationStorage, atpHelper, null, listener, null, null, null, null, preferenceManager, jsonStore,
                null, app, null, AccountManager.get(app), null, gcmController);
        SyncManagerServiceHuxHelper huxHelper = new SyncManagerServiceHuxHelper(app, huxServiceHelper, null,
                apiConfigManager, wiring.localBroadcastManager, null);

        // the receiver's
        App.services.put("huxRetryHelper", app);
        App.services.put("connectivityManager", app.getSystemService(Context.CONNECTIVITY_SERVICE));
        App.services.put("log", log);
        App.services.put("nabUtil", nabUtil);
        // the service's
        wiring.putService(app, listener);
        App.services.put("syncManagerServiceHuxHelper", huxHelper);
        App.services.put("mCientAnalytics", silent(Analytics.class));
        App.services.put("mAuthenticationStorage", authenticationStorage);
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
        while (provision != null && provision.getAction() == null) {
            // the configuration's client helper binds the service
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
        assertEquals(app.getSharedPreferences("ch_prefs", 0).getString("sl_token", null), authenticationStorage.getShortLivedToken());
        synchronized (App.retries) {
            assertTrue(App.retries.toString(), App.retries.isEmpty());
        }
    }

    @Test
    public void withoutANetworkOnlyTheNextRetryIsAsked() throws Exception {
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        new HuxRetryAlarmReceiver().onReceive(app, new Intent(app, HuxRetryAlarmReceiver.class));

        for (Intent started = Shadows.shadowOf(app).getNextStartedService(); started != null;
                started = Shadows.shadowOf(app).getNextStartedService()) {
            assertNull(started.getAction());
        }
        synchronized (App.retries) {
            assertEquals("[1]", App.retries.toString());
        }
        assertEquals(2, hux().getInt("hybrid_hux_provisioning_error", 0));
        assertFalse(wsg.endpoints("15550001").containsKey("cloud"));
    }
}
