/*
 * Makes one playlist through the music screen's UI and another through the cloud session, then
 * reopens the music screen and compares the text of its rows. The rows helpers turn the current
 * tab's list into one line per row, built from each cell's shown text. The final assertion matches
 * that text exactly. Creating the first playlist spans three activities: the music screen,
 * NewAlbumActivity and PickerSongsActivity. Each is built from the intent its caller started, and
 * the results are passed back in reverse order.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import start.CloudSignIn;
import start.Host;

/**
 * Names: a playlist made through the Playlists tab's empty view, and one another device made,
 * are listed by their names when the tab is opened again from the drawer.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PlaylistNamesTest {

    /** The words of the rows the shown tab of the music screen shows (none while it has no list). */
    static String rows(MusicViewPager music) throws Exception {
        // The current fragment must already have a view, since the list is looked up inside it.
        return rows((RecyclerView) music.fragmentsAdapter.getCurrentFragment().getView().findViewById(R.id.gW));
    }

    /** The words of the list's rows, once it has some, on a phone's screen. */
    static String rows(RecyclerView list) throws Exception {
        // Returns only after at least one item is listed. The loop re-reads the adapter on each
        // pass, so it stops at the live count.
        CloudMusicTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            // Each row's text is followed by a newline, which the expected string at the end of
            // the test includes.
            rows.append(CloudFilesTest.shown(CloudListsTest.cellAt(list, i))).append('\n');
        }
        return rows.toString();
    }

    @Test
    public void newAndOtherDevicesPlaylistsAreListedByName() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Activity home = session.signIn();
            CloudMusicTest.synced(session, "/Music", "audio/mpeg", "first.mp3", "second.mp3");
            MusicViewPager music = (MusicViewPager) CloudFilesTest.fromDrawer(home, R.string.hm);
            TabLayout tabs = music.findViewById(R.id.tab_layout);
            // The Playlists tab is found by the shown text of its custom view, not by index. If no
            // tab matches, the current tab stays selected.
            for (int i = 0; i < tabs.getTabCount(); i++) {
                if (CloudFilesTest.shown(tabs.getTabAt(i).getCustomView()).equals("Playlists|")) {
                    tabs.getTabAt(i).select();
                }
            }
            CloudFilesTest.settle();
            // the empty view's New playlist: a name, then both songs picked
            View offer = music.fragmentsAdapter.getCurrentFragment().getView().findViewById(R.id.cV);
            CloudMusicTest.waitFor(() -> offer.getVisibility() == View.VISIBLE);
            // Clearing first makes getNextStartedActivity return the intent started by this click
            // and not an earlier one.
            shadowOf(music).clearNextStartedActivities();
            offer.performClick();
            Intent named = shadowOf(music).getNextStartedActivity();
            NewAlbumActivity name = Robolectric.buildActivity(NewAlbumActivity.class, named).setup().get();
            ((EditText) name.findViewById(R.id.album_name_input)).setText("Road trip");
            name.findViewById(R.id.co).performClick();
            Intent pick = shadowOf(name).getNextStartedActivity();
            PickerSongsActivity picker = Robolectric.buildActivity(PickerSongsActivity.class, pick).setup().get();
            CloudFilesTest.settle();
            DataViewFragment songs = CloudFilesTest.dataOf(picker);
            RecyclerView list = picker.findViewById(R.id.gW);
            // Its result is discarded; only its effect on the list is needed before the two taps.
            CloudListsTest.cellAt(list, 0);
            songs.onItemClick(list, list.getChildAt(0), 0, 0);
            songs.onItemClick(list, list.getChildAt(1), 1, 1);
            songs.canSelectItems();
            CloudFilesTest.settle();
            // Results go back innermost first: the picker's result to the naming screen, then the
            // naming screen's result to the music screen. Each is paired with the request intent
            // it was started with.
            shadowOf(name).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            shadowOf(music).receiveResult(named, shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
            String held = "";
            // Up to ten tries, settling between them, until the reply kept in held names Road
            // trip. The assertion then also needs a validPathCount of 2, one for each picked song.
            for (int i = 0; i < 10 && !held.contains("<name>Road trip</name>"); i++) {
                CloudFilesTest.settle();
                held = CloudMusicTest.dv(session, "GET", "playlist?type=music", null);
            }
            assertTrue(held, held.contains("<name>Road trip</name>") && held.contains("<validPathCount>2<"));
            // another device's playlist
            CloudMusicTest.groupMade(session, "Night drive", "music", "/Music/second.mp3", "/Music/first.mp3");
            // the music screen left, then opened again from the drawer (on its last page, Playlists)
            music.finish();
            // The music screen is paused and destroyed through the instrumentation and home is
            // resumed, so the drawer opens a new music screen from a resumed home.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(music);
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(music);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
            // Road trip must come before Night drive, and each must be shown with 2 songs.
            assertEquals("Road trip||||2 songs||\nNight drive||||2 songs||\n",
                    rows((MusicViewPager) CloudFilesTest.fromDrawer(home, R.string.hm)));
        }
    }
}
