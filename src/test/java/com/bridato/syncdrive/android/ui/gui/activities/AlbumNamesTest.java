package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.bridato.syncdrive.android.ui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowCanvas;

/**
 * Issue 44 item 5 (names): the Albums tab's cells draw their album's name and count: the first album, made
 * through the tab's empty view, on the open tab, and with an album another device made when the gallery is
 * opened again.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AlbumNamesTest {

    final CloudFilesTest files = new CloudFilesTest();

    @Before
    public void setUp() throws Exception {
        files.setUp();
    }

    @After
    public void tearDown() {
        files.tearDown();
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
    public void theFirstAlbumAndAnotherDevicesAreListedByName() throws Exception {
        files.twoPicturesSynced();
        Activity gallery = CloudFilesTest.fromDrawer(files.home, R.string.hb);
        FirstGroupTest.madeThrough(gallery, FirstGroupTest.emptyViewOfLastTab(gallery, R.id.fN, new Fragment[1]), "Dunes trip");
        String held = "";
        for (int i = 0; i < 10 && !held.contains("<name>Dunes trip</name>"); i++) {
            CloudFilesTest.settle();
            held = CloudMusicTest.dv(files.session, "GET", "playlist?type=image-video", null);
        }
        CloudFilesTest.settle();
        assertEquals("Dunes trip|2|\n", drawn(gallery));
        // another device's album; the gallery left, then opened again from the drawer on its Albums tab
        CloudMusicTest.dv(files.session, "POST", "playlist", "<playlistDefinition xmlns=\"http://playlist.dv.example/ns/1.0\">"
                + "<name>Winter</name><type>image-video</type>"
                + "<repositoryPath>SyncDrive:/Pictures/beach.jpg</repositoryPath></playlistDefinition>");
        gallery.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(gallery);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(gallery);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(files.home);
        Activity again = CloudFilesTest.fromDrawer(files.home, R.string.hb);
        ViewPager tabs = again.findViewById(R.id.fN);
        tabs.setCurrentItem(tabs.getAdapter().getCount() - 1);
        CloudFilesTest.settle();
        assertEquals("Dunes trip|2|\nWinter|1|\n", drawn(again));
    }
}
