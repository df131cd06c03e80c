/*
 * Drives NabSettingsActivity's rows the way a user taps them, with the stored setting or
 * preference each row depends on written before the screen is built. The open helper builds the
 * activity and fills the activity and list fields, which the row and text helpers read. Each test
 * must therefore call open before it looks up a row. Dialogs are found by a view they contain
 * rather than by order, because another dialog can appear later.
 */
package com.bridato.syncdrive.android.ui.nab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.bridato.syncdrive.android.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The contacts backup settings' rows as the user taps them: "When to back up" shows the interval
 * chosen and follows a new choice, "Email address" opens its dialog with the stored address, and
 * "Send logs" (diagnostics on) with no log to attach says so.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRowsTest {

    /**
     * Null until open runs; the row and text helpers depend on it.
     */
    private NabSettingsActivity activity;
    private ListView list;

    private void open() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(NabSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        list = (ListView) activity.findViewById(android.R.id.list);
    }

    /**
     * Returns the first position whose visible title equals the given one exactly, and fails the
     * test when there is none.
     */
    private int row(String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(text(i, android.R.id.text1))) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Inflates the row anew, so it reflects the current settings. A view that is not VISIBLE gives
     * null, so a hidden summary never equals an expected string.
     */
    private String text(int position, int id) {
        View view = list.getAdapter().getView(position, null, list);
        TextView text = (TextView) view.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /** The shown dialog that holds the view: the storage meter's failed auth may show its error after it. */
    private static Dialog shownWith(int id) {
        // Scans every shown dialog in order rather than the latest one, and skips any that was
        // dismissed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(id) != null) {
                return dialog;
            }
        }
        throw new AssertionError("no dialog shows " + id);
    }

    @Test
    public void intervalRowShowsTheChoiceAndEmailRowOpensItsDialog() {
        // Stored before the screen opens, so the email dialog reads this address from the content
        // provider.
        ContentProviderUtils.createOrUpdateSetting(RuntimeEnvironment.getApplication().getContentResolver(),
                "email.address", "ann@mail.example");
        open();
        int when = row("When to back up");
        // "Every hour" is the interval shown when none has been chosen.
        assertEquals("Every hour", text(when, android.R.id.text2));

        list.performItemClick(null, when, when);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog interval = shownWith(R.id.interval_night);
        ((RadioButton) interval.findViewById(R.id.interval_night)).setChecked(true);
        // Clicking this button after checking the night radio button is what applies the choice;
        // the looper drain lets the change land.
        interval.findViewById(R.id.gp).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Re-inflating the row shows the summary now read "At night".
        assertEquals("At night", text(when, android.R.id.text2));

        int email = row("Email address");
        list.performItemClick(null, email, email);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog emailDialog = shownWith(R.id.email_address);
        assertTrue(emailDialog.isShowing());
        assertEquals("ann@mail.example", ((EditText) emailDialog.findViewById(R.id.email_address)).getText().toString());
    }

    @Test
    public void sendLogsWithoutALogSaysSo() {
        // commit writes synchronously, so the flag is set before open builds the list and the Send
        // logs row is present.
        RuntimeEnvironment.getApplication().getSharedPreferences("GeneralPref", Context.MODE_PRIVATE).edit()
                .putBoolean("diagnostic_expiry_status", true).commit();
        open();
        int logs = row("Send logs");
        list.performItemClick(null, logs, logs);
        shadowOf(Looper.getMainLooper()).idle();
        // No log file exists in this fresh environment, so the toast reports it instead of
        // offering a chooser.
        assertEquals("File not found !", ShadowToast.getTextOfLatestToast());
    }
}
