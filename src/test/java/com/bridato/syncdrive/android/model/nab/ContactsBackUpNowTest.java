/*
 * A single end-to-end test runs inside a CloudSignIn session that starts on a mobile network and
 * is closed by try-with-resources. It signs in, allows and charges backup, adds two device
 * contacts, enables contacts sync and switches to Wi-Fi with a connectivity broadcast before
 * starting the backup. Services and the sync engine run asynchronously, so each later stage is a
 * bounded poll that runs started services and advances the main looper until a count is reached,
 * followed by the assertion. Two helpers count the app's cloud raw contacts and search a view tree
 * for text.
 */
package com.bridato.syncdrive.android.model.nab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;

import com.bridato.syncdrive.android.model.util.listeners.ConnectivityStateTest;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.CloudContactsViewPager;
import com.bridato.syncdrive.android.ui.gui.fragments.BackUpNowTest;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragmentTest;
import com.bridato.syncdrive.android.ui.gui.fragments.NavigationDrawerFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.DrawerLogOutTest;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import start.AppGraph;
import start.CloudSignIn;
import start.Host;
import start.SyncHost;

/**
 * "Back Up Now" with contacts on, for a user signed in from the launcher: SyncService hands the
 * contacts to SyncManagerService, whose engine puts both device contacts on the SyncML server; the
 * server's record of each comes back, and the drawer's contacts screen lists both as cloud contacts.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ContactsBackUpNowTest {

    @Test
    public void backUpNowPutsBothContactsOnTheSyncMlServerAndTheContactsScreenListsThem() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Activity home = session.signIn();
            Application app = session.app();
            BackUpNowTest.allowedAndCharged(app);
            NabTestSupport.addDeviceContact(app, "Diaz", "Carla", "5550199");
            NabTestSupport.addDeviceContact(app, "Berg", "Ola", "5550123");
            // Contacts sync has to be enabled before the backup starts for the contacts to be
            // included.
            AppGraph.get(SyncConfigurationPrefHelper.class).setSettingEnabled("contacts.sync", true);
            Host.network(app, Host.Network.WIFI);
            // Without this broadcast the app would not learn of the switch to Wi-Fi.
            app.sendBroadcast(ConnectivityStateTest.connectivityChange(app));

            home.findViewById(R.id.E).performClick();
            // Polls for up to 40 s of wall-clock time until the server holds two items for this
            // number. Each pass runs the started services, advances the main looper by 100 ms and
            // sleeps 50 ms.
            for (long end = System.currentTimeMillis() + 40_000; System.currentTimeMillis() < end
                    && session.syncMl.items(Host.MDN).size() < 2; ) {
                SyncHost.runStartedServices(home);
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                Thread.sleep(50);
            }
            List<String> items = session.syncMl.items(Host.MDN);
            assertEquals(items.toString(), 2, items.size());
            // Checks each vCard's N property in family;given order, using the item list as the
            // failure message.
            assertTrue(items.toString(), items.toString().contains("N:Diaz;Carla") && items.toString().contains("N:Berg;Ola"));

            // the server's record of each new contact comes back: the engine makes its Cloud raw contact
            String[] cloud = {"0", app.getString(R.string.account_name), app.getString(R.string.account_type)};
            for (int i = 0; i < 200 && cloudContacts(app, cloud) < 2; i++) {
                SyncHost.runStartedServices(home);
                DrawerLogOutTest.settle(1);
            }
            assertEquals(2, cloudContacts(app, cloud));
            // the drawer's Contacts row opens the contacts screen, which lists both as cloud contacts
            shadowOf(home).clickMenuItem(android.R.id.home);
            DrawerLogOutTest.settle(5);
            NavigationDrawerFragment drawer = DataViewFragmentTest.fragmentIn((FragmentActivity) home,
                    NavigationDrawerFragment.class);
            DrawerLogOutTest.tap(ReflectionHelpers.getField(drawer, "recyclerView"), R.string.gY, app.getString(R.string.gY));
            DrawerLogOutTest.settle(2);
            // Started activities are consumed in order, and any intent that is not for
            // CloudContactsViewPager is skipped.
            Intent open = shadowOf(home).getNextStartedActivity();
            while (open.getComponent() == null
                    || !CloudContactsViewPager.class.getName().equals(open.getComponent().getClassName())) {
                open = shadowOf(home).getNextStartedActivity();
            }
            CloudContactsViewPager screen = Robolectric.buildActivity(CloudContactsViewPager.class, open).setup().get();
            View list = null;
            // The list is looked up again on each of up to 100 rounds, because it may not exist or
            // may not show both names yet.
            for (int i = 0; i < 100 && (list == null || !shows(list, "Carla Diaz") || !shows(list, "Ola Berg")); i++) {
                DrawerLogOutTest.settle(1);
                list = screen.findViewById(android.R.id.list);
            }
            assertTrue(shows(list, "Carla Diaz") && shows(list, "Ola Berg"));
        }
    }

    /**
     * Counts raw contacts matching the deleted flag and account in cloud; a null cursor counts as
     * 0.
     */
    private static int cloudContacts(Application app, String[] cloud) {
        try (Cursor c = app.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null,
                "deleted=? AND account_name=? AND account_type=?", cloud, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    /**
     * Depth-first search for a TextView whose text contains words. A null view or a non-group leaf
     * without a match returns false, so the final assertion also fails cleanly if the list was
     * never found.
     */
    private static boolean shows(View view, String words) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(words)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), words)) {
                return true;
            }
        }
        return false;
    }
}
