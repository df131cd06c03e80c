package com.bridato.syncdrive.android.model.configuration.storage;

import android.net.Uri;

import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Detects the handset's storages with the vendor detection that applies to this handset, else
 * the generic one, and names the media store tables to query.
 */
@Singleton
public class HandsetStorageHandler {

    /**
     * Why the storages are looked up: to read files, or to write them.
     */
    public enum DetectionReason {
        READ_ONLY_ACCESS,
        READ_WRITE_ACCESS
    }

    private final Log log;

    private final HandsetStorage[] storages;

    @Inject
    public HandsetStorageHandler(Log log, HandsetStorageSamsung samsung, HandsetStorageSony sony,
            HandsetStorageOther other) {
        this.log = log;
        this.storages = new HandsetStorage[] { samsung, sony, other };
    }

    /**
     * Fills details from the first detection that applies; the generic one always does.
     */
    public final void detectStorage(DetectionReason reason, HandsetStorageDetails details) {
        for (HandsetStorage storage : storages) {
            if (storage.isAvailable()) {
                log.verboseFormat("HandsetStorageHandler", "detectStorage(%s) with %s", reason,
                        storage.getClass().getSimpleName());
                storage.fillDetails(details);
                return;
            }
        }
    }

    /**
     * The media store table of a MediaStore class on the phone's own volume (its
     * INTERNAL_CONTENT_URI; the callers query the external one beside it, so the same table twice
     * would list each item twice), or null for a class that has none.
     */
    public final Uri getContentUri(Class<?> contentClass) {
        try {
            return (Uri) contentClass.getField("INTERNAL_CONTENT_URI").get(null);
        } catch (ReflectiveOperationException | ClassCastException e) {
            log.warn("HandsetStorageHandler", "no content uri for %s", contentClass.getName());
            return null;
        }
    }
}
