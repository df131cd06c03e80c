/*
 * Shows a permission dialog built from the launching intent's extras, with a title, a message and
 * two buttons. The layout is set in onCreate. initView finds the views, reads "permission_code"
 * and fills them in. Only code 1 builds a dialog: its primary button opens the device's settings
 * screen and closes the dialog, and its tertiary button sets result 7053 and closes it. Any other
 * code throws. onResume and onPause start and stop an analytics session.
 */
package com.bridato.syncdrive.android.ui.permission.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.widget.DialogButtons;
import com.bridato.syncdrive.android.ui.gui.widget.DialogTitle;
import com.bridato.syncdrive.android.ui.nab.NabBaseActivity;

public class PermissionDialogActivity extends NabBaseActivity {

    private DialogTitle titleView;
    private TextView messageView;
    /**
     * Package-visible copy of the "permission_code" extra, set each time initView runs.
     */
    int permissionCode;

    @Override
    @SuppressLint("MissingSuperCall")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.T);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with analyticsSessionStop in onPause, so a session covers only the time the
        // dialog is in the foreground.
        analyticsSessionStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        analyticsSessionStop();
    }

    @Override
    public void initView() {
        titleView = (DialogTitle) findViewById(R.id.ct);
        DialogButtons dialogButtons = (DialogButtons) findViewById(R.id.ac);
        messageView = (TextView) findViewById(R.id.cq);
        String title;
        String message;
        messageView.setVisibility(View.VISIBLE);
        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras. A missing "permission_code" reads as 0 from the
        // Bundle, which falls to the default branch and throws.
        this.permissionCode = bundle.getInt("permission_code");
        switch (permissionCode) {
            // the only supported request: send the user to the system settings
            case 1:
                title = getString(R.string.ki);
                String language = bundle.getString("permission_dialog_text");
                String howToEdit = bundle.getString("permission_dialog_text_request");
                // The two extra strings are the format arguments of the message resource, in this
                // order; either one reads as null if its extra is absent.
                message = getString(R.string.ke, language, howToEdit);
                titleView.setTitle(title);
                messageView.setText(message);
                dialogButtons.setPrimaryButton(getString(R.string.kh), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_SETTINGS opens the top-level system settings, not a screen for
                        // this app.
                        Intent setPermissionsPage = new Intent(Settings.ACTION_SETTINGS);
                        PermissionDialogActivity.this.startActivity(setPermissionsPage);
                        // Finishing here means that returning from settings does not land back on
                        // this dialog; no result code is set on this path.
                        PermissionDialogActivity.this.finish();
                    }
                });
                dialogButtons.setTertiaryButton(getString(R.string.kg), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // result code reported when the user declines
                        setResult(7053);
                        PermissionDialogActivity.this.finish();
                    }
                });
                break;
            default:
                // Fails fast on any other code, so no half-filled dialog is shown.
                throw new IllegalArgumentException("unsupported request code");
        }
    }
}
