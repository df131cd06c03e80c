/*
 * Shows a picker of the cast devices known when the dialog is built and connects to the one
 * tapped. The dialog copies the controller's devices into its own list at creation, so a tapped
 * index maps into that snapshot. It registers for connection status before connecting only when a
 * listener exists. It then unregisters on the first status or error and forwards the outcome.
 * Cancelling through the button or through back reports false.
 */
package com.bridato.syncdrive.android.ui.cast.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.cast.CastConnectionStatusListener;
import com.bridato.syncdrive.android.ui.cast.CastController;
import com.bridato.syncdrive.android.ui.cast.CastControllerListener;
import com.minonia.android.di.Injector;
import com.pelvatix.smartview.model.Device;
import com.pelvatix.smartview.event.Error;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Lists the TVs the cast controller found (CastInteractionManager shows it from the cast button);
 * a tap connects to that TV. The listener, when one is given, hears whether the app ended up
 * connected: true once the TV's app answers, false on an error or when the user cancels.
 */
public class DeviceSelectionDialogFragment extends DialogFragment implements CastConnectionStatusListener {

    /** Told whether the cast connection came up. */
    public interface DeviceSelectionDialogFragmentListener {
        void onCastStateChanged(boolean connected);
    }

    /**
     * Set by the injection in onCreateDialog and null before that runs.
     */
    @Inject
    CastController castController;

    private DeviceSelectionDialogFragmentListener listener;
    /**
     * Index i holds the device whose name is item i of the dialog.
     */
    private final List<Device> devices = new ArrayList<>();

    public static DeviceSelectionDialogFragment newInstance() {
        return new DeviceSelectionDialogFragment();
    }

    public static DeviceSelectionDialogFragment newInstance(DeviceSelectionDialogFragmentListener listener) {
        DeviceSelectionDialogFragment fragment = new DeviceSelectionDialogFragment();
        // The listener lives only in this instance. A copy the framework recreates through the
        // no-argument constructor has none and reports nothing.
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ((Injector) getActivity().getApplication()).inject(this);
        // Cleared first so that a second onCreateDialog on the same instance does not append the
        // devices again.
        devices.clear();
        // A null device list leaves this list empty and gives a dialog with no items.
        if (castController.getDevices() != null) {
            devices.addAll(castController.getDevices());
        }
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = devices.get(i).getName();
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.cast_device_selection_title)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Registering only when a listener exists means no status callback reaches
                        // this fragment when nobody would be told.
                        if (listener != null) {
                            castController.addConnectionStatusListener(DeviceSelectionDialogFragment.this);
                        }
                        // Returns before the outcome is known. The outcome arrives later through
                        // onAppConnectionStatusChanged or onError.
                        castController.connectToDevice(devices.get(which));
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (listener != null) {
                            // Dismissing is not cancelling, so onCancel does not also fire, and
                            // false is reported only once.
                            listener.onCastStateChanged(false);
                        }
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCastStateChanged(false);
        }
    }

    @Override
    public void onAppConnectionStatusChanged(CastControllerListener.AppStatus appStatus) {
        // Unregistering first means each connection attempt reports at most one outcome.
        castController.removeConnectionStatusListener(this);
        if (listener != null) {
            // Any status other than APP_CONNECTED is reported as false.
            listener.onCastStateChanged(CastControllerListener.AppStatus.APP_CONNECTED == appStatus);
        }
    }

    @Override
    public void onError(Error error) {
        castController.removeConnectionStatusListener(this);
        if (listener != null) {
            listener.onCastStateChanged(false);
        }
    }
}
