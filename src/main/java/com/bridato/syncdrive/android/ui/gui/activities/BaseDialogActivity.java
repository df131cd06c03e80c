package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;
import android.view.Window;

import com.bridato.syncdrive.android.model.configuration.ApplicationState;

/**
 * Base of the screens shown as a dialog over another screen (warnings, the new album name): no
 * title bar, not closed by a touch outside. A dialog may come up while the app is starting or
 * exiting; only a crashed app refuses it.
 */
public abstract class BaseDialogActivity extends RootActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(false);
    }

    @Override
    protected boolean isApplicationStateValidForActivity(ApplicationState applicationState) {
        return ApplicationState.CRASHED != applicationState;
    }
}
