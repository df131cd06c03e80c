/*
 * Turns any result sent to this receiver into an account error notification on the given
 * SyncDrive. The result code and data go to the base class but are otherwise ignored. The
 * notification always uses the errorCode captured at construction.
 */
package com.bridato.syncdrive.android.ui.application;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

class AccountErrorResultReceiver extends ResultReceiver
{

    final SyncDrive drive;
    final int errorCode;

    AccountErrorResultReceiver( SyncDrive drive, Handler handler, int errorCode )
    {
        // The handler is not used; results are delivered without one.
        super( null );
        this.drive = drive;
        this.errorCode = errorCode;
    }

    @Override
    protected void onReceiveResult( int resultCode, Bundle resultData )
    {
        super.onReceiveResult( resultCode, resultData );
        drive.showAccountErrorNotification( errorCode );
    }

}
