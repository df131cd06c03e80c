/*
 * Builds two fixed permission requests by pairing permission arrays inherited from
 * PermissionConstant with title and message strings looked up in the given Resources.
 */
package com.bridato.syncdrive.android.model.permission;

import android.content.res.Resources;

import com.bridato.syncdrive.android.model.R;

public class PermissionRequestFactory implements PermissionConstant {

    Resources resources;

    public PermissionRequestFactory(Resources resources) {
        this.resources = resources;
    }

    public final PermissionRequest createPrimaryRequest() {
        // Request type 2; Builder drops any duplicate entries in the inherited array.
        return new PermissionRequest.Builder(2).addPermissions
                (contactsAccountPermissionsCopy).setMessage
                (resources.getString(R.string.h)).setTitle
                (resources.getString(R.string.g)).build();
    }

    public final PermissionRequest createSecondaryRequest() {
        return new PermissionRequest.Builder(4).addPermissions
                (smsPermissions).setMessage
                (resources.getString(R.string.o)).setTitle
                (resources.getString(R.string.n)).build();
    }
}
