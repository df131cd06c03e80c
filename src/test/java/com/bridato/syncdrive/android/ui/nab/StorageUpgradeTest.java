/*
 * Signs a user in against the local hosts, offers two storage plans from the account server, and
 * buys the 25 GB plan through the settings and QuotaManagement screens. The waitFor helper polls
 * the main looper until a condition holds, because the screens fill from server replies that
 * arrive off the main thread. The final check reads the feature code that the account server
 * stored for the user's number.
 */
package com.bridato.syncdrive.android.ui.nab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.model.DataPlan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import start.CloudSignIn;
import start.Host;

/**
 * A new user, signed in from the launcher on the free plan, upgrades the storage: Settings → the
 * storage plans, listed from the plans the account server offers; the 25 GB plan chosen and
 * confirmed, the account server holds it (billing is the carrier's account, not asked here).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StorageUpgradeTest {

    /**
     * Polls up to 400 times, idling the looper and sleeping 25 ms each time (about 10 s). It
     * returns quietly on timeout, so each caller asserts the condition afterwards. The last idle
     * runs any work posted just as the condition came true.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPlanTheServerOffersIsChosenAndHeld() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            // Plans must be offered before sign-in so that the plans screen lists them. The ids
            // are the feature codes checked at the end.
            session.wsg.offerPlan("F25GB", "25 GB", 25600, "2.99", "MONTHLY");
            session.wsg.offerPlan("F50GB", "50 GB", 51200, "4.99", "MONTHLY");
            Activity home = session.signIn();
            // the storage monitor's "almost full" notification, from the sign-up the sign-in stored
            assertNotNull(((NotificationCreator) home.getApplication()).createProgressNotification(7, 95, 5000L << 20));

            // Built from the signed-in home activity's context rather than started by a tap.
            NabSettingsActivity settings = Robolectric.buildActivity(NabSettingsActivity.class,
                    new Intent(home, NabSettingsActivity.class)).setup().get();
            // The top bar's view appears asynchronously, so the test waits for it before reading
            // its text.
            waitFor(() -> settings.findViewById(R.id.iS) != null);
            // the top bar's "Manage storage" link
            TextView manage = (TextView) settings.findViewById(R.id.iS);
            // Clicking every clickable span in the text covers the link wherever it sits.
            for (ClickableSpan link : ((Spanned) manage.getText()).getSpans(0, manage.length(), ClickableSpan.class)) {
                link.onClick(manage);
            }
            Intent plans = shadowOf(settings).getNextStartedActivity();
            assertEquals(QuotaManagement.class.getName(), plans.getComponent().getClassName());

            QuotaManagement quota = Robolectric.buildActivity(QuotaManagement.class, plans).setup().get();
            ListView list = (ListView) quota.findViewById(android.R.id.list);
            // Four rows means both plans have arrived, along with the header and footer.
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
            // header, the two offered plans (largest first), footer
            assertEquals(4, list.getAdapter().getCount());

            int plan25 = -1;
            // Only positions 1 and 2 hold plans, so the header at 0 and the footer at 3 are never
            // cast to DataPlan.
            for (int i = 1; i < 3; i++) {
                if ("F25GB".equals(((DataPlan) list.getAdapter().getItem(i)).id)) {
                    plan25 = i;
                }
            }
            // Passing the inflated row gives the list's click handling a real view for the chosen
            // plan.
            list.performItemClick(list.getAdapter().getView(plan25, null, list), plan25, plan25);
            Button next = (Button) quota.findViewById(R.id.fy);
            next.performClick();
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotNull(confirm);
            // Confirms the purchase. The server call is asynchronous, hence the wait that follows.
            confirm.findViewById(R.id.cn).performClick();
            // The feature code changes only once the account server has recorded the chosen plan
            // for the number.
            waitFor(() -> "F25GB".equals(session.wsg.featureCode(Host.MDN)));
            assertEquals("F25GB", session.wsg.featureCode(Host.MDN));
        }
    }
}
