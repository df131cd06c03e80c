/*
 * Activity whose whole visible UI is a dialog from ErrorDisplayerFactory. The no_content extra
 * selects the no-content backup dialog; otherwise the generic select-error dialog is shown.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.content.DialogInterface;
import android.os.Bundle;

import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory;

import javax.inject.Inject;

public class SelectsErrorDialog extends NabBaseActivity {

    @Inject
    ErrorDisplayerFactory mErrorDisplayerFactory;

    @Override
    public void initView() {
        // DO NOTHING
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        superOnCreate(savedInstanceState);
        // A missing extra counts as false, so the generic error dialog is the default.
        if (this.getIntent().getBooleanExtra("no_content", false)) {
            mErrorDisplayerFactory.create(this)
                    .showSelectNoContentBackupDialog(getListner(true));
        } else {
            mErrorDisplayerFactory.create(this).showSelectErrorDialog(getListner(false));
        }
    }

    public void superOnCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * With true, finishAffinity closes this activity and any activities below it in the task that
     * share its affinity; with false, only this activity finishes.
     */
    protected DialogInterface.OnClickListener getListner(final boolean finishAffinity) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (finishAffinity) {
                    finishAffinity();
                } else {
                    finish();
                }
           }
        };
    }
}
