package com.jalrorio.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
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

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

import jalrorio.VaultServer;

@RunWith(RobolectricTestRunner.class)
public class NodeVaultTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private VaultServer server;
	private Context context;
	private final List<NodeMessage> messages = new ArrayList<>();
	private final Observer observer = new Observer() {
		@Override
		public void update(Observable o, Object arg) {
			if (arg instanceof NodeMessage) {
				messages.add((NodeMessage) arg);
			}
		}
	};

	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean got(NodeMessage.NodeMessageType type) {
		for (NodeMessage m : messages) {
			if (m.messageType == type) {
				return true;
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
		server = new VaultServer();
		server.addAccount("ann", "secret", 10_000_000);
		server.start();
		VaultNetworkHelper net = VaultNetworkHelper.GetInstance();
		net.m_sURL = server.getApiUrl();
		net.m_sExtURL = server.getExtUrl();
		net.m_aRepositories.clear();
	}

	@After
	public void tearDown() {
		NodeFactory.removeNode(NodeFactory.NodeType.Gallery, null);
		NodeFactory.removeNode(NodeFactory.NodeType.Vault, null);
		server.stop();
	}

	@Test
	public void galleryPhotosAreUploadedToTheVaultAndListedBack() throws Exception {
		insertImage(picture("beach.jpg", 0xff3366cc), "Holiday");
		insertImage(picture("dog.jpg", 0xffcc6633), "Pets");

		final GalleryNode gallery = (GalleryNode) NodeFactory.createNode(NodeFactory.NodeType.Gallery, null, context, observer);
		final ContentList photos = gallery.getPhotoList();
		waitFor(() -> gallery.mediaFullyLoaded(ContentType.Photo));
		assertEquals(2, photos.count());
		assertEquals(2, gallery.getPhotoAlbums().count());

		final NodeVault vault = (NodeVault) NodeFactory.createNode(NodeFactory.NodeType.Vault, null, context, observer);
		assertTrue(vault.directLogin("ann", "wrong", false));
		waitFor(() -> got(NodeMessage.NodeMessageType.LoginFailed));
		assertFalse(vault.isLoggedIn());
		assertEquals(NodeBase.LoginError.wrongCredentials, vault.getLoginError());

		messages.clear();
		assertTrue(vault.directLogin("ann", "secret", true));
		waitFor(() -> got(NodeMessage.NodeMessageType.LoginDone));
		assertTrue(vault.isLoggedIn());
		assertEquals("ann", vault.getStoredCredentials().getDecryptedUser());

		vault.save(ContentType.Photo, new ArrayList<>(photos.getList()), null, vault.createTransferCallback());
		waitFor(() -> got(NodeMessage.NodeMessageType.TransferDone) || got(NodeMessage.NodeMessageType.TransferFailed));
		assertTrue(got(NodeMessage.NodeMessageType.TransferDone));
		assertEquals(2, server.listFiles("ann").size());

		vault.clear(ContentType.Photo);
		final ContentList listed = vault.getPhotoList();
		waitFor(() -> vault.mediaFullyLoaded(ContentType.Photo));
		assertEquals(2, listed.count());
	}
}
