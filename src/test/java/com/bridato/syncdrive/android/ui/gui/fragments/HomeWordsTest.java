package com.bridato.syncdrive.android.ui.gui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.nab.NabTestSupport;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityStateTest;
import com.bridato.syncdrive.android.ui.R;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import start.AppGraph;
import start.CloudSignIn;
import start.Host;
import start.SyncHost;

/**
 * The home screen's words for a new user with two photos and two contacts who signs in from the
 * launcher on mobile data (backup over Wi-Fi only): the photos card says backup is on, the contacts
 * card counts the two contacts; the drawer's header says the backup is paused after a Back Up Now
 * that stores nothing on mobile data, and complete once both photos are stored on Wi-Fi. A backup two
 * days ago, in a week that ends today, is named by its day.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomeWordsTest {

    @Test
    public void theCardsAndTheDrawerSayWhatIsBackedUp() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Application app = session.app();
            BackUpNowTest.twoPhotosTaken(app);
            NabTestSupport.addDeviceContact(app, "Diaz", "Carla", "5550199");
            NabTestSupport.addDeviceContact(app, "Berg", "Ola", "5550123");
            Activity home = session.signIn();
            DrawerLogOutTest.settle(10);
            String title = text(home.findViewById(R.id.eC).findViewById(R.id.iE)); // the counts may be in already
            assertTrue(title, title.equals("Backup is on") || title.equals("Photos & videos"));
            SlidesHomeScreenCardFragment cards = DataViewFragmentTest.fragmentIn((FragmentActivity) home,
                    SlidesHomeScreenCardFragment.class);
            assertEquals("2", text(cards.connectionsCardView.getDataClass("Contacts").findViewById(R.id.cf)));

            // on mobile data Back Up Now asks first (BackUpNowTest), unanswered: nothing is stored
            String lcid = AppGraph.get(AuthenticationStorage.class).getDvUserUid();
            BackUpNowTest.backUpNow(home, session, lcid, 5);
            assertEquals("Backup paused", header(home, "Backup paused"));

            Host.network(app, Host.Network.WIFI);
            app.sendBroadcast(ConnectivityStateTest.connectivityChange(app));
            String listing = BackUpNowTest.backUpNow(home, session, lcid, 40);
            assertTrue(listing, listing.contains("IMG_1.jpg") && listing.contains("IMG_2.jpg"));
            BackUpNowTest.vaultSyncDelivered(app); // the app learns that the cloud holds both
            assertEquals("Backup complete", header(home, "Backup complete"));
            assertEquals("Photos & videos", text(home.findViewById(R.id.eC).findViewById(R.id.iE)));
        }
    }

    @Test
    public void theDrawerNamesTheDayOfABackupEarlierThisWeek() throws Exception {
        // the user's locale starts the week on tomorrow's day, so this week ends today
        Locale before = Locale.getDefault();
        String[] days = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
        Locale.setDefault(Locale.forLanguageTag("en-US-u-fw-" + days[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7]));
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Activity home = session.signIn();
            Calendar backup = Calendar.getInstance();
            backup.add(Calendar.DAY_OF_MONTH, -2);
            backup.set(Calendar.HOUR_OF_DAY, 12);
            AppGraph.get(PreferencesEndPoint.class).setLong("last_schedule_sync_sucess_time", backup.getTimeInMillis());
            DrawerLogOutTest.settle(5);
            String day = new SimpleDateFormat("EEEE", Locale.US).format(backup.getTime());
            String updated = text(home.findViewById(R.id.eE));
            assertTrue(updated, updated.matches("(Updated|Last backup) " + day + " at .*"));
        } finally {
            Locale.setDefault(before);
        }
    }

    /** The drawer header's status once it reads the words, or after 20 s. */
    private static String header(Activity home, String words) throws Exception {
        for (int i = 0; i < 100 && !words.equals(text(home.findViewById(R.id.H))); i++) {
            SyncHost.runStartedServices(home);
            DrawerLogOutTest.settle(1);
        }
        return text(home.findViewById(R.id.H));
    }

    private static String text(android.view.View view) {
        return ((TextView) view).getText().toString();
    }
}
