/*
 * Checks that the drawer's Help item opens a help screen whose WebView loads the help page from
 * the session's cloud server, and that the page is really served. After sign-in, the test runs
 * started services until authentication stops being in progress, then opens the drawer and taps
 * the Help row. Robolectric only records the started intent, so the test builds HelpActivity from
 * that intent itself. It then reads the WebView's last loaded URL and fetches that URL over HTTP.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.HelpActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import start.AppGraph;
import start.CloudSignIn;
import start.Host;
import start.SyncHost;

/** Help in the home screen's drawer loads its page, the handset configuration's helpUrl, from the cloud. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HelpPageTest {

    @Test
    public void helpFromTheDrawerLoadsItsPage() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Activity home = session.signIn();
            IntentActivityManager auth = AppGraph.get(IntentActivityManager.class);
            // Gives the system at most 100 rounds of running started services plus 100 ms of
            // looper time each. The loop stops as soon as isAuthInProgress turns false, which is
            // when the drawer can offer its items.
            for (int i = 0; i < 100 && auth.isAuthInProgress(); i++) {
                SyncHost.runStartedServices(session.app());
                DrawerLogOutTest.settle(1);
            }
            // Clicking the home button's menu item opens the navigation drawer, and the drawer's
            // fragment and list are read after settling.
            shadowOf(home).clickMenuItem(android.R.id.home);
            DrawerLogOutTest.settle(5);
            NavigationDrawerFragment drawer = DataViewFragmentTest.fragmentIn((FragmentActivity) home,
                    NavigationDrawerFragment.class);
            // tap scrolls the list to the row whose adapter id is the item's string id. It then
            // dispatches a down and an up touch event at the centre of the row showing those
            // words.
            DrawerLogOutTest.tap(drawer.recyclerView, R.string.gS, home.getString(R.string.gS));
            DrawerLogOutTest.settle(2);
            // Under Robolectric the start is only recorded, so the recorded intent is taken and
            // checked to target HelpActivity.
            Intent opened = shadowOf(home).getNextStartedActivity();
            assertEquals(HelpActivity.class.getName(), opened.getComponent().getClassName());

            // Building the activity from the recorded intent keeps any extras the drawer put into
            // it.
            Activity help = Robolectric.buildActivity(HelpActivity.class, opened).setup().get();
            DrawerLogOutTest.settle(3);
            // The WebView shadow records the URL it was asked to load without fetching it. The
            // test therefore compares that URL with the cloud base URL plus /snc/page/help.
            String url = shadowOf((WebView) help.findViewById(R.id.kd)).getLastLoadedUrl();
            assertEquals(session.cloud.baseUrl() + "/snc/page/help", url);
            // Makes a real request to the same URL, so the page must exist on the session's cloud
            // server, answer 200, and contain the word help.
            HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
            assertEquals(200, page.getResponseCode());
            try (Scanner body = new Scanner(page.getInputStream(), "UTF-8")) {
                // The \A delimiter makes the Scanner return the whole stream as a single token, so
                // contains checks the full body.
                assertTrue(body.useDelimiter("\\A").next().contains("help"));
            }
        }
    }
}
