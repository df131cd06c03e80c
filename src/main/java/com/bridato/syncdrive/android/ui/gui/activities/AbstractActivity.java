/*
 * Base activity that injects its Log and Analytics fields from the application's object graph in
 * onCreate and forwards model error codes to the application. The application must implement both
 * Injector and ErrorListener, or the casts throw ClassCastException.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bridato.syncdrive.android.model.application.ErrorListener;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.analytics.AnalyticsConstants;
import com.minonia.android.di.Injector;
import com.minonia.android.util.Log;

import javax.inject.Inject;

public abstract class AbstractActivity extends AppCompatActivity implements AnalyticsConstants, ErrorListener {

    @Inject
    protected Log mLog;

    @Inject
    protected Analytics mClientAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection follows super.onCreate, so mLog and mClientAnalytics are still null during the
        // superclass's onCreate and can only be used once this call returns.
        super.onCreate(savedInstanceState);
        ((Injector)getApplication()).inject(this);
    }

    /** What the model reports through a screen (SyncUtils, PermissionController) goes to the app's ErrorListener. */
    @Override
    public void onError(String errorCode) {
        ((ErrorListener) getApplication()).onError(errorCode);
    }
}
