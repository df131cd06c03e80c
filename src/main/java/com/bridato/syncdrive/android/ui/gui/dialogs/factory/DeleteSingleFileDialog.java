/*
 * Shows a confirmation dialog on a custom layout with a title, a message and two buttons. The
 * setters record the strings and the positive listener before the dialog is shown, and onCreate
 * applies them. Both buttons route to onClick, which calls the positive listener only for the
 * primary button and dismisses either way.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.widget.DialogButtons;
import com.bridato.syncdrive.android.ui.gui.widget.DialogTitle;
import com.minonia.android.di.Injector;
import com.minonia.android.util.Log;

import javax.inject.Inject;

public class DeleteSingleFileDialog extends AlertDialog implements android.view.View.OnClickListener {

    @Inject
    Log mLog;

    @Inject
    BaseActivityUtils mBaseActivityUtils;

    private DialogInterface.OnClickListener positiveListener;

    private String title, message;

    public DeleteSingleFileDialog(Context context) {
        // The application context must implement Injector; injection fills mLog and
        // mBaseActivityUtils, which onCreate needs.
        super(context, R.style.g);
        ((Injector) context.getApplicationContext()).inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aa);

        final DialogTitle title = (DialogTitle) findViewById(R.id.ct);
        title.setTitleText(this.title);

        final TextView message = (TextView) findViewById(R.id.cq);
        message.setText(this.message);

        DialogButtons buttons = (DialogButtons) findViewById(R.id.ac);
        // The tertiary button has no listener of its own; it reaches onClick only to dismiss the
        // dialog.
        buttons.setPrimaryButtonListener(this);
        buttons.setTertiaryButtonListener(this);
        // When the utils report that cancel on outside touch is disabled, taps outside the dialog
        // no longer cancel it.
        if (mBaseActivityUtils.isCancelOnTouchOutsideDisabled()) {
            setCanceledOnTouchOutside(false);
        }
    }

    public final void setDialogTitle(String title) {
        this.title = title;
    }

    public final void setDialogMessage(String message) {
        this.message = message;
    }

    public final void setPositiveListener(DialogInterface.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    @Override
    public void onClick(View v) {
        // Only the primary button's id calls the listener, which receives that view id as 'which'.
        if (v.getId() == R.id.cp) {
            if (this.positiveListener != null) {
                this.positiveListener.onClick(this, v.getId());
            }
        }
        this.dismiss();
    }

}
