package com.norritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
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

import java.util.ArrayList;

/**
 * Onboarding: the hub's Splash opens the setup wizard on a first run, and the main screen once
 * the wizard is done; with a vault account on the device it opens the main screen at once.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

	@After
	public void tearDown() {
		NodeFactory.removeNode(NodeFactory.NodeType.Gallery, null);
	}

	@Test
	public void firstRunGoesThroughTheWizardToTheHub() throws Exception {
		HubTestSupport.device();
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
		Intent toWizard = HubTestSupport.waitForStart(splash.get());
		assertNotNull(toWizard);
		assertEquals(SetupWizardActivity.class.getName(), toWizard.getComponent().getClassName());

		SetupWizardActivity wizard = Robolectric.buildActivity(SetupWizardActivity.class, toWizard).setup().get();
		wizard.findViewById(R.id.button_setup_sn).performClick();
		((CheckBox) wizard.findViewById(R.id.facebook)).setChecked(false);
		wizard.findViewById(R.id.button_continue_to_done_screen).performClick();
		wizard.findViewById(R.id.button_continue_to_app).performClick();
		assertTrue(wizard.isFinishing());
		ShadowActivity sw = shadowOf(wizard);
		assertEquals(Activity.RESULT_OK, sw.getResultCode());
		ArrayList<String> inactive = sw.getResultIntent().getStringArrayListExtra("inactiveNodes");
		assertTrue(inactive.contains("Facebook"));

		shadowOf(splash.get()).receiveResult(toWizard, sw.getResultCode(), sw.getResultIntent());
		Intent toHub = HubTestSupport.waitForStart(splash.get());
		assertEquals(NorriTixActivity.class.getName(), toHub.getComponent().getClassName());
		assertEquals(inactive, toHub.getStringArrayListExtra("inactiveNodes"));

		NorriTixActivity hub = Robolectric.buildActivity(NorriTixActivity.class, toHub).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(NodeFactory.NodeType.Gallery, NodeFactory.getNodeType(hub.getCurrentNode()));

		// with a vault account on the device, the next start goes straight to the hub
		LoginInfo account = new LoginInfo();
		account.setNode(NodeFactory.CreateHash(NodeFactory.NodeType.Vault, "0"));
		account.setEncryptedUser("ann");
		account.setEncryptedPassword("secret");
		new LoginDatabase(hub).saveCredentials(account);
		ActivityController<Splash> again = Robolectric.buildActivity(Splash.class).setup();
		Intent next = HubTestSupport.waitForStart(again.get());
		assertEquals(NorriTixActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(again.get().isFinishing());
	}
}
