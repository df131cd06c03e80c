/*
 * Outcome of one share request: a success flag, the params that were run and an optional returned
 * share; getRequestType is null when params is unset.
 */
package com.bridato.syncdrive.android.model.share;

import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;

public class ShareRequestResult {
    public ShareDescriptionItem share;

    public ShareRequestParams params;

    public boolean success;

    public final ShareRequestParams.RequestType getRequestType() {
        return params != null ? params.requestType : null;
    }
}
