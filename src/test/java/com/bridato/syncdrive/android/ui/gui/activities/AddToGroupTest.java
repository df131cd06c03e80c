/*
 * Runs add-to-group end to end against the cloud session that CloudFilesTest sets up. Content is
 * posted through the dv endpoints, and the app's screens are built with Robolectric. Two items are
 * picked by long-press then tap, the action mode's add item opens a picker activity, and the
 * picker's result is handed back to the source screen. holdsThree then polls the server until the
 * group lists three members. The files field owns the session and home activity, so setUp must run
 * before any helper.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list's selection through Add to album / Add to playlist, for a user signed in from the
 * launcher (CloudFilesTest's set-up): another device put four photos of March 2026 and the album Winter, or four
 * songs and the playlist Road trip, into the cloud; the app's vault sync filled its cache.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AddToGroupTest {

    /**
     * Used as a fixture rather than run as a test: its setUp and tearDown, its session and its
     * home activity back every helper here.
     */
    final CloudFilesTest files = new CloudFilesTest();

    @Before
    public void setUp() throws Exception {
        files.setUp();
    }

    @After
    public void tearDown() {
        files.tearDown();
    }

    /** Four photos taken in March 2026 (snow1-4.jpg), the vault sync, then the album Winter of snow1.jpg. */
    private void fourPhotosAndWinter() throws Exception {
        CloudMusicTest.dv(files.session, "POST", "repository?name=SyncDrive", null);
        StringBuilder sent = new StringBuilder("<files xmlns=\"http://dv.bridato.com/ns/1.0\">");
        for (int i = 1; i <= 4; i++) {
            // Each photo's bytes are posted to content first, and the reply's contentToken is what
            // the file record below must cite.
            Matcher token = Pattern.compile("<contentToken>([^<]+)<").matcher(
                    CloudMusicTest.dv(files.session, "POST", "content", "snow" + i + " bytes"));
            assertTrue(token.find());
            // The dates run from 2026-03-01 to 2026-03-04, so all four photos fall in one month,
            // which the month test relies on.
            String date = "2026-03-0" + i + " 10:00:00";
            sent.append("<file><name>snow").append(i).append(".jpg</name><parentPath>/Pictures</parentPath><contentToken>")
                    .append(token.group(1)).append("</contentToken><clientAttribute name=\"Mime-Type\">image/jpeg</clientAttribute>")
                    .append("<systemAttribute name=\"Creation-Date\">").append(date).append("</systemAttribute>")
                    .append("<systemAttribute name=\"Capture-Date\">").append(date).append("</systemAttribute></file>");
        }
        // All four records go in one batch; cameBack waits until the app's own listing shows
        // snow4.jpg, the last one, before Winter is made from snow1.jpg.
        CloudMusicTest.dv(files.session, "POST", "repository/SyncDrive/file", sent.append("</files>").toString());
        CloudMusicTest.cameBack(files.session.app(), listed -> listed.contains("snow4.jpg"));
        CloudMusicTest.groupMade(files.session, "Winter", "image-video", "/Pictures/snow1.jpg");
    }

    /**
     * Two of the list's items other than {@code own} held and tapped, then Add to album (or playlist): the group
     * tapped in the picker the screen opened. The names of the two.
     */
    private List<String> twoAddedThroughThePicker(Activity screen, DataViewFragment data, RecyclerView list, String own)
            throws Exception {
        // The list is laid out first so getChildAt(i) returns a row for each adapter position
        // picked.
        CloudListsTest.laidOut(list);
        List<String> names = new ArrayList<>();
        // Walks adapter positions until two qualify: entries that are not DescriptionItems give a
        // null name, and names without a dot are skipped, as is the group's own item.
        for (int i = 0; names.size() < 2; i++) {
            Object item = data.getAdapter().getItem(i);
            String name = item instanceof DescriptionItem ? ((DescriptionItem) item).getFileName() : null;
            if (name != null && name.contains(".") && !name.equals(own)) {
                // The first pick is a long-press, which opens selection mode; the second is a
                // plain tap, which adds to that selection.
                if (names.isEmpty()) {
                    data.onItemLongClick(list, list.getChildAt(i), i, i);
                } else {
                    data.onItemClick(list, list.getChildAt(i), i, i);
                }
                names.add(name);
            }
        }
        // The action mode and its callback are private to the fragment, so they are read
        // reflectively and the add item R.id.bu is clicked as the toolbar would.
        ActionMode mode = ReflectionHelpers.getField(data, "actionMode");
        // Earlier starts are cleared so the next started activity is the picker this click opens.
        shadowOf(screen).clearNextStartedActivities();
        ((ActionMode.Callback) ReflectionHelpers.getField(data, "modeCallback")).onActionItemClicked(mode,
                mode.getMenu().findItem(R.id.bu));
        Intent pick = shadowOf(screen).getNextStartedActivity();
        // The picker's class comes from the intent, so the same helper serves both the album
        // picker and the playlist picker.
        android.support.v4.app.FragmentActivity picker = Robolectric.buildActivity(Class.forName(pick.getComponent()
                .getClassName()).asSubclass(android.support.v4.app.FragmentActivity.class), pick).setup().get();
        CloudFilesTest.settle();
        RecyclerView groups = CloudListsTest.laidOut(picker.findViewById(R.id.gW));
        // Row 0 is tapped: each test's cloud holds one group of the kind shown, Winter or Road
        // trip.
        CloudFilesTest.dataOf(picker).onItemClick(groups, groups.getChildAt(0), 0, 0);
        // The picker's result code and intent are handed back to the source screen by hand, as the
        // system would on the picker's finish.
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return names;
    }

    /** The cloud's group once it holds three, which must be its own and the two added. */
    private void holdsThree(String group, String folder, String own, List<String> added) throws Exception {
        String members = "";
        // Polls up to ten times, settling the app between reads, since the add reaches the cloud
        // only after the app's background work; the last listing becomes the failure message.
        for (int i = 0; i < 10 && !members.contains("totalCount=\"3\""); i++) {
            CloudFilesTest.settle();
            members = CloudMusicTest.dv(files.session, "GET", "playlist/" + group.replace(" ", "%20") + "/list", null);
        }
        // Exactly three members: the group's own item plus the two added, each under the SyncDrive
        // repository and folder path.
        assertTrue(members, members.contains("totalCount=\"3\"") && members.contains("SyncDrive:" + folder + own)
                && members.contains("SyncDrive:" + folder + added.get(0)) && members.contains("SyncDrive:" + folder + added.get(1)));
    }

    /** Winter holds the two added, and no other album was made. */
    private void winterHoldsThem(List<String> added) throws Exception {
        holdsThree("Winter", "/Pictures/", "snow1.jpg", added);
        String albums = CloudMusicTest.dv(files.session, "GET", "playlist?type=image-video", null);
        // The count must stay at one image-video group, so adding from a month view must not have
        // created an album of its own.
        assertTrue(albums, albums.contains("totalCount=\"1\"") && albums.contains("<name>Winter</name>"));
    }

    @Test
    public void twoPhotosSelectedInThePhotosListGoIntoTheAlbumPicked() throws Exception {
        fourPhotosAndWinter();
        GridListViewPager gallery = (GridListViewPager) CloudFilesTest.fromDrawer(files.home, R.string.hb);
        ViewPager tabs = gallery.findViewById(R.id.fN);
        tabs.setCurrentItem(0);
        RecyclerView list = CloudListsTest.pageList(gallery);
        DataViewFragment photos = (DataViewFragment) (Object) gallery.pagerAdapter.getCurrentFragment();
        winterHoldsThem(twoAddedThroughThePicker(gallery, photos, list, "snow1.jpg"));
    }

    @Test
    public void twoPhotosSelectedInAMonthGoIntoTheAlbumPickedAndNoAlbumOfTheMonthIsMade() throws Exception {
        fourPhotosAndWinter();
        Activity gallery = CloudFilesTest.fromDrawer(files.home, R.string.hb);
        ViewPager tabs = gallery.findViewById(R.id.fN);
        tabs.setCurrentItem(1);
        RecyclerView months = CloudFilesTest.rowsOf(gallery);
        // If cell 0 of the months list shows no text, the month cell is taken from position 1
        // instead.
        int cell = CloudFilesTest.shown(CloudListsTest.cellAt(months, 0)).isEmpty() ? 0 : 1;
        Intent month = CloudFilesTest.monthOpened(gallery, months, CloudListsTest.cellAt(months, cell));
        // The month screen is built from the intent the tap would have started, then settled so
        // its grid is filled before selection.
        GridActivity march = Robolectric.buildActivity(GridActivity.class, month).setup().get();
        CloudFilesTest.settle();
        winterHoldsThem(twoAddedThroughThePicker(march, CloudFilesTest.dataOf(march), march.findViewById(R.id.gW), "snow1.jpg"));
    }

    @Test
    public void twoSongsSelectedInSongsGoIntoThePlaylistPicked() throws Exception {
        // Road trip starts with one.mp3, which is passed below as its own item, so the two picks
        // are other songs.
        CloudMusicTest.synced(files.session, "/Music", "audio/mpeg", "one.mp3", "two.mp3", "three.mp3", "four.mp3");
        CloudMusicTest.groupMade(files.session, "Road trip", "music", "/Music/one.mp3");
        MusicViewPager music = Robolectric.buildActivity(MusicViewPager.class,
                new Intent(files.home, MusicViewPager.class).putExtra("tab_name", 201)).setup().get();
        // The songs fragment and its adapter appear only after loading, so the wait holds until
        // the pager's current fragment lists all four.
        CloudMusicTest.waitFor(() -> music.fragmentsAdapter.getCurrentFragment() != null
                && music.fragmentsAdapter.getCurrentFragment().getAdapter() != null
                && music.fragmentsAdapter.getCurrentFragment().getAdapter().getItemCount() == 4);
        DataViewFragment songs = music.fragmentsAdapter.getCurrentFragment();
        holdsThree("Road trip", "/Music/", "one.mp3",
                twoAddedThroughThePicker(music, songs, songs.getView().findViewById(R.id.gW), "one.mp3"));
    }
}
