package com.jalrorio.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.jalrorio.providers.ContentItem.ContentType;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import jalrorio.PhotobucketServer;

/** The Photobucket node against the PhotobucketServer stand-in: signed calls, albums, uploads listed back. */
@RunWith(RobolectricTestRunner.class)
public class NodePhotobucketTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private PhotobucketServer server;
	private Context context;
	private final List<NodeMessage> messages = new ArrayList<>();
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

	private File picture(String name, int color) throws Exception {
		File f = folder.newFile(name);
		Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		try (FileOutputStream os = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		return f;
	}

	private void insertImage(File f, String album) {
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
		v.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
		v.put(MediaStore.MediaColumns.SIZE, f.length());
		v.put(MediaStore.MediaColumns.TITLE, f.getName().replace(".jpg", ""));
		v.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, album);
		v.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
		context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
	}

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(TestMediaStore.class, "media");
		server = new PhotobucketServer(ReflectionHelpers.getStaticField(NodePhotobucket.class, "m_sConsumerKey"),
				ReflectionHelpers.getStaticField(NodePhotobucket.class, "m_sSecret"));
		server.addUser("ann", "secret");
		server.start();
		ReflectionHelpers.setStaticField(NodePhotobucket.class, "PB_SERVER", server.getUrl());
	}

	@After
	public void tearDown() {
		NodeFactory.removeNode(NodeFactory.NodeType.Gallery, null);
		NodeFactory.removeNode(NodeFactory.NodeType.Photobucket, null);
		server.stop();
	}

	@Test
	public void galleryPhotosGoIntoAnAlbumAndAreListedBack() throws Exception {
		insertImage(picture("beach.jpg", 0xff3366cc), "Holiday");
		insertImage(picture("dog.jpg", 0xffcc6633), "Pets");
		final GalleryNode gallery = (GalleryNode) NodeFactory.createNode(NodeFactory.NodeType.Gallery, null, context, observer);
		final ContentList photos = gallery.getPhotoList();
		NodeVaultTest.waitFor(() -> gallery.mediaFullyLoaded(ContentType.Photo));
		assertEquals(2, photos.count());

		final NodePhotobucket bucket = (NodePhotobucket) NodeFactory.createNode(NodeFactory.NodeType.Photobucket, null, context, observer);
		assertTrue(bucket.directLogin("ann", "wrong", false));
		NodeVaultTest.waitFor(() -> got(NodeMessage.NodeMessageType.LoginFailed));
		assertTrue(got(NodeMessage.NodeMessageType.LoginFailed));
		assertFalse(bucket.isLoggedIn());

		messages.clear();
		assertTrue(bucket.directLogin("ann", "secret", false));
		NodeVaultTest.waitFor(() -> got(NodeMessage.NodeMessageType.LoginDone));
		assertTrue(bucket.isLoggedIn());
		final ContentList empty = bucket.getPhotoList();
		NodeVaultTest.waitFor(() -> bucket.mediaFullyLoaded(ContentType.Photo));
		assertEquals(0, empty.count());

		Playlist album = bucket.getPhotoAlbums().addtoNodeAndList("Summer");
		assertTrue(server.albums("ann").containsKey("Summer"));

		messages.clear();
		bucket.save(ContentType.Photo, new ArrayList<>(photos.getList()), album, bucket.createTransferCallback());
		NodeVaultTest.waitFor(() -> got(NodeMessage.NodeMessageType.TransferDone) || got(NodeMessage.NodeMessageType.TransferFailed));
		assertTrue(got(NodeMessage.NodeMessageType.TransferDone));
		assertEquals(2, server.albums("ann").get("Summer").size());
		assertTrue(server.albums("ann").get("Summer").containsAll(Arrays.asList("beach.jpg", "dog.jpg")));

		bucket.clear(ContentType.Photo);
		final ContentList listed = bucket.getPhotoList();
		NodeVaultTest.waitFor(() -> bucket.mediaFullyLoaded(ContentType.Photo));
		assertEquals(2, listed.count());
		assertEquals(2, bucket.getPhotoAlbums().find("Summer").count());
		assertTrue(listed.getList().get(0).getUri().startsWith(server.getUrl() + "files/"));
	}
}
