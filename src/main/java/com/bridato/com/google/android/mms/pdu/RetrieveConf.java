package com.bridato.com.google.android.mms.pdu;

import java.util.ArrayList;
import java.util.List;

/**
 * M-Retrieve.conf: the message fetched from its content location, with its body's parts.
 */
public class RetrieveConf extends GenericPdu {

    private final List<PduPart> parts = new ArrayList<>();
    private String contentType;

    public final List<PduPart> getParts() {
        return parts;
    }

    public final String getContentType() {
        return contentType;
    }

    final void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /** The date in seconds since the epoch, or -1. */
    public final long getDate() {
        return getLongHeader(DATE);
    }
}
