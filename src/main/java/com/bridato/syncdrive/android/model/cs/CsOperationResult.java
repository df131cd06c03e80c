/*
 * Records the response or error delivered by LCC so the caller can read it after the operation. A
 * later callback overwrites the earlier value, and hasResponse is true only once a non-null
 * response arrives.
 */
package com.bridato.syncdrive.android.model.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCResponse;

public class CsOperationResult implements LCCCallback {

    private LCCResponse response;
    private Throwable error;

    public final LCCResponse getResponse() {
        return response;
    }

    @Override
    public final void onError(Throwable e) {
        error = e;
    }

    @Override
    public final void onResponse(LCCResponse r) {
        this.response = r;
    }

    public final boolean hasResponse() {
        return response != null;
    }

    public final Throwable getError() {
        return error;
    }

}
