/*
 * Runs the document scan through LocalDocumentsBrowser and keeps its outcome for other readers. It
 * holds the last result in memory and the time of the last successful scan in a private
 * SharedPreferences file. It also keeps flags for a running scan and for whether a notification
 * was shown. scanDocuments is synchronized, so only one scan runs at a time.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.thumbnails.LocalFileCache;
import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LocalDocumentsHandler
{
    private static final String DOCUMENT_SCANNING = "LocalDocumentsHandler";
    private final SharedPreferences preferences;
    private final Log log;
    private final LocalDocumentsBrowser browser;

    private final LocalFileCache fileCache;

    private long lastScanTime;

    /**
     * Volatile, like the two flags below, so the getters can read them without the lock
     * scanDocuments holds.
     */
    private volatile boolean scanResult;

    private volatile boolean scanning;
    private volatile boolean notified;

    @Inject
    public LocalDocumentsHandler(Log log, LocalDocumentsBrowser browser, LocalFileCache fileCache,
                                 Context context)
    {
        this.log = log;
        this.browser = browser;
        this.fileCache = fileCache;
        preferences = context.getSharedPreferences(DOCUMENT_SCANNING, Context.MODE_PRIVATE);
        // -1 marks no known scan time.
        lastScanTime = preferences.getLong("last_scanning_time", -1);
        if (System.currentTimeMillis() < lastScanTime)
        {
            // The stored time lies in the future
            lastScanTime = -1;
        }
    }

    public final boolean isScanning() {
        return scanning;
    }

    /**
     * A second caller waits for the running scan to finish. On ModelException the stored result
     * and time stay unchanged and false is returned; the scanning flag is cleared on success and
     * on ModelException.
     */
    public final synchronized boolean scanDocuments() {
        boolean scanRes = false;
        scanning = true;
        try
        {
            scanRes = browser.hasFileNotBackedUp(-1, fileCache);
            scanResult = scanRes;
            lastScanTime = System.currentTimeMillis();
            // apply writes the preference in the background; the in-memory lastScanTime is already
            // updated.
            preferences.edit().putLong("last_scanning_time", lastScanTime).apply();
        }
        catch (ModelException e)
        {
            log.verboseFormat(DOCUMENT_SCANNING, "exc: %s", e);
        }
        scanning = false;
        return scanRes;
    }

    public final boolean getScanResult()
    {
        return scanResult;
    }

    public final boolean isNotified()
    {
        return notified;
    }

    final void setNotified(final boolean notified)
    {
        this.notified = notified;
    }
}
