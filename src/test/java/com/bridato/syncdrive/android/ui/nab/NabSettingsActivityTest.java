/*
 * Builds NabSettingsActivity with storage mounted and reads each list row's title through the
 * adapter. It then taps rows by position and checks what each tap does. Row positions 2 and 5 are
 * fixed, so a reordered or extra row breaks the title asserts and the taps together.
 */
package com.bridato.syncdrive.android.ui.nab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.gui.activities.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts backup settings: the list shows its rows by title (the debug-only ones left out),
 * a tap on "When to back up" opens the interval choice and a tap on About the About screen.
 */
@RunWith(RobolectricTestRunner.class)
public class NabSettingsActivityTest {

    @Test
    public void theRowsOpenTheirSettings() {
        // Set before the activity is built, so whatever the screen checks as it is created sees
        // mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        NabSettingsActivity activity = Robolectric.buildActivity(NabSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(android.R.id.list);

        List<String> titles = new ArrayList<>();
        // Each row is inflated fresh with a null convertView, and its text1 is read as the title.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
        // Six rows remain once the debug-only rows are left out. Position 2 is tapped below, and
        // so is position 5.
        assertEquals(6, titles.size());
        assertEquals("What to back up", titles.get(0));
        assertEquals("When to back up", titles.get(2));
        assertEquals("About", titles.get(5));

        // The view may be null because only the position and id (both 2) reach the list's click
        // handling.
        list.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog interval = ShadowDialog.getLatestDialog();
        assertNotNull(interval);
        assertTrue(interval.isShowing());
        // Dismissed so the open interval dialog does not stay over the screen when About is tapped
        // next.
        interval.dismiss();

        list.performItemClick(null, 5, 5);
        // Pops the recorded start intent. If About started nothing, this is null and the component
        // lookup throws.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
    }
}
