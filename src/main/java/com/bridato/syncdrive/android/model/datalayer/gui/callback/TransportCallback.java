/*
 * Contract for transport events (status changes, chunk notices, aborted HTTP requests and
 * retries), plus ChunkRef, a serializable record of a chunk's index, token and size.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.callback;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;

import java.io.Serializable;

public interface TransportCallback {

    void onStatus(RemoteFileManager.Status status);

    void onChunk(ChunkRef chunkRef);

    void onHttpRequestAbort();

    void onRetry(int retryNumber);

    /**
     * Every field is final and assigned only in the constructor, so a ChunkRef never changes once
     * it is built.
     */
    static class ChunkRef implements Serializable {

        private static final long serialVersionUID = 7791276788152413628L;

        private final int mIndex;

        private final String mToken;

        private final int mSize;

        public ChunkRef(final int index, final String token, final int size) {
            mIndex = index;
            mToken = token;
            mSize = size;
        }

        public int getIndex() {
            return mIndex;
        }

        public String getToken() {
            return mToken;
        }
    }
}
