package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityStateTest;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.DescriptionItemAdapter;
import com.bridato.syncdrive.android.ui.gui.fragments.BackUpNowTest;
import com.elsadex.spa.verizonsdk.imagepicker.AddMorePhotosTest;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import start.CloudSignIn;
import start.Host;
import start.SyncHost;

/**
 * A user signed in from the launcher, with My Files and the gallery opened once, sends two photos to
 * the app from another app, one after the other, the lists opened between them: each is uploaded, and
 * once the host has run the vault sync the app requested after it, My Files' SyncDrive folder and the
 * gallery's month list it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SendPhotosTest {

    @Test
    public void eachPhotoSentIsListedOnceTheSyncTheAppRequestedRan() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Activity home = session.signIn();
            Application app = session.app();
            BackUpNowTest.allowedAndCharged(app);
            Host.mediaStore();
            Host.network(app, Host.Network.WIFI);
            app.sendBroadcast(ConnectivityStateTest.connectivityChange(app));
            assertEquals("", lists(home));
            File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
            camera.mkdirs();
            String listed = "";
            for (String name : new String[] {"IMG_1.jpg", "IMG_2.jpg"}) {
                // the user goes to the camera's gallery (seconds: the app counts a data change within
                // 1250 ms of its last sync request as noise) and sends the photo to the app
                Thread.sleep(2000);
                BackUpNowTest.takePhoto(app, camera, name, name.hashCode());
                Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").setPackage(app.getPackageName())
                        .putExtra(Intent.EXTRA_STREAM, photo(app, name));
                assertEquals(OneTouchUploadActivity.class.getName(),
                        app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
                Robolectric.buildActivity(OneTouchUploadActivity.class, send).setup();
                String found = "";
                for (int i = 0; i < 15 && !found.contains("<name>" + name + "</name>"); i++) {
                    SyncHost.runStartedServices(app);
                    CloudFilesTest.settle();
                    found = CloudMusicTest.dv(session, "GET", "search?query=.jpg", null);
                }
                assertTrue(found, found.contains("<name>" + name + "</name>"));
                // the upload's end asks for a vault sync, which the host runs
                BackUpNowTest.vaultSyncDelivered(app);
                listed = name + "|" + listed;
                assertEquals(listed + " / " + listed, lists(home));
            }
        }
    }

    /** The photo's content URI in the media store, as the other app sends it. */
    private static Uri photo(Application app, String name) {
        try (Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                new String[] {name}, null)) {
            assertTrue(row.moveToFirst());
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getLong(0));
        }
    }

    /**
     * The files of My Files' SyncDrive folder and the photos of the gallery's month, each list opened
     * from the home screen's drawer; empty when My Files has no folder.
     */
    private static String lists(Activity home) throws Exception {
        FragmentActivity files = (FragmentActivity) CloudFilesTest.fromDrawer(home, R.string.gU);
        RecyclerView folders = CloudFilesTest.dataOf(files).getView().findViewById(R.id.gW);
        folders.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        folders.layout(0, 0, 480, 800);
        Activity gallery = CloudFilesTest.fromDrawer(home, R.string.hb);
        RecyclerView months = CloudFilesTest.rowsOf(gallery);
        if (folders.getChildCount() == 0) {
            return CloudFilesTest.shown(months);
        }
        CloudFilesTest.dataOf(files).onItemClick(folders, folders.getChildAt(0), 0, 0);
        CloudFilesTest.settle();
        // the month of photos without a date
        AddMorePhotosTest.tap(months, months.getChildAt(1));
        Intent[] month = new Intent[1];
        CloudMusicTest.waitFor(() -> (month[0] = shadowOf(gallery).getNextStartedActivity()) != null);
        return titles(files) + " / " + titles(Robolectric.buildActivity(GridActivity.class, month[0]).setup().get());
    }

    /** The names the screen's list shows, once loaded. */
    private static String titles(FragmentActivity screen) throws Exception {
        RecyclerView list = CloudFilesTest.dataOf(screen).getView().findViewById(R.id.gW);
        CloudMusicTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            Object item = ((DescriptionItemAdapter) list.getAdapter()).getItem(i);
            titles.append(item instanceof DescriptionItem ? ((DescriptionItem) item).getTitle() + "|" : "");
        }
        return titles.toString();
    }
}
