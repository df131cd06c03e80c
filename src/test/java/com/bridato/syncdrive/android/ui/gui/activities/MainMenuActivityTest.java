package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.SlidesHomeScreenCardFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The home screen: its cards fragment in the content frame; on a first start (or after an update)
 * the "What's new" screen opens over it, once it was seen it does not.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

    private MainMenuActivity start() {
        // a mounted storage with room (the home cards check for 50 MB free)
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainMenuActivity.class);
        intent.putExtra("waiting_for_auth", false);
        MainMenuActivity home = Robolectric.buildActivity(MainMenuActivity.class, intent).setup().get();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.dI) instanceof SlidesHomeScreenCardFragment);
        return home;
    }

    @Test
    public void theHomeCardsShowAndWhatsNewOpensUntilItWasSeen() {
        MainMenuActivity first = start();
        // the background auth's retry (an intent with no component) may be started before What's New
        Intent started = shadowOf(first).getNextStartedActivity();
        while (started != null && started.getComponent() == null) {
            started = shadowOf(first).getNextStartedActivity();
        }
        assertEquals(WhatsNewActivity.class.getName(), started.getComponent().getClassName());

        RuntimeEnvironment.getApplication().getSharedPreferences("GeneralPref", Context.MODE_PRIVATE).edit()
                .putString("display_whats_new", "false").commit();
        MainMenuActivity again = start();
        // what else was started (an intent with no component, in a whole-suite run) may come first
        for (Intent next = shadowOf(again).getNextStartedActivity(); next != null; next = shadowOf(again).getNextStartedActivity()) {
            assertTrue(next.getComponent() == null || !WhatsNewActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }
}
