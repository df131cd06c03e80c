/*
 * Checks that the home screen's contacts card shows the number of device contacts after sign-in,
 * and that it follows a contact added later. Two contacts are added before sign-in. The main
 * looper is then settled, and the card's count view is read. A third contact is added and the same
 * view is read again. The session, settling and fragment lookup come from shared helpers in
 * sibling tests.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.NabTestSupport;
import com.bridato.syncdrive.android.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import start.CloudSignIn;
import start.Host;

/**
 * The home screen's contacts card, for a user with two contacts who signs in from the launcher,
 * counts a contact that another app adds on the phone afterwards.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ContactsCardCountTest {

    @Test
    public void aContactAddedOnThePhoneIsCountedOnTheHomeCard() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Application app = session.app();
            BackUpNowTest.allowedAndCharged(app);
            // Both contacts exist before signIn, so the first count the card loads already
            // includes them and should read 2.
            NabTestSupport.addDeviceContact(app, "Diaz", "Carla", "5550199");
            NabTestSupport.addDeviceContact(app, "Berg", "Ola", "5550123");
            Activity home = session.signIn();
            // settle(10) advances the main looper ten times by 100 ms of virtual time, with a
            // short real sleep each time, so background loading can post its result.
            DrawerLogOutTest.settle(10);
            SlidesHomeScreenCardFragment cards = DataViewFragmentTest.fragmentIn((FragmentActivity) home,
                    SlidesHomeScreenCardFragment.class);
            // The same TextView is read again after the third contact is added, so the card must
            // update this view in place for the second assertion to see 3.
            TextView count = cards.connectionsCardView.getDataClass("Contacts").findViewById(R.id.cf);
            assertEquals("2", count.getText().toString());

            // This contact is added while the home screen is already showing, so the card has to
            // notice the change by itself and recount from 2 to 3.
            NabTestSupport.addDeviceContact(app, "Moss", "Ana", "5550142");
            DrawerLogOutTest.settle(5);
            assertEquals("3", count.getText().toString());
        }
    }
}
