package com.norritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListAdapter;

import com.jalrorio.providers.ContentItem.ContentType;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.NodeVault;
import com.jalrorio.providers.VaultNetworkHelper;
import com.norritix.views.music.ContextMenuItem;
import com.norritix.views.pictures.ThumbnailView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

import jalrorio.VaultServer;

/**
 * Transfer between nodes: a picture long-pressed in the gallery goes, through "Transfer to" and
 * the node picked in the list (then "No album"), to the vault (the vault stand-in) and is stored
 * there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class TransferTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private VaultServer server;

	@After
	public void tearDown() {
		NodeFactory.removeNode(NodeFactory.NodeType.Gallery, null);
		NodeFactory.removeNode(NodeFactory.NodeType.Vault, null);
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void longPressedPictureIsTransferredToTheVault() throws Exception {
		HubTestSupport.device();
		File dir = folder.getRoot();
		HubTestSupport.insertImage(HubTestSupport.picture(dir, "beach.jpg", 0xff3366cc), "Holiday", 3000);
		HubTestSupport.insertImage(HubTestSupport.picture(dir, "dog.jpg", 0xffcc6633), "Pets", 1000);
		server = new VaultServer();
		server.addAccount("ann", "secret", 10_000_000);
		server.start();
		VaultNetworkHelper net = VaultNetworkHelper.GetInstance();
		net.m_sURL = server.getApiUrl();
		net.m_sExtURL = server.getExtUrl();
		((java.util.Collection<?>) org.robolectric.util.ReflectionHelpers.getField(net, "m_aRepositories")).clear();

		final NorriTixActivity hub = Robolectric.buildActivity(NorriTixActivity.class).setup().get();
		HubTestSupport.waitFor(() -> hub.getCurrentNode().mediaFullyLoaded(ContentType.Photo));
		hub.setActiveContentType(ContentType.Photo);
		HubTestSupport.waitFor(() -> hub.getPicturesThumbnailView().getAdapterLength() == 2);

		final NodeVault vault = (NodeVault) NodeFactory.getNode(NodeFactory.NodeType.Vault);
		assertNotNull(vault);
		vault.directLogin("ann", "secret", true);
		HubTestSupport.waitFor(() -> vault.isLoggedIn());
		assertTrue(vault.isLoggedIn());

		ThumbnailView grid = (ThumbnailView) hub.findViewById(R.id.ThumbnailView01);
		grid.layout(0, 0, 480, 640);
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, 40, 40, 0));

		hub.getPicturesThumbnailView().menuItemCommandHandler(new RoboMenuItem(R.id.menu_transfer_to));
		AlertDialog nodes = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(nodes);
		ListAdapter items = nodes.getListView().getAdapter();
		int toVault = -1;
		for (int i = 0; i < items.getCount(); i++) {
			if (((ContextMenuItem) items.getItem(i)).getType() == NodeFactory.NodeType.Vault) {
				toVault = i;
			}
		}
		assertTrue(toVault >= 0);
		shadowOf(nodes).clickOnItem(toVault);

		// the vault keeps albums: it asks which one, and "No album" is picked
		HubTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != nodes);
		AlertDialog albums = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(albums != nodes);
		ListAdapter choices = albums.getListView().getAdapter();
		int noAlbum = -1;
		for (int i = 0; i < choices.getCount(); i++) {
			if (((ContextMenuItem) choices.getItem(i)).getResource() == R.drawable.icon_menu_no_playlist) {
				noAlbum = i;
			}
		}
		assertTrue(noAlbum >= 0);
		shadowOf(albums).clickOnItem(noAlbum);

		HubTestSupport.waitFor(() -> server.listFiles("ann").size() == 1);
		assertEquals(1, server.listFiles("ann").size());
		assertTrue(server.listFiles("ann").get(0).contains("beach"));
	}
}
