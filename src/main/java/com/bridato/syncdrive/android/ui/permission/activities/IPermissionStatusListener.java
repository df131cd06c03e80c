/*
 * Callback that receives the outcome of a permission request as an integer result code.
 */
package com.bridato.syncdrive.android.ui.permission.activities;

public interface IPermissionStatusListener
{

    public abstract void onPermissionResults( int resultCode );
}
