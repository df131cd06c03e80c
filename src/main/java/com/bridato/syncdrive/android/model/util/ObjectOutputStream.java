/*
 * Extends the standard object output stream so each instance registers itself in a shared
 * StreamOutputCollection when built and removes itself when closed. finalize closes any instance
 * its owner did not.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.IOException;
import java.io.OutputStream;

public class ObjectOutputStream extends java.io.ObjectOutputStream {
    private final StreamOutputCollection streamCollection;

    public ObjectOutputStream(StreamOutputCollection streamCollection, OutputStream outputStream) throws IOException {
        super(outputStream);
        this.streamCollection = streamCollection;
        // Registration comes after super has written the stream header, so a constructor that
        // throws leaves nothing in the collection.
        this.streamCollection.add(this);
    }

    public void close() throws IOException {
        super.close();
        this.streamCollection.remove(this);
    }

    protected void finalize() throws Throwable {
        try {
            close();
        } catch (IOException e) {
        }
        super.finalize();
    }

    public final void closeQuietly() {
        try {
            // Closes the underlying stream but, unlike close, leaves this entry in the collection.
            super.close();
        } catch (IOException e) {
        }
    }
}
