/*
 * Checks that LoginDatabase keeps one set of credentials per node hash. Logins for two node types
 * are saved, read back through a fresh database object, overwritten and deleted, and each time the
 * other node's entry stays as it was. The stored password must differ from the typed one, while
 * its decrypted form must match it.
 */
package com.jalrorio.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginInfoStorageTest {

	private static LoginInfo login(String node, String user, String password) {
		LoginInfo info = new LoginInfo();
		info.setNode(node);
		info.setUser(user);
		info.setPassword(password);
		return info;
	}

	@Test
	public void loginsAreStoredEncodedPerNodeUpdatedAndDeleted() {
		Context context = RuntimeEnvironment.getApplication();
		LoginDatabase db = new LoginDatabase(context);
		// Both hashes use the same id "0" but different node types, and they still key separate
		// entries, as the delete below shows.
		String vault = NodeFactory.CreateHash(NodeFactory.NodeType.Vault, "0");
		String photos = NodeFactory.CreateHash(NodeFactory.NodeType.Photobucket, "0");

		db.saveCredentials(login(vault, "ann", "s3cret & more"));
		db.saveCredentials(login(photos, "bob", "pw"));

		// A new LoginDatabase instance reads what the first one wrote, so the entries are not held
		// in the object itself.
		LoginInfo stored = new LoginDatabase(context).getCredentials(vault);
		assertEquals("ann", stored.getDecryptedUser());
		assertEquals("s3cret & more", stored.getDecryptedPassword());
		assertEquals("the password is not kept as typed", false, "s3cret & more".equals(stored.getPassword()));

		// Saving again for the same node replaces that node's entry: the new password is the one
		// read back.
		db.saveCredentials(login(vault, "ann", "changed"));
		assertEquals("changed", db.getCredentials(vault).getDecryptedPassword());
		assertEquals("bob", db.getCredentials(photos).getDecryptedUser());

		// stored was read before the password changed, yet deleting through it still removes the
		// vault's entry.
		db.deleteCredentials(stored);
		assertNull(db.getCredentials(vault));
		assertEquals("bob", db.getCredentials(photos).getDecryptedUser());
		// A node type that was never saved gives null.
		assertNull(db.getCredentials(NodeFactory.CreateHash(NodeFactory.NodeType.Flickr, "0")));
	}
}
