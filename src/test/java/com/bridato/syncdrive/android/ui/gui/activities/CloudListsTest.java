/*
 * Robolectric tests that sign in through one shared CloudFilesTest fixture, seed the cloud with
 * files, open a screen from the drawer and check what its list shows. The static helpers chain
 * together: pageList waits for the shown page's list to get rows, laidOut measures and lays it out
 * so row views exist, and cellAt scrolls to a position and lays out again to fetch that row. The
 * album test drives three activities in turn by building each started intent with Robolectric,
 * then feeds their results back from the innermost outwards and polls the server for the new
 * album.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.DescriptionItemAdapter;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.DrawerLogOutTest;
import com.elsadex.spa.verizonsdk.imagepicker.AddMorePhotosTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The cloud app's lists for a new user signed in from the launcher (CloudFilesTest's set-up: another device's
 * files in the cloud stand-in, the app's vault sync): Documents, the gallery's month covers, the empty Albums tab.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CloudListsTest {

    /**
     * JUnit builds a new test instance per test method, so each test gets a fresh fixture; its
     * home activity and session are what the tests open screens from and query with.
     */
    final CloudFilesTest files = new CloudFilesTest();

    @Before
    public void setUp() throws Exception {
        // Must run before any other call on the fixture, since the tests' seeding and drawer
        // opening depend on its set-up.
        files.setUp();
    }

    @After
    public void tearDown() {
        files.tearDown();
    }

    /** The list of the screen's shown page, once it has rows (the screen drawn only by its own frames). */
    static RecyclerView pageList(Activity screen) throws InterruptedException {
        // The cast only holds for a GridListViewPager screen, and the current fragment's view must
        // already exist or getView() fails.
        RecyclerView list = ((GridListViewPager) screen).pagerAdapter.getCurrentFragment().getView().findViewById(R.id.gW);
        // Polls at most 100 single settles; the list is returned even if still empty, so the
        // caller's assertion reports that case.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            DrawerLogOutTest.settle(1);
        }
        return list;
    }

    /** The list's row at the position, scrolled to and drawn on a phone's screen. */
    static View cellAt(RecyclerView list, int position) {
        // scrollToPosition only requests a scroll; the layout that follows creates the row, and
        // without it the view holder lookup returns null.
        list.scrollToPosition(position);
        return laidOut(list).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The list laid out on a phone's screen. */
    static RecyclerView laidOut(RecyclerView list) {
        // Without an exact measure and layout the RecyclerView under Robolectric has no child
        // views to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void documentsListsThePdfAndTheTxt() throws Exception {
        files.filesOfAnotherDevice();
        RecyclerView list = pageList(CloudFilesTest.fromDrawer(files.home, R.string.ha));
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        String rows = CloudFilesTest.shown(list);
        // Bars around each name make the match cover the whole name, and the missing ".jpg" shows
        // pictures are kept out of this list.
        assertTrue(rows, rows.contains("|tax_notes_2023.pdf|") && rows.contains("|todo.txt|") && !rows.contains(".jpg"));
    }

    @Test
    public void theWholeDocumentsListHasNoMoreToLoad() throws Exception {
        files.filesOfAnotherDevice();
        RecyclerView list = pageList(CloudFilesTest.fromDrawer(files.home, R.string.ha));
        laidOut(list);
        assertTrue(CloudFilesTest.shown(list).contains("|todo.txt|"));
        // both documents are on the one page: nothing is left to load
        assertEquals(false, ((DescriptionItemAdapter) list.getAdapter()).hasMoreItems());
    }

    @Test
    public void eachMonthCellShowsACoverOfItsOwnPhoto() throws Exception {
        files.filesOfAnotherDevice();
        Activity gallery = CloudFilesTest.fromDrawer(files.home, R.string.hb);
        RecyclerView months = CloudFilesTest.rowsOf(gallery);
        int cells = 0;
        // Headers are told apart from month cells by having text; a month cell's shown text is
        // empty.
        for (int i = 0; i < months.getAdapter().getItemCount(); i++) {
            if (!CloudFilesTest.shown(cellAt(months, i)).isEmpty()) {
                continue; // a year's header
            }
            ImageView cover = cellAt(months, i).findViewById(R.id.dY);
            // Up to 98 waits; at waits 20, 40, 60 and 80 the row is rebound, and the cover is
            // fetched again each time because rebinding can hand back a different view.
            for (int wait = 1; wait < 100 && cover.getDrawable() == null; wait++) {
                if (wait % 20 == 0) {
                    // the cell drawn again, as a scroll back to it does
                    months.getAdapter().notifyItemChanged(i);
                }
                cover = cellAt(months, i).findViewById(R.id.dY);
                DrawerLogOutTest.settle(1);
            }
            View cell = cellAt(months, i);
            assertTrue(cover.getTag() + " " + cover.getDrawable(), cover.getDrawable() != null);
            // the month opened: its one photo is the cover's
            Intent month = CloudFilesTest.monthOpened(gallery, months, cell);
            DescriptionItemAdapter photos = CloudFilesTest.gridOf(month);
            assertEquals(1, photos.getItemCount());
            String token = ((DescriptionItem) photos.getItem(0)).getContentToken();
            // The cover's tag must be "T" followed by the opened month's only photo token, tying
            // each cover to a photo of its own month.
            assertEquals(month.getStringExtra("name") + " " + cover.getTag(), "T" + token, cover.getTag());
            cells++;
        }
        // The seeded files give exactly three month cells, so skipping or losing one fails here.
        assertEquals(3, cells);
    }

    @Test
    public void anEmptyAlbumsTabOffersNewAlbumWhichMakesOne() throws Exception {
        files.twoPicturesSynced();
        GridListViewPager gallery = (GridListViewPager) CloudFilesTest.fromDrawer(files.home, R.string.hb);
        ViewPager tabs = gallery.findViewById(R.id.fN);
        // The last page of the pager is the one opened here, the empty tab under test.
        tabs.setCurrentItem(tabs.getAdapter().getCount() - 1);
        CloudFilesTest.settle();
        View offer = gallery.pagerAdapter.getCurrentFragment().getView().findViewById(R.id.cV);
        for (int i = 0; i < 100 && offer.getVisibility() != View.VISIBLE; i++) {
            DrawerLogOutTest.settle(1);
        }
        assertEquals(View.VISIBLE, offer.getVisibility());
        // Empties the queue of started activities so the next one read is the one the tap starts.
        while (shadowOf(gallery).getNextStartedActivity() != null) {
            // what the app started before passed over
        }
        // the empty view tapped: New album, a name, then a picture picked from the gallery
        offer.performClick();
        Intent named = shadowOf(gallery).getNextStartedActivity();
        assertEquals(NewAlbumActivity.class.getName(), named.getComponent().getClassName());
        NewAlbumActivity name = Robolectric.buildActivity(NewAlbumActivity.class, named).setup().get();
        ((EditText) name.findViewById(R.id.album_name_input)).setText("Dunes trip");
        name.findViewById(R.id.co).performClick();
        Intent pick = shadowOf(name).getNextStartedActivity();
        PickerGridActivity picker = Robolectric.buildActivity(PickerGridActivity.class, pick).setup().get();
        CloudFilesTest.settle();
        DataViewFragment data = CloudFilesTest.dataOf(picker);
        RecyclerView list = picker.findViewById(R.id.gW);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Picks the first row, at position 0, as a user tap on it would.
        data.onItemClick(list, list.getChildAt(0), 0, 0);
        data.canSelectItems();
        CloudFilesTest.settle();
        // Results go back innermost first: the picker's to the naming screen, whose own result
        // only then exists to pass to the gallery.
        shadowOf(name).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(gallery).receiveResult(named, shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
        String albums = "";
        // Polls the server up to ten times, settling between tries, until the response names the
        // album.
        for (int i = 0; i < 10 && !albums.contains("Dunes trip"); i++) {
            CloudFilesTest.settle();
            albums = CloudMusicTest.dv(files.session, "GET", "playlist?type=image-video", null);
        }
        // the cloud holds the album with the picture
        assertTrue(albums, albums.contains("totalCount=\"1\"") && albums.contains("<name>Dunes trip</name>")
                && albums.contains("SyncDrive:/Pictures/"));
    }
}
