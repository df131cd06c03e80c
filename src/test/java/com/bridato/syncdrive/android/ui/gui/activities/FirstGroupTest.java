package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.DrawerLogOutTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowCanvas;

/**
 * A new user signed in from the launcher makes the first album (Albums tab) or the first playlist (Music,
 * Playlists tab) through the tab's empty view: the open tab's empty view goes once the new item comes, and the
 * Albums tab's cells draw their albums' names and counts (the first album's, and, with the gallery opened again,
 * another device's).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FirstGroupTest {

    final CloudFilesTest files = new CloudFilesTest();

    @Before
    public void setUp() throws Exception {
        files.setUp();
    }

    @After
    public void tearDown() {
        files.tearDown();
    }

    /** The screen's last tab opened: its empty view, once shown. */
    static View emptyViewOfLastTab(Activity screen, int pager, Fragment[] page) throws InterruptedException {
        ViewPager tabs = screen.findViewById(pager);
        tabs.setCurrentItem(tabs.getAdapter().getCount() - 1);
        CloudFilesTest.settle();
        page[0] = screen instanceof MusicViewPager ? ((MusicViewPager) screen).fragmentsAdapter.getCurrentFragment()
                : ((GridListViewPager) screen).pagerAdapter.getCurrentFragment();
        for (int i = 0; i < 100 && (page[0].getView().findViewById(R.id.cV) == null
                || !page[0].getView().findViewById(R.id.cV).isShown()); i++) {
            DrawerLogOutTest.settle(1);
        }
        return page[0].getView().findViewById(R.id.cV);
    }

    /** The empty view tapped: the new album's (or playlist's) name, the picker's first two items picked. */
    static void madeThrough(Activity screen, View offer, String name) throws Exception {
        shadowOf(screen).clearNextStartedActivities();
        offer.performClick();
        Intent named = shadowOf(screen).getNextStartedActivity();
        NewAlbumActivity dialog = Robolectric.buildActivity(NewAlbumActivity.class, named).setup().get();
        ((EditText) dialog.findViewById(R.id.album_name_input)).setText(name);
        dialog.findViewById(R.id.co).performClick();
        Intent pick = shadowOf(dialog).getNextStartedActivity();
        FragmentActivity picker = Robolectric.buildActivity(Class.forName(pick.getComponent().getClassName())
                .asSubclass(FragmentActivity.class), pick).setup().get();
        CloudFilesTest.settle();
        DataViewFragment data = CloudFilesTest.dataOf(picker);
        RecyclerView list = CloudListsTest.laidOut(picker.findViewById(R.id.gW));
        data.onItemClick(list, list.getChildAt(0), 0, 0);
        data.onItemClick(list, list.getChildAt(1), 1, 1);
        data.canSelectItems();
        CloudFilesTest.settle();
        shadowOf(dialog).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(screen).receiveResult(named, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    /** Whether the page shows an empty view, once the cloud holds the new group of two (waited for). */
    boolean emptyShownOnceMade(Fragment page, String type, String name) throws Exception {
        String groups = "";
        for (int i = 0; i < 10 && !groups.contains("<name>" + name + "</name>"); i++) {
            CloudFilesTest.settle();
            groups = CloudMusicTest.dv(files.session, "GET", "playlist?type=" + type, null);
        }
        assertTrue(groups, groups.contains("totalCount=\"1\"") && groups.contains("<name>" + name + "</name>"));
        CloudFilesTest.settle();
        View empty = page.getView().findViewById(R.id.cV);
        return empty != null && empty.isShown();
    }

    /** The words each cell of the gallery's shown tab draws, a line per cell. */
    static String drawn(Activity gallery) throws InterruptedException {
        RecyclerView list = CloudListsTest.pageList(gallery);
        StringBuilder cells = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View cell = CloudListsTest.cellAt(list, i);
            Canvas canvas = new Canvas(Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888));
            cell.draw(canvas);
            ShadowCanvas shadow = shadowOf(canvas);
            for (int t = 0; t < shadow.getTextHistoryCount(); t++) {
                cells.append(shadow.getDrawnTextEvent(t).text).append('|');
            }
            cells.append('\n');
        }
        return cells.toString();
    }

    @Test
    public void theFirstAlbumIsListedByNameAndTheEmptyViewGoes() throws Exception {
        files.twoPicturesSynced();
        Activity gallery = CloudFilesTest.fromDrawer(files.home, R.string.hb);
        Fragment[] page = new Fragment[1];
        madeThrough(gallery, emptyViewOfLastTab(gallery, R.id.fN, page), "Dunes trip");
        assertFalse(emptyShownOnceMade(page[0], "image-video", "Dunes trip"));
        assertEquals("Dunes trip|2|\n", drawn(gallery));
        // another device's album; the gallery left, then opened again from the drawer on its Albums tab
        CloudMusicTest.groupMade(files.session, "Winter", "image-video", "/Pictures/beach.jpg");
        assertEquals("Dunes trip|2|\nWinter|1|\n", drawn(albumsAgain(files, gallery)));
    }

    /** The gallery left, then opened again from the home screen's drawer on its Albums tab. */
    static Activity albumsAgain(CloudFilesTest files, Activity gallery) throws Exception {
        gallery.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(gallery);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(gallery);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(files.home);
        Activity again = CloudFilesTest.fromDrawer(files.home, R.string.hb);
        ViewPager tabs = again.findViewById(R.id.fN);
        tabs.setCurrentItem(tabs.getAdapter().getCount() - 1);
        CloudFilesTest.settle();
        return again;
    }

    @Test
    public void theFirstPlaylistTakesTheEmptyViewAway() throws Exception {
        CloudMusicTest.synced(files.session, "/Music", "audio/mpeg", "first.mp3", "second.mp3");
        Activity music = CloudFilesTest.fromDrawer(files.home, R.string.he);
        Fragment[] page = new Fragment[1];
        madeThrough(music, emptyViewOfLastTab(music, R.id.view_pager, page), "Road trip");
        assertFalse(emptyShownOnceMade(page[0], "music", "Road trip"));
    }

    @Test
    public void theEmptyAlbumsTabSaysThereAreNoAlbums() throws Exception {
        files.twoPicturesSynced();
        Activity gallery = CloudFilesTest.fromDrawer(files.home, R.string.hb);
        View empty = emptyViewOfLastTab(gallery, R.id.fN, new Fragment[1]);
        assertEquals("No albums yet", ((TextView) empty.findViewById(R.id.cZ)).getText().toString());
    }
}
