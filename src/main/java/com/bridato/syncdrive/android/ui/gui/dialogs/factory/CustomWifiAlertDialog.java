/*
 * Builds a dialog for network switching events, doing all of the work in the constructor, from one
 * of two layouts chosen by the dialog type. The question type gets its own layout and wires the
 * caller's yes and no click listeners to its buttons. The two notice types use the standard
 * layout, show a centered message at size 20, and hide the message view, the input view and both
 * buttons. The cancel listener and owner activity are set at the end, so a cancel reaches the
 * caller.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.NetworkSwitchingDialogs;
import com.minonia.android.util.Log;

public class CustomWifiAlertDialog extends AlertDialog {

    private final View.OnClickListener yesListener;

    private final View.OnClickListener noListener;

    private final Activity activity;

    private final NetworkSwitchingDialogs.WifiDialogType dialogType;

    private DialogInterface.OnCancelListener cancelListener;

    private TextView messageView;

    private EditText inputView;

    public CustomWifiAlertDialog(Context context, Log log, Activity activity,
            NetworkSwitchingDialogs.WifiDialogType dialogType, View.OnClickListener yesListener,
            View.OnClickListener noListener, DialogInterface.OnCancelListener cancelListener) {

        super(context);

        log.verboseFormat("gui.dialogs.factory.CustomWifiAlertDialog", "CustomWifiAlertDialog(mDialogType=%s)",
                dialogType);

        this.activity = activity;

        this.dialogType = dialogType;
        this.yesListener = yesListener;
        this.noListener = noListener;
        this.cancelListener = cancelListener;

        // The inflater comes from the activity rather than from the dialog's context.
        LayoutInflater inflater = this.activity.getLayoutInflater();
        View layout = null;

        // the question uses its own layout, without the message and input views
        if (NetworkSwitchingDialogs.WifiDialogType.WIFI_SWITCHING_TO_MOBILE_QUESTION == dialogType) {
            // This layout leaves messageView and inputView null; only the question case below runs
            // with it, and that case does not touch them.
            layout = inflater.inflate(R.layout.aG, (ViewGroup) this.activity
                    .findViewById(R.id.fe));
        } else {
            // standard layout:
            layout = inflater.inflate(R.layout.cP, (ViewGroup) activity
                    .findViewById(R.id.kR));

            messageView = (TextView) layout.findViewById(R.id.kP);
            inputView = (EditText) layout.findViewById(R.id.kT);
        }

        // These three views are looked up in both layouts under the same ids.
        TextView textView = (TextView) layout.findViewById(R.id.kQ);
        Button yesButton = (Button) layout.findViewById(R.id.kU);
        Button noButton = (Button) layout.findViewById(R.id.kS);

        switch (this.dialogType) {
        case WIFI_SWITCHING_TO_WIFI:
            textView.setText(R.string.tQ);
            textView.setGravity(Gravity.CENTER);
            // 20f is in scaled pixels, the unit that setTextSize(float) uses.
            textView.setTextSize(20f);

            messageView.setVisibility(View.GONE);
            inputView.setVisibility(View.GONE);
            yesButton.setVisibility(View.GONE);
            noButton.setVisibility(View.GONE);
            break;
        case WIFI_SWITCHING_TO_MOBILE:
            textView.setText(R.string.tP);
            textView.setTextSize(20f);
            textView.setGravity(Gravity.CENTER);
            messageView.setVisibility(View.GONE);
            inputView.setVisibility(View.GONE);
            yesButton.setVisibility(View.GONE);
            noButton.setVisibility(View.GONE);
            break;
        case WIFI_SWITCHING_TO_MOBILE_QUESTION:
            // Clicks call the caller's listeners directly; nothing here dismisses the dialog on
            // click.
            yesButton.setOnClickListener(yesListener);

            noButton.setOnClickListener(noListener);
            break;
        // Any other type sets no text and leaves every view visible.
        default:
            break;
        }

        setView(layout);
        setOnCancelListener(this.cancelListener);
        setOwnerActivity(activity);
    }

    /**
     * Returning false keeps the search key from starting a search while the dialog is shown.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }

}
