package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragment;
import com.bridato.syncdrive.android.ui.musicplayer.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import start.CloudSignIn;
import start.Host;

/**
 * Three tagged songs in the cloud: each song tapped in the songs tab plays (one after another, one of
 * them twice; a tap on the first also queues the songs of its title and plays it from there by hash),
 * and after the taps the list still takes a long press and a tap that selects.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CloudMusicPlayTest {

    @Test
    public void eachTappedSongPlaysAndTheListStillSelects() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Activity home = session.signIn();
            synced(session, "a.mp3", "b.mp3", "c.mp3");
            MusicViewPager music = Robolectric.buildActivity(MusicViewPager.class,
                    new Intent(home, MusicViewPager.class).putExtra("tab_name", 201)).setup().get();
            CloudMusicTest.waitFor(() -> music.fragmentsAdapter.getCurrentFragment() != null
                    && music.fragmentsAdapter.getCurrentFragment().getAdapter() != null
                    && music.fragmentsAdapter.getCurrentFragment().getAdapter().getItemCount() == 3);
            DataViewFragment songs = music.fragmentsAdapter.getCurrentFragment();
            MusicService service = CloudMusicTest.musicService(home);
            RecyclerView list = music.findViewById(R.id.gW);
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);

            for (int position : new int[] {0, 2, 0, 1}) {
                String song = ((DescriptionItem) songs.getAdapter().getItem(position)).getFileName();
                songs.onItemClick(list, list.getChildAt(position), position, position);
                CloudMusicTest.waitFor(() -> {
                    CloudMusicTest.deliver(home.getApplication(), service);
                    return song.equals(CloudMusicTest.playing(service));
                });
                assertEquals(song, CloudMusicTest.playing(service));
            }

            // a long press starts the selection, a tap adds to it
            songs.onItemLongClick(list, list.getChildAt(0), 0, 0);
            assertNotNull(ReflectionHelpers.getField(songs, "actionMode"));
            songs.onItemClick(list, list.getChildAt(2), 2, 2);
            assertTrue(songs.getAdapter().isItemSelected((DescriptionItem) songs.getAdapter().getItem(0)));
            assertTrue(songs.getAdapter().isItemSelected((DescriptionItem) songs.getAdapter().getItem(2)));
        }
    }

    /** Songs with their titles (tagged) put in the cloud by another device, then the vault sync the app asks for. */
    private static void synced(CloudSignIn session, String... names) throws Exception {
        CloudMusicTest.dv(session, "POST", "repository?name=SyncDrive", null);
        StringBuilder files = new StringBuilder("<files xmlns=\"http://dv.bridato.com/ns/1.0\">");
        for (String name : names) {
            Matcher token = Pattern.compile("<contentToken>([^<]+)<").matcher(CloudMusicTest.dv(session, "POST", "content", name));
            assertTrue(token.find());
            files.append("<file><name>").append(name).append("</name><parentPath>/Music</parentPath><contentToken>")
                    .append(token.group(1)).append("</contentToken><clientAttribute name=\"Mime-Type\">audio/mpeg")
                    .append("</clientAttribute><clientAttribute name=\"Title\">Song ").append(name)
                    .append("</clientAttribute></file>");
        }
        CloudMusicTest.dv(session, "POST", "repository/SyncDrive/file", files.append("</files>").toString());
        CloudMusicTest.cameBack(session.app(), listed -> listed.containsAll(java.util.Arrays.asList(names)));
    }
}
