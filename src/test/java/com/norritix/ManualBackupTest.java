/*
 * Sets up a device holding two pictures and one song, signs in to a local VaultServer and starts
 * SmartBackupAgent as a service. One picture is transferred by hand before any backup, so the
 * backup must leave it as the only copy. The backup dialog's counts are then checked, music is
 * unchecked, and the wait runs until the server holds both pictures and the gallery's backup state
 * is Finished. A second menu press must then open the progress screen. tearDown destroys the
 * agent, removes both nodes and stops the server, checking for null where the test may not have
 * got that far.
 */
package com.norritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalrorio.providers.GalleryNode;
import com.jalrorio.providers.NodeFactory;
import com.norritix.core.SmartBackupAgent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;

import jalrorio.VaultServer;

/**
 * Backup from the menu, signed in from the hub's launcher: the backup dialog counts this device's media
 * by type; with music left out, "Continue" backs the pictures up to the vault (the vault stand-in), a
 * picture transferred before staying where it is, and the menu then shows the finished backup's
 * progress screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class ManualBackupTest {

	/**
	 * Holds the two JPEGs and the song file, whose paths go into the media store.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private VaultServer server;
	/**
	 * Kept so tearDown can destroy the service it started; it stays null if the test fails
	 * earlier.
	 */
	private ServiceController<SmartBackupAgent> agent;

	@After
	public void tearDown() {
		if (agent != null) {
			agent.destroy();
		}
		NodeFactory.removeNode(NodeFactory.NodeType.Gallery, null);
		NodeFactory.removeNode(NodeFactory.NodeType.Vault, null);
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void picturesGoToTheVaultAndTheProgressScreenSaysDone() throws Exception {
		HubTestSupport.device();
		File dir = folder.getRoot();
		// The two pictures are given different taken times, so they are listed in a fixed order.
		HubTestSupport.insertImage(HubTestSupport.picture(dir, "beach.jpg", 0xff3366cc), "Holiday", 3000);
		HubTestSupport.insertImage(HubTestSupport.picture(dir, "dog.jpg", 0xffcc6633), "Pets", 1000);
		// 2048 zero bytes are enough for a file the media store can list; only its audio entry
		// matters, so the dialog counts 1 song.
		File song = new File(dir, "blue.mp3");
		try (FileOutputStream os = new FileOutputStream(song)) {
			os.write(new byte[2048]);
		}
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DATA, song.getAbsolutePath());
		v.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		v.put(MediaStore.MediaColumns.SIZE, 2048);
		v.put(MediaStore.MediaColumns.TITLE, "Blue Train");
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);

		server = new VaultServer();
		server.addAccount("ann", "secret", 10_000_000);
		server.start();
		HubTestSupport.useVault(server);
		// An active connected Wi-Fi network is reported, so the backup sees a network.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		final NorriTixActivity hub = HubTestSupport.signIn("ann", "secret");
		// Started with flags 0 and start id 1, after sign-in, so the agent runs alongside the hub
		// it serves.
		agent = Robolectric.buildService(SmartBackupAgent.class).create().startCommand(0, 1);
		// one picture transferred before: the backup stores it once, where it is
		HubTestSupport.transferFirstPictureToVault(hub);
		// Exactly one file on the server marks the manual transfer as done before the backup
		// begins.
		HubTestSupport.waitFor(() -> server.listFiles("ann").size() == 1);
		HubTestSupport.waitFor(() -> hub.getCurrentNode().mediaFullyLoaded());

		// The dialog is fetched by its id from the shadow's map of managed dialogs, which the hub
		// fills through showDialog.
		hub.onOptionsItemSelected(new RoboMenuItem(R.id.menu_backup));
		Dialog settings = ((ManagedDialogsShadow) shadowOf(hub)).dialog(10037);
		assertTrue(settings != null && settings.isShowing());
		assertNull("no empty title over the dialog", settings.findViewById(android.R.id.title));
		assertEquals("2", ((TextView) settings.findViewById(R.id.number_pictures)).getText().toString());
		assertEquals("1", ((TextView) settings.findViewById(R.id.number_music)).getText().toString());
		((CheckBox) settings.findViewById(R.id.musicCheckBox)).setChecked(false);
		// With music unchecked, the total is 2 pictures + 0 songs = 2.
		assertEquals("2", ((TextView) settings.findViewById(R.id.number_total)).getText().toString());
		settings.findViewById(R.id.button_continue).performClick();

		final GalleryNode gallery = (GalleryNode) NodeFactory.getNode(NodeFactory.NodeType.Gallery);
		// done: the pictures uploaded and the queue empty (an empty queue also reads Finished while it fills)
		HubTestSupport.waitFor(() -> server.listFiles("ann").size() >= 2 && gallery.getBackupState() == GalleryNode.BackupState.Finished);
		// Exactly 2, not 3: the picture transferred earlier is not uploaded again.
		assertEquals(2, server.listFiles("ann").size());
		// No stored path may contain a doubled slash from joining folder and file names.
		assertTrue(server.listFiles("ann").toString(), !server.listFiles("ann").toString().contains("//"));

		// The same menu item now opens the progress activity instead of the dialog, because a
		// backup has finished.
		hub.onOptionsItemSelected(new RoboMenuItem(R.id.menu_backup));
		Intent progress = shadowOf(hub).getNextStartedActivity();
		assertEquals(BackupProgressActivity.class.getName(), progress.getComponent().getClassName());
		BackupProgressActivity screen = Robolectric.buildActivity(BackupProgressActivity.class, progress).setup().get();
		assertEquals(hub.getString(R.string.backup_status_succeded),
				((TextView) screen.findViewById(R.id.wiz_title)).getText().toString());
	}
}
