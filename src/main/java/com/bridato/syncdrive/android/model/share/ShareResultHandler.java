package com.bridato.syncdrive.android.model.share;

import com.bridato.syncdrive.android.model.ModelException;

/**
 * Hears one share request of ShareRequestTask: it started, then it failed or succeeded.
 */
public interface ShareResultHandler {

    void onShareRequestStarted();

    void onShareRequestError(ModelException error);

    void onShareRequestSuccess(ShareRequestResult result);
}
