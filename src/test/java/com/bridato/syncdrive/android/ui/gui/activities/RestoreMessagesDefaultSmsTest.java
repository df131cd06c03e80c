/*
 * Puts one incoming SMS in the cloud message store and starts Tools → Restore, which counts it. It
 * ticks Messages and checks that Restore first asks, through a question screen started for a
 * result, to become the default SMS app. Continue fires the system's change-default intent for
 * this package. The test answers it by setting the default package itself, then pauses and resumes
 * the question screen, which finishes with RESULT_OK. Handing that result back lets the restore
 * screen finish. restoreFromTools is package-visible so that other restore tests reuse the Tools
 * path.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityStateTest;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.BackUpNowTest;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragmentTest;
import com.bridato.syncdrive.android.ui.gui.fragments.RestoreActionFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephony;

import start.AppGraph;
import start.CloudSignIn;
import start.Host;

/**
 * Restore → Messages for a user signed in from the launcher, with an SMS in the cloud's message store: the app,
 * which a device refuses the SMS write operation (the host's app-ops service), asks to be made the default
 * messaging app; Continue asks the system, whose dialog the user answers Yes, and the restore goes on with the
 * messages.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RestoreMessagesDefaultSmsTest {

    /** Tools opened from the home screen, and its first entry, Restore, tapped: the restore screen. */
    static RestoreActivity restoreFromTools(Activity home) {
        // The main looper is idled after setup so the Tools list is populated before entry 0's
        // view is built from its adapter and clicked. The RestoreActivity is then built from the
        // intent that click started.
        ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class, new Intent(home, ToolsActivity.class))
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView entries = (ListView) tools.findViewById(R.id.jJ);
        entries.performItemClick(entries.getAdapter().getView(0, null, entries), 0, 0);
        return Robolectric.buildActivity(RestoreActivity.class, shadowOf(tools).getNextStartedActivity()).setup().get();
    }

    @Test
    public void continueMakesTheAppTheDefaultSmsApp() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Activity home = session.signIn();
            Application app = session.app();
            // The message's sent and received times are the current moment, in UTC ISO form with a
            // literal Z.
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            String now = iso.format(new Date());
            // The message is stored under the signed-in user's uid, the same user the restore scan
            // later reads.
            CloudMusicTest.call(session, "POST", session.cloud.baseUrl() + "/mm/user/"
                    + AppGraph.get(AuthenticationStorage.class).getDvUserUid() + "/messages",
                    "{\"messages\":[{\"correlationId\":\"c1\",\"type\":\"SMS\",\"direction\":\"IN\",\"sender\":\"+15550177\","
                    + "\"body\":\"see you at 6\",\"sent\":\"" + now + "\",\"received\":\"" + now + "\"}]}",
                    "application/vnd.bridato.message-1.0+json");
            // The network switches to Wi-Fi and the change is broadcast. A sticky battery
            // broadcast follows at level 80 of scale 100, an 80% charge.
            Host.network(app, Host.Network.WIFI);
            app.sendBroadcast(ConnectivityStateTest.connectivityChange(app));
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                    .putExtra(BatteryManager.EXTRA_SCALE, 100));

            // Tools → Restore: the scan counts the message
            RestoreActivity restore = restoreFromTools(home);
            BackUpNowTest.vaultSyncDelivered(app); // the system runs the vault sync the scan asks for
            View rows = DataViewFragmentTest.fragmentIn(restore, RestoreActionFragment.class).getView();
            TextView messages = (TextView) rows.findViewById(R.id.af);
            // Polls up to 400 times, with 25 ms sleeps, about ten seconds, until the row label
            // reads Messages.
            for (int i = 0; i < 400 && !"Messages".contentEquals(messages.getText()); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            assertEquals("Messages", messages.getText().toString());

            // Messages ticked, Restore: the question
            ((CheckBox) rows.findViewById(R.id.eZ)).performClick();
            shadowOf(restore).clickMenuItem(R.id.b);
            // Because it was started for a result, the same intent is later used to hand the
            // answer back to the restore screen.
            ShadowActivity.IntentForResult asked = shadowOf(restore).getNextStartedActivityForResult();
            assertEquals(RestoreSetDefaultSmsAppQuestionActivity.class.getName(), asked.intent.getComponent().getClassName());
            ActivityController<RestoreSetDefaultSmsAppQuestionActivity> question =
                    Robolectric.buildActivity(RestoreSetDefaultSmsAppQuestionActivity.class, asked.intent).setup();

            // Continue: the system's change-default dialog for this app, answered Yes
            Button proceed = (Button) question.get().findViewById(R.id.cp);
            assertEquals("Continue", proceed.getText().toString());
            proceed.performClick();
            Intent change = shadowOf(question.get()).getNextStartedActivity();
            assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, change.getAction());
            assertEquals(app.getPackageName(), change.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
            // No system dialog appears under Robolectric. Setting the default package to the one
            // the intent names stands for the user's Yes.
            ShadowTelephony.ShadowSms.setDefaultSmsPackage(change.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
            // Pause then resume makes the question screen see the new default, after which it
            // finishes with RESULT_OK.
            question.pause().resume();

            assertEquals(app.getPackageName(), Telephony.Sms.getDefaultSmsPackage(app));
            assertTrue(question.get().isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(question.get()).getResultCode());
            // the restore goes on with the messages
            shadowOf(restore).receiveResult(asked.intent, Activity.RESULT_OK, null);
            assertTrue(restore.isFinishing());
        }
    }
}
