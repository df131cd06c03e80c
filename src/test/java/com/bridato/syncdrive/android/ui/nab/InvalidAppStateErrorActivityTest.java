/*
 * Checks the dialog that InvalidAppStateErrorActivity shows once it is built from a plain explicit
 * intent. The test drains the main looper after each action, so posted dialog and finish work has
 * run before the dialog and activity state are checked through ShadowDialog.
 */
package com.bridato.syncdrive.android.ui.nab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * The invalid app state screen, started as the sign-in screens start it, shows its error until
 * the user confirms (Back does not close it), then closes its task's screens.
 */
@RunWith(RobolectricTestRunner.class)
public class InvalidAppStateErrorActivityTest {

    @Test
    public void onlyOkClosesTheScreen() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), InvalidAppStateErrorActivity.class);
        InvalidAppStateErrorActivity activity =
                Robolectric.buildActivity(InvalidAppStateErrorActivity.class, start).setup().get();
        // Runs the posted work so that the dialog exists before ShadowDialog is asked for it.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // The cast to the support AlertDialog means the test fails here if the screen shows a
        // dialog of any other class.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(com.bridato.syncdrive.android.ui.R.string.fc), message.getText().toString());

        // Back, followed by a looper drain: the dialog must still show and the activity must not
        // be finishing.
        dialog.onBackPressed();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // Only the positive button is pressed, so closing the dialog and finishing the activity
        // are both traced to it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }
}
