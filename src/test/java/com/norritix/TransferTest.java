/*
 * Tests moving and sharing pictures between the gallery and the vault, against `VaultServer`. Each
 * test creates a server with one account, starts it, and points the hub at it with `useVault`. It
 * then drives the UI: a grid transfer, a full-screen transfer into a new album, a share refused
 * for size, shares by e-mail and MMS, and an MMS subject holding an ampersand. The server's file
 * list or its list of sent shares shows the result. `openFirstFullScreen`, `pick`, `longPress` and
 * `vaultPictures` are shared helpers; `longPress` is also used by `PhotobucketNodeTest`.
 * `tearDown` removes the Gallery and Vault nodes and stops the server.
 */
package com.norritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.jalrorio.providers.ContentItem.ContentType;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.NodeVault;
import com.norritix.views.music.ContextMenuItem;
import com.norritix.views.pictures.PictureFullScreenActivity;
import com.norritix.views.pictures.ThumbnailView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.time.Duration;

import jalrorio.VaultServer;

/**
 * Transfer between nodes: signed in from the hub's launcher, a picture long-pressed in the gallery goes, through "Transfer to" and
 * the node picked in the list (then "No album"), to the vault (the vault stand-in) and is stored
 * there. Share: two pictures of the vault picked by long presses go by e-mail through the vault's
 * share service (a recipient left out first: the dialog comes back with what was typed), then one by
 * MMS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class TransferTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set by every test; `tearDown` still checks for null in case the test failed before creating
	 * it.
	 */
	private VaultServer server;

	@After
	public void tearDown() {
		NodeFactory.removeNode(NodeFactory.NodeType.Gallery, null);
		NodeFactory.removeNode(NodeFactory.NodeType.Vault, null);
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void longPressedPictureIsTransferredToTheVault() throws Exception {
		HubTestSupport.device();
		File dir = folder.getRoot();
		HubTestSupport.insertImage(HubTestSupport.picture(dir, "beach.jpg", 0xff3366cc), "Holiday", 3000);
		HubTestSupport.insertImage(HubTestSupport.picture(dir, "dog.jpg", 0xffcc6633), "Pets", 1000);
		server = new VaultServer();
		server.addAccount("ann", "secret", 10_000_000);
		server.start();
		HubTestSupport.useVault(server);
		final NorriTixActivity hub = HubTestSupport.signIn("ann", "secret");
		HubTestSupport.transferFirstPictureToVault(hub);

		// The server lists the files stored for the account; exactly one arrives, and its name
		// comes from beach.jpg.
		HubTestSupport.waitFor(() -> server.listFiles("ann").size() == 1);
		assertEquals(1, server.listFiles("ann").size());
		assertTrue(server.listFiles("ann").get(0).contains("beach"));
	}

	/** A picture opened full screen goes through its menu's "Transfer to" → Vault → "New album" to the vault. */
	@Test
	public void aFullScreenPictureIsTransferredToANewVaultAlbum() throws Exception {
		HubTestSupport.device();
		File dir = folder.getRoot();
		HubTestSupport.insertImage(HubTestSupport.picture(dir, "beach.jpg", 0xff3366cc), "Holiday", 3000);
		server = new VaultServer();
		server.addAccount("ann", "secret", 10_000_000);
		server.start();
		HubTestSupport.useVault(server);
		final NorriTixActivity hub = HubTestSupport.signIn("ann", "secret");
		HubTestSupport.pressNode(hub, NodeFactory.NodeType.Gallery);
		hub.setActiveContentType(ContentType.Photo);
		final NodeVault vault = (NodeVault) NodeFactory.getNode(NodeFactory.NodeType.Vault);
		// Waits for the gallery to be current with its single picture shown and for the vault's
		// photos to be loaded before the menu is opened.
		HubTestSupport.waitFor(() -> hub.getCurrentNode() instanceof com.jalrorio.providers.GalleryNode
				&& hub.getPicturesThumbnailView().getAdapterLength() == 1 && vault.mediaFullyLoaded(ContentType.Photo));

		PictureFullScreenActivity full = openFirstFullScreen(hub);
		((android.view.ViewGroup) full.findViewById(R.id.PictureRelativeLayout)).getChildAt(0).performLongClick();
		// Three list dialogs in turn: the menu's "Transfer to" row, the Vault row (the 0 icon is
		// ignored because a node is given), then "New album".
		pick(R.drawable.icon_menu_transfer_to, null);
		pick(0, NodeFactory.NodeType.Vault);
		pick(R.drawable.icon_menu_new_album, null);
		// After "New album", the latest dialog is the one asking for the album name.
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) name.findViewById(R.id.new_playlist_name)).setText("Trip");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		HubTestSupport.waitFor(() -> server.listFiles("ann").size() == 1);
		assertEquals(1, server.listFiles("ann").size());
		assertTrue(server.listFiles("ann").get(0).contains("beach"));
	}

	/** A vault picture over the share limit, opened full screen and shared by e-mail from its menu, is refused with a message. */
	@Test
	public void aFullScreenPictureTooLargeToShareIsRefused() throws Exception {
		HubTestSupport.device();
		server = new VaultServer();
		server.addAccount("ann", "secret", 10_000_000);
		byte[] jpeg = Files.readAllBytes(HubTestSupport.picture(folder.getRoot(), "beach.jpg", 0xff3366cc).toPath());
		// `copyOf` pads the real JPEG bytes with zeros up to 6,000,000, so the vault reports a
		// file that large.
		server.putFile("ann", NodeVault.REPOSITORY, "/Pictures/beach.jpg", "image/jpeg", java.util.Arrays.copyOf(jpeg, 6_000_000));
		server.start();
		HubTestSupport.useVault(server);
		// Opens the vault's photos in the hub and returns once its grid shows the one file.
		final NorriTixActivity hub = vaultPictures(1);

		PictureFullScreenActivity full = openFirstFullScreen(hub);
		((android.view.ViewGroup) full.findViewById(R.id.PictureRelativeLayout)).getChildAt(0).performLongClick();
		pick(R.drawable.icon_menu_share_as_email, null);
		// The share is refused with a toast instead of opening the mail dialog.
		assertEquals(hub.getString(R.string.message_share_too_large), ShadowToast.getTextOfLatestToast());
	}

	/** A tap on the first thumbnail: the screen the hub starts for it, the picture full screen. */
	private static PictureFullScreenActivity openFirstFullScreen(NorriTixActivity hub) {
		ThumbnailView grid = (ThumbnailView) hub.findViewById(R.id.ThumbnailView01);
		// Lays out the grid so the tap at (40, 40) lands on the first cell.
		grid.layout(0, 0, 480, 640);
		BrowseMediaTest.tap(grid, 40, 40);
		// The hub answers the tap by starting an activity; that intent is used to build the
		// full-screen screen.
		return Robolectric.buildActivity(PictureFullScreenActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
	}

	/** In the latest list dialog, a click on the row of the given icon (or of the given node). */
	private static void pick(int icon, NodeFactory.NodeType node) throws Exception {
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(list);
		android.widget.ListAdapter rows = list.getListView().getAdapter();
		int row = -1;
		for (int i = 0; i < rows.getCount(); i++) {
			ContextMenuItem item = (ContextMenuItem) rows.getItem(i);
			// Null rows are skipped; with no node given, rows match by icon, otherwise by node
			// type. The last match wins.
			if (item != null && (node == null ? item.getResource() == icon : item.getType() == node)) {
				row = i;
			}
		}
		assertTrue(row >= 0);
		shadowOf(list).clickOnItem(row);
		// A click either opens a new list dialog or closes this one; both mean the click was
		// handled.
		HubTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != list || !list.isShowing());
	}

	@Test
	public void vaultPicturesAreSharedByMailAndMms() throws Exception {
		HubTestSupport.device();
		server = new VaultServer();
		server.addAccount("ann", "secret", 10_000_000);
		File dir = folder.getRoot();
		server.putFile("ann", NodeVault.REPOSITORY, "/Pictures/beach.jpg", "image/jpeg",
				Files.readAllBytes(HubTestSupport.picture(dir, "beach.jpg", 0xff3366cc).toPath()));
		server.putFile("ann", NodeVault.REPOSITORY, "/Pictures/dog.jpg", "image/jpeg",
				Files.readAllBytes(HubTestSupport.picture(dir, "dog.jpg", 0xffcc6633).toPath()));
		server.start();
		HubTestSupport.useVault(server);

		final NorriTixActivity hub = vaultPictures(2);
		assertEquals(2, hub.getPicturesThumbnailView().getAdapterLength());

		ThumbnailView grid = (ThumbnailView) hub.findViewById(R.id.ThumbnailView01);
		grid.layout(0, 0, 480, 640);
		// Two long presses select both pictures, so the share covers both.
		longPress(grid, 0);
		longPress(grid, 1);
		hub.getPicturesThumbnailView().menuItemCommandHandler(new RoboMenuItem(R.id.menu_share_as_email));
		AlertDialog mail = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(hub.getString(R.string.share_as_email_dialog_title), shadowOf(mail).getTitle().toString());
		((EditText) mail.findViewById(R.id.subject)).setText("Holiday");
		((EditText) mail.findViewById(R.id.message_content)).setText("Look at these");
		// Sent with no recipient: the app toasts about missing fields and shows a new dialog in
		// its place.
		mail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(hub.getString(R.string.share_dialog_missing_parameters), ShadowToast.getTextOfLatestToast());
		HubTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != mail);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again != mail);
		// The new dialog keeps the subject typed into the first one.
		assertEquals("Holiday", ((EditText) again.findViewById(R.id.subject)).getText().toString());
		((EditText) again.findViewById(R.id.to)).setText("bob@example.org");
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// One send per picture, so two records.
		HubTestSupport.waitFor(() -> server.sent().size() == 2);
		List<String> sent = server.sent();
		assertEquals(2, sent.size());
		// Records are fields separated by "|", beginning with recipient, subject and message.
		// Subjects get a running number, "Holiday (1)" and "Holiday (2)".
		assertTrue(sent.get(0).startsWith("bob@example.org|Holiday (1)|Look at these|"));
		assertTrue(sent.get(1).startsWith("bob@example.org|Holiday (2)|Look at these|"));
		// Field 4 is the shared file's vault path; both start with "/Pictures/" and differ, so
		// each send carried a different picture.
		assertTrue(sent.get(0).split("\\|")[4].startsWith("/Pictures/") && !sent.get(0).split("\\|")[4].equals(sent.get(1).split("\\|")[4]));

		// Runs pending main-looper work from the e-mail share before the next long press.
		shadowOf(Looper.getMainLooper()).idle();
		longPress(grid, 0);
		hub.getPicturesThumbnailView().menuItemCommandHandler(new RoboMenuItem(R.id.menu_share_as_mms));
		AlertDialog mms = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(hub.getString(R.string.share_as_mms_dialog_title), shadowOf(mms).getTitle().toString());
		((EditText) mms.findViewById(R.id.to)).setText("5550100");
		((EditText) mms.findViewById(R.id.subject)).setText("Beach");
		((EditText) mms.findViewById(R.id.message_content)).setText("Hi");
		mms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		HubTestSupport.waitFor(() -> server.sent().size() == 3);
		// The MMS share is the third record, with recipient, subject and message in the same
		// order.
		assertTrue(server.sent().get(2).startsWith("5550100|Beach|Hi|"));
	}

	@Test
	public void sharedSubjectWithAnAmpersandArrivesWhole() throws Exception {
		HubTestSupport.device();
		server = new VaultServer();
		server.addAccount("ann", "secret", 10_000_000);
		server.putFile("ann", NodeVault.REPOSITORY, "/Pictures/beach.jpg", "image/jpeg",
				Files.readAllBytes(HubTestSupport.picture(folder.getRoot(), "beach.jpg", 0xff3366cc).toPath()));
		server.start();
		HubTestSupport.useVault(server);

		final NorriTixActivity hub = vaultPictures(1);

		ThumbnailView grid = (ThumbnailView) hub.findViewById(R.id.ThumbnailView01);
		grid.layout(0, 0, 480, 640);
		longPress(grid, 0);
		hub.getPicturesThumbnailView().menuItemCommandHandler(new RoboMenuItem(R.id.menu_share_as_mms));
		AlertDialog mms = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) mms.findViewById(R.id.to)).setText("5550100");
		((EditText) mms.findViewById(R.id.subject)).setText("Fish & chips");
		((EditText) mms.findViewById(R.id.message_content)).setText("Hi");
		mms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		HubTestSupport.waitFor(() -> server.sent().size() == 1);
		// The record is also the failure message, and it must hold the subject whole, ampersand
		// included.
		assertTrue(server.sent().get(0), server.sent().get(0).startsWith("5550100|Fish & chips|Hi|"));
	}

	/** A long press on the grid's cell of the given index. */
	static void longPress(ThumbnailView grid, int index) {
		// Scans x in steps of 4 pixels along y = 40, asking the grid's `indexAt` which cell each
		// point falls in. It presses 4 pixels past the first point of the wanted cell. If no point
		// matches, x stays -1 and the press lands outside the grid.
		float x = -1;
		for (int px = 1; px < grid.getWidth() && x < 0; px += 4) {
			if ((Integer) ReflectionHelpers.callInstanceMethod(grid, "indexAt",
					ReflectionHelpers.ClassParameter.from(float.class, (float) px),
					ReflectionHelpers.ClassParameter.from(float.class, 40f)) == index) {
				x = px + 4;
			}
		}
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 40, 0));
		// Holds the finger down for 1500 ms of looper time, long enough for the long-press timeout
		// to fire before the up event.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, x, 40, 0));
	}

	/** The hub's photos of the vault, signed in as ann, once its grid holds the given number. */
	private static NorriTixActivity vaultPictures(int pictures) throws Exception {
		final NorriTixActivity hub = Robolectric.buildActivity(NorriTixActivity.class).setup().get();
		hub.setActiveContentType(ContentType.Photo);
		final NodeVault vault = (NodeVault) NodeFactory.getNode(NodeFactory.NodeType.Vault);
		// Signs the node in directly, without the dialog, and waits for it to report being logged
		// in.
		vault.directLogin("ann", "secret", true);
		HubTestSupport.waitFor(() -> vault.isLoggedIn());
		HubTestSupport.pressNode(hub, NodeFactory.NodeType.Vault);
		// Returns only once the vault is the current node and its grid shows the expected number
		// of pictures.
		HubTestSupport.waitFor(() -> hub.getCurrentNode() == vault && hub.getPicturesThumbnailView().getAdapterLength() == pictures);
		return hub;
	}
}
