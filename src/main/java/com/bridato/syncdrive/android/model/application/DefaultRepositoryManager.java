package com.bridato.syncdrive.android.model.application;

import com.bridato.syncdrive.android.model.ModelException;

/**
 * Creates the user's default repository and folders on the cloud once (the Application, SyncDrive).
 */
public interface DefaultRepositoryManager {

    void createDefaultRepository() throws ModelException;
}
