/*
 * Checks the warning screen built from two kinds of intent: one that WarningFactory makes from the
 * error code "err_filenotfound", and one assembled by hand from a bundle of string resource ids
 * and flags. The test reads the screen's text views through the text helper. After the click it
 * inspects whether the activity is finishing and which activity it started next.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.MainMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import start.AppGraph;
import org.robolectric.RuntimeEnvironment;

/**
 * The warning screen as the app opens it: a download error's code through WarningFactory (its
 * title, head and body texts), a restore's cancel with title and head only (no body shows), and OK
 * going back to the main menu when the warning asks for it.
 */
@RunWith(RobolectricTestRunner.class)
public class WarningActivityTest {

    /**
     * Reads a view's current text; because of the cast, every id passed here must name a TextView
     * in the warning's layout.
     */
    private static String text(WarningActivity warning, int id) {
        return ((TextView) warning.findViewById(id)).getText().toString();
    }

    @Test
    public void warningsShowTheirTextsAndOkGoesBackToTheMainMenu() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent notFound = AppGraph.get(WarningFactory.class)
                .getWarningIntent(app, "err_filenotfound");
        WarningActivity warning = Robolectric.buildActivity(WarningActivity.class, notFound).setup().get();
        assertEquals(app.getString(R.string.ri), text(warning, R.id.dialog_title));
        assertEquals(app.getString(R.string.fe), text(warning, R.id.dialog_head));
        assertEquals(app.getString(R.string.ff), text(warning, R.id.dialog_body));

        // No BODY key is put, which is the case the GONE check below covers; BACK_TO_MAIN is set
        // to true, and the click below is expected to start MainMenuActivity.
        Bundle cancelled = new Bundle();
        cancelled.putInt("TITLE", R.string.restore_cancelled_title);
        cancelled.putInt("HEAD", R.string.restore_cancelled_head);
        cancelled.putBoolean("BACK_TO_MAIN", true);
        cancelled.putBoolean("checking_initial_sync", false);
        warning = Robolectric.buildActivity(WarningActivity.class,
                new Intent(app, WarningActivity.class).putExtras(cancelled)).setup().get();
        assertEquals(app.getString(R.string.restore_cancelled_title), text(warning, R.id.dialog_title));
        assertEquals(app.getString(R.string.restore_cancelled_head), text(warning, R.id.dialog_head));
        assertEquals(View.GONE, warning.findViewById(R.id.dialog_body).getVisibility());

        // Clicking R.id.cp must both finish the warning and queue MainMenuActivity as the next
        // started activity.
        warning.findViewById(R.id.cp).performClick();
        assertTrue(warning.isFinishing());
        Intent next = shadowOf(warning).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
    }
}
