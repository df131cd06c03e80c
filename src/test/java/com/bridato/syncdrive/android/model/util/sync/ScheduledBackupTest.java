package com.bridato.syncdrive.android.model.util.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.util.AlarmReceiver;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityStateTest;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageStateStore;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.RestoreTaskFactory;
import com.bridato.syncdrive.android.ui.gui.fragments.BackUpNowTest;
import com.bridato.syncdrive.android.ui.gui.widget.StatusItemView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;



import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import start.AppGraph;
import start.CloudSignIn;
import start.Host;
import start.SyncHost;

/**
 * The scheduled backup of a user who signed in from the launcher, then on Wi-Fi: the app's alarm
 * (AlarmReceiver) asks for a sync of the backup account, the host delivers it to the sync adapter
 * the manifest declares (BackupService), and its session backs up what the user switched on: the
 * two photos of DCIM/Camera (the cloud answers 2100, no repository: the app creates it and
 * retries, and both are stored), or the two SMS of the handset (both in the message store; the
 * restore the restore screen starts brings them back to a new handset).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ScheduledBackupTest {

    private CloudSignIn session;
    private Application app;
    private String lcid;
    private android.app.Activity home;
    private AlarmReceiver alarm;

    /** A new user signs in from the launcher on mobile data; the device then joins Wi-Fi for the backup. */
    @Before
    public void signedInOnADevice() throws Exception {
        session = CloudSignIn.start(Host.Network.MOBILE);
        home = session.signIn();
        app = session.app();
        Host.network(app, Host.Network.WIFI);
        app.sendBroadcast(ConnectivityStateTest.connectivityChange(app));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        Host.mediaStore();
        alarm = new AlarmReceiver();
        lcid = AppGraph.get(AuthenticationStorage.class).getDvUserUid();
    }

    @After
    public void tearDown() {
        session.close();
    }

    /**
     * The alarm goes off; the host delivers the sync it asks for (after the contacts statistics
     * refresh it waits for, with contacts switched on at the sign-up) to the adapter; its result.
     */
    private SyncResult alarmGoesOff(String setting) throws Exception {
        AppGraph.get(SyncConfigurationPrefHelper.class).setSettingEnabled(setting, true);
        alarm.onReceive(app, new Intent());
        Account account = new Account(app.getString(R.string.account_name), app.getString(R.string.account_type));
        SyncResult result = null;
        for (int i = 0; i < 100 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            result = SyncHost.deliver(app, account, app.getString(R.string.e), 40);
        }
        return result;
    }

    @Test
    public void theAlarmsSyncStoresBothPhotosInANewRepository() throws Exception {
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        BackUpNowTest.takePhoto(app, camera, "IMG_1.jpg", 0xffff0000);
        BackUpNowTest.takePhoto(app, camera, "IMG_2.jpg", 0xff0000ff);

        assertFalse(alarmGoesOff("photos.sync").hasError());

        String listing = get(session.cloud.baseUrl() + "/dv/user/" + lcid + "/repository/SyncDrive/folder?path=/",
                session.cloud.issueAccessToken(lcid));
        assertTrue(listing, listing.contains("IMG_1.jpg") && listing.contains("IMG_2.jpg"));
    }

    @Test
    public void theAlarmsSyncBacksUpBothSmsAndARestoreBringsThemBack() throws Exception {
        for (String body : new String[] {"see you at 6", "bring the keys"}) {
            ContentValues sms = new ContentValues();
            sms.put("address", "+15550177");
            sms.put("body", body);
            sms.put("date", System.currentTimeMillis());
            sms.put("type", 1);
            sms.put("read", 1);
            app.getContentResolver().insert(Uri.parse("content://sms"), sms);
        }

        assertFalse(alarmGoesOff("messages.sync").hasError());

        String stored = get(session.cloud.baseUrl() + "/mm/user/" + lcid + "/messages",
                session.cloud.issueAccessToken(lcid));
        assertTrue(stored, stored.contains("see you at 6") && stored.contains("bring the keys"));
        // the home screen's status row tells of the backup
        shadowOf(Looper.getMainLooper()).idle();
        String shown = ((TextView) statusRow(home.getWindow().getDecorView()).findViewById(R.id.N)).getText().toString();
        assertTrue(shown, shown.startsWith("Last backup"));

        // a new handset (no messages, no pairs): the restore the restore screen starts for the two
        // counted SMS brings both back
        app.getContentResolver().delete(Uri.parse("content://sms"), null, null);
        ((MessageStateStore) AppGraph.get("@javax.inject.Named(\"sms\")/" + MessageStateStore.class.getName())).clear();
        MessagesCounts counts = new MessagesCounts();
        counts.setSms(2);
        counts.setMms(0);
        AppGraph.get(RestoreTaskFactory.class).create(new ArrayList<DescriptionItem>(), counts, true, false, false, null)
                .execute();
        int restored = 0;
        for (int i = 0; i < 200 && restored < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
            try (Cursor sms = app.getContentResolver().query(Uri.parse("content://sms"), new String[] {"body"},
                    null, null, "body")) {
                restored = sms.getCount();
            }
        }
        try (Cursor sms = app.getContentResolver().query(Uri.parse("content://sms"), new String[] {"body"},
                null, null, "body")) {
            assertEquals(2, sms.getCount());
            sms.moveToFirst();
            assertEquals("bring the keys", sms.getString(0));
        }
    }

    private static View statusRow(View view) {
        if (view instanceof StatusItemView) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = statusRow(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String get(String url, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Authorization", "NWB token=\"" + token + "\" authVersion=\"1.0\"");
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }
}
