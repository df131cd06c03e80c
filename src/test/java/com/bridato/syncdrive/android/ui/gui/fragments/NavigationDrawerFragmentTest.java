package com.bridato.syncdrive.android.ui.gui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.GridListViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.MusicViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.ToolsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The side drawer of a screen under the app's own graph: it lists the sections, and a tap on one
 * opens its screen - photos and videos as the gallery grid, music in the music pager, documents as
 * the document list newest first.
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
        NavigationDrawerFragment drawer = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof NavigationDrawerFragment) {
                drawer = (NavigationDrawerFragment) f;
            }
        }
        assertNotNull(drawer);
        RecyclerView list = drawer.recyclerView;
        int gallery = position(list, R.string.hb);
        int music = position(list, R.string.he);
        int documents = position(list, R.string.ha);
        assertTrue(gallery >= 0 && music >= 0 && documents >= 0);

        drawer.onItemClick(list, null, gallery, R.string.hb);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(GridListViewPager.class.getName(), opened.getComponent().getClassName());
        assertEquals("GALLERY", opened.getStringExtra("adapter_type"));

        drawer.onItemClick(list, null, music, R.string.he);
        assertEquals(MusicViewPager.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        drawer.onItemClick(list, null, documents, R.string.ha);
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(GridListViewPager.class.getName(), opened.getComponent().getClassName());
        assertEquals("DOCUMENT", opened.getStringExtra("adapter_type"));
        assertEquals("versionCreated", opened.getStringExtra("field"));
        assertEquals("desc", opened.getStringExtra("direction"));
    }
}
