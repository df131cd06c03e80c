/*
 * Runs NodePhotobucket against a local PhotobucketServer. The server is built with the node's own
 * consumer key and secret, read by reflection, so it can check the node's signed calls. setUp also
 * points the node's private static server address at the server's secure URL and trusts the
 * server's certificate for HTTPS; tearDown undoes both. The test logs in with a wrong and then a
 * right password, creates an album and uploads the two gallery photos into it. It then reloads the
 * photo list and finds them under the server's files path.
 */
package com.jalrorio.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrorio.providers.ContentItem.ContentType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import jalrorio.PhotobucketServer;

/** The Photobucket node against the PhotobucketServer stand-in: signed calls, albums, uploads listed back. */
@RunWith(RobolectricTestRunner.class)
public class NodePhotobucketTest extends NodeTestSupport {

	private PhotobucketServer server;
	private SSLSocketFactory previous;

	@Before
	public void setUp() throws Exception {
		// Reading the node's private static fields makes the server sign with the same key and
		// secret that the node uses.
		server = new PhotobucketServer(ReflectionHelpers.getStaticField(NodePhotobucket.class, "m_sConsumerKey"),
				ReflectionHelpers.getStaticField(NodePhotobucket.class, "m_sSecret"));
		server.addUser("ann", "secret");
		server.start();
		// PB_SERVER is private and static, so it can only be redirected by reflection.
		ReflectionHelpers.setStaticField(NodePhotobucket.class, "PB_SERVER", server.getSecureUrl());
		// the node logs in and reads the time over https: trust the stand-in's certificate
		previous = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
	}

	@After
	public void tearDown() {
		NodeFactory.removeNode(NodeFactory.NodeType.Gallery, null);
		NodeFactory.removeNode(NodeFactory.NodeType.Photobucket, null);
		server.stop();
		HttpsURLConnection.setDefaultSSLSocketFactory(previous);
	}

	@Test
	public void galleryPhotosGoIntoAnAlbumAndAreListedBack() throws Exception {
		insertBeachAndDog();
		final GalleryNode gallery = (GalleryNode) NodeFactory.createNode(NodeFactory.NodeType.Gallery, null, context, observer);
		final ContentList photos = gallery.getPhotoList();
		waitFor(() -> gallery.mediaFullyLoaded(ContentType.Photo));
		assertEquals(2, photos.count());

		final NodePhotobucket bucket = (NodePhotobucket) NodeFactory.createNode(NodeFactory.NodeType.Photobucket, null, context, observer);
		// directLogin returns true even with a wrong password; the failure shows up only as a
		// LoginFailed message, and isLoggedIn stays false.
		assertTrue(bucket.directLogin("ann", "wrong", false));
		waitFor(() -> got(NodeMessage.NodeMessageType.LoginFailed));
		assertTrue(got(NodeMessage.NodeMessageType.LoginFailed));
		assertFalse(bucket.isLoggedIn());

		// Clearing messages makes the waits below respond only to messages sent after this second
		// login.
		messages.clear();
		assertTrue(bucket.directLogin("ann", "secret", false));
		waitFor(() -> got(NodeMessage.NodeMessageType.LoginDone));
		assertTrue(bucket.isLoggedIn());
		final ContentList empty = bucket.getPhotoList();
		waitFor(() -> bucket.mediaFullyLoaded(ContentType.Photo));
		assertEquals(0, empty.count());

		Playlist album = bucket.getPhotoAlbums().addtoNodeAndList("Summer");
		// The server keeps each user's albums by name, so the new album appears as a key.
		assertTrue(server.albums("ann").containsKey("Summer"));

		messages.clear();
		bucket.save(ContentType.Photo, new ArrayList<>(photos.getList()), album, bucket.createTransferCallback());
		waitFor(() -> got(NodeMessage.NodeMessageType.TransferDone) || got(NodeMessage.NodeMessageType.TransferFailed));
		assertTrue(got(NodeMessage.NodeMessageType.TransferDone));
		assertEquals(2, server.albums("ann").get("Summer").size());
		// The uploaded names are the files written by insertBeachAndDog.
		assertTrue(server.albums("ann").get("Summer").containsAll(Arrays.asList("beach.jpg", "dog.jpg")));

		// clear, then getPhotoList, forces a fresh load from the server instead of reusing the
		// cached list.
		bucket.clear(ContentType.Photo);
		final ContentList listed = bucket.getPhotoList();
		waitFor(() -> bucket.mediaFullyLoaded(ContentType.Photo));
		assertEquals(2, listed.count());
		assertEquals(2, bucket.getPhotoAlbums().find("Summer").count());
		// Listed photos point at the server's plain files path, not at the secure address used for
		// the calls.
		assertTrue(listed.getList().get(0).getUri().startsWith(server.getUrl() + "files/"));
	}
}
