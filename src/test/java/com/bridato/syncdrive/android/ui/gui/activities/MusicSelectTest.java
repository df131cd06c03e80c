/*
 * Checks the selection bar of the music screen. Two songs are synced to /Music, a menu item click
 * on the screen starts the fragment's action mode, and the test checks that R.id.bD in that mode's
 * menu is hidden until both song rows are tapped.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import start.CloudSignIn;
import start.Host;

/** Music, overflow, Select, then two songs tapped: the selection bar shows the songs' actions. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MusicSelectTest {

    @Test
    public void selectedSongsShowTheirActions() throws Exception {
        // The try-with-resources makes close() run on the session even when an assertion fails.
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Activity home = session.signIn();
            CloudMusicTest.synced(session, "/Music", "audio/mpeg", "first.mp3", "second.mp3");
            // setup() takes the screen through create, start and resume, so it is built directly
            // here rather than launched from the home activity.
            MusicViewPager music = Robolectric.buildActivity(MusicViewPager.class,
                    new Intent(home, MusicViewPager.class).putExtra("tab_name", 201)).setup().get();
            // Each link in the chain is checked for null first, so the wait does not throw while
            // the pager and its adapter are still being filled in.
            CloudMusicTest.waitFor(() -> music.fragmentsAdapter.getCurrentFragment() != null
                    && music.fragmentsAdapter.getCurrentFragment().getAdapter() != null
                    && music.fragmentsAdapter.getCurrentFragment().getAdapter().getItemCount() == 2);
            DataViewFragment songs = music.fragmentsAdapter.getCurrentFragment();
            RecyclerView list = music.findViewById(R.id.gW);
            // Measuring and laying out the list at 480 by 800 gives it child views, which
            // getChildAt needs for the two taps below.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);

            shadowOf(music).clickMenuItem(R.id.hE);
            // actionMode is read by reflection only after the menu click, since the click is what
            // is expected to set it.
            ActionMode mode = ReflectionHelpers.getField(songs, "actionMode");
            assertFalse(mode.getMenu().findItem(R.id.bD).isVisible());
            // Positions are passed as both the position and the id of each tapped row.
            songs.onItemClick(list, list.getChildAt(0), 0, 0);
            songs.onItemClick(list, list.getChildAt(1), 1, 1);
            assertTrue(mode.getMenu().findItem(R.id.bD).isVisible());
        }
    }
}
