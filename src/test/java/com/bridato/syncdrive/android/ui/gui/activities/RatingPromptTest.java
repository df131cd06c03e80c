package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.bridato.syncdrive.android.ui.appenrich.view.InitialPromptDialog;
import com.bridato.syncdrive.android.ui.gui.fragments.DrawerLogOutTest;
import com.elsadex.spa.verizonsdk.imagepicker.AddMorePhotosTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;

import start.CloudSignIn;
import start.Host;

/**
 * Smart rating on the home screen: the rule "total[ALL] >= 5" over the app events' weights. A user signed in
 * from the launcher with five pictures in the cloud opens four from the gallery's month: no prompt when the home
 * screen comes back; the fifth, and the prompt shows.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RatingPromptTest {

    @Test
    public void thePromptShowsOnceEnoughEventsWereCounted() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            // the carrier's "appenrich" switch, here a setting in the debug properties read at the start
            try (FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(),
                    "syncdrive.debug.properties"), true)) {
                writer.write("appenrich=true\n");
            }
            Activity home = session.signIn();
            CloudMusicTest.synced(session, "/Pictures", "image/jpeg", "a.jpg", "b.jpg", "c.jpg", "d.jpg", "e.jpg");
            // the drawer's Photos & Videos, the month of the pictures
            Activity photos = CloudFilesTest.fromDrawer(home, com.bridato.syncdrive.android.ui.R.string.hb);
            RecyclerView months = CloudFilesTest.rowsOf(photos);
            AddMorePhotosTest.tap(months, months.getChildAt(1));
            Intent[] month = new Intent[1];
            CloudMusicTest.waitFor(() -> (month[0] = shadowOf(photos).getNextStartedActivity()) != null);
            GridActivity grid = Robolectric.buildActivity(GridActivity.class, month[0]).setup().get();
            RecyclerView pictures = grid.findViewById(com.bridato.syncdrive.android.ui.R.id.gW);
            CloudMusicTest.waitFor(() -> pictures.getAdapter() != null && pictures.getChildCount() == 5);

            Instrumentation system = InstrumentationRegistry.getInstrumentation();
            for (int i = 0; i < 5; i++) {
                // a picture opened, and back on the home screen
                AddMorePhotosTest.tap(pictures, pictures.getChildAt(i));
                DrawerLogOutTest.settle(5);
                system.callActivityOnPause(home);
                system.callActivityOnResume(home);
                DrawerLogOutTest.settle(2);
                Dialog shown = ShadowDialog.getLatestDialog();
                if (i < 4) {
                    assertFalse(shown instanceof InitialPromptDialog);
                } else {
                    assertTrue(shown instanceof InitialPromptDialog);
                    assertTrue(shown.isShowing());
                }
            }
        }
    }
}
