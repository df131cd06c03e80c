/*
 * Reloads the snc config through the SyncDrive's API config manager, but only when the user is
 * logged in or the NAB state is provisioned; otherwise it logs and does nothing. The drive's
 * fields are read when run is called, not at construction.
 */
package com.bridato.syncdrive.android.ui.application;

class SncConfigReloadRunnable
    implements Runnable
{

    final SyncDrive syncDrive;

    SncConfigReloadRunnable( SyncDrive drive )
    {
        syncDrive = drive;
    }

    @Override
    public void run()
    {
        if( syncDrive.mPreferenceManager.isUserLoggedIn() || syncDrive.mNabUtil.isStateProvisioned() )
        {
            syncDrive.mLog.verboseFormat( "application.SyncDrive", "user is logged in", new Object[ 0 ] );
            syncDrive.mApiConfigManager.reloadSncConfig();
            syncDrive.mLog.verboseFormat( "application.SyncDrive", "sncConfig reloaded", new Object[ 0 ] );
        }
        else
        {
            syncDrive.mLog.verboseFormat( "application.SyncDrive", "user is not logged in, ignore", new Object[ 0 ] );
        }
    }
}
