package com.bridato.syncdrive.android.model.datalayer.gui.callback;

/** The callback of a download; also told of each retry. */
public interface DownloadCallback<T> extends GuiCallback<T> {

    void onRetry(int retryNumber);
}
