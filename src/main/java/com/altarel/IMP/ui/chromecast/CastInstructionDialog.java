/*
 * A single shared modal view controller that shows cast instructions with one action button.
 * getInstance creates it lazily and onDetach clears it, so the next call builds a fresh one. While
 * it is shown, it observes "dialog.will.show" and dismisses itself with result 2 when any other
 * dialog announces itself. willDismiss then stops observing and records in AppConfig whether
 * first-device detection counts as completed: false for result 2 and true for any other result.
 */
package com.altarel.IMP.ui.chromecast;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.AppEnvironment;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

public class CastInstructionDialog extends ViewController implements View.OnClickListener, NotificationObserver  {

    /**
     * Created lazily by getInstance and reset to null in onDetach.
     */
    private static CastInstructionDialog instance;
    private Button actionButton;

    public static CastInstructionDialog getInstance() {
        if (instance == null) {
            instance = new CastInstructionDialog();
        }

        return instance;
    }

    @Override
    public void onDetach() {
        instance = null;
    }

    @Override
    public int getModalTheme() {
        return R.style.Theme_RPC_Light_NoActionBar_Transparent;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(getLayoutId(), null);

        actionButton   = (Button) content.findViewById(R.id.action_button);
        actionButton.setOnClickListener(this);

        return content;
    }

    @Override
    public void onClick(View v) {
        if (actionButton == v) {
            // Offer the Google Play Services update if Google Play can be used.
            if (AppEnvironment.canUseGooglePlay() == false) {
                dismiss();
                return;
            } else {
                // Request code 0 is passed. The update dialog opens over the current activity, and
                // the dismiss at the end of onClick then closes this dialog underneath it.
                GooglePlayServicesUtil.getErrorDialog(
                        ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED,
                        AppContext.getInstance().getActivity(),
                        0).show();
            }
        }

        // Every click reaches this dismiss, including clicks from views other than the action
        // button.
        dismiss();
    }

	@Override
	public void showModal(PresentationCompletionHandler completionHandler) {
        // The guard keeps a repeated showModal call from registering the observer a second time
        // while the dialog is already on screen.
        if (!isShownModally()) {
            NotificationCenter.getInstance().addObserver(this, "dialog.will.show");

            // Full width and height fractions are set for both second-argument values, 1 and 2, so
            // the modal fills the window whichever value applies.
            this.setModalWidth(1.0f, 1);
            this.setModalWidth(1.0f, 2);
            this.setModalHeight(1.0f, 1);
            this.setModalHeight(1.0f, 2);

            super.showModal(completionHandler);
        }
	}

    @Override
    protected void willDismiss(int result) {
        // Undoes the registration made in showModal, so a dismissed dialog no longer reacts to
        // other dialogs.
        NotificationCenter.getInstance().removeObserver(this, "dialog.will.show");

        // Result 2 is the value handleNotification passes when another dialog displaces this one,
        // so that path records detection as not completed. Any other result records it as
        // completed.
        if (result == 2) {
            setFirstDeviceDetectionPref(false);
        } else {
            setFirstDeviceDetectionPref(true);
        }
    }

	protected int getLayoutId() {
		return R.layout.chromecast_inctruction_layout;
	}

    public static boolean isCastSupported() {
        return true;
    }

    /**
     * Stores the flag under "pref_first_device_detection" through AppConfig.
     */
    public static void setFirstDeviceDetectionPref(boolean completed) {
        AppConfig.putBoolean("pref_first_device_detection", completed);
    }

    @Override
    public void handleNotification(String notificationName, Object object, Object data) {
        // Since this is modal, we must dismiss if we see a new dialog.
        if (notificationName == "dialog.will.show") {
            // Check if we are currently in Modal display mode.
            if (data != this && this.isShownModally()) {
                // The announcing dialog arrives as data. Comparing it with this keeps the dialog
                // from dismissing itself on its own announcement.
                dismiss(2);
            }
        }
    }

    @Override
    public Dialog createDialog(Bundle savedInstanceState) {
        Dialog dialog = super.createDialog(savedInstanceState);

        // On tablets running KITKAT or newer, setFlags with value 0 and mask FLAG_FULLSCREEN
        // clears the fullscreen flag on the dialog window.
        if (isTablet() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            dialog.getWindow().setFlags(
                    0,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        return dialog;
    }
}
