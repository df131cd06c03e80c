/*
 * Drives sign-in and node switching through the real launcher, wizard and hub screens against a
 * local VaultServer. vault() prepares the device, adds one account and points the vault client at
 * the server; each test calls it first. The first test checks the refusal state and the stored
 * credentials before retrying. The second test goes from gallery to vault and back through two
 * routes: the left bar buttons and the node picker's result. tearDown removes both nodes and stops
 * the server.
 */
package com.norritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.jalrorio.providers.ContentItem.ContentType;
import com.jalrorio.providers.LoginDatabase;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.NodeVault;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;

import jalrorio.VaultServer;

/**
 * A new user from the hub's launcher: the setup wizard's vault sign-in (a wrong password refused,
 * the right one taking the user to the hub on the vault), and Change node in the hub, after which the
 * left bar's Gallery button brings the gallery back.
 */
@RunWith(RobolectricTestRunner.class)
public class HubSignInTest {

	/**
	 * Holds the picture whose bytes are put on the server as the account's only file.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private VaultServer server;

	@After
	public void tearDown() {
		NodeFactory.removeNode(NodeFactory.NodeType.Gallery, null);
		NodeFactory.removeNode(NodeFactory.NodeType.Vault, null);
		server.stop();
	}

	/**
	 * Resets the device first, so statics and node maps from an earlier test cannot leak in, then
	 * starts the server before useVault reads its addresses.
	 */
	private void vault() throws Exception {
		HubTestSupport.device();
		server = new VaultServer();
		server.addAccount("ann", "secret", 10_000_000);
		server.start();
		HubTestSupport.useVault(server);
	}

	@Test
	public void aWrongPasswordIsRefusedAndTheRightOneOpensTheHubOnTheVault() throws Exception {
		vault();
		// Stored under /Pictures, so the hub's photo grid is expected to show exactly 1 item once
		// the vault is loaded.
		server.putFile("ann", NodeVault.REPOSITORY, "/Pictures/beach.jpg", "image/jpeg",
				Files.readAllBytes(HubTestSupport.picture(folder.getRoot(), "beach.jpg", 0xff3366cc).toPath()));
		SetupWizardActivity wizard = HubTestSupport.launch();

		HubTestSupport.logIn(wizard, "ann", "wrong");
		// A refusal shows the setup authentication-failed alert, and the login button is still
		// present, so the same wizard can retry.
		assertEquals(wizard.getString(R.string.message_setup_authentication_failed),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNotNull(wizard.findViewById(R.id.button_login));
		// No credentials may be saved under the vault node's hash after a refused attempt.
		assertNull(new LoginDatabase(wizard).getCredentials(NodeFactory.CreateHash(NodeFactory.NodeType.Vault, "0")));

		HubTestSupport.logIn(wizard, "ann", "secret");
		NorriTixActivity hub = HubTestSupport.toHub(wizard);
		// The hub is switched to photos before the wait, because the grid counted below is the
		// pictures view.
		hub.setActiveContentType(ContentType.Photo);
		// Both conditions are waited on together: the vault node may become current before its
		// listing fills the adapter.
		HubTestSupport.waitFor(() -> hub.getCurrentNode() instanceof NodeVault && hub.getPicturesThumbnailView().getAdapterLength() == 1);
		assertTrue(((NodeVault) hub.getCurrentNode()).isLoggedIn());
		assertEquals(1, hub.getPicturesThumbnailView().getAdapterLength());
	}

	@Test
	public void afterChangeNodeTheGalleryButtonBringsTheGalleryBack() throws Exception {
		vault();
		NorriTixActivity hub = HubTestSupport.signIn("ann", "secret");
		HubTestSupport.pressNode(hub, NodeFactory.NodeType.Gallery);
		// Starts from the gallery, so the change node step below has to move the hub to the vault.
		HubTestSupport.waitFor(() -> NodeFactory.getNodeType(hub.getCurrentNode()) == NodeFactory.NodeType.Gallery);

		hub.findViewById(R.id.ChangeNodeButton).performClick();
		// The picker is started for a result, and the result is later handed back with
		// receiveResult on this same intent.
		Intent pick = shadowOf(hub).getNextStartedActivityForResult().intent;
		NodeSelectionActivity nodes = Robolectric.buildActivity(NodeSelectionActivity.class, pick).setup().get();
		ListView list = (ListView) nodes.findViewById(R.id.NodeSelectionListView);
		// Finds the picker row whose item equals the vault hash; the last match wins, and -1
		// remains if none is found.
		int vault = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).equals(NodeFactory.CreateHash(NodeFactory.NodeType.Vault, "0"))) {
				vault = i;
			}
		}
		shadowOf(list).performItemClick(vault);
		// Delivers the picker's result intent to the hub, as returning from the picker would.
		shadowOf(hub).receiveResult(pick, Activity.RESULT_OK, shadowOf(nodes).getResultIntent());
		HubTestSupport.waitFor(() -> hub.getCurrentNode() instanceof NodeVault);
		assertTrue(hub.getCurrentNode() instanceof NodeVault);

		// After the picker switched the node, the left bar button must still bring the gallery
		// back.
		HubTestSupport.pressNode(hub, NodeFactory.NodeType.Gallery);
		HubTestSupport.waitFor(() -> NodeFactory.getNodeType(hub.getCurrentNode()) == NodeFactory.NodeType.Gallery);
		assertEquals(NodeFactory.NodeType.Gallery, NodeFactory.getNodeType(hub.getCurrentNode()));
	}
}
