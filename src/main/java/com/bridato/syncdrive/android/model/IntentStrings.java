package com.bridato.syncdrive.android.model;

/**
 * The intent actions of the app's screens that the model and the transfer screens start or
 * recognise (the application names them).
 */
public interface IntentStrings {

    String getMainActivityAction();

    String getUploadAction();

    String getDownloadAction();

    String getUploadStatusAction();

    String getMmRestoreAction();
}
