package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.bridato.syncdrive.android.ui.R;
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
        final FrameLayout container = new FrameLayout(this);
        container.setId(R.id.hM);
        setContentView(container);
        if (hasActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.hM, new AppConfigurationSettingsFragment(), getClass().getName()).commit();
        }
    }
}
