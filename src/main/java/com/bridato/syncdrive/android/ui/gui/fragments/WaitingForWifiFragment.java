/*
 * Shows a banner whose visibility follows the boolean preference "waiting_for_wifi", read through
 * PreferencesEndPoint, and shows a warning when the banner is tapped. onActivityCreated sets the
 * starting visibility from the stored value, then registers for preference changes. Later changes
 * to that key post a show or hide runnable to the UI thread. The listener is removed in onDestroy
 * rather than onDestroyView, so changes can arrive while no view exists, and setFragmentVisibility
 * ignores them when getView is null.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;

import javax.inject.Inject;

public class WaitingForWifiFragment extends AbstractBaseFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener {

    private final String tag = "WaitingForWifiFragment";

    @Inject
    PreferencesEndPoint mPep;
    @Inject
    WarningFactory mWarningFactory;
    
    public WaitingForWifiFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The whole inflated layout is the click target for the warning.
        View wait = inflater.inflate(R.layout.cM, null);
        wait.setOnClickListener(this);
        return wait;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Visibility is set here rather than in onCreateView because setFragmentVisibility goes
        // through getView, which only returns the view after onCreateView has returned it.
        if (mPep.getBoolean("waiting_for_wifi")) {
            mLog.debug(tag, "onCreateView:VISIBLE");
            setFragmentVisibility(View.VISIBLE);
        } else {
            mLog.debug(tag, "onCreateView:GONE");
            setFragmentVisibility(View.GONE);
        }
        mPep.getPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        // The null check skips unregistering when mPep was never injected.
        if (mPep != null) {
            mPep.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
        super.onDestroy();
    }

    /**
     * When the fragment has no view, the call does nothing, so it is safe from preference
     * callbacks that arrive after the view is destroyed.
     */
    protected final void setFragmentVisibility(final int visibility) {
        View view = getView();
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * These runnables are kept as fields, so every preference change reuses the same two objects.
     */
    private Runnable showRunnable = new Runnable(){
        @Override
        public void run() {
            mLog.debug(tag, "createHideRunnable:VISIBLE");
            setFragmentVisibility(View.VISIBLE);
        }
    };

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            mLog.debug(tag, "createHideRunnable:GONE");
            setFragmentVisibility(View.GONE);

        }
    };

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        mLog.debug(tag, "onSharedPreferenceChanged:%s", key);
        Activity activity = getActivity();
        if (activity != null) {
            // Only the waiting_for_wifi key matters. A missing value reads as false and hides the
            // banner.
            if ("waiting_for_wifi".equals(key)) {
                if (sharedPreferences.getBoolean("waiting_for_wifi", false)) {
                    activity.runOnUiThread(showRunnable);
                } else {
                    activity.runOnUiThread(hideRunnable);
                }
            }
        } else {
            mLog.debug(tag, "onSharedPreferenceChanged:activity is null!");
        }
    }

    @Override
    public void onClick(View view) {
        // Any tap on the banner shows the err_backup_on_mobile warning.
        mWarningFactory.showWarningNewTask(getActivity(), "err_backup_on_mobile");
    }
}
