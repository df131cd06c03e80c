/*
 * Answers device storage queries by delegating to HandsetStorageHandler. Each query fills a new
 * HandsetStorageDetails through detectStorage with the given DetectionReason and reads one value
 * from it, so nothing is cached and every call detects again. Path getters return null when no
 * File is reported, while the state getters return an empty string instead of null.
 */
package com.bridato.syncdrive.android.model.configuration;

import android.net.Uri;

import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageDetails;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler;
import com.minonia.android.util.Log;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Storage {

    private final HandsetStorageHandler handsetStorageHandler;
    private Log log;

    @Inject
    public Storage(HandsetStorageHandler handsetStorageHandler, Log log) {
        this.handsetStorageHandler = handsetStorageHandler;
        this.log = log;
    }

    /**
     * ExcludePathsHelper calls this and then a path getter, so the availability answer and the
     * path come from two separate detections.
     */
    public final boolean isAvailable(HandsetStorageHandler.DetectionReason detectionReason) {
        HandsetStorageDetails details = new HandsetStorageDetails();
        handsetStorageHandler.detectStorage(detectionReason, details);
        return details.isAvailable();
    }

    /**
     * Logs the raw value, which may be null, before mapping null to an empty string so callers
     * need no null check.
     */
    public final String getPhoneStorageState(HandsetStorageHandler.DetectionReason detectionReason) {
        HandsetStorageDetails details = new HandsetStorageDetails();
        handsetStorageHandler.detectStorage(detectionReason, details);
        String retval = details.getPhoneStorageState();
        log.info("configuration.Storage", "getPhoneStorageState = %s", retval);
        return retval != null ? retval : "";
    }

    public final String getExternalStorageState(HandsetStorageHandler.DetectionReason detectionReason) {
        HandsetStorageDetails details = new HandsetStorageDetails();
        handsetStorageHandler.detectStorage(detectionReason, details);
        String retval = details.getExternalStorageState();
        log.info("configuration.Storage", "getExternalStorageState = %s", retval);
        return retval != null ? retval : "";
    }

    public final File getPhoneStorageFile(HandsetStorageHandler.DetectionReason detectionReason) {
        HandsetStorageDetails details = new HandsetStorageDetails();
        handsetStorageHandler.detectStorage(detectionReason, details);
        return details.getPhoneStorage();
    }

    /**
     * Null when detection reports no phone storage File; otherwise its absolute path.
     */
    public final String getPhoneStoragePath(HandsetStorageHandler.DetectionReason detectionReason) {
        File storage = getPhoneStorageFile(detectionReason);
        return storage == null ? null : storage.getAbsolutePath();
    }

    /**
     * Same null rule as the phone path; ExcludePathsHelper calls this without checking
     * availability first.
     */
    public final String getExternalStoragePath(HandsetStorageHandler.DetectionReason detectionReason) {
        File storage = getExternalStorageFile(detectionReason);
        return storage == null ? null : storage.getAbsolutePath();
    }

    public final File getExternalStorageFile(HandsetStorageHandler.DetectionReason detectionReason) {
        HandsetStorageDetails details = new HandsetStorageDetails();
        handsetStorageHandler.detectStorage(detectionReason, details);
        return details.getExternalStorage();
    }

    public final String getSecondaryStoragePath(HandsetStorageHandler.DetectionReason detectionReason) {
        File storage = getSecondaryStorageFile(detectionReason);
        return storage == null ? null : storage.getAbsolutePath();
    }

    /**
     * Reads the secondary storage File from a fresh detection; getSecondaryStoragePath maps null
     * the same way.
     */
    public final File getSecondaryStorageFile(HandsetStorageHandler.DetectionReason detectionReason) {
        HandsetStorageDetails details = new HandsetStorageDetails();
        handsetStorageHandler.detectStorage(detectionReason, details);
        return details.getSecondaryStorage();
    }

    /**
     * Passes straight through to the handler without running storage detection.
     */
    public final Uri getContentUri(Class<?> contentClass) {
        return handsetStorageHandler.getContentUri(contentClass);
    }

}
