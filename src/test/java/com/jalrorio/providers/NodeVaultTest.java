/*
 * Runs the vault node against a local VaultServer started by startVault. One test logs in with a
 * wrong and then a right password, uploads the two gallery photos and lists them back from the
 * vault. The other adds an account whose password contains '&' and '+' and checks that the account
 * signs in.
 */
package com.jalrorio.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrorio.providers.ContentItem.ContentType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import jalrorio.VaultServer;

@RunWith(RobolectricTestRunner.class)
public class NodeVaultTest extends NodeTestSupport {

	private VaultServer server;

	@Before
	public void setUp() throws Exception {
		server = startVault();
	}

	@Test
	public void galleryPhotosAreUploadedToTheVaultAndListedBack() throws Exception {
		insertBeachAndDog();

		final GalleryNode gallery = (GalleryNode) NodeFactory.createNode(NodeFactory.NodeType.Gallery, null, context, observer);
		final ContentList photos = gallery.getPhotoList();
		waitFor(() -> gallery.mediaFullyLoaded(ContentType.Photo));
		assertEquals(2, photos.count());
		// The two photos were inserted into "Holiday" and "Pets", so the gallery shows two albums.
		assertEquals(2, gallery.getPhotoAlbums().count());

		final NodeVault vault = (NodeVault) NodeFactory.createNode(NodeFactory.NodeType.Vault, null, context, observer);
		assertTrue(vault.directLogin("ann", "wrong", false));
		waitFor(() -> got(NodeMessage.NodeMessageType.LoginFailed));
		assertFalse(vault.isLoggedIn());
		// A wrong password leaves wrongCredentials as the node's login error.
		assertEquals(NodeBase.LoginError.wrongCredentials, vault.getLoginError());

		messages.clear();
		// This login passes true where the failed one passed false; after it, getStoredCredentials
		// gives back the user name.
		assertTrue(vault.directLogin("ann", "secret", true));
		waitFor(() -> got(NodeMessage.NodeMessageType.LoginDone));
		assertTrue(vault.isLoggedIn());
		assertEquals("ann", vault.getStoredCredentials().getDecryptedUser());

		vault.save(ContentType.Photo, new ArrayList<>(photos.getList()), null, vault.createTransferCallback());
		waitFor(() -> got(NodeMessage.NodeMessageType.TransferDone) || got(NodeMessage.NodeMessageType.TransferFailed));
		assertTrue(got(NodeMessage.NodeMessageType.TransferDone));
		assertEquals(2, server.listFiles("ann").size());

		// the upload's answer starts a load of the vault's photos: let it end before the list is cleared
		waitFor(() -> vault.mediaFullyLoaded(ContentType.Photo));
		// Once cleared, the list is loaded again from the server, which now holds both uploads.
		vault.clear(ContentType.Photo);
		final ContentList listed = vault.getPhotoList();
		waitFor(() -> vault.mediaFullyLoaded(ContentType.Photo));
		assertEquals(2, listed.count());
	}
	@Test
	public void aPasswordWithAnAmpersandSignsIn() throws Exception {
		// Left unescaped, '&' and '+' would split or change a value in a query string or form
		// body, so signing in with them shows the password reaches the server whole.
		server.addAccount("bob", "salt&pepper+1", 10_000_000);

		final NodeVault vault = (NodeVault) NodeFactory.createNode(NodeFactory.NodeType.Vault, null, context, observer);
		assertTrue(vault.directLogin("bob", "salt&pepper+1", false));
		waitFor(() -> got(NodeMessage.NodeMessageType.LoginDone) || got(NodeMessage.NodeMessageType.LoginFailed));
		assertTrue(got(NodeMessage.NodeMessageType.LoginDone));
		assertTrue(vault.isLoggedIn());
	}
}
