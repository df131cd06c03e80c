package com.bridato.syncdrive.android.ui.gui.fragments;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import com.bridato.syncdrive.android.model.nab.NabTestSupport;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import start.AppGraph;
import start.CloudSignIn;
import start.Host;

/**
 * The connections screen's Contacts tab, for a user with three contacts on the phone not yet
 * backed up and contacts backup off, who signs in from the launcher and taps the home screen's
 * Contacts, counts the three.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ContactsTabCountTest {

    @Test
    public void theContactsTabCountsThePhonesContacts() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.WIFI)) {
            Activity home = session.signIn();
            Application app = session.app();
            BackUpNowTest.allowedAndCharged(app);
            NabTestSupport.addDeviceContact(app, "Diaz", "Carla", "5550199");
            NabTestSupport.addDeviceContact(app, "Berg", "Ola", "5550123");
            NabTestSupport.addDeviceContact(app, "Moss", "Ana", "5550142");
            AppGraph.get(SyncConfigurationPrefHelper.class).setSettingEnabled("contacts.sync", false);
            DrawerLogOutTest.settle(10);
            String shown = CallLogsTabCountTest.tabTitle(home, "Contacts", "CONTACTS");
            assertEquals("3 contacts", shown);
        }
    }
}
