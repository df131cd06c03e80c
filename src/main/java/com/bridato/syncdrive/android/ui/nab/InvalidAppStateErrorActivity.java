/*
 * Shows a non-cancelable alert saying the application state is invalid. Its one button dismisses
 * the dialog and calls finishAffinity, which closes this activity and those below it in the task
 * that share its affinity.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.bridato.syncdrive.android.ui.R;

/**
 * Activity shown to the user when the application state is invalid
 */
public class InvalidAppStateErrorActivity extends AppCompatActivity implements DialogInterface.OnClickListener {

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        superOnCreate(savedInstanceState);
        AlertDialog.Builder builder = getBuilder();
        builder.setTitle(getString(R.string.fd));
        builder.setMessage(R.string.fc);
        // Not cancelable, so neither the back key nor a tap outside closes it; the positive button
        // is the only way out.
        builder.setCancelable(false);
        builder.setIcon(R.drawable.cM);
        // This activity is the click listener, so pressing the button leads to onClick below.
        builder.setPositiveButton(getString(R.string.jY), this);
        builder.show();
    }

    AlertDialog.Builder getBuilder() {
        return new AlertDialog.Builder(this, R.style.b);
    }

    void superOnCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // finishAffinity also finishes the activities below this one that share its affinity, not
        // just this screen.
        finishAffinity();
    }

}
