package com.jalrorio.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.jalrorio.providers.ContentItem.ContentType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import com.jalrorio.wifi.WebServer;
import com.jalrorio.wifi.WifiAPI;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import org.json.JSONArray;
import org.json.JSONObject;
import android.os.Handler;
import jalrorio.VaultServer;

@RunWith(RobolectricTestRunner.class)
public class WifiWebServerTest extends NodeTestSupport {

	private VaultServer server;

	@Before
	public void setUp() throws Exception {
		server = startVault();
		// the PC "c1" as its pairing leaves it: a Wi-Fi node with the connection id of its ping
		WifiNode pc = (WifiNode) NodeFactory.createNode(NodeFactory.NodeType.Wifi, "127.0.0.1", context, observer);
		ReflectionHelpers.setField(pc, "wifiAPI",
				new WifiAPI("{\"api\":\"ping\",\"pc\":\"PC\",\"ip\":\"127.0.0.1\",\"port\":\"1\",\"cid\":\"c1\"}"));
	}

	@After
	public void tearDown() {
		NodeFactory.removeNode(NodeFactory.NodeType.Wifi, "127.0.0.1");
	}

	/**
	 * Binding port 0 lets the system pick a free port; the socket is closed on return so the web
	 * server can bind that port itself.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * The whole JSON call is URL-encoded into the path. For codes of 400 and up the body is read
	 * from the error stream, because getInputStream throws for them. The result looks like "500
	 * ...".
	 */
	private static String get(int port, String api) throws Exception {
		URL url = new URL("http://127.0.0.1:" + port + "/" + URLEncoder.encode(api, "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setReadTimeout(10000);
		int code = c.getResponseCode();
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		byte[] b = in.readAllBytes();
		return code + " " + new String(b, "UTF-8");
	}

	@Test
	public void thePcListsThePhotosOfTheDeviceOverWifi() throws Exception {
		insertBeachAndDog();
		final GalleryNode gallery = (GalleryNode) NodeFactory.createNode(NodeFactory.NodeType.Gallery, null, context, observer);
		gallery.getPhotoList();
		waitFor(() -> gallery.mediaFullyLoaded(ContentType.Photo));

		int port = freePort();
		// The handler runs on the main looper, which waitFor idles and the tests' own looper use
		// drives.
		WebServer web = WebServer.createInstance(port, gallery, new Handler(Looper.getMainLooper()), context);
		try {
			String reply = get(port, "{\"api\":\"listphotos\",\"cid\":\"c1\",\"from\":0,\"to\":1}");
			assertTrue(reply, reply.startsWith("200 "));
			// substring(4) removes the "200 " prefix that get adds, leaving just the JSON.
			JSONObject json = new JSONObject(reply.substring(4).trim());
			assertEquals("photolist", json.getString("api"));
			JSONArray list = json.getJSONArray("photos");
			assertEquals(2, list.length());
			assertTrue(json.getBoolean("finished"));

			// The path comes back URL-encoded, so it is decoded before being sent again inside the
			// file request.
			String file = java.net.URLDecoder.decode(list.getJSONObject(0).getString("path"), "UTF-8");
			String content = get(port, "{\"api\":\"file\",\"cid\":\"c1\",\"path\":\"" + file + "\"}");
			assertTrue(content.startsWith("200 "));

			// The call name "listeverything" is not recognised, so the server answers with status
			// 500.
			assertTrue("an unknown call is refused", get(port, "{\"api\":\"listeverything\",\"cid\":\"c1\"}").startsWith("500 "));
		} finally {
			// The static timer is cancelled together with the server so nothing scheduled on it
			// outlives the test.
			WebServer.mTimer.cancel();
			web.stopWebServer();
		}
	}

	@Test
	public void aRestartedWebServerGetsItsPortBack() throws Exception {
		GalleryNode gallery = (GalleryNode) NodeFactory.createNode(NodeFactory.NodeType.Gallery, null, context, observer);
		int port = freePort();
		WebServer first = WebServer.createInstance(port, gallery, new Handler(Looper.getMainLooper()), context);
		WebServer.mTimer.cancel();
		first.stopWebServer();
		// the accept thread lets the closed socket's port go as it wakes
		waitFor(() -> {
			// The probe binds only once the port is free, and closing it at once leaves the port
			// for the second server.
			try (ServerSocket probe = new ServerSocket(port)) {
				return true;
			} catch (java.io.IOException inUse) {
				return false;
			}
		});

		WebServer second = WebServer.createInstance(port, gallery, new Handler(Looper.getMainLooper()), context);
		try {
			// A 200 answer from the second instance shows that the reused port serves requests
			// again.
			String reply = get(port, "{\"api\":\"listphotos\",\"cid\":\"c1\",\"from\":-1,\"to\":-1}");
			assertTrue(reply, reply.startsWith("200 "));
		} finally {
			WebServer.mTimer.cancel();
			second.stopWebServer();
		}
	}
}
