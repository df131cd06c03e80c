/*
 * Tests the Photobucket node end to end against a local `PhotobucketServer` over HTTPS.
 * `hubOnPhotobucket` prepares the device and pictures and starts the server with the node's own
 * consumer key and secret. It then points the node's `PB_SERVER` at the server, swaps the JVM's
 * default SSL socket factory so the node accepts the server's certificate, and runs the wizard
 * with only Photobucket on. `signIn` fills the managed dialog found under 10001 and waits for the
 * node's answer. The tests check a refused password, then a transfer of two gallery pictures into
 * a new album. `tearDown` removes both nodes, stops the server and puts the old socket factory
 * back.
 */
package com.norritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.jalrorio.providers.ContentItem.ContentType;
import com.jalrorio.providers.GalleryNode;
import com.jalrorio.providers.LoginDatabase;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.NodePhotobucket;
import com.norritix.views.music.ContextMenuItem;
import com.norritix.views.pictures.ThumbnailView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import jalrorio.PhotobucketServer;

/**
 * The hub's Photobucket node, chosen in the setup wizard from the hub's launcher, against the
 * PhotobucketServer stand-in: a wrong password is refused once and the sign-in dialog asks again;
 * signed in, two gallery pictures go through Transfer to → Photobucket → New album into the album named.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class PhotobucketNodeTest {

	/**
	 * Holds the gallery picture files each test writes.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private PhotobucketServer server;
	/**
	 * The JVM-wide default factory from before the test, so `tearDown` can restore it; it is set
	 * only when a server was started.
	 */
	private SSLSocketFactory previous;

	@After
	public void tearDown() {
		// Id "0" is the same one under which the tests look up the node's saved credentials.
		NodeFactory.removeNode(NodeFactory.NodeType.Photobucket, "0");
		NodeFactory.removeNode(NodeFactory.NodeType.Gallery, null);
		if (server != null) {
			server.stop();
			HttpsURLConnection.setDefaultSSLSocketFactory(previous);
		}
	}

	/**
	 * The device's pictures (a file name and a colour each), then from the launcher the wizard's photo
	 * services with only Photobucket on, to the hub; then its button.
	 */
	private NorriTixActivity hubOnPhotobucket(Object... pictures) throws Exception {
		HubTestSupport.device();
		// Arguments come in pairs, a file name at the even index and a colour after it. For
		// example ("beach.jpg", c1, "dog.jpg", c2) gives two inserts with 1000 and 1002 as the
		// third argument. With no arguments, no picture is inserted.
		for (int i = 0; i < pictures.length; i += 2) {
			HubTestSupport.insertImage(HubTestSupport.picture(folder.getRoot(), (String) pictures[i], (Integer) pictures[i + 1]),
					"Holiday", 1000 + i);
		}
		// The server must check requests with the same key and secret the node signs with, so both
		// are read from the node's static fields.
		server = new PhotobucketServer(ReflectionHelpers.getStaticField(NodePhotobucket.class, "m_sConsumerKey"),
				ReflectionHelpers.getStaticField(NodePhotobucket.class, "m_sSecret"));
		server.addUser("ann", "secret");
		server.start();
		ReflectionHelpers.setStaticField(NodePhotobucket.class, "PB_SERVER", server.getSecureUrl());
		// the node logs in and reads the time over https: trust the stand-in's certificate
		previous = HttpsURLConnection.getDefaultSSLSocketFactory();
		// Must happen before the wizard and node press, since the node's HTTPS calls use the
		// default factory when they open connections.
		HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
		SetupWizardActivity wizard = HubTestSupport.launch();
		wizard.findViewById(R.id.button_setup_sn).performClick();
		// `setChecked(id == R.id.photobucket)` turns Photobucket on and the other four services
		// off.
		for (int id : new int[] { R.id.facebook, R.id.flickr, R.id.picasa, R.id.youtube, R.id.photobucket }) {
			((CheckBox) wizard.findViewById(id)).setChecked(id == R.id.photobucket);
		}
		NorriTixActivity hub = HubTestSupport.toHub(wizard);
		HubTestSupport.pressNode(hub, NodeFactory.NodeType.Photobucket);
		shadowOf(Looper.getMainLooper()).idle();
		return hub;
	}

	/** The sign-in dialog filled and sent; returns once the node answered. */
	private void signIn(NorriTixActivity hub, String password) throws Exception {
		// The `@Config` shadow makes the activity's shadow a `ManagedDialogsShadow`, which gives
		// access to dialogs by id.
		ManagedDialogsShadow dialogs = (ManagedDialogsShadow) shadowOf(hub);
		HubTestSupport.waitFor(() -> dialogs.dialog(10001) != null && dialogs.dialog(10001).isShowing());
		AlertDialog login = (AlertDialog) dialogs.dialog(10001);
		assertTrue(login != null && login.isShowing());
		((EditText) login.findViewById(R.id.username)).setText("ann");
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Ends when no dialog is held under 10002 and either the node is signed in or a different
		// dialog object now sits under 10001. A new object there means the sign-in dialog was
		// shown again.
		HubTestSupport.waitFor(() -> dialogs.dialog(10002) == null && (hub.getCurrentNode().isLoggedIn()
				|| dialogs.dialog(10001) != null && dialogs.dialog(10001) != login));
	}

	@Test
	public void wrongPasswordIsRefusedOnceAndTheDialogAsksAgain() throws Exception {
		NorriTixActivity hub = hubOnPhotobucket();
		signIn(hub, "wrong");
		// some more time: a refusal that asked again by itself would toast and sign in again
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertFalse(hub.getCurrentNode().isLoggedIn());
		// Exactly one toast: the single refusal.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(hub.getString(R.string.message_login_fail), ShadowToast.getTextOfLatestToast());
		Dialog again = ((ManagedDialogsShadow) shadowOf(hub)).dialog(10001);
		assertTrue(again != null && again.isShowing());
		assertNull("the wrong password is not kept",
				new LoginDatabase(hub).getCredentials(NodeFactory.CreateHash(NodeFactory.NodeType.Photobucket, "0")));

		signIn(hub, "secret");
		assertTrue(hub.getCurrentNode().isLoggedIn());
		// After a successful sign-in, the password is stored and decrypts back to what was typed.
		assertEquals("secret", new LoginDatabase(hub)
				.getCredentials(NodeFactory.CreateHash(NodeFactory.NodeType.Photobucket, "0")).getDecryptedPassword());
	}

	@Test
	public void twoPicturesMakeANewAlbum() throws Exception {
		NorriTixActivity hub = hubOnPhotobucket("beach.jpg", 0xff3366cc, "dog.jpg", 0xffcc6633);
		signIn(hub, "secret");

		HubTestSupport.pressNode(hub, NodeFactory.NodeType.Gallery);
		hub.setActiveContentType(ContentType.Photo);
		HubTestSupport.waitFor(() -> hub.getCurrentNode() instanceof GalleryNode && hub.getPicturesThumbnailView().getAdapterLength() == 2);
		ThumbnailView grid = (ThumbnailView) hub.findViewById(R.id.ThumbnailView01);
		// Gives the grid a size, without which `longPress` finds no cell to press.
		grid.layout(0, 0, 480, 640);
		// Two long presses select both pictures for the transfer.
		TransferTest.longPress(grid, 0);
		TransferTest.longPress(grid, 1);
		hub.getPicturesThumbnailView().menuItemCommandHandler(new RoboMenuItem(R.id.menu_transfer_to));
		AlertDialog nodes = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(nodes).clickOnItem(item(nodes, NodeFactory.NodeType.Photobucket, 0));
		// The Photobucket row opens a new list dialog, the album choices.
		HubTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != nodes);
		AlertDialog albums = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(albums).clickOnItem(item(albums, null, R.drawable.icon_menu_new_album));

		// The dialog held under 10008 is the one with the new-name field.
		AlertDialog name = (AlertDialog) ((ManagedDialogsShadow) shadowOf(hub)).dialog(10008);
		assertTrue(name != null && name.isShowing());
		((EditText) name.findViewById(R.id.new_playlist_name)).setText("Summer");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits until the server holds both pictures in the named album.
		HubTestSupport.waitFor(() -> server.albums("ann").containsKey("Summer") && server.albums("ann").get("Summer").size() == 2);
		assertNotNull(server.albums("ann").get("Summer"));
		assertTrue(server.albums("ann").get("Summer").containsAll(Arrays.asList("beach.jpg", "dog.jpg")));
	}

	/** The list item of the node type, or else of the icon. */
	private static int item(AlertDialog dialog, NodeFactory.NodeType type, int icon) {
		ListAdapter items = dialog.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			ContextMenuItem item = (ContextMenuItem) items.getItem(i);
			// A non-null type matches by node type and ignores the icon; a null type matches by
			// icon resource. The first matching row wins.
			if (type != null ? item.getType() == type : item.getResource() == icon) {
				return i;
			}
		}
		// Fails the test when no row matches.
		throw new AssertionError("no such item in the list");
	}
}
