/*
 * Checks the three-button dialog row. The first test builds it from an attribute set, giving the
 * primary title and one more attribute. Setter calls then replace the titles, and each setter
 * wires its own tap listener. Dividers show only between buttons that are shown. The second test
 * starts from no attributes and sets all three buttons. Buttons and dividers are read by their ids
 * in both tests.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.bridato.syncdrive.android.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A dialog's button row: titles from the layout's attributes or the code, taps handed on, dividers between shown buttons. */
@RunWith(RobolectricTestRunner.class)
public class DialogButtonsTest {

    @Test
    public void buttonsShowTheirTitlesAndHandOnTaps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This attribute set gives the primary title Save plus one more attribute set to false.
        // After it the primary is shown, while the secondary and the first divider are hidden and
        // the secondary is disabled.
        DialogButtons row = new DialogButtons(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aF, "Save")
                .addAttribute(R.attr.aB, "false")
                .build());
        activity.setContentView(row);

        Button primary = row.findViewById(R.id.cp);
        Button secondary = row.findViewById(R.id.co);
        Button tertiary = row.findViewById(R.id.cn);
        assertEquals("Save", primary.getText().toString());
        assertEquals(View.VISIBLE, primary.getVisibility());
        assertEquals(View.GONE, secondary.getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.dx).getVisibility());
        assertFalse(secondary.isEnabled());

        List<String> taps = new ArrayList<>();
        // The setter replaces the Save title from the attributes with OK and hands the primary's
        // taps to the given listener.
        row.setPrimaryButton("OK", v -> taps.add("ok"));
        row.setTertiaryButton("Later", v -> taps.add("later"));
        // primary and tertiary with no secondary between them: the second divider parts them
        assertEquals(View.VISIBLE, row.findViewById(R.id.hv).getVisibility());
        // Adding the secondary afterwards brings the first divider back as well, so both dividers
        // can be shown at once.
        row.setSecondaryButton("Cancel", v -> taps.add("cancel"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.dx).getVisibility());

        // Only primary and tertiary are tapped, so the list holds their two entries in tap order
        // and nothing from the cancel listener.
        primary.performClick();
        tertiary.performClick();
        assertEquals("OK", primary.getText().toString());
        assertEquals(2, taps.size());
        assertEquals("ok", taps.get(0));
        assertEquals("later", taps.get(1));
    }

    @Test
    public void threeButtonsAreEachPartedByADivider() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With a null attribute set nothing comes from the layout; setting all three buttons must
        // still show both dividers.
        DialogButtons row = new DialogButtons(activity, null);
        activity.setContentView(row);

        row.setPrimaryButton("OK", v -> { });
        row.setSecondaryButton("Cancel", v -> { });
        row.setTertiaryButton("Later", v -> { });

        assertEquals(View.VISIBLE, row.findViewById(R.id.dx).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.hv).getVisibility());
    }
}
