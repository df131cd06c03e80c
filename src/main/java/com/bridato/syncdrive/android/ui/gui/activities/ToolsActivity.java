/*
 * Shows ToolsFragment in the dI container under a navigation drawer and records an analytics
 * session while the screen is in the foreground. On a fresh start it adds the fragment; after
 * recreation it reuses the fragment that the FragmentManager restored.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.ToolsFragment;

public class ToolsActivity extends BaseActivity implements Constants{
    private ToolsFragment toolsFragment;
    private Bundle savedState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;

        setContentView(R.layout.S);
        enableNavigationDrawer(R.string.hh);
        setActionBarTitle(R.string.mZ);
        FragmentManager fm = getSupportFragmentManager();
        int containerId = R.id.dI;
        if (savedState == null) {
            // Skips adding when the container already holds a fragment, so a second copy is never
            // stacked.
            if (fm.findFragmentById(containerId) == null) {
                toolsFragment = new ToolsFragment();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(containerId, toolsFragment).commit();
            }
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentById(containerId);
            // If the restored fragment is of another type, toolsFragment stays null.
            if (fragment instanceof ToolsFragment){
                toolsFragment = (ToolsFragment)fragment;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each session started here is stopped in onPause.
        analyticsSessionStart();
        analytics.trackException("Tools");
    }

    @Override
    protected void onPause() {
        super.onPause();
        analyticsSessionStop();
    }
}
