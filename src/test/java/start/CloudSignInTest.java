package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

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

    private static final String TERMS = "com.bridato.syncdrive.android.ui.nab.TermsOfService";

    /** On Wi-Fi: Continue, the configuration of the single carrier, the SAML login page, the tokens. */
    @Test
    public void wifiSignInThroughTheSamlLoginGivesTheNewAccountItsTokens() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.WIFI)) {
            Activity screen = session.launch(60, TERMS);

            assertEquals(TERMS, screen.getClass().getName());
            assertNotNull(session.wsg.nabToken(Host.MDN));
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
