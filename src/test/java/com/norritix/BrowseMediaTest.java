/*
 * Opens the hub activity over pictures inserted into the media store and drives its picture views
 * by hand-made touch events. Each test inserts pictures, builds the hub, waits for the current
 * node to load its photos and then changes views or nodes. tap and longPress send a down/up pair
 * at one point and idle the main looper so click and long-press handling can run. The teardown
 * removes the gallery node so the next test's hub builds its own.
 */
package com.norritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.jalrorio.providers.ContentItem.ContentType;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.Playlist;
import com.norritix.views.pictures.PictureAlbumView;
import com.norritix.views.pictures.PictureFullScreenActivity;
import com.norritix.views.pictures.ThumbnailView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

/**
 * Browsing: the hub opens on this device's gallery over the pictures in the media store, shows
 * them as thumbnails and by album (a row whose file is gone is left out), and a tap on a thumbnail
 * opens the picture full size.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseMediaTest {

	/**
	 * Each test's picture files go here, so the media store rows point to real files only for as
	 * long as the test runs.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void tearDown() {
		NodeFactory.removeNode(NodeFactory.NodeType.Gallery, null);
	}

	/**
	 * Down and up at one spot 50 ms apart count as a click; the 500 ms idle then runs what the
	 * click posted, such as starting an activity.
	 */
	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void galleryPicturesShowAsThumbnailsAndAlbums() throws Exception {
		HubTestSupport.device();
		File dir = folder.getRoot();
		// Three readable pictures in two albums, each in its own colour; the last number differs
		// for each row.
		HubTestSupport.insertImage(HubTestSupport.picture(dir, "beach.jpg", 0xff3366cc), "Holiday", 3000);
		HubTestSupport.insertImage(HubTestSupport.picture(dir, "hotel.jpg", 0xff33cc66), "Holiday", 2000);
		HubTestSupport.insertImage(HubTestSupport.picture(dir, "dog.jpg", 0xffcc6633), "Pets", 1000);
		// a row whose file is gone
		HubTestSupport.insertImage(new File(dir, "lost.jpg"), "Pets", 500);

		final NorriTixActivity hub = Robolectric.buildActivity(NorriTixActivity.class).setup().get();
		// With no other node chosen, the hub opens on the gallery.
		assertEquals(NodeFactory.NodeType.Gallery, NodeFactory.getNodeType(hub.getCurrentNode()));
		HubTestSupport.waitFor(() -> hub.getCurrentNode().mediaFullyLoaded(ContentType.Photo));

		hub.setActiveContentType(ContentType.Photo);
		// Three thumbnails, not four: the row for the missing file is left out.
		HubTestSupport.waitFor(() -> hub.getPicturesThumbnailView().getAdapterLength() == 3);
		assertEquals(3, hub.getPicturesThumbnailView().getAdapterLength());
		assertEquals(NorriTixActivity.ViewIndex.PICTURES_THUMBS_VIEW, hub.getShowedView());

		// Two albums, Holiday and Pets, even though Pets keeps only one readable picture.
		hub.showView(NorriTixActivity.ViewIndex.PICTURES_FOLDER_VIEW);
		HubTestSupport.waitFor(() -> hub.getPicturesFolderView().getAdapter() != null
				&& hub.getPicturesFolderView().getAdapter().getCount() == 2);
		assertEquals(2, hub.getPicturesFolderView().getAdapter().getCount());

		hub.showView(NorriTixActivity.ViewIndex.PICTURES_THUMBS_VIEW);
		ThumbnailView grid = (ThumbnailView) hub.findViewById(R.id.ThumbnailView01);
		assertNotNull(grid);
		// Without a layout the grid has no size and a touch would hit no cell.
		grid.layout(0, 0, 480, 640);
		// 40, 40 falls in the first cell; beach.jpg, the row inserted with the largest of the
		// three numbers, is expected there.
		tap(grid, 40, 40);
		Intent full = shadowOf(hub).getNextStartedActivity();
		assertEquals(PictureFullScreenActivity.class.getName(), full.getComponent().getClassName());
		assertTrue(full.getStringExtra("path").endsWith("beach.jpg"));
	}

	/** Another node pressed in the left bar empties the pictures: a tap on the emptied grid while it opens does nothing. */
	@Test
	public void aTapOnTheEmptiedPicturesWhileAnotherNodeOpensIsIgnored() throws Exception {
		HubTestSupport.device();
		HubTestSupport.insertImage(HubTestSupport.picture(folder.getRoot(), "beach.jpg", 0xff3366cc), "Holiday", 3000);

		final NorriTixActivity hub = Robolectric.buildActivity(NorriTixActivity.class).setup().get();
		HubTestSupport.waitFor(() -> hub.getCurrentNode().mediaFullyLoaded(ContentType.Photo));
		hub.setActiveContentType(ContentType.Photo);
		HubTestSupport.waitFor(() -> hub.getPicturesThumbnailView().getAdapterLength() == 1);
		ThumbnailView grid = (ThumbnailView) hub.findViewById(R.id.ThumbnailView01);
		grid.layout(0, 0, 480, 640);

		// Pressing another node empties the picture adapter before that node has loaded anything.
		HubTestSupport.pressNode(hub, NodeFactory.NodeType.Vault);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, hub.getPicturesThumbnailView().getAdapterLength());
		tap(grid, 40, 40);
		Intent started = shadowOf(hub).getNextStartedActivity();
		// A null intent, or one for any other screen, both pass; only opening the full-size
		// picture from an empty grid fails.
		assertTrue(started == null || !PictureFullScreenActivity.class.getName().equals(started.getComponent().getClassName()));
	}

	/** On the timeline, a long press on a picture after an earlier selection was closed marks that picture alone. */
	@Test
	public void aLongPressOnTheTimelineMarksThatPictureAlone() throws Exception {
		HubTestSupport.device();
		File dir = folder.getRoot();
		HubTestSupport.insertImage(HubTestSupport.picture(dir, "beach.jpg", 0xff3366cc), "Holiday", 3000);
		HubTestSupport.insertImage(HubTestSupport.picture(dir, "hotel.jpg", 0xff33cc66), "Holiday", 2000);

		final NorriTixActivity hub = Robolectric.buildActivity(NorriTixActivity.class).setup().get();
		HubTestSupport.waitFor(() -> hub.getCurrentNode().mediaFullyLoaded(ContentType.Photo));
		hub.setActiveContentType(ContentType.Photo);
		// The static photo list must hold both pictures before the timeline is shown, so the
		// timeline has everything to group.
		HubTestSupport.waitFor(() -> NorriTixActivity.getPhotoList() != null && NorriTixActivity.getPhotoList().count() == 2);
		hub.showView(NorriTixActivity.ViewIndex.PICTURES_TIMELINE_VIEW);
		final ListView rows = (ListView) hub.findViewById(R.id.TimelineListView);
		// Both pictures fall in one timeline row.
		HubTestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
		// Measure and layout create the row views, so getChildAt(0) has a child to return.
		rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 480, 640);
		PictureAlbumView strip = (PictureAlbumView) rows.getChildAt(0).findViewById(R.id.photoalbum_gallery);
		strip.layout(0, 0, 480, 100);
		// the first picture of the photo list, its selection closed, then the other picture
		int first = ((Playlist) rows.getAdapter().getItem(0)).getList().indexOf(NorriTixActivity.getPhotoList().getList().get(0));
		// Cells are reached in 75-pixel steps from x = 38: index 0 gives 38, index 1 gives 113.
		longPress(strip, 38 + 75 * first, 40);
		// Closing the action mode ends the first selection before the second long press.
		hub.getPicturesTimelineView().getActionMode().finish();
		shadowOf(Looper.getMainLooper()).idle();
		// 1 - first picks the other picture of the two.
		longPress(strip, 38 + 75 * (1 - first), 40);
		// One selected item: the closed selection did not carry its picture over into the new one.
		assertEquals(1, hub.getPicturesTimelineView().getSelected().size());
	}

	/**
	 * Holding the press for 1500 ms while the looper runs lets the long-press timeout fire before
	 * the up event arrives.
	 */
	static void longPress(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
