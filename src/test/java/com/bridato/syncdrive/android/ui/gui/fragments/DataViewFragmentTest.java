/*
 * Checks that choosing a sort field on the repository file list re-sorts its query straight away
 * and stores the choice in preferences. A list opened afterwards starts with the stored choice.
 * openFileList builds and resumes a ListActivity and drains the main looper. fragmentIn then finds
 * the list fragment among the activity's support fragments. That helper is public and static, and
 * the other screen tests reuse it.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.bridato.syncdrive.android.ui.gui.activities.ListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A list's sort choice (the sort menu of the file list): the list's query is sorted by the chosen
 * field at once, the choice is kept, and the list opened again starts with the last one.
 */
@RunWith(RobolectricTestRunner.class)
public class DataViewFragmentTest {

    /**
     * The extras adapter_type REPOSITORY and name Files select the list the activity shows.
     * setup() runs create, start and resume before the fragment is looked up.
     */
    private static DataViewFragment openFileList() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListActivity.class)
                .putExtra("adapter_type", "REPOSITORY").putExtra("name", "Files");
        ListActivity activity = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
        // Idling the main looper runs pending fragment transactions. Without it, fragmentIn could
        // find no DataViewFragment and return null.
        shadowOf(Looper.getMainLooper()).idle();
        return fragmentIn(activity, DataViewFragment.class);
    }

    /** The screen's fragment of that class, or null. */
    public static <T extends Fragment> T fragmentIn(FragmentActivity activity, Class<T> type) {
        // Scans the fragments currently added, in the manager's order, and returns the first one
        // that isInstance accepts, so a subclass of type also matches. Returns null when nothing
        // matches, for example before the transactions have run.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    @Test
    public void aSortChoiceSortsTheListAndIsKept() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DataViewFragment list = openFileList();
        assertNotNull(list);
        assertEquals("REPOSITORY", list.query.getTypeOfItem());

        // Sort code 2 gives field name, ascending. The code is also written to preferences under a
        // key that contains the item type, so the next list of that type can read it back.
        list.setSortBy(2);
        assertEquals("name", list.query.getSorting().getField());
        assertEquals("asc", list.query.getSorting().getSortType());
        assertEquals(2, list.mPep.getInt("dvfsb_REPOSITORY_1", -1));

        // Sort code 4 switches the field to size. The stored value replaces 2, which is what the
        // second list opened below reads.
        list.setSortBy(4);
        assertEquals("size", list.query.getSorting().getField());

        // A fresh activity and fragment start with the stored code 4, so the query is sorted by
        // size, ascending, before any choice is made.
        DataViewFragment again = openFileList();
        assertNotNull(again);
        assertEquals("size", again.query.getSorting().getField());
        assertEquals("asc", again.query.getSorting().getSortType());
    }
}
