package com.bridato.syncdrive.android.ui.nab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.AboutActivity;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragmentTest;
import com.bridato.syncdrive.android.ui.gui.fragments.DrawerLogOutTest;
import com.bridato.syncdrive.android.ui.gui.fragments.NavigationDrawerFragment;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import start.AppGraph;
import start.CloudSignIn;
import start.Host;
import start.SyncHost;

/**
 * Send logs for a user signed in from the launcher (start.CloudSignIn) who turned diagnostics on (three taps
 * on the logo of Settings' About, App Version): the settings' Send logs hands the log's zip to a mail app.
 * Its own class: a signed-in app runs in a JVM of its own (SettingsRowsTest's screens run without one).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SendLogsTest {

    /** The row of the screen's list that reads the title, tapped; the screen it starts, if any. */
    private static Intent tapRow(Activity screen, String title) throws Exception {
        ListView rows = null;
        for (int i = 0; i < 50 && (rows == null || rows.getAdapter() == null); i++) {
            DrawerLogOutTest.settle(1);
            rows = (ListView) screen.findViewById(android.R.id.list);
        }
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            TextView text = rows.getAdapter().getView(i, null, rows).findViewById(android.R.id.text1);
            if (title.contentEquals(text.getText())) {
                rows.performItemClick(null, i, i);
                DrawerLogOutTest.settle(2);
                return shadowOf(screen).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void diagnosticsTurnedOnAndSendLogsHandsTheLogZipToAMailApp() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Activity home = session.signIn();
            // the system runs the initial vault sync the sign-in's auth waits for; the drawer then offers its items
            for (int i = 0; i < 100 && AppGraph.get(IntentActivityManager.class).isAuthInProgress(); i++) {
                SyncHost.runStartedServices(home);
                DrawerLogOutTest.settle(1);
            }
            // the drawer's Settings, its About, App Version: three taps on the logo
            shadowOf(home).clickMenuItem(android.R.id.home);
            DrawerLogOutTest.settle(5);
            NavigationDrawerFragment drawer = DataViewFragmentTest.fragmentIn((FragmentActivity) home,
                    NavigationDrawerFragment.class);
            DrawerLogOutTest.tap(ReflectionHelpers.getField(drawer, "recyclerView"), R.string.hf, home.getString(R.string.hf));
            DrawerLogOutTest.settle(2);
            Intent opened = shadowOf(home).getNextStartedActivity();
            while (!NabSettingsActivity.class.getName().equals(opened.getComponent().getClassName())) {
                opened = shadowOf(home).getNextStartedActivity();
            }
            NabSettingsActivity settings = Robolectric.buildActivity(NabSettingsActivity.class, opened).setup().get();
            AboutActivity about = Robolectric.buildActivity(AboutActivity.class, tapRow(settings, "About")).setup().get();
            if (about.findViewById(R.id.eN) == null) {
                tapRow(about, "App Version");
            }
            for (int i = 0; i < 3; i++) {
                about.findViewById(R.id.eN).performClick();
            }
            assertEquals("Diagnostics turned on.", ShadowToast.getTextOfLatestToast());

            // back to the settings, Send logs: the mail app is offered the zip of the log
            Intent back = null;
            for (int i = 0; i < 3 && back == null; i++) {
                about.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                DrawerLogOutTest.settle(1);
                back = shadowOf(about).getNextStartedActivity();
            }
            settings = Robolectric.buildActivity(NabSettingsActivity.class, back).setup().get();
            Intent chooser = tapRow(settings, "Send logs");
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
            File file = new File(home.getExternalFilesDir(null), zip.getLastPathSegment());
            assertTrue(zip.toString(), file.getName().endsWith(".zip") && file.exists());
            try (ZipFile entries = new ZipFile(file)) {
                assertEquals(file.getName().replace(".zip", ".txt"), entries.entries().nextElement().getName());
            }
        }
    }
}
