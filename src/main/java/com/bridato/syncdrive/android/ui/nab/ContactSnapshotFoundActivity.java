/*
 * Asks the user whether to turn on contacts sync. onCreate checks the certificate bytes sent in
 * the intent with PackageSignatureHelper and finishes at once if they fail; otherwise it shows the
 * layout and connects two buttons to onClick. One button just closes the screen. The other stores
 * 1 in the "contacts.sync" settings row, shows a toast and closes.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.torsavio.android.sync.provider.Settings;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;

import javax.inject.Inject;

public class ContactSnapshotFoundActivity extends BaseActivity implements View.OnClickListener {

	private static final String LOG_TAG = ContactSnapshotFoundActivity.class.getSimpleName();

    @Inject
    Log mLog;

    @Inject
    ToastFactory mToastFactory;

    @Inject
    PackageSignatureHelper mPackageSignatureHelper;

    @Inject
    NotificationManager mNotificationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When getExited() is true, no setup runs at all and the activity stays without a layout.
		if (!getExited()) {
			if (!hasValidSignature()) {
                mLog.verboseFormat(LOG_TAG, "not valid signature, finishing");
				finish();
			} else {
				setActionBarTitle(R.string.aI);
				// The content view is set only after the signature passes, so a caller whose
				// signature fails never sees the screen.
				setContentView(R.layout.R);
				findViewById(R.id.ah).setOnClickListener(this);
				findViewById(R.id.at).setOnClickListener(this);
				/* clearing the notification */
                mNotificationManager.cancel(17900);
			}
		}
	}

    /**
     * Assure the activity will run only if the application is in a valid state. Defined for
     * each specific activity.
     * 
     * @param applicationState The current application's state
     * @return true if the application is in a valid state
     */
    @Override
    protected boolean isApplicationStateValidForActivity(ApplicationState applicationState) {
        // Only CRASHED blocks this screen; every other state counts as valid.
        return ApplicationState.CRASHED != applicationState;
    }

	private boolean hasValidSignature() {
		Intent intent = getIntent();
		// Null if the intent has no "cert_bytes" extra; the value goes straight to the helper
		// without any check here.
		byte[] certificateBytes = intent.getByteArrayExtra("cert_bytes");
        return mPackageSignatureHelper.isValidSignature(certificateBytes);
	}

	@Override
	public void onClick(View view) {
		// This button leaves settings unchanged and only closes the screen.
		if (view.getId() == R.id.ah) {
			finish();
			return;
		} else if (view.getId() == R.id.at) {
			// The row is looked up by the name "contacts.sync", and both its name and its value of
			// 1 are written back through the settings content provider.
			ContentValues cv = new ContentValues();
			cv.put("name", "contacts.sync");
			cv.put("value", 1);
			Settings.SettingsTable.updateSettingByName(this.getContentResolver(), "contacts.sync", cv);
            mToastFactory.makeText(getString(R.string.hF), Toast.LENGTH_LONG).show();
			finish();
		}
	}

}
