/*
 * Dialog built with a style resource and bound to the given activity as owner, with its window
 * background taken from a colour resource and its content from a layout resource.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;

import com.bridato.syncdrive.android.ui.R;

public class TransparentProgressDialog extends Dialog {

    public TransparentProgressDialog(Activity activity) {
        super(activity, R.style.h);
        setOwnerActivity(activity);
        final Window window = getWindow();
        window.setBackgroundDrawableResource(R.color.ad);
        setContentView(R.layout.cD);
    }
}
