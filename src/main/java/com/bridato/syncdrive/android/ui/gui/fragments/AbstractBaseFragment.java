/*
 * Base for fragments that get their shared services injected on attach and keep the hosting
 * activity as an ActivityStateListener while attached.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.ui.gui.activities.ActivityStateListener;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.minonia.android.analytics.AnalyticsConstants;
import com.minonia.android.di.Injector;
import com.minonia.android.util.Log;

import javax.inject.Inject;

public abstract class AbstractBaseFragment extends Fragment implements AnalyticsConstants {
    public static final String WAIT_FOR_CONFIG = "wait_for_config";

    ActivityStateListener mActivityStateListener;

    @Inject
    AuthenticationStorage authenticationStorage;
    @Inject
    public ApiConfigManager mApiConfigManager;
    @Inject
    public Log mLog;
    @Inject
    public BaseActivityUtils mBaseActivityUtils;

    @Override
    public void onAttach(Activity activity) {
        // The Application must implement Injector. Injecting here means the @Inject fields are set
        // before onCreate and onCreateView run, but they are still null before attach.
        super.onAttach(activity);

        ((Injector) activity.getApplication()).inject(this);

        if (activity instanceof ActivityStateListener) {
            mActivityStateListener = (ActivityStateListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment keeps no reference to an activity it has left.
        mActivityStateListener = null;
    }


    /**
     * Reads mBaseActivityUtils, so it may be called only after onAttach.
     */
    protected boolean showTabletUI() {
        return mBaseActivityUtils.isTablet();
    }
}
