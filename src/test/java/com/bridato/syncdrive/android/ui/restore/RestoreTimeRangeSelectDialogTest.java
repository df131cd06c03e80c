/*
 * Shows RestoreTimeRangeSelectDialog in an AppCompat activity and checks its rows and buttons
 * through the AlertDialog's ListView. show configures the dialog with the ranges, an initial
 * selection of 0, a callback that appends to picked, and the count flag. It then runs the fragment
 * transaction and idles the looper so the dialog exists before it is returned. Both showings share
 * the same picked list, so the last check proves Cancel added nothing.
 */
package com.bridato.syncdrive.android.ui.restore;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * The restore screen's time range picker lists each range with its message count when asked to,
 * hands the tapped range to the caller on OK, and nothing on Cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreTimeRangeSelectDialogTest {

    private static AlertDialog show(AppCompatActivity activity, List<RestoreTimeRange> ranges, boolean showCount,
            List<Integer> picked) {
        RestoreTimeRangeSelectDialog dialog = new RestoreTimeRangeSelectDialog();
        dialog.configure(ranges, 0, picked::add, showCount);
        dialog.show(activity.getSupportFragmentManager(), "RestoreTimeRangeDialog");
        // The DialogFragment creates its dialog only when this transaction runs; before that,
        // getDialog would return null.
        activity.getSupportFragmentManager().executePendingTransactions();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) dialog.getDialog();
    }

    private static String row(ListView list, int position) {
        // Builds a fresh row view from the adapter and reads the text of its jF view, so labels
        // are checked without laying out the list.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(com.bridato.syncdrive.android.ui.R.id.jF))
                .getText().toString();
    }

    @Test
    public void okHandsOnTheTappedRangeAndCancelNothing() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // Set before setup because AppCompat dialogs need an AppCompat theme on the activity.
        controller.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        AppCompatActivity activity = controller.setup().get();

        // The expected counts match the sum of each range's second stat arguments: 9 + 1 = 10 for
        // ALL, 2 for MONTH with a null second stat, and 0 for YEAR with both null.
        List<RestoreTimeRange> ranges = Arrays.asList(
                new RestoreTimeRange(RestoreTimeRangeType.ALL, new MessageTypeStats(1000, 9), new MessageTypeStats(24, 1)),
                new RestoreTimeRange(RestoreTimeRangeType.MONTH, new MessageTypeStats(10, 2), null),
                new RestoreTimeRange(RestoreTimeRangeType.YEAR, null, null));
        List<Integer> picked = new ArrayList<>();

        AlertDialog alert = show(activity, ranges, true, picked);
        ListView list = alert.getListView();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("All time (10)", row(list, 0));
        assertEquals("Last month (2)", row(list, 1));
        assertEquals("Last year (0)", row(list, 2));

        // Tapping row 2 selects YEAR; OK then hands its index 2 to the callback.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(2), picked);

        // Shown without counts, the labels carry no number in parentheses.
        AlertDialog again = show(activity, ranges, false, picked);
        assertEquals("Last month", row(again.getListView(), 1));
        again.getListView().performItemClick(again.getListView().getAdapter().getView(1, null, again.getListView()), 1, 1);
        // Row 1 is tapped, but Cancel must not call back, so picked still holds only the 2 from
        // OK.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(2), picked);
    }
}
