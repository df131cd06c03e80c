/*
 * Holds the shared setup for the node tests. JUnit runs this class's @Before before the
 * subclasses' own setUp, so the context and the media store are ready when those run. The observer
 * collects every NodeMessage the nodes send into messages. got searches that list under the same
 * lock, and waitFor polls a condition while running the main looper. Helpers draw JPEG pictures
 * into the temporary folder and insert them into the media store. startVault starts a VaultServer
 * and points VaultNetworkHelper at it, and tearDownVault cleans up only if a test called
 * startVault.
 */
package com.jalrorio.providers;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

import jalrorio.VaultServer;

/**
 * What the node tests share: a temporary folder, the device's media store (the host's), an observer collecting the
 * nodes' messages, a bounded wait for their background work, pictures in the media store and the vault stand-in.
 */
public abstract class NodeTestSupport {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected Context context;
	protected final List<NodeMessage> messages = new ArrayList<>();
	/**
	 * Arguments that are not a NodeMessage are ignored; adding takes the same lock as got, so an
	 * add and a search never overlap.
	 */
	protected final Observer observer = new Observer() {
		@Override
		public void update(Observable o, Object arg) {
			if (arg instanceof NodeMessage) {
				synchronized (messages) {
					messages.add((NodeMessage) arg);
				}
			}
		}
	};

	private VaultServer vault;

	@Before
	public void setUpMediaStore() throws Exception {
		context = RuntimeEnvironment.getApplication();
		start.Host.mediaStore();
	}

	/**
	 * Polls up to 500 times with a 20 ms sleep each time, about 10 seconds in all, and idles the
	 * main looper every round so that work posted to it runs. On timeout it simply returns and
	 * leaves the caller's assertions to fail. The final idle runs anything that was posted just as
	 * the condition became true.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Tells whether any message of this type has arrived since messages was last cleared.
	 */
	protected boolean got(NodeMessage.NodeMessageType type) {
		synchronized (messages) {
			for (NodeMessage m : messages) {
				if (m.messageType == type) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Draws a 40 by 30 bitmap filled with one colour and saves it as a JPEG at quality 90, so the
	 * file is a real, decodable picture.
	 */
	protected File picture(String name, int color) throws Exception {
		File f = folder.newFile(name);
		Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		try (FileOutputStream os = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		return f;
	}

	protected void insertImage(File f, String album) {
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
		v.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
		v.put(MediaStore.MediaColumns.SIZE, f.length());
		// The title is the file name without ".jpg": "beach.jpg" gives "beach".
		v.put(MediaStore.MediaColumns.TITLE, f.getName().replace(".jpg", ""));
		v.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, album);
		v.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
		context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
	}

	/** Two photos in the media store: beach.jpg in "Holiday", dog.jpg in "Pets". */
	protected void insertBeachAndDog() throws Exception {
		insertImage(picture("beach.jpg", 0xff3366cc), "Holiday");
		insertImage(picture("dog.jpg", 0xffcc6633), "Pets");
	}

	/** Starts the vault stand-in with the account ann/secret and points the vault node at it; stopped after the test. */
	protected VaultServer startVault() throws Exception {
		VaultServer server = new VaultServer();
		// The field tells tearDownVault that a server was started and must be stopped.
		vault = server;
		server.addAccount("ann", "secret", 10_000_000);
		server.start();
		VaultNetworkHelper net = VaultNetworkHelper.GetInstance();
		net.m_sURL = server.getApiUrl();
		net.m_sExtURL = server.getExtUrl();
		// VaultNetworkHelper is reached through GetInstance, so its addresses and repositories are
		// replaced here rather than kept from an earlier test.
		net.m_aRepositories.clear();
		return server;
	}

	@After
	public void tearDownVault() {
		// Tests that never called startVault skip the node removal and the stop.
		if (vault != null) {
			NodeFactory.removeNode(NodeFactory.NodeType.Gallery, null);
			NodeFactory.removeNode(NodeFactory.NodeType.Vault, null);
			vault.stop();
		}
	}
}
