/*
 * Holds one SyncML message as a header and body pair; both stay null until set, and each getter
 * returns whatever was last set.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

/**
 * One SyncML message: its header (SyncHdr) and body (SyncBody).
 */
public class SyncMLDocument {

    private SyncMLHeader header;

    private SyncMLBody body;

    public final SyncMLHeader getHeader() {
        return header;
    }

    public final void setHeader(SyncMLHeader header) {
        this.header = header;
    }

    public final SyncMLBody getBody() {
        return body;
    }

    public final void setBody(SyncMLBody body) {
        this.body = body;
    }
}
