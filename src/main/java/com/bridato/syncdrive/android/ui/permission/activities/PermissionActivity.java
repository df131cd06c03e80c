package com.bridato.syncdrive.android.ui.permission.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractActivity;

import java.util.Arrays;

import javax.inject.Inject;

/**
 * Asks for the permissions the app cannot run without and answers RESULT_OK once all are granted
 * ("WHICH_SCREEN" 1: the launcher's splash at the first start, storage, phone state and call log;
 * 2: a later screen, storage and phone state). On a refusal the app's permission dialog says why
 * they are needed; back from it the permissions are asked for again, and its "Not Now" stops the
 * app.
 */
public class PermissionActivity extends AbstractActivity {

    static final int REQUEST_MANDATORY_PERMISSIONS = 1;

    @Inject
    PermissionManager mPermissionManager;

    private String[] mPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPermissions = mPermissionManager.getRequiredPermissions(1 != getIntent().getIntExtra("WHICH_SCREEN", 2));
        if (savedInstanceState == null) {
            askOrFinish();
        }
    }

    private void askOrFinish() {
        if (mPermissionManager.hasPermissions(this, mPermissions)) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            ActivityCompat.requestPermissions(this, mPermissions, REQUEST_MANDATORY_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (REQUEST_MANDATORY_PERMISSIONS == requestCode) {
            mLog.verboseFormat("PermissionActivity", "granted: %b", PermissionManager.allGranted(grantResults));
            if (mPermissionManager.hasPermissions(this, mPermissions)) {
                setResult(Activity.RESULT_OK);
                finish();
                return;
            }
            for (String permission : mPermissions) {
                if (!mPermissionManager.hasPermission(this, permission)) {
                    // the dialog speaks of the refused permission's group (the call log's is the phone's)
                    for (String[] group : PermissionConstant.permissionGroupsAll) {
                        if (Arrays.asList(group).contains(permission)) {
                            permission = group[0];
                        }
                    }
                    mPermissionManager.showPermissionDialog(this, permission);
                    return;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (PermissionManager.dialogRequestCode == requestCode) {
            if (7053 == resultCode) {
                // "Not Now": the app does not run without them
                setResult(Activity.RESULT_CANCELED);
                finishAffinity();
            } else {
                askOrFinish();
            }
        }
    }
}
