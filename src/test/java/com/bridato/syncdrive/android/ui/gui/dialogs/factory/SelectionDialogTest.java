/*
 * Shows SelectionDialog twice on one activity and records its listener callbacks, in order, in
 * reports. show sets a title, three labels with values 10, 20 and 30, and a current value of 20,
 * so row 1 starts checked. The first dialog is answered with OK after row 2 is tapped, and the
 * second with Cancel. One list comparison at the end fixes both the reported values and the order
 * of the calls.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A choice list dialog (as the lists' "group by" uses it): rows from the items with the current
 * value checked; OK reports the tapped row's value, Cancel reports nothing; both close it.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectionDialogTest {

    /**
     * JUnit creates a new test instance for each test method, so reports starts empty every time.
     */
    private final List<String> reports = new ArrayList<>();

    private SelectionDialog show(Activity activity) {
        SelectionDialog dialog = new SelectionDialog(activity);
        dialog.setTitleText("Group by");
        // The current value 20 matches the second entry of the values array, so the checked row
        // index is 1.
        dialog.setItems(new String[] {"Date", "Album", "Place"}, new int[] {10, 20, 30}, 20);
        dialog.setSelectionListener(new SelectionDialog.OnItemSelectionListener() {
            @Override
            public void onItemSelected(int index, SelectionDialog selectionDialog) {
                // The test expects "selected 30" after row 2 is tapped, so the parameter receives
                // the row's value, not its position.
                reports.add("selected " + index);
            }

            @Override
            public void onDismissed() {
                reports.add("dismissed");
            }
        });
        dialog.show();
        return dialog;
    }

    @Test
    public void okReportsTheTappedValueAndCancelNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        SelectionDialog dialog = show(activity);
        assertEquals("Group by", ((TextView) dialog.findViewById(R.id.ct)).getText().toString());
        ListView list = dialog.findViewById(R.id.eK);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(1, list.getCheckedItemPosition());
        // getView builds a fresh row view for position 2, which is passed in with position and id
        // 2.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        TextView ok = dialog.findViewById(R.id.co);
        assertEquals("OK", ok.getText().toString());
        ok.performClick();
        // Idling runs posted main-thread work, such as a delayed dismiss, before isShowing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        SelectionDialog second = show(activity);
        TextView cancel = second.findViewById(R.id.cp);
        assertEquals("Cancel", cancel.getText().toString());
        cancel.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isShowing());

        List<String> expected = new ArrayList<>();
        expected.add("selected 30");
        expected.add("dismissed");
        expected.add("dismissed");
        // OK yields the selection followed by a dismiss; Cancel yields only a dismiss.
        assertEquals(expected, reports);
    }
}
