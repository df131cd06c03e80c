package com.norritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;

/**
 * Onboarding: the hub's Splash opens the setup wizard on a first run, and the main screen once
 * the wizard is done.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

	static Intent waitForStart(Activity a) throws Exception {
		return HubTestSupport.waitForStart(a);
	}

	@Test
	public void firstRunGoesThroughTheWizardToTheHub() throws Exception {
		HubTestSupport.device();
		org.robolectric.shadows.ShadowLog.stream = System.out;
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
		Intent toWizard = waitForStart(splash.get());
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
		Intent toHub = waitForStart(splash.get());
		assertEquals(NorriTixActivity.class.getName(), toHub.getComponent().getClassName());
		assertEquals(inactive, toHub.getStringArrayListExtra("inactiveNodes"));

		NorriTixActivity hub = Robolectric.buildActivity(NorriTixActivity.class, toHub).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(hub.getCurrentNode());
	}
}
