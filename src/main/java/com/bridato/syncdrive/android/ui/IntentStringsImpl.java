package com.bridato.syncdrive.android.ui;

import com.bridato.syncdrive.android.model.IntentStrings;
import com.bridato.syncdrive.android.model.util.PackageNameHelper;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The actions of the app's own screen intents: the package name followed by the action, as the
 * other actions of the app are named (IntentActivityManagerImpl).
 */
@Singleton
public class IntentStringsImpl implements IntentStrings {

    private final PackageNameHelper packageNameHelper;

    @Inject
    public IntentStringsImpl(PackageNameHelper packageNameHelper) {
        this.packageNameHelper = packageNameHelper;
    }

    private String action(String name) {
        return packageNameHelper.getPackageName() + "." + name;
    }

    @Override
    public String getMainActivityAction() {
        return action("ACTION_MAIN_ACTIVITY");
    }

    @Override
    public String getUploadAction() {
        return action("ACTION_UPLOAD");
    }

    @Override
    public String getDownloadAction() {
        return action("ACTION_DOWNLOAD");
    }

    @Override
    public String getUploadStatusAction() {
        return action("ACTION_UPLOAD_STATUS");
    }

    @Override
    public String getMmRestoreAction() {
        return action("ACTION_MM_RESTORE");
    }
}
