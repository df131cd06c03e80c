/*
 * Storage-prompt version of WarningActivity. After the base dialog is set up, it resets the
 * buttons depending on whether the stored sign-up object reports the highest available quota. It
 * sends button clicks to analytics and stores "remind_me_later_time_stamp" when destroyed. Its
 * onClick replaces the base one, so clicks never run handleExit or set RESULT_OK. Each click just
 * performs its action and finishes.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.os.Bundle;
import android.view.View;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.nab.utils.JsonStore;
import com.bridato.syncdrive.android.model.util.StorageUpgradeNotificationUtil;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.widget.DialogButtons;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.minonia.android.analytics.Analytics;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class WarningButtonsActivity extends WarningActivity {

    @Inject
    PreferencesEndPoint mPreferencesEndPoint;

    @Inject
    ActivityLauncher mActivityLauncher;

    @Inject
    Analytics analytics;

    @Inject
    StorageUpgradeNotificationUtil storageUpgradeNotificationUtil;

    @Inject
    JsonStore jsonStore;

    protected boolean hasHighestQuota;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate has already run setupDialog and set a primary button, so the button calls
        // below come after that setup.
        super.onCreate(savedInstanceState);
        DialogButtons mbuttons = (DialogButtons) findViewById(R.id.dialog_buttons);

        final SignUpObject signUpObject = jsonStore.getObject("sign_up_object_13_5",
                SignUpObject.class);
        // A null object, meaning nothing was stored, counts as not having the highest quota. That
        // case shows both buttons.
        if (signUpObject != null && signUpObject.doWeHaveTheHighestAvailableQuota()) {
            mbuttons.setPrimaryButton(getString(R.string.dialog_ok), this);
            hasHighestQuota = true;
        } else {
            mbuttons.setPrimaryButton(getString(R.string.remind_me_later), this);
            mbuttons.setSecondaryButton(getString(R.string.get_more_storage), this);
        }
        storageUpgradeNotificationUtil.checkOnlineStorage(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Written on every destruction, whichever button closed the dialog or if none did.
        mPreferencesEndPoint.setLong("remind_me_later_time_stamp",
                System.currentTimeMillis());
    }
    
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.co) {
            final ApiConfigManager manager = this.mApiConfigManager;
            // If the app is in any state other than RUNNING, it is prepared and switched to
            // RUNNING before the quota screen is launched.
            if (manager.getApplicationState() != ApplicationState.RUNNING){
                SyncDrive sd = (SyncDrive) getApplication();
                sd.prepareForStart();
                manager.setApplicationState(ApplicationState.RUNNING);
            }
            mActivityLauncher.launchQuotaManagementActivity(this, true);
            trackButtonPressed("Get More Storage");
        } else if (id == R.id.cp) {
        	if (hasHighestQuota) {
        		trackButtonPressed("OK");
        	} else {
        		trackButtonPressed("Remind Me Later");
        	}
        }
        // Runs for every view id, including ids that match neither branch.
        finish();
    }

    /**
     * Every click is logged under one event name, with the button label as its single attribute.
     */
    private void trackButtonPressed(String buttonPressed) {
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("Button Pressed", buttonPressed);
        analytics.trackEventWithParams("Storage Full In-app Dialogue Presented", attributes);
    }
}
