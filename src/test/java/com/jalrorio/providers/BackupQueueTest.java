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
public class BackupQueueTest {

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
	public void manualPhotoBackupGoesThroughTheQueueToTheVault() throws Exception {
		insertImage(picture("beach.jpg", 0xff3366cc), "Holiday");
		insertImage(picture("dog.jpg", 0xffcc6633), "Pets");

		final GalleryNode gallery = (GalleryNode) NodeFactory.createNode(NodeFactory.NodeType.Gallery, null, context, observer);
		gallery.getPhotoList();
		waitFor(() -> gallery.mediaFullyLoaded(ContentType.Photo));

		final NodeVault vault = (NodeVault) NodeFactory.createNode(NodeFactory.NodeType.Vault, null, context, observer);
		vault.directLogin("ann", "secret", true);
		waitFor(() -> got(NodeMessage.NodeMessageType.LoginDone));

		messages.clear();
		gallery.addToBackupQueue(false, true, false, false);
		waitFor(() -> got(NodeMessage.NodeMessageType.BackupQueueUpdated));
		assertEquals(2, gallery.getNumBackupItems());
		assertEquals(2, new DBBackupQueue(context).getBackupQueueNewFiles().size());

		// what the backup service does for each queued entity
		for (int i = 0; i < 2; i++) {
			final BackupEntity entity = gallery.getCurrentFileForInstantBackup();
			final boolean[] finished = { false };
			TransferCallback callback = new TransferCallback(false) {
				@Override
				public void finishedAll(boolean ok) {
					gallery.backupDone(entity, ok);
					gallery.updateBackupQueue(entity, false, true);
					super.finishedAll(ok);
					finished[0] = true;
				}
			};
			vault.backup(entity, callback);
			waitFor(() -> finished[0]);
			assertEquals(DBBackupQueue.BackupStatus.Done, entity.getStatus());
		}
		assertEquals(0, gallery.getNumBackupItems());
		assertEquals(2, server.listFiles("ann").size());
		assertEquals("nothing is left to back up", null, new DBBackupQueue(context).getBackupQueueNewFiles());

		// asking again queues nothing: the files are backed up already
		messages.clear();
		gallery.addToBackupQueue(false, true, false, false);
		waitFor(() -> got(NodeMessage.NodeMessageType.BackupQueueUpdated));
		assertEquals(0, gallery.getNumBackupItems());
	}
}
