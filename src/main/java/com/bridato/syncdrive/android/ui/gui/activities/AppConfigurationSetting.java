package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;

import com.bridato.syncdrive.android.ui.gui.fragments.AppConfigurationSettingsFragment;

/**
 * The app configuration settings (AppConfigurationSettingsFragment) on a screen of their own, as
 * the settings open them on a phone; a tablet shows the fragment beside the settings list.
 */
public class AppConfigurationSetting extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getExited()) {
            return;
        }
        showFragmentScreen(savedInstanceState, new AppConfigurationSettingsFragment());
    }
}
