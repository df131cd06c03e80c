package com.bridato.syncdrive.android.ui.nab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.MainMenuActivity;
import com.bridato.syncdrive.android.ui.gui.activities.MergeAccountsDetailActivity;
import com.bridato.syncdrive.android.ui.gui.activities.MergeAccountsLoginActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ToolsActivity;
import com.bridato.syncdrive.android.ui.gui.widget.samlview.SamlAuthView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.function.Supplier;

import start.CloudSignIn;
import start.Host;

/**
 * Tools → Merge accounts for a user signed in from the launcher (the carrier's "vobs" switch on): the
 * merge screen opens on the signed-in number, the other account (made on another device) signs in
 * through the SAML page, both accounts are shown side by side, and the one chosen to keep is linked
 * with the other on the account server (the phone's own kept: the other account's cloud to deactivate).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MergeAccountsTest {

    private static final String OTHER = "merge.user@example.com";

    private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        T found = value.get();
        for (int i = 0; i < 400 && found == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
            found = value.get();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return found;
    }

    /** The screen of this class that the activity started, or null (other screens it started are passed). */
    private static Intent started(Activity activity, Class<? extends Activity> screen) {
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    /**
     * Signed in from the launcher, Tools → Merge accounts, the other account signed in through the SAML
     * page: the screen that shows both accounts.
     */
    private static MergeAccountsDetailActivity bothAccounts(CloudSignIn session) throws Exception {
        try (FileWriter settings = new FileWriter(new File(Environment.getExternalStorageDirectory(),
                "syncdrive.debug.properties"), true)) {
            settings.write("vobs=true\n");
        }
        Activity home = session.signIn();

        ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class, new Intent(home, ToolsActivity.class))
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView logins = (ListView) tools.findViewById(R.id.eV);
        assertEquals(tools.getResources().getStringArray(R.array.k).length, logins.getAdapter().getCount());
        logins.performItemClick(logins.getAdapter().getView(1, null, logins), 1, 1);
        Intent merge = shadowOf(tools).getNextStartedActivity();
        assertEquals(MergeAccountsLoginActivity.class.getName(), merge.getComponent().getClassName());

        MergeAccountsLoginActivity screen = Robolectric.buildActivity(MergeAccountsLoginActivity.class, merge)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = (TextView) screen.findViewById(R.id.di);
        assertTrue(text.getText().toString(), text.getText().toString().contains(Host.MDN));

        // the other account's sign-in: the SAML page, filled and sent as the host's browser
        screen.findViewById(R.id.hj).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = ((SamlAuthView) screen.findViewById(R.id.hk)).getWebView();
        Host.browse(web, OTHER);
        Intent detail = waitFor(() -> started(screen, MergeAccountsDetailActivity.class));
        assertNotNull(detail);

        MergeAccountsDetailActivity accounts = Robolectric.buildActivity(MergeAccountsDetailActivity.class, detail)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String first = ((TextView) accounts.findViewById(R.id.jC)).getText().toString();
        String second = ((TextView) accounts.findViewById(R.id.js)).getText().toString();
        assertTrue(first, first.contains(OTHER));
        assertTrue(second, second.contains(Host.MDN));
        return accounts;
    }

    @Test
    public void theOtherAccountSignsInAndIsLinked() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            session.wsg.putAccount(OTHER, "other-token", OTHER, true);
            MergeAccountsDetailActivity accounts = bothAccounts(session);

            // Merge with no account chosen: the screen says so and links nothing
            accounts.findViewById(R.id.fA).performClick();
            assertEquals(accounts.getString(R.string.ng), ShadowToast.getTextOfLatestToast());
            assertNull(session.wsg.linkedAccount(Host.MDN));

            // the other account is kept: confirmed, the account server links the two
            accounts.findViewById(R.id.ha).performClick();
            accounts.findViewById(R.id.fA).performClick();
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(confirm.isShowing());
            TextView ok = (TextView) confirm.findViewById(R.id.cp);
            assertEquals(accounts.getString(R.string.rh), ok.getText().toString());
            ok.performClick();
            assertNotNull(waitFor(() -> started(accounts, MainMenuActivity.class)));
            assertEquals(OTHER, session.wsg.linkedAccount(Host.MDN));
        }
    }

    /**
     * The phone's own account kept: the other (CID) account's cloud is to be deactivated, and the notice
     * chosen by that account's line of business, which its tokens carry, is shown before the home screen.
     */
    @Test
    public void keepingThePhonesAccountDeactivatesTheOther() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            session.wsg.putAccount(OTHER, "other-token", OTHER, true, "business");
            MergeAccountsDetailActivity accounts = bothAccounts(session);
            String first = ((TextView) accounts.findViewById(R.id.jC)).getText().toString();
            assertTrue(first, first.contains(accounts.getString(R.string.ce)));

            accounts.findViewById(R.id.gZ).performClick();
            accounts.findViewById(R.id.fA).performClick();
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            confirm.findViewById(R.id.cp).performClick();
            // the notice for a business account, once the account server has linked the two
            Dialog notice = waitFor(() -> ShadowDialog.getLatestDialog() != confirm
                    && ShadowDialog.getLatestDialog().findViewById(R.id.cq) != null ? ShadowDialog.getLatestDialog() : null);
            assertNotNull(notice);
            assertEquals(accounts.getString(R.string.qZ), ((TextView) notice.findViewById(R.id.cq)).getText().toString());
            assertEquals(OTHER, session.wsg.linkedAccount(Host.MDN));
            assertEquals("VZT", session.wsg.deactivateCloudType(Host.MDN));

            notice.findViewById(R.id.cp).performClick();
            assertNotNull(started(accounts, MainMenuActivity.class));
        }
    }
}
