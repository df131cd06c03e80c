/*
 * Tests the hub's Wi-Fi pairing path, with a local HttpServer acting as the PC, a
 * DevicePoolServer, and the hub's static web server. The test sets a fake Wi-Fi address and builds
 * the hub, which starts its web server and registers it with the pool. Two PC pings are passed to
 * wifiPCRequestConnection, and each is stored in LoginDatabase with password "NO". The test
 * switches one of them on in WifiConfigurationActivity, which sets its password to "xx". A second
 * ping from that PC makes the device reply to the PC and show a PIN dialog. Finally, keyresponse
 * calls to the device's web server check that a wrong PIN and the right PIN are each answered
 * correctly.
 */
package com.norritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrorio.providers.LoginDatabase;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.wifi.WebServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jalrorio.DevicePoolServer;

/**
 * Wi-Fi pairing with a PC: two PCs announce themselves and are listed, off, on the Wi-Fi
 * screen; the one switched on is paired when it asks again: the device answers it, shows a PIN,
 * and takes the PC's key only when it is that PIN.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class WifiPairingTest {

	/**
	 * Bound to loopback on a port the OS chooses, and stopped in tearDown.
	 */
	private HttpServer pc;
	private DevicePoolServer pool;
	/**
	 * Written from the HttpServer's handler threads and read by the test thread, so both sides
	 * synchronize on the list itself.
	 */
	private final List<String> toPc = new ArrayList<>();

	@After
	public void tearDown() {
		if (pc != null) {
			pc.stop(0);
		}
		if (pool != null) {
			pool.stop();
		}
		NodeFactory.removeNode(NodeFactory.NodeType.Gallery, null);
	}

	/** The PC's side: it takes the device's replies and answers "OK". */
	private int startPc() throws Exception {
		// Port 0 asks the OS for a free port, and a backlog of 0 leaves the queue length to the
		// system default.
		pc = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		pc.createContext("/", exchange -> {
			synchronized (toPc) {
				// Each entry is the raw query followed by the path. When a request has no query,
				// string concatenation turns the null into the text "null".
				toPc.add(exchange.getRequestURI().getRawQuery() + exchange.getRequestURI().getPath());
			}
			byte[] ok = "OK".getBytes(StandardCharsets.UTF_8);
			// The declared length equals the byte count of "OK", which is 2.
			exchange.sendResponseHeaders(200, ok.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(ok);
			}
		});
		pc.start();
		// Returns the port actually bound, so that pings can carry it as the PC's port.
		return pc.getAddress().getPort();
	}

	/** A PC's ping: its name, id and port, and the user signed in on it, by whose name the Wi-Fi screen lists it. */
	private static String ping(String name, String id, String user, int port) throws Exception {
		// The ip is always loopback, so the device's replies reach the server from startPc. The
		// cid is "cid-" plus the id, the same value the keyresponse calls later send
		// ("cid-pc-den").
		return new JSONObject().put("api", "ping").put("pc", name).put("id", id).put("ip", "127.0.0.1")
				.put("port", String.valueOf(port)).put("user", user).put("cid", "cid-" + id).toString();
	}

	/** A call of the PC to the device's web server. */
	private static JSONObject callDevice(int port, JSONObject api) throws Exception {
		// The whole JSON call, URL-encoded, forms the single path segment of the request.
		URL url = new URL("http://127.0.0.1:" + port + "/" + URLEncoder.encode(api.toString(), "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		// With a 10-second read timeout, a device that never answers fails the call instead of
		// blocking the test.
		c.setReadTimeout(10000);
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
		}
	}

	@Test
	public void switchedOnPcIsPairedWithThePin() throws Exception {
		HubTestSupport.device();
		int pcPort = startPc();
		// the device's address on the Wi-Fi, which it declares to the device pool
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		// The shadow WifiManager reports this address, and the pool later lists the device under
		// that address plus the web server's port.
		shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("192.168.7.20"));
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
		pool = new DevicePoolServer();
		pool.start();
		// The pool URL must be set before the activity is built, because the hub registers with
		// the pool during setup().
		NorriTixActivity.DEVICE_POOL_SERVER = pool.getUrl();
		// The web server is held in a static field, so it can outlive an earlier test in the same
		// JVM.
		WebServer running = ReflectionHelpers.getStaticField(NorriTixActivity.class, "webServer");
		if (running != null) {
			// a new process: the hub starts its web server and declares it to the pool
			running.stopWebServer();
			ReflectionHelpers.setStaticField(NorriTixActivity.class, "webServer", null);
		}
		ActivityController<NorriTixActivity> controller = Robolectric.buildActivity(NorriTixActivity.class).setup();
		final NorriTixActivity hub = controller.get();
		// Read after setup() to learn the port on which the new web server listens.
		final WebServer started = ReflectionHelpers.getStaticField(NorriTixActivity.class, "webServer");
		HubTestSupport.waitFor(() -> pool.devices().size() == 1);
		// The pool maps "address:port" to the device type. The message argument prints the whole
		// map if the lookup fails.
		assertEquals(pool.devices().toString(), "Android", pool.devices().get("192.168.7.20:" + started.getPort()));

		hub.wifiPCRequestConnection(ping("DEN", "pc-den", "bob", pcPort));
		hub.wifiPCRequestConnection(ping("STUDY", "pc-study", "sam", pcPort));
		LoginDatabase db = new LoginDatabase(RuntimeEnvironment.getApplication());
		// A PC that has only pinged is listed but not switched on, and its stored password is
		// "NO".
		assertEquals("NO", db.getCredentials("pc-den").getPassword());

		final WifiConfigurationActivity wifi = Robolectric.buildActivity(WifiConfigurationActivity.class).setup().get();
		final ListView list = (ListView) wifi.findViewById(R.id.NodeSelectionListView);
		HubTestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(2, list.getAdapter().getCount());
		NewNodesListAdapter machines = (NewNodesListAdapter) list.getAdapter();
		// The adapter's order is not assumed: the den row is found by its id, and the study row is
		// then 1 - den.
		int den = machines.getItems().get(0).getWifiProperties().getProperty("id").equals("pc-den") ? 0 : 1;
		assertEquals("bob", ((TextView) machines.getView(den, null, list).findViewById(R.id.TextView01)).getText().toString());
		assertEquals("sam", ((TextView) machines.getView(1 - den, null, list).findViewById(R.id.TextView01)).getText().toString());
		// Clicking Button01 on the den row switches that PC on, and OK sends the screen back to
		// the hub with an intent.
		machines.getView(den, null, list).findViewById(R.id.Button01).performClick();
		wifi.findViewById(R.id.okButton).performClick();

		Intent back = shadowOf(wifi).getNextStartedActivity();
		assertEquals(NorriTixActivity.class.getName(), back.getComponent().getClassName());
		// Delivering the intent to the existing hub, followed by pause and resume, applies the
		// choice. Only den's password becomes "xx", and study keeps "NO".
		controller.newIntent(back).pause().resume();
		assertEquals("xx", db.getCredentials("pc-den").getPassword());
		assertEquals("NO", db.getCredentials("pc-study").getPassword());

		hub.wifiPCRequestConnection(ping("DEN", "pc-den", "bob", pcPort));
		// The wait ends once the dialog shadow has recorded the dialog with id 10034.
		HubTestSupport.waitFor(() -> ((ManagedDialogsShadow) shadowOf(hub)).dialog(10034) != null);
		Dialog pinDialog = ((ManagedDialogsShadow) shadowOf(hub)).dialog(10034);
		assertNotNull(pinDialog);
		assertTrue(pinDialog.isShowing());
		String pin = NorriTixActivity.thePin;
		assertTrue(pin.matches("\\d{4}"));
		// The list is locked here too, because the PC server's threads append to it.
		synchronized (toPc) {
			assertTrue(toPc.toString(), toPc.toString().contains("pingreply"));
		}

		WebServer web = ReflectionHelpers.getStaticField(NorriTixActivity.class, "webServer");
		// Picks any four-digit key that differs from the PIN: "0000", or "1111" when the PIN is
		// itself "0000".
		String wrong = pin.equals("0000") ? "1111" : "0000";
		JSONObject retry = callDevice(web.getPort(), new JSONObject().put("api", "keyresponse").put("cid", "cid-pc-den")
				.put("key", wrong).put("friendlyname", "Den PC"));
		// A wrong key gets RETRY rather than a final refusal, and the same cid with the right PIN
		// then gets OK.
		assertEquals("RETRY", retry.getString("response"));
		JSONObject ok = callDevice(web.getPort(), new JSONObject().put("api", "keyresponse").put("cid", "cid-pc-den")
				.put("key", pin).put("friendlyname", "Den PC"));
		assertEquals("OK", ok.getString("response"));
		// the paired PC lists the device's photos
		JSONObject photos = callDevice(web.getPort(), new JSONObject().put("api", "listphotos").put("cid", "cid-pc-den")
				.put("from", -1).put("to", -1));
		// This reply carries its answer in the api field, not in a response field.
		assertEquals("photolist", photos.getString("api"));
	}
}
