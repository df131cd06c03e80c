package com.norritix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows the splash image for about 4 seconds, then opens either the setup wizard or the main
 * activity.
 */
public class Splash extends Activity {

	static final public int ACTIVITY_SETUP_WIZARD = 11003;
	
	Bitmap splash;
	Thread splashThread = new Thread() {
		@Override
		public void run() {
			try {
				int waited = 0;
				// Waits 4000 ms in 100 ms sleeps. An interrupt ends the wait early, and finally
				// still moves on.
				while (waited < 4000) {
					sleep(100);
					waited += 100;
				}
			} catch (InterruptedException e) {
				// do nothing
			} finally {
				startMainActivity();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// if the playback service is already running, skip the splash and
		// move straight to the main activity
		if (PlaybackService.singletone == null) {
			setContentView(R.layout.splashscreen);
			splash = BitmapFactory.decodeResource(getResources(),
					R.drawable.splash);
			ImageView image = (ImageView) findViewById(R.id.splashscreen);
			image.setImageBitmap(splash);
			// if we're created but savedInstanceState is not null, we were
			// recreated from a saved state, so don't restart the splash thread.
			if (savedInstanceState == null)
				splashThread.start();
		} else {
			startMainActivity();
		}
	}

	private void startMainActivity() {
		// do we need to show the setup wizard?
		if ((SetupWizardActivity
				.shouldShowWizardOnStartup(getApplicationContext()))) {
			Intent intent = new Intent(getApplicationContext(),
					SetupWizardActivity.class);
			// Splash stays alive so it can receive the wizard's result in onActivityResult.
			startActivityForResult(intent, ACTIVITY_SETUP_WIZARD);
		} else {
			// Finishing first keeps Splash out of the back stack.
			finish();
			Intent i = new Intent(getApplicationContext(),
					NorriTixActivity.class);
			startActivity(i);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		finish();
		Intent i = new Intent(getApplicationContext(),
				NorriTixActivity.class);
		if (data != null) {
			ArrayList<String> activeNodes = data
					.getStringArrayListExtra("activeNodes");
			ArrayList<String> inactiveNodes = data
					.getStringArrayListExtra("inactiveNodes");
			i.putStringArrayListExtra("activeNodes", activeNodes);
			i.putStringArrayListExtra("inactiveNodes", inactiveNodes);
			i.putExtra("com.norritix.ActivityInstruction", 376);
			// -1 marks an absent "showNode", which is then not forwarded.
			if (data.getIntExtra("showNode", -1) != -1) {
				i.putExtra("showNode", data.getIntExtra("showNode", -1));
			}
		}
		startActivity(i);
	}

	@Override
	protected void onDestroy() {
		if (splash != null) {
			// Frees the decoded splash bitmap's memory as soon as the activity goes.
			splash.recycle();
			splash = null;
		}
		super.onDestroy();
	}

}
