/*
 * Runs the hub's Facebook node against a local Graph server. A sign-in goes through the hub's web
 * login and ends when the login page reports a finished URL carrying the token. An observer
 * collects node messages, and the tests wait on them by type with got(). The single test signs in
 * twice, first with a token that yields a failed album load and then with a good one, uploads two
 * gallery photos and lists them back. The teardown removes both nodes created under "0" and stops
 * the server.
 */
package com.norritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.jalrorio.providers.ContentItem.ContentType;
import com.jalrorio.providers.ContentList;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeFacebook;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.NodeMessage;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import jalrorio.FacebookServer;

/**
 * The hub's Facebook node: signing in through the hub's web login (the browser's last page hands
 * the token over), its albums and photos listed from the Graph stand-in, gallery photos uploaded
 * and listed back; a token that has expired loads nothing and says so.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class FacebookNodeTest {

	/**
	 * Holds the picture files that the gallery rows point to.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private FacebookServer server;
	/**
	 * Written by the observer and read by got(), which may run on different threads, so both lock
	 * the list.
	 */
	private final List<NodeMessage> messages = new ArrayList<>();
	/**
	 * Keeps only NodeMessage arguments and ignores any other update.
	 */
	private final Observer observer = new Observer() {
		@Override
		public void update(Observable o, Object arg) {
			if (arg instanceof NodeMessage) {
				synchronized (messages) {
					messages.add((NodeMessage) arg);
				}
			}
		}
	};

	@After
	public void tearDown() {
		NodeFactory.removeNode(NodeFactory.NodeType.Facebook, "0");
		NodeFactory.removeNode(NodeFactory.NodeType.Gallery, "0");
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Returns the first message of that type in arrival order, or null if none has come yet.
	 */
	private NodeMessage got(NodeMessage.NodeMessageType type) {
		synchronized (messages) {
			for (NodeMessage m : messages) {
				if (m.messageType == type) {
					return m;
				}
			}
		}
		return null;
	}

	/** The hub opens its web login; the browser ends on the page that carries the token. */
	private void signIn(NorriTixActivity hub, NodeFacebook node, String token) throws Exception {
		// Cleared first, so the wait below sees only this sign-in's LoginDone message.
		messages.clear();
		hub.webLogin(node);
		Intent intent = shadowOf(hub).getNextStartedActivity();
		assertEquals(WebLoginActivity.class.getName(), intent.getComponent().getClassName());
		// The login URL asks for the token to come back in the redirect.
		assertTrue(intent.getData().toString().contains("response_type=token"));
		WebLoginActivity login = Robolectric.buildActivity(WebLoginActivity.class, intent).setup().get();
		WebView page = (WebView) shadowOf(login).getContentView();
		// The token travels in the URL fragment; the login activity takes it from the finished
		// page, with no network call.
		shadowOf(page).getWebViewClient().onPageFinished(page,
				"http://www.facebook.com/connect/login_success.html#access_token=" + token + "&expires_in=3600");
		HubTestSupport.waitFor(() -> got(NodeMessage.NodeMessageType.LoginDone) != null);
		assertTrue(node.isLoggedIn());
	}

	@Test
	public void galleryPhotosAreUploadedAndListedBack() throws Exception {
		HubTestSupport.device();
		server = new FacebookServer();
		server.addUser("ann");
		server.start();
		// Points the node's static Graph address at the local server for the rest of the test.
		ReflectionHelpers.setStaticField(NodeFacebook.class, "GRAPH_SERVER", server.getUrl());
		HubTestSupport.insertImage(HubTestSupport.picture(folder.getRoot(), "beach.jpg", 0xff3366cc), "Holiday", 1000);
		HubTestSupport.insertImage(HubTestSupport.picture(folder.getRoot(), "dog.jpg", 0xffcc6633), "Pets", 2000);
		NorriTixActivity hub = Robolectric.buildActivity(NorriTixActivity.class).setup().get();

		// The gallery node gets the same observer, so the upload later reads the photos this node
		// has loaded.
		final NodeBase gallery = NodeFactory.createNode(NodeFactory.NodeType.Gallery, "0", RuntimeEnvironment.getApplication(), observer);
		final ContentList photos = gallery.getPhotoList();
		HubTestSupport.waitFor(() -> gallery.mediaFullyLoaded(ContentType.Photo));
		assertEquals(2, photos.count());

		final NodeFacebook facebook = (NodeFacebook) NodeFactory.createNode(NodeFactory.NodeType.Facebook, "0",
				RuntimeEnvironment.getApplication(), observer);
		// A token issued with -1000 as its second argument: the sign-in succeeds, but the album
		// update that follows reports an error and no photos.
		signIn(hub, facebook, server.issueToken("ann", -1000));
		assertNotNull(facebook.getPhotoList());
		HubTestSupport.waitFor(() -> got(NodeMessage.NodeMessageType.PhotoAlbumListUpdated) != null);
		NodeMessage failed = got(NodeMessage.NodeMessageType.PhotoAlbumListUpdated);
		assertTrue(failed.error);
		assertEquals(0, facebook.getPhotoList().count());

		// Logs out first, so the second sign-in starts from a logged-out node.
		facebook.logout();
		signIn(hub, facebook, server.issueToken("ann", 3600_000));
		final ContentList empty = facebook.getPhotoList();
		HubTestSupport.waitFor(() -> facebook.mediaFullyLoaded(ContentType.Photo));
		// The user has no photos yet, so the good token loads an empty list.
		assertEquals(0, empty.count());

		// Cleared so the wait below sees only this upload's outcome.
		messages.clear();
		facebook.save(ContentType.Photo, new ArrayList<>(photos.getList()), null, facebook.createTransferCallback());
		// Waits for either outcome, so a failure ends the wait early and the next assertion then
		// fails.
		HubTestSupport.waitFor(() -> got(NodeMessage.NodeMessageType.TransferDone) != null
				|| got(NodeMessage.NodeMessageType.TransferFailed) != null);
		assertNotNull(got(NodeMessage.NodeMessageType.TransferDone));
		// Both photos land in the user's first album on the server.
		assertEquals(2, server.albums("ann").get(0).photos.size());

		// Clearing the photos makes the next getPhotoList load again from the server.
		facebook.clear(ContentType.Photo);
		final ContentList listed = facebook.getPhotoList();
		HubTestSupport.waitFor(() -> facebook.mediaFullyLoaded(ContentType.Photo));
		assertEquals(2, listed.count());
		// The listed items now point at the server's media path, not at the local files.
		assertTrue(listed.getList().get(0).getUri().startsWith(server.getUrl() + "media/"));
		assertEquals(2, facebook.getPhotoAlbums().find(FacebookServer.APP_ALBUM).count());
	}
}
