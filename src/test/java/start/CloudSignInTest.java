package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.ui.gui.widget.StatusItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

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
