/*
 * Dialog activity that asks the user to make this app the default SMS app. The primary button
 * opens the system's change-default screen and sets a flag. The tertiary button shows a toast and
 * closes the dialog. When the activity resumes with that flag set, it compares the system's
 * default SMS package with its own, sets RESULT_OK or RESULT_CANCELED, and finishes. Back is
 * swallowed, and the analytics session is started in onResume and stopped in onPause.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.widget.DialogButtons;
import com.bridato.syncdrive.android.ui.gui.widget.DialogTitle;

import javax.inject.Inject;

public class RestoreSetDefaultSmsAppQuestionActivity extends BaseActivity implements View.OnClickListener {

    @Inject
    SyncUtils mSyncUtils;
    /**
     * Set only after the change-default screen has been launched, so the resume that follows
     * onCreate does not close the dialog.
     */
    private boolean defaultSmsRequested;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setNeedDrawerMenu(false);
        // When the base class has already exited, the layout and buttons are never set up.
        if (getExited()) {
            return;
        }
        setContentView(R.layout.T);
        ((DialogTitle) findViewById(R.id.ct)).setTitle(R.string.iW);

        final TextView disclaimerPrompt = (TextView) findViewById(R.id.cq);
        disclaimerPrompt.setText(R.string.np);

        final TextView disclaimerHint = (TextView) findViewById(R.id.cr);
        disclaimerHint.setText(R.string.nq);
        disclaimerHint.setVisibility(View.VISIBLE);

        final TextView disclaimerHintOptional = (TextView) findViewById(R.id.cs);
        disclaimerHintOptional.setText(getString(R.string.nr));
        disclaimerHintOptional.setTypeface(null, Typeface.ITALIC);
        disclaimerHintOptional.setVisibility(View.VISIBLE);

        // Both buttons use this activity as their listener, and onClick tells them apart by view
        // id.
        final DialogButtons dialogButtons = (DialogButtons) findViewById(R.id.ac);
        dialogButtons.setPrimaryButton(getString(R.string.oM), this);
        dialogButtons.setTertiaryButton(getString(R.string.lQ), this);
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
        analyticsSessionStart();
        if (defaultSmsRequested) {
            // If the user declined the system prompt, the default package is still another app,
            // and the else branch reports cancellation.
            if (getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this))) {
                setResult(Activity.RESULT_OK);
            } else {
                setResult(Activity.RESULT_CANCELED);
                final Context context = RestoreSetDefaultSmsAppQuestionActivity.this;
                // The message string takes a second string as its format argument.
                Toast.makeText(context, context.getString(R.string.tZ, context.getString(R.string.aI)), Toast.LENGTH_LONG).show();
            }
            finish();
        }
    }

    @Override
    @SuppressLint("InlinedApi")
    public void onClick(View view) {
        final int id = view.getId();
        // Any view id other than R.id.cp takes the else branch.
        if (id == R.id.cp) {
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
            startActivity(intent);
            // Starting the system screen pauses this activity, and the outcome is checked in
            // onResume when the user comes back.
            defaultSmsRequested = true;
        } else {
            Toast.makeText(this, getString(R.string.tZ, getString(R.string.aI)), Toast.LENGTH_LONG).show();
            // No result is set here, so the caller gets the activity's default result,
            // RESULT_CANCELED.
            finish();
        }
    }

    // Back is consumed so the dialog can only be left through its buttons.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with analyticsSessionStart in onResume.
        analyticsSessionStop();
    }
}
