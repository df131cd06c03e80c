package com.bridato.syncdrive.android.model.configuration.storage;

import java.io.File;

/**
 * What a storage detection found. "Internal" is the handset's primary shared storage when a
 * removable card is present besides it; "external" is the card, or the primary storage when
 * there is no card. The phone storage is the internal one, the secondary storage the card next
 * to it.
 */
public class HandsetStorageDetails {

    private int storageType;

    private boolean internalStorageAvailable;

    private File internalStorageDirectory;

    private String internalStorageState;

    private boolean externalStorageAvailable;

    private File externalStorageDirectory;

    private String externalStorageState;

    private File appDirectory;

    public final int getStorageType() {
        return storageType;
    }

    public final void setStorageType(int storageType) {
        this.storageType = storageType;
    }

    public final void setInternalStorageAvailable(boolean available) {
        this.internalStorageAvailable = available;
    }

    public final void setInternalStorageDirectory(File directory) {
        this.internalStorageDirectory = directory;
    }

    public final void setInternalStorageState(String state) {
        this.internalStorageState = state;
    }

    public final void setExternalStorageAvailable(boolean available) {
        this.externalStorageAvailable = available;
    }

    public final void setExternalStorageDirectory(File directory) {
        this.externalStorageDirectory = directory;
    }

    public final void setExternalStorageState(String state) {
        this.externalStorageState = state;
    }

    public final File getAppDirectory() {
        return appDirectory;
    }

    public final void setAppDirectory(File appDirectory) {
        this.appDirectory = appDirectory;
    }

    /**
     * True when any storage was found.
     */
    public final boolean isAvailable() {
        return internalStorageAvailable || externalStorageAvailable;
    }

    public final File getPhoneStorage() {
        return internalStorageAvailable ? internalStorageDirectory : null;
    }

    public final String getPhoneStorageState() {
        return internalStorageAvailable ? internalStorageState : null;
    }

    public final File getExternalStorage() {
        return externalStorageAvailable ? externalStorageDirectory : null;
    }

    public final String getExternalStorageState() {
        return externalStorageAvailable ? externalStorageState : null;
    }

    /**
     * The app's own folder on the shared storage, under which its public files and cache live
     * (DataStorage maps it onto the card by its path relative to the phone storage).
     */
    public final File getSecondaryStorage() {
        return appDirectory;
    }
}
