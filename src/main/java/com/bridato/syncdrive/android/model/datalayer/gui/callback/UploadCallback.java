package com.bridato.syncdrive.android.model.datalayer.gui.callback;

/** The callback of an upload; also told when its HTTP request is aborted. */
public interface UploadCallback<T> extends GuiCallback<T> {

    void onHttpRequestAbort();
}
