package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragment;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import com.elsadex.spa.verizonsdk.imagepicker.AddMorePhotosTest;

import start.CloudSignIn;
import start.Host;
import standin.tv.StandInTv;

/**
 * A user signed in from the launcher with two photos in the cloud opens one from the gallery and
 * taps cast: on mobile data the app asks for Wi-Fi; back from the settings on Wi-Fi, the cast item
 * lists the TV the search found, and the TV picked is sent the photo's link, then the next one's
 * after a swipe; each link gives the photo from the cloud.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CastPhotoTest {

    @After
    public void tearDown() {
        StandInTv.unplugAll();
    }

    /** The photo the TV's receiver app shows: what the link of the n-th message sent to it gives. */
    private static String shown(StandInTv tv, int n) throws Exception {
        String url = JsonParser.parseString(tv.getReceivedData().get(n)).getAsJsonObject()
                .getAsJsonObject("media").get("url").getAsString();
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void thePhotoOpenedIsShownOnTheTvPicked() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Activity home = session.signIn();
            CloudMusicTest.synced(session, "/Pictures", "image/jpeg", "beach.jpg", "dunes.jpg");
            StandInTv tv = StandInTv.plugIn(StandInTv.Kind.TIZEN, "tz-1", "Living room", "QN55");
            // the TV search the home screen started runs out
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));

            // the drawer's Photos & Videos, the month of the two photos (they have no date: "Unknown date")
            Activity photos = CloudFilesTest.fromDrawer(home, R.string.hb);
            RecyclerView months = CloudFilesTest.rowsOf(photos);
            AddMorePhotosTest.tap(months, months.getChildAt(1));
            Intent[] month = new Intent[1];
            CloudMusicTest.waitFor(() -> (month[0] = shadowOf(photos).getNextStartedActivity()) != null);
            GridActivity grid = Robolectric.buildActivity(GridActivity.class, month[0]).setup().get();
            RecyclerView list = grid.findViewById(R.id.gW);
            CloudMusicTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
            DataViewFragment gallery = null;
            for (Fragment fragment : grid.getSupportFragmentManager().getFragments()) {
                gallery = fragment instanceof DataViewFragment ? (DataViewFragment) fragment : gallery;
            }
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            gallery.onItemClick(list, list.getChildAt(0), 0, 0);
            Intent[] opened = new Intent[1];
            CloudMusicTest.waitFor(() -> (opened[0] = shadowOf(grid).getNextStartedActivity()) != null
                    && opened[0].getComponent() != null
                    && GalleryViewActivity.class.getName().equals(opened[0].getComponent().getClassName()));
            ActivityController<GalleryViewActivity> screen = Robolectric.buildActivity(GalleryViewActivity.class, opened[0]);
            GalleryViewActivity viewer = screen.setup().get();
            CloudMusicTest.waitFor(() -> false);

            // on mobile data: the Wi-Fi warning, nothing cast
            shadowOf(viewer).clickMenuItem(R.id.aC);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog warning = ShadowDialog.getLatestDialog();
            assertTrue(warning instanceof CustomAlertDialog && warning.isShowing());
            assertTrue(tv.getReceivedData().isEmpty());

            // Wi-Fi turned on in the settings; back on the photo, the search finds the TV
            Host.network(home.getApplication(), Host.Network.WIFI);
            screen.pause().resume();
            CloudMusicTest.waitFor(() -> false);
            shadowOf(viewer).clickMenuItem(R.id.aC);
            shadowOf(Looper.getMainLooper()).idle();
            ListView devices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            assertEquals(1, devices.getAdapter().getCount());
            assertEquals("Living room", devices.getAdapter().getItem(0));
            shadowOf(devices).performItemClick(0);
            CloudMusicTest.waitFor(() -> tv.getReceivedData().size() == 1);
            assertEquals("https://tv.cloud.example/receiver", tv.getRunningApp());
            assertEquals("LOAD_START", tv.getReceivedEvents().get(0));
            String first = shown(tv, 0);

            // a swipe to the other photo sends it too
            viewer.showNextItem();
            CloudMusicTest.waitFor(() -> tv.getReceivedData().size() == 2);
            assertEquals(2, tv.getReceivedData().size());
            // the gallery's order of two photos synced at once is not fixed: each is shown once
            assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("beach.jpg bytes", "dunes.jpg bytes")),
                    new java.util.HashSet<>(java.util.Arrays.asList(first, shown(tv, 1))));
        }
    }
}
