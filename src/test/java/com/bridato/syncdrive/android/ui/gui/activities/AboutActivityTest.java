/*
 * Drives AboutActivity through Robolectric and checks which fragment its container R.id.dI shows
 * and where the back key leads. The first test opens it on the version page by passing the text of
 * R.string.aC in the "name" extra, then presses back twice. The first press returns to
 * AboutFragment, and the second starts the settings activity and finishes. The second test
 * recreates the activity with no extra and checks that one back press finishes it directly.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.AboutFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.AppVersionFragment;
import com.bridato.syncdrive.android.ui.nab.NabSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The about screen (from the settings): the page its "name" extra asks for (app version), back to
 * the about page, and back again to the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void theVersionPageGoesBackToAboutAndThenToTheSettings() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class);
        // The extra carries the resolved text of the string resource, not its id.
        intent.putExtra("name", RuntimeEnvironment.getApplication().getString(R.string.aC));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        Fragment shown = about.getSupportFragmentManager().findFragmentById(R.id.dI);
        assertTrue(shown instanceof AppVersionFragment);
        assertEquals("Version 1.0", ((android.widget.TextView) shown.getView().findViewById(R.id.kL)).getText().toString());

        about.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Fragment transactions run later, so pending ones are executed before the container is
        // inspected.
        about.getSupportFragmentManager().executePendingTransactions();
        assertTrue(about.getSupportFragmentManager().findFragmentById(R.id.dI) instanceof AboutFragment);

        about.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(NabSettingsActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        assertTrue(about.isFinishing());
    }

    @Test
    public void afterARecreateBackLeavesTheAboutPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class);
        // recreate() rebuilds the activity as a configuration change would, so the restored screen
        // must still be AboutFragment, and back must close it rather than pop a page.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().recreate().get();
        assertTrue(about.getSupportFragmentManager().findFragmentById(R.id.dI) instanceof AboutFragment);

        about.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(about.isFinishing());
    }
}
