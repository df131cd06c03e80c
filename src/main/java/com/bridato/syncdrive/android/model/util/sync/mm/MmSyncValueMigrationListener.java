package com.bridato.syncdrive.android.model.util.sync.mm;

/**
 * Listener for the completion of the MM sync value migration.
 */
public interface MmSyncValueMigrationListener {

    /**
     * Called when the migration has completed.
     */
    void onMigrationComplete();
}
