package com.bridato.syncdrive.android.model.gui.description.local;

/**
 * Unregisters LocalMediaScanner's sync configuration listener from its apiConfigManager and logs
 * the removal.
 */
class LocalMediaScanner$3 implements Runnable {

    final LocalMediaScanner this$0;

    LocalMediaScanner$3(LocalMediaScanner localmediascanner)
    {
        this.this$0 = localmediascanner;
    }

    @Override
    public void run() {
        this$0.apiConfigManager.removeChangeListener(LocalMediaScanner.syncConfigurationListener);
        this$0.log.verboseFormat("LocalMediaScanner", "SyncConfigurationListener removed");
    }
}
