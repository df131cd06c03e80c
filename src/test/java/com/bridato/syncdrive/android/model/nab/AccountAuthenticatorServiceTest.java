/*
 * setUp brings up the app's services through Host, grants the cloud and account-manager
 * permissions, and marks the app state as 1 and the session as provisioned. It also registers the
 * account and stores its user name, then binds AccountAuthenticatorService with the authenticator
 * action and wraps the binder as IAccountAuthenticator. The tests call that interface directly,
 * collecting answers through a Response stub. Account removal is driven from a separate thread
 * while the test thread pumps the main looper, so work the authenticator posts to the main thread
 * can run before the answer arrives.
 */
package com.bridato.syncdrive.android.model.nab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.torsavio.android.dsp.session.SessionManagerImpl;
import com.torsavio.android.sync.provider.Settings;
import com.torsavio.android.sync.utils.ContentProviderUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;

import start.Host;

/**
 * The app's account authenticator, as the system's account manager uses it: adding the cloud
 * account opens the app's launch screen; removing the app's own account resets the contacts engine
 * through SyncManagerService and clears the app's contacts preferences, unless the user logged out.
 * Run under SyncDrive, whose graph injects the services; the host binds SyncManagerService.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AccountAuthenticatorServiceTest {

    /**
     * Used both for the registered account and as the account type passed to addAccount.
     */
    private static final String TYPE = "com.brinotix.mediamanager.account";

    private Application app;
    private IAccountAuthenticator authenticator;
    private final Account account = new Account("15550001", TYPE);

    @Before
    public void setUp() throws Exception {
        // the app binds SyncManagerService as it starts: the host hands it the service's binder
        List<Service> services = Host.bindServices();
        app = RuntimeEnvironment.getApplication();
        Host.createServices(app, services);
        Shadows.shadowOf(app).grantPermissions("com.brinotix.mediamanager.CLOUD_PERMISSION",
                "android.permission.ACCOUNT_MANAGER");
        // Starting at 1 lets one test see it reset to "0" and the other see it left at "1".
        ContentProviderUtils.createOrUpdateSetting(app.getContentResolver(), "app.state", 1);
        new SessionManagerImpl(app).putBoolean("phProvisionState", true);
        AccountManager.get(app).addAccountExplicitly(account, null, null);
        app.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).edit().putString("user_name", "15550001").apply();

        AccountAuthenticatorService service = Robolectric.buildService(AccountAuthenticatorService.class).create().get();
        // The authenticator action is the intent the account manager binds with; a null binder
        // fails here, before any test runs.
        IBinder binder = service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        assertNotNull(binder);
        authenticator = IAccountAuthenticator.Stub.asInterface(binder);
    }

    /**
     * The AtomicReference lets onResult write from the binder thread while the test thread reads.
     * onError stores an empty Bundle, so a failure reads as a false boolean instead of a null
     * result.
     */
    private static class Response extends IAccountAuthenticatorResponse.Stub {
        final AtomicReference<Bundle> result = new AtomicReference<>();

        @Override
        public void onResult(Bundle value) {
            result.set(value);
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            result.set(new Bundle());
        }
    }

    /** Asks the authenticator on a binder thread, as the account manager does, while the app's main thread runs. */
    private Bundle removalAllowed() throws Exception {
        Response response = new Response();
        // Removal runs off the main thread as a binder call would. The test thread idles the main
        // looper every 50 ms, for up to 200 rounds (about 10 s), while that thread is alive. It
        // then waits at most 1 s more, so a call that never answers returns null.
        Thread binderThread = new Thread(() -> {
            try {
                authenticator.getAccountRemovalAllowed(response, account);
            } catch (Exception e) {
                // This is thrown on the binder thread, so the test sees it only as a missing
                // result.
                throw new IllegalStateException(e);
            }
        });
        binderThread.start();
        for (int i = 0; i < 200 && binderThread.isAlive(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        binderThread.join(1000);
        return response.result.get();
    }

    @Test
    public void addingTheAccountOpensTheLaunchScreen() throws Exception {
        Response response = new Response();
        authenticator.addAccount(response, TYPE, null, null, new Bundle());

        // The result is read straight after addAccount, so this test needs onResult to have run
        // before addAccount returned.
        Intent launch = response.result.get().getParcelable(AccountManager.KEY_INTENT);
        assertEquals(app.getPackageName() + ".launch", launch.getAction());
        // The launch intent carries the authenticator response, so the screen it opens can answer
        // the account manager later.
        assertNotNull(launch.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
    }

    @Test
    public void removingTheAccountResetsTheApp() throws Exception {
        Bundle result = removalAllowed();

        assertTrue(result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertEquals("0", Settings.SettingsTable.getStringSetting(app.getContentResolver(), "app.state"));
        SharedPreferences prefs = app.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
        assertFalse(prefs.contains("user_name"));
        boolean loggedOut = false;
        // Any broadcast with the app's LOGOUT action counts, however many others were sent.
        for (Intent intent : Shadows.shadowOf(app).getBroadcastIntents()) {
            loggedOut |= (app.getPackageName() + ".LOGOUT").equals(intent.getAction());
        }
        assertTrue(loggedOut);
    }

    @Test
    public void afterALogoutRemovingTheAccountLeavesTheAppAlone() throws Exception {
        // The logout flag is set before removal, so the checks below expect app.state and
        // user_name unchanged even though removal is still allowed.
        app.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).edit().putBoolean("logout", true).apply();

        Bundle result = removalAllowed();

        assertTrue(result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertEquals("1", Settings.SettingsTable.getStringSetting(app.getContentResolver(), "app.state"));
        assertEquals("15550001", app.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).getString("user_name", null));
    }
}
