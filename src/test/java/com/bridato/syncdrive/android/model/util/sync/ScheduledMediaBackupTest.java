package com.bridato.syncdrive.android.model.util.sync;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.MediaStore;

import com.bridato.syncdrive.android.model.util.AlarmReceiver;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityStateTest;
import com.bridato.syncdrive.android.ui.R;
import com.minonia.android.di.Injector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import media.MediaStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import start.CloudSignIn;
import start.Host;
import start.SyncHost;

/**
 * The scheduled media backup of a signed-in user whose cloud account is new: the app's alarm
 * (AlarmReceiver) asks for a sync of the backup account, the host delivers it to the sync adapter
 * the manifest declares (BackupService), and its session backs up the two photos of DCIM/Camera
 * on Wi-Fi: the cloud answers 2100 (no repository), the app creates the repository and retries, and
 * both photos are stored.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ScheduledMediaBackupTest {

    private static Object graphObject(Object injected, String field) throws Exception {
        Field f = injected.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(injected);
    }

    /** A photo the camera took, as the media scanner lists it. */
    private static void takePhoto(Application app, File camera, String name, int color) throws Exception {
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

    @Test
    public void theAlarmsSyncStoresBothPhotosInANewRepository() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.WIFI)) {
            Application app = session.app();
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
            app.sendBroadcast(ConnectivityStateTest.connectivityChange(app));
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                    .putExtra(BatteryManager.EXTRA_SCALE, 100)
                    .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
            Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStoreStandIn.AUTHORITY);
            File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
            camera.mkdirs();
            takePhoto(app, camera, "IMG_1.jpg", 0xffff0000);
            takePhoto(app, camera, "IMG_2.jpg", 0xff0000ff);

            // the user signed in before (stored id, refresh token, configuration address) with photos on
            AlarmReceiver alarm = new AlarmReceiver();
            ((Injector) app).inject(alarm);
            session.cloud.addAccount("lcid-1", "+15550101", "refresh-1");
            AuthenticationStorage authentication = (AuthenticationStorage) graphObject(alarm, "authenticationStorage");
            authentication.setDvUserUid("lcid-1");
            authentication.setContextToken("refresh-1");
            authentication.setUserLoginStatus(true);
            ((PreferenceManager) graphObject(alarm, "preferenceManager")).putString("nab_auth_status_key", "true");
            app.getSharedPreferences("ch_prefs", 0).edit().putString("location.uri", session.cloud.configUrl()).apply();
            ((SyncConfigurationPrefHelper) graphObject(alarm, "syncConfigurationPrefHelper"))
                    .setSettingEnabled("photos.sync", true);

            alarm.onReceive(app, new Intent());
            Account account = new Account(app.getString(R.string.account_name), app.getString(R.string.account_type));
            SyncResult result = SyncHost.deliver(app, account, app.getString(R.string.e), 40);

            assertFalse(result.hasError());
            String listing = get(session.cloud.baseUrl() + "/dv/user/lcid-1/repository/SyncDrive/folder?path=/",
                    session.cloud.issueAccessToken("lcid-1"));
            assertTrue(listing, listing.contains("IMG_1.jpg") && listing.contains("IMG_2.jpg"));
        }
    }

    private static String get(String url, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Authorization", "NWB token=\"" + token + "\" authVersion=\"1.0\"");
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }
}
