package com.bridato.com.google.android.mms.pdu;

/**
 * One part of a multipart MMS body: its content type, name (or file name) and data.
 */
public class PduPart {

    private final String contentType;
    private final String name;
    private final byte[] data;

    public PduPart(String contentType, String name, byte[] data) {
        this.contentType = contentType;
        this.name = name;
        this.data = data;
    }

    public String getContentType() {
        return contentType;
    }

    public String getName() {
        return name;
    }

    public byte[] getData() {
        return data;
    }
}
