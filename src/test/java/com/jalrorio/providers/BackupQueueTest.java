/*
 * Drives a manual photo backup from start to finish. Two photos go into the media store, the
 * gallery node loads them, the vault node logs in, and the gallery's backup queue is filled and
 * then drained the way a backup service drains it. The vault node uploads each queued entity, and
 * its callback reports the result back to the gallery. The test then checks that the gallery's
 * count, the queue database and the local vault server agree. A second queue request must add
 * nothing, because both files are already backed up.
 */
package com.jalrorio.providers;

import static org.junit.Assert.assertEquals;

import com.jalrorio.providers.ContentItem.ContentType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jalrorio.VaultServer;

@RunWith(RobolectricTestRunner.class)
public class BackupQueueTest extends NodeTestSupport {

	private VaultServer server;

	@Before
	public void setUp() throws Exception {
		// startVault records the server, so the support class's @After removes the gallery and
		// vault nodes and stops it.
		server = startVault();
	}

	@Test
	public void manualPhotoBackupGoesThroughTheQueueToTheVault() throws Exception {
		insertBeachAndDog();

		final GalleryNode gallery = (GalleryNode) NodeFactory.createNode(NodeFactory.NodeType.Gallery, null, context, observer);
		gallery.getPhotoList();
		// getPhotoList starts the load in the background; waiting until it is complete lets the
		// queue see both photos.
		waitFor(() -> gallery.mediaFullyLoaded(ContentType.Photo));

		final NodeVault vault = (NodeVault) NodeFactory.createNode(NodeFactory.NodeType.Vault, null, context, observer);
		vault.directLogin("ann", "secret", true);
		waitFor(() -> got(NodeMessage.NodeMessageType.LoginDone));

		messages.clear();
		// With these flags the two loaded photos are queued, as the gallery count and the database
		// count below both confirm.
		gallery.addToBackupQueue(false, true, false, false);
		waitFor(() -> got(NodeMessage.NodeMessageType.BackupQueueUpdated));
		assertEquals(2, gallery.getNumBackupItems());
		assertEquals(2, new DBBackupQueue(context).getBackupQueueNewFiles().size());

		// what the backup service does for each queued entity
		for (int i = 0; i < 2; i++) {
			final BackupEntity entity = gallery.getCurrentFileForInstantBackup();
			// A one-element array lets the anonymous callback set a flag that the loop can poll,
			// because captured locals must be effectively final.
			final boolean[] finished = { false };
			TransferCallback callback = new TransferCallback(false) {
				@Override
				public void finishedAll(boolean ok) {
					// The gallery is told the entity's result before its queue is updated and
					// before the base callback runs; the flag is set last, so the wait ends only
					// after all three steps.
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
		// Once the queue is drained, getBackupQueueNewFiles returns null rather than an empty
		// list.
		assertEquals("nothing is left to back up", null, new DBBackupQueue(context).getBackupQueueNewFiles());

		// asking again queues nothing: the files are backed up already
		messages.clear();
		gallery.addToBackupQueue(false, true, false, false);
		waitFor(() -> got(NodeMessage.NodeMessageType.BackupQueueUpdated));
		assertEquals(0, gallery.getNumBackupItems());
	}
}
