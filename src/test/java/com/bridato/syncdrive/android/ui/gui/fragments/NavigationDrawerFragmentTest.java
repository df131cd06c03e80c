package com.bridato.syncdrive.android.ui.gui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ListActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ToolsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The side drawer of a screen under the app's own graph: it offers its sections once the client
 * configuration is loaded; the content sections follow the carrier's
 * switches (none selected here: no photos, music or documents entries), and a tap on a section
 * opens its screen - "My Files" as the repository list.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerFragmentTest {

    private static int position(RecyclerView list, int itemId) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemId(i) == itemId) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void aSectionTapOpensItsScreen() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ToolsActivity activity = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        NavigationDrawerFragment drawer = DataViewFragmentTest.fragmentIn(activity, NavigationDrawerFragment.class);
        assertNotNull(drawer);
        RecyclerView list = drawer.recyclerView;
        // until the sign-in has loaded the client configuration the drawer offers no section
        assertEquals(-1, position(list, R.string.gU));
        drawer.onAppModeChanged(Constants.AuthResponseStage.ALL_PASS, true);
        shadowOf(Looper.getMainLooper()).idle();
        // no carrier configuration selected: its content switches are off, so the photo, music and
        // document sections are not offered
        assertEquals(-1, position(list, R.string.hb));
        assertEquals(-1, position(list, R.string.he));
        assertEquals(-1, position(list, R.string.ha));
        int files = position(list, R.string.gU);
        assertTrue(files >= 0);

        drawer.onItemClick(list, null, files, R.string.gU);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("REPOSITORY", opened.getStringExtra("adapter_type"));
        assertEquals(activity.getString(R.string.mu), opened.getStringExtra("name"));
    }
}
