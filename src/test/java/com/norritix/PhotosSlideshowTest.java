/*
 * Inserts three pictures and waits until the hub's photo list holds all three. It then opens the
 * picture at list index 1 full screen and long-presses it, picking the slideshow row by its icon.
 * The test checks that the started intent targets `SlideShowActivity` with the same path, then
 * builds that activity and waits for `mCurrentIndex` to go from 1 to 2 without any input.
 */
package com.norritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.jalrorio.providers.ContentItem.ContentType;
import com.jalrorio.providers.NodeFactory;
import com.norritix.views.music.ContextMenuItem;
import com.norritix.views.pictures.FullsizeImageView;
import com.norritix.views.pictures.PictureFullScreenActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * Photos: a picture opened full screen offers its menu on a long press; "Slideshow" starts the
 * slideshow on that picture, which then moves on through the pictures by itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class PhotosSlideshowTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void tearDown() {
		NodeFactory.removeNode(NodeFactory.NodeType.Gallery, null);
	}

	@Test
	public void fullScreenMenuStartsASlideshowThatAdvances() throws Exception {
		HubTestSupport.device();
		File dir = folder.getRoot();
		HubTestSupport.insertImage(HubTestSupport.picture(dir, "beach.jpg", 0xff3366cc), "Holiday", 3000);
		HubTestSupport.insertImage(HubTestSupport.picture(dir, "hotel.jpg", 0xff33cc66), "Holiday", 2000);
		HubTestSupport.insertImage(HubTestSupport.picture(dir, "dog.jpg", 0xffcc6633), "Pets", 1000);

		final NorriTixActivity hub = Robolectric.buildActivity(NorriTixActivity.class).setup().get();
		HubTestSupport.waitFor(() -> hub.getCurrentNode().mediaFullyLoaded(ContentType.Photo));
		hub.setActiveContentType(ContentType.Photo);
		HubTestSupport.waitFor(() -> NorriTixActivity.getPhotoList() != null && NorriTixActivity.getPhotoList().count() == 3);
		// The URI comes from the list itself, so the slideshow's start index is the picture's real
		// position, 1.
		String hotel = NorriTixActivity.getPhotoList().getList().get(1).getUri();

		Intent open = new Intent(hub, PictureFullScreenActivity.class).putExtra("path", hotel);
		PictureFullScreenActivity full = Robolectric.buildActivity(PictureFullScreenActivity.class, open).setup().get();
		View image = ((ViewGroup) full.findViewById(R.id.PictureRelativeLayout)).getChildAt(0);
		// The message prints the view that was found if it is not a `FullsizeImageView`.
		assertTrue(String.valueOf(image), image instanceof FullsizeImageView);
		image.performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(menu);
		ListAdapter items = menu.getListView().getAdapter();
		int slideshow = -1;
		// Scans every row and keeps the last row with the slideshow icon.
		for (int i = 0; i < items.getCount(); i++) {
			if (((ContextMenuItem) items.getItem(i)).getResource() == R.drawable.icon_menu_slideshow) {
				slideshow = i;
			}
		}
		assertTrue(slideshow >= 0);
		shadowOf(menu).clickOnItem(slideshow);

		Intent show = shadowOf(full).getNextStartedActivity();
		assertEquals(SlideShowActivity.class.getName(), show.getComponent().getClassName());
		assertEquals(hotel, show.getStringExtra("path"));

		ActivityController<SlideShowActivity> controller = Robolectric.buildActivity(SlideShowActivity.class, show).setup();
		final SlideShowActivity slides = controller.get();
		// The slideshow starts on the opened picture, index 1 in the list.
		HubTestSupport.waitFor(() -> slides.mCurrentIndex == 1);
		assertEquals(1, slides.mCurrentIndex);
		// Six seconds bounds the wait, so a slideshow that never advances ends in a failed assert
		// instead of a hang.
		final long deadline = System.currentTimeMillis() + 6000;
		HubTestSupport.waitFor(() -> slides.mCurrentIndex == 2 || System.currentTimeMillis() > deadline);
		assertEquals(2, slides.mCurrentIndex);
		// Takes the activity down through pause, stop and destroy after the test is done.
		controller.pause().stop().destroy();
	}
}
