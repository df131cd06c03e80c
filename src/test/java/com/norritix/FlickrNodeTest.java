/*
 * Runs the Flickr node end to end against a local FlickrServer that answers its REST, upload and
 * image calls. The node reports back through one Observer, which collects every NodeMessage into a
 * list; got() scans that list, and openLogin() or the upload step clears it first so that each
 * wait sees only new messages. Steps must run in order: server started and NodeFlickr's static
 * addresses set, gallery loaded, a refused login, an allowed login, then listing, upload and
 * download. tearDown removes both nodes and stops the server.
 */
package com.norritix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ContentItem.ContentType;
import com.jalrorio.providers.ContentList;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.NodeFlickr;
import com.jalrorio.providers.NodeMessage;
import com.jalrorio.providers.Playlist;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import jalrorio.FlickrServer;

/**
 * The hub's Flickr node: the hub's web login with a frob the user leaves without allowing (refused),
 * then one the user allows; its photosets listed from the REST stand-in; gallery photos uploaded
 * into a set and listed back; each listed photo downloaded through the node from the image host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class FlickrNodeTest {

	/**
	 * Holds the JPEG files for the test's whole run, because their bytes are compared with the
	 * downloads at the end.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Stays null if the test fails before creating it, which is why tearDown checks it before
	 * stopping.
	 */
	private FlickrServer server;
	/**
	 * The observer adds to this list and got() reads it, and both lock the list itself so that an
	 * addition never interleaves with a scan.
	 */
	private final List<NodeMessage> messages = new ArrayList<>();
	/**
	 * Given to both createNode calls; update arguments that are not a NodeMessage are dropped.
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
		NodeFactory.removeNode(NodeFactory.NodeType.Flickr, "0");
		NodeFactory.removeNode(NodeFactory.NodeType.Gallery, "0");
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * True if any collected message has the type, whatever its count or order. A message left over
	 * from an earlier step would therefore also match, so callers clear the list before a step
	 * they wait on.
	 */
	private boolean got(NodeMessage.NodeMessageType type) {
		synchronized (messages) {
			for (NodeMessage m : messages) {
				if (m.messageType == type) {
					return true;
				}
			}
		}
		return false;
	}

	/** The hub opens its web login; returns the login screen and the frob its address carries. */
	private WebLoginActivity openLogin(NorriTixActivity hub, NodeFlickr node, String[] frob) {
		// Without this, the LoginFailed from the refused attempt would already satisfy any later
		// wait on login messages.
		messages.clear();
		hub.webLogin(node);
		Intent intent = shadowOf(hub).getNextStartedActivity();
		assertEquals(WebLoginActivity.class.getName(), intent.getComponent().getClassName());
		// The frob goes back through a one-element array because the method already returns the
		// activity; the caller later hands frob[0] to server.allow.
		frob[0] = intent.getData().getQueryParameter("frob");
		assertFalse(frob[0].isEmpty());
		// setup() creates, starts and resumes the screen, so its WebView and client exist when the
		// test calls them.
		return Robolectric.buildActivity(WebLoginActivity.class, intent).setup().get();
	}

	@Test
	public void galleryPhotosGoIntoAPhotosetAndAreListedBack() throws Exception {
		HubTestSupport.device();
		Context context = RuntimeEnvironment.getApplication();
		// Uses the app's own key and secret resources, so the server can check the signatures the
		// node computes from them.
		server = new FlickrServer(context.getString(R.string.flickr_api_key), context.getString(R.string.flickr_api_secret));
		server.addUser("ann");
		server.addPhotoset("ann", "Summer");
		server.start();
		// All three addresses are rewritten before the node is created or logged in, so no call
		// leaves for the public service.
		ReflectionHelpers.setStaticField(NodeFlickr.class, "FLICKR_SERVER", server.getRestUrl());
		ReflectionHelpers.setStaticField(NodeFlickr.class, "FLICKR_UPLOAD_SERVER", server.getUploadUrl());
		ReflectionHelpers.setStaticField(NodeFlickr.class, "FLICKR_IMAGE_SERVER", server.getImageUrl());
		File beach = HubTestSupport.picture(folder.getRoot(), "beach.jpg", 0xff3366cc);
		File dog = HubTestSupport.picture(folder.getRoot(), "dog.jpg", 0xffcc6633);
		HubTestSupport.insertImage(beach, "Holiday", 1000);
		HubTestSupport.insertImage(dog, "Pets", 2000);
		NorriTixActivity hub = Robolectric.buildActivity(NorriTixActivity.class).setup().get();

		final NodeBase gallery = NodeFactory.createNode(NodeFactory.NodeType.Gallery, "0", context, observer);
		final ContentList photos = gallery.getPhotoList();
		// The list fills in the background; counting it before mediaFullyLoaded turns true could
		// see fewer than 2.
		HubTestSupport.waitFor(() -> gallery.mediaFullyLoaded(ContentType.Photo));
		assertEquals(2, photos.count());

		final NodeFlickr flickr = (NodeFlickr) NodeFactory.createNode(NodeFactory.NodeType.Flickr, "0", context, observer);
		String[] frob = new String[1];
		// the user leaves the service's page without allowing the app
		WebLoginActivity login = openLogin(hub, flickr, frob);
		// A back press on the login screen stands for leaving without allowing the app, and must
		// end in LoginFailed with the node still logged out.
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		HubTestSupport.waitFor(() -> got(NodeMessage.NodeMessageType.LoginFailed));
		assertTrue(got(NodeMessage.NodeMessageType.LoginFailed));
		assertFalse(flickr.isLoggedIn());

		login = openLogin(hub, flickr, frob);
		// The server marks the frob as allowed for the user before the page reports finishing; the
		// assertion checks that the server accepted the frob.
		assertTrue(server.allow(frob[0], "ann"));
		WebView page = (WebView) shadowOf(login).getContentView();
		// The test invokes the client's callback itself with the auth address, as a finished page
		// load would.
		shadowOf(page).getWebViewClient().onPageFinished(page, "https://www.flickr.com/services/auth/");
		HubTestSupport.waitFor(() -> got(NodeMessage.NodeMessageType.LoginDone));
		assertTrue(flickr.isLoggedIn());

		final ContentList empty = flickr.getPhotoList();
		HubTestSupport.waitFor(() -> flickr.mediaFullyLoaded(ContentType.Photo));
		assertEquals(0, empty.count());
		Playlist summer = flickr.getPhotoAlbums().find("Summer");
		assertNotNull(summer);

		messages.clear();
		flickr.save(ContentType.Photo, new ArrayList<>(photos.getList()), summer, flickr.createTransferCallback());
		// Waiting on either outcome lets a failure end the wait at once instead of after the full
		// 1500 × 20 ms = 30 s bound.
		HubTestSupport.waitFor(() -> got(NodeMessage.NodeMessageType.TransferDone) || got(NodeMessage.NodeMessageType.TransferFailed));
		assertTrue(got(NodeMessage.NodeMessageType.TransferDone));
		assertEquals(2, server.photosets("ann").get(0).photos.size());

		// Drops the node's photo list, so getPhotoList below reads the listing again and the
		// loaded wait refers to that new read.
		flickr.clear(ContentType.Photo);
		final ContentList listed = flickr.getPhotoList();
		HubTestSupport.waitFor(() -> flickr.mediaFullyLoaded(ContentType.Photo));
		assertEquals(2, listed.count());
		assertEquals(2, flickr.getPhotoAlbums().find("Summer").count());

		// the hub's download of a listed photo: its largest size, looked up with getInfo, from the image host
		for (ContentItem item : listed.getList()) {
			// insertImage stored titles as file names without ".jpg", so "beach" maps back to
			// beach.jpg and anything else to dog.jpg.
			File original = item.getTitle().equals("beach") ? beach : dog;
			try (InputStream in = flickr.getInputStream(item, null)) {
				assertNotNull(in);
				assertArrayEquals(Files.readAllBytes(original.toPath()), readAll(in));
			}
		}
	}

	/**
	 * Reads until read returns -1 at end of stream. A 0 would also stop the loop, but with an
	 * 8192-byte buffer read blocks until at least one byte is available.
	 */
	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
