/*
 * A task whose background step does no work and returns null. It keeps the SyncDrive it was built
 * with in a package-visible field.
 */
package com.bridato.syncdrive.android.ui.application;

import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

class EmptyAsyncTask extends AsyncTask
{

    final SyncDrive syncDrive;

    EmptyAsyncTask( SyncDrive drive, Log log, LooperUtils looperUtils )
    {
        super( log, looperUtils );
        syncDrive = drive;
    }

    @Override
    protected Object doInBackground( Object params[] )
    {
        return null;
    }

}
