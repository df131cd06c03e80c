package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.bridato.syncdrive.android.ui.appenrich.view.InitialPromptDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileWriter;

/**
 * Smart rating on the home screen: the rule "total[ALL] >= 5" over the app events' weights; four
 * pictures viewed bring no prompt, the fifth does when the home screen comes back.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RatingPromptTest {

    @Test
    public void thePromptShowsOnceEnoughEventsWereCounted() throws Exception {
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the carrier's "appenrich" switch, here a setting in the debug properties read at the start
        File settings = new File(Environment.getExternalStorageDirectory(), "syncdrive.debug.properties");
        settings.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(settings)) {
            writer.write("appenrich=true\n");
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainMenuActivity.class)
                .putExtra("waiting_for_auth", false);
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class, intent).setup();
        MainMenuActivity home = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // "What's new" was seen: the home screen checks the rating when it comes back
        RuntimeEnvironment.getApplication().getSharedPreferences("GeneralPref", Context.MODE_PRIVATE).edit()
                .putString("display_whats_new", "false").commit();

        for (int i = 0; i < 4; i++) {
            home.mAppenrich.trackEvent("VIEW_PICTURE");
        }
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertFalse(shown instanceof InitialPromptDialog);

        home.mAppenrich.trackEvent("VIEW_PICTURE");
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof InitialPromptDialog);
        assertTrue(shown.isShowing());
    }
}
