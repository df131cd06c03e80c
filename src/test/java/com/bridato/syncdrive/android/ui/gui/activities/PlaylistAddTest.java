/*
 * Runs the add-to-playlist path against a cloud session. Three songs are synced and a playlist
 * holding only a.mp3 is made on the server. The playlist is then opened from a tab of the music
 * screen, the add item is chosen from a menu built the way the system builds one, and the picker's
 * result is handed back. Each activity is built by hand from the intent its caller started, so the
 * test steps through every launch itself. The cloud's list and the screen's row count must both
 * end at three songs.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.Window;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

import start.CloudSignIn;
import start.Host;

/**
 * A playlist of one song, made on another device, opened from the Playlists tab: its menu's add opens the
 * song picker, and the two songs picked are put into the playlist, in the cloud and on its screen.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PlaylistAddTest {

    @Test
    public void songsPickedFromThePlaylistsAddGoIntoIt() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Activity home = session.signIn();
            CloudMusicTest.synced(session, "/Music", "audio/mpeg", "a.mp3", "b.mp3", "c.mp3");
            CloudMusicTest.groupMade(session, "Road trip", "music", "/Music/a.mp3");
            // Music, the Playlists tab: Road trip tapped
            MusicViewPager music = Robolectric.buildActivity(MusicViewPager.class,
                    new Intent(home, MusicViewPager.class).putExtra("tab_name", 204)).setup().get();
            // Waits until the shown fragment's adapter lists exactly the one playlist, checking
            // each link for null first.
            CloudMusicTest.waitFor(() -> music.fragmentsAdapter.getCurrentFragment() != null
                    && music.fragmentsAdapter.getCurrentFragment().getAdapter() != null
                    && music.fragmentsAdapter.getCurrentFragment().getAdapter().getItemCount() == 1);
            RecyclerView playlists = CloudListsTest.laidOut(music.fragmentsAdapter.getCurrentFragment().getView().findViewById(R.id.gW));
            music.fragmentsAdapter.getCurrentFragment().onItemClick(playlists, playlists.getChildAt(0), 0, 0);
            // getNextStartedActivity returns the intent the row tap started. Building
            // SongsActivity from it takes the place of the system's launch.
            SongsActivity playlist = Robolectric.buildActivity(SongsActivity.class,
                    shadowOf(music).getNextStartedActivity()).setup().get();
            CloudFilesTest.settle();
            assertEquals(1, CloudFilesTest.dataOf(playlist).getAdapter().getItemCount());

            // its menu, as the system makes it: the add shows, and opens the song picker
            MenuBuilder menu = new MenuBuilder(playlist);
            // onCreatePanelMenu fills the menu and onPreparePanel then runs the prepare step,
            // which sets visibility. The item is checked only after both have run.
            playlist.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
            playlist.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
            MenuItem add = menu.findItem(R.id.h);
            assertTrue(add != null && add.isVisible());
            // Selecting the item should start the picker for a result. The intent is taken back
            // from the shadow so its component can be checked and reused to build the picker.
            playlist.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, add);
            ShadowActivity.IntentForResult pick = shadowOf(playlist).getNextStartedActivityForResult();
            assertEquals(PickerSongsActivity.class.getName(), pick.intent.getComponent().getClassName());

            // b.mp3 and c.mp3 picked, the selection done
            PickerSongsActivity picker = Robolectric.buildActivity(PickerSongsActivity.class, pick.intent).setup().get();
            CloudFilesTest.settle();
            DataViewFragment songs = CloudFilesTest.dataOf(picker);
            RecyclerView list = CloudListsTest.laidOut(picker.findViewById(R.id.gW));
            // Every row except a.mp3 is tapped, so the song the playlist already holds is left
            // out. getChildAt(i) relies on all rows being laid out by laidOut.
            for (int i = 0; i < songs.getAdapter().getItemCount(); i++) {
                if (!"a.mp3".equals(((DescriptionItem) songs.getAdapter().getItem(i)).getFileName())) {
                    songs.onItemClick(list, list.getChildAt(i), i, i);
                }
            }
            // The picker's result code and intent are read only after the settle that follows
            // canSelectItems.
            songs.canSelectItems();
            CloudFilesTest.settle();
            // The result is handed to the playlist with the same request intent, just as the
            // framework would on return.
            shadowOf(playlist).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

            String road = "";
            // Up to ten tries, settling between them, until the reply kept in road shows
            // totalCount="3". road keeps the last reply so that a failed assertion prints it.
            for (int i = 0; i < 10 && !road.contains("totalCount=\"3\""); i++) {
                CloudFilesTest.settle();
                road = CloudMusicTest.dv(session, "GET", "playlist/Road%20trip/list", null);
            }
            assertTrue(road, road.contains("totalCount=\"3\"") && road.contains("SyncDrive:/Music/a.mp3")
                    && road.contains("SyncDrive:/Music/b.mp3") && road.contains("SyncDrive:/Music/c.mp3"));
            // The screen may lag behind the cloud, so its row count is awaited before the final
            // check.
            CloudMusicTest.waitFor(() -> CloudFilesTest.dataOf(playlist).getAdapter().getItemCount() == 3);
            assertEquals(3, CloudFilesTest.dataOf(playlist).getAdapter().getItemCount());
        }
    }
}
