/*
 * Lets the app reach Home only once storage read and write permissions are granted. onCreate calls
 * checkPermissions, and so does onResume after a stop. checkPermissions posts the check, then
 * either forwards the launch intent to Home or requests the missing permissions with code 203. The
 * request result either launches Home or opens one of two dialogs. If the system would still show
 * a rationale, a retry dialog asks again; otherwise a dialog sends the user to this app's settings
 * page. Cancelling either dialog broadcasts a cancelled result locally and finishes the activity.
 */
package com.altarel.IMP.ui.application;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.RealTimesSDK.R;

import java.util.ArrayList;

public final class MinimumPermissionsValidationActivity extends AppCompatActivity {

    /**
     * Both entries must be granted, and the request lists the missing ones in this order.
     */
    public static final String[] S_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    /**
     * Passed on to Home so it receives the starting intent's action, data and extras. onNewIntent
     * replaces it.
     */
    private Intent launchIntent;
    /**
     * Set in onStop so that onResume can tell a return from another screen, such as the settings
     * page, apart from the first resume after onCreate.
     */
    private boolean wasStopped;
    /**
     * The dialog currently shown, or null. The dismiss listeners reset it, and onResume uses it to
     * decide whether to recheck.
     */
    private AlertDialog dialog;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // the SDK's first screen in a new process: the configuration (its partner's settings) reads
        // through AppContext, which Home otherwise gives the application first
        AppContext.getInstance().setApplication(getApplication());
        // The returned instance is discarded; the call is made only after AppContext has the
        // application.
        ConfigManager2.getInstance();
        launchIntent = getIntent();
        setContentView(R.layout.permission_activity_default_splash_screen);
        super.onCreate(savedInstanceState);
        checkPermissions();
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        // Dismisses any open dialog so it does not outlive the activity's window.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected final void onNewIntent(Intent intent) {
        launchIntent = intent;
        super.onNewIntent(intent);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only 203, the code used by launchPermissionRequest, is handled; any other code simply
        // finishes the activity.
        switch (requestCode) {
            case 203:
                // An empty result array, which occurs when the request is interrupted, is treated
                // like a denial and leads to the retry dialog.
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            // The first denied entry decides the outcome. If a rationale would be
                            // shown, the user can still be asked, so the retry dialog appears.
                            // Otherwise the app can no longer request it, so only the settings
                            // page can grant it.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                                showPermissionsMissingDialog();
                            } else {
                                showSettingsDialog();
                            }
                            return;
                        }
                    }
                    // Reached only when every entry in grantResults is granted.
                    launchHome();
                } else {
                    showPermissionsMissingDialog();
                }
                break;

            default:
                finish();
                break;
        }
    }

    private void showPermissionsMissingDialog() {
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.permissions_missing_title)
            .setMessage(R.string.permissions_missing)
            .setPositiveButton(R.string.permissions_allow, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkPermissions();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finishWithResult();
                }
            })
            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    MinimumPermissionsValidationActivity.this.dialog = null;
                }
            })
            .create();
        // Touches outside the dialog do not close it. Back still cancels it, which runs
        // finishWithResult.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showSettingsDialog() {
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.permissions_title)
            .setMessage(R.string.permissions_missing_redirect_to_settings)
            .setPositiveButton(R.string.settings_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens this app's details page in system settings, and any failure to start
                    // it is ignored. The button also dismisses the dialog, so on return onResume
                    // finds dialog null and rechecks the permissions.
                    try {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finishWithResult();
                }
            })
            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    MinimumPermissionsValidationActivity.this.dialog = null;
                }
            })
            .create();
        // As with the retry dialog, only Back cancels it, and cancelling leads to
        // finishWithResult.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // Rechecks only after a stop and only when no dialog is open. Returning from settings with
        // permissions now granted therefore moves on to Home, while an open dialog keeps its own
        // flow.
        if (wasStopped) {
            wasStopped = false;
            if (dialog == null) {
                checkPermissions();
            }
        }
    }

    @Override
    protected final void onStop() {
        super.onStop();
        wasStopped = true;
    }

    private void finishWithResult() {
        // Sent synchronously through the local broadcast manager, so receivers in this process
        // handle the cancelled result before the configuration reload and finish.
        Intent permissionDeniedIntent = new Intent("com.altarel.RealPlayerCloud.EXT_INVOCATION_END");
        permissionDeniedIntent.putExtra("resultCode", Activity.RESULT_CANCELED);
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(permissionDeniedIntent);
        ConfigManager2.reload();
        finish();
    }

    private void checkPermissions() {
        // A Handler on the calling thread's looper, which is the main thread here. Posting defers
        // the check until the current lifecycle callback or button click has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
            ArrayList<String> missingPermissions = getMissingPermissions();
            if (missingPermissions.isEmpty()) {
                launchHome();
            } else {
                String[] permissions = new String[missingPermissions.size()];
                permissions = missingPermissions.toArray(permissions);
                launchPermissionRequest(permissions);
            }
            }
        });
    }

    private void launchHome() {
        // The copy keeps the launch intent's action, data and extras and only retargets it at
        // Home.
        Intent intent = new Intent(launchIntent);
        intent.setClass(getApplicationContext(), Home.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * Returns the entries of S_PERMISSIONS that are not granted, in array order. The list is empty
     * when all are granted.
     */
    private ArrayList<String> getMissingPermissions() {
        ArrayList<String> missingPermissions = new ArrayList<String>();
        for (String permission : S_PERMISSIONS) {
            if (isPermissionMissing(permission)) {
                missingPermissions.add(permission);
            }
        }
        return missingPermissions;
    }

    private void launchPermissionRequest(String[] permissions) {
        ActivityCompat.requestPermissions(this, permissions, 203);
    }

    private boolean isPermissionMissing(String permission) {
        return ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED;
    }
}
