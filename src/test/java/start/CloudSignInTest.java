package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.bridato.syncdrive.android.model.nab.NabTestSupport;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.BackUpNowTest;
import com.bridato.syncdrive.android.ui.gui.widget.StatusItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;


/**
 * A new user signs in to the cloud app from its launcher, under the manifest's SyncDrive and its own
 * graph, against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CloudSignInTest {

    /** On mobile data: the SSO sign-in, the sign-up provisions the account, the home screen shows its cards. */
    @Test
    public void mobileSignInProvisionsTheNewAccountAndOpensTheHomeScreen() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Activity home = session.signIn();

            assertNotNull(Screens.find(home.getWindow().getDecorView(), StatusItemView.class));
            assertTrue(session.wsg.isProvisioned(Host.MDN));
            assertEquals(CloudSignIn.EMAIL, session.wsg.email(Host.MDN));
            // the backup alarm's condition: the sign-in reached the contacts server too
            assertTrue(AppGraph.get(PreferenceManager.class).isNabAuthenticated());
        }
    }

    /** On Wi-Fi, a new user: the SAML login page, the sign-up provisions the new account, the home screen. */
    @Test
    public void wifiSignInOfANewUserProvisionsTheAccountAndOpensTheHomeScreen() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.WIFI)) {
            Activity home = session.signIn();

            assertNotNull(Screens.find(home.getWindow().getDecorView(), StatusItemView.class));
            assertTrue(session.wsg.isProvisioned(Host.MDN));
            assertEquals(CloudSignIn.EMAIL, session.wsg.email(Host.MDN));
        }
    }

    /** On Wi-Fi, an account made on another device: the SAML login page, its tokens, the home screen. */
    @Test
    public void wifiSignInThroughTheSamlLoginOpensTheHomeScreen() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.WIFI)) {
            session.wsg.putAccount(Host.MDN, "old-token", CloudSignIn.EMAIL, true);

            Activity home = session.signIn();

            assertNotNull(Screens.find(home.getWindow().getDecorView(), StatusItemView.class));
            assertNotEquals("old-token", session.wsg.nabToken(Host.MDN));
        }
    }

    /**
     * Signed in on Wi-Fi, the account server ends the sign-in: Back Up Now's contacts sync is refused (434),
     * the token request needs the SAML login again (37) and WifiLogin opens by its action; the login page
     * sent, the user is back on the home screen, and the next Back Up Now stores the contact with the new
     * nab token.
     */
    @Test
    public void wifiUserWhoseSignInExpiredSignsInAgainThroughTheSamlLogin() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.WIFI)) {
            Activity home = session.signIn();
            Application app = session.app();
            BackUpNowTest.allowedAndCharged(app);
            NabTestSupport.addDeviceContact(app, "Diaz", "Carla", "5550199");
            AppGraph.get(SyncConfigurationPrefHelper.class).setSettingEnabled("contacts.sync", true);
            session.wsg.expireSignIn(Host.MDN);

            home.findViewById(R.id.E).performClick();
            Intent login = null;
            for (long end = System.currentTimeMillis() + 40_000; login == null && System.currentTimeMillis() < end; ) {
                idle(home);
                for (ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
                        started != null; started = shadowOf(home).getNextStartedActivityForResult()) {
                    login = (app.getPackageName() + ".wifilogin").equals(started.intent.getAction()) ? started.intent : login;
                }
            }
            assertNotNull("WifiLogin not started", login);
            login.setClassName(app, app.getPackageManager().resolveActivity(login, 0).activityInfo.name);
            Activity screen = Robolectric.buildActivity(Class.forName(login.getComponent().getClassName())
                    .asSubclass(Activity.class), login).setup().get();
            WebView page = (WebView) Screens.find(screen.getWindow().getDecorView(), WebView.class);
            Host.browse(page, Host.MDN);
            for (long end = System.currentTimeMillis() + 30_000; !screen.isFinishing() && System.currentTimeMillis() < end; ) {
                idle(home);
            }
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            assertFalse(home.isFinishing());

            home.findViewById(R.id.E).performClick();
            for (long end = System.currentTimeMillis() + 40_000; System.currentTimeMillis() < end
                    && session.syncMl.items(Host.MDN).isEmpty(); ) {
                idle(home);
            }
            assertTrue(session.syncMl.items(Host.MDN).toString().contains("N:Diaz;Carla"));
        }
    }

    private static void idle(Activity home) throws Exception {
        SyncHost.runStartedServices(home);
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        Thread.sleep(50);
    }

    /** Without a network the splash says so and offers no Continue. */
    @Test
    public void noNetworkShowsNoNetworkConnection() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.NONE)) {
            Activity screen = session.launch(6, null);

            Dialog dialog = ShadowDialog.getLatestDialog();
            assertNotNull(dialog);
            assertTrue(dialog.isShowing());
            assertTrue(Screens.shows(dialog.getWindow().getDecorView(), "No Network Connection"));
            assertEquals(null, Screens.find(screen.getWindow().getDecorView(), "Continue"));
        }
    }
}
