package com.bridato.syncdrive.android.ui.permission.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractActivity;

import javax.inject.Inject;

/**
 * Asks for the permissions the app cannot run without ("WHICH_SCREEN" 1: the tablet's, storage
 * and call log; 2: the phone's, storage and phone state) and answers RESULT_OK when all are
 * granted, RESULT_CANCELED otherwise.
 */
public class PermissionActivity extends AbstractActivity {

    static final int REQUEST_MANDATORY_PERMISSIONS = 1;

    @Inject
    PermissionManager mPermissionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final boolean phone = 2 == getIntent().getIntExtra("WHICH_SCREEN", 2);
        final String[] permissions = mPermissionManager.getRequiredPermissions(phone);
        if (mPermissionManager.hasPermissions(this, permissions)) {
            setResult(Activity.RESULT_OK);
            finish();
        } else if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_MANDATORY_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (REQUEST_MANDATORY_PERMISSIONS == requestCode) {
            mLog.verboseFormat("PermissionActivity", "granted: %b", PermissionManager.allGranted(grantResults));
            setResult(grantResults.length > 0 && PermissionManager.allGranted(grantResults)
                    ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
            finish();
        }
    }
}
