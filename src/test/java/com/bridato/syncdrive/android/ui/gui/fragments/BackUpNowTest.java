package com.bridato.syncdrive.android.ui.gui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.content.Intent;
import android.os.BatteryManager;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityStateTest;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.bridato.syncdrive.android.ui.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import start.AppGraph;
import start.CloudSignIn;
import start.Host;
import start.SyncHost;

/**
 * "Back Up Now" in the home screen's drawer (BackupStatusFragment) of a user signed in from the
 * launcher: on mobile data it asks first and nothing is stored; without a network it says the backup stopped; on Wi-Fi both photos of
 * DCIM/Camera are stored in the cloud, and the vault sync the backup asks for (run by the system on the
 * adapter the manifest declares) brings them into the VaultProvider another app queries.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BackUpNowTest {

    /** The user allowed the app's permissions (contacts and messages too) when it asked; the battery is at 80%. */
    public static void allowedAndCharged(Application app) throws Exception {
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** The user allowed the app's permissions, two photos taken with the camera; the user's lcid. */
    public static String twoPhotosTaken(Application app) throws Exception {
        allowedAndCharged(app);
        Host.mediaStore();
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        takePhoto(app, camera, "IMG_1.jpg", 0xffff0000);
        takePhoto(app, camera, "IMG_2.jpg", 0xff0000ff);
        return AppGraph.get(AuthenticationStorage.class).getDvUserUid();
    }

    @Test
    public void backUpNowStoresBothPhotosOnWifiOnly() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Activity home = session.signIn();
            Application app = session.app();
            String lcid = twoPhotosTaken(app);

            assertFalse(backUpNow(home, session, lcid, 5).contains("IMG_1.jpg"));

            Host.network(app, Host.Network.WIFI);
            app.sendBroadcast(ConnectivityStateTest.connectivityChange(app)); // as the system tells of it
            String listing = backUpNow(home, session, lcid, 40);
            assertTrue(listing, listing.contains("IMG_1.jpg") && listing.contains("IMG_2.jpg"));

            // the backup's end asks for a vault sync: once the system ran it, another app's query of
            // the app's exported VaultProvider lists both photos
            vaultSyncDelivered(app);
            TreeSet<String> listed = new TreeSet<>();
            try (Cursor files = app.getContentResolver().query(Uri.parse("content://" + app.getPackageName()
                    + ".vault.sync/api"), null, null, null, null)) {
                while (files.moveToNext()) {
                    listed.add(files.getString(files.getColumnIndexOrThrow("name")));
                }
            }
            assertEquals("[IMG_1.jpg, IMG_2.jpg]", listed.toString());
        }
    }

    /** The system runs the vault sync the app asked for, on the adapter its manifest declares; its result. */
    public static SyncResult vaultSyncDelivered(Application app) throws Exception {
        Account account = new Account(app.getString(R.string.account_name), app.getString(R.string.account_type));
        SyncResult result = null;
        for (int i = 0; i < 100 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            result = SyncHost.deliver(app, account, app.getPackageName() + ".vault.sync", 40);
        }
        assertNotNull("the app asked for no vault sync", result);
        return result;
    }

    @Test
    public void onMobileDataBackUpNowAsksAndYesBacksUpOverMobileData() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Activity home = session.signIn();
            Application app = session.app();
            String lcid = twoPhotosTaken(app);
            SyncConfigurationPrefHelper settings = AppGraph.get(SyncConfigurationPrefHelper.class);
            assertTrue(settings.isSettingEnabled("is.wifi.on"));

            // the home screen's first backup asked already; that question is set aside
            Intent asked = null;
            for (int i = 0; i < 50 && asked == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                asked = started(app, "com.bridato.syncdrive.intent.action.BACKUP_ON_MOBILE_QUESTION");
            }
            assertNotNull(asked);
            // Back Up Now on mobile data asks whether to back up over it
            assertFalse(backUpNow(home, session, lcid, 5).contains("IMG_1.jpg"));
            asked = started(app, "com.bridato.syncdrive.intent.action.BACKUP_ON_MOBILE_QUESTION");
            assertNotNull(asked);
            ResolveInfo screen = app.getPackageManager().resolveActivity(asked, 0);
            Activity question = Robolectric.buildActivity(Class.forName(screen.activityInfo.name).asSubclass(Activity.class),
                    asked).setup().get();
            assertTrue(((TextView) question.findViewById(R.id.dialog_body)).getText().toString()
                    .endsWith("Upload over your mobile network instead?"));
            question.findViewById(R.id.cp).performClick();
            assertTrue(question.isFinishing());

            // the answer is stored: Wi-Fi and mobile data, and the backup stores both photos
            String listing = "";
            for (long end = System.currentTimeMillis() + 40_000; System.currentTimeMillis() < end
                    && !(listing.contains("IMG_1.jpg") && listing.contains("IMG_2.jpg")); listing = listing(session, lcid)) {
                SyncHost.runStartedServices(home);
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                Thread.sleep(50);
            }
            assertEquals("0", settings.getSetting("is.wifi.on"));
            assertTrue(listing, listing.contains("IMG_1.jpg") && listing.contains("IMG_2.jpg"));
        }
    }

    @Test
    public void withoutNetworkBackUpNowSaysTheBackupStopped() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Activity home = session.signIn();
            Application app = session.app();
            String lcid = twoPhotosTaken(app);
            Host.network(app, Host.Network.NONE);
            app.sendBroadcast(ConnectivityStateTest.connectivityChange(app));
            started(app, null);

            assertFalse(backUpNow(home, session, lcid, 3).contains("IMG_1.jpg"));
            Intent warning = started(app, null);
            assertNotNull(warning);
            Activity shown = Robolectric.buildActivity(Class.forName(warning.getComponent().getClassName())
                    .asSubclass(Activity.class), warning).setup().get();
            assertEquals("Backup stopped", ((TextView) shown.findViewById(R.id.dialog_head)).getText().toString());
        }
    }

    @Test
    public void aRepositoryDeletedInTheCloudLeavesNoFilesAfterTheNextVaultSync() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Activity home = session.signIn();
            Application app = session.app();
            String lcid = twoPhotosTaken(app);
            Host.network(app, Host.Network.WIFI);
            app.sendBroadcast(ConnectivityStateTest.connectivityChange(app));
            String listing = backUpNow(home, session, lcid, 40);
            assertTrue(listing, listing.contains("IMG_1.jpg") && listing.contains("IMG_2.jpg"));
            vaultSyncDelivered(app);
            assertEquals("[IMG_1.jpg, IMG_2.jpg]", vaultFiles(app));

            // the repository is deleted in the cloud (from another device); the next vault sync drops its files
            HttpURLConnection delete = (HttpURLConnection) new URL(session.cloud.baseUrl() + "/dv/user/" + lcid
                    + "/repository/SyncDrive").openConnection();
            delete.setRequestMethod("DELETE");
            delete.setRequestProperty("Authorization",
                    "NWB token=\"" + session.cloud.issueAccessToken(lcid) + "\" authVersion=\"1.0\"");
            assertEquals(200, delete.getResponseCode());
            AppGraph.get(VaultSyncManager.class).requestSync(VaultSyncManager.RequestSyncType.DATA_CHANGED);
            vaultSyncDelivered(app);
            assertEquals("[]", vaultFiles(app));
        }
    }

    /** The names another app's query of the app's exported VaultProvider lists. */
    private static String vaultFiles(Application app) {
        TreeSet<String> listed = new TreeSet<>();
        try (Cursor files = app.getContentResolver().query(Uri.parse("content://" + app.getPackageName()
                + ".vault.sync/api"), null, null, null, null)) {
            while (files.moveToNext()) {
                listed.add(files.getString(files.getColumnIndexOrThrow("name")));
            }
        }
        return listed.toString();
    }

    /** The last screen the app started with this action (any, for null) since the last look, or null. */
    private static Intent started(Application app, String action) {
        Intent last = null;
        for (Intent started = shadowOf(app).getNextStartedActivity(); started != null;
                started = shadowOf(app).getNextStartedActivity()) {
            last = action == null || action.equals(started.getAction()) ? started : last;
        }
        return last;
    }

    /**
     * Taps "Back Up Now" in the drawer; the host runs the services the app starts (the backup and
     * the upload queue); the cloud's listing once both photos are in it, or after {@code seconds}.
     */
    public static String backUpNow(Activity home, CloudSignIn session, String lcid, int seconds) throws Exception {
        home.findViewById(R.id.E).performClick();
        String listing = "";
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end
                && !(listing.contains("IMG_1.jpg") && listing.contains("IMG_2.jpg")); listing = listing(session, lcid)) {
            SyncHost.runStartedServices(home);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        return listing;
    }

    /** A photo the camera took, as the media scanner lists it. */
    public static void takePhoto(Application app, File camera, String name, int color) throws Exception {
        File file = new File(camera, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static String listing(CloudSignIn session, String lcid) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(session.cloud.baseUrl() + "/dv/user/" + lcid
                + "/repository/SyncDrive/folder?path=/").openConnection();
        connection.setRequestProperty("Authorization",
                "NWB token=\"" + session.cloud.issueAccessToken(lcid) + "\" authVersion=\"1.0\"");
        if (connection.getResponseCode() != 200) {
            return "";
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }
}
