package com.norritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalrorio.providers.NodeFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Help and the memory-card notice, in the hub started from its launcher: the help screen (from the
 * menu) names the version and opens the tutorial on its page, which the app holds; a memory card taken out while the hub runs brings up the hub's notice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class HelpAndCardTest {

	@After
	public void tearDown() {
		NodeFactory.removeNode(NodeFactory.NodeType.Gallery, null);
	}

	@Test
	public void helpOpensTheTutorialAndTheHubNoticesTheCard() throws Exception {
		HubTestSupport.device();
		NorriTixActivity hub = HubTestSupport.toHub(HubTestSupport.launch());
		hub.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help));
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
		String version = ((TextView) help.findViewById(R.id.ProductVersionTextView)).getText().toString();
		assertTrue(version, version.startsWith("Version "));

		help.findViewById(R.id.button3).performClick();
		Intent tutorial = shadowOf(help).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
		TutorialActivity page = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
		String url = shadowOf((WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
		assertEquals(help.getString(R.string.tutorial_url), url);
		// the page is there: the app's own tutorial page
		try (java.util.Scanner in = new java.util.Scanner(help.getAssets().open(url.substring("file:///android_asset/".length())), "UTF-8")) {
			assertTrue(in.useDelimiter("\\A").next().contains("<h1>Media hub tutorial</h1>"));
		}

		// the system hands media broadcasts to manifest receivers (they are exempt from the implicit
		// broadcast limits); the test device does not know the exemption, so the broadcast names it
		Intent unmounted = new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard"));
		unmounted.setClass(RuntimeEnvironment.getApplication(), SDCardBroadcastReceiver.class);
		RuntimeEnvironment.getApplication().sendBroadcast(unmounted);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(((ManagedDialogsShadow) shadowOf(hub)).dialog(10029));
		assertTrue(((ManagedDialogsShadow) shadowOf(hub)).dialog(10029).isShowing());
	}
}
