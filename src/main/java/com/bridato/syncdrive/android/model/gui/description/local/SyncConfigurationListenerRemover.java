/*
 * Runnable that detaches LocalMediaScanner's static sync configuration listener from the given
 * scanner's config manager, then logs the removal.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

class SyncConfigurationListenerRemover implements Runnable {

    final LocalMediaScanner scanner;

    SyncConfigurationListenerRemover(LocalMediaScanner scanner)
    {
        this.scanner = scanner;
    }

    @Override
    public void run() {
        scanner.apiConfigManager.removeChangeListener(LocalMediaScanner.syncConfigurationListener);
        scanner.log.verboseFormat("LocalMediaScanner", "SyncConfigurationListener removed");
    }
}
