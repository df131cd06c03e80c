/*
 * Runs CloudPrintScanner.scan on a background thread for the first URI list passed to execute. Any
 * exception from the scan is wrapped in the result instead of being thrown. onPostExecute then
 * passes the ScanResult to the callback, or calls onScanFailed if getting the result throws.
 */
package com.bridato.syncdrive.android.ui.printshop;

import android.net.Uri;

import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.AsyncTaskResult;
import com.bridato.syncdrive.android.ui.printshop.CloudPrintScanner.ScanResult;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.List;

public class CloudScannerTask extends AsyncTask<List<Uri>,Void, AsyncTaskResult<ScanResult>> {

    private final CloudPrintScanner scanner;
    private final ScannerCallback callback;

    public CloudScannerTask(Log log, LooperUtils looperUtils, CloudPrintScanner scanner, ScannerCallback callback) {
        super(log, looperUtils);
        this.scanner = scanner;
        this.callback = callback;
    }

    @Override
    protected AsyncTaskResult<ScanResult> doInBackground(List<Uri>... lists) {
        try {
            // Only lists[0] is scanned, and any other lists are ignored.
            return AsyncTaskResult.forResult(scanner.scan(lists[0]));
        } catch (Exception e) {
            return AsyncTaskResult.forError(e);
        }
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<ScanResult> result) {
        super.onPostExecute(result);
        try {
            // result.get() throws for a wrapped error, so every scan failure ends in onScanFailed
            // instead of reaching onScanComplete.
            callback.onScanComplete(result.get());
        } catch (Throwable throwable) {
            callback.onScanFailed();
        }
    }

}
