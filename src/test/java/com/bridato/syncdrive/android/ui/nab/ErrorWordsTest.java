package com.bridato.syncdrive.android.ui.nab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.DrawerLogOutTest;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import start.AppGraph;
import start.CloudSignIn;
import start.Host;

/**
 * A signed-in user opens Settings → Manage storage while the contacts account server (wsg) cannot be
 * reached: the account summary fails with code 5 (communication), and the error says the server was not
 * reached.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ErrorWordsTest {

    @Test
    public void anUnreachableContactsServerIsSaidSo() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Activity home = session.signIn();
            session.wsg.stop(); // its port no longer answers
            // Settings, then its top bar's "Manage storage" link: the storage plans screen asks wsg for the summary
            NabSettingsActivity settings = Robolectric.buildActivity(NabSettingsActivity.class,
                    new Intent(home, NabSettingsActivity.class)).setup().get();
            DrawerLogOutTest.settle(5);
            TextView manage = (TextView) settings.findViewById(R.id.iS);
            for (ClickableSpan link : ((Spanned) manage.getText()).getSpans(0, manage.length(), ClickableSpan.class)) {
                link.onClick(manage);
            }
            Robolectric.buildActivity(QuotaManagement.class, shadowOf(settings).getNextStartedActivity()).setup();
            String words = "";
            // the engine tries an unreachable server again three times, 5 s apart
            for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end
                    && !words.contains("(code:"); ) {
                DrawerLogOutTest.settle(1);
                Dialog dialog = ShadowDialog.getLatestDialog();
                words = dialog == null ? "" : text(dialog.getWindow().getDecorView());
            }
            assertTrue(words, words.contains(
                    "The server could not be reached. Please check your connection and try again. (code:5)"));
        }
    }

    /** An error with code 4 (an unsupported data class) is said in one dialog. */
    @Test
    public void anUnsupportedDataClassIsSaidInOneDialog() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        AppGraph.get(ErrorDisplayerFactory.class).create(screen).showErrorDialog(new NabException(4));
        DrawerLogOutTest.settle(1);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String words = text(dialog.getWindow().getDecorView());
        assertTrue(words, words.contains("(code:4)"));
    }

    private static String text(View view) {
        StringBuilder words = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            words.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return words.toString();
    }
}
