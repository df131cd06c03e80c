/*
 * Handles broadcasts from the cast notification's actions. If the intent's cast_action extra is
 * "open", an activity is brought to the front; any other intent, including one with no extra,
 * stops casting.
 */
package com.bridato.syncdrive.android.ui.cast;

import android.content.Context;
import android.content.Intent;

import com.bridato.syncdrive.android.ui.nab.NabSplashLogoActivity;
import com.minonia.android.di.InjectedBroadcastReceiver;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.IntentFactory;

import javax.inject.Inject;

public class CastManagerActionReceiver extends InjectedBroadcastReceiver {

	@Inject
	CastController castController;

	@Inject
	Log log;

	@Inject
	IntentFactory intentFactory;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The superclass handling runs before the injected log and castController are used.
		super.onReceive(context, intent);
		log.verboseFormat(CastInteractionManager.class.getSimpleName(), "onReceive");
		String action = null;
		if (intent != null && intent.hasExtra("cast_action")) {
			action = intent.getStringExtra("cast_action");
		}
		if ("open".equalsIgnoreCase(action)) {

			Class activityTobeOpened = NabSplashLogoActivity.class;

			// While a slideshow is showing and the controller has an activity, that activity's
			// class is reopened instead of NabSplashLogoActivity.
			if (castController.isSlideshowShowing()) {
				if (castController.getActivity() != null) {
					activityTobeOpened = castController.getActivity().getClass();
				}
			}

			Intent splashIntent = IntentFactory.createIntentForClass(context, activityTobeOpened);
			// NEW_TASK is needed to start an activity from a receiver's context. SINGLE_TOP with
			// CLEAR_TOP reuses an existing instance and removes the activities above it.
			splashIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(splashIntent);
		} else {
			castController.stopCasting();
		}
	}
}
