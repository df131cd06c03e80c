package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.bridato.syncdrive.android.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import start.CloudSignIn;
import start.Host;

/**
 * A playlist, and a music album, opened from the music screen list their songs by title on a
 * phone's screen (their screen was a mosaic of tiles that drew no text).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GroupSongsTest {

    /** The words of the rows of the songs screen the music screen's first row opens on its tab. */
    static String songsOfFirstRow(Activity home, int tab) throws Exception {
        RecyclerView list = firstRowOpened(home, tab).findViewById(R.id.gW);
        CloudMusicTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        return PlaylistNamesTest.rows(list);
    }

    /** The songs screen the music screen's first row opens on its tab. */
    static SongsActivity firstRowOpened(Activity home, int tab) throws Exception {
        MusicViewPager music = Robolectric.buildActivity(MusicViewPager.class,
                new Intent(home, MusicViewPager.class).putExtra("tab_name", tab)).setup().get();
        CloudMusicTest.waitFor(() -> music.fragmentsAdapter.getCurrentFragment() != null
                && music.fragmentsAdapter.getCurrentFragment().getAdapter() != null
                && music.fragmentsAdapter.getCurrentFragment().getAdapter().getItemCount() > 0);
        RecyclerView groups = CloudListsTest.laidOut(music.fragmentsAdapter.getCurrentFragment().getView().findViewById(R.id.gW));
        music.fragmentsAdapter.getCurrentFragment().onItemClick(groups, groups.getChildAt(0), 0, 0);
        return Robolectric.buildActivity(SongsActivity.class, shadowOf(music).getNextStartedActivity()).setup().get();
    }

    @Test
    public void aPlaylistAndAnAlbumListTheirSongsByTitle() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Activity home = session.signIn();
            CloudMusicTest.albumSynced(session, "Coastline", "/Music", "audio/mpeg", "first.mp3", "second.mp3");
            CloudMusicTest.groupMade(session, "Road trip", "music", "/Music/first.mp3", "/Music/second.mp3");
            // Playlists → Road trip, then Albums → Coastline: each song's row reads its title
            assertEquals("first.mp3|F|15 b||| |\nsecond.mp3|S|16 b||| |\n", songsOfFirstRow(home, 204));
            assertEquals("-||15 b|first.mp3|Coastline - first.mp3| |\n-||16 b|second.mp3|Coastline - second.mp3| |\n",
                    songsOfFirstRow(home, 203));
        }
    }
}
