/*
 * Covers start-up and web sign-in. In the first test, `Splash` starts the setup wizard, the test
 * clicks through it with Facebook cleared, and feeds the wizard's result back to `Splash`.
 * `Splash` then starts the hub with the same `inactiveNodes` list; after a Vault login is saved, a
 * fresh `Splash` goes straight to the hub. In the second test, an `HttpServer` on loopback serves
 * a `/login` page that links to `/welcome`. The hub opens `WebLoginActivity` for a result, and the
 * test drives its `WebViewClient` by hand to check the result code Back returns before and after
 * loading. `tearDown` removes the Gallery node and stops the server if one was started.
 */
package com.norritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import com.jalrorio.providers.LoginDatabase;
import com.jalrorio.providers.LoginInfo;
import com.jalrorio.providers.NodeFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Onboarding: the hub's Splash opens the setup wizard on a first run, and the main screen once
 * the wizard is done; with a vault account on the device it opens the main screen at once. Web
 * login: the hub opens WebLoginActivity on a page (here a loopback page); Back before any page has
 * finished loading returns no result, Back after the page and a link followed in it returns OK.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

	/**
	 * Only the web-login test starts a server, so this is null otherwise and `tearDown` checks it.
	 */
	private HttpServer pages;

	@After
	public void tearDown() {
		NodeFactory.removeNode(NodeFactory.NodeType.Gallery, null);
		if (pages != null) {
			// A delay of 0 stops the server at once, without waiting for open exchanges to finish.
			pages.stop(0);
		}
	}

	@Test
	public void firstRunGoesThroughTheWizardToTheHub() throws Exception {
		HubTestSupport.device();
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
		Intent toWizard = HubTestSupport.waitForStart(splash.get());
		assertNotNull(toWizard);
		assertEquals(SetupWizardActivity.class.getName(), toWizard.getComponent().getClassName());

		SetupWizardActivity wizard = Robolectric.buildActivity(SetupWizardActivity.class, toWizard).setup().get();
		// The button order matters: the social-network setup step is opened before its Facebook
		// box exists to be cleared, then the done screen, then the app.
		wizard.findViewById(R.id.button_setup_sn).performClick();
		((CheckBox) wizard.findViewById(R.id.facebook)).setChecked(false);
		wizard.findViewById(R.id.button_continue_to_done_screen).performClick();
		wizard.findViewById(R.id.button_continue_to_app).performClick();
		assertTrue(wizard.isFinishing());
		ShadowActivity sw = shadowOf(wizard);
		assertEquals(Activity.RESULT_OK, sw.getResultCode());
		ArrayList<String> inactive = sw.getResultIntent().getStringArrayListExtra("inactiveNodes");
		// Facebook's box was cleared above, so it must be among the nodes the wizard reports as
		// inactive.
		assertTrue(inactive.contains("Facebook"));

		// Hands the wizard's result to `Splash` under the same intent that started the wizard, as
		// if the wizard had returned.
		shadowOf(splash.get()).receiveResult(toWizard, sw.getResultCode(), sw.getResultIntent());
		Intent toHub = HubTestSupport.waitForStart(splash.get());
		assertEquals(NorriTixActivity.class.getName(), toHub.getComponent().getClassName());
		// `Splash` passes the wizard's list on to the hub unchanged.
		assertEquals(inactive, toHub.getStringArrayListExtra("inactiveNodes"));

		NorriTixActivity hub = Robolectric.buildActivity(NorriTixActivity.class, toHub).setup().get();
		// Runs the tasks the hub posted during setup before its current node is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(NodeFactory.NodeType.Gallery, NodeFactory.getNodeType(hub.getCurrentNode()));

		// with a vault account on the device, the next start goes straight to the hub
		LoginInfo account = new LoginInfo();
		// The login is stored under the Vault node's hash for id "0"; a saved Vault account is
		// what sends the next `Splash` straight to the hub.
		account.setNode(NodeFactory.CreateHash(NodeFactory.NodeType.Vault, "0"));
		account.setEncryptedUser("ann");
		account.setEncryptedPassword("secret");
		new LoginDatabase(hub).saveCredentials(account);
		ActivityController<Splash> again = Robolectric.buildActivity(Splash.class).setup();
		Intent next = HubTestSupport.waitForStart(again.get());
		assertEquals(NorriTixActivity.class.getName(), next.getComponent().getClassName());
		// With an account present, `Splash` both starts the hub and finishes itself.
		assertTrue(again.get().isFinishing());
	}

	@Test
	public void webLoginShowsThePageAndAnswersOkOnceItLoaded() throws Exception {
		HubTestSupport.device();
		// Port 0 lets the system pick a free port, read back below with `getAddress().getPort()`;
		// a backlog of 0 means the system default.
		pages = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		pages.createContext("/", ex -> {
			// `/login` gets a page with one link to `/welcome`, and every other path gets the
			// Welcome body; only those two paths answer 200, all others 404.
			String path = ex.getRequestURI().getPath();
			String html = path.equals("/login") ? "<html><body><a href=\"/welcome\">Sign in</a></body></html>"
					: "<html><body>Welcome</body></html>";
			byte[] body = html.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(path.equals("/login") || path.equals("/welcome") ? 200 : 404, body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		});
		pages.start();
		String base = "http://127.0.0.1:" + pages.getAddress().getPort();

		NorriTixActivity hub = Robolectric.buildActivity(NorriTixActivity.class).setup().get();
		hub.openInBrowser(base + "/login");
		ShadowActivity.IntentForResult opened = shadowOf(hub).getNextStartedActivityForResult();
		assertEquals(WebLoginActivity.class.getName(), opened.intent.getComponent().getClassName());
		assertEquals(20001, opened.requestCode);

		// Back before the page has loaded: no result
		WebLoginActivity early = Robolectric.buildActivity(WebLoginActivity.class, opened.intent).setup().get();
		// Only a key-down event is sent, which is enough for the activity to finish.
		early.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(early.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(early).getResultCode());

		// A second activity built from the same intent, so the early one's finish does not affect
		// it.
		WebLoginActivity login = Robolectric.buildActivity(WebLoginActivity.class, opened.intent).setup().get();
		// The `WebView` is the first child of the content frame, so the activity must set it
		// directly as its content view.
		WebView web = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(base + "/login", shadowOf(web).getLastLoadedUrl());
		// the test device's web view fetches nothing: the test loads the page as its engine would,
		// tells the page's client it finished, and follows the page's link
		String page = fetch(base + "/login");
		// The client the activity installed on its `WebView`; calling it directly stands in for
		// page events.
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageFinished(web, base + "/login");
		// A finished page alone does not close the activity.
		assertTrue(!login.isFinishing());
		// Captures the `href` value, "/welcome" for the login page.
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
		assertTrue(link.find());
		// True means the client handles the URL itself, and the next assert shows it loaded it
		// into the same `WebView`.
		assertTrue(client.shouldOverrideUrlLoading(web, base + link.group(1)));
		assertEquals(base + "/welcome", shadowOf(web).getLastLoadedUrl());
		client.onPageFinished(web, base + "/welcome");

		// Back after a page has loaded and a link was followed answers `RESULT_OK` instead of
		// cancelled.
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
	}

	/**
	 * Plain GET that reads the whole body as UTF-8; `getInputStream` throws for a 404, so only the
	 * served paths can be fetched.
	 */
	private static String fetch(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
