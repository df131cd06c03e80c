/*
 * Holds state shared by the provisioning screens: the sign-up data read from the launching intent,
 * a sync service handler, and injected helpers. getActivityExtras fills signUpObject from the
 * intent extras. showProgressDialog and dismissProgressDialog route a spinner dialog through the
 * inherited mDialogFactory, and both use the same progressDialog field.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.app.ProgressDialog;

import com.bridato.syncdrive.android.model.atp.AtpHelper;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.minonia.mockable.android.os.LooperUtils;

import javax.inject.Inject;

/**
 * This activity holds the params common to all provisioning sub classes.
 */
public class BaseProvisioningActivity extends NabBaseActivity {
    /**
     * Set from the intent in getActivityExtras; it stays null until that method runs.
     */
    protected SignUpObject signUpObject;

    protected NabSyncServiceHandler syncServiceHandler;

    @Inject
    NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;

    @Inject
    AtpHelper mAtpHelper;

    @Inject
    BaseActivityUtils mBaseActivityUtils;

    @Inject
    AuthenticationStorage mAuthenticationStorage;

    @Inject
    LooperUtils mLooperUtils;

    /**
     * Whether contacts were selected
     */
    public static boolean contactsSelected;

    @Override
    public void initView() {
    }

    @Override
    public void getActivityExtras() {
        // getExtras returns null when the intent has no extras, so calling this without any extras
        // throws a NullPointerException. If the key is missing, the result is just null.
        signUpObject = getIntent().getExtras().getParcelable("sign_up_object_13_5");
    }

    @Override
    public void showProgressDialog(String Message) {
        // Each call replaces progressDialog, so a later dismiss only reaches the most recently
        // shown dialog.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the back key won't close it; it closes only through
        // dismissProgressDialog.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(Message);
        progressDialog.setOwnerActivity(this);
        mDialogFactory.showDialog(this, progressDialog);
    }

    @Override
    public void dismissProgressDialog() {
        mDialogFactory.dismissDialog(this, progressDialog);
    }

}
