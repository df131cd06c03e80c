/*
 * Seeds the phone's call log with three calls before sign-in, then opens the Calls card from the
 * home screen. It polls the connections screen until the visible Call Logs tab shows its count.
 * tabTitle finds the card fragment, clicks the card and skips started intents until it reaches
 * CloudContactsViewPager. It then builds that screen and reads the visible BackupActionFragment
 * whose adapter_type matches.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.CloudContactsViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import start.CloudSignIn;
import start.Host;

/**
 * The connections screen's Call Logs tab, for a user with three calls on the phone (one outgoing,
 * one incoming, one missed) who signs in from the launcher and taps the home screen's Calls before
 * any backup, counts the three.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CallLogsTabCountTest {

    @Test
    public void theCallLogsTabCountsThePhonesCalls() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.WIFI)) {
            Application app = session.app();
            int[] types = {CallLog.Calls.OUTGOING_TYPE, CallLog.Calls.INCOMING_TYPE, CallLog.Calls.MISSED_TYPE};
            for (int i = 0; i < types.length; i++) {
                // Call i gets the number +1555017i and a date i + 1 hours back. The missed call
                // lasts 0 s and the other two last 60 and 120 s. NEW set to 0 marks each call as
                // not new.
                ContentValues call = new ContentValues();
                call.put(CallLog.Calls.NUMBER, "+1555017" + i);
                call.put(CallLog.Calls.DATE, System.currentTimeMillis() - (i + 1) * 3_600_000L);
                call.put(CallLog.Calls.DURATION, types[i] == CallLog.Calls.MISSED_TYPE ? 0 : 60 * (i + 1));
                call.put(CallLog.Calls.TYPE, types[i]);
                call.put(CallLog.Calls.NEW, 0);
                app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
            }
            // The calls are inserted before signIn, so they are already on the phone when the home
            // screen first loads.
            Activity home = session.signIn();
            DrawerLogOutTest.settle(10);
            String shown = tabTitle(home, "Calls", "CALL_LOGS");
            assertEquals("3 call logs", shown);
        }
    }

    /** The home screen's connections card {@code card} tapped: its screen's tab of {@code adapterType} once its title counts 3. */
    static String tabTitle(Activity home, String card, String adapterType) throws Exception {
        SlidesHomeScreenCardFragment cards = DataViewFragmentTest.fragmentIn((FragmentActivity) home,
                SlidesHomeScreenCardFragment.class);
        cards.connectionsCardView.getDataClass(card).findViewById(R.id.dZ).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        // Other activities may be started first, so intents without a component, or for another
        // class, are dropped until the connections screen's intent comes up.
        while (open.getComponent() == null
                || !CloudContactsViewPager.class.getName().equals(open.getComponent().getClassName())) {
            open = shadowOf(home).getNextStartedActivity();
        }
        CloudContactsViewPager screen = Robolectric.buildActivity(CloudContactsViewPager.class, open).setup().get();
        String shown = "";
        // Polls up to 100 times; the "3 " prefix, with its space, means a title such as "30 call
        // logs" does not stop the loop. If the count never reaches 3, the last title read, or an
        // empty string, is returned.
        for (int i = 0; i < 100 && !shown.startsWith("3 "); i++) {
            DrawerLogOutTest.settle(1);
            for (Fragment tab : screen.getSupportFragmentManager().getFragments()) {
                if (tab instanceof BackupActionFragment && tab.getUserVisibleHint()
                        && adapterType.equals(tab.getArguments().getString("adapter_type"))) {
                    shown = ((BackupActionFragment) tab).titleView.getText().toString();
                }
            }
        }
        return shown;
    }
}
