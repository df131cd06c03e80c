/*
 * Runs the photo node (NodePicasa) and the video node (NodeYoutube) against a local GoogleServer
 * that has one account. setUp points the nodes' static server addresses at that server and
 * replaces the JVM-wide default HTTPS socket factory with one that trusts the server's
 * certificate. tearDown removes the nodes, stops the server and restores the factory. Each test
 * logs in through login first with bad and then with good credentials, and waits for the node's
 * empty media list. It then uploads content with save and a transfer callback. After clear, it
 * reloads the list to check what the server now holds.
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

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import jalrorio.GoogleServer;

/** The photo and the video node (both log in through NodeGoogle) against the GoogleServer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NodeGoogleTest extends NodeTestSupport {

	private GoogleServer server;
	private SSLSocketFactory previous;

	/**
	 * Old messages are cleared so that an outcome from an earlier attempt cannot end the wait.
	 * directLogin returns true even for a wrong password, so the outcome is read from the
	 * messages.
	 */
	private void login(NodeBase node, String user, String password, NodeMessage.NodeMessageType expected) throws Exception {
		messages.clear();
		assertTrue(node.directLogin(user, password, false));
		// Waiting for either outcome lets a failed login end the wait early instead of running
		// until the bounded wait times out.
		waitFor(() -> got(NodeMessage.NodeMessageType.LoginDone) || got(NodeMessage.NodeMessageType.LoginFailed));
		assertTrue(got(expected));
	}

	@Before
	public void setUp() throws Exception {
		server = new GoogleServer();
		server.addAccount("ann@example.com", "secret");
		server.start();
		NodeGoogle.ACCOUNTS_SERVER = server.getUrl();
		NodePicasa.PICASA_SERVER = server.getUrl();
		NodeYoutube.YOUTUBE_SERVER = server.getUrl();
		// Uploads use the server's secure URL, while the other addresses use its plain one.
		NodeYoutube.YOUTUBE_UPLOAD_SERVER = server.getSecureUrl();
		// the photo node calls the feed's entry addresses, the video node its uploads, over https: trust the stand-in's certificate
		previous = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
	}

	@After
	public void tearDown() {
		NodeFactory.removeNode(NodeFactory.NodeType.Gallery, null);
		NodeFactory.removeNode(NodeFactory.NodeType.Picasa, null);
		NodeFactory.removeNode(NodeFactory.NodeType.YouTube, null);
		server.stop();
		HttpsURLConnection.setDefaultSSLSocketFactory(previous);
	}

	@Test
	public void galleryPhotosGoIntoAPhotoAlbumAndAreListedBack() throws Exception {
		insertBeachAndDog();
		final GalleryNode gallery = (GalleryNode) NodeFactory.createNode(NodeFactory.NodeType.Gallery, null, context, observer);
		final ContentList photos = gallery.getPhotoList();
		waitFor(() -> gallery.mediaFullyLoaded(ContentType.Photo));
		assertEquals(2, photos.count());

		final NodePicasa picasa = (NodePicasa) NodeFactory.createNode(NodeFactory.NodeType.Picasa, null, context, observer);
		login(picasa, "ann@example.com", "wrong", NodeMessage.NodeMessageType.LoginFailed);
		assertFalse(picasa.isLoggedIn());
		login(picasa, "ann@example.com", "secret", NodeMessage.NodeMessageType.LoginDone);
		assertTrue(picasa.isLoggedIn());

		// Right after login the photo list can still be null, so the wait checks for null before
		// asking whether loading has finished.
		waitFor(() -> picasa.getPhotoList() != null && picasa.mediaFullyLoaded(ContentType.Photo));
		assertEquals(0, picasa.getPhotoList().count());

		// addtoNodeAndList also creates the album on the server, which shows up as the account's
		// first album.
		Playlist album = picasa.getPhotoAlbums().addtoNodeAndList("Summer");
		assertEquals("Summer", server.albums("ann@example.com").get(0).title);

		messages.clear();
		// save is given its own copy of the gallery's list, not the list itself.
		picasa.save(ContentType.Photo, new ArrayList<>(photos.getList()), album, picasa.createTransferCallback());
		waitFor(() -> got(NodeMessage.NodeMessageType.TransferDone) || got(NodeMessage.NodeMessageType.TransferFailed));
		assertTrue(got(NodeMessage.NodeMessageType.TransferDone));
		assertEquals(2, server.albums("ann@example.com").get(0).photos.size());

		// clear drops the cached photos, so the next getPhotoList loads them from the server
		// again.
		picasa.clear(ContentType.Photo);
		final ContentList listed = picasa.getPhotoList();
		waitFor(() -> picasa.mediaFullyLoaded(ContentType.Photo));
		assertEquals(2, listed.count());
		// 40 is the width of the bitmaps that NodeTestSupport.picture draws (40 by 30), so the
		// listed photo keeps the uploaded size.
		assertEquals(40, ((PhotoItem) listed.getList().get(0)).width);
		assertEquals(2, picasa.getPhotoAlbums().find("Summer").count());

		// rename the album, delete one of its photos, then the album; renaming the deleted album is refused
		Playlist summer = picasa.getPhotoAlbums().find("Summer");
		assertTrue(summer.rename("Beach days"));
		assertEquals("Beach days", server.albums("ann@example.com").get(0).title);
		// Removing a listed photo deletes it on the server and also takes it out of the local
		// list: both go from 2 to 1.
		assertTrue(picasa.remove(listed.getList().get(0)));
		assertEquals(1, server.albums("ann@example.com").get(0).photos.size());
		assertEquals(1, listed.count());
		assertTrue(picasa.getPhotoAlbums().remove(summer));
		assertEquals(0, server.albums("ann@example.com").size());
		// Once the album has been removed, renaming it returns false.
		assertFalse(summer.rename("Autumn"));
	}

	@Test
	public void aVideoIsUploadedAndListedBack() throws Exception {
		File clip = folder.newFile("clip.3gp");
		try (FileOutputStream os = new FileOutputStream(clip)) {
			os.write(new byte[] { 0, 0, 0, 0x18, 'f', 't', 'y', 'p', '3', 'g', 'p', '4', 1, 2, 3, 4, 5, 6, 7, 8 });
		}
		GalleryNode gallery = (GalleryNode) NodeFactory.createNode(NodeFactory.NodeType.Gallery, null, context, observer);
		// The video is built by hand on the gallery node, and its file size is taken from the file
		// written above.
		VideoItem video = new VideoItem(gallery);
		video.setUri(clip.getAbsolutePath());
		video.setMimeType("video/3gpp");
		video.setFileSize(clip.length());
		video.title = "clip";

		final NodeYoutube youtube = (NodeYoutube) NodeFactory.createNode(NodeFactory.NodeType.YouTube, null, context, observer);
		// An empty password fails in the same way as a wrong one.
		login(youtube, "ann@example.com", "", NodeMessage.NodeMessageType.LoginFailed);
		login(youtube, "ann@example.com", "secret", NodeMessage.NodeMessageType.LoginDone);
		waitFor(() -> youtube.getVideoList() != null && youtube.mediaFullyLoaded(ContentType.Video));
		assertEquals(0, youtube.getVideoList().count());

		messages.clear();
		ArrayList<ContentItem> items = new ArrayList<>();
		items.add(video);
		youtube.save(ContentType.Video, items, null, youtube.createTransferCallback());
		waitFor(() -> got(NodeMessage.NodeMessageType.TransferDone) || got(NodeMessage.NodeMessageType.TransferFailed));
		assertTrue(got(NodeMessage.NodeMessageType.TransferDone));
		assertEquals(1, server.videos("ann@example.com").size());
		// The server holds exactly as many bytes as the file has, so the whole file was sent.
		assertEquals(clip.length(), server.videos("ann@example.com").get(0).data.length);

		youtube.clear(ContentType.Video);
		final ContentList listed = youtube.getVideoList();
		waitFor(() -> youtube.mediaFullyLoaded(ContentType.Video));
		assertEquals(1, listed.count());
		// When listed back, the title is the file name, not the "clip" title set before the
		// upload.
		assertEquals("clip.3gp", listed.getList().get(0).getTitle());
		assertTrue(listed.getList().get(0).getUri().startsWith(server.getUrl() + "media/"));
	}
}
