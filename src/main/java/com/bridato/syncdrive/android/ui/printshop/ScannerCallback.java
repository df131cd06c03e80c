package com.bridato.syncdrive.android.ui.printshop;

/** Hears how a CloudScannerTask's scan ended. */
public interface ScannerCallback {

    void onScanComplete(CloudPrintScanner.ScanResult result);

    void onScanFailed();
}
