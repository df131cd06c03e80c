/*
 * Runs a phone-sized app session that puts three of six synced, tagged songs into a new playlist
 * and then plays one from it. Six files go into the cloud's /Music, and three song rows are held
 * in the list's selection. The selection's menu item leads to the picker, whose new-playlist offer
 * leads to a naming screen. Each screen's result is handed back by hand, naming screen to picker
 * to pager, and the server's playlist listing is then polled. The opened playlist's rows must
 * match the held songs as title/artist pairs, and a tapped row must reach the music service and
 * the player screen it starts.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragment;
import com.bridato.syncdrive.android.ui.musicplayer.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import start.CloudSignIn;
import start.Host;

/**
 * On a phone, three of six tagged songs put into the new playlist Evening Walk from the
 * Songs tab (Add to playlist); the playlist opened lists them by title and artist, and a song tapped in it plays
 * and Now Playing shows its title.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp")
public class PlaylistSongPlaysTest {

    @Test
    public void aPlaylistsSongsReadTheirTagsAndATappedOnePlays() throws Exception {
        // Each value is {title, artist}. The map serves both as the tag source through tags::get
        // and, through the LinkedHashMap's insertion order, as the ordered list of file names to
        // sync.
        Map<String, String[]> tags = new LinkedHashMap<>();
        tags.put("copper_sky.mp3", new String[] {"Copper Sky", "Mira Solen"});
        tags.put("low_tide.mp3", new String[] {"Low Tide", "Mira Solen"});
        tags.put("paper_lanterns.mp3", new String[] {"Paper Lanterns", "The Quiet Hours"});
        tags.put("north_road.mp3", new String[] {"North Road", "The Quiet Hours"});
        tags.put("glass_harbor.mp3", new String[] {"Glass Harbor", "Ana Vey"});
        tags.put("evening_bells.mp3", new String[] {"Evening Bells", "Ana Vey"});
        // Try-with-resources closes the session even when an assertion fails midway.
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Activity home = session.signIn();
            CloudMusicTest.taggedSynced(session, "/Music", tags::get, tags.keySet().toArray(new String[0]));

            // Songs: three held, Add to playlist, the picker's New playlist named Evening Walk
            MusicViewPager music = Robolectric.buildActivity(MusicViewPager.class,
                    new Intent(home, MusicViewPager.class).putExtra("tab_name", 201)).setup().get();
            // The wait ends only once all six synced songs are listed, so the row positions used
            // below exist.
            CloudMusicTest.waitFor(() -> music.fragmentsAdapter.getCurrentFragment() != null
                    && music.fragmentsAdapter.getCurrentFragment().getAdapter() != null
                    && music.fragmentsAdapter.getCurrentFragment().getAdapter().getItemCount() == 6);
            DataViewFragment songs = music.fragmentsAdapter.getCurrentFragment();
            // The list is laid out first so that getChildAt(0), (1) and (2) return views rather
            // than null.
            RecyclerView list = CloudListsTest.laidOut(songs.getView().findViewById(R.id.gW));
            // The long click starts the selection, so the two plain clicks that follow add rows to
            // it instead of opening them.
            songs.onItemLongClick(list, list.getChildAt(0), 0, 0);
            songs.onItemClick(list, list.getChildAt(1), 1, 1);
            songs.onItemClick(list, list.getChildAt(2), 2, 2);
            // Held songs are read from adapter items 0 to 2 by file name. The TreeSet makes the
            // later comparison ignore row order; each entry reads as "title / artist".
            Set<String> held = new TreeSet<>();
            for (int i = 0; i < 3; i++) {
                String[] tag = tags.get(((DescriptionItem) songs.getAdapter().getItem(i)).getFileName());
                held.add(tag[0] + " / " + tag[1]);
            }
            // The mode and its callback are private, so they are read by reflection. Calling
            // onActionItemClicked with item R.id.bu stands in for tapping the action bar entry.
            ActionMode mode = ReflectionHelpers.getField(songs, "actionMode");
            // Clearing earlier started intents makes the next getNextStartedActivity return the
            // one the menu item fires.
            shadowOf(music).clearNextStartedActivities();
            ((ActionMode.Callback) ReflectionHelpers.getField(songs, "modeCallback")).onActionItemClicked(mode,
                    mode.getMenu().findItem(R.id.bu));
            Intent pick = shadowOf(music).getNextStartedActivity();
            PickerSongsActivity picker = Robolectric.buildActivity(PickerSongsActivity.class, pick).setup().get();
            CloudFilesTest.settle();
            View offer = CloudFilesTest.dataOf(picker).getView().findViewById(R.id.cV);
            // The offer is clicked only once the picker's data has loaded and made it visible.
            CloudMusicTest.waitFor(() -> offer.getVisibility() == View.VISIBLE);
            offer.performClick();
            Intent named = shadowOf(picker).getNextStartedActivity();
            NewAlbumActivity name = Robolectric.buildActivity(NewAlbumActivity.class, named).setup().get();
            ((EditText) name.findViewById(R.id.album_name_input)).setText("Evening Walk");
            name.findViewById(R.id.co).performClick();
            // Robolectric does not pass results between separately built activities. The naming
            // result goes to the picker first, and the picker's own result to the pager, in that
            // order.
            shadowOf(picker).receiveResult(named, shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
            CloudFilesTest.settle();
            shadowOf(music).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            // The listing is fetched up to ten times, with a settle before each try, until it
            // reports totalCount="3". If it never does, the assertion prints the last body.
            String walk = "";
            for (int i = 0; i < 10 && !walk.contains("totalCount=\"3\""); i++) {
                CloudFilesTest.settle();
                walk = CloudMusicTest.dv(session, "GET", "playlist?type=music", null);
            }
            assertTrue(walk, walk.contains("<name>Evening Walk</name>") && walk.contains("<validPathCount>3<"));

            // Playlists → Evening Walk: its rows read the songs' titles and artists
            SongsActivity playlist = GroupSongsTest.firstRowOpened(home, 204);
            RecyclerView rows = playlist.findViewById(R.id.gW);
            CloudMusicTest.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3);
            Set<String> read = new TreeSet<>();
            // Each row string splits on "|". Fields 0 and 3 must be the title and the artist for
            // this set to equal the held one.
            for (String row : PlaylistNamesTest.rows(rows).split("\n")) {
                read.add(row.split("\\|")[0] + " / " + row.split("\\|")[3]);
            }
            assertEquals(held, read);

            // a tap on its second song plays it, and Now Playing shows its title
            MusicService service = CloudMusicTest.musicService(home);
            DataViewFragment members = CloudFilesTest.dataOf(playlist);
            CloudListsTest.laidOut(rows);
            // The file name comes from the same adapter position that is tapped next, so it names
            // the song expected to play.
            String song = ((DescriptionItem) members.getAdapter().getItem(1)).getFileName();
            members.onItemClick(rows, rows.getChildAt(1), 1, 1);
            // Each poll first hands pending work to the service, then checks what it is playing.
            CloudMusicTest.waitFor(() -> {
                CloudMusicTest.deliver(home.getApplication(), service);
                return song.equals(CloudMusicTest.playing(service));
            });
            assertEquals(song, CloudMusicTest.playing(service));
            String title = tags.get(song)[0];
            assertEquals(title, service.getCurrentItem().getSongDescriptionItem().getTitle());
            // the player the service opened
            Intent nowPlaying = shadowOf(home.getApplication()).getNextStartedActivity();
            assertEquals(PlayNowActivity.class.getName(), nowPlaying.getComponent().getClassName());
            PlayNowActivity player = Robolectric.buildActivity(PlayNowActivity.class, nowPlaying).setup().get();
            CloudFilesTest.settle();
            // The player screen is built from that intent and must show the tag title of the
            // tapped file.
            assertEquals(title, ((TextView) player.findViewById(R.id.iL)).getText().toString());
        }
    }
}
