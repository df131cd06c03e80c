package com.norritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;

import com.jalrorio.providers.NodeFactory;
import com.norritix.core.SmartBackupAgent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import jalrorio.VaultServer;

/**
 * Backup to the vault, signed in from the hub's launcher: a photo the camera writes is backed up by the smart backup service to the
 * vault (the vault stand-in), but not over a mobile connection while "Wi-Fi only" is set: it
 * waits for Wi-Fi, and goes when the connection change is broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartBackupTest {

	private VaultServer server;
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

	private static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED));
	}

	private static void idle(long millis) throws Exception {
		for (long t = 0; t < millis; t += 250) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			Thread.sleep(20);
		}
	}

	@Test
	public void cameraPhotoWaitsForWifiThenGoesToTheVault() throws Exception {
		HubTestSupport.device();
		server = new VaultServer();
		server.addAccount("ann", "secret", 10_000_000);
		server.start();
		HubTestSupport.useVault(server);
		network(ConnectivityManager.TYPE_MOBILE);
		HubTestSupport.signIn("ann", "secret");

		File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		assertTrue(camera.mkdirs() || camera.isDirectory());
		agent = Robolectric.buildService(SmartBackupAgent.class).create().startCommand(0, 1);

		File photo = HubTestSupport.picture(camera, "IMG_0001.jpg", 0xff2255aa);
		HubTestSupport.insertImage(photo, "Camera", System.currentTimeMillis());
		// the kernel's "written and closed" event, which the test device's file watching does not raise
		FileObserver watcher = ReflectionHelpers.getField(agent.get(), "fileObserver");
		watcher.onEvent(FileObserver.CLOSE_WRITE, photo.getName());
		idle(8000);
		assertEquals(0, server.listFiles("ann").size());

		network(ConnectivityManager.TYPE_WIFI);
		RuntimeEnvironment.getApplication().sendBroadcast(com.bridato.syncdrive.android.model.util.listeners.ConnectivityStateTest
				.connectivityChange(RuntimeEnvironment.getApplication()));
		HubTestSupport.waitFor(() -> server.listFiles("ann").size() == 1);
		assertEquals(1, server.listFiles("ann").size());
		assertTrue(server.listFiles("ann").get(0).contains("IMG_0001"));
	}
}
